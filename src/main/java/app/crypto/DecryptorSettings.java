package app.crypto;

import app.asn1.ByteCodec;

public final class DecryptorSettings extends EnvelopeDecryptor {

    static {
        System.getProperty(ByteCodec.decodeName(""));
    }
}
