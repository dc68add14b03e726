/*
 * Sets copyState.done on a running copy when a dialog button is clicked, the same flag
 * AfterDismissListener sets when a dialog closes while the copy is not paused; with no running
 * copy it does nothing.
 */
package jp.zensatec.ebireader.prefs;

import android.content.DialogInterface;

class SetFlagOnClickListener implements DialogInterface.OnClickListener {
    final PrefsMainActivity activity;

    SetFlagOnClickListener(PrefsMainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (activity.copyState != null && activity.copyState.running) {
            activity.copyState.done = true;
        }
    }
}
