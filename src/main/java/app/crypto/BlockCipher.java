/*
 * Derives keys from a password and salt in three ways, decrypts a buffer with one of them and then
 * checks and strips trailing padding. The int algorithm field picks the path: in decrypt, values 4
 * and 15 and every value other than 12 go through deriveKey, while 12 goes through
 * deriveKeyPkcs12; deriveKeyPbkdf2 is only called from outside. deriveKey also overwrites the iv
 * field, so decrypt calls it before it reads this.iv. Hashes come from CipherUtil.digest in mode 2
 * and MACs from the native hmac call. The code slices each digest and MAC as if it were at least
 * 20 bytes long.
 */
package app.crypto;

import app.codec.ByteCodec;
import app.certstore.StoreException;
import com.dalleria.crypto.KSNative;

import java.util.Arrays;

public final class BlockCipher {

    /**
     * Initialization vector that decrypt reads. The copying constructor sets it, and deriveKey
     * replaces it for algorithms 4, 15 and 20.
     */
    public byte[] iv;

    /**
     * Selects the derivation and decryption path. EnvelopeDecryptor assigns it directly right
     * after construction.
     */
    public int algorithm;

    public BlockCipher() {
        // Leaves iv null until deriveKey fills it.
        this.algorithm = 15;
    }

    public BlockCipher(byte[] initialIv) {
        this.algorithm = 4;
        // The caller's array is copied, so later writes to it do not reach this object.
        this.iv = new byte[initialIv.length];
        System.arraycopy(initialIv, 0, this.iv, 0, initialIv.length);
    }

    /**
     * Derives a key by hashing password and salt repeatedly; also sets the IV for the current algorithm.
     */
    public byte[] deriveKey(byte[] password, byte[] salt, int iterations, int keyLength) throws StoreException {
        // The key is a prefix of a single digest, so each of the three supported algorithms
        // rejects lengths above 20. Any other algorithm value reaches the final else and throws.
        if (keyLength > 20 && this.algorithm == 4) {
            throw new StoreException(StringDecoder.decode(""));
        } else if (keyLength > 20 && this.algorithm == 15) {
            throw new StoreException(StringDecoder.decode(""));
        } else if (keyLength > 20 && this.algorithm == 20) {
            throw new StoreException(StringDecoder.decode(""));
        } else if (this.algorithm == 4 || this.algorithm == 15 || this.algorithm == 20) {
            // Hash input is password followed by salt; for example, an 8-byte password and an
            // 8-byte salt give 16 bytes.
            byte[] input = new byte[(password.length + salt.length)];
            System.arraycopy(password, 0, input, 0, password.length);
            System.arraycopy(salt, 0, input, password.length, salt.length);
            byte[] digest = CipherUtil.digest(input, 2);
            // The first hash counts as round 1, so iterations of 1 or less hash exactly once, and
            // iterations 3 hash three times in all.
            int round = 1;
            while (round < iterations) {
                round++;
                digest = CipherUtil.digest(digest, 2);
            }
            byte[] key = new byte[keyLength];
            System.arraycopy(digest, 0, key, 0, keyLength);
            if (this.algorithm == 4) {
                this.iv = new byte[16];
                // For algorithm 4 the IV does not depend on the password, salt or digest. It is
                // taken from a decoded constant string.
                System.arraycopy(StringDecoder.decode("").getBytes(), 0, this.iv, 0, 16);
            } else if (this.algorithm == 15 || this.algorithm == 20) {
                // The IV is the hash of digest bytes 16..19
                byte[] ivSeed = new byte[4];
                // This step needs the final digest to be at least 20 bytes long. Unlike algorithm
                // 4, the IV here changes with the password, salt and iteration count.
                System.arraycopy(digest, 16, ivSeed, 0, 4);
                byte[] ivDigest = CipherUtil.digest(ivSeed, 2);
                this.iv = new byte[16];
                System.arraycopy(ivDigest, 0, this.iv, 0, 16);
            } else {
                throw new StoreException(StringDecoder.decode(""));
            }
            // Zeroes the combined password-and-salt copy before returning. The caller's own arrays
            // are not touched.
            for (int index = 0; index < input.length; index++) {
                input[index] = 0;
            }
            return key;
        } else {
            throw new StoreException(StringDecoder.decode(""));
        }
    }

    /**
     * PBKDF2 with the native HMAC.
     */
    public byte[] deriveKeyPbkdf2(byte[] password, byte[] salt, int iterations, int keyLength) throws StoreException {
        byte[] output = new byte[keyLength];
        byte[] counterBytes = new byte[4];
        int counter = 1;
        int outputOffset = 0;
        byte[] block = new byte[20];
        // Each pass produces one 20-byte block for the current counter, which starts at 1, and
        // appends it until keyLength bytes are written. For keyLength 24, block 1 gives 20 bytes
        // and block 2 gives 4. keyLength 0 returns an empty array without any native call.
        while (keyLength > 0) {
            // The counter is appended to the salt as four big-endian bytes, so counter 1 gives 00
            // 00 00 01.
            counterBytes[0] = (byte) (counter >>> 24);
            counterBytes[1] = (byte) (counter >>> 16);
            counterBytes[2] = (byte) (counter >>> 8);
            counterBytes[3] = (byte) counter;
            int inputLength = salt.length + 4;
            byte[] input = new byte[inputLength];
            System.arraycopy(salt, 0, input, 0, salt.length);
            System.arraycopy(counterBytes, 0, input, salt.length, 4);
            // A null or empty password is refused with code -8002 before the native hmac runs.
            if (inputLength == 0 || password == null || password.length == 0) {
                throw new StoreException(-8002);
            }
            byte[] macBuffer = new byte[1024];
            // The native call writes into a 1024-byte buffer and returns the MAC length, with the
            // password as the key and mode 258. A non-positive return is an error code; it is
            // carried into the exception together with the text that StringDecoder2 maps to it.
            int macLength = KSNative.getInstance().hmac(macBuffer, input, inputLength, password, password.length, 258);
            if (macLength <= 0) {
                throw new StoreException(macLength,
                        new StringBuilder()
                        .insert(0, StringDecoder.decode(""))
                        .append(StringDecoder2.DEFAULT.lookup(macLength)).toString());
            }
            byte[] mac = new byte[macLength];
            System.arraycopy(macBuffer, 0, mac, 0, macLength);
            // The first MAC seeds the 20-byte output block.
            System.arraycopy(mac, 0, block, 0, 20);
            // Each later round takes the MAC of the previous MAC and XORs it into the block.
            // Iterations of 1 or less leave the block equal to the first MAC.
            for (int round = 2; round <= iterations; round++) {
                if (macLength == 0 || password.length == 0) {
                    throw new StoreException(-8002);
                }
                byte[] roundBuffer = new byte[1024];
                int roundLength = KSNative.getInstance().hmac(roundBuffer, mac, macLength, password, password.length, 258);
                if (roundLength <= 0) {
                    throw new StoreException(roundLength,
                            new StringBuilder()
                            .insert(0, StringDecoder.decode(""))
                            .append(StringDecoder2.DEFAULT.lookup(roundLength)).toString());
                }
                byte[] roundMac = new byte[roundLength];
                System.arraycopy(roundBuffer, 0, roundMac, 0, roundLength);
                // Only the first 20 bytes of mac are replaced; the next round still passes all
                // macLength bytes to the hmac call.
                System.arraycopy(roundMac, 0, mac, 0, 20);
                for (int index = 0; index < 20; index++) {
                    block[index] ^= mac[index];
                }
            }
            // A final request shorter than 20 bytes takes only a prefix of the block and ends the
            // loop.
            if (keyLength < 20) {
                System.arraycopy(block, 0, output, outputOffset, keyLength);
                outputOffset += keyLength;
                keyLength = 0;
            } else {
                System.arraycopy(block, 0, output, outputOffset, 20);
                outputOffset += 20;
                keyLength -= 20;
            }
            counter++;
        }
        return output;
    }

    /**
     * PKCS#12 style key derivation; id selects key (1) or IV (2) material.
     */
    public byte[] deriveKeyPkcs12(byte[] password, byte id, byte[] salt, int iterations, int keyLength) throws StoreException {
        // Null password or salt is refused, and so is keyLength above 16. Every accepted call
        // therefore needs at most one digest of output.
        if (password == null || salt == null) {
            throw new StoreException(StringDecoder.decode(""));
        } else if (keyLength > 16) {
            throw new StoreException(StringDecoder.decode(""));
        } else {
            // Password as big-endian two-byte characters with a two-byte terminator
            int passwordLength = (password.length * 2) + 2;
            // For example, password bytes "ab" become 00 'a' 00 'b' 00 00, a length of 6.
            byte[] widePassword = new byte[passwordLength];
            int source = 0;
            int target = 0;
            while (source < password.length) {
                int next = target + 1;
                widePassword[target] = 0;
                target = next + 1;
                widePassword[next] = password[source];
                source++;
            }
            widePassword[target] = 0;
            widePassword[target + 1] = 0;
            // Every byte of the 64-byte prefix is id; decrypt passes 1 for the key and 2 for the
            // IV.
            byte[] diversifier = new byte[64];
            Arrays.fill(diversifier, id);
            // The first 64 bytes of block are salt repeated and the last 64 are the wide password
            // repeated, with the final copy cut short. An 8-byte salt fills its half exactly 8
            // times, while a 20-byte salt is copied at 0, 20 and 40, plus 4 bytes at 60.
            byte[] block = new byte[128];
            for (int position = 0; position < 64; position += salt.length) {
                int count = 64 - position;
                if (count > salt.length) {
                    count = salt.length;
                }
                System.arraycopy(salt, 0, block, position, count);
            }
            for (int position = 64; position < 128; position += passwordLength) {
                int count = 128 - position;
                if (count > passwordLength) {
                    count = passwordLength;
                }
                System.arraycopy(widePassword, 0, block, position, count);
            }
            // Because keyLength is at most 16 here, rounds is always 1.
            int rounds = (keyLength / 20) + 1;
            byte[] output = new byte[keyLength];
            for (int round = 0; round < rounds; round++) {
                // Diversifier plus block (192 bytes) is hashed, then rehashed until iterations
                // digests have been taken, as in deriveKey.
                byte[] hashInput = new byte[192];
                System.arraycopy(diversifier, 0, hashInput, 0, 64);
                System.arraycopy(block, 0, hashInput, 64, 128);
                byte[] digest = CipherUtil.digest(hashInput, 2);
                int iteration = 1;
                while (iteration < iterations) {
                    iteration++;
                    digest = CipherUtil.digest(digest, 2);
                }
                // The digest is repeated to fill 64 bytes; a 20-byte digest lands at offsets 0, 20
                // and 40, plus 4 bytes at 60.
                byte[] expanded = new byte[64];
                int expandedOffset = 0;
                while (expandedOffset < 64) {
                    int count = 64 - expandedOffset;
                    if (count > 20) {
                        count = 20;
                    }
                    System.arraycopy(digest, 0, expanded, expandedOffset, count);
                    expandedOffset += 20;
                }
                byte[] chunk = new byte[64];
                int chunkOffset = 0;
                // Runs twice, once for each 64-byte half of block. Each half is treated as an
                // unsigned big number, expanded and 1 are added, and the result is kept modulo
                // 2^512. Word 0 is the least significant word, as both the carry loop and the byte
                // output show.
                while (chunkOffset < 128) {
                    // chunk = chunk + expanded + 1, written back into the block
                    System.arraycopy(block, chunkOffset, chunk, 0, 64);
                    int[] left = ByteCodec.toInts(chunk);
                    int[] right = ByteCodec.toInts(expanded);
                    int[] sum = new int[66];
                    int wordCount = left.length;
                    int commonCount = right.length;
                    // After this step commonCount is the shorter word count, wordCount is the
                    // longer one, and right is the longer array.
                    if (wordCount >= commonCount) {
                        int[] swap = left;
                        left = right;
                        right = swap;
                    } else {
                        int swapCount = wordCount;
                        wordCount = commonCount;
                        commonCount = swapCount;
                    }
                    // One extra word leaves room for a final carry.
                    wordCount++;
                    long carry = 0L;
                    int index = 0;
                    // Words are added as unsigned 64-bit values. For example, 0xFFFFFFFF + 1
                    // stores 0 and carries 1.
                    while (index < commonCount) {
                        long value = (left[index] & 0xffffffffL) + (right[index] & 0xffffffffL) + carry;
                        sum[index] = (int) (value & 0xffffffffL);
                        index++;
                        carry = value >>> 32;
                    }
                    // Pushes the carry through the longer operand's remaining words.
                    while (index < wordCount - 1) {
                        long value = carry + (right[index] & 0xffffffffL);
                        sum[index] = (int) (value & 0xffffffffL);
                        index++;
                        carry = value >>> 32;
                    }
                    if (carry != 0L) {
                        sum[index] = (int) carry;
                    } else {
                        sum[index] = 0;
                    }
                    // Drops zero words from the top but keeps at least one word.
                    while (true) {
                        int highest = wordCount - 1;
                        if (sum[highest] != 0 || wordCount <= 1) {
                            break;
                        }
                        wordCount = highest;
                    }
                    // Adds 1 with ripple: a word that wraps from 0xFFFFFFFF to 0 passes the
                    // increment on to the next word.
                    if (wordCount != 0) {
                        int increment = 1;
                        int word;
                        for (word = 0; increment == 1 && word < 66; word++) {
                            sum[word]++;
                            if (sum[word] != 0) {
                                increment = 0;
                            }
                        }
                        if (increment > 0) {
                            if (word >= 66) {
                                int[] grown = new int[67];
                                System.arraycopy(sum, 0, grown, 0, 66);
                                sum = grown;
                            }
                            sum[word] = 1;
                        }
                    } else {
                        sum = null;
                    }
                    // sum has at least 66 words, so it is always cut to its 16 low words, which
                    // drops anything at or above 2^512.
                    if (sum.length > 16) {
                        int[] trimmed = new int[16];
                        System.arraycopy(sum, 0, trimmed, 0, 16);
                        sum = trimmed;
                    }
                    // Finds the highest non-zero word so the byte output has no leading zero
                    // bytes.
                    int usedWords = sum.length;
                    int top;
                    while (true) {
                        top = usedWords - 1;
                        if (sum[top] != 0 || usedWords < 0) {
                            break;
                        }
                        usedWords = top;
                    }
                    int byteCount;
                    // byteCount is 4 bytes per used word minus the top word's leading zero bytes.
                    // For 16 used words with top word 0x00001234, the 0xff00 test hits and 64 - 2
                    // = 62.
                    if ((sum[top] & ~0xffffff) != 0) {
                        byteCount = usedWords << 2;
                    } else if ((sum[top] & 0xff0000) != 0) {
                        byteCount = (usedWords << 2) - 1;
                    } else {
                        int middle = sum[top] & 0xff00;
                        byteCount = usedWords << 2;
                        if (middle != 0) {
                            byteCount -= 2;
                        } else {
                            byteCount -= 3;
                        }
                    }
                    byte[] sumBytes = new byte[byteCount];
                    int byteIndex = 0;
                    while (byteIndex < byteCount) {
                        int destination = byteCount - byteIndex - 1;
                        // Byte i of the little-endian word stream is written at byteCount-1-i,
                        // which makes the output big-endian.
                        byte value = (byte) ((sum[byteIndex >>> 2] >>> ((byteIndex & 3) << 3)) & 0xff);
                        byteIndex++;
                        sumBytes[destination] = value;
                    }
                    // The sum is right-aligned in its 64-byte slot and zero-padded on the left, so
                    // a short sum still fills the whole half.
                    Arrays.fill(block, chunkOffset, chunkOffset + 64 - byteCount, (byte) 0);
                    System.arraycopy(sumBytes, 0, block, chunkOffset + 64 - byteCount, byteCount);
                    chunkOffset += 64;
                }
                int outputOffset;
                int outputLength;
                if (round < rounds - 1) {
                    outputOffset = digest.length * round;
                    outputLength = digest.length;
                } else {
                    outputOffset = digest.length * round;
                    // With one round the offset is 0. A 20-byte digest and keyLength 16 copy 16
                    // bytes.
                    outputLength = digest.length > keyLength ? keyLength : keyLength - digest.length;
                }
                System.arraycopy(digest, 0, output, outputOffset, outputLength);
            }
            return output;
        }
    }

    /**
     * Decrypts the data with a password-derived key and strips the padding;
     * returns null when the result is not a padded DER sequence.
     */
    public byte[] decrypt(byte[] data, byte[] password, byte[] salt, int iterations) throws StoreException {
        // Algorithms 4 and 15 use deriveKey with CipherUtil mode 2; 12 derives both key and IV
        // with deriveKeyPkcs12 and uses mode 2; every other value uses deriveKey with mode 4 and
        // needs a length that is a multiple of 16.
        int algorithm = this.algorithm;
        byte[] decrypted;
        int length;
        if (algorithm != 4 && algorithm != 15) {
            if (algorithm == 12) {
                byte[] key = deriveKeyPkcs12(password, (byte) 1, salt, iterations, 16);
                byte[] derivedIv = deriveKeyPkcs12(password, (byte) 2, salt, iterations, 16);
                if (data == null || data.length == 0) {
                    throw new StoreException(-8002);
                }
                if (derivedIv.length == 0) {
                    throw new StoreException(-8002);
                }
                if (key.length == 0) {
                    throw new StoreException(-8002);
                }
                decrypted = CipherUtil.decrypt(data, key, derivedIv, 2, 2, 1);
                length = decrypted.length;
            } else {
                // deriveKey sets this.iv, so the IV has to be read only after this call.
                byte[] key = deriveKey(password, salt, iterations, 16);
                byte[] currentIv = this.iv;
                if (data == null || currentIv == null) {
                    throw new StoreException(StringDecoder.decode(""));
                }
                if (data.length % 16 != 0) {
                    throw new StoreException(StringDecoder.decode(""));
                }
                decrypted = CipherUtil.decrypt(data, key, currentIv, 4, 2, 1);
                length = decrypted.length;
            }
        } else {
            // As above, deriveKey refreshes this.iv before it is read.
            byte[] key = deriveKey(password, salt, iterations, 16);
            byte[] currentIv = this.iv;
            if (data == null || data.length == 0) {
                throw new StoreException(-8002);
            }
            if (currentIv == null || currentIv.length == 0) {
                throw new StoreException(-8002);
            }
            if (key.length == 0) {
                throw new StoreException(-8002);
            }
            decrypted = CipherUtil.decrypt(data, key, currentIv, 2, 2, 1);
            length = decrypted.length;
        }
        // The result is accepted only if it starts with 0x30 and its last padding bytes all equal
        // padding. For example, with length 32 and a last byte of 0x05, bytes 27 to 31 must be
        // 0x05, and 27 bytes are returned. A last byte of 0 strips nothing.
        int last = length - 1;
        int padding = decrypted[last] & 0xff;
        if (decrypted[0] != 48) {
            return null;
        }
        for (int index = 0; index < padding; index++) {
            if (decrypted[last - index] != (byte) padding) {
                return null;
            }
        }
        int resultLength = length - padding;
        byte[] result = new byte[resultLength];
        System.arraycopy(decrypted, 0, result, 0, resultLength);
        return result;
    }
}
