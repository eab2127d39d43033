/*
 * Hosts one WebView that loads the URL passed in the "url" extra and keeps all navigation inside
 * that view. Links are reloaded in the same view, new-window requests are swallowed, and a page
 * that closes its window finishes the activity. Media permission requests are granted only to one
 * fixed https host. Every SSL error is cancelled once the user answers a dialog. Back walks the
 * WebView history, and a second press within two seconds closes the screen.
 */
package kr.go.cyvera.g4k.mconsul.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import kr.go.cyvera.g4k.mconsul.R;

public class SubActivity extends AppCompatActivity {
    /**
     * Holds the activity itself; SubWebViewClient uses it to build its SSL dialog.
     */
    public Context context = this;
    public WebView webView;
    /**
     * Starting at 0 guarantees that the first Back press counts as more than two seconds after the
     * last one.
     */
    public long lastBackPressTime = 0;
    public String url = "";

    @Override
    public void onBackPressed() {
        // Example: with the last press at 0 and a press at 10000 ms, the gap is 10000, so the
        // WebView goes back a page and 10000 is recorded. A press at 11200 ms gives a gap of 1200,
        // which is under 2000, so the activity finishes.
        long gapTime = System.currentTimeMillis() - lastBackPressTime;
        long curTime = System.currentTimeMillis();

        if (gapTime >= 2000) {
            lastBackPressTime = curTime;
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                super.onBackPressed();
            }

        } else {
            gapTime = curTime - lastBackPressTime;
            if (gapTime >= 2000) {
                return;
            } else {
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub);
        // The launching intent must carry extras. If there are none, getExtras() returns null and
        // this line throws.
        url = getIntent().getExtras().getString("url");

        webView = findViewById(R.id.subWebView);
        WebSettings mWebSettings = webView.getSettings();
        mWebSettings.setJavaScriptEnabled(true); // 자바 스크립트 사용 여부
        mWebSettings.setDomStorageEnabled(true); // Web Storage의 사용 여부
        mWebSettings.setSupportMultipleWindows(true); //멀티 윈도우 설정
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true); //새창 뜨기 자바스크립트로 허용
        mWebSettings.setAllowFileAccessFromFileURLs(false);
        mWebSettings.setAllowUniversalAccessFromFileURLs(false);
        mWebSettings.setUseWideViewPort(true); //html media query 에서 지정한 viewport 적용
        mWebSettings.setLoadWithOverviewMode(true); //WebView 화면크기에 맞추도록
        mWebSettings.setDisplayZoomControls(false); // 줌 컨트롤
        // 처음 시작은 무조건 client
        webView.setWebViewClient(new SubWebViewClient());
        // LOAD_CACHE_ELSE_NETWORK serves a cached copy even if it has expired, and uses the
        // network only when nothing is cached.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mWebSettings.setAllowFileAccessFromFileURLs(false);
        mWebSettings.setAllowUniversalAccessFromFileURLs(false);
        mWebSettings.setBuiltInZoomControls(true);
        mWebSettings.setAllowFileAccess(true);
        mWebSettings.setSupportZoom(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                finish();
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                return true;
            }

            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public void onPermissionRequest(PermissionRequest request) {
                // Scheme and host must match exactly. Plain http, other ports' schemes, and
                // subdomains are all denied. A matching origin is granted every resource it asked
                // for.
                if ("https".equals(request.getOrigin().getScheme()) && "consul.cyvera.go.kr".equals(request.getOrigin().getHost()))
                    request.grant(request.getResources());
                else
                    request.deny();
            }
        });

        webView.loadUrl(url);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public class SubWebViewClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.notification_error_ssl_cert_invalid);
            builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            webView.loadUrl(url);
            return true;
        }
    }
}
