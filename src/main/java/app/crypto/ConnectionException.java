package app.crypto;

import app.certstore.StoreException;

final public class ConnectionException extends StoreException {
   public ConnectionException(String message) {
      super(message);
   }
}
