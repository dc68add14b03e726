package jp.zensatec.ebireader.dialog;

import android.content.DialogInterface;

/**
 * choiceボタンを持つアラートコールバックアダプタ.
 *
 */
public interface ChoiceListener extends DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

	/**
	 * ボタン押下.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which);
}
