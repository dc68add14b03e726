/*
 * Handler with an empty body: pressing the button only closes the dialog through AlertDialog's
 * default behaviour.
 */
package jp.zensatec.ebireader.campaign;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener{
	final CampaignDialogFragment dialog;
	DismissListener(CampaignDialogFragment dialog){
		this.dialog = dialog;
	}
	public void onClick(DialogInterface arg0, int arg1) {
	}
}
