/*
 * Dialog button handler that removes the selected certificate through the store singleton, then
 * refreshes the list activity.
 */
package app.ksw.widget;

import android.content.DialogInterface;

import app.certstore.CertificateStore;

import kr.go.cyvera.g4k.mconsul.ksw.activity.KSW_Activity_CertList;

/** "확인" of the delete dialog: deletes the chosen certificate and reloads the list (still in delete mode). */
public final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    public final KSW_Activity_CertList activity;

    public DeleteConfirmListener(KSW_Activity_CertList activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CertificateStore.getInstance(activity).deleteEntry(activity.selectedCert);
        // Reloading must come after deleteEntry, or the removed certificate would still be listed.
        activity.loadCerts();
        activity.updateMode(activity.mode);
    }
}
