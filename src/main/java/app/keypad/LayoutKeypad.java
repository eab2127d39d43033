package app.keypad;

import android.content.Context;

import app.crypto2.Sha1Digest;
import app.strings.GridPosition;

/**
 * Keypad variant that looks up its own resource ids.
 */
public class LayoutKeypad extends KeypadBase {

    public LayoutKeypad( Context context, KeypadOptions options, boolean shiftPressed, StringBuffer sb ) {
        super( context, options, shiftPressed, sb );
        GridPosition.xorString( "" );
    }

    @Override
    public void layoutItem( int index, StringBuffer sb, int position, boolean pressed, boolean visible, int state ) {
        currentText = "";
        super.layoutItem( index, sb, position, pressed, visible, state );
    }
    
    @Override
    public void init() {
        Sha1Digest.decode( "" );
        super.applyLayout( defaultLayout );
    }

    @Override
    public void lookupResources() {
        panelResId = resources.getIdentifier( GridPosition.xorString( "" ), Sha1Digest.decode( "" ), packageName );
        keyResId = resources.getIdentifier( GridPosition.xorString( "" ), Sha1Digest.decode( "" ), packageName );
        resources.getIdentifier( GridPosition.xorString( "" ), Sha1Digest.decode( "" ), packageName );
        buttonResId = resources.getIdentifier( GridPosition.xorString( "" ), Sha1Digest.decode( "" ), packageName );
        resources.getIdentifier( GridPosition.xorString( "" ), Sha1Digest.decode( "" ), packageName );
    }
}
