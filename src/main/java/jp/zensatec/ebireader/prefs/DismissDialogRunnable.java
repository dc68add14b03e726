/*
 * Runnable that dismisses the owning activity's tapAreaDialog when run, and does nothing if no
 * dialog is set.
 */
package jp.zensatec.ebireader.prefs;

/**
 * Dismiss intermediate dialog
 */
class DismissDialogRunnable implements Runnable {

	@SuppressWarnings("hiding")
	final PrefsAdvActivity activity;

	DismissDialogRunnable(PrefsAdvActivity a) {
		activity = a;
	}

	@Override
	public void run() {
		if (activity.tapAreaDialog != null)
			activity.tapAreaDialog.dismiss();
	}
}
