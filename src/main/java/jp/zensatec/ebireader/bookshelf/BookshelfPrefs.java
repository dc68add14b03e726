/*
 * Static accessors for three bookshelf settings kept in the app's shared preferences: the view
 * mode string (default "scroop"), series mode and offline mode (both default false). Each setter
 * commits synchronously, so a loader that reads the setting straight afterwards sees the new
 * value. setOfflineMode returns the value it was given.
 */
package jp.zensatec.ebireader.bookshelf;

import android.content.Context;
import android.content.SharedPreferences;

import jp.zensatec.ebireader.prefs.AppPreferences;

public class BookshelfPrefs {

	public static String getViewMode(BookshelfActivity activity) {
		SharedPreferences prefs = AppPreferences.getAppPreferences(activity);
		String mode = prefs.getString("bookshelf_view_mode", "scroop");
		// Persistent if not yet
		if (!prefs.contains("bookshelf_view_mode")) {
			prefs.edit().putString("bookshelf_view_mode", mode).commit();
		}
		return mode;
	}

	public static void setViewMode(Context context, String mode) {
		SharedPreferences prefs = AppPreferences.getAppPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("bookshelf_view_mode", mode);
		editor.commit();
	}

	public static void setSeriesMode(Context context, boolean mode) {
		SharedPreferences prefs = AppPreferences.getAppPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("bookshelf_series_mode", mode);
		editor.commit();
	}

	public static boolean isSeriesMode(Context context) {
		SharedPreferences prefs = AppPreferences.getAppPreferences(context);
		boolean mode = prefs.getBoolean("bookshelf_series_mode", false);
		return mode;
	}

	public static boolean isOfflineMode(Context context) {
		SharedPreferences prefs = AppPreferences.getAppPreferences(context);
		boolean mode = prefs.getBoolean("bookshelf_offline_mode", false);
		return mode;
	}

	public static boolean setOfflineMode(Context context, boolean mode) {
		SharedPreferences prefs = AppPreferences.getAppPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("bookshelf_offline_mode", mode);
		editor.commit();
		return mode;
	}
}
