/*
 * Marks the coupon used, then finishes the host activity with RESULT_OK; the flag is committed
 * before the activity ends.
 */
package jp.zensatec.ebireader.campaign;

import android.app.Activity;
import android.content.DialogInterface;

class UseReaderListener implements DialogInterface.OnClickListener{
	final CampaignDialogFragment dialog;
	UseReaderListener(CampaignDialogFragment dialog){
		this.dialog = dialog;
	}
	public void onClick(DialogInterface arg0, int arg1) {
		CampaignUtil.markCouponUsed(this.dialog.activity);
		this.dialog.activity.setResult(Activity.RESULT_OK);
		dialog.activity.finish();
	}
}
