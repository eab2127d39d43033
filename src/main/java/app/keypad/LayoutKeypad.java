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
    public void insertText( int index, StringBuffer sb, int position, boolean pressed, boolean visible, int state ) {
        currentInput = "";
        super.insertText( index, sb, position, pressed, visible, state );
    }
    
    @Override
    public void refreshLabels() {
        Sha1Digest.decode( "" );
        super.layoutKeys( defaultLayout );
    }

    @Override
    public void loadResourceIds() {
        layoutId = res.getIdentifier( Sha1Digest.decode( "" ), Sha1Digest.decode( "" ), packageName );
        keyStyleId = res.getIdentifier( Sha1Digest.decode( "" ), Sha1Digest.decode( "" ), packageName );
        res.getIdentifier( Sha1Digest.decode( "" ), Sha1Digest.decode( "" ), packageName );
        extraLayoutId = res.getIdentifier( Sha1Digest.decode( "" ), Sha1Digest.decode( "" ), packageName );
        res.getIdentifier( Sha1Digest.decode( "" ), Sha1Digest.decode( "" ), packageName );
    }
}
