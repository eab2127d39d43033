/*
 * Process-wide static settings for the certificate store, read and written directly by other
 * classes with no synchronization. keyIndex turns the key storage flag into a native key type.
 */
package app.certstore;

import android.content.Context;

/**
 * Settings shared by the certificate store: its context, how private keys are kept and the
 * keypad that gives the passwords.
 */
public class CertStoreBase {
    public static Context context = null;
    public static KeyFlags keyFlags = KeyFlags.NONE;
    public static KeypadType keypadType = null;
    public static byte[] keypadRandom = null;

    /**
     * Only NATIVE_PROTECTED changes the result of keyIndex; value is each flag's fixed integer
     * code.
     */
    public enum KeyFlags {
        NONE(0), SLOT_PATH(1), NATIVE_PROTECTED(2);

        public final int value;

        KeyFlags(int value) {
            this.value = value;
        }
    }

    public enum KeypadType {
        TRANSKEY
    }

    // The native key type of protected keys; 0 when keys are kept as plain files.
    public static int keyIndex(KeyFlags flags) {
        return flags == KeyFlags.NATIVE_PROTECTED ? 1 : 0;
    }
}
