/*
 * Parses a DER-encoded X.509-style certificate into public fields and offers helpers that turn
 * some of them into text. The constructor walks the bytes with a single offset through the outer
 * and to-be-signed headers, the optional version, serial number, signature algorithm, issuer,
 * validity, subject and public key. It then reads up to three optional tagged fields via
 * readOptionalField, and finally the signature. Times are read by readUtcTime or
 * readGeneralizedTime and shifted nine hours by formatTime before they are stored. getSubjectName,
 * getTimeField, decodeOid and matchesKnownType read fields the constructor sets.
 */
package app.crypto;

import java.math.BigInteger;
import app.certstore.StoreException;
import app.certstore.ErrorMessages;
import app.codec.ByteCodec;

public final class Certificate {
    /**
     * Set to an empty string on every path through the constructor.
     */
    public String optionalText;
    public byte[] subjectUniqueId;
    public CertExtensions extensions;   // extensions

    /**
     * One-based: the encoded value plus one, or 1 when the [0] field is absent.
     */
    public int version;                 // version number
    /**
     * Holds the whole encoded INTEGER, tag and length bytes included, not only its content.
     */
    public byte[] serialNumber;         // serial number
    public byte[] signature;            // signature
    public TagRecord issuer;            // issuer
    public byte[] issuerBytes;          // issuer bytes
    /**
     * Times as rewritten by formatTime, not the bytes as encoded.
     */
    public byte[] notBeforeBytes;       // notBefore
    public byte[] notAfterBytes;        // notAfter;
    public TagRecord subject;          // subject
    public byte[] subjectBytes;        // subject bytes
    public byte[] publicKeyAlgorithm;  // public key algorithm
    public byte[] publicKey;           // public key
    public byte[] optionalBytes;       // optional identifier
    /**
     * Copy of the full input array, including any bytes after the certificate itself.
     */
    public byte[] encodedBytes;        // copy of the whole encoded certificate
    /**
     * Parses an encoded certificate.
     */
    public Certificate(byte[] bytes) throws StoreException {
        optionalText = "";
        // separator is the join string formatName places between name parts; it starts empty.
        separator = "";
        // LOCAL VARIABLES //
        byte[] encoded;
        Asn1Element element;
        TagRecord tr;
        int certStart;
        int certEnd;
        int keyEnd;

        // Input rejected by ErrorMessages.isValid fails with code -8041 before any byte is parsed.
        if (!ErrorMessages.isValid(bytes)) {
            throw new StoreException(-8041);
        }
        // get inital tag info
        int offset = 0;
        // The first header is the outer certificate element. certStart marks where the
        // to-be-signed part begins, and certEnd takes that part's content length, which bounds the
        // optional fields read later.
        element = ByteCodec.readHeader(bytes, offset);
        offset += element.consumed;
        certStart = offset;
        element = ByteCodec.readHeader(bytes, offset);
        offset += element.consumed;
        certEnd = element.contentLength;

        // check for first optional identifier
        if (bytes[offset] == (byte) 160) {
            element = ByteCodec.readHeader(bytes, offset);
            offset += element.consumed;
            if (element.tagNumber != 0) {
                throw new StoreException(StringDecoder.decode(""));
            }
            // read the version info
            element = ByteCodec.readInteger(bytes, offset);
            version = element.intValue;
            offset += element.consumed;
            // The encoded version is zero-based, so an encoded 2 becomes version 3.
            version++;
        } else {
            version = 1;
        }


        // read the serial number
        element = ByteCodec.readInteger(bytes, offset);
        // element.consumed spans the tag, length and content of the INTEGER, so all of it is
        // copied and offset moves past it.
        serialNumber = new byte[element.consumed];
        System.arraycopy(bytes, offset, serialNumber, 0, serialNumber.length);
        offset += serialNumber.length;

        // check the next optional field
        if (ByteCodec.compare(EmptyConstants.emptyArray21, 0, bytes, offset, EmptyConstants.emptyArray21.length) == 0) {
            this.optionalText = "";
            offset += EmptyConstants.emptyArray21.length;
        } else if (ByteCodec.compare(EmptyConstants.emptyArray22, 0, bytes, offset, EmptyConstants.emptyArray22.length) == 0) {
            this.optionalText = "";
            offset += EmptyConstants.emptyArray22.length;
        } else if (ByteCodec.compare(EmptyConstants.emptyArray20, 0, bytes, offset, EmptyConstants.emptyArray20.length) == 0) {

            this.optionalText = "";
            offset += EmptyConstants.emptyArray20.length;
        } else {

            this.optionalText = "";
            element = ByteCodec.readHeader(bytes, offset);
            offset += (element.consumed + element.contentLength);
        }

        // get the issuer
        tr = new TagRecord(bytes, offset);
        issuer = tr;

        issuerBytes = new byte[tr.consumed];
        System.arraycopy(bytes, offset, issuerBytes, 0, issuerBytes.length);
        offset += tr.consumed;

        // get the validity info
        element = ByteCodec.readHeader(bytes, offset);
        offset += element.consumed;

        // Tag 23 is UTCTime and tag 24 is GeneralizedTime; any other tag aborts parsing.
        if (bytes[offset] == (byte) 23) {
            encoded = readUtcTime(bytes, offset);
        } else if (bytes[offset] == (byte) 24) {
            encoded = readGeneralizedTime(bytes, offset);
        } else {
            throw new StoreException(StringDecoder.decode(""));
        }
        notBeforeBytes = formatTime(encoded);
        // Advancing by the formatted length plus two header bytes relies on formatTime returning
        // as many bytes as it was given, and on a one-byte length field.
        offset += notBeforeBytes.length + 2;

        if (bytes[offset] == (byte) 23) {
            encoded = readUtcTime(bytes, offset);
        } else if (bytes[offset] == (byte) 24) {
            encoded = readGeneralizedTime(bytes, offset);
        } else {
            throw new StoreException(StringDecoder.decode(""));
        }
        notAfterBytes = formatTime(encoded);
        offset += notAfterBytes.length + 2;


        // get the subject
        tr = new TagRecord(bytes, offset);
        subject = tr;

        subjectBytes = new byte[tr.consumed];
        System.arraycopy(bytes, offset, subjectBytes, 0, subjectBytes.length);
        offset += tr.consumed;

        // get the public key algorithm
        element = ByteCodec.readHeader(bytes, offset);
        offset += element.consumed;
        element = ByteCodec.readHeader(bytes, offset);
        offset += element.consumed;
        keyEnd = offset + element.contentLength;
        // The first value inside the algorithm element; its content is copied without tag or
        // length.
        element = ByteCodec.readValue(bytes, offset);
        publicKeyAlgorithm = new byte[element.contentLength];
        System.arraycopy(element.content, 0, publicKeyAlgorithm, 0, publicKeyAlgorithm.length);
        offset = keyEnd;

        // get the public key
        element = ByteCodec.readValue(bytes, offset);
        publicKey = new byte[element.contentLength];
        System.arraycopy(element.content, 0, publicKey, 0, publicKey.length);
        offset += element.consumed;

        // check optional fields
        if (offset - certStart < certEnd) {
            offset += readOptionalField(bytes, offset);
        }
        if (offset - certStart < certEnd) {
            offset += readOptionalField(bytes, offset);
        }
        if (offset - certStart < certEnd) {
            offset += readOptionalField(bytes, offset);
        }

        // check the next optional field
        if (ByteCodec.compare(EmptyConstants.emptyArray21, 0, bytes, offset, EmptyConstants.emptyArray21.length) == 0) {
            offset += EmptyConstants.emptyArray21.length;
        } else {
            element = ByteCodec.readHeader(bytes, offset);
            offset += (element.consumed + element.contentLength);
        }

        // get the signature value
        element = ByteCodec.readValue(bytes, offset);
        signature = new byte[element.contentLength];
        System.arraycopy(element.content, 0, signature, 0, signature.length);

        // keep a copy of the data
        encodedBytes = null;
        encodedBytes = new byte[bytes.length];
        System.arraycopy(bytes, 0, encodedBytes, 0, encodedBytes.length);
    }

    /**
     * Decodes a generalized time field.
     */
    public byte[] readGeneralizedTime(byte[] b, int index) throws StoreException {
        byte[] timeBytes;
        // LOCAL VARIABLES //
        int j;
        //////////////////////////////////////
        //  INITIALISE GLOBAL AND LOCALS    //
        //////////////////////////////////////
        j = index;

        if (j < 0 || j + 1 >= b.length || b[j++] != 24) {
            throw new StoreException(StringDecoder.decode(""));
        }
        int len = b[j++];
        if (len < 0 || len > b.length - j) {
            throw new StoreException(StringDecoder.decode(""));
        }
        timeBytes = new byte[len];
        System.arraycopy(b, j, timeBytes, 0, timeBytes.length);

        // return a reference to the time
        return (timeBytes);
    }

    /**
     * Reads an optional certificate field and returns the number of bytes used.
     */
    public int readOptionalField(byte[] bytes, int offset) throws StoreException {
        // LOCAL VARIABLES //
        Asn1Element element;
        int start;
        int end;

        start = offset;
        element = ByteCodec.readHeader(bytes, offset);
        offset += element.consumed;

        // check the type
        switch (element.tagNumber) {
            case 1:
                element = ByteCodec.readValue(bytes, offset);
                optionalBytes = new byte[element.contentLength];
                System.arraycopy(element.content, 0, optionalBytes, 0, optionalBytes.length);
                end = element.consumed;
                break;
            case 2:
                element = ByteCodec.readValue(bytes, offset);
                subjectUniqueId = new byte[element.contentLength];
                System.arraycopy(element.content, 0, subjectUniqueId, 0, subjectUniqueId.length);
                end = element.consumed;
                break;
            case 3:
                extensions = new CertExtensions(bytes, offset);
                end = extensions.length;
                break;
            default:
                throw new StoreException(StringDecoder.decode(""));
        }
        offset += end;
        return (offset - start);
    }

    /**
     * Decodes a utc time field.
     */
    public byte[] readUtcTime(byte[] b, int index) throws StoreException {
        byte[] timeBytes;
        // LOCAL VARIABLES //
        int j;
        //////////////////////////////////////
        //  INITIALISE GLOBAL AND LOCALS    //
        //////////////////////////////////////
        j = index;

        if (j < 0 || j + 1 >= b.length || b[j++] != 23) {
            throw new StoreException(StringDecoder.decode(""));
        }
        int len = b[j++];
        if (len < 0 || len > b.length - j) {
            throw new StoreException(StringDecoder.decode(""));
        }
        timeBytes = new byte[len];
        System.arraycopy(b, j, timeBytes, 0, timeBytes.length);

        // return a reference to the time
        return (timeBytes);

    }

    /**
     * Gets OID information.
     */
    public String decodeOid() {
        // LOCAL VARIABLES //
        StringBuffer buf;
        byte[] bytes;
        boolean first;
        int i;
        long value = 0;
        BigInteger oid = null;

        if (extensions == null || extensions.authorityInfo == null) {
            return ("");
        }
        bytes = extensions.authorityInfo.value;

        buf = new StringBuffer();


        first = true;

        for (int j = 0; j != bytes.length; j++) {
            // get the next byte
            i = bytes[j] & 0xff;

            // check the size
            if (value < 0x80000000000000L) {
                // create the part
                value = value * 128 + (i & 0x7f);

                // check for end of the part
                if ((i & 0x80) == 0) {
                    // seperate first two parts
                    if (first) {
                        // The first encoded arc packs two: value / 40 picks 0, 1 or 2 and the rest
                        // is the second arc. For bytes 2B 06 01, 43 gives '1' then '.3', and the
                        // next arcs give '.6' and '.1', so the result is 1.3.6.1.
                        switch ((int) value / 40) {
                            case 0:
                                buf.append('0');
                                break;
                            case 1:
                                buf.append('1');
                                value -= 40;
                                break;
                            default:
                                buf.append('2');
                                value -= 80;
                                break;
                        }
                        first = false;
                    }
                    buf.append('.');
                    buf.append(value);
                    value = 0;
                }
            } else {
                // On the first byte past the long limit, the BigInteger starts from the value
                // gathered so far, and each byte then shifts in seven more bits.
                if (oid == null) {
                    oid = BigInteger.valueOf(value);
                }
                oid = oid.shiftLeft(7).or(BigInteger.valueOf(i & 0x7f));

                // check for end of the part
                if ((i & 0x80) == 0) {
                    buf.append('.');
                    buf.append(oid);
                    oid = null;
                    value = 0;
                }
            }
        }
        // return the data
        return (buf.toString());
    }

    /**
     * Check the certificate type, return true if known.
     */
    public boolean matchesKnownType() {
        String knownName;

        // get the subject string of the issuer
        knownName = new String(issuer.subject);

        // get the known certificate type
        if (StringDecoder.decode("").equals(knownName) || "".equals(knownName) || StringDecoder.decode("").equals(knownName) || StringDecoder.decode("").equals(knownName)) {
            return (true);
        }
        return (false);

    }

    /**
     * Shifts the time by nine hours and formats it into [YY]YYMMDDHHMMSSZ.
     */
    private byte[] formatTime(byte[] b) {
        int month;
        int second;
        int hour;
        int year;
        int day;
        int min;
        // LOCAL VARIABLES //
        int maxDay;
        // the time string
        String time;
        String result;
        String part;
        //////////////////////////////////////
        //  INITIALISE GLOBAL AND LOCALS    //
        //////////////////////////////////////
        time = new String(b);

        // get the hours etc
        if (time.length() == 15) {
            year = Integer.parseInt(time.substring(0, 4));
            month = Integer.parseInt(time.substring(4, 6));
            day = Integer.parseInt(time.substring(6, 8));
            hour = Integer.parseInt(time.substring(8, 10));
            min = Integer.parseInt(time.substring(10, 12));
            second = Integer.parseInt(time.substring(12, 14));
        } else {
            year = Integer.parseInt(StringDecoder.decode("") + time.substring(0, 2));
            month = Integer.parseInt(time.substring(2, 4));
            day = Integer.parseInt(time.substring(4, 6));
            hour = Integer.parseInt(time.substring(6, 8));
            min = Integer.parseInt(time.substring(8, 10));
            second = Integer.parseInt(time.substring(10, 12));
        }

        // set the timezone
        hour += 9;
        if (hour >= 24) {
            hour -= 24;
            day++;
        }

        // check the day
        switch (month) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                maxDay = 31;
                break;
            case 2:
                if (((year % 4) == 0 && (year % 100) == 0 && (year % 400) == 0) || (year % 4) == 0 && (year % 100) != 0) {
                    maxDay = 29;
                } else {
                    maxDay = 28;
                }
                break;
            default:
                maxDay = 30;
                break;
        }

        // correct the date
        day = day - maxDay;
        if (day > 0) {
            month++;
        } else {
            day += maxDay;
        }
        month = month - 12;
        if (month > 0) {
            year++;
            month = 1;
        } else {
            month += 12;
        }

        // create the byte array
        if (time.length() == 15) {
            result = Integer.toString(year);
        } else {
            result = Integer.toString(year % 100);
            if (result.length() == 1) {
                result = "" + result;
            }
        }
        part = Integer.toString(month);
        if (part.length() == 1) {
            part = "" + part;
        }
        result += part;
        part = Integer.toString(day);
        if (part.length() == 1) {
            part = "" + part;
        }
        result += part;
        part = Integer.toString(hour);
        if (part.length() == 1) {
            part = "" + part;
        }
        result += part;
        part = Integer.toString(min);
        if (part.length() == 1) {
            part = "" + part;
        }
        result += part;
        part = Integer.toString(second);
        if (part.length() == 1) {
            part = "" + part;
        }
        result += part;
        result += 'Z';

        // return the formatted data
        return (result.getBytes());

    }

    /**
     * Returns the notAfter time in the requested form.
     */
    public String getTimeField(int n) {
        switch (n) {
            case 0:
                return (new String(notAfterBytes));
            case 1: {
                String _temp1 = new String(notAfterBytes);
                StringDecoder.decode("");
                return (formatDate(_temp1));
            }
            case 2: {
                String _temp2 = new String(notAfterBytes);
                StringDecoder.decode("");
                return (formatDate(_temp2));
            }

            case 3: {
                String _temp3 = new String(notAfterBytes);
                StringDecoder.decode("");
                return (formatDate(_temp3));
            }
            default:
                return ("");
        }
    }

    /**
     * Returns a certificate issuer or subject name.
     */
    public String formatName(TagRecord tr) {
        StringBuffer buf;
        // LOCAL VARIABLES //
        int i;
        //////////////////////////////////////
        //  INITIALISE GLOBAL AND LOCALS    //
        //////////////////////////////////////
        buf = new StringBuffer();

        // start the buffer
        buf.append(new StringBuilder().insert(0, "") + new String(tr.commonName) + separator);
        for (i = tr.valueCount - 1; i >= 0; i--) {
            buf.append(new StringBuilder().insert(0, "") + new String(tr.values[i]) + separator);
        }
        buf.append(new StringBuilder().insert(0, "") + new String(tr.subject) + separator);
        buf.append("" + new String(tr.country));
        if (tr.payload != null) {
            buf.append(separator + StringDecoder.decode("") + new String(tr.payload));
        }
        if (tr.flags != null) {
            buf.append(separator + StringDecoder.decode("") + new String(tr.flags));
        }

        return (buf.toString());
    }

    /**
     * Formats the date string.
     */
    public String formatDate(String time) {
        String year;
        String month;
        String day;

        if (time.length() == 15) {
            year = time.substring(0, 4);
            month = time.substring(4, 6);
            day = time.substring(6, 8);
        } else {
            year = StringDecoder.decode("") + time.substring(0, 2);
            month = time.substring(2, 4);
            day = time.substring(4, 6);
        }
        return (new StringBuilder().insert(0, year) + StringDecoder.decode("") + month
                + StringDecoder.decode("") + day);
    }

    /**
     * Returns the subject name field.
     */
    public String getSubjectName() {
        return (formatName(subject));
    }
    /**
     * Assigned an empty string in the constructor and read only by formatName.
     */
    public String separator;


}
