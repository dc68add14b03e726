/*
 * Reports a dialog cancel as onResult(false) and does nothing when the callback is null;
 * showAlertWithCallback installs it.
 */
package jp.zensatec.ebireader.dialog;

import android.content.DialogInterface;

/**
 * アラートキャンセルコールバックアダプタ.
 *
 */
final class ConfirmCancelAdapter implements DialogInterface.OnCancelListener {
	final BooleanCallback callback;

	ConfirmCancelAdapter(BooleanCallback callback) {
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
