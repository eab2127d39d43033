/*
 * Reproduces the launcher path under Robolectric. SplashActivity is built from a launch intent,
 * answerPermissions() replies to its two permission requests in order, and launch() then lets its
 * delayed work run and builds MainActivity from the intent it started. The tests then check what
 * MainActivity stored in SecurePrefs and which page its web view loaded. A "title" extra, given at
 * launch or through a new intent, sends the view to the push list page instead of the start page.
 */
package kr.go.cyvera.g4k.mconsul.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.widget.FrameLayout;


import app.webview.crypto.SecurePrefs;

import java.time.Duration;
import java.util.Arrays;

import kr.go.cyvera.g4k.mconsul.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.keystore.AndroidKeyStoreProvider;

/** Starts the app as the launcher does: SplashActivity, its permissions, then MainActivity on its start page. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Both pages are compared with the web view's last loaded URL.
     */
    static final String MAIN_PAGE = "https://consul.cyvera.go.kr/mobile/MCPM0000L.html";
    static final String PUSH_LIST_PAGE = "https://consul.cyvera.go.kr/mobile/MCPM0500L.html";

    @Before
    public void setUp() {
        // Installed before any activity is built, since the activities start during each test.
        AndroidKeyStoreProvider.install();
    }

    /** Answers the last permission request as the system does, through Activity.dispatchActivityResult. */
    static void answerPermissions(SplashActivity splash, int expectedCode, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // Fails if the splash has not made the expected request yet, because only the last request
        // is read.
        assertEquals(expectedCode, request.requestCode);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        // Granting in the application's shadow as well means a later permission check agrees with
        // the results sent back.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(splash.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // Activity reads the permission names and grant results from these two extras when it
        // unpacks a permission reply.
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // dispatchActivityResult is hidden, so it is called by reflection. The
        // "@android:requestPermissions:" target makes Activity route the reply to
        // onRequestPermissionsResult, as it does for a real system reply.
        ReflectionHelpers.callInstanceMethod(Activity.class, splash, "dispatchActivityResult",
                ClassParameter.from(String.class, "@android:requestPermissions:"), ClassParameter.from(int.class, expectedCode),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, data), ClassParameter.from(String.class, "test"));
    }

    /** Runs the splash screen on the given launch intent, granting what it asks, and starts the activity it opens. */
    static MainActivity launch(Intent launchIntent) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launchIntent).setup().get();
        // The order matters: request 10 has to be answered before the splash asks again with 1001.
        answerPermissions(splash, 10, PackageManager.PERMISSION_GRANTED);
        answerPermissions(splash, 1001, PackageManager.PERMISSION_GRANTED);
        // Runs the main-looper tasks that fall due within the next second, which lets the splash
        // finish and start its next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(splash.isFinishing());
        Intent next;
        // Started intents without a component are skipped, so the first explicit one is taken as
        // the activity the splash opened.
        do {
            next = shadowOf(splash).getNextStartedActivity();
        } while (next.getComponent() == null);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    @Test
    public void launchStoresVersionsAndOpensTheStartPageWithTheBridge() {
        MainActivity main = launch(new Intent(Intent.ACTION_MAIN));

        // A new SecurePrefs on the same context reads back what the launch wrote.
        SecurePrefs prefs = new SecurePrefs(main);
        assertEquals("1.0", prefs.getPreference("appVersion", ""));
        assertEquals(Build.VERSION.RELEASE, prefs.getPreference("androidVersion", ""));
        assertEquals(main.getString(R.string.app_mode), prefs.getPreference("appMode", ""));
        assertEquals(MAIN_PAGE, shadowOf(main.mainWebView).getLastLoadedUrl());
        // Checks that the page interface under the name "AppInf" is the web view's own bridge
        // instance.
        assertSame(main.mainWebView.bridge, shadowOf(main.mainWebView).getJavascriptInterface("AppInf"));
        // The web view has to be the first child of the frame container.
        assertSame(main.mainWebView, ((FrameLayout) main.findViewById(R.id.frame_container)).getChildAt(0));
    }

    @Test
    public void refusedPermissionShowsTheDeniedDialog() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Request 10 is refused, so the second request is never answered.
        answerPermissions(splash, 10, PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(splash.getString(R.string.permission_denied), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void notificationTapOpensThePushList() {
        // The "title" extra is what marks a launch as a notification tap.
        Intent tap = new Intent(Intent.ACTION_MAIN).putExtra("title", "새 상담 답변");
        MainActivity main = launch(tap);
        assertEquals(PUSH_LIST_PAGE, shadowOf(main.mainWebView).getLastLoadedUrl());
    }

    @Test
    public void newIntentWithExtrasOpensThePushList() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Sends the extra to an activity that is already running, so onNewIntent rather than
        // onCreate has to pick it up.
        controller.newIntent(new Intent().putExtra("title", "새 상담 답변"));
        assertEquals(PUSH_LIST_PAGE, shadowOf(controller.get().mainWebView).getLastLoadedUrl());
    }
}
