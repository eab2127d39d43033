/*
 * Computes an HMAC with SHA-1 over a string's bytes. A key longer than 64 bytes is first hashed,
 * and the key is zero-padded to one 64-byte block and XORed with 0x36 and 0x5c to form the inner
 * and outer keys. One Sha1Digest then hashes the inner key plus the message, and the outer key
 * plus that hash, giving 20 bytes.
 */
package app.crypto2;

import org.spongycastle.util.Arrays;

public class HmacSha1 {

    public static byte[] hmac(String text, byte[] key, int keyLen) {
        byte[] paddedKey = new byte[64];
        byte[] opad = new byte[64];
        byte[] tmpKey = new byte[64];

        Sha1Digest sha = new Sha1Digest();
        int len = keyLen;

        if (len > 64) {
            byte[] digestKey = sha.digest(key);
            len = digestKey.length;

            for (int i = 0; i < digestKey.length; i++) {
                tmpKey[i] = digestKey[i];
            }
        } else {
            // keyLen must not exceed key.length, or this copy reads past the end of the array.
            for (int i = 0; i < len; i++) {
                tmpKey[i] = key[i];
            }
        }

        while (len < 64) {
            tmpKey[len] = 0;
            len++;
        }

        for (len = 0; len < tmpKey.length; len++) {
            paddedKey[len] = (byte) (tmpKey[len] ^ 0x36);
            opad[len] = (byte) (tmpKey[len] ^ 0x5c);
        }

        byte[] msgBytes = text.getBytes();
        byte[] innerHash = sha.digest(Arrays.concatenate(paddedKey, msgBytes));
        // Reusing the same Sha1Digest is fine because digest reloads the initial state on every
        // call.
        return sha.digest(Arrays.concatenate(opad, innerHash));
    }
}
