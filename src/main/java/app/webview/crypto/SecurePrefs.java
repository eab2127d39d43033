/*
 * Reads and writes string settings in an encrypted SharedPreferences file named shpref. Each call
 * builds a master key in the Android Keystore under the default alias and reopens the file; keys
 * are encrypted with AES256-SIV, which is deterministic so a key always maps to the same stored
 * name, and values with AES256-GCM. Checked crypto and I/O failures never reach callers: reads
 * fall back to the default and writes are logged and dropped.
 */
package app.webview.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class SecurePrefs {
    public Context context;

    public SecurePrefs(Context context){
        this.context = context;
    }

    public String getPreference(String key, String defaultValue) {
        SharedPreferences sharedPreferences = null;
        try {
            MasterKey masterKey = new MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            sharedPreferences = EncryptedSharedPreferences.create(context, "shpref", masterKey,
                                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            // Returns defaultValue when the key is absent.
            return sharedPreferences.getString(key, defaultValue);
        } catch (GeneralSecurityException e) {
            Log.e("Exception", "!!! GeneralSecurityException !!!");
        } catch (IOException e) {
            Log.e("Exception", "!!! IOException !!!");
        } catch (Exception e) {

        }
        // Reached after any caught exception, so a keystore or file failure looks the same as a
        // missing key.
        return defaultValue;
    }

    public void putPreference(String key, String value) {
        SharedPreferences sharedPreferences = null;
        try {
            MasterKey masterKey = new MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            sharedPreferences = EncryptedSharedPreferences.create(context, "shpref", masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            SharedPreferences.Editor edit = sharedPreferences.edit ();
            // Remove and put go into the same editor and are applied together by commit.
            edit.remove (key);
            edit.putString(key, value);
            // commit writes synchronously, blocking the calling thread until stored.
            edit.commit ();
        } catch (GeneralSecurityException e) {
            Log.e("Exception", "!!! GeneralSecurityException !!!");
        } catch (IOException e) {
            Log.e("Exception", "!!! IOException !!!");
        }
    }
}
