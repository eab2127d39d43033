/*
 * Licence settings held as a lazily created process-wide singleton whose queries always report
 * that there is no licence.
 */
package app.config;

import android.content.Context;

/**
 * The certificate library's licence settings. No licence ships with the app and none may be
 * made, so the store holds nothing and refuses: readInt gives -8010, isValid() is false and
 * data.flags is null.
 */
public final class SettingsStore {
    public static SettingsStore instance = null;
    public final Data data = new Data();

    public static synchronized SettingsStore getInstance(Context context) {
        // Because the method is synchronized, concurrent first calls share one instance, and later
        // calls return it unchanged.
        if (instance == null) {
            instance = new SettingsStore();
        }
        return instance;
    }

    // -8010: no licence
    public int readInt(String key) {
        return -8010;
    }

    public boolean isValid() {
        return false;
    }

    public static final class Data {
        public String flags = null;
    }
}
