/*
 * Implements SHA-1 over a byte array, plus a static string decode that XORs characters. digest
 * pads the input to whole 64-byte blocks and expands each block into the 80-word schedule w. It
 * runs 80 rounds over five working words with the choose, parity and majority helpers and adds the
 * result into state. state is reset from initialState at the start of every call, so one instance
 * can hash repeatedly. The output is the five state words written big-endian as 20 bytes.
 */
package app.crypto2;

public class Sha1Digest {

    /**
     * Copied into state at the start of each digest call.
     */
    public final int[] initialState = {0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0};
    public int[] state = new int[5];
    public int[] w = new int[80];

    public Sha1Digest() {
    }

    public byte[] digest(byte[] input) {
        // Load the initial values into the hash state
        int[] hashState = state;
        // Resetting here lets one instance hash twice, as HmacSha1 does. Without it, the second
        // hash would continue from the first one's final state.
        System.arraycopy(initialState, 0, hashState, 0, initialState.length);

        int len = input.length;
        // Rounds the length up so the 0x80 marker and the 8-byte bit length fit. With r = len %
        // 64, r below 56 fits in the current block, and r of 56 or more needs one more block. For
        // len 3 the padded length is 64; for len 60 it is 128.
        int padLen = (len % 64);
        int paddedLength = 0;

        if (padLen < 56) {
            paddedLength = (len - padLen) + 56 + 8;
        } else if (padLen == 56) {
            paddedLength = len + 8 + 64;
        } else {
            paddedLength = (len - padLen) + 64 + 64;
        }

        byte[] paddedInput = new byte[paddedLength];
        System.arraycopy(input, 0, paddedInput, 0, len);
        int pos = len;
        // The 0x80 byte sets the single 1 bit that marks the end of the message.
        paddedInput[pos++] = (byte) 0x80;

        // Fills zeros up to the last 8 bytes; for len 3 that is 64 - 12 = 52 zero bytes.
        for (int i = 0; i < paddedLength - (len + 9); i++) {
            paddedInput[pos++] = 0;
        }

        // The long cast keeps len * 8 from overflowing int for inputs of 256 MiB or more; the
        // value is stored big-endian in the final 8 bytes.
        long bitLen = (long) len * 8L;
        paddedInput[pos++] = (byte) ((bitLen >> 56) & 0xFF);
        paddedInput[pos++] = (byte) ((bitLen >> 48) & 0xFF);
        paddedInput[pos++] = (byte) ((bitLen >> 40) & 0xFF);
        paddedInput[pos++] = (byte) ((bitLen >> 32) & 0xFF);
        paddedInput[pos++] = (byte) ((bitLen >> 24) & 0xFF);
        paddedInput[pos++] = (byte) ((bitLen >> 16) & 0xFF);
        paddedInput[pos++] = (byte) ((bitLen >> 8) & 0xFF);
        paddedInput[pos++] = (byte) (bitLen & 0xFF);

        // Working variables, filled from the hash state for each block
        int[] h = new int[5];

        // Process each 64-byte block (512 bits)
        int blockIndex = 0;
        // One pass per 64-byte block. blockIndex is advanced only after the sixteen words are
        // read, so index still points into the current block.
        while (blockIndex < paddedLength / 64) {
            // Break chunk into sixteen 32-bit big-endian words w[i], 0 <= i <= 15
            for (int i = 0; i < 16; i++) {
                int index = blockIndex * 64 + i * 4;
                // Masking with 0xFF stops negative bytes from sign-extending before the shift.
                w[i] = ((paddedInput[index] & 0xFF) << 24) |
                        ((paddedInput[index + 1] & 0xFF) << 16) |
                        ((paddedInput[index + 2] & 0xFF) << 8) |
                        (paddedInput[index + 3] & 0xFF);
            }
            blockIndex++;

            // Extend the 16 32-bit words into 80 32-bit words
            for (int i = 16; i <= 79; i++) {
                // Each later word is the XOR of four earlier words rotated left by one bit.
                w[i] = rotateLeft(w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16], 1);
            }

            // The working words start from the state reached after the previous block.
            for (int i = 0; i < 5; i++) {
                h[i] = hashState[i];
            }

            // Rounds 0-19 use choose, 20-39 and 60-79 use parity, and 40-59 use majority, each
            // group with its own constant. int additions wrap modulo 2^32, which is the arithmetic
            // SHA-1 needs.
            for (int i = 0; i <= 19; i++) {
                int temp = rotateLeft(h[0], 5) + choose(h[1], h[2], h[3]) + h[4] + w[i] + 0x5A827999;
                h[4] = h[3];
                h[3] = h[2];
                h[2] = rotateLeft(h[1], 30);
                h[1] = h[0];
                h[0] = temp;
            }

            for (int i = 20; i <= 39; i++) {
                int temp = rotateLeft(h[0], 5) + parity(h[1], h[2], h[3]) + h[4] + w[i] + 0x6ED9EBA1;
                h[4] = h[3];
                h[3] = h[2];
                h[2] = rotateLeft(h[1], 30);
                h[1] = h[0];
                h[0] = temp;
            }

            for (int i = 40; i <= 59; i++) {
                // Subtracting 0x70E44324 is the same as adding 0x8F1BBCDC modulo 2^32.
                int temp = rotateLeft(h[0], 5) + majority(h[1], h[2], h[3]) + h[4] + w[i] - 0x70E44324;
                h[4] = h[3];
                h[3] = h[2];
                h[2] = rotateLeft(h[1], 30);
                h[1] = h[0];
                h[0] = temp;
            }

            for (int i = 60; i <= 79; i++) {
                // Subtracting 0x359D3E2A is the same as adding 0xCA62C1D6 modulo 2^32.
                int temp = rotateLeft(h[0], 5) + parity(h[1], h[2], h[3]) + h[4] + w[i] - 0x359D3E2A;
                h[4] = h[3];
                h[3] = h[2];
                h[2] = rotateLeft(h[1], 30);
                h[1] = h[0];
                h[0] = temp;
            }

            // Folds this block's result into the running state, wrapping on overflow.
            for (int i = 0; i < 5; i++) {
                hashState[i] += h[i];
            }

            // Leaves w zeroed between blocks and after the last one.
            for (int i = 0; i < w.length; i++) {
                w[i] = 0;
            }
        }

        byte[] result = new byte[20];
        // Writes each state word most significant byte first, giving 5 x 4 = 20 bytes.
        for (int i = 0; i < hashState.length; i++) {
            int word = hashState[i];
            result[i * 4] = (byte) (word >>> 24);
            result[i * 4 + 1] = (byte) (word >>> 16);
            result[i * 4 + 2] = (byte) (word >>> 8);
            result[i * 4 + 3] = (byte) (word);
        }

        return result;
    }

    /**
     * Rotates the bits left; here it is called only with shifts of 1, 5 and 30.
     */
    private synchronized int rotateLeft(int value, int shift) {
        return value << shift | value >>> (32 - shift);
    }

    /**
     * Each result bit is 1 when at least two of x, y and z have that bit set.
     */
    private synchronized int majority(int x, int y, int z) {
        return (y & z) | (x & y) | (x & z);
    }

    /**
     * Walks from the last character backward, XORing characters alternately with 17 and 92, so the
     * key a character gets depends on its distance from the end. For length 4, indices 3 and 1 use
     * 17, and indices 2 and 0 use 92.
     */
    public static String decode(String input) {
        char[] tmp = new char[input.length()];
        for (int i = input.length() - 1; i >= 0; ) {
            tmp[i] = (char) (input.charAt(i) ^ 17);
            i--;
            if (i >= 0) {
                tmp[i] = (char) (input.charAt(i) ^ 92);
                i--;
            } else {
                break;
            }
        }
        return new String(tmp);
    }

    /**
     * Takes each bit from y where x has a 1, and from z where x has a 0.
     */
    private synchronized int choose(int x, int y, int z) {
        return x & y | ~x & z;
    }

    /**
     * Each result bit is 1 when an odd number of x, y and z have it set.
     */
    private synchronized int parity(int x, int y, int z) {
        return x ^ y ^ z;
    }
}
