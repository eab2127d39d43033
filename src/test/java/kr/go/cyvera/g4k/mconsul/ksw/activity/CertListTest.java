/*
 * Follows certLogin into the certificate list, whose library refuses its licence under test, and
 * checks that the list's modes and its import path still behave. setUp goes through MainActivity's
 * bridge so the list is built from the real request intent. The remaining tests call the password
 * screen, the envelope parser and the debug logger directly, without going through the list.
 */
package kr.go.cyvera.g4k.mconsul.ksw.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.certstore.DebugLog;
import app.crypto.ParsedEnvelope;
import app.webbridge.WebBridge;

import java.security.KeyPairGenerator;
import java.time.Duration;

import kr.go.cyvera.g4k.mconsul.R;
import kr.go.cyvera.g4k.mconsul.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.spongycastle.asn1.pkcs.PrivateKeyInfo;

import stubs.keystore.AndroidKeyStoreProvider;

/** certLogin opens the certificate list, which stays behind the library's licence check. */
@RunWith(RobolectricTestRunner.class)
public class CertListTest {
    /**
     * Rebuilt for every test from the intent that certLogin started.
     */
    KSW_Activity_CertList list;

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        // Granted on the application before any activity is built, so MainActivity and the list
        // find storage permission already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((WebBridge) shadowOf(main.mainWebView).getJavascriptInterface("AppInf")).certLogin("cert1");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // certLogin starts the list with request code 0.
        assertEquals(0, started.requestCode);
        list = Robolectric.buildActivity(KSW_Activity_CertList.class, started.intent).setup().get();
    }

    String title() {
        return ((TextView) list.findViewById(R.id.txt_top_title_public)).getText().toString();
    }

    @Test
    public void certLoginShowsTheListRefusedByTheLicenceAndItsModesStillWork() {
        assertEquals("인증서 선택", title());
        // The licence check fails with code -8010, so the certificate list is never loaded.
        assertEquals("License Not Allowed : -8010", ShadowToast.getTextOfLatestToast());
        assertNull(list.certs);

        // The delete button toggles delete mode, and a second press returns to selection.
        list.deleteButton.performClick();
        assertEquals("인증서 삭제", title());
        assertEquals(View.GONE, list.importButton.getVisibility());
        list.deleteButton.performClick();
        assertEquals("인증서 선택", title());

        list.exportButton.performClick();
        // Switching to export mode posts work, so the looper runs for a second before the title
        // changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("인증서 내보내기", title());
        assertEquals(View.GONE, list.deleteButton.getVisibility());
    }

    @Test
    public void importChecksTheLicenceFirstAndLeavesTheListAsItWas() {
        list.importButton.performClick();
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(KSW_Activity_ICRSImportCert.class.getName(), started.intent.getComponent().getClassName());

        KSW_Activity_ICRSImportCert importer = Robolectric.buildActivity(KSW_Activity_ICRSImportCert.class, started.intent).setup().get();
        // The importer checks the licence in onCreate and finishes at once without opening a
        // session.
        assertTrue(importer.isFinishing());
        assertNull(importer.session);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("License Not Allowed : "));

        // A cancelled import leaves the list in selection mode, still without certificates.
        list.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("인증서 선택", title());
        assertNull(list.certs);
    }

    @Test
    public void signingTakesThePasswordAgainAfterAWrongOne() {
        // Pwd as an item tap starts it for signing (no BUNDLE); its onCreate needs the absent native library
        KSW_Activity_Pwd pwd = Robolectric.buildActivity(KSW_Activity_Pwd.class).get();
        // A null result bundle puts the screen on its signing path, as an item tap does.
        pwd.resultBundle = null;
        for (int attempt = 0; attempt < 2; attempt++) {
            // The error and cipher fields are reset on each pass, so the second attempt has to set
            // the message again on its own.
            pwd.errorMsg = "";
            pwd.decryptedCipher = "";
            pwd.submitPassword();
            assertEquals("인증서 비밀번호가 일치하지 않습니다.", pwd.errorMsg);
        }
    }

    @Test
    public void envelopePrefixIsTheKeyAlgorithm() throws Exception {
        byte[] key = KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate().getEncoded();
        // The algorithm identifier parsed from an EC key must match the bytes that PrivateKeyInfo
        // reads from the same key.
        assertArrayEquals(PrivateKeyInfo.getInstance(key).getPrivateKeyAlgorithm().getEncoded(), new ParsedEnvelope(key).privateKeyAlgorithm);
    }

    @Test
    public void debugLogTakesAMissingValue() {
        // The flag is static, so it is restored in finally to keep other tests unaffected. The
        // test passes if logging a null value does not throw.
        DebugLog.debugEnabled = true;
        try {
            DebugLog.logHex("secureKey", null);
        } finally {
            DebugLog.debugEnabled = false;
        }
    }
}
