/*
 * Runs three request/response exchanges with a server at host and port, each over a new
 * Connection, using the packet building and parsing inherited from PacketCodec. exchangeKeys
 * creates a digit token and, through the native library, a key, seed and IV, and stores them in
 * fields. sendVerification and parseResponse then reuse those fields, so exchangeKeys must run
 * first. Each exchange writes one packet, reads one reply through parseResponse into a Hashtable
 * of named values, and closes its channel. Packet and I/O failures are not thrown; they come back
 * as a table holding an error code and its message.
 */
package app.certstore;

import android.content.Context;

import app.config.SettingsStore;
import app.crypto.CipherUtil;
import app.crypto.Connection;
import app.crypto.ConnectionException;
import app.crypto.StringDecoder;
import app.crypto.StringDecoder2;
import app.crypto.PacketCodec;

import app.codec.ByteCodec;

import com.dalleria.crypto.KSNative;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Hashtable;

public final class SecureSession extends PacketCodec {

    /**
     * Set by exchangeKeys and sent as the body of the plain packets in exchangeKeys and
     * sendVerification.
     */
    public byte[] sessionKey = null;
    public String sessionToken = null;
    /**
     * cipherIv and seed start as 16 zero bytes. parseResponse decrypts secure replies with
     * whatever these fields hold, so those replies decode only after exchangeKeys has replaced
     * them with the values the native library derives.
     */
    public byte[] cipherIv = new byte[16];
    public byte[] seed = new byte[16];
    /**
     * Five ASCII '0' characters (byte 48), passed as the serial of every plain packet.
     */
    public byte[] defaultSerial = new byte[]{48, 48, 48, 48, 48};
    public Context context = null;
    public String host = null;
    public int port = 0;
    /**
     * Each exchange has its own field so that closeChannels can reach it; each exchange overwrites
     * only its own field.
     */
    public Connection primaryChannel = null;
    public Connection secondaryChannel = null;
    public Connection tertiaryChannel = null;
    /**
     * Holds the table from the latest exchangeKeys or sendVerification call. sendEncrypted does
     * not store its result here, so getPayload only sees replies from the first two.
     */
    public Hashtable result = null;

    public SecureSession(Context context, String host, int port) throws StoreException {
        // Builds the SessionManager singleton if needed, with no Context, and then requires flag
        // bit 8. checkFlags returns a negative code when setup failed or the bit is absent, and
        // the session is refused with that code.
        SessionManager.getInstance(null);
        int errorCode = SessionManager.checkFlags(8);
        if (errorCode < 0) {
            throw new StoreException(errorCode);
        }

        this.context = context;
        this.host = host;
        this.port = port;
    }

    /**
     * Reads one reply: a 44-byte header whose first two bytes are a magic tag and next two a
     * big-endian size, then size minus 40 payload bytes. Every failure path returns only an error
     * code and message. On success the table holds the reply code and delimiter, plus decoded
     * fields when the magic tag marks a secure reply.
     */
    private Hashtable parseResponse(Connection connection) {
        byte[] headerBuf = new byte[44];

        Hashtable ht = new Hashtable();
        InputStream in = connection.input;

        int read = 0;
        try {
            // readFully blocks until all 44 bytes arrive and throws if the stream ends first, so a
            // short header becomes an error result.
            new DataInputStream(in).readFully(headerBuf);
        } catch (IOException e) {
            ht.put(StringDecoder.decode(""), "");
            ht.put(StringDecoder.decode(""), StringDecoder2.DEFAULT.withPrefix(""));
            return ht;
        }

        byte[] sb = new byte[2];

        for (int i = 0; i < sb.length; ++i) {
            sb[i] = headerBuf[i];
        }

        String magic = new String(sb);
        // Only four magic tags are accepted; any other tag is reported as an error before the size
        // is read.
        if (!magic.equals(StringDecoder.decode("")) && !magic.equals(StringDecoder.decode(""))
                && !magic.equals(StringDecoder.decode("")) && !magic.equals(StringDecoder.decode(""))) {

            ht.put(StringDecoder.decode(""), "");
            ht.put(StringDecoder.decode(""), StringDecoder2.DEFAULT.withPrefix(""));
            return ht;
        }

        int size;
        try {
            // Bytes 2 and 3 form an unsigned big-endian size. For example, 0x01 and 0x2C give
            // 256*1 + 44 = 300, which leaves 260 payload bytes. The mask with 255 keeps a negative
            // byte from making the size negative.
            size = 256 * (headerBuf[2] & 255) + (headerBuf[3] & 255);
            // Sizes below 40 or above 8192 are rejected. This keeps remaining non-negative and
            // caps the payload allocation at 8152 bytes.
            if (size < 0 || size > 8192 || size < 40) {
                throw new StoreException("");
            }
        } catch (StoreException e) {
            ht.put(StringDecoder.decode(""), "");
            ht.put(StringDecoder.decode(""), StringDecoder2.DEFAULT.withPrefix(""));

            return ht;
        }

        int remaining = size - 40;
        byte[] payload = new byte[remaining];

        int pos = 0;
        // A single read may return fewer bytes than asked, so the loop advances pos until the
        // payload is full. A return of -1 means the peer closed the stream early.
        while (remaining > 0) {
            try {
                read = in.read(payload, pos, remaining);
            } catch (IOException e) {
                ht.put(StringDecoder.decode(""), "");
                ht.put(StringDecoder.decode(""), StringDecoder2.DEFAULT.withPrefix(""));

                return ht;
            }

            if (read == -1) {
                ht.put(StringDecoder.decode(""), "");
                ht.put(StringDecoder.decode(""), StringDecoder2.DEFAULT.withPrefix(""));

                return ht;
            }

            remaining -= read;
            pos += read;
        }

        byte[] rsacode;
        String rsacodes;

        // The reply code and the optional delimiter come from the plain payload before any
        // decryption. A missing delimiter becomes an empty string.
        rsacode = super.readParameter(payload);
        rsacodes = new String(rsacode);

        byte[] delimstr = super.readAfterParameter(payload);
        String deliminator = delimstr == null ? "" : new String(delimstr);

        ht.put(StringDecoder.decode(""), rsacodes);
        ht.put(StringDecoder.decode(""), deliminator);
        // Only replies with this magic tag carry an encrypted body; replies with other tags return
        // with just the code and delimiter.
        if (magic.equals(StringDecoder.decode(""))) {
            if (rsacodes.equals("")) {
                try {
                    // Decrypts with the cipherIv and seed fields, so this step depends on
                    // exchangeKeys having set them.
                    payload = super.parseSecurePacket(payload, this.cipherIv, seed);
                } catch (StoreException e) {
                    ht.put(StringDecoder.decode(""), "");
                    ht.put(StringDecoder.decode(""), StringDecoder2.DEFAULT.withPrefix(""));

                    return ht;
                }

                // self returns the first field and readAfterSelf returns what follows it.
                byte[] firstField = super.self(payload);
                byte[] encodedString = super.readAfterSelf(payload);

                ht.put("", firstField);
                ht.put(StringDecoder.decode(""), encodedString);
            } else if (rsacodes.equals("")) {
                try {
                    payload = super.parseSecurePacket(payload, this.cipherIv, this.seed);
                } catch (StoreException e) {
                    ht.put(StringDecoder.decode(""), "");
                    ht.put(StringDecoder.decode(""), StringDecoder2.DEFAULT.withPrefix(""));

                    return ht;
                }

                byte[] firstField = super.self(payload);
                byte[] encodedString = super.readAfterSelf(payload);
                // The body is a run of fields, each with a 2-byte big-endian length prefix, and
                // the first field with its prefix ends at self(payload).length + 2. The walk skips
                // the second field to reach the third. Example: a 3-byte first field gives pos2 5;
                // bytes 5-6 of 0,4 put pos at 11; bytes 11-12 of 0,8 make Length 8, so Content is
                // payload[13..21).
                int pos2 = super.self(payload).length + 2;
                // Length stays -1 whenever a prefix would run past the buffer, and the check below
                // turns that into an error result.
                int Length = -1;
                if (fits(payload, pos2, 2)) {
                    pos = pos2 + 2 + 256 * (payload[pos2] & 255) + (payload[pos2 + 1] & 255);
                    if (fits(payload, pos, 2)) {
                        Length = 256 * (payload[pos] & 255) + (payload[pos + 1] & 255);
                    }
                }

                if (Length < 0 || !fits(payload, pos + 2, Length)) {
                    ht.put(StringDecoder.decode(""), "");
                    ht.put(StringDecoder.decode(""), StringDecoder2.DEFAULT.withPrefix(""));

                    return ht;
                }

                byte[] Content = new byte[Length];
                System.arraycopy(payload, pos + 2, Content, 0, Length);

                // The same walk starts again from the second field and skips one more field, so
                // the fourth field becomes Content2.
                pos2 = super.self(payload).length + 2;
                int Length2 = -1;
                if (fits(payload, pos2, 2)) {
                    int pos3 = pos2 + 2 + 256 * (payload[pos2] & 255) + (payload[pos2 + 1] & 255);
                    if (fits(payload, pos3, 2)) {
                        pos = pos3 + 2 + 256 * (payload[pos3] & 255) + (payload[pos3 + 1] & 255);
                        if (fits(payload, pos, 2)) {
                            Length2 = 256 * (payload[pos] & 255) + (payload[pos + 1] & 255);
                        }
                    }
                }

                if (Length2 < 0 || !fits(payload, pos + 2, Length2)) {
                    ht.put(StringDecoder.decode(""), "");
                    ht.put(StringDecoder.decode(""), StringDecoder2.DEFAULT.withPrefix(""));

                    return ht;
                }

                byte[] Content2 = new byte[Length2];
                System.arraycopy(payload, pos + 2, Content2, 0, Length2);

                // On success this branch returns the four decoded values along with the code and
                // delimiter.
                ht.put("", firstField);
                ht.put(StringDecoder.decode(""), encodedString);
                ht.put(StringDecoder.decode(""), Content);
                ht.put(StringDecoder.decode(""), Content2);
            }
        }

        return ht;
    }

    /**
     * Creates a 12-digit token and has the native library derive a 20-byte key, a seed and an IV
     * from it, then stores these in fields. It then sends this.sessionKey in a plain packet over
     * primaryChannel and parses the reply. The seed and IV fields must be set before parseResponse
     * runs, because it uses them to decrypt.
     */
    public Hashtable exchangeKeys() {
        this.result = new Hashtable();

        // The native routine fills these three buffers. seed and cipherIv here are locals, not the
        // fields, until they are copied over below.
        byte[] base64EncodedKey = new byte[20];
        byte[] cipherIv = new byte[16];
        byte[] seed = new byte[16];
        Hashtable intermediateResult = new Hashtable();

        byte[] sessionToken;
        String sessionKey;
        try {
            // If the library generator fails, SecureRandom supplies the 12 bytes instead.
            sessionToken = CipherUtil.randomBytes(12);
        } catch (StoreException e) {
            e.printStackTrace();
            sessionToken = new byte[12];
            new SecureRandom().nextBytes(sessionToken);
        }

        // map each random byte to an ASCII digit
        for (int i = 0; i < 12; ++i) {
            // The unsigned byte value mod 10, plus 48, gives '0' to '9'. For example, byte 0xC7 is
            // 199; 199 % 10 = 9, and 9 + 48 = 57, the character '9'.
            sessionToken[i] = (byte) ((sessionToken[i] & 255) % 10 + 48);
        }

        sessionKey = new String(sessionToken, 0, 12);
        // PacketCodec.sequence picks the native routine. For any value other than 0 or 1, neither
        // routine runs and the buffers stay as allocated.
        if (PacketCodec.sequence == 0) {
            KSNative.getInstance().icrpcore(base64EncodedKey, seed, cipherIv, sessionToken, sessionToken.length);
        } else if (PacketCodec.sequence == 1) {
            KSNative.getInstance().icrpcore2(base64EncodedKey, seed, cipherIv, sessionToken, sessionToken.length);
        }


        // The 20 key bytes become a 40-character hex string, which is stored as bytes.
        String hexKey = ByteCodec.toHex(base64EncodedKey);
        intermediateResult.put(StringDecoder.decode(""), hexKey.getBytes());
        intermediateResult.put(StringDecoder.decode(""), sessionKey);
        intermediateResult.put(StringDecoder.decode(""), seed);
        intermediateResult.put(StringDecoder.decode(""), cipherIv);

        // Values pass through the table by name. Because of the casts, only the digit string, the
        // one String put in the table, can reach sessionToken.
        this.sessionKey = (byte[]) intermediateResult.get(StringDecoder.decode(""));
        this.sessionToken = (String) intermediateResult.get(StringDecoder.decode(""));
        this.seed = (byte[]) intermediateResult.get(StringDecoder.decode(""));
        this.cipherIv = (byte[]) intermediateResult.get(StringDecoder.decode(""));
        byte[] packet = null;

        try {
            packet = super.buildPlainPacket(StringDecoder.decode(""), this.sessionKey, this.defaultSerial);
        } catch (StoreException e) {
            return this.errorResult("");
        }

        try {
            this.primaryChannel = new Connection(this.host, this.port);
        } catch (ConnectionException e) {
            return this.errorResult("");
        }

        try {
            this.primaryChannel.output.write(packet);
        } catch (IOException e) {
            this.result.put(StringDecoder.decode(""), "");
            this.result.put(StringDecoder.decode(""), StringDecoder2.DEFAULT.withPrefix(""));

            try {
                this.primaryChannel.close();
            } catch (ConnectionException ignored) {
            }

            return this.result;
        }

        // The parsed reply becomes both this.result and the return value.
        Hashtable response = this.result = this.parseResponse(this.primaryChannel);
        sessionKey = (String) response.get(StringDecoder.decode(""));
        // A reply counts as success only when its code starts with the expected two characters,
        // and then the token is added to the reply. In both cases the channel is closed, and a
        // failure to close does not change the result.
        if (!sessionKey.substring(0, 2).equals(StringDecoder.decode(""))) {
            try {
                this.primaryChannel.close();
            } catch (ConnectionException ignored) {
            }

            return response;
        } else {
            response.put(StringDecoder.decode(""), this.sessionToken);

            try {
                this.primaryChannel.close();
                return response;
            } catch (ConnectionException ignored) {
                return response;
            }
        }
    }

    /**
     * Sends sessionKey from the earlier exchangeKeys call in a second plain packet over
     * secondaryChannel. It returns the parsed reply, which is also kept in this.result.
     */
    public Hashtable sendVerification() {
        this.result = new Hashtable();
        byte[] packet;
        try {
            packet = super.buildPlainPacket(StringDecoder.decode(""), this.sessionKey, this.defaultSerial);
        } catch (StoreException e) {
            this.result.put(StringDecoder.decode(""), "");
            this.result.put(StringDecoder.decode(""), StringDecoder2.DEFAULT.withPrefix(""));

            return this.result;
        }

        try {
            this.secondaryChannel = new Connection(this.host, this.port);
        } catch (ConnectionException e) {
            this.result.put(StringDecoder.decode(""), "");
            this.result.put(StringDecoder.decode(""), StringDecoder2.DEFAULT.withPrefix(""));

            return this.result;
        }

        try {
            this.secondaryChannel.output.write(packet);
        } catch (IOException e) {
            this.result.put(StringDecoder.decode(""), "");
            this.result.put(StringDecoder.decode(""), StringDecoder2.DEFAULT.withPrefix(""));

            try {
                this.secondaryChannel.close();
            } catch (ConnectionException ignoredOut) {
            }

            return this.result;
        }

        this.result = this.parseResponse(this.secondaryChannel);

        String responseCode = (String) this.result.get(StringDecoder.decode(""));
        // Whatever the first character of the reply code, the channel is closed and the parsed
        // table is returned.
        if (!responseCode.substring(0, 1).equals(StringDecoder.decode(""))) {
            try {
                this.secondaryChannel.close();
            } catch (ConnectionException ignoredOut) {
            }

            return this.result;
        }

        try {
            this.secondaryChannel.close();
        } catch (ConnectionException ignoredOut) {
        }

        return this.result;
    }

    /**
     * Packs Content and Content2 as two length-prefixed fields, the same layout that parseResponse
     * walks, and wraps them in a secure packet tagged with sequence. It returns the parsed reply
     * from tertiaryChannel without storing it in this.result.
     */
    public Hashtable sendEncrypted(byte[] Content, byte[] Content2, String sequence) {
        Hashtable ht = new Hashtable();

        // Each field gets a 2-byte big-endian length, so each array must stay under 65536 bytes
        // for its prefix to be correct. For example, arrays of 3 and 5 bytes give a 12-byte
        // payload: 0,3, then three bytes, then 0,5, then five bytes.
        byte[] payload = new byte[Content.length + 2 + Content2.length + 2];

        payload[0] = (byte) (Content.length >>> 8 & 255);
        payload[1] = (byte) (Content.length & 255);
        System.arraycopy(Content, 0, payload, 2, Content.length);
        payload[Content.length + 2] = (byte) (Content2.length >>> 8 & 255);
        payload[Content.length + 2 + 1] = (byte) (Content2.length & 255);
        System.arraycopy(Content2, 0, payload, Content.length + 2 + 2, Content2.length);

        byte[] packet;
        try {
            packet = super.buildSecurePacket(StringDecoder.decode(""), sequence, payload);
        } catch (StoreException e) {
            ht.put(StringDecoder.decode(""), "");
            ht.put(StringDecoder.decode(""), StringDecoder2.DEFAULT.withPrefix(""));
            return ht;
        }

        try {
            this.tertiaryChannel = new Connection(this.host, this.port);
        } catch (ConnectionException e) {
            ht.put(StringDecoder.decode(""), "");
            ht.put(StringDecoder.decode(""), StringDecoder2.DEFAULT.withPrefix(""));
            return ht;
        }

        try {
            this.tertiaryChannel.output.write(packet);
        } catch (IOException e) {
            ht.put(StringDecoder.decode(""), "");
            ht.put(StringDecoder.decode(""), StringDecoder2.DEFAULT.withPrefix(""));

            try {
                this.tertiaryChannel.close();
            } catch (ConnectionException ignored) {
            }

            return ht;
        }

        // The channel is closed after parsing, whatever the reply was.
        ht = this.parseResponse(this.tertiaryChannel);

        try {
            this.tertiaryChannel.close();
        } catch (ConnectionException ignored) {
        }

        return ht;
    }

    /**
     * True when count bytes starting at offset lie inside buf. Comparing offset with buf.length -
     * count avoids the int overflow that offset + count could cause.
     */
    private static boolean fits(byte[] buf, int offset, int count) {
        return buf != null && offset >= 0 && count >= 0 && offset <= buf.length - count;
    }

    /**
     * Builds the same two entries that the inline error paths write: the code and a message built
     * from it.
     */
    private Hashtable errorResult(String errorCode) {
        Hashtable result = new Hashtable();
        result.put(StringDecoder.decode(""), errorCode);
        result.put(StringDecoder.decode(""), StringDecoder2.DEFAULT.withPrefix(errorCode));
        return result;
    }

    /**
     * Closes each open channel in order. A ConnectionException from one channel skips the channels
     * after it.
     */
    public void closeChannels() {
        try {
            if (this.primaryChannel != null) {
                this.primaryChannel.close();
            }

            if (this.secondaryChannel != null) {
                this.secondaryChannel.close();
            }

            if (this.tertiaryChannel != null) {
                this.tertiaryChannel.close();
            }
        } catch (ConnectionException ignored) {
        }

    }

    /**
     * Returns one named entry of the last stored result, or null before any exchange has run.
     */
    public byte[] getPayload() {
        return this.result == null ? null : (byte[]) this.result.get(StringDecoder.decode(""));
    }
}
