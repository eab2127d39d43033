/*
 * Shows a full-screen barcode scanner that decodes one code and hands it to a ScanHandler built
 * around this activity. The camera preview follows the activity lifecycle: it is resumed in
 * onResume and paused in onPause, so it runs only while the screen is in front.
 */
package kr.go.cyvera.g4k.mconsul.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * QR 스캔 화면
 * 한 번 읽은 QR 코드를 ScanHandler 로 넘긴다. (클립보드 복사 후 종료)
 */
public class QRCodeScan extends AppCompatActivity {
  public DecoratedBarcodeView scanView;
  public boolean finished;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    scanView = new DecoratedBarcodeView(this);
    setContentView(scanView);
    // decodeSingle delivers one result to the callback and then stops decoding, so a second code
    // would need another decode call.
    scanView.decodeSingle(new ScanHandler(this));
  }

  @Override
  public void onResume() {
    super.onResume();
    if (scanView != null) {
      scanView.resume();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (scanView != null) {
      scanView.pause();
    }
  }
}
