package app.crypto;

import c.c.a.b.e.p.q;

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

    StringDecoder2 DEFAULT = new DefaultStringDecoder();

    final class DefaultStringDecoder implements StringDecoder2 {

        @Override
        public String lookup(int index) {
            switch (index) {
                case -8501:
                    return Decryptor.decode("");
                case -8502:
                    return q.i("");
                case -8503:
                    return q.i("");
                case -8504:
                    return Decryptor.decode("");
                case -8505:
                    return q.i("");
                case -8506:
                    return q.i("");
                case -8008:
                    return Decryptor.decode("");
                case -8009:
                    return q.i("");
                case -8052:
                    return Decryptor.decode("");
                case -8053:
                    return q.i("");
                case -8141:
                    return Decryptor.decode("");
                case -8351:
                    return q.i("");
                case -8352:
                    return Decryptor.decode("");
                case -8000:
                    return q.i("");
                case -8714:
                    return Decryptor.decode("");
                case -8911:
                    return Decryptor.decode("");
                case -8912:
                    return q.i("");
                case -8913:
                    return Decryptor.decode("");
                case -8914:
                    return q.i("");
                case -8915:
                    return Decryptor.decode("");
                default:
                    return Decryptor.decode("");
            }
        }

        @Override
        public String withPrefix(String value) {
            if ("".equals(value)) {
                return Decryptor.decode("");
            }
            if ("".equals(value)) {
                return q.i("");
            }
            if ("".equals(value)) {
                return Decryptor.decode("");
            }
            if ("".equals(value)) {
                return q.i("");
            }
            if ("".equals(value)) {
                return Decryptor.decode("");
            }
            if ("".equals(value)) {
                return q.i("");
            }
            if ("".equals(value)) {
                return Decryptor.decode("");
            }
            if ("".equals(value)) {
                return q.i("");
            }
            if ("".equals(value)) {
                return Decryptor.decode("");
            }
            if ("".equals(value)) {
                return q.i("");
            }
            if ("".equals(value)) {
                return Decryptor.decode("");
            }
            if ("".equals(value)) {
                return q.i("");
            }
            if ("".equals(value)) {
                return Decryptor.decode("");
            }
            if ("".equals(value)) {
                return q.i("");
            }
            if ("".equals(value)) {
                return Decryptor.decode("");
            }
            if ("".equals(value)) {
                return q.i("");
            }
            if ("".equals(value)) {
                return Decryptor.decode("");
            }
            if ("".equals(value)) {
                return q.i("");
            }
            if ("".equals(value)) {
                return Decryptor.decode("");
            }
            if ("".equals(value)) {
                return q.i("");
            }
            return new StringBuilder()
                    .insert(0, Decryptor.decode(""))
                    .append(value).toString();
        }

        @Override
        public String decodeBytes(byte[] b) {

            if (b == null)
                return Decryptor.decode("");

            if (q.a(b, TagConstants.knownType1) == 0)
                return new String(q.i(""));

            if (q.a(b, TagConstants.knownType2) == 0)
                return new String(Decryptor.decode(""));

            if (q.a(b, TagConstants.knownType3) == 0)
                return new String(q.i(""));

            if (q.a(b, TagConstants.knownType4) == 0)
                return new String(Decryptor.decode(""));

            if (q.a(b, TagConstants.knownType5) == 0)
                return new String(q.i(""));

            if (q.a(b, TagConstants.knownType6) == 0)
                return new String(Decryptor.decode(""));

            if (q.a(b, TagConstants.knownType7) == 0)
                return new String(q.i(""));

            if (q.a(b, TagConstants.knownType8) == 0)
                return new String(Decryptor.decode(""));

            if (q.a(b, TagConstants.knownType9) == 0)
                return new String(q.i(""));

            if (q.a(b, TagConstants.knownType10) == 0)
                return new String(Decryptor.decode(""));

            if (q.a(b, TagConstants.knownType11) == 0)
                return new String(q.i(""));

            if (q.a(b, TagConstants.knownType12) == 0)
                return new String(Decryptor.decode(""));

            if (q.a(b, TagConstants.knownType13) == 0)
                return new String(q.i(""));

            if (q.a(b, TagConstants.knownType14) == 0)
                return new String(Decryptor.decode(""));

            if (q.a(b, TagConstants.knownType15) == 0)
                return new String(q.i(""));

            if (q.a(b, TagConstants.knownType16) == 0)
                return new String(Decryptor.decode(""));

            if (q.a(b, TagConstants.knownType17) == 0)
                return new String(q.i(""));

            if (q.a(b, TagConstants.knownType18) == 0)
                return new String(Decryptor.decode(""));

            if (q.a(b, TagConstants.knownType19) == 0)
                return new String(q.i(""));

            if (q.a(b, TagConstants.knownType20) == 0)
                return new String(Decryptor.decode(""));

            if (q.a(b, TagConstants.knownType21) == 0)
                return new String(q.i(""));

            if (q.a(b, TagConstants.knownType22) == 0)
                return new String(Decryptor.decode(""));

            if (q.a(b, TagConstants.knownType23) == 0)
                return new String(q.i(""));

            if (q.a(b, TagConstants.knownType24) == 0)
                return new String(Decryptor.decode(""));

            if (q.a(b, TagConstants.knownType25) == 0)
                return new String(q.i(""));

            if (q.a(b, TagConstants.knownType26) == 0)
                return new String(Decryptor.decode(""));

            if (q.a(b, TagConstants.knownType27) == 0)
                return new String(q.i(""));

            if (q.a(b, TagConstants.knownType28) == 0)
                return new String(Decryptor.decode(""));

            if (q.a(b, TagConstants.knownType29) == 0)
                return new String(q.i(""));

            if (q.a(b, TagConstants.knownType30) == 0)
                return new String(Decryptor.decode(""));

            if (q.a(b, TagConstants.knownType31) == 0)
                return new String(q.i(""));

            if (q.a(b, TagConstants.knownType32) == 0)
                return new String(Decryptor.decode(""));

            if (q.a(b, TagConstants.knownType33) == 0)
                return new String(q.i(""));

            if (q.a(b, TagConstants.knownType34) == 0)
                return new String(Decryptor.decode(""));

            if (q.a(b, TagConstants.knownType35) == 0)
                return new String(q.i(""));

            if (q.a(b, TagConstants.knownType36) == 0)
                return new String(Decryptor.decode(""));

            if (q.a(b, TagConstants.knownType37) == 0)
                return new String(q.i(""));

            if (q.a(b, TagConstants.knownType38) == 0)
                return new String(Decryptor.decode(""));

            if (q.a(b, TagConstants.knownType39) == 0)
                return new String(q.i(""));

            if (q.a(b, TagConstants.knownType40) == 0)
                return new String(Decryptor.decode(""));

            if (q.a(b, TagConstants.knownType41) == 0)
                return new String(q.i(""));

            if (q.a(b, TagConstants.knownType42) == 0)
                return new String(Decryptor.decode(""));

            return new String(q.i(""));
        }
    }
}
