/*
 * Clears the activity's dialog reference when a dialog is dismissed, so it does not keep pointing
 * at a closed dialog.
 */
package jp.zensatec.ebireader.prefs;

import android.content.DialogInterface;

class ResetTitleOnDismissListener implements DialogInterface.OnDismissListener {
    final PrefsMainActivity activity;

    ResetTitleOnDismissListener(PrefsMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.dialog = null;
    }
}
