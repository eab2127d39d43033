/*
 * Thin wrappers over the shared native library instance. They size the output buffers, trim
 * results to the reported length and turn failure codes into StoreException.
 */
package app.crypto;

import app.certstore.StoreException;

import com.dalleria.crypto.KSNative;

/**
 * Random bytes, digests and symmetric decryption over the native library.
 */
public final class CipherUtil {

    private static KSNative nativeLibrary() {
        return KSNative.getInstance();
    }

    public static byte[] randomBytes(int length) throws StoreException {
        byte[] random = new byte[length];
        int result = nativeLibrary().getRandom(random, length);
        // Only a negative result fails; the array is filled in place.
        if (result < 0) {
            throw new StoreException(result);
        }
        return random;
    }

    public static byte[] digest(byte[] data, int algorithm) throws StoreException {
        // The digest must fit in 64 bytes. The returned length sizes the copy, and a result of
        // zero or less is thrown as the error code.
        byte[] buffer = new byte[64];
        int length = nativeLibrary().hash(buffer, data, data.length, algorithm);
        if (length <= 0) {
            throw new StoreException(length);
        }
        byte[] digest = new byte[length];
        System.arraycopy(buffer, 0, digest, 0, length);
        return digest;
    }

    public static byte[] decrypt(byte[] data, byte[] key, byte[] iv, int algorithm, int mode, int padding) throws StoreException {
        // 256 spare bytes beyond the input leave room for the native output. The plaintext is then
        // copied out at its reported length.
        byte[] buffer = new byte[data.length + 256];
        int length = nativeLibrary().sym_decrypt(buffer, data, data.length, key, key.length, iv, iv.length, algorithm, mode, padding);
        if (length <= 0) {
            throw new StoreException(length);
        }
        byte[] decrypted = new byte[length];
        System.arraycopy(buffer, 0, decrypted, 0, length);
        return decrypted;
    }
}
