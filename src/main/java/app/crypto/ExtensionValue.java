/*
 * Holds one extension value's bytes; the constructor stores the given array itself.
 */
package app.crypto;

public final class ExtensionValue {
    public byte[] value;

    public ExtensionValue(byte[] value) {
        this.value = value;
    }
}
