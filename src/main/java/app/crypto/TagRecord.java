package app.crypto;

import app.certstore.StoreException;
import c.c.a.b.e.p.q;

public final class TagRecord {
    public byte[] trailer;
    public byte[] subject;
    public byte[][] values = new byte[10][];
    public byte[] header;
    public byte[] signature;
    public byte[] payload;
    public byte[] flags;
    public byte[] extra;
    public byte[] checksum;
    public byte[] prefix;
    public byte[] suffix;
    public int valueCount;
    public int consumed;

    public TagRecord(byte[] data, int offset) throws StoreException {
        ParseResult lenResult = q.g(data, offset);
        int payloadLength = lenResult.contentLength;
        int cursor = offset + lenResult.headerLength;

        int processed = 0;
        do {
            int start = cursor + processed;
            // every entry has to start with a SET tag (0x31)
            int tag = data[start];
            if (tag != 49) {
                throw new StoreException(q.g(""));
            }
            ParseResult descriptorLen = q.m(data, start + 1);
            int headerSize = descriptorLen.headerLength + 1;
            descriptorLen.headerLength = headerSize;
            // an entry of unknown type is skipped as a whole
            int bytesRead = headerSize + descriptorLen.contentLength;
            int attrStart = start + headerSize;
            ParseResult attrLen2 = q.g(data, attrStart);
            int attrVal = attrLen2.headerLength;
            int pos = attrStart + attrVal;
            if (q.a(TagConstants.trailerType, 0, data, pos, TagConstants.trailerType.length) == 0) {
                pos += TagConstants.trailerType.length;
                this.trailer = readBytes(data, pos);
                pos += this.trailer.length + 2;
                bytesRead = pos - start;
            } else if (q.a(TagConstants.subjectType, 0, data, pos, TagConstants.subjectType.length) == 0) {
                pos += TagConstants.subjectType.length;
                this.subject = readBytes(data, pos);
                pos += this.subject.length + 2;
                bytesRead = pos - start;
            } else if (q.a(TagConstants.valueType, 0, data, pos, TagConstants.valueType.length) == 0) {
                pos += TagConstants.valueType.length;
                this.values[this.valueCount] = readBytes(data, pos);
                pos += this.values[this.valueCount].length + 2;
                bytesRead = pos - start;
                this.valueCount++;
                if (this.valueCount >= 10) {
                    throw new StoreException(Decryptor.decode(""));
                }
            } else if (q.a(TagConstants.headerType, 0, data, pos, TagConstants.headerType.length) == 0) {
                pos += TagConstants.headerType.length;
                this.header = readBytes(data, pos);
                pos += this.header.length + 2;
                bytesRead = pos - start;
            } else if (q.a(TagConstants.signatureType, 0, data, pos, TagConstants.signatureType.length) == 0) {
                pos += TagConstants.signatureType.length;
                this.signature = readBytes(data, pos);
                pos += this.signature.length + 2;
                bytesRead = pos - start;
            } else if (q.a(TagConstants.payloadType, 0, data, pos, TagConstants.payloadType.length) == 0) {
                pos += TagConstants.payloadType.length;
                this.payload = readBytes(data, pos);
                pos += this.payload.length + 2;
                bytesRead = pos - start;
            } else if (q.a(TagConstants.flagsType, 0, data, pos, TagConstants.flagsType.length) == 0) {
                pos += TagConstants.flagsType.length;
                this.flags = readBytes(data, pos);
                pos += this.flags.length + 2;
                bytesRead = pos - start;
            } else if (q.a(TagConstants.extraType, 0, data, pos, TagConstants.extraType.length) == 0) {
                pos += TagConstants.extraType.length;
                this.extra = readBytes(data, pos);
                pos += this.extra.length + 2;
                bytesRead = pos - start;
            } else if (q.a(TagConstants.checksumType, 0, data, pos, TagConstants.checksumType.length) == 0) {
                pos += TagConstants.checksumType.length;
                this.checksum = readBytes(data, pos);
                pos += this.checksum.length + 2;
                bytesRead = pos - start;
            } else if (q.a(TagConstants.prefixType, 0, data, pos, TagConstants.prefixType.length) == 0) {
                pos += TagConstants.prefixType.length;
                this.prefix = readBytes(data, pos);
                pos += this.prefix.length + 2;
                bytesRead = pos - start;
            } else if (q.a(TagConstants.suffixType, 0, data, pos, TagConstants.suffixType.length) == 0) {
                pos += TagConstants.suffixType.length;
                this.suffix = readBytes(data, pos);
                pos += this.suffix.length + 2;
                bytesRead = pos - start;
            }

            processed += bytesRead;
        } while (processed < payloadLength && processed >= 0);

        this.consumed = cursor + processed - offset;
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("");
            sb.append(new String(this.header));
            sb.append(',');

            for (int i = 0; i < this.valueCount; i++) {
                sb.append("");
                sb.append(new String(this.values[i]));
                sb.append(',');
            }

            sb.append("").append(new String(this.subject)).append(',');
            sb.append("").append(new String(this.trailer));

            sb.toString().getBytes();
        } catch (Exception e) {
        }
    }

    public byte[] readBytes(byte[] array, int offset) throws StoreException {
        if (offset < 0 || offset + 1 >= array.length) {
            throw new StoreException(MessageStrings.decode(""));
        }
        byte identifyByte = array[offset];
        offset++;
        // accepted string tags: PrintableString, UTF8String, IA5String, T61String
        if (identifyByte == 19 || identifyByte == 12 || identifyByte == 22 || identifyByte == 20) {
            int strLength = array[offset];
            if (strLength < 0 || strLength > array.length - (offset + 1)) {
                throw new StoreException(MessageStrings.decode(""));
            }
            byte[] strBytes = new byte[strLength];
            System.arraycopy(array, offset + 1, strBytes, 0, strLength);
            return strBytes;
        } else {
            throw new StoreException(MessageStrings.decode(""));
        }
    }
}
