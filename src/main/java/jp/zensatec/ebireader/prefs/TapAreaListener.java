package jp.zensatec.ebireader.prefs;

import android.view.View;
import android.widget.LinearLayout;

/**
 * Set tap area preference to TAP and highlight a layout.
 */
class TapAreaListener implements View.OnClickListener {
	@SuppressWarnings("hiding")
	final PrefsAdvActivity activity;
	@SuppressWarnings("hiding")
	final LinearLayout layout;

	/**
	 * Constructor.
	 * 
	 * @param activity
	 *            Parent activity.
	 * @param layout
	 *            A layout that pass this handler.
	 */
	TapAreaListener(PrefsAdvActivity activity, LinearLayout layout) {
		this.activity = activity;
		this.layout = layout;
	}

	@Override
	public void onClick(View v) {
		activity.highlightLayout(layout);
		activity.prefsEditor.putString("tap_area", "tap");
		activity.prefsEditor.apply();
	}

}
