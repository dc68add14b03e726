/*
 * Applies the "rotate_lock" preference to one activity's requested orientation, so it has to be
 * called for each activity that should follow the setting.
 */
package jp.zensatec.ebireader.net;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.Log;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.prefs.AppPreferences;

public final class DeviceFunction {

	public static void applyRotationLock(
			Activity activity) {
		SharedPreferences prefs = AppPreferences.getAppPreferences(activity);
		boolean lock = prefs.getBoolean("rotate_lock", false);
		if (AppConfig.debugLog) Log.d("DeviceFunction", "lock=" + lock);
		if (lock) {
			Configuration config = activity.getResources().getConfiguration();
			// Locking keeps the current orientation in its sensor form, so a landscape screen can
			// still flip 180 degrees; an undefined or square orientation leaves the request as it
			// was.
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
		} else {
			// Unlocked clears any earlier lock so the system picks the orientation again.
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

}
