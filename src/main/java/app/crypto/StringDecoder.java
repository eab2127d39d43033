/*
 * Turns encoded strings into the text used elsewhere in the package for exception messages and a
 * property name.
 */
package app.crypto;

import java.io.Serializable;

public final class StringDecoder implements Serializable {
    /**
     * Decodes from the end, alternately XOR-ing characters with two fixed keys.
     */
    public static String decode(String str) {
        int length = str.length();
        char[] chars = new char[length];
        // Parity is counted from the end, so the last character always uses '&'. With length 4,
        // indices 3 and 1 use '&' and indices 2 and 0 use 'd'.
        int index = length - 1;
        while (index >= 0) {
            char charAt = str.charAt(index);
            int previous = index - 1;
            chars[index] = (char) (charAt ^ '&');
            if (previous < 0) {
                break;
            }
            index = previous - 1;
            chars[previous] = (char) (str.charAt(previous) ^ 'd');
        }
        return new String(chars);
    }
}
