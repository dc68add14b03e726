/*
 * Collects an email and password for the campaign login. onCreate reads urlInfo and campaignId
 * from the extras sent by CampaignActivity, restores the last saved email, and wires the buttons.
 * The login button checks connectivity and empty fields, then starts LoginTask with the id, email
 * and password. startDeviceLoginRequest builds an encrypted device string and starts
 * CouponFetchTask. A non-cancelled result from a child started with request code 0 is forwarded,
 * and this activity finishes.
 */
package jp.zensatec.ebireader.campaign;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.ActivityBase;
import jp.zensatec.ebireader.BookRegistry;
import app.deviceinfo.BuildInfo;
import lib.shared.util.crypto.Base64Codec;

/**
 * キャンペーンログイン画面Activityのインテグレーションクラス
 */
public class LoginActivity extends ActivityBase implements View.OnClickListener {

	/** キャンペーンURL情報 */
	CampaignInfo urlInfo = null;

	/** デバイスID */
	private String deviceId = null;

	/** キャンペーンID */
	private String campaignId = null;

	/** プログレスダイアログ */
	ProgressDialog progressDialog = null;

	/** ログインタスク */
	private LoginTask loginTask = null;

	/** 端末連携タスク */
	private CouponFetchTask deviceLoginTask = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ログイン画面表示
		setContentView(R.layout.campaign_activity_login);

		// 呼び出し元から渡された情報とデバイスIDを取得
		Intent intent = getIntent();
		urlInfo = (CampaignInfo)intent.getSerializableExtra("UrlInfo");
		campaignId = intent.getStringExtra("CampaignId");
		// The device id is one of the parameters sent with the coupon fetch request.
		deviceId = BookRegistry.getEnvId(this);

		// ユーザー新規登録
		TextView textView = (TextView)findViewById(R.id.campaign_text_regist_user);
		SpannableStringBuilder ssb = new SpannableStringBuilder(getString(R.string.campaign_regist_user_link));
		// The span covers the whole text. LinkMovementMethod is set below so the span receives
		// clicks.
		ssb.setSpan(new LoginLinkSpan(this), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(ssb);
		textView.setMovementMethod(LinkMovementMethod.getInstance());

		// 初期設定
		EditText mailEdit = (EditText)findViewById(R.id.campaign_edit_login_mail);
		// The "edit" tag marks these fields so onDestroy knows when to hide the keyboard.
		mailEdit.setTag("edit");
		EditText passEdit = (EditText)findViewById(R.id.campaign_edit_login_pass);
		passEdit.setTag("edit");

		// 前回ログインIDを自動復元
		String email = CampaignUtil.getLoginEmail(this);
		if (email != null && email.length() > 0) {
			mailEdit.setText(email);
			// With the email restored, focus moves straight to the password field.
			passEdit.requestFocus();
		}

		// 「ログイン」ボタン
		Button loginSiteButton = (Button)findViewById(R.id.campaign_button_login_login);
		loginSiteButton.setOnClickListener(this);

		// ヘッダー部の「閉じる」ボタン
		Button buttonClose = (Button)findViewById(R.id.campaign_header_close);
		buttonClose.setOnClickListener(this);
	}


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.campaign_header_close:
			CampaignDialogFragment dialogFragment = new CampaignDialogFragment(2, this);
			dialogFragment.show(getFragmentManager(), String.valueOf(2));
			break;
		case R.id.campaign_button_login_login:
			// ログインボタン
			CampaignDialogFragment loginDialogFragment;
			// A click while either task is RUNNING is ignored, so only one request is in flight at
			// a time.
			if((loginTask != null && loginTask.getStatus() == AsyncTask.Status.RUNNING)
				|| (deviceLoginTask != null && deviceLoginTask.getStatus() == AsyncTask.Status.RUNNING)){
				// タスク実行中は何もしない
			} else if(CampaignUtil.isNetworkConnected((Context)this) == false) {
				loginDialogFragment = new CampaignDialogFragment(1, this);
				loginDialogFragment.show(getFragmentManager(), String.valueOf(1));
			} else {
				String emailString = ((EditText)findViewById(R.id.campaign_edit_login_mail)).getText().toString();
				String passString = ((EditText)findViewById(R.id.campaign_edit_login_pass)).getText().toString();

				// Email is checked before password, so with both empty only dialog 5 appears.
				if(emailString == null || emailString.isEmpty()) {
					// メールアドレスが空の場合
					loginDialogFragment = new CampaignDialogFragment(5, this);
					loginDialogFragment.show(getFragmentManager(), String.valueOf(5));
				} else if(passString == null || passString.isEmpty()){
					// パスが空の場合
					loginDialogFragment = new CampaignDialogFragment(6, this);
					loginDialogFragment.show(getFragmentManager(), String.valueOf(6));
				} else {
					// ネットワークに接続しており、メール、パス共に空ではない場合
					startLoginRequest(emailString, passString);
				}
			}
			break;
		}
	}


	/**
	 * ログイン確認タスクの起動
	 * @param targetEmail 認証対象となるメールアドレス
	 * @param targetPass 認証対象となるパス
	 */
	private void startLoginRequest(String targetEmail, String targetPass) {
		// ログインタスク起動
		try {
			loginTask = new LoginTask(this, this);
			// Parameter order is id, email, password.
			loginTask.execute(new String[]{urlInfo.getId(), targetEmail, targetPass});
		} catch(Exception e) {
			// 例外発生時の処理
			e.printStackTrace();
			// CampaignActivity.onActivityResult maps result code 2 to RESULT_CANCELED.
			setResult(2);
			finish();
		}
	}


	/**
	 * 端末連携確認タスクの起動
	 * @param targetEmail 認証対象となるメールアドレス
	 * @param targetPass  認証対象となるパス
	 */
	final void startDeviceLoginRequest(String targetEmail, String targetPass) {
		// 端末連携 タスク起動
		try {
			// 端末情報を取得
			String manufacturer = "07" + BuildInfo.getManufacturer();
			// Manufacturer, model and serial are each encrypted on their own. They are then
			// Base64-encoded and joined with "^" in that order.
			String model        = BuildInfo.getModel();
			String serialNo     = Build.SERIAL;

			// 暗号化
			byte[] manufacturerCrypt = CampaignUtil.encryptRc4(manufacturer.getBytes());
			byte[] modelCrypt        = CampaignUtil.encryptRc4(model.getBytes());
			byte[] serialNoCrypt     = CampaignUtil.encryptRc4(serialNo.getBytes());

			// Base64エンコード
			String encodeBase64 = Base64Codec.encode(manufacturerCrypt)
					+ "^"
					+ Base64Codec.encode(modelCrypt)
					+ "^"
					+ Base64Codec.encode(serialNoCrypt);

			deviceLoginTask = new CouponFetchTask(this, this);
			// Parameter order is urlInfo id, campaignId, email, deviceId, encoded device string,
			// password.
			deviceLoginTask.execute(new String[]{urlInfo.getId(), campaignId, targetEmail, deviceId, encodeBase64, targetPass});
		} catch(Exception e) {
			// 例外発生時の処理
			e.printStackTrace();
			setResult(2);
			finish();
		}
	}


	@Override
	protected void onDestroy() {
		// Running tasks are cancelled before the activity goes away, so they end in onCancelled
		// rather than onPostExecute.
		if(loginTask != null && loginTask.getStatus() == AsyncTask.Status.RUNNING) {
			loginTask.cancel(true);
		}
		if(deviceLoginTask != null && deviceLoginTask.getStatus() == AsyncTask.Status.RUNNING) {
			deviceLoginTask.cancel(true);
		}

		// ソフトキーボードを隠す
		View focusView = this.getCurrentFocus();
		// The keyboard is hidden only when the focused view carries the tag set on the two input
		// fields.
		if(focusView != null && focusView.getTag() == "edit") {
			InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}

		super.onDestroy();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled child leaves the login screen open. Any other code, including 2, is passed
		// through unchanged.
		if (requestCode == 0 && resultCode != RESULT_CANCELED) {
			setResult(resultCode);
			finish();
		}
	}
}
