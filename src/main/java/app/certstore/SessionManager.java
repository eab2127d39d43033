package app.certstore;

import android.content.Context;
import android.util.Log;

import app.config.SettingsStore;

import c.c.a.b.e.p.q;

import com.dalleria.crypto.KSNative;

public final class SessionManager {
    public static SessionManager instance = null;
    public static int errorCode = -8010;
    public Context context = null;

    public SessionManager(Context context) throws StoreException {

        this.context = context;
        SettingsStore settingsStore = SettingsStore.getInstance(context);
        int settingsCode = settingsStore.readInt(q.d(""));
        Log.e("", q.j("") + settingsCode);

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

        Log.e(q.d(""), q.j("") + isValid);
        loadNative(this.context);
        String flags = settingsStore.data.flags;
        errorCode = 0;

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

        DebugLog.logError(q.j(""), q.d("") + String.format(q.j(""), new Object[]{errorCode}));
    }

    public static int checkFlags(int flags) {
        return errorCode >= 0 && flags != 0 ? (errorCode & flags) == flags ? errorCode & flags : -8013 : errorCode;
    }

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

    public static synchronized int loadNative(Context context) {
        KSNative.a();
        return 0;
    }
}
