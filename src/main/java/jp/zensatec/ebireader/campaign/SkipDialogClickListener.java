/*
 * Handles the skip button of the campaign launch dialog. When the dialog's checkbox is ticked, it
 * saves the current time in whole seconds through CampaignUtil. It then finishes the campaign
 * activity either way.
 */
package jp.zensatec.ebireader.campaign;

import android.content.DialogInterface;

class SkipDialogClickListener implements DialogInterface.OnClickListener {
	final CampaignActivity activity;

	SkipDialogClickListener(CampaignActivity activity) {
		this.activity = activity;
	}


	/**
	 * 「クーポンここまで」ボタンを押したときの処理
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {

		// チェックボックスがオンの時は、現在時刻を記録
		if(activity.skipCheckBox != null && activity.skipCheckBox.isChecked()) {
			long now = System.currentTimeMillis() / 1000; // ミリ秒単位をUNIX秒単位に

			CampaignUtil.saveSkipCouponTime(activity, now);
		}

		activity.finish();  // アクティビティを終了
	}

}
