/*
 * Splits a decrypted plaintext: it skips the outer header and the version integer, keeps the next
 * element whole, reads the element after that as key data, and copies out the final 20 bytes.
 */
package app.crypto;

import app.codec.ByteCodec;
import app.certstore.StoreException;

public final class ParsedEnvelope {

    public byte[] privateKeyAlgorithm;

    public byte[] keyData;

    public byte[] trailingBytes;

    public ParsedEnvelope(byte[] encoded) throws StoreException {
        int offset = ByteCodec.readHeader(encoded, 0).consumed + 0;
        Asn1Element versionResult = ByteCodec.readInteger(encoded, offset);
        int next = offset + versionResult.consumed;
        Asn1Element element = ByteCodec.readHeader(encoded, next);
        // Header plus content length, so privateKeyAlgorithm includes the tag and length bytes.
        int elementLength = element.consumed + element.contentLength;
        this.privateKeyAlgorithm = new byte[elementLength];
        System.arraycopy(encoded, next, this.privateKeyAlgorithm, 0, elementLength);
        this.keyData = ByteCodec.readValue(encoded, next + elementLength).content;
        // The last 20 bytes of the input
        this.trailingBytes = new byte[20];
        System.arraycopy(encoded, encoded.length - 20, this.trailingBytes, 0, 20);
    }
}
