/*
 * Watches the SNS login page for RegisterAccount. Each finished page hides the progress dialog; a
 * URL carrying a clientToken ends login: the token is saved as sns_token, the dialog closes and a
 * RegisterAccountTask starts with loginType 2 unless one is held. An error on the OAuth2 URL shows
 * an HTTP error and clears needsReload, which otherwise lets a finished page reopen the hidden
 * dialog.
 */
package jp.zensatec.ebireader.prefs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.dialog.AlertDialogs;

class SnsLoginWebViewClient extends WebViewClient {
	SnsLoginWebViewClient(RegisterAccount account, ProgressDialog progressDialog, Dialog dialog) {
		this.account = account;
		this.progressDialog = progressDialog;
		this.dialog = dialog;
	}
	public void onPageFinished(WebView view, String url) {
		if (AppConfig.debugLog) { Log.d(account.tag, "onPageFinished: " + url); }
		super.onPageFinished(view, url);
		progressDialog.dismiss();
		// ログイン完了時のURLからclientTokenを取り出す
		if (url.startsWith("weibo://loginend?clientToken=")) {
			String token = url.substring(29);
			if (AppConfig.debugLog) { Log.d(account.tag, "clientToken received"); }
			AppPreferences.getAppPreferences(account).edit().putString("sns_token", token).commit();
			dialog.dismiss();
			if (account.loginTask == null) {
				account.loginType = 2;
				account.loginTask = new RegisterAccountTask(account);
				account.loginTask.execute();
			}
		} else if (!dialog.isShowing()){
			if (account.needsReload) {
				dialog.show();
			}
		}
	}
	public void onPageStarted(WebView view, String url,
			Bitmap favicon) {
		if (AppConfig.debugLog) { Log.d(account.tag, "onPageStarted: " + url); }
		super.onPageStarted(view, url, favicon);
	}
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		if (AppConfig.debugLog) { Log.d(account.tag, "onReceivedError: " + failingUrl); }
		if (failingUrl.startsWith(AppConfig.getOauth2Url())) {
			String s = String.format(account.getString(R.string.HTTP_status_error), -4000);
			AlertDialogs.showErrorTextDialog(account, s, null);
			account.needsReload = false;
		}
	}
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (AppConfig.debugLog) { Log.d(account.tag, "shouldOverrideUrlLoading: " + url); }
		return super.shouldOverrideUrlLoading(view, url);
	}
	final Dialog dialog;
	final ProgressDialog progressDialog;
	final RegisterAccount account;
}
