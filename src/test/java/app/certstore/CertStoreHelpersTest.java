package app.certstore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.codec.ByteCodec;
import app.crypto.Asn1Element;

import java.io.File;
import java.util.LinkedHashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DER reading, byte helpers and the store's file helpers, which need no licence. */
@RunWith(RobolectricTestRunner.class)
public class CertStoreHelpersTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    public void readsDerHeadersValuesAndIntegers() throws StoreException {
        // [0] { INTEGER -2 } at offset 1, after one byte of padding
        byte[] der = bytes(0xff, 0xa0, 0x03, 0x02, 0x01, 0xfe);
        Asn1Element header = ByteCodec.readHeader(der, 1);
        assertEquals(0, header.tagNumber);
        assertEquals(3, header.contentLength);
        assertEquals(2, header.consumed);
        Asn1Element integer = ByteCodec.readInteger(der, 3);
        assertEquals(-2, integer.intValue);
        assertEquals(3, integer.consumed);

        // long form length: OCTET STRING of 130 bytes
        byte[] octets = new byte[133];
        octets[0] = 4;
        octets[1] = (byte) 0x81;
        octets[2] = (byte) 130;
        octets[132] = 7;
        Asn1Element value = ByteCodec.readValue(octets, 0);
        assertEquals(130, value.contentLength);
        assertEquals(133, value.consumed);
        assertEquals(7, value.content[129]);
        assertEquals(2, ByteCodec.readLength(octets, 1).consumed);
    }

    @Test
    public void truncatedDerIsAStoreError() {
        byte[][] broken = {bytes(0x30), bytes(0x04, 0x05, 0x01), bytes(0x04, 0x82, 0x01)};
        for (byte[] der : broken) {
            try {
                ByteCodec.readValue(der, 0);
                fail("read past the end");
            } catch (StoreException e) {
                assertEquals(-8002, e.errorCode);
            }
        }
    }

    @Test
    public void comparesRangesAndArrays() {
        byte[] a = bytes(1, 2, 3);
        assertEquals(0, ByteCodec.compare(bytes(2, 3), 0, a, 1, 2));
        assertNotEquals(0, ByteCodec.compare(bytes(2, 3), 0, a, 2, 2));
        assertEquals(0, ByteCodec.compare(a, bytes(1, 2, 3)));
        assertNotEquals(0, ByteCodec.compare(a, bytes(1, 2)));
        assertEquals("01ff", ByteCodec.toHex(bytes(1, 0xff)));
        assertArrayEquals(new int[]{0x04030201, 0x05}, ByteCodec.toInts(bytes(5, 4, 3, 2, 1)));
        LinkedHashMap<Integer, Integer> map = new LinkedHashMap<>();
        map.put(9, -1);
        map.put(2, 3);
        assertArrayEquals(new int[][]{{9, -1}, {2, 3}}, ByteCodec.toPairs(map));
    }

    @Test
    public void filesAreWrittenReadAndChecked() throws Exception {
        String path = new File(folder.getRoot(), "key").getPath();
        assertFalse(ErrorMessages.exists(path));
        ErrorMessages.writeFile(path, bytes(1, 2), false);
        ErrorMessages.writeFile(path, bytes(3), true);
        assertTrue(ErrorMessages.exists(path));
        assertArrayEquals(bytes(1, 2, 3), ErrorMessages.readFile(path));
        ErrorMessages.writeFile(path, bytes(4), false);
        assertArrayEquals(bytes(4), ErrorMessages.readFile(path));

        assertTrue(ErrorMessages.isValid(bytes(0x30, 0x01, 0x00)));
        assertFalse(ErrorMessages.isValid(bytes(0x30, 0x05, 0x00)));
        assertFalse(ErrorMessages.isValid(bytes(0x04, 0x01, 0x00)));

        String dir = new File(folder.getRoot(), "a/b").getPath();
        assertTrue(ErrorMessages.prepareDirectory(dir));
        assertTrue(new File(dir).isDirectory());
    }

    @Test
    public void passwordAndSignatureBytesConvert() {
        byte[] signed = bytes(0, 0xfb, 0xff, 0x10);
        String text = ErrorMessages.bytesToString(signed, 3);
        assertEquals("APv/EA==", text);
        assertArrayEquals(signed, ErrorMessages.stringToBytes(text, 3));
        assertArrayEquals("비밀번호1".getBytes(java.nio.charset.StandardCharsets.UTF_8), ErrorMessages.stringToBytes("비밀번호1", 1));
        byte[] pin = bytes(1, 2);
        ErrorMessages.wipe(pin);
        assertArrayEquals(bytes(0, 0), pin);
    }
}
