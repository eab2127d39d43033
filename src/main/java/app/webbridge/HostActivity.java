/*
 * Activity that holds two CustomWebView references and a back-press timestamp; its page-load
 * callbacks only write debug log lines.
 */
package app.webbridge;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 웹뷰를 품는 화면 (MainActivity)
 * CustomWebViewClient 가 페이지 로딩 시작과 완료를 알린다.
 */
public class HostActivity extends AppCompatActivity {
    public CustomWebView mainWebView;
    public CustomWebView subWebView;
    public long backPressedTime;

    public void jsFunctionPageLoadStart() {
        Log.d("HostActivity", "page load start");
    }

    public void jsFunctionPageLoadComplete() {
        Log.d("HostActivity", "page load complete");
    }
}
