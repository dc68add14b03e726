/*
 * Saves a checkbox's new state straight into the app preferences, with the String held in the
 * button's tag as the preference key.
 */
package jp.zensatec.ebireader.bookshelf;

import android.util.Log;
import android.widget.CompoundButton;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.prefs.AppPreferences;

class FilterCheckListener implements CompoundButton.OnCheckedChangeListener {
	private final FolderListFragment fragment;

	FilterCheckListener(FolderListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		Object tag = button.getTag();
		// A button without a String tag has no key to save under, so the change is dropped.
		if (tag == null  ||  ! (tag instanceof String)) {
			return;
		}
		String key = (String) tag;
		if (AppConfig.debugLog) {
			Log.d("FolderList", "FilterCheckListener: " + key + " " + checked);
		}
		// commit() writes synchronously, so the value is stored before this callback returns.
		AppPreferences.getAppPreferences(fragment.activity).edit().putBoolean(key, checked).commit();
	}
}
