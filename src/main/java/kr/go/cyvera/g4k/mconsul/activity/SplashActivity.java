/*
 * Shows the splash screen, checks whether an encrypted token is stored (logging only whether one
 * is there), saves the app and Android versions to SecurePrefs, and then runs a permission chain
 * before opening MainActivity. The chain goes from the storage check to the camera check to
 * openMainAfterDelay. Each step that has to ask the user picks up again in
 * onRequestPermissionsResult under its request code: 10 for storage and 1001 for camera. A denial
 * at either step shows a dialog that cannot be dismissed, and its OK button kills the process.
 * Below API 23, the storage check goes straight to the delayed launch.
 */
package kr.go.cyvera.g4k.mconsul.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import app.webbridge.AppPrefHolder;
import app.webview.crypto.SecurePrefs;

import java.io.IOException;
import java.security.GeneralSecurityException;

import kr.go.cyvera.g4k.mconsul.R;

public class SplashActivity extends AppCompatActivity {
    public static final String TAG = SplashActivity.class.getName();

    /**
     * On API 23 and above, this either asks for CAMERA under code 1001, with the answer arriving
     * in onRequestPermissionsResult, or, if CAMERA is already granted, schedules the MainActivity
     * launch. Both of those paths return false. Below 23 it returns true and launches nothing. The
     * callers shown ignore the return value.
     */
    public final boolean checkCameraPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "The camera permission (CAMERA) is not granted.");
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
                // Request code 1001 must match the camera case in onRequestPermissionsResult, or
                // the user's answer is never acted on.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1001);
            } else {
                Log.i(TAG, "The camera permission (CAMERA) is already granted.");
                openMainAfterDelay();
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * First link of the permission chain. On API 23 and above, this either requests storage access
     * under code 10 or, if access is already granted, moves on to the camera check. Below 23 it
     * skips the camera check entirely and schedules MainActivity at once.
     */
    public final boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "The storage permission (READ_EXTERNAL_STORAGE) is not granted.");
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
                // Read and write are requested together, but only grantResults[0], the read
                // permission, is checked later. A denied write permission on its own therefore
                // does not stop the chain.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
            } else {
                Log.i(TAG, "The storage permission (READ_EXTERNAL_STORAGE) is already granted.");
                checkCameraPermission();
            }
            return false;
        } else {
            // Before API 23, permissions are granted at install time, so there is nothing to ask.
            openMainAfterDelay();
            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The string "null" serves as the marker both for a missing key and for any failure below,
        // so the later check reports both cases as "none".
        String token = "null";
        try {
            Context context = getApplicationContext();
            String TOKEN_PREF_NAME = "token";
            String SHPREF_FILE_NAME = "shpref";

            // The key comes from the Android keystore under the default alias. The "shpref" file
            // encrypts preference names with AES256_SIV, which is deterministic so a name can
            // still be looked up, and encrypts values with AES256_GCM.
            MasterKey masterKey = new MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            SharedPreferences sharedPreferences = EncryptedSharedPreferences.create(
                    context,
                    SHPREF_FILE_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );

            token = sharedPreferences.getString(TOKEN_PREF_NAME, "null");
        } catch (GeneralSecurityException ex) {
            Log.e("Exception", "!!! GeneralSecurityException !!!");
        } catch (IOException ex) {
            Log.e("Exception", "!!! IOException !!!");
        } catch (Exception e) {
            // any other failure leaves the token as "null"
        }

        // Only whether a token exists is logged, never its value.
        Log.e("token:", "null".equals(token) ? "none" : "loaded");

        // Both versions are written again on every launch, so the stored values always reflect the
        // installed app and OS.
        SecurePrefs securePrefs = new SecurePrefs(getApplicationContext());
        securePrefs.putPreference("appVersion", AppPrefHolder.getAppVersion(getApplicationContext()));
        securePrefs.putPreference("androidVersion", Build.VERSION.RELEASE);
        Log.d(TAG, "appVersion================" + securePrefs.getPreference("appVersion", ""));
        Log.d(TAG, "androidVersion================" + securePrefs.getPreference("androidVersion", ""));
        securePrefs.getPreference("appVersion", "");

        // Starts the permission chain. MainActivity is opened only at the end of that chain, never
        // directly from onCreate.
        checkStoragePermission();
    }

    /**
     * Posts the launch one second (1000 ms) later on a Handler bound to the calling thread's
     * looper. The extras the splash itself was started with are copied into the MainActivity
     * intent, so launch data is passed along. finish() takes the splash off the back stack, so
     * Back cannot return to it.
     */
    public final void openMainAfterDelay() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                intent.putExtras(getIntent());
                startActivity(intent);
                finish();
            }
        }, 1000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult==" + "requestCode=" + requestCode + "=resultCode=" + resultCode);

        // Only request code 9 is handled: OK opens MainActivity, and any other result restarts the
        // permission chain from the storage check. All other codes are ignored.
        switch (requestCode) {
            case 9:
                if (resultCode == RESULT_OK) {
                    openMainAfterDelay();
                } else {
                    checkStoragePermission();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array, which occurs when a request is interrupted, is treated the
        // same as a denial.
        switch (requestCode) {
            case 10:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "REQUEST_STORAGE permission~~~~~~~~~~~~~~~OK!");
                    checkCameraPermission();
                } else {
                    Log.d(TAG, "REQUEST_STORAGE permission~~~~~~~~~~~~~~~NO!");
                    DialogInterface.OnClickListener positiveButtonClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The process is ended outright, so the app cannot continue without
                            // the permission.
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    };
                    // setCancelable(false) stops Back or an outside tap from closing the dialog,
                    // which leaves OK as the only way out.
                    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("알림").setMessage(R.string.permission_denied).setPositiveButton(android.R.string.ok, positiveButtonClickListener).setCancelable(false).create();
                    dialog.show();
                }
                break;
            case 1001:
                // Camera is the last link, so a grant here goes straight to the delayed
                // MainActivity launch.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "REQUEST_CAMERA permission~~~~~~~~~~~~~~~OK!");
                    openMainAfterDelay();
                } else {
                    Log.d(TAG, "REQUEST_CAMERA permission~~~~~~~~~~~~~~~NO!");
                    DialogInterface.OnClickListener positiveButtonClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    };
                    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("알림").setMessage(R.string.permission_denied).setPositiveButton(android.R.string.ok, positiveButtonClickListener).setCancelable(false).create();
                    dialog.show();
                }
                break;
        }
    }
}
