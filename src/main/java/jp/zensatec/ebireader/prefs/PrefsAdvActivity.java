/*
 * Presents advanced preferences, with a custom dialog for setting tap_area to tap or flick and a
 * check that keeps the page cache setting within bounds. Clicking the tap area entry shows radio
 * buttons preset from the stored value, with listener objects wired to both the rows and the
 * buttons. highlightLayout colors a row and schedules a reset through the shared handler.
 */
package jp.zensatec.ebireader.prefs;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.net.Support;

public class PrefsAdvActivity extends PrefsBaseActivity implements Preference.OnPreferenceClickListener {

	Handler handler = new Handler();

	private final long highlightDelayMillis = 200;

	/**
	 * SDK versions below 19 get a different selection color. Removing pending callbacks first
	 * means rapid taps restart the 200 ms delay instead of queuing several resets.
	 */
	final void highlightLayout(final LinearLayout area) {
		if (Support.getSdkVersion() < 19) {
			area.setBackgroundColor(getResources().getColor(R.color.menu_selected_bg0));
		} else {
			area.setBackgroundColor(getResources().getColor(R.color.menu_selected_bg1));
		}

		handler.removeCallbacks(highlightResetTask);
		handler.postDelayed(highlightResetTask, highlightDelayMillis);
	}

	/**
	 * Built when the instance is created, so it is non-null before any highlightLayout call.
	 */
	private Runnable highlightResetTask = new DismissDialogRunnable(this);

	AlertDialog tapAreaDialog = null;

	SharedPreferences.Editor prefsEditor = null;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs_adv);
		setupTitleBar();

		final Preference tapArea = findPreference("tap_area");
		tapArea.setOnPreferenceClickListener(this);

		// This editor is created once and reused by onStart, so onCreate must run first.
		prefsEditor = AppPreferences.getAppPreferences(this).edit();
	}

	@Override
	public boolean onPreferenceClick(final Preference preference) {

		boolean done = true;
		if (preference == findPreference("tap_area")) {
			// With no stored value, tablets default to tap and other devices to flick; any stored
			// value other than tap checks the flick button.
			final String defVal = Support.isTablet(this) ? "tap" : "flick";
			final String tapAreaPref = AppPreferences.getAppPreferences(this).getString("tap_area", defVal);
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.tap_area);

			final View v = getLayoutInflater().inflate(R.layout.dialog_tap_area, null, false);
			builder.setView(v);

			final RadioButton tap = (RadioButton) v.findViewById(R.id.tap);
			final RadioButton flick = (RadioButton) v.findViewById(R.id.flick);

			final LinearLayout tapLL = (LinearLayout) v.findViewById(R.id.tapLinearLayout);
			final LinearLayout tapLL_root = (LinearLayout) v.findViewById(R.id.tapLinearLayoutRoot);
			final LinearLayout flickLL = (LinearLayout) v.findViewById(R.id.flickLinearLayout);
			final LinearLayout flickLL_root = (LinearLayout) v.findViewById(R.id.flickLinearLayoutRoot);
			builder.setNegativeButton(R.string.cancel, null);
			// The row listeners are attached after show(), once the dialog holds the inflated
			// view.
			tapAreaDialog = builder.show();
			tapLL.setOnClickListener(new TapAreaRadioListener(this, tapLL_root, tap, flick));
			flickLL.setOnClickListener(new FlickAreaRadioListener(this, flickLL_root, tap, flick));

			if ("tap".equals(tapAreaPref)) {
				tap.setChecked(true);
			} else {
				flick.setChecked(true);
			}
			tap.setOnClickListener(new TapAreaListener(this, tapLL_root));
			flick.setOnClickListener(new FlickAreaListener(this, flickLL_root));

		} else {
			done = false;
		}
		return done;
	}

	@Override
	protected void onStart() {
		super.onStart();
		final SharedPreferences pref = AppPreferences.getAppPreferences(this);
		// Clamps to the range 3 to 6: a stored 2 is rewritten as 3, a 9 as 6, and a 4 stays.
		// parseInt throws NumberFormatException if the stored string is not an integer.
		final int pageCache = Integer.parseInt(pref.getString("page_cache_prefs", "4"));

		if (pageCache < 3) {
			prefsEditor.putString("page_cache_prefs", "3");
			prefsEditor.commit();
		}

		if (6 < pageCache) {
			prefsEditor.putString("page_cache_prefs", "6");
			prefsEditor.commit();
		}
	}
}
