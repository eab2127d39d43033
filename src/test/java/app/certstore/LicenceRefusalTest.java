/*
 * Checks that, with no licence, every way into the certificate library is refused with code -8010.
 * SessionManager gives no instance and checkFlags returns -8010 for each flag tested;
 * CertificateStore gives no instance; and constructing a SecureSession throws a StoreException
 * whose code and message both carry -8010.
 */
package app.certstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import kr.go.cyvera.g4k.mconsul.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** With no licence, every way into the certificate library is refused with the licence's code. */
@RunWith(RobolectricTestRunner.class)
public class LicenceRefusalTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void everyFlagGivesTheLicenceCode() {
        assertNull(SessionManager.getInstance(context));
        // Single flags and the combination 1 | 8 = 9 are all refused with the same code.
        for (int flag : new int[]{1, 4, 8, 16, 32, 1 | 8}) {
            assertEquals(-8010, SessionManager.checkFlags(flag));
        }
    }

    @Test
    public void storeAndSessionAreRefused() {
        assertNull(CertificateStore.getInstance(context));
        try {
            new SecureSession(context, context.getString(R.string.icrs_host), context.getResources().getInteger(R.integer.icrs_port));
            fail("the session opened without a licence");
        } catch (StoreException e) {
            assertEquals(-8010, e.errorCode);
            // The message is passed as the assertion text, so a failure shows what was actually
            // reported.
            assertTrue(e.getMessage(), e.getMessage().contains("-8010"));
        }
        // getMessage(1) must also name the refusal code.
        assertTrue(SessionManager.getMessage(1).contains("-8010"));
    }
}
