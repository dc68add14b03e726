package jp.zensatec.ebireader.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import jp.zensatec.ebireader.net.Support;

/**
 * Get preferences of this application in correct mode.
 */
public class AppPreferences {

	/**
	 * Return application preference object with appropriate mode.
	 * 
	 * @param context
	 *            Current context.
	 * @return Applications preference.
	 */
	public static SharedPreferences getAppPreferences(Context context) {
		int mode = Context.MODE_PRIVATE;
		// From API level 11 on, the preference file is opened in multi-process
		// mode.
		if (Support.getSdkVersion() >= 11) {
			mode |= Context.MODE_MULTI_PROCESS;
		}
		return context.getSharedPreferences("id.brivavel.ebireader_preferences", mode);
	}

}
