/*
 * Marks the coupon used in preferences, committed first, then passes the dialog's text and host
 * activity to UrlManager.confirmExternalLink.
 */
package jp.zensatec.ebireader.campaign;

import android.content.DialogInterface;

import jp.zensatec.ebireader.net.UrlManager;

class OpenCampaignSiteListener implements DialogInterface.OnClickListener{
	final CampaignDialogFragment dialog;
	OpenCampaignSiteListener(CampaignDialogFragment dialog){
		this.dialog = dialog;
	}
	public void onClick(DialogInterface arg0, int arg1) {
		CampaignUtil.markCouponUsed(this.dialog.activity);
		UrlManager.getInstance().confirmExternalLink(this.dialog.activity, dialog.text);
	}
}
