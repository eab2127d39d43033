/*
 * Takes the scanner's single decoded result and at once runs an AddressCopier with this handler
 * and the decoded text, on the callback's own thread.
 */
package kr.go.cyvera.g4k.mconsul.activity;

import app.wallet.AddressCopier;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

/**
 * QR 스캔 결과 처리 (지갑 주소 복사)
 */
public class ScanHandler implements BarcodeCallback {
  public final QRCodeScan scanner;

  public ScanHandler(QRCodeScan scanner) {
    this.scanner = scanner;
  }

  @Override
  public void barcodeResult(BarcodeResult result) {
    // The handler itself is passed so the copier can reach the scanning activity through the
    // public scanner field.
    new AddressCopier(this, result.getText()).run();
  }
}
