/*
 * Produces CMS signed data in one native call, which is given the certificate's raw bytes, the
 * decrypted key file and the password.
 */
package app.signing;

import app.certstore.CertEntry;
import app.certstore.StoreException;

import com.dalleria.crypto.KSNative;

/**
 * Signs data with a stored certificate and its private key.
 */
public final class ByteCodec {

    /**
     * The signed data (CMS) of data, made with the entry's certificate and its key file opened
     * by the password.
     */
    public static byte[] encode(CertEntry entry, byte[] data, byte[] password) throws StoreException {
        byte[] key = entry.readDecrypted();
        // A null key or password is rejected before any native call.
        if (key == null || password == null) {
            throw new StoreException(-8002);
        }
        // 8192 bytes beyond the data leave room for the signing output. The result is trimmed to
        // the returned length, and a result of zero or less is thrown as the error code.
        byte[] buffer = new byte[data.length + 8192];
        int length = KSNative.getInstance().CmsSignAll(entry.raw, key, key.length, data, data.length,
                buffer, buffer.length, null, 0, null, 0, 2, false, password, password.length);
        if (length <= 0) {
            throw new StoreException(length);
        }
        byte[] signed = new byte[length];
        System.arraycopy(buffer, 0, signed, 0, length);
        return signed;
    }
}
