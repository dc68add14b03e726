/*
 * Requests the listed permissions with request code 1001 when the callback fires, whatever value
 * it receives.
 */
package jp.zensatec.ebireader;

import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;

import jp.zensatec.ebireader.dialog.BooleanCallback;

class PermissionRequestCallback implements BooleanCallback {
   final ebiReaderActivity activity;
   final ArrayList permissionList;

   PermissionRequestCallback(ebiReaderActivity activity, ArrayList list) {
      this.activity = activity;
      this.permissionList = list;
   }

   @Override
   public void onResult(boolean value) {
      // The list must hold only Strings, or the array conversion fails.
      ActivityCompat.requestPermissions(this.activity, (String[])this.permissionList.toArray(new String[this.permissionList.size()]), 1001);
   }
}
