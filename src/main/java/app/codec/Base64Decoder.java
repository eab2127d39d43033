/*
 * Decodes standard base64 bytes into raw bytes. The output is sized from the trailing '=' padding,
 * a loop decodes every 4-character group except the last, and the last group is then decoded by
 * its padding case. Characters become 6-bit values through the static decodeTable.
 */
package app.codec;

import app.certstore.StoreException;

/**
 * A simple base64 decode tool
 */
public final class Base64Decoder {

    public Base64Decoder() {
    }

    /**
     * Throws StoreException -203 for null or empty input and -202 when the length is not a
     * multiple of 4. Input bytes must be below 128 to index decodeTable.
     */
    public static byte[] decode(byte input[])
            throws StoreException {
        if(input == null || input.length <= 0)
            throw new StoreException(-203);
        if(input.length % 4 != 0)
            throw new StoreException(-202);
        byte output[];
        // Byte 61 is '='; "==" leaves one byte in the last group and "=" leaves two, so 8
        // characters ending "==" give 3 + 1 = 4 bytes.
        if(input[input.length - 2] == 61)
            output = new byte[(input.length / 4 - 1) * 3 + 1];
        else if(input[input.length - 1] == 61)
            output = new byte[(input.length / 4 - 1) * 3 + 2];
        else
            output = new byte[(input.length / 4) * 3];
        int i = 0;
        int j = 0;
        // Stops before the last group so the padding branches handle it; input of exactly 4
        // characters skips the loop.
        while(j < input.length - 4) {
            byte first = decodeTable[input[j]];
            byte second = decodeTable[input[j + 1]];
            byte third = decodeTable[input[j + 2]];
            byte fourth = decodeTable[input[j + 3]];
            // Packs four 6-bit values into three bytes: "TWFu" gives 19, 22, 5, 46, and 19<<2 |
            // 22>>4 = 77, 'M'.
            output[i] = (byte)(first << 2 | second >> 4);
            output[i + 1] = (byte)(second << 4 | third >> 2);
            output[i + 2] = (byte)(fourth | third << 6);
            j += 4;
            i += 3;
        }
        if(input[input.length - 2] == 61) {
            byte first = decodeTable[input[input.length - 4]];
            byte second = decodeTable[input[input.length - 3]];
            output[output.length - 1] = (byte)(first << 2 | second >> 4);
        } else if(input[input.length - 1] == 61) {
            byte first = decodeTable[input[input.length - 4]];
            byte second = decodeTable[input[input.length - 3]];
            byte third = decodeTable[input[input.length - 2]];
            output[output.length - 2] = (byte)(first << 2 | second >> 4);
            output[output.length - 1] = (byte)(second << 4 | third >> 2);
        } else {
            byte first = decodeTable[input[input.length - 4]];
            byte second = decodeTable[input[input.length - 3]];
            byte third = decodeTable[input[input.length - 2]];
            byte fourth = decodeTable[input[input.length - 1]];
            output[output.length - 3] = (byte)(first << 2 | second >> 4);
            output[output.length - 2] = (byte)(second << 4 | third >> 2);
            output[output.length - 1] = (byte)(fourth | third << 6);
        }
        return output;
    }

    public static final byte decodeTable[];

    static {
        // Maps 'A'-'Z' to 0-25, 'a'-'z' to 26-51, '0'-'9' to 52-61, '+' to 62 and '/' to 63; every
        // other entry, including '=', stays 0.
        decodeTable = new byte[128];
        for(int i = 65; i <= 90; i++)
            decodeTable[i] = (byte)(i - 65);

        for(int j = 97; j <= 122; j++)
            decodeTable[j] = (byte)(26 + (j - 97));

        for(int k = 48; k <= 57; k++)
            decodeTable[k] = (byte)(52 + (k - 48));

        decodeTable[43] = 62;
        decodeTable[47] = 63;
    }
}
