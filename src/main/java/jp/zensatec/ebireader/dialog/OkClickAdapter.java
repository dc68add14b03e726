/*
 * Reports any button click as onResult(true) and skips a null callback; showAlertWithTitleCallback
 * attaches it to OK.
 */
package jp.zensatec.ebireader.dialog;

import android.content.DialogInterface;

/**
 * アラートOK押下コールバックアダプタ.
 *
 */
final class OkClickAdapter implements DialogInterface.OnClickListener {
	final BooleanCallback callback;

	OkClickAdapter(BooleanCallback callback) {
		super();
		this.callback = callback;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (callback != null) {
			callback.onResult(true);
		}
	}
}
