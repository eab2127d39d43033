package kr.go.cyvera.g4k.mconsul.ksw.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import app.certstore.CertEntry;
import app.certstore.SecureSession;
import app.certstore.StoreException;
import app.crypto.StringDecoder;
import app.ksw.state.CertHolder;
import app.ui.common.TitleBarHelper;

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
        setContentView(R.layout.ksw_activity_icrs);

        TitleBarHelper titleBar = new TitleBarHelper(this, getIntent().getBundleExtra("BUNDLE"));
        titleBar.init();
        titleBar.titleView.setText("인증서 내보내기");
        codeView = (TextView) findViewById(R.id.txt_icrs_code);

        try {
            session = new SecureSession(this, getString(R.string.icrs_host), getResources().getInteger(R.integer.icrs_port));
        } catch (StoreException e) {
            Toast.makeText(this, "License Not Allowed : " + e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        final CertEntry entry = CertHolder.cert;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Hashtable keys = session.exchangeKeys();
                final String code = String.valueOf(keys.get(StringDecoder.decode("")));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        codeView.setText(code);
                    }
                });
                session.sendEncrypted(entry.getCertFile(), entry.getKeyFile(), code);
                session.closeChannels();
                finish();
            }
        }).start();
    }
}
