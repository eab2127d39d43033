/*
 * Generic dialog handler that dismisses the dialog, then finishes the activity it was built with.
 */
package app.ui.common;

import android.app.Activity;
import android.content.DialogInterface;

/** A dialog's close button: closes the dialog and the screen behind it. */
public final class DialogCloseListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public DialogCloseListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dismissing first keeps the dialog from leaking its window when the activity finishes.
        dialog.dismiss();
        activity.finish();
    }
}
