/*
 * Attached to the block dialog by ShopWebViewClient.onPageStarted; dismissing that dialog clears
 * pageBlocked so later page starts are checked again.
 */
package jp.zensatec.ebireader.shop;

import android.content.DialogInterface;

/**
 * Set WebViewClient.pageBlocked false.
 *
 */
class WebViewBlockResetListener implements DialogInterface.OnDismissListener {
	final ShopWebViewClient client;

	WebViewBlockResetListener(ShopWebViewClient shopWebViewClient) {
		client = shopWebViewClient;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		client.pageBlocked = false;
	}
}
