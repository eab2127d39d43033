/*
 * Finishes a QR scan with the scanned address. It pauses the scanner, then after a one second
 * delay on the scanner's main looper it copies the address to the clipboard, passes it to the
 * page's copyWalletAdres script function and closes the scanner. The scanner's finished flag is
 * checked and then set, so this work happens at most once per scanner even if several scan results
 * are queued.
 */
package app.wallet;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import app.webbridge.HostActivity;

import kr.go.cyvera.g4k.mconsul.activity.MainActivity;
import kr.go.cyvera.g4k.mconsul.activity.ScanHandler;

import org.json.JSONObject;

public class AddressCopier implements Runnable{

    public final ScanHandler scanHandler;
    public final String address;

    public AddressCopier(ScanHandler scanHandler, String address) {
        this.scanHandler = scanHandler;
        this.address = address;
    }

    @Override
    public void run() {
        scanHandler.scanner.scanView.pause();
        // The delayed work is posted to the main looper, where clipboard, WebView and activity
        // calls are made.
        new Handler(scanHandler.scanner.getMainLooper()).postDelayed(new Runnable(){
            @Override
            public void run() {
                if (!scanHandler.scanner.finished) {
                    ClipboardManager clipboardManager = (ClipboardManager) scanHandler.scanner.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText("qrcode", address);
                    clipboardManager.setPrimaryClip(clipData);
                    HostActivity host = (MainActivity) MainActivity.mainContext;
                    Log.e("adres : ", address);
                    // JSONObject.quote turns the address into a JS string literal, so 0xAB runs
                    // copyWalletAdres("0xAB");.
                    host.mainWebView.evaluateJavascript("copyWalletAdres(" + JSONObject.quote(address) + ");", null);

                    if(scanHandler.scanner.scanView != null) {
                        scanHandler.scanner.scanView.pauseAndWait();
                        scanHandler.scanner.scanView = null;
                    }
                    scanHandler.scanner.finished = true;
                    scanHandler.scanner.finish();
                }
            }
        }, 1000);
    }
}
