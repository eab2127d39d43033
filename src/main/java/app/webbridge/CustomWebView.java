/*
 * Builds the app's WebView: the constructor configures JavaScript, DOM and database storage,
 * caching, zoom, cookies and a modified user agent, and exposes a WebBridge to page scripts.
 * CustomWebViewClient reports page start and finish to the HostActivity and swaps in a bundled
 * network error page when a loaded page has no title. CustomWebChromeClient shows native dialogs
 * for alert and confirm, answers permission requests, and starts file or camera selection through
 * startFileChooser. The chooser path shares state with MainActivity through its static fields
 * holding the pending file callback, the cached photo path and the camera output Uri.
 */
package app.webbridge;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kr.go.cyvera.g4k.mconsul.activity.MainActivity;

public class CustomWebView extends WebView {

    /**
     * Set from the constructor's context, so that context must be a HostActivity or the cast
     * throws ClassCastException; the clients call its page load callbacks and the chooser starts
     * activities through it.
     */
    public HostActivity activity;
    public WebBridge bridge;

    public CustomWebView(Context context) {
        super(context);

        activity = (HostActivity)context;
        bridge = new WebBridge(this,activity);

        // webview initailize
        clearCache(true);
        // Scale 1 together with wide viewport and overview mode below lets a page lay out at its
        // own width and be zoomed out to fit; onPageStarted resets it for every load.
        setInitialScale(1);

        getSettings().setAppCacheEnabled(false);
        // LOAD_DEFAULT reuses cached resources only as HTTP cache headers allow, and the cache was
        // cleared just above, so each new view starts empty.
        getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        getSettings().setJavaScriptEnabled(true);
        // HTML5 Local Storage를 사용하기 위해
        getSettings().setDomStorageEnabled(true);
        getSettings().setAllowUniversalAccessFromFileURLs(false);

        getSettings().setLoadWithOverviewMode(true);
        getSettings().setUseWideViewPort(true);


        // HTTPS pages are never allowed to load HTTP subresources.
        getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);


        setWebViewClient(new CustomWebViewClient());
        setWebChromeClient(new CustomWebChromeClient());


        getSettings().setAllowFileAccessFromFileURLs(false);
        // The flag is static and applies to every WebView in the process; it follows the app's
        // debuggable flag, so remote debugging is on in debug builds and off in release builds.
        WebView.setWebContentsDebuggingEnabled((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);


        // HTML5 database support
        getSettings().setDatabaseEnabled(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Web SQL data goes into an app-private directory named database, which getDir creates if
        // absent.
        String databasePath = getContext().getDir("database", Context.MODE_PRIVATE).getPath();
        getSettings().setDatabasePath(databasePath);

        // Fixed at 100 percent so the system font size setting does not rescale page text.
        getSettings().setTextZoom(100);
        // Page scripts reach the bridge as window.AppInf; any page loaded here can call whichever
        // of its methods carry @JavascriptInterface.
        addJavascriptInterface(bridge, "AppInf");


        Log.e(" ===== user agent : ",  getSettings().getUserAgentString());

        String userAgent = getSettings().getUserAgentString();
        Log.e(" ===== user agent : ",  userAgent.substring(0, userAgent.indexOf("Safari")) + "Mobile " + userAgent.substring(userAgent.indexOf("Safari")));
        // Inserts "Mobile " right before the first "Safari" token, e.g. "... Chrome/X Safari/Y"
        // becomes "... Chrome/X Mobile Safari/Y".
        String newUserAgent = userAgent.substring(0, userAgent.indexOf("Safari")) + "Mobile " + userAgent.substring(userAgent.indexOf("Safari"));
        getSettings().setUserAgentString(newUserAgent);


        removeAllViews();


        // 쿠키 설정
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);


        cookieManager = CookieManager.getInstance();
        // Third-party cookies are a per-WebView setting and are enabled for this view; first-party
        // acceptance above is process-wide through the CookieManager singleton.
        cookieManager.setAcceptThirdPartyCookies(this, true);
    }



    public class CustomWebViewClient extends WebViewClient {

        public CustomWebViewClient() {
            super();
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            Log.e  ( " url : " , url);

            // a page without a title is treated as a load failure
            if (view.getTitle() == null || view.getTitle().length() == 0) {
                // Loading the bundled error page fires onPageFinished again; if that page has a
                // title it takes the else branch, so the activity hears completion for both the
                // failed load and the error page.
                view.loadUrl("file:///android_asset/www/networkError.html");
                if (activity != null)
                    activity.jsFunctionPageLoadComplete();
            } else {
                super.onPageFinished(view, url);

                if (activity != null)
                    activity.jsFunctionPageLoadComplete();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // An exception from the activity's start callback is logged and swallowed so the scale
            // reset below still runs for every load.
            try {
                if (activity != null)
                    activity.jsFunctionPageLoadStart();

            } catch (Exception e) {

                Log.e("!!! Error : ", " Exception !!!");
            }

            view.setInitialScale(1);
        }


        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

            // Fires for HTTP status 400 and above on the main page or any subresource; content is
            // replaced only when no title has loaded, so a failing image on a titled page is
            // ignored.
            super.onReceivedHttpError(view, request, errorResponse);
            Log.d("JCommonWebView", "CustomWebViewClient:onReceivedHttpError:");

            if (view.getTitle() == null || view.getTitle().length() == 0) {
                view.loadUrl("file:///android_asset/www/networkError.html");
                if (activity != null)
                    activity.jsFunctionPageLoadComplete();
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){
            Log.d("JCommonWebView", "CustomWebViewClient:shouldOverrideUrlLoading");

            // The default result lets the WebView itself load every link, so navigation stays
            // inside this view.
            return super.shouldOverrideUrlLoading(view, request);
        }
    }

    public class CustomWebChromeClient extends WebChromeClient {

        public CustomWebChromeClient() {

        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Returning true tells the WebView the alert is handled here; the page's script stays
            // blocked until result.confirm() runs, which is why the dialog cannot be cancelled and
            // has only the OK button.
            AlertDialog.Builder builder= new AlertDialog.Builder(view.getContext());
            builder.setTitle("알림")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    result.confirm();
                                }
                            })
                    .setCancelable(false)
                    .create()
                    .show();
            return true;
        }

        // 자바스크립트에서 confirm() 함수가 호출되면 자바 onJsConfirm() 메소드가 호출된다.
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // Yes calls confirm(), making the page's confirm() return true; No calls cancel(),
            // returning false; since the dialog is not cancelable, one of the two always answers
            // the pending JsResult.
            new AlertDialog.Builder(view.getContext())
                    .setTitle("Confirm")
                    .setMessage(message)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) { result.confirm(); }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) { result.cancel(); }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
            return true;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

            // Callback initialize
            if (MainActivity.filePathCallbackLollipop != null) {
                // A still-pending callback is completed with null first, so the earlier page
                // request gets an empty result instead of being left unanswered.
                MainActivity.filePathCallbackLollipop.onReceiveValue(null);
            }
            MainActivity.filePathCallbackLollipop = filePathCallback;

            // image chooser
            // fileChooserParams.getAcceptTypes() : .pdf
            if(".pdf".equals(fileChooserParams.getAcceptTypes()[0]))
                startFileChooser(CustomWebView.this, "*/*");
            else
                startFileChooser(CustomWebView.this, "image/*");

            // True means the app now owns the callback and must deliver a result later.
            return true; // return true 필요
        }


        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long currentQuota, long estimatedSize,
                                            long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            // A fixed quota is granted on every overflow, whatever size the page estimated.
            quotaUpdater.updateQuota(204801L);
        }


        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void onPermissionRequest(final PermissionRequest permissionRequest) {

            // The decision is posted to the UI thread, and every request gets exactly one answer,
            // grant or deny.
            activity.runOnUiThread(new Runnable()
            {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void run()
                {
                    // All requested resources are granted only for an https origin whose host
                    // equals one fixed host exactly; a subdomain does not match, and the port is
                    // not checked.
                    if ("https".equals(permissionRequest.getOrigin().getScheme()) && "consul.cyvera.go.kr".equals(permissionRequest.getOrigin().getHost()))
                        permissionRequest.grant(permissionRequest.getResources());
                    else
                        permissionRequest.deny();
                }
            });

        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest permissionRequest) {
            // Only logged, since no state is kept for pending requests.
            Log.d("JCommonWebView", "onPermissionRequestCanceled");
        }
    }

    /**
     * Builds a system chooser whose main entry is a gallery or document picker, plus a camera
     * capture entry writing to a fresh file for image requests; the result comes back to the
     * activity under MainActivity.fileChooserRequestCode.
     */
    public static void startFileChooser(CustomWebView webView, String type){
        Log.e("JCommonWebView", "imageChooser");

        Intent cameraIntent = null;

        cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The output file is prepared only when some app can handle image capture.
        if (cameraIntent.resolveActivity(webView.activity.getPackageManager()) != null) {

            File imageFile = null;
            try {
                imageFile = webView.createImageFile();

                // Here cachedFilePath holds the Uri string set by createImageFile, or an earlier
                // value if no file was created.
                cameraIntent.putExtra("PhotoPath", MainActivity.cachedFilePath);

            } catch (IOException ex) {
                Log.e(CustomWebView.class.getName(), "Unable to create Image File", ex);
            }

            if (imageFile != null) {

                MainActivity.cachedFilePath = "file:" + imageFile.getAbsolutePath();
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));

            } else {
                // Without an output file the camera option is dropped entirely.
                cameraIntent = null;
            }

            // Null when no file exists, which clears a Uri left by an earlier pick.
            MainActivity.cameraImageUri = imageFile != null ? Uri.fromFile(imageFile) : null;
        }

        Intent contentSelectionIntent;

        // Images use ACTION_PICK with MainActivity's image MIME type; other types use
        // ACTION_OPEN_DOCUMENT with its any-type MIME value.
        if("image/*".equals(type)){
            contentSelectionIntent = new Intent(Intent.ACTION_PICK);
            contentSelectionIntent.setType(MainActivity.imageMimeType);
        }
        else {

            contentSelectionIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            contentSelectionIntent.setType (MainActivity.anyMimeType);
        }

        Intent[] intentArray;
        // The camera is offered as an extra entry only for image requests; document requests get
        // an empty initial-intents array.
        if(cameraIntent != null && "image/*".equals(type)){
            intentArray = new Intent[]{cameraIntent};
        }
        else {
            intentArray = new Intent[0];
        }

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, ("*/*".equals(type) ? "파일선택" : "사진선택"));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
        webView.activity.startActivityForResult(chooserIntent, MainActivity.fileChooserRequestCode);
    }

    public final File createImageFile() throws IOException {

        String imageFileName = "";
        File storageDir = null;
        File imageFile = null;

        // This app-specific external pictures directory needs no storage permission; if it is
        // unavailable (null), createTempFile falls back to the system temp directory.
        storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Names come from the current time to the second; createTempFile appends a random number
        // before ".jpg", so two calls in the same second still get distinct files.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Date now = new Date();
        imageFileName = dateFormat.format(now);

        try {
            imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
        } catch (IOException e) {
            // The failure becomes a null return, so callers see null rather than the declared
            // IOException.
            Log.e("!!! Error : ", " IOExeption !!!");
            imageFile = null;
        }

        // Callback 함수를 호출하기 위해 File Uri가 필요함.
        if (imageFile != null) {
            MainActivity.cachedFilePath = String.valueOf(Uri.fromFile(imageFile));
        }
        return imageFile;
    }
}
