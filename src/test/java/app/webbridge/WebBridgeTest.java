/*
 * Exercises the AppInf bridge on a started MainActivity as the page would call it: each call is
 * made straight on the WebBridge object, and answers are read from the last evaluated
 * jappinf.callbackFn(id, status, data), with status 1 for success and 2 for failure. nextStarted
 * takes started activities from the shadow's queue one at a time, so each test reads intents in
 * the order the bridge fired them. Covered: toasts and closing, stored preferences, dial, browser
 * and clipboard, message sharing, the popup SubActivity with its SSL and permission handling, the
 * loading dialog, and opening another app by package.
 */
package app.webbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.SslErrorHandler;

import kr.go.cyvera.g4k.mconsul.activity.MainActivity;
import kr.go.cyvera.g4k.mconsul.activity.SubActivity;
import kr.go.cyvera.g4k.mconsul.activity.WebShellTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.keystore.AndroidKeyStoreProvider;

/** The AppInf bridge, called as the page calls it; answers are read from the evaluated jappinf.callbackFn(…). */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {
    MainActivity main;
    WebBridge bridge;

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (WebBridge) shadowOf(main.mainWebView).getJavascriptInterface("AppInf");
        // Flushes work posted during startup, so lastCallback afterwards sees only answers to the
        // test's own calls.
        shadowOf(Looper.getMainLooper()).idle();
    }

    String lastCallback() {
        // Answers are posted to the main looper, so it is idled before the last evaluated script
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main.mainWebView).getLastEvaluatedJavascript();
    }

    Intent nextStarted() {
        // Each call removes the intent it returns; it gives null when nothing else was started.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void setMessageToastsAndCloseAppFinishesTheHost() {
        bridge.setMessage("상담이 접수되었습니다.");
        assertEquals("상담이 접수되었습니다.", ShadowToast.getTextOfLatestToast());
        bridge.closeApp();
        // closeApp's finish takes effect only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void preferencesWrittenAreReadBack() {
        // setAppPref takes a JSON object of key/value pairs and answers status 1 with null data.
        bridge.setAppPref("{\"userId\":\"kim\",\"autoLogin\":\"Y\"}", "c1");
        assertEquals("jappinf.callbackFn(\"c1\",1,null)", lastCallback());
        bridge.getAppPref("userId", "c2");
        assertEquals("jappinf.callbackFn(\"c2\",1,\"kim\")", lastCallback());
        // A comma-separated key list is answered with a JSON object, while a single key is
        // answered with a bare string; field order is not fixed, so only the contents are checked.
        bridge.getAppPref("userId,autoLogin", "c3");
        String both = lastCallback();
        assertTrue(both, both.startsWith("jappinf.callbackFn(\"c3\",1,{") && both.contains("\"userId\":\"kim\"") && both.contains("\"autoLogin\":\"Y\""));
        // No log line may contain the stored value.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse(item.msg, item.msg.contains("kim"));
    }

    @Test
    public void emptyKeyAndBadJsonAnswerFailure() {
        // An empty key and a value that is not JSON both answer status 2 with null.
        bridge.getAppPref("", "c4");
        assertEquals("jappinf.callbackFn(\"c4\",2,null)", lastCallback());
        bridge.setAppPref("userId=kim", "c5");
        assertEquals("jappinf.callbackFn(\"c5\",2,null)", lastCallback());
    }

    @Test
    public void phoneWebsiteAndClipboard() {
        // ACTION_DIAL with a tel: URI opens the dialer with the number filled in and places no
        // call.
        bridge.phoneCall("0212345678");
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0212345678", dial.getDataString());

        bridge.moveToWebsite("https://www.example.org/");
        assertEquals(Uri.parse("https://www.example.org/"), nextStarted().getData());

        bridge.copyToClipboard("https://consul.cyvera.go.kr/s/abc");
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://consul.cyvera.go.kr/s/abc", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("클립보드에 복사되었습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendMessageOpensSmsKakaoOrEmail() {
        // SMS is sent with the mms-sms type and the text in sms_body.
        bridge.sendMessage("{\"target\":\"SMS\",\"message\":\"안녕\"}", "m1");
        Intent sms = nextStarted();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("안녕", sms.getStringExtra("sms_body"));

        bridge.sendMessage("{\"target\":\"KAKAO\",\"message\":\"안녕\"}", "m2");
        // The second target is bound to one fixed messenger package and carries the text in
        // EXTRA_TEXT.
        Intent kakao = nextStarted();
        assertEquals("com.kakao.talk", kakao.getPackage());
        assertEquals("안녕", kakao.getStringExtra(Intent.EXTRA_TEXT));

        bridge.sendMessage("{\"target\":\"EMAIL\",\"message\":\"안녕\"}", "m3");
        assertEquals(Intent.ACTION_SEND, nextStarted().getAction());

        // An unknown target starts nothing, so the queue is empty.
        bridge.sendMessage("{\"target\":\"FAX\",\"message\":\"안녕\"}", "m4");
        assertEquals(null, nextStarted());
    }

    @Test
    public void showPopupLoadsTheUrlInSubActivityWithBackAndSslDialog() {
        bridge.showPopup("https://consul.cyvera.go.kr/mobile/popup.html");
        Intent popup = nextStarted();
        assertEquals(SubActivity.class.getName(), popup.getComponent().getClassName());
        // Building SubActivity from the same intent shows that it loads the URL it was given.
        SubActivity sub = Robolectric.buildActivity(SubActivity.class, popup).setup().get();
        assertEquals("https://consul.cyvera.go.kr/mobile/popup.html", shadowOf(sub.webView).getLastLoadedUrl());

        // Index 0 records a proceed and index 1 a cancel.
        boolean[] proceeded = new boolean[2];
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { proceeded[0] = true; }
            @Override public void cancel() { proceeded[1] = true; }
        };
        shadowOf(sub.webView).getWebViewClient().onReceivedSslError(sub.webView, handler, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's positive button leads to cancel, never to proceed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(proceeded[0]);
        assertTrue(proceeded[1]);

        String[] answer = new String[1];
        // A media permission request from another origin is answered with deny, which mediaRequest
        // records in answer[0].
        shadowOf(sub.webView).getWebChromeClient().onPermissionRequest(WebShellTest.mediaRequest("https://other.example", answer));
        assertEquals("deny", answer[0]);

        // With history, the first back press goes back once in the web view; the next back press
        // finishes the activity.
        shadowOf(sub.webView).setCanGoBack(true);
        sub.onBackPressed();
        assertEquals(1, shadowOf(sub.webView).getGoBackInvocations());
        sub.onBackPressed();
        assertTrue(sub.isFinishing());
    }

    @Test
    public void loadingDialogShowsAndHides() {
        bridge.showLoadingDialog();
        // Show and hide take effect only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bridge.loadingDialog.isShowing());
        bridge.hideLoadingDialog();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(bridge.loadingDialog.isShowing());
    }

    @Test
    public void openMarkAnyAppOpensTheStoreThenTheInstalledApp() {
        // While the app is not installed the call opens its store page; once a launcher app with
        // that package is installed, it opens the app itself.
        bridge.openMarkAnyApp();
        assertEquals("http://play.google.com/store/apps/details?id=com.markany.marcode", nextStarted().getDataString());

        WebShellTest.installLauncherApp(main, "com.markany.marcode");
        bridge.openMarkAnyApp();
        assertEquals("com.markany.marcode", nextStarted().getComponent().getPackageName());
    }
}
