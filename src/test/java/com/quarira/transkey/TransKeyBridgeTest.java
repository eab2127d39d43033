/*
 * Drives the web bridge's keypad calls end to end under Robolectric. A bridge call starts
 * TransKeyActivity for a result, keypad() builds that activity from the captured intent and checks
 * its labels, and the shared press/type helpers enter keys. result() hands the activity's result
 * back to MainActivity and reads the script the web view last evaluated. The request field links
 * these steps: it is set by keypad() and read by both result() and assertCallback(), so each
 * bridge call must be followed by keypad() before the other two.
 */
package com.quarira.transkey;

import static com.quarira.transkey.TransKeyActivityTest.press;
import static com.quarira.transkey.TransKeyActivityTest.type;
import static com.quarira.transkey.TransKeyActivityTest.typed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import app.webbridge.WebBridge;

import kr.go.cyvera.g4k.mconsul.R;
import kr.go.cyvera.g4k.mconsul.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.keystore.AndroidKeyStoreProvider;

/** The page asks AppInf for a keypad; the keypad's result reaches the page as jappinf.callbackFn(id, 1, {dummy, cipherData}). */
@RunWith(RobolectricTestRunner.class)
public class TransKeyBridgeTest {
    MainActivity main;
    WebBridge bridge;
    Intent request;

    @Before
    public void setUp() {
        // The keystore provider from stubs.keystore is installed before MainActivity is built,
        // because setup() runs the activity's whole create, start and resume sequence.
        AndroidKeyStoreProvider.install();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The bridge is the object registered under the name "AppInf", so the tests call its Java
        // methods directly without any page script.
        bridge = (WebBridge) shadowOf(main.mainWebView).getJavascriptInterface("AppInf");
        // Runs the tasks queued on the main looper during startup, so each test begins with no
        // pending work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the keypad the bridge asked for, checking its label and hint. */
    TransKeyActivity keypad(String label, String hint) {
        // Kept in a field because result() must hand back this same intent, and assertCallback()
        // reads the secure key from its extras.
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        TransKeyActivity keypad = Robolectric.buildActivity(TransKeyActivity.class, request).setup().get();
        assertEquals(label, ((TextView) keypad.findViewById(R.id.tk_label)).getText().toString());
        assertEquals(hint, ((TextView) keypad.findViewById(R.id.tk_input)).getHint().toString());
        return keypad;
    }

    /** Hands the keypad's result back to the host as Android would; returns the last script the page was given. */
    String result(TransKeyActivity keypad) {
        // Passing the original request intent lets the shadow match this result to the pending
        // startActivityForResult call.
        shadowOf(main).receiveResult(request, shadowOf(keypad).getResultCode(), shadowOf(keypad).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // If the result makes the page run nothing, this still returns the earlier script, which
        // the cancel test depends on.
        return shadowOf(main.mainWebView).getLastEvaluatedJavascript();
    }

    /** The callback's value for id: {dummy, cipherData}, with cipherData read back into the typed text. */
    void assertCallback(String script, String id, String text) throws Exception {
        String head = "jappinf.callbackFn(\"" + id + "\",1,";
        assertEquals(head, script.substring(0, head.length()));
        // Parses what lies between the head and the final character, so the script must end with
        // exactly one character after the JSON object.
        JSONObject value = new JSONObject(script.substring(head.length(), script.length() - 1));
        // Each typed character becomes one asterisk, so "pass" gives "****".
        assertEquals(text.replaceAll(".", "*"), value.getString("dummy"));
        // typed() reads cipherData back with the key that was sent to the keypad in the
        // "mTK_secureKey" extra.
        assertEquals(text, typed(value.getString("cipherData"), request.getByteArrayExtra("mTK_secureKey")));
    }

    @Test
    public void getKeypadReturnsThePasswordEncrypted() throws Exception {
        bridge.getKeypad("pw");
        TransKeyActivity keypad = keypad("비밀번호 입력", "비밀번호를 입력하세요");
        type(keypad, "pass");
        // The second Shift switches the keypad back to lower case, so the keys in "0rd!" type as
        // written and the text is "passW0rd!".
        press(keypad, "Shift", "W", "Shift");
        type(keypad, "0rd!");
        press(keypad, "완료");
        assertCallback(result(keypad), "pw", "passW0rd!");
    }

    @Test
    public void getNumKeypadLabelsByLengthAndReturnsTheDigits() throws Exception {
        bridge.getNumKeypad("pin", 6);
        TransKeyActivity keypad = keypad("비밀번호 입력", "비밀번호를 입력하세요");
        type(keypad, "908172");
        press(keypad, "완료");
        assertCallback(result(keypad), "pin", "908172");

        // A length of 13 changes the label and hint from the password wording used for length 6.
        bridge.getNumKeypad("rrn", 13);
        keypad = keypad("주민등록번호 입력", "주민등록번호 뒷자리를 입력하세요");
        type(keypad, "1234567890123");
        press(keypad, "완료");
        assertCallback(result(keypad), "rrn", "1234567890123");
    }

    @Test
    public void cancelGivesThePageNoCallback() {
        bridge.getKeypad("pw");
        TransKeyActivity keypad = keypad("비밀번호 입력", "비밀번호를 입력하세요");
        type(keypad, "abc");
        // This may be null when no script has run yet.
        String before = shadowOf(main.mainWebView).getLastEvaluatedJavascript();
        press(keypad, "취소");
        assertEquals(before, result(keypad));
        // String.valueOf turns a null into "null", so the check still runs.
        assertFalse(String.valueOf(before).contains("\"pw\""));
    }
}
