/*
 * Runs the login request off the main thread and handles the reply on it. onPreExecute shows a
 * non-cancelable progress dialog, and requestLogin hashes the password and calls
 * CampaignHttpClient.connectCoupon with the environment ID and extension number. On success,
 * handleLoginResponse saves the email and hands the response to startDeviceLoginRequest, leaving
 * the progress dialog up. On failure it shows an error dialog, or finishes with result 2 on an
 * exception.
 */
package jp.zensatec.ebireader.campaign;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Locale;

import lib.shared.util.crypto.CryptoUtils;
import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.BookRegistry;
import jp.zensatec.ebireader.download.CampaignHttpClient;
import jp.zensatec.ebireader.download.DownloadException;
import jp.zensatec.ebireader.net.Support;

class LoginTask extends AsyncTask<String, Void, String> {
	final LoginActivity activity;
	private DownloadException apiError;
	private Activity activity2 = null;
	/**
	 * Set on the background thread and read in handleLoginResponse after onPostExecute.
	 */
	private String email;
	
	/**
	 * ログインAPI通信タスク
	 * @param loginActivity 背景アクティビティ・プログレスダイアログ管理
	 */
	public LoginTask(LoginActivity loginActivity, Activity activity2){
		this.activity = loginActivity;
		this.activity2 = activity2;
	}
	@Override
	protected String doInBackground(String... arg0){
		return requestLogin(arg0);
	}
	
	/**
	 * args must hold url, email and password in that order.
	 */
	protected String requestLogin(String... args){
		String url = args[0];
		email = args[1];
		String password = args[2];
		
		try {
			int extensionNumber = Support.getExtensionNumber(Support.getPackageVersion(activity2));
			String id = BookRegistry.getEnvId(activity2);
			
			// Lowercasing with Locale.US keeps the result independent of the device locale, so
			// "Secret" and "secret" send the same hash.
			String hashedPass = CryptoUtils.hash(password.toLowerCase(Locale.US), "SHA");
			CampaignHttpClient client = new CampaignHttpClient(activity2, AppConfig.verboseNet);
			String response = client.connectCoupon(url, "login", email, hashedPass, id, extensionNumber);
			return response;
		} catch (DownloadException e) {
			if(AppConfig.debugLog)e.printStackTrace();
			this.apiError = e;
		} catch (Exception e) {
			if(AppConfig.debugLog)e.printStackTrace();
		}
		return null;
	}
	
	protected void handleLoginResponse(String response) {
		try {
			if(AppConfig.debugLog)Log.d(activity.tag, "[connect]Response:" + response);
			// Error codes 1003 and 1004 show the not-a-user dialog; any other code shows type 11
			// with the code and exception message. A null response without apiError shows no
			// dialog and only dismisses the progress dialog.
			if(response == null && this.apiError != null){
				//APIエラーのとき
				if(this.apiError.errorCode == 1003 || this.apiError.errorCode == 1004){
					//ユーザーログイン不正のとき
					//不正エラーダイアログ
					CampaignDialogFragment dlg = new CampaignDialogFragment(4, activity2);
					dlg.show(activity2.getFragmentManager(), String.valueOf(4));
				}else{
					//エラーメッセージダイアログ表示
					CampaignDialogFragment dlg = new CampaignDialogFragment(activity2, Integer.toString(this.apiError.errorCode), this.apiError.getMessage());
					dlg.show(activity2.getFragmentManager(), String.valueOf(11));
				}
			}else if(response != null){
				//コンテンツAPIに進む→クーポンAPIを起動
				//email保持
				CampaignUtil.saveLoginEmail(activity2, email);
				//アプリにlogin/validateアクセス
				activity.startDeviceLoginRequest(email, response);
				// Returning here skips the dismissal below, so the progress dialog stays up during
				// the device login request.
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			//閉じる
			this.activity2.setResult(2);
			this.activity2.finish();
			return;
		}
		if(activity.progressDialog != null && activity.progressDialog.isShowing()){
			activity.progressDialog.dismiss();
			activity.progressDialog = null;
		}
	}
	
	@Override
	protected void onCancelled() {
		if(activity.progressDialog != null && activity.progressDialog.isShowing()){
			activity.progressDialog.dismiss();
			activity.progressDialog = null;
		}
	}
	
	@Override
	protected void onPostExecute(String result) {
		handleLoginResponse(result);
	}
	
	/**
	 * Runs on the main thread before doInBackground; CouponFetchTask later dismisses the same
	 * progressDialog field.
	 */
	@Override
	protected void onPreExecute() {
		activity.progressDialog = new ProgressDialog(activity2);
		activity.progressDialog.setCancelable(false);
		activity.progressDialog.show();
	}
}
