/*
 * Receives a certificate and private key from the server and installs them in the certificate
 * store. onCreate opens a SecureSession through openSession, then one worker thread exchanges
 * keys, shows the code taken from the exchanged table, sends verification, reads the payload,
 * splits it into certificate and key, and installs them under the store's root path. The result is
 * RESULT_OK only when installCertificate reports success; a null payload gives RESULT_CANCELED.
 * openSession is shared with the export screen.
 */
package kr.go.cyvera.g4k.mconsul.ksw.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import app.certstore.CertificateStore;
import app.certstore.SecureSession;
import app.certstore.StoreException;
import app.crypto.StringDecoder;
import app.ui.common.TitleBarHelper;

import java.util.Arrays;
import java.util.Hashtable;

import kr.go.cyvera.g4k.mconsul.R;

/**
 * ICRS 인증서 가져오기
 * 중계 서버와 키를 교환해 인증코드를 보여 주고, 인증이 끝나면 받은 인증서를 저장소에 설치한다.
 */
public class KSW_Activity_ICRSImportCert extends Activity {
    public SecureSession session;
    public TextView codeView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = openSession(this, "인증서 가져오기");
        // Null means openSession already showed a toast and called finish, so no worker is
        // started.
        if (session == null) {
            return;
        }
        codeView = findViewById(R.id.txt_icrs_code);

        new Thread(new Runnable() {
            @Override
            public void run() {
                final Hashtable keys = session.exchangeKeys();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        codeView.setText(String.valueOf(keys.get(StringDecoder.decode(""))));
                    }
                });
                // The payload is read only after verification is sent, and every step here blocks
                // the worker thread, not the UI.
                session.sendVerification();
                byte[] payload = session.getPayload();
                boolean installed = false;
                if (payload != null) {
                    // 받은 값: [길이 2바이트][인증서][길이 2바이트][개인키] (SecureSession.sendEncrypted 와 같은 형식)
                    int certLength = (payload[0] & 255) << 8 | payload[1] & 255;
                    byte[] cert = Arrays.copyOfRange(payload, 2, 2 + certLength);
                    // The key's length sits in the two bytes right after the certificate: with
                    // certLength 300 they are payload[302] and payload[303], and the key spans
                    // from index 304 to 304 + keyLength.
                    int keyLength = (payload[2 + certLength] & 255) << 8 | payload[3 + certLength] & 255;
                    byte[] key = Arrays.copyOfRange(payload, 4 + certLength, 4 + certLength + keyLength);
                    installed = CertificateStore.installCertificate(CertificateStore.getInstance(KSW_Activity_ICRSImportCert.this).rootPath, cert, key, KSW_Activity_ICRSImportCert.this);
                }
                session.closeChannels();
                // Set from the worker thread just before finish, so the caller sees RESULT_OK only
                // when installation succeeded.
                setResult(installed ? RESULT_OK : RESULT_CANCELED);
                finish();
            }
        }).start();
    }

    /** ICRS 화면을 그리고 중계 서버 세션을 연다. 라이선스가 없으면 알리고 화면을 닫는다 (null). */
    public static SecureSession openSession(Activity activity, String title) {
        // Both the import and export screens use this one layout; each caller then looks up
        // txt_icrs_code in it.
        activity.setContentView(R.layout.ksw_activity_icrs);
        TitleBarHelper titleBar = new TitleBarHelper(activity, activity.getIntent().getExtras());
        titleBar.init();
        titleBar.titleView.setText(title);
        try {
            // Host and port come from resources; the constructor signals a refused licence by
            // throwing StoreException.
            return new SecureSession(activity, activity.getString(R.string.icrs_host), activity.getResources().getInteger(R.integer.icrs_port));
        } catch (StoreException e) {
            // The exception's message is appended so the refusal code reaches the user.
            Toast.makeText(activity, "License Not Allowed : " + e.getMessage(), Toast.LENGTH_LONG).show();
            activity.finish();
            return null;
        }
    }
}
