/*
 * Drives the AppInf bridge registered on MainActivity's web view and reads each answer from the
 * last JavaScript the web view evaluated, after idling the main looper. Answers take the form
 * jappinf.callbackFn(id, status, data), where status 1 carries data and status 2 carries null.
 * Topic state is read from the firebase_messaging shared preferences, and completion results from
 * log tags.
 */
package app.webbridge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kr.go.cyvera.g4k.mconsul.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.keystore.AndroidKeyStoreProvider;

/** Push token, topics and device ID, asked through the bridge as the page would. */
@RunWith(RobolectricTestRunner.class)
public class PushBridgeTest {
    private MainActivity main;
    private WebBridge bridge;

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        // The integrity task is parked on an executor that is never run, so it cannot interfere
        // with these calls.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService()); // the integrity check is IntegrityCheckTest's
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (WebBridge) shadowOf(main.mainWebView).getJavascriptInterface("AppInf");
    }

    private String pageCall() {
        // Answers are delivered through the main looper, so it is idled before the last evaluated
        // script is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main.mainWebView).getLastEvaluatedJavascript();
    }

    private List<String> logged(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void getTokenAnswersTheTokenMainActivityLoggedAtStart() {
        // MainActivity logs the token exactly once at start, and that logged value is the token
        // getToken must answer with.
        List<String> startToken = logged("===== token ===== ");
        assertEquals(1, startToken.size());

        bridge.getToken("tok1");
        assertEquals("jappinf.callbackFn(\"tok1\",1,{\"token\":\"" + startToken.get(0) + "\",\"os\":\"A\"})", pageCall());

        // Calling TokenListener directly with a failed task shows that a token error answers
        // status 2 with null data.
        new TokenListener(bridge, "tok2").onComplete(Tasks.forException(new IOException("no network")));
        assertEquals("jappinf.callbackFn(\"tok2\",2,null)", pageCall());
    }

    @Test
    public void topicsAreSubscribedAndDroppedWithAndAppendedAndARefusedNameFails() {
        bridge.subscribeTopic("notice");
        pageCall();
        // Subscribing to "notice" stores the topic "noticeAND", so the bridge appends AND to every
        // name.
        assertEquals(Collections.singleton("noticeAND"), subscribedTopics());

        bridge.unsubscribeTopic("notice");
        // After the unsubscribe, a name containing Hangul and a space is refused: the set stays
        // empty and the log records a failure.
        bridge.subscribeTopic("공지 사항");
        pageCall();
        assertEquals(Collections.emptySet(), subscribedTopics());
        // Log entries keep call order: first the successful subscribe, then the refused one.
        assertEquals(Arrays.asList("구독 성공", "구독 실패"), logged("sub Complete // "));
        assertEquals(Collections.singletonList("구독 취소"), logged("unsub Complete // "));
    }

    private Set<String> subscribedTopics() {
        // Gives null if the topics set was never written.
        return main.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE).getStringSet("topics", null);
    }

    @Test
    public void getDeviceIdAnswersTheAdvertisingIdAndFailsWhileTheServiceIsUnavailable() throws Exception {
        // While the advertising-ID service is off, the answer is status 2 with null data; finally
        // turns the service back on for the second half and for other tests.
        AdvertisingIdClient.setServiceAvailable(false);
        try {
            bridge.getDeviceId("dev1");
            assertEquals("jappinf.callbackFn(\"dev1\",2,null)", pageCall());
        } finally {
            AdvertisingIdClient.setServiceAvailable(true);
        }

        bridge.getDeviceId("dev2");
        // The expected ID is read from the same client the bridge uses.
        String deviceId = AdvertisingIdClient.getAdvertisingIdInfo(main).getId();
        assertEquals("jappinf.callbackFn(\"dev2\",1,{\"deviceId\":\"" + deviceId + "\"})", pageCall());
    }
}
