package app.crypto;

import app.certstore.DebugLog;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

final public class Connection {
   public Socket socket = null;

   public DataOutputStream output = null;

   public DataInputStream input = null;

   public Connection(String host, int port) throws ConnectionException {
      try {
         InetAddress addr = InetAddress.getByName(host);
         this.socket = new Socket(addr, port);
      } catch (UnknownHostException e) {
         DebugLog.logException(e);
         throw new ConnectionException(e.getMessage());
      } catch (IOException e) {
         DebugLog.logException(e);
         throw new ConnectionException(e.getMessage());
      }

      try {
         this.output = new DataOutputStream(this.socket.getOutputStream());
      } catch (IOException e) {
         DebugLog.logException(e);
         throw new ConnectionException(e.getMessage());
      }

      try {
         this.input = new DataInputStream(this.socket.getInputStream());
      } catch (IOException e) {
         DebugLog.logException(e);
         throw new ConnectionException(e.getMessage());
      }
   }

   public static String xorDecode(String encoded) {
      char[] chars = new char[encoded.length()];
      // Working from the end, characters alternate between XOR 0x3f and XOR 6
      int i = encoded.length() - 1;
      while (i >= 0) {
         chars[i] = (char)(encoded.charAt(i) ^ 63);
         --i;
         if (i < 0) {
            break;
         }

         chars[i] = (char)(encoded.charAt(i) ^ 6);
         --i;
      }

      return new String(chars);
   }

   public void close() throws ConnectionException {
      if (this.input != null) {
         try {
            this.input.close();
            this.input = null;
         } catch (IOException e) {
            throw new ConnectionException(xorDecode("") + e.getMessage());
         }
      }

      if (this.output != null) {
         try {
            this.output.close();
            this.output = null;
         } catch (IOException e) {
            throw new ConnectionException(StringDecoder.decode("") + e.getMessage());
         }
      }

      if (this.socket != null) {
         try {
            this.socket.close();
            this.socket = null;
         } catch (IOException e) {
            throw new ConnectionException(xorDecode("") + e.getMessage());
         }
      }

   }
}
