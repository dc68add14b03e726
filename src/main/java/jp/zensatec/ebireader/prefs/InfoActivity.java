/*
 * Displays a support and information preference screen. The app version appears as a summary, and
 * a support entry opens a shop link through UrlManager.
 */
package jp.zensatec.ebireader.prefs;

import android.os.Bundle;
import android.preference.Preference;
import android.util.Log;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.dialog.ActionBarHelper;
import jp.zensatec.ebireader.ebiReaderApp;
import jp.zensatec.ebireader.net.UrlManager;

public class InfoActivity extends PrefsBaseActivity implements Preference.OnPreferenceClickListener {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.info);
		setupTitleBar();

		final Preference version = findPreference("app_version");
		version.setOnPreferenceClickListener(this);

		final Preference support = findPreference("info_support");
		support.setOnPreferenceClickListener(this);

		final ActionBarHelper actionbar = new ActionBarHelper();
		actionbar.setTitle(this, R.string.support);
	}

	@Override
	public boolean onPreferenceClick(final Preference preference) {
		// Returning false for the version entry or any unknown key leaves the click to default
		// preference handling; only the support entry is consumed.
		boolean done = true;
		final String key = preference.getKey();
		if (AppConfig.debugLog) Log.d(logTag, "onPreferenceClick: " + key);
		if ("app_version".equals(key)) {
			done = false;
		} else if ("info_support".equals(key)) {
			// The shop URL gets a fixed jump query parameter and is handed to UrlManager's
			// confirmExternalLink.
			UrlManager.getInstance().confirmExternalLink(this, AppConfig.getShopUrl() + "?jump=6002");
		} else {
			done = false;
		}

		return done;
	}

	@Override
	protected void onStart() {
		super.onStart();
		final ebiReaderApp app = (ebiReaderApp) getApplication();
		final String appVersion = app.getVersionName();
		// If the app reports no version name, the summary from the XML stays.
		if (appVersion != null) findPreference("app_version").setSummary(appVersion);
	}
}
