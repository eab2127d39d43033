/*
 * Keypad variant of KeypadBase that clears currentInput before each showKeypad, lays keys out with
 * defaultIcons in refreshLabels, and resolves its own layout, key style and extra layout ids by
 * name through Resources.getIdentifier in packageName.
 */
package app.keypad;

import android.content.Context;

import app.crypto2.Sha1Digest;

/**
 * Keypad variant that looks up its own resource ids.
 */
public class LayoutKeypad extends KeypadBase {

    public LayoutKeypad( Context context, KeypadOptions options, boolean shiftPressed, StringBuffer sb ) {
        super( context, options, shiftPressed, sb );
        Sha1Digest.decode( "" );
    }

    @Override
    public void showKeypad( int type, StringBuffer input, int position, boolean shifted, boolean visible, int state ) {
        currentInput = "";
        super.showKeypad( type, input, position, shifted, visible, state );
    }
    
    @Override
    public void refreshLabels() {
        Sha1Digest.decode( "" );
        super.layoutKeys( defaultIcons );
    }

    @Override
    public void loadResourceIds() {
        // Each id comes from a decoded resource name and type; a name that isn't found yields 0,
        // so loadResourceIds must run before these ids are used.
        layoutId = res.getIdentifier( Sha1Digest.decode( "" ), Sha1Digest.decode( "" ), packageName );
        keyStyleId = res.getIdentifier( Sha1Digest.decode( "" ), Sha1Digest.decode( "" ), packageName );
        res.getIdentifier( Sha1Digest.decode( "" ), Sha1Digest.decode( "" ), packageName );
        extraLayoutId = res.getIdentifier( Sha1Digest.decode( "" ), Sha1Digest.decode( "" ), packageName );
        res.getIdentifier( Sha1Digest.decode( "" ), Sha1Digest.decode( "" ), packageName );
    }
}
