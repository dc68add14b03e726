/*
 * Handles the confirmation dialog that chooses the built-in storage for app data. On the positive
 * button it sets AppConfig.appDirectory under the storage path and asks the activity to check that
 * storage. An error shows a message with its code and exits through ActivityExitCallback. Success
 * saves the device name and path to preferences and then sends message 0 to the activity's
 * handler. The negative button and a cancel both show the abort message and exit.
 */
package jp.zensatec.ebireader;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import id.brivavel.ebireader.R;

import java.io.File;

import jp.zensatec.ebireader.dialog.AlertDialogs;
import jp.zensatec.ebireader.dialog.ChoiceListener;
import jp.zensatec.ebireader.prefs.AppPreferences;
import jp.zensatec.ebireader.prefs.StorageDevice;

class SaveDeviceDialogListener implements ChoiceListener {
   final ebiReaderActivity activity;

   SaveDeviceDialogListener(ebiReaderActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE; any other value does
      // nothing.
      if(which == -1) {
         String dir = StorageDevice.getStoragePath(this.activity);
         // Set before checkStorage runs, so the directory is changed even when the check then
         // fails.
         AppConfig.appDirectory = dir + File.separator + "id.brivavel";
         int err = this.activity.checkStorage(new File(dir));
         if(err != 0) {
            AlertDialogs.showErrorTextDialog(this.activity, this.activity.getString(R.string.no_external_data) + " [ " + err + " ]", new ActivityExitCallback(this.activity));
         } else {
            SharedPreferences.Editor ed = AppPreferences.getAppPreferences(this.activity).edit();
            ed.putString("current_savedevice_name", this.activity.getString(R.string.label_builtin_sdcard));
            ed.putString("current_savedevice_path", dir);
            // commit writes the preferences synchronously, before the handler is told to go on.
            ed.commit();
            this.activity.handler.sendEmptyMessage(0);
         }
      } else if(which == -2) {
         AlertDialogs.showErrorTextDialog(this.activity, this.activity.getString(R.string.savedevice_ex_abortmsg), new ActivityExitCallback(this.activity));
      }

   }

   @Override
   public void onCancel(DialogInterface dialog) {
      AlertDialogs.showErrorTextDialog(this.activity, this.activity.getString(R.string.savedevice_ex_abortmsg), new ActivityExitCallback(this.activity));
   }
}
