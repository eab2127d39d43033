/*
 * Decrypts Base64 AES-CBC ciphertext with a key and IV held in static fields. The constructor must
 * run first: it reads both, Base64-encoded, from string resources and stores them statically, so
 * decrypt then works without an instance and fails before that.
 */
package app.webview.crypto;

import android.content.Context;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.go.cyvera.g4k.mconsul.R;

public class AesCrypto {

    public Context context;
    /**
     * Shared by all instances; its UTF-8 bytes become the AES key, so they must come to 16, 24 or
     * 32 bytes.
     */
    public static String secretKey;
    /**
     * CBC requires exactly 16 bytes here.
     */
    public static byte[] iv;

    public AesCrypto(Context context){
        this.context = context;
        iv = Base64.decode(this.context.getResources().getString(R.string.aes_sec_bytes), Base64.DEFAULT);
        secretKey = new String(Base64.decode(this.context.getResources().getString(R.string.aes_sec_key), Base64.DEFAULT));
    }
    public static String decrypt(String cipherText) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        String plainText = "";
        try {
            byte[] decodedCipherText = Base64.decode(cipherText, Base64.DEFAULT);
            IvParameterSpec ivParamSpec = new IvParameterSpec(iv);
            SecretKeySpec keySpec = new SecretKeySpec(secretKey.getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParamSpec);
            // doFinal strips PKCS5 padding; a wrong key or IV usually surfaces as
            // BadPaddingException.
            plainText = new String(cipher.doFinal(decodedCipherText), "UTF-8");
        } catch (Throwable t) {
            // Any failure reaches the caller as the original exception, not wrapped.
            throw sneakyThrow(t);
        }
        return plainText;
    }

    // rethrows any exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast is erased at runtime, so t is thrown as-is; at the call site T is inferred as
        // RuntimeException, letting decrypt write throw sneakyThrow(t).
        throw (T) t;
    }
}
