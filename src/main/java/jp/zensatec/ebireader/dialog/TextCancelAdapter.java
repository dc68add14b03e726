/*
 * Reports a dialog cancel as onResult(false) and ignores a null callback;
 * showAlertWithMessageCallback installs it.
 */
package jp.zensatec.ebireader.dialog;

import android.content.DialogInterface;

/**
 * アラートキャンセルコールバックアダプタ.
 *
 */
final class TextCancelAdapter implements DialogInterface.OnCancelListener {
	final BooleanCallback callback;

	TextCancelAdapter(BooleanCallback callback) {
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
