/*
 * Bounds-checked DER reading in which each reader builds on the one below it. readLength decodes
 * the short and long length forms, readHeader adds the tag byte, readValue copies the content and
 * readInteger interprets it. Malformed input raises StoreException(-8002). The remaining methods
 * are independent helpers: unsigned byte comparison, word packing, flattening a map and hex.
 */
package app.codec;

import app.certstore.StoreException;
import app.crypto.Asn1Element;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Byte helpers: DER reading, byte comparison and conversions.
 */
public final class ByteCodec {

    /**
     * Reads a length field at offset; consumed is the size of the length field.
     */
    public static Asn1Element readLength(byte[] b, int offset) throws StoreException {
        if (b == null || offset < 0 || offset >= b.length) {
            throw new StoreException(-8002);
        }
        Asn1Element element = new Asn1Element();
        int first = b[offset] & 0xff;
        // In the short form, a single byte below 0x80 is the length itself. For example, 0x25
        // gives a length of 37 with consumed 1.
        if (first < 0x80) {
            element.contentLength = first;
            element.consumed = 1;
            return element;
        }
        int count = first & 0x7f;
        // The long form accepts 1 to 3 length bytes, which caps lengths at 0xFFFFFF, and every
        // length byte must lie inside the array.
        if (count == 0 || count > 3 || offset + count >= b.length) {
            throw new StoreException(-8002);
        }
        int length = 0;
        // Example: 82 01 00 gives count 2, length 0x0100 = 256 and consumed 3.
        for (int i = 1; i <= count; i++) {
            length = (length << 8) | (b[offset + i] & 0xff);
        }
        element.contentLength = length;
        element.consumed = 1 + count;
        return element;
    }

    /**
     * Reads a tag and its length; consumed is the size of both.
     */
    public static Asn1Element readHeader(byte[] b, int offset) throws StoreException {
        if (offset < 0) {
            throw new StoreException(-8002);
        }
        // The length field follows the tag byte. The bounds check in readLength also guarantees
        // that b[offset] exists.
        Asn1Element element = readLength(b, offset + 1);
        // Only the low five bits are kept, so the class and constructed bits are dropped: 0x30
        // gives 16.
        element.tagNumber = b[offset] & 0x1f;
        element.consumed += 1;
        return element;
    }

    /**
     * Reads a whole element and copies its content; consumed is the size of the element.
     */
    public static Asn1Element readValue(byte[] b, int offset) throws StoreException {
        Asn1Element element = readHeader(b, offset);
        int start = offset + element.consumed;
        // The length is compared with the bytes that remain rather than with start + length, so a
        // large length cannot overflow the sum.
        if (element.contentLength > b.length - start) {
            throw new StoreException(-8002);
        }
        element.content = new byte[element.contentLength];
        System.arraycopy(b, start, element.content, 0, element.contentLength);
        element.consumed += element.contentLength;
        return element;
    }

    /**
     * Reads an INTEGER element; intValue holds its (two's complement) value.
     */
    public static Asn1Element readInteger(byte[] b, int offset) throws StoreException {
        Asn1Element element = readValue(b, offset);
        byte[] content = element.content;
        // The first byte is taken signed, which sign-extends the value: content FF 01 gives -256 |
        // 1 = -255. Content longer than four bytes loses its high bytes, and empty content gives
        // 0.
        int value = content.length > 0 ? content[0] : 0;
        for (int i = 1; i < content.length; i++) {
            value = (value << 8) | (content[i] & 0xff);
        }
        element.intValue = value;
        return element;
    }

    /**
     * Compares count bytes of a from aOffset with b from bOffset; 0 when they are equal.
     * A range past the end of either array does not match.
     */
    public static int compare(byte[] a, int aOffset, byte[] b, int bOffset, int count) {
        if (a == null || b == null || aOffset < 0 || bOffset < 0 || count < 0
                || count > a.length - aOffset || count > b.length - bOffset) {
            // -1 stands for both a mismatch and invalid arguments, so callers can only rely on 0
            // meaning equal.
            return -1;
        }
        for (int i = 0; i < count; i++) {
            // Bytes compare unsigned, so 0x80 sorts above 0x7F.
            int diff = (a[aOffset + i] & 0xff) - (b[bOffset + i] & 0xff);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    /**
     * Compares two arrays; 0 when they hold the same bytes.
     */
    public static int compare(byte[] a, byte[] b) {
        if (a == null || b == null) {
            // Two nulls count as equal, while one null against an array gives -1.
            return a == b ? 0 : -1;
        }
        if (a.length != b.length) {
            // When the lengths differ, the length difference is returned before any byte is
            // compared.
            return a.length - b.length;
        }
        return compare(a, 0, b, 0, a.length);
    }

    /**
     * A big-endian number as 32-bit words, least significant word first.
     */
    public static int[] toInts(byte[] b) {
        int[] words = new int[(b.length + 3) / 4];
        for (int i = 0; i < b.length; i++) {
            // Byte i, counted from the end, goes into word i/4 at bit 8*(i%4). For example, 01 02
            // 03 04 05 gives {0x02030405, 0x01}.
            words[i >>> 2] |= (b[b.length - 1 - i] & 0xff) << ((i & 3) << 3);
        }
        return words;
    }

    /**
     * The entries of a map as {key, value} pairs, in the map's order.
     */
    public static int[][] toPairs(LinkedHashMap<Integer, Integer> map) {
        int[][] pairs = new int[map.size()][];
        int i = 0;
        for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
            // LinkedHashMap iterates in insertion order, and the pairs keep that order. A null key
            // or value fails when it is unboxed.
            pairs[i++] = new int[]{entry.getKey(), entry.getValue()};
        }
        return pairs;
    }

    /**
     * Lower-case hex of the bytes.
     */
    public static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte value : b) {
            // The shifted value is masked with 15 so negative bytes do not sign-extend: -1 becomes
            // "ff".
            sb.append(Character.forDigit((value >> 4) & 15, 16));
            sb.append(Character.forDigit(value & 15, 16));
        }
        return sb.toString();
    }
}
