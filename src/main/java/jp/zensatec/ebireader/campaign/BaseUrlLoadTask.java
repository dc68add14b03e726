/*
 * Requests the base-URL list on a background thread for the campaign screen, then on the UI thread
 * either closes the host with a result or parses the reply and starts the campaign-info request.
 * It shares the owning CampaignActivity's fields. The progress dialog is created in onPreExecute
 * and cleared when the task completes or is cancelled. urlInfo is filled before CampaignInfoTask
 * is started with its id.
 */
package jp.zensatec.ebireader.campaign;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import jp.zensatec.ebireader.AppConfig;

/**
 * ベースURL取得を行うAsyncTaskクラス
 */
class BaseUrlLoadTask extends AsyncTask<Object, String, Object> {

	/**
	 * The campaign screen whose urlInfo, appVersion, baseUrlListUrl, progressDialog and
	 * campaignTask this task reads and writes. When the task is launched from
	 * CampaignActivity.onCreate, it is the same object as hostActivity.
	 */
	final CampaignActivity activity;

	/** 呼び出し元Activityのインスタンス */
	private Activity hostActivity = null;


	/**
	 * コンストラクト
	 * @param hostActivity 呼び出し元コンテキスト
	 */
	public BaseUrlLoadTask(CampaignActivity activity, Activity hostActivity) {
		super();
		this.activity = activity;
		this.hostActivity = hostActivity;
	}


	/**
	 * ベースURL取得リクエストをサーバーに送信する
	 * @param params １つ目：ネットワークモード
	 * @return APIレスポンス
	 */
	protected String requestBaseUrls(String... params) {
		// Only the first parameter is read. onCreate passes "0" as the network mode.
		String requestUrl = params[0];
		return CampaignActivity.requestBaseUrlList(hostActivity, activity.baseUrlListUrl, activity.appVersion, requestUrl);
	}


	/**
	 * ベースURL取得リクエストの実行結果を処理する
	 * @param result APIレスポンス
	 */
	protected void handleBaseUrlResult(String result) {
		try {
			// null is the failure value, because requestBaseUrlList catches its exceptions and
			// returns null.
			if (result == null) {
				hostActivity.setResult(Activity.RESULT_CANCELED);
				hostActivity.finish();
				// API実行に失敗した場合
				return;
			}

			// The coupon check comes before parsing. With a used coupon the reply is never parsed
			// and the host finishes with RESULT_OK.
			if(CampaignUtil.isCouponUsed(hostActivity)) {
				// 既にクーポンが存在している場合
				hostActivity.setResult(Activity.RESULT_OK);
				hostActivity.finish();
				return;
			}
			//ベースURLの格納、パース
			CampaignActivity.parseBaseUrlResponse(result, activity.urlInfo, activity.appVersion);

			// ベースURLを元にキャンペーン情報取得
			activity.campaignTask = new CampaignInfoTask(activity, hostActivity);
			// The id from the urlInfo just parsed becomes the campaign task's only parameter. The
			// finally block below then dismisses the dialog, so the campaign request runs with no
			// dialog shown.
			activity.campaignTask.execute(new String[]{activity.urlInfo.getId()});

		} catch (Exception e) {
			// 想定外の例外発生時の処理
			if(AppConfig.debugLog) {
				e.printStackTrace();
			}

			hostActivity.setResult(Activity.RESULT_CANCELED);
			hostActivity.finish();
		} finally {
			// Runs on every path, including the early returns above.
			if(activity.progressDialog != null && activity.progressDialog.isShowing()) {
				try {
					activity.progressDialog.dismiss();
				} catch(Exception e) {
					if(AppConfig.debugLog) {
						e.printStackTrace();
					}
				}
				activity.progressDialog = null;
			}
		}
	}


	@Override
	protected Object doInBackground(Object... params) {
		// The cast holds because onCreate calls execute with a String[], which AsyncTask hands
		// over as params.
		return requestBaseUrls((String[]) params);
	}


	/**
	 * After cancel(true) from onDestroy, this runs instead of onPostExecute. handleBaseUrlResult
	 * is skipped and only the dialog is cleared.
	 */
	@Override
	protected void onCancelled() {
		// ProgressDialog表示中にキャンセルされていたら終了する
		if(activity.progressDialog != null && activity.progressDialog.isShowing()) {
			try {
				activity.progressDialog.dismiss();
			} catch(Exception e) {
				if(AppConfig.debugLog) {
					e.printStackTrace();
				}
			}
			activity.progressDialog = null;
		}
	}


	@Override
	protected void onPostExecute(Object result) {
		handleBaseUrlResult((String)result);
	}


	@Override
	protected void onPreExecute() {
		activity.progressDialog = new ProgressDialog(hostActivity);
		// The dialog cannot be dismissed by the user. Only the handlers in this task remove it.
		activity.progressDialog.setCancelable(false);
		activity.progressDialog.show();
	}
}
