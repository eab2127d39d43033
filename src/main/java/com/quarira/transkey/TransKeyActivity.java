/*
 * Runs the secure keypad screen. onCreate reads KeypadOptions and the session key from the intent,
 * keys a SEED ParseResult with that key and attaches a keypad view, and every press then comes
 * back through onKey. Its state is the growing encryptedBlocks array in options, inputLength
 * counting its blocks, and the dummy string shown in the input field. Cancel and complete both
 * finish the activity with a result.
 */
package com.quarira.transkey;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.crypto2.HmacSha1;
import app.keypad.KeypadBase;
import app.keypad.KeypadLayout;
import app.keypad.KeypadOptions;
import app.keypad.ParseResult;
import app.keypad.RepeatButton;
import app.security.SecureRandomSource;

import kr.go.cyvera.g4k.mconsul.R;

import org.spongycastle.util.Arrays;
import org.spongycastle.util.encoders.Hex;

/**
 * Secure keypad. Each key is encrypted as it is pressed into a block {row + 1, column + 1, 14 random bytes}
 * (ParseResult.cbcEncrypt); the typed text is never kept, only as many dummy characters. On completion it returns
 * mTK_cipherDataEx (hex of the HMAC of the hex blocks, then the blocks), mTK_secureKey and mTK_dummyData.
 */
public class TransKeyActivity extends AppCompatActivity {

    // Key tables of rows 4..9: each entry is the code that ParseResult.scrambleKey turns into the key's character.
    public static int[] digits = { 137, 25, 153, 41, 169, 57, 185, 73, 201, 9 };// 1234567890
    public static int[] lowerCase = { 139, 187, 163, 27, 43, 203, 171, 195, 243, 11, 131, 155, 35, 51, 179, 67, 83, 211, 99, 91,
            75, 147, 59, 19, 115, 227 };// qwertyuiopasdfghjklzxcvbnm
    public static int[] upperCase = { 138, 186, 162, 26, 42, 202, 170, 194, 242, 10, 130, 154, 34, 50, 178, 66, 82, 210, 98, 90,
            74, 146, 58, 18, 114, 226 };// QWERTYUIOPASDFGHJKLZXCVBNM
    public static int[] symbols = { 129, 2, 145, 33, 161, 122, 49, 81, 65, 193 };// !@#$%^&*()
    public static int[] punctuation = { 225, 250, 233, 209, 113, 97, 249, 241, 89, 217 };// -_=+.,?/:;
    public static int[] space = { 1 };// space

    public KeypadOptions options;
    public byte[] secureKey;
    public ParseResult cipher;
    public StringBuffer dummy = new StringBuffer();
    public TextView inputView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transkey_activity);
        // options is rebuilt from the extras on every create and encryptedBlocks starts empty, so
        // a new screen never carries earlier blocks.
        options = new KeypadOptions(getIntent().getExtras());
        options.encryptedBlocks = new byte[0];
        // The caller supplies the key, and the same bytes go back in the result.
        secureKey = getIntent().getByteArrayExtra("mTK_secureKey");
        cipher = new ParseResult("SEED");
        cipher.setKey(secureKey);

        ((TextView) findViewById(R.id.tk_label)).setText(options.label);
        inputView = findViewById(R.id.tk_input);
        inputView.setHint(options.hint);
        // randomNumpad chooses KeypadLayout, otherwise the fixed layout is used; both report their
        // presses to onKey.
        KeypadBase keypad = options.randomNumpad ? new KeypadLayout(this, options, false, dummy) : new KeypadBase(this, options, false, dummy);
        keypad.showKeypad(options.keypadType, dummy, 0, false, true, 0);
        ((ViewGroup) findViewById(R.id.tk_keypad)).addView(keypad);
    }

    public void onKey(RepeatButton key) {
        switch (key.buttonType) {
            case -10:// cancel
                setResult(RESULT_CANCELED);
                finish();
                return;
            case -5:// complete
                // Input that is too short shows the message and leaves the screen open.
                if (options.inputLength < options.minLength) {
                    Toast.makeText(this, options.minLengthMessage, Toast.LENGTH_SHORT).show();
                    return;
                }
                String blocks = Hex.toHexString(options.encryptedBlocks);
                Intent data = new Intent();
                // Example: three keys give 48 bytes of blocks, or 96 hex characters, and the hex
                // of the HMAC over that hex text goes in front of them.
                data.putExtra("mTK_cipherDataEx", Hex.toHexString(HmacSha1.hmac(blocks, secureKey, 16)) + blocks);
                data.putExtra("mTK_secureKey", secureKey);
                data.putExtra("mTK_dummyData", dummy.toString());
                setResult(RESULT_OK, data);
                finish();
                return;
            case -8:// backspace drops the last block
                if (options.inputLength == 0) return;
                options.inputLength--;
                // Truncating to inputLength * 16 drops exactly the last block, so 48 bytes become
                // 32. This relies on every press having appended one 16-byte block.
                options.encryptedBlocks = Arrays.copyOf(options.encryptedBlocks, options.inputLength * 16);
                dummy.setLength(options.inputLength);
                break;
            default:
                // Presses past maxLength are refused before any block is built.
                if (options.inputLength >= options.maxLength) {
                    Toast.makeText(this, options.maxLengthMessage, Toast.LENGTH_SHORT).show();
                    return;
                }
                byte[] block = new byte[16];
                SecureRandomSource.generator.nextBytes(block);
                // Bytes 2 to 15 keep their random fill. For example, the key at row 4, column 0
                // gets 5 and 1 in its first two bytes.
                block[0] = (byte) (key.rowIndex + 1);
                block[1] = (byte) (key.colIndex + 1);
                options.encryptedBlocks = Arrays.concatenate(options.encryptedBlocks, cipher.cbcEncrypt(block, 16));
                // The plaintext block is wiped as soon as it is encrypted.
                Arrays.fill(block, (byte) 0);
                options.inputLength++;
                dummy.append('*');
        }
        // Reached after backspace and character keys; the field shows only asterisks, never the
        // typed characters.
        inputView.setText(dummy);
    }
}
