package jp.zensatec.ebireader.prefs;

import android.content.DialogInterface;

/**
 * Forget the dialog object.
 */
class NetstatDismissListener implements DialogInterface.OnDismissListener {
	@SuppressWarnings("hiding")
	final NetstatClickListener owner;

	/**
	 * Constructor.
	 * 
	 * @param o
	 *            The owner of this listener.
	 */
	NetstatDismissListener(NetstatClickListener o) {
		owner = o;
	}

	/**
	 * Remove a dialog object since the dialog will be invisible.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		owner.activity.loginDialog = null;
	}
}
