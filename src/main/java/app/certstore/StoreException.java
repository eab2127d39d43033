/*
 * An exception carrying a numeric error code and an optional message. getMessage returns the
 * explicit message when one is set. Otherwise it builds text from a StringDecoder2 lookup of the
 * code, or a matching field name, followed by the code itself.
 */
package app.certstore;

import app.crypto.StringDecoder2;
import app.crypto.StringDecoder;

import java.lang.reflect.Field;

public class StoreException extends Exception {
    public int errorCode;
    /**
     * Defaults to empty, so the int-only constructors reach the code-based text. A null message
     * passed to a String constructor makes getMessage defer to the superclass.
     */
    public String message = "";

    public StoreException() {
    }

    public StoreException(String message) {
        super(message);
        this.message = message;
    }

    public StoreException(int errorCode) {
        this.errorCode = errorCode;
    }

    public StoreException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
        this.message = message;
    }

    @Override
    public String getMessage() {
        String result = "";
        if (this.message == null) {
            return super.getMessage();
        }
        if (this.message.length() > 0) {
            return this.message;
        }
        // The listed codes use the lookup result directly. Any other code may have that result
        // replaced by the name of a declared field whose name matches and whose int value equals
        // the code.
        switch (this.errorCode) {
            case -8714:
            case -8141:
            case -8008:
            case -8000:
            case -8352:
            case -8351:
            case -8053:
            case -8052:
            case -8915:
            case -8914:
            case -8913:
            case -8912:
            case -8911:
            case -8506:
            case -8505:
            case -8504:
            case -8503:
            case -8502:
            case -8501:
                result = StringDecoder2.DEFAULT.lookup(this.errorCode);
                result = result + StringDecoder.decode("") + String.valueOf(this.errorCode) + StringDecoder.decode("");
                break;
            default:
                result = StringDecoder2.DEFAULT.lookup(this.errorCode);
                Field[] fields = StoreException.class.getDeclaredFields();
                for (Field field : fields) {
                    if (field != null) {
                        try {
                            if (StringDecoder.decode("").equals(field.getName())
                                    && field.getInt(this) == this.errorCode) {
                                result = field.getName();
                                break;
                            }
                        } catch (IllegalArgumentException e) {
                        } catch (IllegalAccessException e2) {
                        }
                    }
                }
                result = result + StringDecoder.decode("") + String.valueOf(this.errorCode) + StringDecoder.decode("");
                break;
        }
        return result;
    }

    /**
     * Walks from the end in pairs, XOR-ing the later character of each pair with 'l' (108) and the
     * earlier with 9. With odd length, the first character gets the 'l' treatment; an empty input
     * returns an empty string.
     */
    public static String decodeXor(String encoded) {
        int len = encoded.length();
        char[] out = new char[len];
        for (int i = len - 1; i >= 0; i--) {
            char ch = encoded.charAt(i);
            i--;
            out[i + 1] = (char) (ch ^ 'l');
            if (i < 0) {
                break;
            }
            out[i] = (char) (encoded.charAt(i) ^ 9);
        }
        return new String(out);
    }
}
