/*
 * Static holder for the shared SecurePrefs, plus a lookup of the installed version name.
 */
package app.webbridge;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import app.webview.crypto.SecurePrefs;

/**
 * 앱 설정 (WebBridge 가 만든 SecurePrefs) 과 앱 버전
 */
public class AppPrefHolder {
    public static SecurePrefs prefs;

    public static String getAppVersion(Context context) {
        // This looks up the app's own package, so NameNotFoundException is not expected; if it
        // happens, the error is logged and an empty version is returned.
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Exception", "!!! NameNotFoundException !!!");
            return "";
        }
    }
}
