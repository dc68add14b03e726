/*
 * Click handler with an empty body: the button only closes the dialog by AlertDialog's default
 * dismissal.
 */
package jp.zensatec.ebireader.campaign;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnClickListener{
	final CampaignDialogFragment dialog;
	CancelListener(CampaignDialogFragment dialog){
		this.dialog = dialog;
	}
	public void onClick(DialogInterface arg0, int arg1) {
	}
}
