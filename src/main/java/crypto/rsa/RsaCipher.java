/*
 * Generates random strings of lowercase letters and digits, and encrypts bytes with an RSA public
 * key whose algorithm names come from StringCipher.decode.
 */
package crypto.rsa;

import android.util.Base64;

import app.keypad.StringCipher;
import app.security.SecureRandomSource;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import lombok.SneakyThrows;

public class RsaCipher {
    public static String randomString(int length) {
        SecureRandomSource random = SecureRandomSource.generator;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            // Each position is either a lowercase letter or a single digit
            if (SecureRandomSource.generator.nextBoolean()) {
                // Maps 0 to 25 onto 'a' to 'z', so 3 becomes 'd'.
                char c = (char) ((random.nextIndex(26)) + 'a');
                sb.append(c);
            } else {
                int i3 = random.nextIndex(10);
                // Appends one digit from 0 to 9 as text, so each loop iteration adds exactly one
                // character.
                sb.append(i3);
            }
        }
        return sb.toString();
    }

    /**
     * SneakyThrows lets checked key and cipher exceptions escape without being declared.
     */
    @SneakyThrows
    public static byte[] rsaEncrypt(final String pem, byte[] seed) {
        // Expects the Base64 text of an X.509 encoded public key.
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(pem, Base64.DEFAULT));
        PublicKey pubKey = KeyFactory.getInstance(StringCipher.decode("")).generatePublic(keySpec);

        Cipher cipher = Cipher.getInstance(StringCipher.decode(""));
        cipher.init(Cipher.ENCRYPT_MODE, pubKey);
        return cipher.doFinal(seed);

    }

}
