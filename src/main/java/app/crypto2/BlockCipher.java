/*
 * Keeps a SEED key as four words and processes single 16-byte blocks, building a fresh engine from
 * those words on every call. decrypt adds a CBC-style xor with the iv.
 */
package app.crypto2;

import org.spongycastle.crypto.engines.SEEDEngine;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.util.Pack;

/**
 * SEED over 16-byte blocks, through spongycastle's SEEDEngine.
 */
public class BlockCipher {

    // the 128-bit key as four big-endian words; SEEDEngine derives the round keys from them
    public int[] roundKeys = new int[4];

    public void setKey(byte[] key) {
        // Reads exactly the first 16 key bytes; a shorter key throws
        // ArrayIndexOutOfBoundsException.
        Pack.bigEndianToInt(key, 0, roundKeys);
    }

    public static void encryptBlock(byte[] out, byte[] in, int[] roundKeys) {
        process(true, out, in, roundKeys);
    }

    // decrypts one block, then xors the iv into it
    public void decrypt(byte[] iv, byte[] in, int len, byte[] out) {
        byte[] block = new byte[16];
        process(false, block, in, roundKeys);
        // Only the first len bytes, at most 16, reach out. Passing the previous ciphertext block
        // as iv makes this one CBC decryption step.
        xor(out, block, iv, len);
    }

    public static void xor(byte[] out, byte[] a, byte[] b, int len) {
        for (int i = 0; i < len; i++) {
            out[i] = (byte) (a[i] ^ b[i]);
        }
    }

    private static void process(boolean encrypt, byte[] out, byte[] in, int[] roundKeys) {
        SEEDEngine engine = new SEEDEngine();
        engine.init(encrypt, new KeyParameter(Pack.intToBigEndian(roundKeys)));
        engine.processBlock(in, 0, out, 0);
    }
}
