/*
 * Dialog button listener that only dismisses its dialog; the StringKeys constructor argument is
 * ignored.
 */
package app.keypad;

import android.content.DialogInterface;

public class DismissCancelListener implements DialogInterface.OnClickListener {

    public DismissCancelListener(StringKeys keys) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
