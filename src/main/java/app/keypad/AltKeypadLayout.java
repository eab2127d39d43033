/*
 * Supplies an alternative numeric keypad layout on top of KeypadBase. It clears the pending input
 * each time the keypad is shown and lays keys out from the altNumpadIcons name set. It also looks
 * up its layout, key style and extra layout resource ids by name within packageName.
 */
package app.keypad;

import android.content.Context;

import app.crypto2.Sha1Digest;

public class AltKeypadLayout extends KeypadBase {// Alternative text numpad
    public AltKeypadLayout(Context context, app.keypad.KeypadOptions keypadOptions, boolean z, StringBuffer stringBuffer) {
        super(context, keypadOptions, z, stringBuffer);
				Sha1Digest.decode("");
    }
	
    @Override
    public void showKeypad(int type, StringBuffer input, int position, boolean shifted, boolean visible, int state) {
        // Clearing currentInput before delegating means each showing starts with no entered text.
        currentInput = "";
        super.showKeypad(type, input, position, shifted, visible, state);
    }
	
    @Override
    public void refreshLabels() {
        Sha1Digest.decode("");
        super.layoutKeys(altNumpadIcons);
    }
		
	@Override
	public void loadResourceIds() {
		// Resources.getIdentifier returns 0 when no resource of that name and type exists, so
		// layoutId can be 0.
		layoutId = res.getIdentifier(Sha1Digest.decode(""), Sha1Digest.decode(""), packageName);// altnumpad
		keyStyleId = res.getIdentifier(Sha1Digest.decode(""), Sha1Digest.decode(""), packageName);
		res.getIdentifier(Sha1Digest.decode(""), Sha1Digest.decode(""), packageName);
		extraLayoutId = res.getIdentifier(Sha1Digest.decode(""), Sha1Digest.decode(""), packageName);
		res.getIdentifier(Sha1Digest.decode(""), Sha1Digest.decode(""), packageName);
	}
}
