/*
 * Parses a DER encrypted-key structure, decrypts it with a password and hands the plaintext to
 * ParsedEnvelope. The algorithm OID chooses a scheme code. parsePbeParams and parsePbes2Params
 * then store the salt, iteration count, cipher code and IV in public fields. decrypt reads those
 * fields back when it builds and drives a BlockCipher. All of this state lives on the instance, so
 * overlapping calls on one object would overwrite each other's parameters.
 */
package app.crypto;

import app.codec.ByteCodec;
import app.certstore.StoreException;
import com.dalleria.crypto.KSNative;

public class EnvelopeDecryptor {

    /**
     * Set by parsePbes2Params from the octet string that follows the cipher OID.
     */
    public byte[] iv;

    /**
     * BlockCipher algorithm code taken from the cipher OID: 20, 4, 15 or 3.
     */
    public int cipherAlgorithm;

    /**
     * Scheme code taken from the outer OID: 20, 12, 13, 4 or 15. It picks the branch in decrypt.
     */
    public int scheme = 15;

    /**
     * Default used until parsePbeParams replaces it with the parsed count.
     */
    public int iterations = 1024;

    public byte[] salt;

    /**
     * Set only by the branch for the 9-byte OID.
     */
    public int version;

    /**
     * Parses the encrypted structure, decrypts it with the password and returns
     * the parsed content, or null when the padding check fails.
     */
    public ParsedEnvelope decrypt(byte[] encoded, byte[] password) throws StoreException {
        try {
            // Skips the outer sequence header and the algorithm-identifier header to reach the
            // OID.
            int offset = ByteCodec.readHeader(encoded, 0).consumed + 0;
            int algorithmOffset = ByteCodec.readHeader(encoded, offset).consumed + offset;
            Asn1Element oidResult = ByteCodec.readValue(encoded, algorithmOffset);
            byte[] oid = oidResult.content;
            int paramsOffset = algorithmOffset + oidResult.consumed;
            int schemeId;
            int end;
            if (ByteCodec.compare(oid, 0, EmptyConstants.emptyArray66, 2, oid.length) == 0) {
                schemeId = 20;
                this.scheme = schemeId;
                end = parsePbeParams(encoded, paramsOffset) + paramsOffset;
            } else {
                int oidLength = oid.length;
                byte[] pkcs12Oid = EmptyConstants.emptyArray67;
                // Unlike its neighbours, this branch also requires the OID length to match the
                // constant's length minus 2.
                if (oidLength == pkcs12Oid.length - 2 && ByteCodec.compare(oid, 0, pkcs12Oid, 2, oid.length) == 0) {
                    this.scheme = 12;
                    end = parsePbeParams(encoded, paramsOffset) + paramsOffset;
                } else if (ByteCodec.compare(oid, 0, EmptyConstants.emptyArray68, 2, oid.length) == 0) {
                    this.scheme = 13;
                    end = parsePbes2Params(encoded, paramsOffset) + paramsOffset;
                } else if (oid.length == 9 && ByteCodec.compare(oid, 0, EmptyConstants.emptyArray69, 2, oid.length - 1) == 0) {
                    // The last OID byte carries the version
                    this.scheme = 13;
                    // The last byte is signed, so 0x01 gives 25857 and 0x80 gives 25728.
                    version = oid[oid.length - 1] + 25856;
                    String.format(StringDecoder.decode(""), Integer.valueOf(version));
                    // Skips one more header, parses the nested parameters and then expects a
                    // UTF8String element (tag 12). That element's content is copied out, and end
                    // moves past it.
                    int innerOffset = ByteCodec.readHeader(encoded, paramsOffset).consumed + paramsOffset;
                    int tagOffset = parsePbes2Params(encoded, innerOffset) + innerOffset;
                    byte tag = encoded[tagOffset];
                    int lengthOffset = tagOffset + 1;
                    if (tag != 12) {
                        throw new StoreException(StringDecoder.decode(""));
                    }
                    Asn1Element text = ByteCodec.readLength(encoded, lengthOffset);
                    int textOffset = lengthOffset + text.consumed;
                    int textLength = text.contentLength;
                    text.content = new byte[textLength];
                    System.arraycopy(encoded, textOffset, text.content, 0, textLength);
                    text.consumed = textOffset + text.contentLength - tagOffset;
                    end = tagOffset + text.consumed;
                } else {
                    if (ByteCodec.compare(oid, 0, EmptyConstants.emptyArray70, 2, oid.length) == 0) {
                        schemeId = 4;
                    } else {
                        if (ByteCodec.compare(oid, 0, EmptyConstants.emptyArray71, 2, oid.length) != 0) {
                            throw new StoreException(StringDecoder.decode(""));
                        }
                        schemeId = 15;
                    }
                    this.scheme = schemeId;
                    end = parsePbeParams(encoded, paramsOffset) + paramsOffset;
                }
            }
            // The encrypted octet string comes right after the parameters.
            byte[] encrypted = ByteCodec.readValue(encoded, end).content;
            byte[] result;
            // Schemes 4, 15, 20 and 12 delegate the whole job to BlockCipher.decrypt. Scheme 13
            // derives a PBKDF2 key and uses the IV parsed from its parameters.
            switch (this.scheme) {
                case 4:
                case 15:
                case 20: {
                    BlockCipher cipher = new BlockCipher();
                    cipher.algorithm = this.scheme;
                    result = cipher.decrypt(encrypted, password, this.salt, this.iterations);
                    break;
                }
                case 12: {
                    BlockCipher cipher = new BlockCipher();
                    cipher.algorithm = this.scheme;
                    result = cipher.decrypt(encrypted, password, this.salt, this.iterations);
                    break;
                }
                case 13: {
                    // The copying constructor gives the cipher its own copy of the parsed IV.
                    BlockCipher cipher = new BlockCipher(this.iv);
                    int algorithm = this.cipherAlgorithm;
                    cipher.algorithm = algorithm;
                    byte[] saltBytes = this.salt;
                    int iterationCount = this.iterations;
                    byte[] cipherIv = cipher.iv;
                    byte[] decrypted;
                    int length;
                    // Cipher code 20 uses a 16-byte key with mode 4 and needs a length that is a
                    // multiple of 16. Code 3 uses a 24-byte key with native TDESCBCdecrypt, and a
                    // negative return becomes the exception code. Codes 4 and 15 use a 16-byte key
                    // with mode 2.
                    if (algorithm != 4 && algorithm != 15) {
                        if (algorithm == 20) {
                            byte[] key = cipher.deriveKeyPbkdf2(password, saltBytes, iterationCount, 16);
                            if (encrypted == null || cipherIv == null) {
                                throw new StoreException(StringDecoder.decode(""));
                            }
                            if (encrypted.length % 16 != 0) {
                                throw new StoreException(StringDecoder.decode(""));
                            }
                            decrypted = CipherUtil.decrypt(encrypted, key, cipherIv, 4, 2, 1);
                            length = decrypted.length;
                        } else if (algorithm == 3) {
                            byte[] key = cipher.deriveKeyPbkdf2(password, saltBytes, iterationCount, 24);
                            byte[] buffer = new byte[encrypted.length];
                            length = KSNative.getInstance().TDESCBCdecrypt(buffer, encrypted, encrypted.length, key, key.length, cipherIv, cipherIv.length);
                            if (length < 0) {
                                throw new StoreException(length);
                            }
                            decrypted = new byte[length];
                            System.arraycopy(buffer, 0, decrypted, 0, length);
                        } else {
                            decrypted = null;
                            length = 0;
                        }
                    } else {
                        byte[] key = cipher.deriveKeyPbkdf2(password, saltBytes, iterationCount, 16);
                        if (encrypted == null || encrypted.length == 0) {
                            throw new StoreException(-8002);
                        }
                        if (cipherIv == null || cipherIv.length == 0) {
                            throw new StoreException(-8002);
                        }
                        if (key.length == 0) {
                            throw new StoreException(-8002);
                        }
                        decrypted = CipherUtil.decrypt(encrypted, key, cipherIv, 2, 2, 1);
                        length = decrypted.length;
                    }
                    // Strip the padding; a valid plaintext starts with a DER SEQUENCE tag
                    int last = length - 1;
                    int padding = decrypted[last] & 0xff;
                    result = null;
                    // Unlike BlockCipher.decrypt, a failed check leaves result null rather than
                    // returning from inside the switch.
                    if (decrypted[0] == 48) {
                        boolean padded = true;
                        for (int index = 0; index < padding; index++) {
                            if (decrypted[last - index] != (byte) padding) {
                                padded = false;
                                break;
                            }
                        }
                        if (padded) {
                            int resultLength = length - padding;
                            result = new byte[resultLength];
                            System.arraycopy(decrypted, 0, result, 0, resultLength);
                        }
                    }
                    break;
                }
                default:
                    throw new StoreException(StringDecoder.decode(""));
            }
            if (result == null) {
                return null;
            }
            return new ParsedEnvelope(result);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Parses the key derivation and encryption scheme parameters; returns the number of bytes read.
     */
    public int parsePbes2Params(byte[] encoded, int start) throws StoreException {
        // Skips the parameter sequence header and the KDF identifier header, then requires the KDF
        // OID to match its single expected value.
        int kdfOffset = ByteCodec.readHeader(encoded, start).consumed + start;
        int kdfOidOffset = ByteCodec.readHeader(encoded, kdfOffset).consumed + kdfOffset;
        Asn1Element kdf = ByteCodec.readValue(encoded, kdfOidOffset);
        byte[] kdfOid = kdf.content;
        int kdfParamsOffset = kdfOidOffset + kdf.consumed;
        if (ByteCodec.compare(kdfOid, 0, EmptyConstants.emptyArray72, 2, kdfOid.length) != 0) {
            throw new StoreException(StringDecoder.decode(""));
        }
        // The KDF parameters set salt and iterations through parsePbeParams.
        int cipherOffset = parsePbeParams(encoded, kdfParamsOffset) + kdfParamsOffset;
        int cipherOidOffset = ByteCodec.readHeader(encoded, cipherOffset).consumed + cipherOffset;
        Asn1Element cipher = ByteCodec.readValue(encoded, cipherOidOffset);
        byte[] cipherOid = cipher.content;
        int ivOffset = cipherOidOffset + cipher.consumed;
        int algorithm;
        if (ByteCodec.compare(cipherOid, 0, EmptyConstants.emptyArray73, 2, cipherOid.length) == 0) {
            algorithm = 20;
        } else if (ByteCodec.compare(cipherOid, 0, EmptyConstants.emptyArray70, 2, cipherOid.length) == 0) {
            algorithm = 4;
        } else if (ByteCodec.compare(cipherOid, 0, EmptyConstants.emptyArray71, 2, cipherOid.length) == 0) {
            algorithm = 15;
        } else {
            if (ByteCodec.compare(cipherOid, 0, EmptyConstants.emptyArray74, 2, cipherOid.length) != 0) {
                throw new StoreException(StringDecoder.decode(""));
            }
            algorithm = 3;
        }
        cipherAlgorithm = algorithm;
        // The IV is the content of the element right after the cipher OID.
        Asn1Element ivResult = ByteCodec.readValue(encoded, ivOffset);
        iv = ivResult.content;
        // Returns the number of bytes consumed from start.
        return ivOffset + ivResult.consumed - start;
    }

    /**
     * Parses salt, iteration count and an optional trailing integer; returns the number of bytes read.
     */
    public int parsePbeParams(byte[] encoded, int start) throws StoreException {
        Asn1Element header = ByteCodec.readHeader(encoded, start);
        int saltOffset = header.consumed + start;
        // paramsEnd marks the end of the sequence, so an optional trailing element can be
        // detected.
        int paramsEnd = header.contentLength + saltOffset;
        Asn1Element saltResult = ByteCodec.readValue(encoded, saltOffset);
        salt = saltResult.content;
        int countOffset = saltOffset + saltResult.consumed;
        Asn1Element count = ByteCodec.readInteger(encoded, countOffset);
        iterations = count.intValue;
        int next = countOffset + count.consumed;
        // If bytes remain after the iteration count, one more INTEGER is skipped and its value is
        // dropped. For example, with start 10, a 2-byte header, a 10-byte salt element and a
        // 4-byte count, next is 26; if paramsEnd is also 26, the method returns 16.
        return (paramsEnd > next ? next + ByteCodec.readInteger(encoded, next).consumed : next) - start;
    }

    /**
     * The cast to T is erased at runtime, so the original Throwable is thrown without wrapping.
     * The RuntimeException return type lets callers write throw sneakyThrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
