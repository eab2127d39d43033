/*
 * Builds one string carrying an RSA-encrypted seed followed by a plaintext payload. A spongycastle
 * provider is inserted at top priority when the class loads. The encrypted seed is Base64 encoded,
 * reformatted, and topped up with random characters to 256. The seed block and the payload are
 * each preceded by a four-character length field.
 */
package crypto.rsa;

import android.util.Base64;

import app.crypto2.Sha1Digest;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class RsaPayloadEncoder {

    static {
        // Position 1 makes this provider preferred over the platform providers for later lookups.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    // Builds: 4-char length field, encrypted block, random filler up to 256 chars, 4-char length field, payload
    public static String encodePayload(final String pem, final String payload, byte[] seed){
        String result = "";
        try {
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(pem, Base64.DEFAULT));
            PublicKey pubKey = KeyFactory.getInstance(Sha1Digest.decode(""), Sha1Digest.decode("")).generatePublic(keySpec);

            Cipher cipher = Cipher.getInstance(Sha1Digest.decode(""), Sha1Digest.decode(""));
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);

            String encryptedSeed = Base64.encodeToString(cipher.doFinal(seed), Base64.DEFAULT);
            String str = String.format(Sha1Digest.decode(""), encryptedSeed).replace(Sha1Digest.decode(""), "");
            // Tops the block up to 256 characters, so a 200-character block gets 56 random
            // characters; a longer block makes this negative, and no filler is added.
            int padding = 256 - str.length();
            String random = RsaCipher.randomString(padding);
            // Records the block length without filler; when the block fits in 256, the payload
            // length field starts at offset 260.
            String seedString = String.valueOf(str.length());
            String payloadString = String.valueOf(payload.length());
            int seedLength = seedString.length();
            int payloadLength = payloadString.length();
            // Left-pads each length to four characters by prepending the decoded pad string once
            // per missing digit; for example, a three-digit length gets one prefix.
            for(int i = 0; i < 4 - seedLength; i++){
                seedString = Sha1Digest.decode("") + seedString;
            }
            for(int i = 0; i < 4 - payloadLength; i++){
                payloadString = Sha1Digest.decode("") + payloadString;
            }
            result = seedString + str + random + payloadString + payload;
        } catch (Exception e) {
            e.printStackTrace();
            result = Sha1Digest.decode("") + e.getMessage();
            result = e.getMessage() + Sha1Digest.decode("");
        }


        return result;

    }
}
