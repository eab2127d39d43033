/*
 * Parses one encoded structure beginning at a given offset into named byte fields. It reads the
 * outer header, then walks the entries inside it. Each entry must begin with a SET tag and carries
 * an identifier followed by a short string. The identifier chooses the field that receives the
 * string's bytes, and readBytes does the tag and bounds checks for every string. The bytes read
 * are recorded in consumed so a caller can find the next structure.
 */
package app.crypto;

import app.certstore.StoreException;
import app.codec.ByteCodec;

public final class TagRecord {
    public byte[] country;
    public byte[] subject;
    /**
     * Holds repeated entries of one identifier in arrival order; only the first valueCount slots
     * are filled.
     */
    public byte[][] values = new byte[10][];
    public byte[] commonName;
    public byte[] signature;
    public byte[] payload;
    public byte[] flags;
    public byte[] extra;
    public byte[] checksum;
    public byte[] prefix;
    public byte[] suffix;
    /**
     * Number of filled slots in values. The tenth such entry is stored and then causes a throw, so
     * a record that finishes construction holds at most nine.
     */
    public int valueCount;
    /**
     * Bytes from offset to the end of the last entry read, which covers the outer header plus
     * every entry.
     */
    public int consumed;

    public TagRecord(byte[] data, int offset) throws StoreException {
        // The outer header supplies the content length and its own size, so cursor points at the
        // first entry.
        Asn1Element lenResult = ByteCodec.readHeader(data, offset);
        int payloadLength = lenResult.contentLength;
        int cursor = offset + lenResult.consumed;

        int processed = 0;
        // The body runs once before the length test. Even a zero content length therefore makes
        // the loop read and check one entry at cursor.
        do {
            int start = cursor + processed;
            // every entry has to start with a SET tag (0x31)
            int tag = data[start];
            if (tag != 49) {
                throw new StoreException(StringDecoder.decode(""));
            }
            // The length is read one byte past the SET tag, and headerSize adds that tag byte
            // back, giving the full SET header size.
            Asn1Element descriptorLen = ByteCodec.readLength(data, start + 1);
            int headerSize = descriptorLen.consumed + 1;
            descriptorLen.consumed = headerSize;
            // an entry of unknown type is skipped as a whole
            int bytesRead = headerSize + descriptorLen.contentLength;
            int attrStart = start + headerSize;
            Asn1Element attributeHeader = ByteCodec.readHeader(data, attrStart);
            int pos = attrStart + attributeHeader.consumed;
            // Tests whether the identifier bytes at pos equal this constant. The else-if chain
            // means only the first matching constant is used for an entry.
            if (ByteCodec.compare(EmptyConstants.emptyArray1, 0, data, pos, EmptyConstants.emptyArray1.length) == 0) {
                pos += EmptyConstants.emptyArray1.length;
                this.country = readBytes(data, pos);
                // readBytes accepts only one length byte, so the string takes tag plus length plus
                // content, which is length + 2 bytes. For example, with the SET at start 100, a
                // 2-byte SET header, a 2-byte attribute header, a 5-byte identifier and a 3-byte
                // string: pos = 104 + 5 = 109, then 109 + 3 + 2 = 114, so bytesRead = 14.
                pos += this.country.length + 2;
                bytesRead = pos - start;
            } else if (ByteCodec.compare(EmptyConstants.emptyArray2, 0, data, pos, EmptyConstants.emptyArray2.length) == 0) {
                pos += EmptyConstants.emptyArray2.length;
                this.subject = readBytes(data, pos);
                pos += this.subject.length + 2;
                bytesRead = pos - start;
            } else if (ByteCodec.compare(EmptyConstants.emptyArray3, 0, data, pos, EmptyConstants.emptyArray3.length) == 0) {
                pos += EmptyConstants.emptyArray3.length;
                this.values[this.valueCount] = readBytes(data, pos);
                pos += this.values[this.valueCount].length + 2;
                bytesRead = pos - start;
                this.valueCount++;
                // The check runs after storing and incrementing. A count of 9 stores values[9],
                // becomes 10 and throws, so the array index never goes past its last slot.
                if (this.valueCount >= 10) {
                    throw new StoreException(StringDecoder.decode(""));
                }
            } else if (ByteCodec.compare(EmptyConstants.emptyArray4, 0, data, pos, EmptyConstants.emptyArray4.length) == 0) {
                pos += EmptyConstants.emptyArray4.length;
                this.commonName = readBytes(data, pos);
                pos += this.commonName.length + 2;
                bytesRead = pos - start;
            } else if (ByteCodec.compare(EmptyConstants.emptyArray5, 0, data, pos, EmptyConstants.emptyArray5.length) == 0) {
                pos += EmptyConstants.emptyArray5.length;
                this.signature = readBytes(data, pos);
                pos += this.signature.length + 2;
                bytesRead = pos - start;
            } else if (ByteCodec.compare(EmptyConstants.emptyArray6, 0, data, pos, EmptyConstants.emptyArray6.length) == 0) {
                pos += EmptyConstants.emptyArray6.length;
                this.payload = readBytes(data, pos);
                pos += this.payload.length + 2;
                bytesRead = pos - start;
            } else if (ByteCodec.compare(EmptyConstants.emptyArray7, 0, data, pos, EmptyConstants.emptyArray7.length) == 0) {
                pos += EmptyConstants.emptyArray7.length;
                this.flags = readBytes(data, pos);
                pos += this.flags.length + 2;
                bytesRead = pos - start;
            } else if (ByteCodec.compare(EmptyConstants.emptyArray8, 0, data, pos, EmptyConstants.emptyArray8.length) == 0) {
                pos += EmptyConstants.emptyArray8.length;
                this.extra = readBytes(data, pos);
                pos += this.extra.length + 2;
                bytesRead = pos - start;
            } else if (ByteCodec.compare(EmptyConstants.emptyArray9, 0, data, pos, EmptyConstants.emptyArray9.length) == 0) {
                pos += EmptyConstants.emptyArray9.length;
                this.checksum = readBytes(data, pos);
                pos += this.checksum.length + 2;
                bytesRead = pos - start;
            } else if (ByteCodec.compare(EmptyConstants.emptyArray10, 0, data, pos, EmptyConstants.emptyArray10.length) == 0) {
                pos += EmptyConstants.emptyArray10.length;
                this.prefix = readBytes(data, pos);
                pos += this.prefix.length + 2;
                bytesRead = pos - start;
            } else if (ByteCodec.compare(EmptyConstants.emptyArray11, 0, data, pos, EmptyConstants.emptyArray11.length) == 0) {
                pos += EmptyConstants.emptyArray11.length;
                this.suffix = readBytes(data, pos);
                pos += this.suffix.length + 2;
                bytesRead = pos - start;
            }

            // A matched entry advances to the end of its string; an unmatched one advances by its
            // whole SET.
            processed += bytesRead;
        } while (processed < payloadLength && processed >= 0);

        // Adds the outer header size (cursor - offset) to the entry bytes.
        this.consumed = cursor + processed - offset;
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("");
            sb.append(new String(this.commonName));
            sb.append(',');

            for (int i = 0; i < this.valueCount; i++) {
                sb.append("");
                sb.append(new String(this.values[i]));
                sb.append(',');
            }

            sb.append("").append(new String(this.subject)).append(',');
            sb.append("").append(new String(this.country));

            sb.toString().getBytes();
        } catch (Exception e) {
        }
    }

    /**
     * Reads one string element at offset: a tag byte, a single length byte, then the content. It
     * returns a new array holding only the content.
     */
    public byte[] readBytes(byte[] array, int offset) throws StoreException {
        // At least two bytes must remain, one for the tag and one for the length, before either
        // can be read.
        if (offset < 0 || offset + 1 >= array.length) {
            throw new StoreException(StringDecoder.decode(""));
        }
        byte identifyByte = array[offset];
        offset++;
        // accepted string tags: PrintableString, UTF8String, IA5String, T61String
        if (identifyByte == 19 || identifyByte == 12 || identifyByte == 22 || identifyByte == 20) {
            // The byte is signed, so values from 0x80 upward come out negative and are rejected
            // below. Only lengths 0 to 127 are accepted, which is why callers can skip a fixed
            // 2-byte header.
            int strLength = array[offset];
            // Ensures the content fits after the length byte. For example, with array length 10
            // and offset 6, the tag is at 6, the length at 7 and the content from 8, so the
            // largest allowed length is 2.
            if (strLength < 0 || strLength > array.length - (offset + 1)) {
                throw new StoreException(StringDecoder.decode(""));
            }
            byte[] strBytes = new byte[strLength];
            System.arraycopy(array, offset + 1, strBytes, 0, strLength);
            return strBytes;
        } else {
            // Any other tag is rejected instead of skipped, so the record fails to construct.
            throw new StoreException(StringDecoder.decode(""));
        }
    }
}
