/*
 * Handles the answer to a save-device dialog. A positive answer with no books to copy, or a
 * negative answer, makes otherSaveDevice current and refreshes the preference summary. A positive
 * answer with books to copy checks free space and either starts the copy or reports too little
 * space. Cancel does nothing.
 */
package jp.zensatec.ebireader.prefs;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.BaseAdapter;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.dialog.AlertDialogs;
import jp.zensatec.ebireader.dialog.ChoiceListener;

class SaveDeviceDialogListener implements ChoiceListener {
    final PrefsMainActivity activity;
    
    SaveDeviceDialogListener(PrefsMainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Do nothing
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        boolean newSaveDevice = false;
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (activity.copyState == null || activity.copyState.books.isEmpty()) {
                newSaveDevice = true;
            }
            else {
                // The copy needs 10% headroom, and the long arithmetic avoids int overflow:
                // 1,000,000 bytes of books need more than 1,100,000 usable bytes, so 1,050,000
                // shows the error.
                if (activity.copyState.totalBytes * 11L / 10L > activity.otherSaveDevice.getUsableSpace()) {
                    AlertDialogs.showErrorDialog(activity, R.string.savedevice_capanotenough, null);
                }
                else {
                    activity.startSaveDeviceCopy();
                }
            }
        }
        // After a copy is started, newSaveDevice stays false, so a positive answer does not switch
        // the current device here.
        if (newSaveDevice || which == DialogInterface.BUTTON_NEGATIVE) {
            try {
                // The marker file is fetched before saveAsCurrent, and any exception from either
                // call shows the mkdir error.
                activity.otherSaveDevice.getMarkerFile();
                activity.otherSaveDevice.saveAsCurrent();
                final SharedPreferences prefs = AppPreferences.getAppPreferences(activity);
                // Refreshes the summary from the preferences written by saveAsCurrent.
                activity.selectSaveDevicePreference.setSummary(prefs.getString("current_savedevice_name", null));
                // Notifying the root adapter makes the preference list redraw the new summary.
                BaseAdapter adapter = (BaseAdapter)activity.getPreferenceScreen().getRootAdapter();
                adapter.notifyDataSetChanged();
            }
            catch (Exception e) {
                if (AppConfig.debugLog) e.printStackTrace();
                AlertDialogs.showErrorDialog(activity, R.string.savedevice_mkdirerror, null);
            }
        }
    }
}
