/*
 * Builds label strings for keypad keys from their row and column, and derives a hex device key
 * from the SIM serial and device id. Key labels use the scrambled tables in TransKeyActivity and
 * ParseResult.scrambleKey, the same lookup ParseResult.decrypt uses.
 */
package app.keypad;

import android.content.Context;
import android.telephony.TelephonyManager;

import app.crypto2.BlockCipher;

import com.quarira.transkey.TransKeyActivity;

/**
 * Device Ids and labels for onscreen keypad buttons.
 */
public class DeviceIds {

    /**
     * Prefixes used by keyLabel: 0 lowercase, 1 uppercase, 2 digits and columns 10 to 20, 3 other
     * keys.
     */
    public static String[] labels = { StringCipher.decode( "" ), StringCipher.decode( "" ), StringCipher.decode( "" ), StringCipher.decode( "" ), StringCipher.decode( "" ) };

    public static String keyLabel( int row, int col ) {
        if (col == -4) {
            return StringCipher.decode("");
        }

        // A row outside 4 to 9 leaves key 0, which unscrambles to 0 and falls through to the
        // column-based labels.
        int key = 0;
        switch( row ) {
            case 4: key = TransKeyActivity.digits[ col ]; break;
            case 5: key = TransKeyActivity.lowerCase[ col ]; break;
            case 6: key = TransKeyActivity.upperCase[ col ]; break;
            case 7: key = TransKeyActivity.symbols[ col ]; break;
            case 8: key = TransKeyActivity.punctuation[ col ]; break;
            case 9: key = TransKeyActivity.space[ col ]; break;
            default: break;
        }

        char unscrambleKey = (char) ParseResult.scrambleKey( key );

        int c = unscrambleKey;
        if (Character.isLowerCase( (char) c )) {
            // Lowercase letters become a 0-based index, so 'c' yields labels[0] followed by 2.
            c -= 0x61;
            return new StringBuilder( 0 ).append( labels[0] ).append(c).toString();
        }
        if ( Character.isUpperCase( (char) c ) ) {
            c -= 0x41;
            return new StringBuilder( 0 ).append( labels[1] ).append( c ).toString();
        }
        if ( Character.isDigit( (char) c ) ) {
            return new StringBuilder( 0 ).append( labels[2] ).append( col ).toString();
        }

        if ( Character.isSpace( (char) c ) ) {
            return StringCipher.decode( "" );
        }

        if ( col >= 10 && col < 21 ) {
            return new StringBuilder( 0 ).append( labels[2] ).append( col ).toString();
        }

        // Columns from 21 up are shifted down by 11, so column 23 gives labels[3] followed by 12;
        // columns below 10 keep their number.
        int charNum = col;
        if ( col >= 21 ) {
            charNum = col - 11;
        }

        return new StringBuilder( 0 ).append( labels[3] ).append( charNum ).toString();
    }

	public static String deviceKey( Context context ) {
        TelephonyManager t = ( TelephonyManager ) context.getSystemService( StringCipher.decode( "" ) ); 
        String s1 = t.getSimSerialNumber();
        String s2 = t.getDeviceId();

        // Without both ids no key is formed and an empty string is returned.
        if( s1 == null ) return "";
        if( s2 == null ) return "";

        byte devKey[] = new byte[20];
        // Buffers are at least 20 bytes and start zeroed, so ids shorter than 20 characters are
        // padded with zeros; only the first 20 bytes of each reach the xor.
        byte SIMSerialNumberLong[] = new byte[( s1.length() < 20 ? 20 : s1.length() )];
        byte DeviceIdLong[] = new byte[( s2.length() < 20 ? 20 : s2.length() )];
        System.arraycopy( s1.getBytes(), 0, SIMSerialNumberLong, 0, s1.length() );
        System.arraycopy( s2.getBytes(), 0, DeviceIdLong,         0, s2.length() );
        BlockCipher.xor( devKey, SIMSerialNumberLong, DeviceIdLong, 20 );
        return ParseResult.toHex( devKey );
	}
}
