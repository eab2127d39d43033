/*
 * Checks the qrScan bridge call from the page down to the clipboard. The test starts QRCodeScan
 * from the intent the bridge fired. decode() makes a QR image of a known text and reads it with
 * the scanner's own decoder, and deliver() posts that result the way the decoder thread does. The
 * loop runs twice to show that the scanner can be opened again after it finishes.
 */
package kr.go.cyvera.g4k.mconsul.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import app.webbridge.WebBridge;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.android.R;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.keystore.AndroidKeyStoreProvider;

/** qrScan() opens the scanner; a scanned code goes to the clipboard and to the page. */
@RunWith(RobolectricTestRunner.class)
public class QrScanTest {

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        // Queued AsyncTasks stay paused and never run, so the integrity check never starts during
        // this test.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService()); // the integrity check is IntegrityCheckTest's
    }

    /** What the camera would give: the scanner's own zxing decoder reads a QR code made from the text ... */
    private static Result decode(BarcodeView view, String text) throws Exception {
        // A 240 by 240 image, which is enough room for either test text.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        int[] pixels = new int[240 * 240];
        // Pixel i sits at column i % 240 and row i / 240, so i = 241 is module (1, 1). Set modules
        // become opaque black and the rest opaque white.
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = matrix.get(i % 240, i / 240) ? 0xFF000000 : 0xFFFFFFFF;
        }
        // The decoder comes from the view's own factory, so the test reads codes with the same
        // setup as the scanner. The map passed in is empty.
        return view.getDecoderFactory().createDecoder(new HashMap<>()).decode(new RGBLuminanceSource(240, 240, pixels));
    }

    /** ... and its decoder thread hands the result to the view's result handler. */
    private static void deliver(BarcodeView view, Result result) throws Exception {
        // resultHandler is private, so it is read through reflection.
        Field resultHandler = BarcodeView.class.getDeclaredField("resultHandler");
        resultHandler.setAccessible(true);
        ((Handler) resultHandler.get(view)).obtainMessage(R.id.zxing_decode_succeeded, new BarcodeResult(result, null)).sendToTarget();
    }

    @Test
    public void scannedCodeIsCopiedAndGivenToThePageAndTheScannerFinishes() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebBridge bridge = (WebBridge) shadowOf(main.mainWebView).getJavascriptInterface("AppInf");

        for (String text : new String[] {"0x52908400098527886E0F7030069857D2E4169EE7", "bc1qar0srrr7xfkvy5l643lydnw9re59gtzzwf5mdq"}) {
            bridge.qrScan();
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(QRCodeScan.class.getName(), started.getComponent().getClassName());
            QRCodeScan scanner = Robolectric.buildActivity(QRCodeScan.class, started).setup().get();

            BarcodeView view = scanner.scanView.getBarcodeView();
            deliver(view, decode(view, text));
            // Lets the handler message and anything it posts run before the checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

            ClipboardManager clipboard = main.getSystemService(ClipboardManager.class);
            assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            // The page receives the text as a quoted JSON string.
            assertEquals("copyWalletAdres(" + JSONObject.quote(text) + ");", shadowOf(main.mainWebView).getLastEvaluatedJavascript());
            assertTrue(scanner.isFinishing());
        }
    }
}
