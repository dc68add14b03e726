/*
 * Dialog button handler that closes the ShopActivity it was built with and then dismisses the
 * dialog; ShopActivity uses it for the OK button of the login-failed alert.
 */
package jp.zensatec.ebireader.shop;

import android.content.DialogInterface;

class FinishOnClickListener implements DialogInterface.OnClickListener {
	final ShopActivity activity;

	FinishOnClickListener(ShopActivity shopActivity) {
		this.activity = shopActivity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
		dialog.dismiss();
	}
	
}
