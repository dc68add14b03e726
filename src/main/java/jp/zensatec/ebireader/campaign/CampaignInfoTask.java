/*
 * Sends the campaign-status request, using the id from the parsed base URLs plus the activity's
 * device id and app version. On the UI thread it stores the returned campaign id in the activity
 * and loads the returned URL into the campaign WebView. A CampaignApiException shows dialog 8 and
 * keeps the screen open. A null reply or any other exception finishes the host with
 * RESULT_CANCELED.
 */
package jp.zensatec.ebireader.campaign;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.AppConfig;

/**
 * キャンペーン情報取得を行うAsyncTaskクラス
 */
class CampaignInfoTask extends AsyncTask<Object, String, Object> {

	final CampaignActivity activity;

	/** 呼び出し元Activityのインスタンス */
	private Activity hostActivity = null;


	/**
	 * コンストラクト
	 * @param activity	キャンペーン画面
	 * @param activity2	呼び出し元Activity
	 */
	public CampaignInfoTask(CampaignActivity activity, Activity activity2) {
		super();
		this.activity = activity;
		this.hostActivity = activity2;
	}


	/**
	 * キャンペーン確認リクエストをサーバーに送信する
	 * @param params １つ目：リクエスト先ID
	 * @return APIレスポンス
	 */
	protected String requestCampaign(String... params) {
		// The only parameter is urlInfo.getId(), passed in by BaseUrlLoadTask.
		String id = params[0];
		return CampaignActivity.requestCampaignStatus(hostActivity, id, activity.deviceId, activity.appVersion);
	}


	/**
	 * キャンペーン確認リクエストの実行結果を処理する
	 * @param result  APIレスポンス
	 */
	protected void handleCampaignResult(String result) {
		try {
			// APIの実行に失敗した場合
			if(result == null) {
				hostActivity.setResult(Activity.RESULT_CANCELED);
				hostActivity.finish();
				return;
			}
			if(AppConfig.debugLog) {
				Log.d("CampaignActivity", "[Campaign API]Response:"+result);
			}

			//ステータス情報等の格納、パース
			String[] parseResult = CampaignActivity.parseCampaignResponse(result);
			// Stored before the page loads so the login button can forward it to LoginActivity.
			activity.campaignId = parseResult[0];

			// WebViewにキャンペーンHTML表示
			WebView myWebView = (WebView)hostActivity.findViewById(R.id.campaignWebView);
			myWebView.loadUrl(parseResult[1]);

		} catch (CampaignApiException ex) {
			// This catch must stay above the generic Exception catch, because the reverse order
			// does not compile.
			CampaignDialogFragment dialogFragment = new CampaignDialogFragment(8, hostActivity);
			dialogFragment.show(activity.getFragmentManager(), String.valueOf(8));
		} catch (Exception e) {
			// 想定外の例外発生時の処理
			if(AppConfig.debugLog) {
				e.printStackTrace();
			}
			hostActivity.setResult(Activity.RESULT_CANCELED);
			hostActivity.finish();
		} finally {
			// Normally already null, since BaseUrlLoadTask's finally block clears it right after
			// starting this task.
			if(activity.progressDialog != null && activity.progressDialog.isShowing()) {
				activity.progressDialog.dismiss();
				activity.progressDialog = null;
			}
		}
	}


	@Override
	protected Object doInBackground(Object... params) {
		// The cast holds because BaseUrlLoadTask calls execute with a String[].
		return requestCampaign((String[])params);
	}


	@Override
	protected void onCancelled(){
		// ProgressDialog表示中にキャンセルされていたら終了する
		if(activity.progressDialog != null && activity.progressDialog.isShowing()) {
			activity.progressDialog.dismiss();
			activity.progressDialog = null;
		}
	}


	@Override
	protected void onPostExecute(Object result) {
		handleCampaignResult((String)result);
	}
}
