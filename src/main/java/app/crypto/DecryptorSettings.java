/*
 * Subclass of EnvelopeDecryptor whose static initializer only reads a system property and discards
 * the value.
 */
package app.crypto;

public final class DecryptorSettings extends EnvelopeDecryptor {

    static {
        System.getProperty(StringDecoder.decode(""));
    }
}
