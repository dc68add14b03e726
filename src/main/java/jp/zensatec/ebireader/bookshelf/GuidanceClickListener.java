/*
 * Handles the next and skip buttons of the activity's guidance dialog through the activity's
 * guidance fields. Next moves the flipper on by one page. On the second-to-last page it also
 * relabels the button to start reading, and on the last page it closes the dialog the way skip
 * does. Closing stores the "no more" checkbox as skip_guidance in the default preferences,
 * dismisses the dialog and clears the activity's reference to it.
 */
package jp.zensatec.ebireader.bookshelf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.AppConfig;

class GuidanceClickListener implements View.OnClickListener {
    
    final BookshelfActivity activity;
    
    GuidanceClickListener(BookshelfActivity the) {
        super();
        activity = the;
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (AppConfig.debugLog) Log.v("BookshelfActivity", "onClick: "+id);
        // Clicks that arrive after the dialog has been closed are ignored.
        if (activity.guidanceDialog == null) {
            return;
        }
        if (id == R.id.next) {
            // The page index is read from the flipper on every click, so it always matches the
            // page on screen.
            activity.guidancePage = activity.guidanceFlipper.getDisplayedChild();
            // With guidanceCount 5, a click at index 3 relabels the button and shows index 4; the
            // next click at index 4 saves the choice and closes the dialog.
            if (activity.guidancePage == activity.guidanceCount - 2) {
                if (AppConfig.debugLog) Log.v("BookshelfActivity",
                        "viewflipper last page");
                ((TextView) v).setText(R.string.start_reading);
                activity.guidanceFlipper.showNext();
            } else if (activity.guidancePage == activity.guidanceCount - 1) {
                SharedPreferences sp = PreferenceManager
                        .getDefaultSharedPreferences(activity);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("skip_guidance",
                        activity.noMoreCheck.isChecked());
                editor.commit();
                if (activity.guidanceDialog != null) {
                    activity.guidanceDialog.dismiss();
                }
                activity.guidanceDialog = null;
            } else {
                activity.guidanceFlipper.showNext();
            }
        } else if (id == R.id.skip) {
            SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("skip_guidance",
                    activity.noMoreCheck.isChecked());
            editor.commit();
            if (activity.guidanceDialog != null) {
                activity.guidanceDialog.dismiss();
            }
            activity.guidanceDialog = null;
        }
    }
}
