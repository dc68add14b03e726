/*
 * Sets RESULT_OK on the fragment's host activity and finishes it, the same effect as the close
 * listener.
 */
package jp.zensatec.ebireader.campaign;

import android.app.Activity;
import android.content.DialogInterface;

class FinishActivityListener implements DialogInterface.OnClickListener{
	final CampaignDialogFragment dialog;
	FinishActivityListener(CampaignDialogFragment dialog){
		this.dialog = dialog;
	}
	public void onClick(DialogInterface arg0, int arg1) {
		this.dialog.activity.setResult(Activity.RESULT_OK);
		dialog.activity.finish();
	}
}
