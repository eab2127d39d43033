/*
 * Dialog button handler that only dismisses the dialog, so the list, the selection and the mode
 * stay as they were.
 */
package app.ksw.widget;

import android.content.DialogInterface;

import kr.go.cyvera.g4k.mconsul.ksw.activity.KSW_Activity_CertList;

/** "취소" of the delete dialog: closes it and keeps the certificate. */
public final class DeleteCancelListener implements DialogInterface.OnClickListener {
    public DeleteCancelListener(KSW_Activity_CertList activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
