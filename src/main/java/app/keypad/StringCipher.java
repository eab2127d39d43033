/*
 * Decodes a string by XORing each character, going backward from the last one, alternately with 35
 * and 7. For length 3, indices 2 and 0 use 35 and index 1 uses 7.
 */
package app.keypad;

import java.io.Serializable;

public class StringCipher implements Serializable {

    public byte[] data;

    public static String decode(String input) {
        char[] tmp = new char[input.length()];
        for (int i = input.length() - 1; i >= 0; ) {
            tmp[i] = (char) (input.charAt(i) ^ 35);
            i--;
            if (i >= 0) {
                tmp[i] = (char) (input.charAt(i) ^ 7);
                i--;
            } else {
                break;
            }
        }
        return new String(tmp);
    }
}
