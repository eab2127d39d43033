/*
 * Maps an integer result code, a string key or a byte-array type identifier to display text. Each
 * of the three methods tests its input against fixed cases in order, and the first match returns
 * text from StringDecoder.decode. An input that matches no case gets a fallback result. DEFAULT is
 * the implementation callers share, and it keeps no state between calls.
 */
package app.crypto;

import app.codec.ByteCodec;

/**
 * Maps result codes, keys and encoded type identifiers to display strings.
 */
public interface StringDecoder2 {

    /**
     * Returns the message for a result code.
     *
     * @param index result code
     */
    String lookup(int index);

    /**
     * Returns the text for a known key, or the key behind a fixed prefix.
     */
    String withPrefix(String value);

    /**
     * Returns the name for an encoded type identifier.
     */
    String decodeBytes(byte[] payload);

    /**
     * Interface fields are implicitly public, static and final, so this single instance is created
     * when the interface is initialized and is shared by every caller.
     */
    StringDecoder2 DEFAULT = new DefaultStringDecoder();

    /**
     * A class nested in an interface is implicitly public and static, so it needs no enclosing
     * instance; final stops subclasses from changing the mappings behind DEFAULT.
     */
    final class DefaultStringDecoder implements StringDecoder2 {

        /**
         * Selects the message with a switch on the code, so each code maps to exactly one branch.
         */
        @Override
        public String lookup(int index) {
            // The known codes are all negative and grouped in bands: six consecutive from -8501 to
            // -8506 and five from -8911 to -8915, plus single codes. For example, lookup(-8502)
            // takes its own case, while lookup(0), any positive code, or -8507 falls through to
            // the default branch.
            switch (index) {
                case -8501:
                    return StringDecoder.decode("");
                case -8502:
                    return StringDecoder.decode("");
                case -8503:
                    return StringDecoder.decode("");
                case -8504:
                    return StringDecoder.decode("");
                case -8505:
                    return StringDecoder.decode("");
                case -8506:
                    return StringDecoder.decode("");
                case -8008:
                    return StringDecoder.decode("");
                case -8009:
                    return StringDecoder.decode("");
                case -8052:
                    return StringDecoder.decode("");
                case -8053:
                    return StringDecoder.decode("");
                case -8141:
                    return StringDecoder.decode("");
                case -8351:
                    return StringDecoder.decode("");
                case -8352:
                    return StringDecoder.decode("");
                case -8000:
                    return StringDecoder.decode("");
                case -8714:
                    return StringDecoder.decode("");
                case -8911:
                    return StringDecoder.decode("");
                case -8912:
                    return StringDecoder.decode("");
                case -8913:
                    return StringDecoder.decode("");
                case -8914:
                    return StringDecoder.decode("");
                case -8915:
                    return StringDecoder.decode("");
                // Reached for every code without a case, so unknown codes still return text rather
                // than null or an exception.
                default:
                    return StringDecoder.decode("");
            }
        }

        /**
         * Returns the decoded text for a recognised key; any other value is returned with a
         * decoded prefix in front of it.
         */
        @Override
        public String withPrefix(String value) {
            // The comparison calls equals on the constant rather than on value, so a null value
            // cannot throw here. It simply fails every check and reaches the prefix branch.
            if ("".equals(value)) {
                return StringDecoder.decode("");
            }
            // The checks run top to bottom and the first one that matches returns, so the order of
            // these tests decides the result whenever two keys compare equal.
            if ("".equals(value)) {
                return StringDecoder.decode("");
            }
            if ("".equals(value)) {
                return StringDecoder.decode("");
            }
            if ("".equals(value)) {
                return StringDecoder.decode("");
            }
            if ("".equals(value)) {
                return StringDecoder.decode("");
            }
            if ("".equals(value)) {
                return StringDecoder.decode("");
            }
            if ("".equals(value)) {
                return StringDecoder.decode("");
            }
            if ("".equals(value)) {
                return StringDecoder.decode("");
            }
            if ("".equals(value)) {
                return StringDecoder.decode("");
            }
            if ("".equals(value)) {
                return StringDecoder.decode("");
            }
            if ("".equals(value)) {
                return StringDecoder.decode("");
            }
            if ("".equals(value)) {
                return StringDecoder.decode("");
            }
            if ("".equals(value)) {
                return StringDecoder.decode("");
            }
            if ("".equals(value)) {
                return StringDecoder.decode("");
            }
            if ("".equals(value)) {
                return StringDecoder.decode("");
            }
            if ("".equals(value)) {
                return StringDecoder.decode("");
            }
            if ("".equals(value)) {
                return StringDecoder.decode("");
            }
            if ("".equals(value)) {
                return StringDecoder.decode("");
            }
            if ("".equals(value)) {
                return StringDecoder.decode("");
            }
            if ("".equals(value)) {
                return StringDecoder.decode("");
            }
            // Builds prefix plus value. Inserting at index 0 of an empty builder gives the same
            // result as appending first. If value is null, StringBuilder.append adds the four
            // characters "null" after the prefix.
            return new StringBuilder()
                    .insert(0, StringDecoder.decode(""))
                    .append(value).toString();
        }

        /**
         * Compares the identifier against fixed byte sequences in turn and returns the text for
         * the first sequence it matches.
         */
        @Override
        public String decodeBytes(byte[] b) {

            // The null test comes first so that ByteCodec.compare is never called with a null
            // array; null gets its own result.
            if (b == null)
                return StringDecoder.decode("");

            // A compare result of 0 means the bytes are equal, so only an exact match selects this
            // branch. new String returns a separate String object with the same characters as the
            // decoded text.
            if (ByteCodec.compare(b, EmptyConstants.emptyArray23) == 0)
                return new String(StringDecoder.decode(""));

            // The remaining tests follow the same pattern against the next constants in
            // EmptyConstants, and the earliest constant that equals the input wins.
            if (ByteCodec.compare(b, EmptyConstants.emptyArray24) == 0)
                return new String(StringDecoder.decode(""));

            if (ByteCodec.compare(b, EmptyConstants.emptyArray25) == 0)
                return new String(StringDecoder.decode(""));

            if (ByteCodec.compare(b, EmptyConstants.emptyArray26) == 0)
                return new String(StringDecoder.decode(""));

            if (ByteCodec.compare(b, EmptyConstants.emptyArray27) == 0)
                return new String(StringDecoder.decode(""));

            if (ByteCodec.compare(b, EmptyConstants.emptyArray28) == 0)
                return new String(StringDecoder.decode(""));

            if (ByteCodec.compare(b, EmptyConstants.emptyArray29) == 0)
                return new String(StringDecoder.decode(""));

            if (ByteCodec.compare(b, EmptyConstants.emptyArray30) == 0)
                return new String(StringDecoder.decode(""));

            if (ByteCodec.compare(b, EmptyConstants.emptyArray31) == 0)
                return new String(StringDecoder.decode(""));

            if (ByteCodec.compare(b, EmptyConstants.emptyArray32) == 0)
                return new String(StringDecoder.decode(""));

            if (ByteCodec.compare(b, EmptyConstants.emptyArray33) == 0)
                return new String(StringDecoder.decode(""));

            if (ByteCodec.compare(b, EmptyConstants.emptyArray34) == 0)
                return new String(StringDecoder.decode(""));

            if (ByteCodec.compare(b, EmptyConstants.emptyArray35) == 0)
                return new String(StringDecoder.decode(""));

            if (ByteCodec.compare(b, EmptyConstants.emptyArray36) == 0)
                return new String(StringDecoder.decode(""));

            if (ByteCodec.compare(b, EmptyConstants.emptyArray37) == 0)
                return new String(StringDecoder.decode(""));

            if (ByteCodec.compare(b, EmptyConstants.emptyArray38) == 0)
                return new String(StringDecoder.decode(""));

            if (ByteCodec.compare(b, EmptyConstants.emptyArray39) == 0)
                return new String(StringDecoder.decode(""));

            if (ByteCodec.compare(b, EmptyConstants.emptyArray40) == 0)
                return new String(StringDecoder.decode(""));

            if (ByteCodec.compare(b, EmptyConstants.emptyArray41) == 0)
                return new String(StringDecoder.decode(""));

            if (ByteCodec.compare(b, EmptyConstants.emptyArray42) == 0)
                return new String(StringDecoder.decode(""));

            if (ByteCodec.compare(b, EmptyConstants.emptyArray43) == 0)
                return new String(StringDecoder.decode(""));

            if (ByteCodec.compare(b, EmptyConstants.emptyArray44) == 0)
                return new String(StringDecoder.decode(""));

            if (ByteCodec.compare(b, EmptyConstants.emptyArray45) == 0)
                return new String(StringDecoder.decode(""));

            if (ByteCodec.compare(b, EmptyConstants.emptyArray46) == 0)
                return new String(StringDecoder.decode(""));

            if (ByteCodec.compare(b, EmptyConstants.emptyArray47) == 0)
                return new String(StringDecoder.decode(""));

            if (ByteCodec.compare(b, EmptyConstants.emptyArray48) == 0)
                return new String(StringDecoder.decode(""));

            if (ByteCodec.compare(b, EmptyConstants.emptyArray49) == 0)
                return new String(StringDecoder.decode(""));

            if (ByteCodec.compare(b, EmptyConstants.emptyArray50) == 0)
                return new String(StringDecoder.decode(""));

            if (ByteCodec.compare(b, EmptyConstants.emptyArray51) == 0)
                return new String(StringDecoder.decode(""));

            if (ByteCodec.compare(b, EmptyConstants.emptyArray52) == 0)
                return new String(StringDecoder.decode(""));

            if (ByteCodec.compare(b, EmptyConstants.emptyArray53) == 0)
                return new String(StringDecoder.decode(""));

            if (ByteCodec.compare(b, EmptyConstants.emptyArray54) == 0)
                return new String(StringDecoder.decode(""));

            if (ByteCodec.compare(b, EmptyConstants.emptyArray55) == 0)
                return new String(StringDecoder.decode(""));

            if (ByteCodec.compare(b, EmptyConstants.emptyArray56) == 0)
                return new String(StringDecoder.decode(""));

            if (ByteCodec.compare(b, EmptyConstants.emptyArray57) == 0)
                return new String(StringDecoder.decode(""));

            if (ByteCodec.compare(b, EmptyConstants.emptyArray58) == 0)
                return new String(StringDecoder.decode(""));

            if (ByteCodec.compare(b, EmptyConstants.emptyArray59) == 0)
                return new String(StringDecoder.decode(""));

            if (ByteCodec.compare(b, EmptyConstants.emptyArray60) == 0)
                return new String(StringDecoder.decode(""));

            if (ByteCodec.compare(b, EmptyConstants.emptyArray61) == 0)
                return new String(StringDecoder.decode(""));

            if (ByteCodec.compare(b, EmptyConstants.emptyArray62) == 0)
                return new String(StringDecoder.decode(""));

            if (ByteCodec.compare(b, EmptyConstants.emptyArray63) == 0)
                return new String(StringDecoder.decode(""));

            if (ByteCodec.compare(b, EmptyConstants.emptyArray64) == 0)
                return new String(StringDecoder.decode(""));

            // Fallback for an identifier that matches none of the constants, so any array that is
            // not null still gets a result.
            return new String(StringDecoder.decode(""));
        }
    }
}
