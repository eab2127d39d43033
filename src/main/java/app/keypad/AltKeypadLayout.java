package app.keypad;

import android.content.Context;

import app.crypto2.Sha1Digest;

public class AltKeypadLayout extends KeypadBase {// Alternative text numpad
    public AltKeypadLayout(Context context, app.keypad.KeypadOptions keypadOptions, boolean z, StringBuffer stringBuffer) {
        super(context, keypadOptions, z, stringBuffer);
				Sha1Digest.decode("");
    }
	
    @Override
    public void insertText(int i, StringBuffer stringBuffer, int i2, boolean z, boolean z2, int i3) {
        currentInput = "";
        super.insertText(i, stringBuffer, i2, z, z2, i3);
    }
	
    @Override
    public void refreshLabels() {
        Sha1Digest.decode("");
        super.layoutKeys(altNumpadIcons);
    }
		
	@Override
	public void loadResourceIds() {
		layoutId = res.getIdentifier(Sha1Digest.decode(""), Sha1Digest.decode(""), packageName);// altnumpad
		keyStyleId = res.getIdentifier(Sha1Digest.decode(""), Sha1Digest.decode(""), packageName);
		res.getIdentifier(Sha1Digest.decode(""), Sha1Digest.decode(""), packageName);
		extraLayoutId = res.getIdentifier(Sha1Digest.decode(""), Sha1Digest.decode(""), packageName);
		res.getIdentifier(Sha1Digest.decode(""), Sha1Digest.decode(""), packageName);
	}
}
