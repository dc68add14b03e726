package jp.zensatec.ebireader.prefs;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * If a tap area radio button was clicked, highlight layout and set preferences.
 */
class TapAreaRadioListener implements View.OnClickListener {
	@SuppressWarnings("hiding")
	final PrefsAdvActivity activity;
	@SuppressWarnings("hiding")
	final LinearLayout layout;
	@SuppressWarnings("hiding")
	final RadioButton tapButton;
	@SuppressWarnings("hiding")
	final RadioButton flickButton;

	/**
	 * Constructor..
	 * 
	 * @param activity
	 *            Parent activity.
	 * @param layout
	 *            A layout that pass this handler.
	 * @param tapButton
	 *            Radio button for [tap].
	 * @param flickButton
	 *            Radio button for [flick].
	 */
	TapAreaRadioListener(PrefsAdvActivity activity, LinearLayout layout,
			RadioButton tapButton, RadioButton flickButton) {
		this.activity = activity;
		this.layout = layout;
		this.tapButton = tapButton;
		this.flickButton = flickButton;
	}

	@Override
	public void onClick(View v) {
		activity.highlightLayout(layout);
		tapButton.setChecked(true);
		flickButton.setChecked(false);
		activity.prefsEditor.putString("tap_area", "tap");
		activity.prefsEditor.apply();
	}

}
