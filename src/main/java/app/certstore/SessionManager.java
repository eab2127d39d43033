/*
 * Holds one process-wide SessionManager and a static status code that other classes test through
 * checkFlags. Construction reads a stored code and a validity check from SettingsStore, loads the
 * native library, and turns the stored flag string into bits 1, 4, 8, 16 and 32. A failure leaves
 * a negative code in the status instead.
 */
package app.certstore;

import android.content.Context;
import android.util.Log;

import app.config.SettingsStore;

import app.crypto.StringDecoder;

import com.dalleria.crypto.KSNative;

public final class SessionManager {
    public static SessionManager instance = null;
    /**
     * Static, so it outlives a failed construction. It stays -8010 until a constructor replaces
     * it, and negative values are error codes.
     */
    public static int errorCode = -8010;
    public Context context = null;

    public SessionManager(Context context) throws StoreException {

        this.context = context;
        SettingsStore settingsStore = SettingsStore.getInstance(context);
        int settingsCode = settingsStore.readInt(StringDecoder.decode(""));
        Log.e("", StringDecoder.decode("") + settingsCode);

        if (settingsCode < 0) {
            errorCode = settingsCode;
            if (errorCode < 0) {
                throw new StoreException(errorCode);
            }
        }

        boolean isValid = settingsStore.isValid();
        if (!isValid) {
            errorCode = -8011;
            throw new StoreException(errorCode);
        }

        Log.e(StringDecoder.decode(""), StringDecoder.decode("") + isValid);
        loadNative(this.context);
        String flags = settingsStore.data.flags;
        errorCode = 0;

        // Each marker found in the flag string ORs in its bit. A non-empty string that matches no
        // marker gives -8012, while a null or empty string leaves 0, meaning no bits are granted.
        if (flags != null && flags.length() > 0) {
            if (flags.contains("")) {
                errorCode |= 1;
            }

            if (flags.contains("")) {
                errorCode |= 4;
            }

            if (flags.contains("")) {
                errorCode |= 8;
            }

            if (flags.contains("")) {
                errorCode |= 16;
            }

            if (flags.contains("")) {
                errorCode |= 32;
            }

            if (errorCode == 0) {
                errorCode = -8012;
            }
        }

        DebugLog.logError(StringDecoder.decode(""), StringDecoder.decode("") + String.format(StringDecoder.decode(""), new Object[]{errorCode}));
    }

    /**
     * A negative status is returned unchanged, and flags of 0 return the whole status. Otherwise
     * every requested bit must be set: with status 9 (bits 1 and 8), checkFlags(8) returns 8 and
     * checkFlags(4) returns -8013.
     */
    public static int checkFlags(int flags) {
        return errorCode >= 0 && flags != 0 ? (errorCode & flags) == flags ? errorCode & flags : -8013 : errorCode;
    }

    // The message of checkFlags' code, the code included.
    public static String getMessage(int flags) {
        return new StoreException(checkFlags(flags)).getMessage();
    }

    /**
     * A failed construction leaves instance null and lets the next call try again, while errorCode
     * keeps the failure code.
     */
    public static synchronized SessionManager getInstance(Context context) {
        if (instance == null) {
            try {
                instance = new SessionManager(context);
            } catch (StoreException e) {
                instance = null;
                DebugLog.logException(e);
            }
        }

        return instance;
    }

    /**
     * Only makes sure the native library singleton exists; it always returns 0.
     */
    public static synchronized int loadNative(Context context) {
        KSNative.getInstance();
        return 0;
    }
}
