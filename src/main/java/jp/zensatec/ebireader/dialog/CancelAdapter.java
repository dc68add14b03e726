/*
 * Reports a dialog cancel as onResult(false) and ignores a null callback;
 * showAlertWithTitleCallback installs it.
 */
package jp.zensatec.ebireader.dialog;

import android.content.DialogInterface;

/**
 * アラートキャンセルコールバックアダプタ.
 *
 */
final class CancelAdapter implements DialogInterface.OnCancelListener {
	final BooleanCallback callback;

	CancelAdapter(BooleanCallback callback) {
		super();
		this.callback = callback;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (callback != null) {
			callback.onResult(false);
		}
	}
}
