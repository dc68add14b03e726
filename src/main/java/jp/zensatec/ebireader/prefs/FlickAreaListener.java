package jp.zensatec.ebireader.prefs;

import android.view.View;
import android.widget.LinearLayout;

/**
 * Highlight a clicked layout, and set preference to indicate the user selected
 * a flick area.
 */
class FlickAreaListener implements View.OnClickListener {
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
	FlickAreaListener(PrefsAdvActivity activity, LinearLayout layout) {
		this.activity = activity;
		this.layout = layout;
	}

	@Override
	public void onClick(View v) {
		activity.highlightLayout(layout);
		activity.prefsEditor.putString("tap_area", "flick");
		activity.prefsEditor.apply();
	}

}
