/*
 * Collects display and platform facts for the keypad: Android major version, pixel size,
 * orientation, density, and a resolution class with a display name. detect fills the public
 * fields; until it runs they hold defaults, with androidMajor at 2. The resolution class is
 * matched in either orientation, so 480x800 and 800x480 both give class 5.
 */
package app.keypad;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * Used to detect user device information.
 */
public class DeviceInfo {

    /**
     * Width, height and portrait reflect the display and configuration at the time of the call, so
     * they go stale after a rotation until detect runs again.
     */
    public void detect(Context ctx) {
        try {
            String version = android.os.Build.VERSION.RELEASE;
            // The first token of the release string, split on a decoded separator, is parsed as
            // the major version; any failure keeps the previous androidMajor.
            String[] arr= new String(version).split( StringCipher.decode( "" ) );
            if( arr!= null && arr.length > 0 )
                androidMajor = Integer.valueOf( arr[ 0 ] );
        } catch( Exception e ){ StringCipher.decode( "" ); e.getStackTrace().toString(); }

        WindowManager w = (WindowManager) ctx.getSystemService( StringCipher.decode( "" ) );
        Display d = w.getDefaultDisplay();
        width = d.getWidth();
        height = d.getHeight();

        portrait = false;
        Configuration conf = ctx.getResources().getConfiguration();
        if( conf.orientation == Configuration.ORIENTATION_PORTRAIT )
            portrait = true;

        DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        densityDpi = displayMetrics.densityDpi;

        displayMetrics = ctx.getResources().getDisplayMetrics();
        scaledDensity = displayMetrics.scaledDensity;

        // Width selects the case and height confirms it; any pair not listed stays class 0.
        resolutionClass = 0; // unknown device
        switch( width ) {
            case 240:
                if( height == 400 )
                    resolutionClass = 2; // 240 x 400
                else if( height == 432 )
                    resolutionClass = 3; // 240 x 432
                else if( height == 320 )
                    resolutionClass = 1; // 240 x 320
                break;

            case 320:
                if( height == 480 )
                    resolutionClass = 4; // 320 x 480
                else if( height == 240 )
                    resolutionClass = 1; // 240 x 320
                break;

            case 400:
                if( height == 240 )
                    resolutionClass = 2; // 240 x 400
                break;

            case 432:
                if( height == 240 )
                    resolutionClass = 3; // 240 x 432
                break;

            case 480:
                if( height == 800 )
                    resolutionClass = 5; // 480 x 800
                else if( height == 854 )
                    resolutionClass = 6; // 480 x 854
                else if( height == 320 )
                    resolutionClass = 4; // 320 x 480
                break;

            case 540:
                if( height == 960 )
                    resolutionClass = 7; // 540 x 960
                break;

            case 600:
                if( height == 1024 )
                    resolutionClass = 8; // 600 x 1024
                break;

            // Widths 768, 720 and 800 share one test: height 1280 or 1232 gives class 9, so a
            // 720x1280 screen counts as 800x1280; height 1024 gives 11 and 480 gives 5.
            case 768:
            case 800:
            case 720:
                if( height == 480 )
                    resolutionClass = 5; // 480 x 800
                else if( height == 1280 || height == 1232 )
                    resolutionClass = 9; // 800 x 1280
                else if( height == 1024 )
                    resolutionClass = 11; // 1024 x 768
                break;

            case 854:
                if( height == 480 )
                    resolutionClass = 6; // 480 x 854
                break;

            case 960:
                if( height == 540 )
                    resolutionClass = 7; // 540 x 960
                break;

            case 1024:
                if( height == 600 )
                    resolutionClass = 8; // 600 x 1024
                else if( height == 768 )
                    resolutionClass = 11; // 1024 x 768
                break;

            // Heights 752 and 720 are accepted besides 800, so 1280x720 lands in class 9.
            case 1280:
                if( height == 800 || height == 752 || height == 720 )
                    resolutionClass = 9; // 800 x 1280
                break;

            default:
                resolutionClass = 0; // unknown device
        }

        // Unmatched screens with a side over 1024, such as 1080x1920, get class 10; smaller
        // unmatched ones stay 0.
        if( resolutionClass == 0 && ( width > 1024 || height > 1024 ) )
            resolutionClass = 10; // unknown device with a side larger than 1024

        // Class 10 has no case of its own and takes the default name; classes 2 and 3 get an empty
        // name.
        switch( resolutionClass ) {
            case 0:  deviceName = "unknown device"; break;
            case 1:  deviceName = "RES 240x320 device(ex. Sony X10...)"; break;
            case 2:  deviceName = ""; break;
            case 3:  deviceName = ""; break;
            case 4:  deviceName = "RES 320x480 device(ex. Optimus One...)"; break;
            case 5:  deviceName = "RES 480x800 device(ex. Galaxy S...)"; break;
            case 6:  deviceName = "RES 480x854 device(ex. Motoroi...)"; break;
            case 7:  deviceName = "RES 540x960 device(ex. Atrix...)"; break;
            case 8:  deviceName = "RES 600x1024 device(ex. Galaxy Tab...)"; break;
            case 9:  deviceName = "RES 800x1280 device(ex. Motorola Xoom...)"; break;
            case 11: deviceName = "RES 768x1024 device(ex. Motorola Xoom...)"; break;
            default: deviceName = "unknown device"; break;
        }

        StringBuilder sb = new StringBuilder( 0 );
        sb.append( StringCipher.decode( "" ) ).append( deviceName );
        sb = new StringBuilder( 0 );
        sb.append( StringCipher.decode( "" ) ).append( resolutionClass );
        sb = new StringBuilder( 0 );
        sb.append( StringCipher.decode( "" ) ).append( portrait );
        sb = new StringBuilder( 0 );
        sb.append( StringCipher.decode( "" ) ).append( width ).append( StringCipher.decode( "" ) ).append( height ).append( StringCipher.decode( "" ) );
        sb = new StringBuilder( 0 );
        sb.append( StringCipher.decode( "" ) ).append( densityDpi );
    }
    
    /**
     * Pixel size from Display.getWidth and getHeight, which swap when the screen rotates.
     */
    public int width;
    public int height;
    public boolean portrait;
    public int resolutionClass;
    /**
     * Kept when the release string can't be parsed.
     */
    public int androidMajor = 2;
    public float densityDpi;
    public float scaledDensity;
    /**
     * Null until detect runs.
     */
    public String deviceName;
}
