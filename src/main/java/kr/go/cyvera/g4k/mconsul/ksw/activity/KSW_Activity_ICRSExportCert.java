/*
 * Sends a certificate and key, held in the static CertHolder.cert, to the server through a
 * SecureSession opened by the import screen's shared openSession helper. Key exchange, showing the
 * code, the encrypted send and closing the channels all run in that order on one background
 * thread, and the activity finishes when they are done.
 */
package kr.go.cyvera.g4k.mconsul.ksw.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import app.certstore.CertEntry;
import app.certstore.SecureSession;
import app.crypto.StringDecoder;
import app.ksw.state.CertHolder;

import java.util.Hashtable;

import kr.go.cyvera.g4k.mconsul.R;

/**
 * ICRS 인증서 내보내기
 * 비밀번호가 확인된 인증서(CertHolder.cert)를 중계 서버로 암호화해 보낸다.
 */
public class KSW_Activity_ICRSExportCert extends Activity {
    public SecureSession session;
    public TextView codeView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null return means openSession has already shown a toast and finished this activity, so
        // none of the steps below may run.
        session = KSW_Activity_ICRSImportCert.openSession(this, "인증서 내보내기");
        if (session == null) {
            return;
        }
        codeView = findViewById(R.id.txt_icrs_code);

        // Read once on the UI thread before the worker starts, so the worker uses the entry held
        // when the screen was created.
        final CertEntry entry = CertHolder.cert;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Hashtable keys = session.exchangeKeys();
                // The same code string is shown on screen and passed as the last argument of
                // sendEncrypted.
                final String code = String.valueOf(keys.get(StringDecoder.decode("")));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        codeView.setText(code);
                    }
                });
                // Runs right after posting the text update and does not wait for it to appear.
                session.sendEncrypted(entry.getCertFile(), entry.getKeyFile(), code);
                session.closeChannels();
                finish();
            }
        }).start();
    }
}
