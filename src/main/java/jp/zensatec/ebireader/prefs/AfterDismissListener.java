/*
 * Reacts to a dialog being dismissed: a running copy that is paused brings up the post dialog, a
 * running copy that is not paused gets its done flag set, and copyProgressDialog is cleared.
 */
package jp.zensatec.ebireader.prefs;

import android.content.DialogInterface;

import jp.zensatec.ebireader.dialog.AlertDialogs;

class AfterDismissListener implements DialogInterface.OnDismissListener {
    final PrefsMainActivity activity;
    
    AfterDismissListener(PrefsMainActivity activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (activity.copyState != null && activity.copyState.running) {
            if (activity.copyState.paused) {
                activity.showChangeSaveDevicePostDialog();
            }
            else {
                activity.copyState.done = true;
            }
        }
        activity.copyProgressDialog = null;
        // copyProgress is passed as the message resource id, so any nonzero value is reported as
        // an error once the dialog has gone.
        if (activity.copyProgress != 0) {
            AlertDialogs.showErrorDialog(activity, activity.copyProgress, null);
        }
    }
}
