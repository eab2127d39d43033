/*
 * Tests the secure keypad activity by starting it with the extras the bridge's intent builder
 * gives it, pressing keys found by their labels in the keypad's view tree, and decoding the
 * result. typed() reverses the result: the first 40 hex characters are an HMAC-SHA1 over the rest
 * under the secure key, and the rest are 32-character blocks, each decrypted with SEED under
 * ParseResult.iv, whose first two bytes pick a character table and a position in it. It also
 * checks the length limits, backspace and Shift, CBC zero padding, options serialization and
 * PlayerState parceling.
 */
package com.quarira.transkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.keypad.KeypadOptions;
import app.keypad.ParseResult;
import app.keypad.PlayerState;
import app.keypad.RepeatButton;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.go.cyvera.g4k.mconsul.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.util.Arrays;
import org.spongycastle.util.encoders.Hex;

/** The keypad's rules, started with the extras WebBridge.buildTransKeyIntent gives it. */
@RunWith(RobolectricTestRunner.class)
public class TransKeyActivityTest {

    /**
     * Sixteen bytes, the SEED key size; the same key is also used for the HMAC.
     */
    static final byte[] KEY = "0123456789abcdef".getBytes();

    /**
     * Type 4 is used for digit input and type 5 for letters with Shift, space and '#', as the
     * tests press them.
     */
    static TransKeyActivity start(int type, int min, int max) {
        // The length messages are built from min and max, so tests can expect exact text: min 6
        // gives "6자리 이상 입력해야 합니다.".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransKeyActivity.class)
                .putExtra("mTK_keypadType", type).putExtra("mTK_inputType", 2).putExtra("mTK_label", "비밀번호 입력")
                .putExtra("mTK_minLength", min).putExtra("mTK_minLengthMessage", min + "자리 이상 입력해야 합니다.")
                .putExtra("mTK_maxLength", max).putExtra("mTK_maxLengthMessage", max + "자리까지 입력 가능합니다.")
                .putExtra("mTK_secureKey", KEY).putExtra("mTK_setHint", "비밀번호를 입력하세요")
                .putExtra("mTK_NumpadUseCancelBtn", true);
        return Robolectric.buildActivity(TransKeyActivity.class, intent).setup().get();
    }

    /** Presses the keys labelled so: single characters, or the words of the function keys. */
    static void press(Activity keypad, String... labels) {
        for (String label : labels) {
            // The search starts at tk_keypad on every press, so keys relabelled by Shift are found
            // as they currently appear.
            RepeatButton key = find(keypad.findViewById(R.id.tk_keypad), label);
            if (key == null) throw new AssertionError("no key " + label);
            key.performClick();
        }
    }

    static void type(Activity keypad, String text) {
        for (char c : text.toCharArray()) press(keypad, String.valueOf(c));
    }

    static RepeatButton find(View view, String label) {
        // Depth-first search that returns the first key whose label matches, or null when none
        // does.
        if (view instanceof RepeatButton && label.equals(((RepeatButton) view).label)) return (RepeatButton) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RepeatButton key = find(((ViewGroup) view).getChildAt(i), label);
            if (key != null) return key;
        }
        return null;
    }

    /** Reads cipherData as ParseResult.decrypt does: MAC, then per block row and column through the tables. */
    static String typed(String cipherData, byte[] key) throws Exception {
        // A SHA-1 MAC is 20 bytes, that is 40 hex characters; two typed keys make 40 + 64 = 104
        // characters in all.
        String blocks = cipherData.substring(40);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        // The MAC is taken over the hex text of the blocks, not over the decoded bytes.
        assertEquals(cipherData.substring(0, 40), Hex.toHexString(mac.doFinal(blocks.getBytes())));
        // Each key press adds one 16-byte block, that is 32 hex characters.
        assertEquals(0, blocks.length() % 32);
        ParseResult parser = new ParseResult("SEED");
        parser.setKey(key);
        int[][] tables = { TransKeyActivity.digits, TransKeyActivity.lowerCase, TransKeyActivity.upperCase, TransKeyActivity.symbols, TransKeyActivity.punctuation, TransKeyActivity.space };
        byte[] encrypted = Hex.decode(blocks);
        StringBuilder text = new StringBuilder();
        for (int p = 0; p < encrypted.length; p += 16) {
            byte[] dec = new byte[16];
            // Each block is decrypted on its own with the same fixed IV, not chained to the block
            // before it.
            parser.cipher.decrypt(ParseResult.iv, Arrays.copyOfRange(encrypted, p, p + 16), 16, dec);
            // dec[0] minus 5 picks the table, so 5 means digits and 10 means space, and dec[1] is
            // a 1-based position: dec[0] = 6 with dec[1] = 3 reads lowerCase[2] through
            // scrambleKey.
            text.append((char) ParseResult.scrambleKey(tables[dec[0] - 1 - 4][dec[1] - 1]));
        }
        return text.toString();
    }

    static String input(Activity keypad) {
        return ((TextView) keypad.findViewById(R.id.tk_input)).getText().toString();
    }

    @Test
    public void lengthLimitsToastAndKeepTheKeypad() throws Exception {
        // With min and max both 6, five digits followed by the done key give the minimum toast and
        // the keypad stays open.
        TransKeyActivity keypad = start(4, 6, 6);
        type(keypad, "12345");
        press(keypad, "완료");
        assertEquals("6자리 이상 입력해야 합니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(keypad.isFinishing());

        // The seventh digit is refused with the maximum toast, and the field still shows six
        // masks.
        type(keypad, "67");
        assertEquals("6자리까지 입력 가능합니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("******", input(keypad));
        press(keypad, "완료");
        assertEquals(Activity.RESULT_OK, shadowOf(keypad).getResultCode());
        // The result holds exactly the six accepted digits.
        assertEquals("123456", typed(shadowOf(keypad).getResultIntent().getStringExtra("mTK_cipherDataEx"), KEY));
    }

    @Test
    public void backspaceDropsTheLastKeyAndShiftSwitchesCase() throws Exception {
        TransKeyActivity keypad = start(5, 0, 50);
        assertEquals("비밀번호 입력", ((TextView) keypad.findViewById(R.id.tk_label)).getText().toString());
        assertEquals("비밀번호를 입력하세요", ((TextView) keypad.findViewById(R.id.tk_input)).getHint().toString());
        type(keypad, "a");
        // Trace: a, then Shift gives aBC, delete leaves aB, Shift turns back to lower case, delete
        // leaves a, then c, space and # make "ac #", four characters.
        press(keypad, "Shift", "B", "C", "삭제", "Shift", "삭제", "c", " ", "#");
        assertEquals(4, keypad.options.inputLength);
        press(keypad, "완료");
        Intent result = shadowOf(keypad).getResultIntent();
        // The dummy text is one asterisk per character, and the secure key comes back unchanged.
        assertEquals("****", result.getStringExtra("mTK_dummyData"));
        assertTrue(java.util.Arrays.equals(KEY, result.getByteArrayExtra("mTK_secureKey")));
        assertEquals("ac #", typed(result.getStringExtra("mTK_cipherDataEx"), KEY));
    }

    @Test
    public void cbcEncryptPadsTheTailWithZeros() throws Exception {
        ParseResult parser = new ParseResult("SEED");
        parser.setKey(KEY);
        byte[] input = "twenty bytes of text".getBytes();
        Cipher seed = Cipher.getInstance("SEED/CBC/NoPadding", new BouncyCastleProvider());
        seed.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "SEED"), new IvParameterSpec(ParseResult.iv));
        byte[] expected = seed.doFinal(Arrays.copyOf(input, 32));
        // cbcEncrypt's output equals the last 16-byte block of a standard SEED/CBC encryption of
        // the input zero-padded to 32 bytes, so a 20-byte input is padded with 12 zeros.
        assertArrayEquals(Arrays.copyOfRange(expected, 16, 32), parser.cbcEncrypt(input, 20));
        // The caller's input array is not changed by the padding.
        assertEquals("twenty bytes of text", new String(input));
    }

    @Test
    public void optionsSerializeAndStateParcelsBack() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A Java serialization round trip of the options keeps maxLength.
        new ObjectOutputStream(bytes).writeObject(start(4, 6, 6).options);
        Object read = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(6, ((KeypadOptions) read).maxLength);

        PlayerState state = new PlayerState();
        state.isExpanded = true;
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // The read position is reset before the parcel is read back.
        parcel.setDataPosition(0);
        assertTrue(PlayerState.CREATOR.createFromParcel(parcel).isExpanded);
    }
}
