/*
 * Base preference activity that installs a crash handler, keeps the UI in a supported language and
 * closes on the close button. onCreate sets an uncaught-exception handler, tagged with the app
 * version, on the current thread. It then renames the log tag after the concrete subclass and
 * applies an optional test override of the screen orientation. The English fallback for the locale
 * is applied in both onCreate and onResume. setupTitleBar reads pref_title from the preference
 * screen, so it needs that screen to be set up before it is called.
 */
package jp.zensatec.ebireader.prefs;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import id.brivavel.ebireader.R;

import java.util.Locale;

import app.deviceinfo.MemoryInfo;
import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.dialog.ActionBarHelper;
import jp.zensatec.ebireader.ebiReaderApp;
import jp.zensatec.ebireader.net.ExceptionCatcher;

/**
 * Default event handler for preferences activity.
 */
public class PrefsBaseActivity extends PreferenceActivity implements
		View.OnClickListener {
	protected String logTag = "PreferenceActivityBase";

	protected void setupTitleBar() {
		PreferenceScreen screen = getPreferenceScreen();
		// The content view is replaced with prefs_main. The back button gets pref_title's title
		// only when that preference exists.
		setContentView(R.layout.prefs_main);
		ActionBarHelper abh = new ActionBarHelper();
		Preference pref = screen.findPreference("pref_title");
		if (pref != null)
			abh.setupBackButton(this, pref.getTitle().toString());
	}

	@Override
	public void onClick(View arg0) {
		// Only the close view finishes the activity. Any other view id is ignored.
		switch (arg0.getId()) {
		case R.id.close:
			this.finish();
			break;
		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		final String version = ((ebiReaderApp) getApplication())
				.getVersionName();
		// The handler is installed before super.onCreate, so exceptions thrown on this thread
		// later in setup also reach it, with the version string.
		Thread.currentThread().setUncaughtExceptionHandler(
				new ExceptionCatcher("Version: " + version,
						getApplicationContext()));

		super.onCreate(savedInstanceState);
		// detect concrete class name
		logTag = getClass().getSimpleName();
		if (AppConfig.debugLog)
			Log.i(logTag, "=====  " + logTag + " onCreate =====");
		if (AppConfig.debugLog)
			Log.v(logTag, MemoryInfo.getMemoryInfo());
		// Test code : Force orientation to landscape or portrait
		String forceOrientation = AppConfig.getOverride("test.force.orientation");
		// The override comes from AppConfig. Any value other than "landscape" or "portrait" leaves
		// the orientation unchanged.
		if (forceOrientation != null) {
			if ("landscape".equals(forceOrientation)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else if ("portrait".equals(forceOrientation)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
		// Force default locale to English unless it is Japanese, Indonesian or
		// Chinese.
		Locale defaultLocale = Locale.getDefault();
		// "in" is Java's language code for Indonesian. Locale.setDefault alone does not change
		// resources already loaded, so a copy of the current Configuration is given the English
		// locale and pushed into Resources.
		if (!defaultLocale.getLanguage().equals("ja")
				&& !defaultLocale.getLanguage().equals("in")
				&& !defaultLocale.getLanguage().equals("zh")) {
			Locale.setDefault(Locale.ENGLISH);
			Resources resources = getResources();
			Configuration config = new Configuration(resources.getConfiguration());
			config.locale = Locale.ENGLISH;
			resources.updateConfiguration(config, (DisplayMetrics) null);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (AppConfig.debugLog)
			Log.d(logTag, MemoryInfo.getMemoryInfo());
		if (AppConfig.debugLog)
			Log.i(logTag, "=====  " + logTag + " onDestroy =====");
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (AppConfig.debugLog)
			Log.i(logTag, "===> onPause");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (AppConfig.debugLog)
			Log.i(logTag, "===> onResume");
		// Force default locale to English unless it is Japanese, Indonesian or
		// Chinese.
		Locale defaultLocale = Locale.getDefault();
		// This is the same check as in onCreate, run again on every resume so that English is
		// applied again whenever the activity comes back.
		if (!defaultLocale.getLanguage().equals("ja")
				&& !defaultLocale.getLanguage().equals("in")
				&& !defaultLocale.getLanguage().equals("zh")) {
			Locale.setDefault(Locale.ENGLISH);
			Resources resources = getResources();
			Configuration config = new Configuration(resources.getConfiguration());
			config.locale = Locale.ENGLISH;
			resources.updateConfiguration(config, (DisplayMetrics) null);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (AppConfig.debugLog)
			Log.i(logTag, "===> onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (AppConfig.debugLog)
			Log.i(logTag, "===> onStop");
	}

}
