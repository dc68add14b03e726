/*
 * Shows bookshelf preferences with a clear-cache entry that asks for confirmation in a dialog. It
 * also hides the view mode option on SDK versions below 11.
 */
package jp.zensatec.ebireader.prefs;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.Preference;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.dialog.AlertDialogs;
import jp.zensatec.ebireader.net.Support;

public class PrefsBookshelfActivity
extends PrefsBaseActivity
implements Preference.OnPreferenceClickListener {

	AlertDialog clearCacheDialog;

	private Preference clearCachePreference;

	private void showClearCacheDialog() {
		// The dialog is kept in a field and given a dismiss listener that receives this activity.
		clearCacheDialog = AlertDialogs.showConfirmDialog(this, R.drawable.ic_action_info,
				R.string.clear_cache, R.string.confirm_clear_cache,
				new ClearCacheDialogListener(this));
		clearCacheDialog.setOnDismissListener(new BookshelfDismissListener(this));
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs_bookshelf);
		setupTitleBar();

		clearCachePreference = findPreference("clear_cache");
		clearCachePreference.setOnPreferenceClickListener(this);
	}

	@Override
	public boolean onPreferenceClick(final Preference pref) {
		boolean done = true;

		// Compared by identity with the preference stored in onCreate rather than by key.
		if (pref == clearCachePreference) {
			showClearCacheDialog();
		} else {
			done = false;
		}

		return done;
	}

	@Override
	protected void onResume() {
		super.onResume();
		final int sdkVersion = Support.getSdkVersion();
		if (sdkVersion < 11) {
			final Preference pref = findPreference("bookshelf_view_mode");

			// After the first removal, findPreference returns null on later resumes, so this check
			// avoids removing the option a second time.
			if (pref != null) {
				getPreferenceScreen().removePreference(pref);
			}
		}
	}
}
