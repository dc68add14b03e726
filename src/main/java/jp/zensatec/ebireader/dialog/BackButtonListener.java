/*
 * Turns a click on the action bar back button into a Back key press, sending key down and then key
 * up to the activity held by ActionBarHelper.
 */
package jp.zensatec.ebireader.dialog;

import android.view.KeyEvent;
import android.view.View;

class BackButtonListener implements View.OnClickListener {
	final ActionBarHelper helper;

	BackButtonListener(ActionBarHelper helper) {
		super();
		this.helper = helper;
	}
	public void onClick(View v) {
		this.helper.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		this.helper.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
