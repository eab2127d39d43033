/*
 * Pattern-input view that turns each touched grid cell into a 16-byte encrypted block appended to
 * the shared KeypadOptions, sometimes preceded by a decoy block. setTransKeyCipher and
 * setTransKeyViewData must be called before any touch, because appendEncryptedBlock and clearInput
 * use both without null checks. blockCount counts stored blocks, decoys included, while
 * viewData.inputLength counts only real touches.
 */
package com.quarira.transkey.pattern;

import android.content.Context;
import android.util.AttributeSet;

import app.keypad.ParseResult;
import app.keypad.KeypadOptions;
import app.strings.GridPosition;
import app.strings.PatternView;
import app.security.SecureRandomSource;

import java.util.Arrays;

public class TransKeyPatternView extends PatternView {

    public final String tag = TransKeyPatternView.class.getSimpleName();
    public ParseResult cipher;
    public KeypadOptions viewData;
    /**
     * Number of 16-byte blocks held in viewData.encryptedBlocks; it sizes the next concatenation.
     */
    public int blockCount = 0;

    public TransKeyPatternView(Context context) {
        this(context, null);
    }

    public TransKeyPatternView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TransKeyPatternView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void appendEncryptedBlock(GridPosition entry, Boolean fakeInput) {

        // Decoy blocks are written only when sameKeyEncrypt is set.
        if(fakeInput && !viewData.sameKeyEncrypt) {
            return;
        }

        // Negative indexes are dropped except -4, which still produces a block, with second byte
        // -4 + 1 = -3.
        if(entry.index < 0 && entry.index != -4) {
            return;
        }

        byte[] data = new byte[16];

        // Decoy blocks start with 0xff 0xff, real ones with 0x0b and the cell number
        if (fakeInput) {
            data[0] = (byte) 0xff;
            data[1] = (byte) 0xff;
        } else {
            int prefix = 0x0b;
            data[0] = (byte) prefix;
            // Cell numbers are stored one-based, so index 0 is written as 1.
            data[1] = (byte) (entry.index + 1);
        }

        // Without sameKeyEncrypt, the last 14 bytes stay zero.
        if(viewData.sameKeyEncrypt) {
            byte[] random = new byte[14];
            SecureRandomSource.generator.nextBytes(random);
            System.arraycopy(random, 0, data, 2, random.length);
        }

        try {
            byte[] encData = cipher.cbcEncrypt(data, data.length);
            if (blockCount > 0) {
                // Grows the array by one block. With 2 blocks stored, a 48-byte array takes the
                // old 32 bytes, then the new ciphertext. The sizing relies on cbcEncrypt returning
                // 16 bytes here.
                byte[] list = new byte[(blockCount + 1) * 16];
                System.arraycopy(viewData.encryptedBlocks, 0, list, 0, viewData.encryptedBlocks.length);
                System.arraycopy(encData, 0, list, viewData.encryptedBlocks.length, encData.length);
                viewData.encryptedBlocks = list;
            } else {
                viewData.encryptedBlocks = encData;
            }

            if (!fakeInput) {
                viewData.inputLength++;
            }
            // Counts decoys too, so blockCount can exceed inputLength.
            blockCount++;
        } catch (Exception e) {
            e.getStackTrace().toString();
        }

    }

    public ParseResult getTransKeyCipher() {
        return this.cipher;
    }

    public KeypadOptions getTransKeyViewData() {
        return this.viewData;
    }

    @Override
    public void onTouch(GridPosition entry) {
        // A decoy is attempted first when nextIndex(10) returns 0 to 4.
        if(SecureRandomSource.generator.nextIndex(10) < 5) {
            appendEncryptedBlock(entry, true);
        }
        appendEncryptedBlock(entry, false);

        super.onTouch(entry);
    }

    @Override
    public void setInStealthMode(boolean stealthMode) {
        super.setInStealthMode(stealthMode);
    }

    @Override
    public void clearInput() {
        super.clearInput();

        if(viewData.encryptedBlocks != null) {
            // Overwrites the stored ciphertext in place with 1s instead of only dropping the
            // reference.
            Arrays.fill(viewData.encryptedBlocks, (byte)1);
        }
        viewData.inputLength = 0;

        blockCount = 0;
    }

    public void setLineColor(int color) {
        lineColor = activeLineColor = color;
    }

    public void setTalkBack(boolean b) {
        talkBack = b;
    }

    public void setTransKeyCipher(ParseResult cipher) {
        this.cipher = cipher;
    }

    public void setTransKeyViewData(KeypadOptions viewData) {
        this.viewData = viewData;
    }

}
