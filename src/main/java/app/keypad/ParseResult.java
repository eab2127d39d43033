/*
 * Holds a 16-byte key in a StringCipher and a BlockCipher keyed from it, and turns MAC-protected
 * keypad output into a CBC-encrypted hex string. decrypt checks an HMAC-SHA1 over the hex payload
 * and decrypts each 16-byte block into a row and column. It maps each pair to a character through
 * the scrambled key tables and scrambleKey, then re-encrypts the characters in CBC mode from the
 * static iv. A key must be set through the Serializable constructor, generateKey or setKey before
 * cbcEncrypt or decrypt. The static iv and buffer are shared by every instance.
 */
package app.keypad;

import android.annotation.SuppressLint;

import app.crypto2.BlockCipher;
import app.crypto2.HmacSha1;

import com.quarira.transkey.TransKeyActivity;

import java.io.Serializable;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Used to pack and unpack a string with hmac sha1 authentication and block cipher encryption.
 */
@SuppressLint("NewApi")
public class ParseResult {

    /**
     * Accepts only a StringCipher, whose data becomes the cipher key.
     */
    public ParseResult( Serializable key ) {
        if( !( key instanceof StringCipher ) ) throw new InvalidParameterException( StringCipher.decode( "" ) );
        settings = (StringCipher) key;
        cipher = new BlockCipher();
        cipher.setKey( settings.data );
    }

    /**
     * Leaves cipher null; call generateKey or setKey before any cipher use.
     */
    public ParseResult( String strPasscode ) {
        settings = new StringCipher();
    }

    public void generateKey() {
        settings.data = new byte[16];
        SecureRandom r = null;
        // Draws 16 bytes and discards them, then takes a 16-byte seed as the key; if the named
        // algorithm is missing, a default SecureRandom fills the key instead.
        try { r = SecureRandom.getInstance( StringCipher.decode( "" ) );
            byte skipBytes[] = new byte[16];
            r.nextBytes( skipBytes );
            byte seed[] = r.generateSeed( 16 );
            System.arraycopy( seed, 0, settings.data, 0, 16 );
        } catch( NoSuchAlgorithmException e ) {
            new SecureRandom().nextBytes( settings.data );
        }
        cipher = new BlockCipher();
        cipher.setKey( settings.data );
    }

    public void setKey( byte key[] ) {
        settings.data = key;
        cipher = new BlockCipher();
        cipher.setKey( settings.data );
    }

    /**
     * Chains every block in CBC mode from iv but returns only the final 16-byte cipher block. A
     * length of 40 runs as two full blocks plus an 8-byte tail padded with zeros. input must hold
     * at least length bytes.
     */
    public byte[] cbcEncrypt( byte input[], int length ) {
        byte result[] = new byte[16];
        BlockCipher blockCipher = cipher;
        byte initVector[] = iv;
        int roundKeys[] = blockCipher.roundKeys;
        int blocks = length / 16;
        int remainder = length % 16;
        byte cipherBlock[] = new byte[16];
        byte mixedBlock[] = new byte[16];
        byte plainBlock[] = new byte[16];
        byte chain[] = new byte[16];
        System.arraycopy( initVector, 0, chain, 0, 16 );
        int block = 0;

        for( ; block < blocks; ++block ) {
            int offset = 16 * block;
            System.arraycopy( input, offset, plainBlock, 0, 16 ); // plaintext block
            BlockCipher.xor( mixedBlock, plainBlock, chain, 16 ); // xor
            BlockCipher.encryptBlock( cipherBlock, mixedBlock, roundKeys ); // encrypt
            System.arraycopy( cipherBlock, 0, chain, 0, 16 ); // copy back into iv
        }

        if( remainder != 0 ) { // the tail, zero-padded to a block
            Arrays.fill( plainBlock, (byte) 0 );
            System.arraycopy( input, block * 16, plainBlock, 0, remainder );
            BlockCipher.xor( mixedBlock, plainBlock, chain, 16 );
            BlockCipher.encryptBlock( cipherBlock, mixedBlock, roundKeys );
        }

        System.arraycopy( cipherBlock, 0, result, 0, 16 );

        return result;
    }

    public String decrypt( String heaxEncoded) {
        // Expects 40 hex digits of MAC followed by N 32-digit blocks with N at least 1, so valid
        // lengths are 72, 104, 136 and so on; anything else gives null.
        if( heaxEncoded == null || heaxEncoded.length() < 72 || ( heaxEncoded.length() % 32 ) != 8 )
            return null;
        
        String macString = heaxEncoded.substring( 0, 40 );
        heaxEncoded = heaxEncoded.substring( 40 );
        // The MAC covers the lowercased hex after the first 40 digits, keyed with settings.data;
        // letter case in the received MAC is ignored.
        String macOfInput = toHex( HmacSha1.hmac( heaxEncoded.toLowerCase(), settings.data, 16 ) );
        if( macOfInput.equalsIgnoreCase( macString ) == false )
            return null;
        
        Arrays.fill( buffer, (byte) 0 );
        byte encoded[] = new byte[heaxEncoded.length() / 2];
        // Each byte is built in two passes, high nibble first, then the low nibble added: "a3"
        // gives 0xa0 + 3.
        for( int i = 0; i < heaxEncoded.length(); i += 2 )
            encoded[i / 2] = (byte) ( Character.digit( heaxEncoded.charAt( i ), 16 ) << 4 ); // high 4 bits
        for( int i = 0; i < heaxEncoded.length(); i += 2 )
            encoded[i / 2] += (byte) ( Character.digit( heaxEncoded.charAt( i + 1 ), 16 ) );  // low 4 bits

        byte encryptedBlock[] = new byte[16];
        for( int p = 0; p < heaxEncoded.length() / 32; ++p ) {
            // Any failure in a block, such as a column outside its table or more than 256 blocks
            // overrunning buffer, is caught and returns null.
            try {
                System.arraycopy( encoded, p * 16, encryptedBlock, 0, 16 );

                // decrypt block, its first two bytes select the key code
                byte dec[] = new byte[16];
                cipher.decrypt( iv, encryptedBlock, 16, dec );
                // Rows and columns are stored 1-based; two zero bytes mark an empty block and end
                // decryption with null.
                int row = dec[ 0 ] - 1;
                int col = dec[ 1 ] - 1;

                if( row == -1 && col == -1 ) { // empty
                    return null;
                }

                int scrambled = 0;
                switch(row) {
                    // look up the scrambled key code for the row and column
                    case 4: scrambled = TransKeyActivity.digits[ col ]; break;
                    case 5: scrambled = TransKeyActivity.lowerCase[ col ]; break;
                    case 6: scrambled = TransKeyActivity.upperCase[ col ]; break;
                    case 7: scrambled = TransKeyActivity.symbols[ col ]; break;
                    case 8: scrambled = TransKeyActivity.punctuation[ col ]; break;
                    case 9: scrambled = TransKeyActivity.space[ col ]; break;
                    default: break;
                }

                // convert scambled int value to ansi char
                int char1 = (char) scrambleKey( scrambled );

                buffer[ p ] = (byte) char1;
                dec[ 0 ] = 0; // clear tmp
                dec[ 1 ] = 0;
            } catch( Exception exception ) { return null; }
        }

        // round up to a multiple of 16
        int iResult = heaxEncoded.length() / 32;
        // Rounds the block count up to a multiple of 16: 2 blocks give 16 bytes and 17 give 32;
        // bytes past the last character stay zero from the earlier fill.
        if( iResult % 16 != 0 ) iResult = ( ( iResult / 16 ) * 16 ) + 16;
        byte encryptedBytes[] = new byte[iResult];
        cipher.setKey( settings.data );

        // copy array
        byte tempByteArray[] = new byte[iResult + 0];
        System.arraycopy( buffer, 0, tempByteArray, 0, iResult );

        // CBC-encrypt the buffer
        byte cbcOutput[] = new byte[iResult];
        byte cipherBlock[] = new byte[16];
        byte mixedBlock[] = new byte[16];
        byte plainBlock[] = new byte[16];
        byte chain[] = new byte[16];
        System.arraycopy( iv, 0, chain, 0, 16 );
        int blockIndex = 0;
        // Each cipher block is both output and the next chain value, giving iResult bytes of
        // ciphertext.
        for( ; blockIndex < iResult / 16; ++blockIndex ) {
            int offset = 16 * blockIndex;
            System.arraycopy( buffer, offset, plainBlock, 0, 16 );
            BlockCipher.xor( mixedBlock, plainBlock, chain, 16 );
            BlockCipher.encryptBlock( cipherBlock, mixedBlock, cipher.roundKeys );
            System.arraycopy( cipherBlock, 0, cbcOutput, offset, 16 );
            System.arraycopy( cipherBlock, 0, chain, 0, 16 );
        }
        if( iResult % 16 != 0 ) 
            System.arraycopy( cbcOutput, blockIndex * 16, buffer, 0, iResult );
        System.arraycopy( cbcOutput, 0, encryptedBytes, 0, iResult );

        // cleanup
        Arrays.fill( plainBlock, (byte) 0 );
        Arrays.fill( cbcOutput, (byte) 0 );
        Arrays.fill( chain, (byte) 0 );
        Arrays.fill( cipherBlock, (byte) 0 );
        Arrays.fill( mixedBlock, (byte) 0 );
        // The result survives this clearing because encryptedBytes already holds a copy of the
        // ciphertext.
        Arrays.fill( buffer, (byte) 0 );
        Arrays.fill( tempByteArray, (byte) 0 );
        Arrays.fill( buffer, (byte) 0 );
        Arrays.fill( buffer, (byte) 0 );

        String retString = "";
        // Emits two lowercase hex digits per byte, high nibble first, so 16 bytes become 32
        // characters.
        for( int j = 0; j < iResult; ++j ) {
            StringBuilder stringbuilder = new StringBuilder( 0 );
            stringbuilder.append( retString );
            byte value = encryptedBytes[j];
            char digits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
            char pair[] = { digits[( value >>> 4) & 0xf], digits[value & 0xf] };
            String s1 = new String( pair );
            retString = stringbuilder.append( s1 ).toString();
        }
        return retString;
    }

    /**
     * Reverses the four nibbles of the low 16 bits (0x1234 becomes 0x4321), then swaps the two
     * bytes and passes each through rotateBits twice. For 0x0001: j is 0x1000, the new low byte is
     * rotateBits(rotateBits(0x10)) = 0x20, and the high byte is 0, giving 0x0020.
     */
    public static int scrambleKey( int i ) {
        int j = ( ( i & 0xf000 ) >> 12 | ( ( i & 0xf ) << 12 | ( i & 0xf0 ) << 4 | ( i & 0xf00 ) >> 4 ) ) & 0xffff;
        int high = rotateBits( rotateBits( j ) ) << 8;
        return ( rotateBits( rotateBits( j >> 8 ) ) | high ) & 0xffff & 0xffff;
    }

    /**
     * Permutes the low 8 bits: bit 0 to 7, bits 7-6 to 1-0, bits 5-4 to 3-2, bits 2-1 to 5-4 and
     * bit 3 to 6; higher bits are ignored, so 0x80 gives 0x02.
     */
    public static int rotateBits( int i ) {
        return ( ( i & 1 ) << 7 | ( ( i & 0xc0 ) >> 6 | ( i & 0x30 ) >> 2 | ( i & 6 ) << 3 | ( i & 8 ) << 3 ) ) & 0xff;
    }

    /**
     * Each byte is read unsigned and written with Long.toString in base 16; bytes below 16, whose
     * base-16 form is one digit, get a decoded prefix first.
     */
    public static String toHex( byte bytes[] ) {
        StringBuffer buffer = new StringBuffer( bytes.length * 2 );
        for( int i = 0; i < bytes.length; ++i ) {
            if( ( bytes[i] & 255 ) < 16 )
                buffer.append( StringCipher.decode( "" ) );
            buffer.append( Long.toString( bytes[i] & 255, 16 ) );
        }
        return buffer.toString();
    }

	/**
	 * Static, so every instance uses it as the CBC starting value in cbcEncrypt and decrypt.
	 */
	public static byte[] iv = new byte[16];
    public BlockCipher cipher;
    public StringCipher settings;
    /**
     * Static scratch holding one decrypted character per block; decrypt zeroes it at the start and
     * again during cleanup.
     */
    public static byte[] buffer = new byte[256];

}
