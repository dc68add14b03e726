/*
 * Hosts the campaign web page and its buttons. onCreate checks connectivity and then starts
 * BaseUrlLoadTask, which fills urlInfo and chains into CampaignInfoTask. That task sets campaignId
 * and loads the campaign URL into the WebView. The package-visible fields are the state those
 * tasks write into. The static helpers send the two HTTP requests, returning null on failure, and
 * parse their JSON replies, throwing on failure. The login button passes urlInfo and campaignId on
 * to LoginActivity, whose result becomes this activity's result.
 */
package jp.zensatec.ebireader.campaign;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.ActivityBase;
import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.BookRegistry;
import jp.zensatec.ebireader.download.CampaignHttpClient;
import jp.zensatec.ebireader.download.TrunkHttpClient;

import lib.shared.util.crypto.Base64Codec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * キャンペーン画面Activityのインテグレーションクラス
 */
public class CampaignActivity extends ActivityBase implements View.OnClickListener{

	/** URL情報格納用 */
	CampaignInfo urlInfo = null;

	/** デバイスID */
	String deviceId = null;

	/** アプリバージョン */
	String appVersion = null;

	/** キャンペーンID */
	String campaignId = null;

	/** ベースURLリストURL */
	String baseUrlListUrl = null;

	/** プログレスダイアログ */
	ProgressDialog progressDialog = null;

	/** ベースURL取得タスク */
	private BaseUrlLoadTask baseUrlTask = null;

	/** キャンペーンURL取得タスク */
	CampaignInfoTask campaignTask = null;

	/** 「クーポンここまで」ダイアログ再表示防止フラグ */
	private boolean skipDialogShown = false;

	/** 「クーポンここまで」ダイアログのチェックボックス */
	CheckBox skipCheckBox;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// キャンペーン画面表示
		setContentView(R.layout.campaign_activity_main);

		// CampaignWebViewClient makes followed links load inside this same WebView.
		WebView myWebView = (WebView)findViewById(R.id.campaignWebView);
		myWebView.setWebViewClient(new CampaignWebViewClient(this));

		//初期化
		urlInfo = new CampaignInfo();
		// deviceId and appVersion are read later by the two tasks when they build their requests.
		deviceId = BookRegistry.getEnvId(this);
		appVersion = BookRegistry.buildAffiliateCode(this);

		// When offline, dialog 1 is shown, no task starts and the button listeners below are not
		// set.
		if (TrunkHttpClient.isNetworkConnected(this) == false) {
			// ネットワークに接続していない場合
			new CampaignDialogFragment(1, this).show(getFragmentManager(), String.valueOf(1));
		} else {
			// ベースURLリストの取得先
			baseUrlListUrl = "http://delivery.example/base/get_base_urls.txt";
			// Debug builds fetch the list from a different host.
			if (AppConfig.debugLog) {
				baseUrlListUrl = "http://web-dev01.example/base/get_base_urls.txt";
			}

			// ベースURL取得タスク起動
			baseUrlTask = new BaseUrlLoadTask(this, this);
			// "0" is the network mode that requestBaseUrls reads as its first parameter.
			baseUrlTask.execute(new String[]{"0"});

			//ボタンイベント設定
			Button buttonUserRegist = (Button)findViewById(R.id.campaign_button_regist_user);
			buttonUserRegist.setOnClickListener(this);
			Button buttonServiceLogin = (Button)findViewById(R.id.campaign_button_campaign_login);
			buttonServiceLogin.setOnClickListener(this);
			Button buttonClose = (Button)findViewById(R.id.campaign_header_close);
			buttonClose.setOnClickListener(this);
		}
	}


	@Override
	protected void onDestroy() {
		// Only running tasks are cancelled. cancel(true) sends them to onCancelled, which clears
		// the shared progress dialog.
		if(baseUrlTask != null && baseUrlTask.getStatus() == AsyncTask.Status.RUNNING) {
			baseUrlTask.cancel(true);
		}
		if(campaignTask != null && campaignTask.getStatus() == AsyncTask.Status.RUNNING) {
			campaignTask.cancel(true);
		}
		super.onDestroy();
	}


	@Override
	protected void onResume(){
		super.onResume();
		// onResume runs on every return to the foreground, and the flag limits the dialog to once
		// per instance. The flag is not restored in onCreate, so a recreated activity shows the
		// dialog again.
		if (skipDialogShown == false) {
			// 二重表示防止
			showCheckSkipDialog();
			skipDialogShown = true;
		}
	}


	/**
	 * 「クーポンここまで」ダイアログを表示する。
	 */
	private void showCheckSkipDialog() {
		ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, android.R.style.Theme_Dialog);

		// ダイアログのViewをXMLから生成し、チェックボックスの参照を取得
        View view = LayoutInflater.from(contextThemeWrapper).inflate(R.layout.campaign_checkskip, null);
        // Kept in a field so SkipDialogClickListener can read its checked state when the skip
        // button is pressed.
        skipCheckBox = (CheckBox)view.findViewById(R.id.skip);

        // The positive button has no listener, so it only closes the dialog and the campaign
        // screen stays open. The negative button goes to SkipDialogClickListener.
        final AlertDialog.Builder checkSkipDialog = new AlertDialog.Builder(contextThemeWrapper);
        checkSkipDialog
        .setIcon(R.drawable.ic_action_info)
        .setTitle(R.string.campaign_ebook_coupon)
        .setMessage(R.string.campaign_launch)
        .setView(view)
        .setPositiveButton(R.string.campaign_continue, null)
        .setNegativeButton(R.string.campaign_skip, new SkipDialogClickListener(this)); // 「クーポンここまで」ボタンにハンドラを設定

        checkSkipDialog.show();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 0, the login screen, is handled, and a cancelled child leaves this
		// screen open. Result code 2, which LoginActivity sets when a task fails to start, becomes
		// RESULT_CANCELED. Other codes pass through before finishing.
		if (requestCode == 0 && resultCode != RESULT_CANCELED) {
			if (resultCode == 2) {
				this.setResult(RESULT_CANCELED);
			} else {
				setResult(resultCode);
			}
			finish();
		}
	}


	/**
	 * ベースURL取得APIの実行処理
	 * サーバーのAPIにパラメータを渡してベースURLを取得する。
	 *
	 * @param context		呼び出し元Activityのコンテキスト
	 * @param baseUrlUrl	ベースURLリストのURL
	 * @param appVer		アプリバージョン情報
	 * @param mode			ネットワークモード
	 *
	 * @return APIレスポンス（失敗時はnull）
	 */
	public static String requestBaseUrlList(Context context, String baseUrlUrl, String appVer, String mode) {
		// Stays null if the client throws. Callers treat null as failure.
		String response = null;

		try {
			CampaignHttpClient httpClient = new CampaignHttpClient(context, AppConfig.verboseNet);
			response = httpClient.getApiUrl(baseUrlUrl, appVer ,mode);
		} catch (Exception e) {
			if(AppConfig.debugLog) {
				e.printStackTrace();
			}
		}
		return response;
	}


	/**
	 * ベースURL取得APIのレスポンスをパースする。
	 *
	 * @param encBaseUrl	ベースURLが格納された文字列（暗号化済み）
	 * @param result		取得したベースURLを格納する構造体
	 * @param appVer		アプリバージョン情報
	 */
	public static void parseBaseUrlResponse(String encBaseUrl, CampaignInfo result, String appVer) throws Exception {
		try {
			// The reply is Base64-decoded and then decrypted with CampaignUtil.decryptRc4 before
			// it is read as JSON.
			String response = CampaignUtil.decryptRc4(Base64Codec.decode(encBaseUrl));
			if (AppConfig.debugLog) {
				Log.d("CampaignActivity", "[baseURL API]Response:"+response);
			}

			JSONObject jsonObject = new JSONObject(response);
			JSONArray resultSet = jsonObject.getJSONArray("ResultSet");
			// Only the first ResultSet entry is used. A missing key already throws from
			// getJSONArray. An empty array throws "no url info", which BaseUrlLoadTask turns into
			// RESULT_CANCELED.
			if(resultSet != null && resultSet.length() >= 1){
				JSONObject resultSubObject = resultSet.getJSONObject(0);
				// getString throws if storeapi, shop or jump is missing, so urlInfo is only
				// populated when all three are present.
				result.populate(resultSubObject.getString("storeapi"),
						resultSubObject.getString("shop"),
						resultSubObject.getString("jump"),
						appVer);
			} else {
				throw new Exception("no url info");
			}
		} catch(Throwable tr) {
			// Rethrows unchanged, so callers see the original exception type.
			throw tr;
		}
	}


	/**
	 * キャンペーン状態取得APIのレスポンスをパースする。
	 *
	 * @param response	キャンペーン情報APIのレスポンス
	 * @return			キャンペーンIDとキャンペーンURL
	 */
	public static String[] parseCampaignResponse(String response) throws Exception {
		try {
			// Index 0 holds the campaign id and index 1 the campaign URL.
			String[] result = new String[2];

			JSONObject jsonObject = new JSONObject(response);
			JSONObject status = jsonObject.getJSONObject("status");
			String statusCode = status.getString("statusCode");
			String statusName = status.getString("statusName");
			if (AppConfig.debugLog) {
				Log.d("CampaignActivity", "[Campaign API]statusCode:"+statusCode);
			}

			if ("1005".equals(statusCode)) {
				// CampaignInfoTask catches this type on its own and shows dialog 8 instead of
				// finishing.
				throw new CampaignApiException(); // 終了ダイアログ表示

			} else if ("0000".equals(statusCode)) {
				// 正常にパースできた場合
				JSONObject resultSet = jsonObject.getJSONObject("ResultSet");
				result[0] = resultSet.getString("id");
				result[1] = resultSet.getString("url");
				// This check comes after getString. On Android, org.json returns the text "null"
				// for a JSON null rather than throwing, so this test is what rejects null id or
				// url values.
				if(resultSet.isNull("id") || resultSet.isNull("url")) {
					throw new CampaignApiException(); // 終了ダイアログ表示
				}
				return result;
			}

			// Any status other than the two above lands here, and CampaignInfoTask answers it by
			// finishing with RESULT_CANCELED.
			throw new Exception("status status:"+statusCode+"\nstatus name:"+statusName);
		} catch(Throwable tr) {
			throw tr;
		}
	}


	/**
	 * キャンペーン状態取得APIの実行処理
	 * サーバーのAPIにパラメータを渡してキャンペーン情報を取得する。
	 *
	 * @param context		呼び出し元Activityのコンテキスト
	 * @param id			id
	 * @param deviceId		デバイスID
	 * @param appVer		アプリバージョン情報
	 *
	 * @return APIレスポンス（失敗時はnull）
	 */
	public static String requestCampaignStatus(Context context, String id, String deviceId, String appVer) {
		// Same contract as requestBaseUrlList: null means the request threw.
		String response = null;

		try {
			CampaignHttpClient httpClient = new CampaignHttpClient(context, AppConfig.verboseNet);
			response = httpClient.checkBundleCampaign(id, deviceId, appVer);
		} catch (Exception e) {
			if(AppConfig.debugLog) {
				e.printStackTrace();
			}
		}
		return response;
	}


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.campaign_header_close:
			CampaignDialogFragment dialogFragment = new CampaignDialogFragment(2, this);
			// Close does not finish directly; dialog 2 is shown instead.
			dialogFragment.show(getFragmentManager(), String.valueOf(2));
			break;
		case R.id.campaign_button_regist_user:
			// The URL comes from urlInfo, which is only filled once BaseUrlLoadTask has parsed the
			// base-URL reply.
			CampaignDialogFragment dialogFragment2 = new CampaignDialogFragment(3, this, urlInfo.getUrl());
			dialogFragment2.show(getFragmentManager(), String.valueOf(3));
			break;
		case R.id.campaign_button_campaign_login:
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("UrlInfo", urlInfo);
			intent.putExtra("CampaignId", campaignId);
			// Request code 0 is what onActivityResult matches to forward the login result.
			startActivityForResult(intent, 0);
			break;
		}
	}
}
