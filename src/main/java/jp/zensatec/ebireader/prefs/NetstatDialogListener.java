package jp.zensatec.ebireader.prefs;

import android.content.DialogInterface;
import android.util.Log;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.dialog.ChoiceListener;

/**
 * Update a server status when you click "continue" button, otherwise do
 * nothing.
 */
class NetstatDialogListener implements ChoiceListener {
	@SuppressWarnings("hiding")
	final NetstatClickListener owner;

	/**
	 * Constructor.
	 * 
	 * @param o
	 *            The owner of this listener.
	 */
	NetstatDialogListener(NetstatClickListener o) {
		owner = o;
	}

	/**
	 * Do nothing.
	 * 
	 * @param dialog
	 *            The dialog that was canceled will be passed into the method.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			if (AppConfig.debugLog)
				Log.d(owner.activity.logTag, "netstat dialog: commit clicked");
			if (owner.activity.deviceTask == null) {
				owner.activity.deviceTask = new NetstatCheckTask(
						owner.activity);
				owner.activity.deviceTask.execute(new Void[0]);
			}
		}
	}
}
