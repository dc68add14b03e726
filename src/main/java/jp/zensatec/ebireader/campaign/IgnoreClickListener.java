/*
 * Does nothing on click, so the button only closes the dialog by AlertDialog's default dismissal.
 */
package jp.zensatec.ebireader.campaign;

import android.content.DialogInterface;

class IgnoreClickListener implements DialogInterface.OnClickListener{
	final CampaignDialogFragment dialog;
	IgnoreClickListener(CampaignDialogFragment dialog){
		this.dialog = dialog;
	}
	public void onClick(DialogInterface arg0, int arg1) {
	}
}
