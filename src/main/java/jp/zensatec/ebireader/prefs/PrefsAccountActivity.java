/*
 * Shows account-related preferences. onStart fills the account and device summaries from stored
 * settings, falling back to string resources, and starts one TrunkCheckTask per activity instance.
 * The network status entry gets its own click listener, and any login dialog is dismissed on
 * pause.
 */
package jp.zensatec.ebireader.prefs;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.BaseAsyncTask;
import jp.zensatec.ebireader.db.EBookSettingsDao;
import jp.zensatec.ebireader.db.EBookSettingsRecord;

public class PrefsAccountActivity extends PrefsBaseActivity implements View.OnClickListener {

	BaseAsyncTask accountLoadTask, deviceTask;

	AlertDialog loginDialog = null;

	@Override
	public void onClick(final View v) {
		// Every view that reports a click here closes the screen, whatever its id.
		finish();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs_account);
		setupTitleBar();

		final Preference ppk = findPreference("network_status");
		ppk.setOnPreferenceClickListener(new NetstatClickListener(this));
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (loginDialog != null) {
			try {
				// Dismiss errors are swallowed and only printed when debug logging is on, so the
				// pause goes ahead either way.
				loginDialog.dismiss();
			} catch (final Exception e) {
				if (AppConfig.debugLog) e.printStackTrace();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		final String DEFAULT_ACCOUNT = getString(R.string.summary_trunk_login_parameter);
		final EBookSettingsRecord st = EBookSettingsDao.getSettings(this);
		// A null settings record or an empty account keeps the default summary text.
		String account = DEFAULT_ACCOUNT;
		if (st != null) {
			if (st.account != null && st.account.length() > 0) {
				account = st.account;
			}
		}
		findPreference("register_account").setSummary(account);

		final Activity a = this;
		String deviceName = AppPreferences.getAppPreferences(a).getString("my_device", null);
		if (deviceName == null || deviceName.length() == 0) {
			deviceName = getString(R.string.summary_device_entry);
		}
		findPreference("register_device").setSummary(deviceName);

		// The task starts once per instance; later onStart calls find the field set and start
		// nothing new.
		if (accountLoadTask == null) {
			accountLoadTask = new TrunkCheckTask(this);
			accountLoadTask.execute(new Void[0]);
		}
	}
}
