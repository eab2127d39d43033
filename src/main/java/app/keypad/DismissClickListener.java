/*
 * Dialog click listener that closes the dialog; its constructor keeps nothing from keys.
 */
package app.keypad;

import android.content.DialogInterface;

public class DismissClickListener implements DialogInterface.OnClickListener {

    public DismissClickListener(StringKeys keys) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
