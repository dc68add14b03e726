/*
 * Passes the dialog's text to UrlManager.confirmExternalLink, leaving the coupon flag untouched
 * and the host activity open.
 */
package jp.zensatec.ebireader.campaign;

import android.content.DialogInterface;

import jp.zensatec.ebireader.net.UrlManager;

class OpenSiteAfterRegisterListener implements DialogInterface.OnClickListener{
	final CampaignDialogFragment dialog;
	OpenSiteAfterRegisterListener(CampaignDialogFragment dialog){
		this.dialog = dialog;
	}
	public void onClick(DialogInterface arg0, int arg1) {
		UrlManager.getInstance().confirmExternalLink(this.dialog.activity, dialog.text);
	}
}
