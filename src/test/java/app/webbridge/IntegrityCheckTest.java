/*
 * Starts MainActivity under Robolectric with AsyncTask work parked on a paused executor, then
 * drains that executor and the main looper so the integrity check runs to its end before any
 * assertion. The system properties appiron.registered and appiron.server change how the check
 * turns out, and they are cleared after each test so one test's setting cannot reach the next. A
 * success ends in a toast, an unregistered package in a failure dialog whose positive button kills
 * the process, and an unreachable server in a network-error message.
 */
package app.webbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.Process;

import kr.go.cyvera.g4k.mconsul.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import stubs.keystore.AndroidKeyStoreProvider;

/** The integrity check MainActivity runs at every start. */
@RunWith(RobolectricTestRunner.class)
public class IntegrityCheckTest {
    private final PausedExecutorService worker = new PausedExecutorService();

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        // Background work waits until worker.runAll, so the test decides when the check runs.
        ShadowPausedAsyncTask.overrideExecutor(worker);
    }

    @After
    public void tearDown() {
        System.clearProperty("appiron.registered");
        System.clearProperty("appiron.server");
    }

    /** Starts MainActivity and lets its AppIronVerifyTask run on the worker thread to its end. */
    private void startApp() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Background work runs first; idling the main looper afterwards delivers its results to
        // the UI, where the toast or dialog is made.
        worker.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app with one setting of the integrity stand-in changed; gives the failure dialog's message. */
    private String failureMessageWith(String setting, String value) {
        // Must be set before startApp, because the check runs during start.
        System.setProperty(setting, value);
        startApp();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Both failures share this title; only the message tells them apart.
        assertEquals("[무결성 검증 실패]", shadowOf(dialog).getTitle().toString());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void registeredPackageEndsInSuccessToast() {
        startApp();
        assertEquals("무결성 검증 완료", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unregisteredPackageEndsInFailureDialogWhoseCloseEndsTheProcess() {
        assertEquals("무결성 검증에 실패했습니다.\n[8000][Unregistered package.]",
                failureMessageWith("appiron.registered", "kr.go.other.app=1.0"));

        // Pressing the positive button and idling lets its click handler run before the process is
        // checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void unreachableServerIsReportedAsNetworkError() {
        assertEquals("네트워크에 연결할 수 없습니다. 잠시 후 다시 시도해주세요.\n[1101][Network error.(integrity.example:9043)]",
                failureMessageWith("appiron.server", "integrity.example:443"));
    }
}
