// Stand-in for the integrity client's native libraries and its inspection server: a Robolectric shadow of
// com.ixvivia.appiron.android.AppIron that replaces its static initializer (System.loadLibrary) and implements its
// natives. authAppWithService answers from the package name and version AppIron passes, against the stand-in's
// own setting (system properties; the defaults make every run start the same way):
//   appiron.server      host:port the inspection server answers on (default integrity.example:9043);
//                       another address gives the network error 1101
//   appiron.registered  registered package=versionName entries (default kr.go.cyvera.g4k.mconsul=1.0);
//                       "0000" when registered, 9001 (faked app) for a registered package at another version,
//                       8000 for a package not registered
//   appiron.rootpaths   su binaries whose presence marks a rooted device, 9002 (default the usual system paths)
//   appiron.blackapps   packages that may not be installed beside the app, 9004 (default none)
package stubs.appiron;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ixvivia.appiron.android.AppIron;

import java.io.File;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AppIron.class)
public class ShadowAppIron {
    private static volatile boolean verified;
    private String sessionId;
    private String token;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected String authAppWithService(Context context, String inspectServerUrl, String packageName, String appVersion,
                                        int timeout, int connectionTimeout, AppIron api) {
        verified = false;
        String server = Uri.parse(inspectServerUrl).getAuthority();
        if (!setting("appiron.server", "integrity.example:9043").contains(server)) {
            return "1101" + server;
        }
        for (String path : setting("appiron.rootpaths", "/system/bin/su,/system/xbin/su,/sbin/su")) {
            if (new File(path).exists()) {
                return "9002";
            }
        }
        for (String blackApp : setting("appiron.blackapps", "")) {
            try {
                context.getPackageManager().getPackageInfo(blackApp, 0);
                return "9004";
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        // AppIron passes versionName + "-" + versionCode
        String versionName = appVersion.substring(0, appVersion.lastIndexOf('-'));
        List<String> registered = setting("appiron.registered", "kr.go.cyvera.g4k.mconsul=1.0");
        if (!registered.contains(packageName + "=" + versionName)) {
            for (String entry : registered) {
                if (entry.startsWith(packageName + "=")) {
                    return "9001";
                }
            }
            return "8000";
        }
        sessionId = randomHex(16);
        token = randomHex(32);
        verified = true;
        return "0000";
    }

    @Implementation
    protected String getSessionId() {
        return sessionId;
    }

    @Implementation
    protected String getToken() {
        return token;
    }

    @Implementation
    protected static boolean IIIIIiIiii() {
        return verified;
    }

    private static List<String> setting(String key, String defaultValue) {
        return Arrays.asList(System.getProperty(key, defaultValue).split(","));
    }

    private static String randomHex(int bytes) {
        byte[] random = new byte[bytes];
        new SecureRandom().nextBytes(random);
        StringBuilder sb = new StringBuilder();
        for (byte b : random) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
