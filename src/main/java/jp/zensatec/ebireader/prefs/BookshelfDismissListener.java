/*
 * Drops the owning activity's clearCacheDialog reference once that dialog is dismissed, so the
 * field no longer points at a closed dialog.
 */
package jp.zensatec.ebireader.prefs;

import android.content.DialogInterface;

class BookshelfDismissListener implements DialogInterface.OnDismissListener {
	@SuppressWarnings("hiding")
	final PrefsBookshelfActivity activity;

	BookshelfDismissListener(PrefsBookshelfActivity o) {
		activity = o;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		activity.clearCacheDialog = null;
	}
}
