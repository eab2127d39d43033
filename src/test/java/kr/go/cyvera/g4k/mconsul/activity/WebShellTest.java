/*
 * Exercises MainActivity's web view through the clients and listeners it installed, calling them
 * directly rather than loading real pages. Each test takes a client from the view's shadow, calls
 * one callback, and checks the activity it started, the URL it loaded, the script it evaluated, or
 * the toast or dialog it showed. setUp builds the activity fresh for every test.
 * installLauncherApp, mediaRequest and params build the inputs that some callbacks need.
 */
package kr.go.cyvera.g4k.mconsul.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.content.DialogInterface;

import kr.go.cyvera.g4k.mconsul.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.keystore.AndroidKeyStoreProvider;

/** The main web view's own jobs: error page, links, back, downloads, file chooser, JavaScript dialogs. */
@RunWith(RobolectricTestRunner.class)
public class WebShellTest {
    MainActivity main;
    WebView view;

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = main.mainWebView;
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers an activity with a MAIN/LAUNCHER filter, so package manager lookups for a launch
     * intent find the package. The ".Main" class name is arbitrary.
     */
    public static void installLauncherApp(Context context, String packageName) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void pageWithoutTitleShowsTheNetworkErrorPage() {
        // A separate view with no title shows that the error page goes into the view passed to
        // onPageFinished, not into the main view.
        WebView untitled = new WebView(main);
        shadowOf(view).getWebViewClient().onPageFinished(untitled, "https://consul.cyvera.go.kr/mobile/broken.html");
        assertEquals("file:///android_asset/www/networkError.html", shadowOf(untitled).getLastLoadedUrl());
    }

    @Test
    public void linksOpenTheAppTheStoreOrTheMainView() {
        WebViewClient client = shadowOf(view).getWebViewClient();

        // The package is not installed yet, so the link is rewritten to the store's http details
        // page.
        assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=com.example.vaccine"));
        assertEquals("http://play.google.com/store/apps/details?id=com.example.vaccine", shadowOf(main).getNextStartedActivity().getDataString());

        installLauncherApp(main, "com.example.vaccine");
        // Once installed, the same link starts the app itself.
        assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=com.example.vaccine"));
        assertEquals("com.example.vaccine", shadowOf(main).getNextStartedActivity().getPackage());
        // Only the exact package counts: "com.example" is not installed, so it goes to the store.
        assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=com.example"));
        assertEquals("http://play.google.com/store/apps/details?id=com.example", shadowOf(main).getNextStartedActivity().getDataString());
        // An intent: link naming an installed package also launches that package.
        assertTrue(client.shouldOverrideUrlLoading(view, "intent:#Intent;action=android.intent.action.MAIN;package=com.example.vaccine;end"));
        assertEquals("com.example.vaccine", shadowOf(main).getNextStartedActivity().getPackage());

        // The package is not installed, so a market search for it is started instead.
        assertTrue(client.shouldOverrideUrlLoading(view, "intent://scan#Intent;scheme=zxing;package=com.example.scanner;end"));
        assertEquals("market://search?q=pname:com.example.scanner", shadowOf(main).getNextStartedActivity().getDataString());

        // A site link is consumed but loaded into the main view itself.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://consul.cyvera.go.kr/mobile/MCPM0101M.html"));
        assertEquals("https://consul.cyvera.go.kr/mobile/MCPM0101M.html", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void backToastsOnTheHomePageClicksThePageBackOnTheSiteAndGoesBackElsewhere() {
        // The view starts on the home page, where back shows a toast.
        main.onBackPressed();
        assertEquals(main.getString(R.string.back_toast), ShadowToast.getTextOfLatestToast());
        view.loadUrl("https://consul.cyvera.go.kr/mobile/MCPM0200L.html");
        // On other pages of the site, back clicks the page's own back control through script.
        main.onBackPressed();
        assertEquals("$('.top_head_left').click();", shadowOf(view).getLastEvaluatedJavascript());

        view.loadUrl("https://other.example/page.html");
        // On a different host with history, back uses the view's goBack.
        shadowOf(view).setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
    }

    @Test
    public void downloadIsQueuedUnderTheAttachmentName() {
        // The filename in the header is quoted, percent-encoded and has a folder. The queued title
        // keeps only the decoded last segment.
        shadowOf(view).getDownloadListener().onDownloadStart("https://consul.cyvera.go.kr/file/down.do?id=7", "agent",
                "attachment; filename=\"docs/%EC%83%81%EB%8B%B4.pdf\"", "application/pdf", 100);
        DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals("상담.pdf", shadowOf(shadowOf(dm).getRequest(0)).getTitle().toString());
        // Storage permission is not granted yet, and the download is still queued.
        assertEquals("파일이 다운로드됩니다.", ShadowToast.getTextOfLatestToast());

        shadowOf(main).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // An unquoted filename is taken as it stands.
        shadowOf(view).getDownloadListener().onDownloadStart("https://consul.cyvera.go.kr/file/down.do?id=8", "agent",
                "attachment; filename=report.pdf", "application/pdf", 100);
        assertEquals(2, shadowOf(dm).getRequestCount());
        assertEquals("report.pdf", shadowOf(shadowOf(dm).getRequest(1)).getTitle().toString());
    }

    @Test
    public void pagesGetNoFileOrPlainHttpAccessAndOnlyTheSiteIsGrantedMedia() {
        WebSettings settings = view.getSettings();
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
        assertFalse(settings.getAllowFileAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());

        // A one-element array lets the anonymous request record its answer.
        String[] answer = new String[1];
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        chrome.onPermissionRequest(mediaRequest("https://consul.cyvera.go.kr", answer));
        assertEquals("grant", answer[0]);
        // Only the site's origin is granted; any other origin is denied.
        chrome.onPermissionRequest(mediaRequest("https://other.example", answer));
        assertEquals("deny", answer[0]);
    }

    /**
     * Asks only for video capture from the given origin and records grant or deny in answer[0].
     */
    public static PermissionRequest mediaRequest(String origin, String[] answer) {
        return new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { answer[0] = "grant"; }
            @Override public void deny() { answer[0] = "deny"; }
        };
    }

    @Test
    public void fileChooserHandsTheChosenFileOrNothingToThePage() {
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        Uri[][] received = new Uri[1][];
        // The callback stores whatever the chrome client hands back, including null.
        ValueCallback<Uri[]> callback = value -> received[0] = value;

        // An accept type of ".pdf" leads to a document picker for any type, wrapped in a chooser.
        chrome.onShowFileChooser(view, callback, params(".pdf"));
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, content.getAction());
        assertEquals("*/*", content.getType());
        Uri pdf = Uri.parse("content://docs/1.pdf");
        // Request code 1 is the one the activity treats as the file chooser's result.
        main.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(pdf));
        assertArrayEquals(new Uri[] {pdf}, received[0]);

        // An image accept type uses ACTION_PICK instead.
        chrome.onShowFileChooser(view, callback, params("image/*"));
        content = shadowOf(main).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, content.getAction());
        // A cancelled pick hands null to the page, clearing the earlier value.
        main.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertNull(received[0]);
    }

    /**
     * Only the accept types vary; createIntent returns null, so the client has to build its own
     * intent.
     */
    static WebChromeClient.FileChooserParams params(String accept) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {accept}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    @Test
    public void alertAndConfirmAnswerThePage() {
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        boolean[] answers = new boolean[2];
        // JsResult reports through this receiver; getResult() is true once the result is
        // confirmed.
        JsResult alert = new JsResult(result -> answers[0] = result.getResult());
        assertTrue(chrome.onJsAlert(view, "", "저장되었습니다.", alert));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("저장되었습니다.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the button's click handling run before the answer is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answers[0]);

        JsResult confirm = new JsResult(result -> answers[1] = result.getResult());
        assertTrue(chrome.onJsConfirm(view, "", "삭제할까요?", confirm));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("삭제할까요?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answers[1]);
    }
}
