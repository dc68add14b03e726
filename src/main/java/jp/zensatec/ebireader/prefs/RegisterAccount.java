/*
 * Screen where the user registers an account, either by account name and password or through a web
 * OAuth2 login. OK validates both fields and starts a RegisterAccountTask, which is held in
 * loginTask so a second tap does not start another. The web path shows a spinner and builds a
 * full-screen dialog whose WebView loads the OAuth2 URL with a device id; that id is generated
 * once and then kept in preferences. onStart refills the fields from the stored settings, masking
 * the password, and picks the device name. onStop sets RESULT_CANCELED when no account and secret
 * are stored.
 */
package jp.zensatec.ebireader.prefs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import id.brivavel.ebireader.R;

import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import lib.shared.util.crypto.CryptoUtils;
import jp.zensatec.ebireader.ActivityBase;
import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.BaseAsyncTask;
import jp.zensatec.ebireader.BookRegistry;
import jp.zensatec.ebireader.book.EnvID2;
import jp.zensatec.ebireader.db.EBookSettingsDao;
import jp.zensatec.ebireader.db.EBookSettingsRecord;
import jp.zensatec.ebireader.dialog.ActionBarHelper;
import jp.zensatec.ebireader.dialog.AlertDialogs;
import jp.zensatec.ebireader.net.UrlManager;

/**
 * アカウント登録Activity<br>
 * アカウントを登録するダイアログを生成し、登録処理を行う。
 */
public class RegisterAccount extends ActivityBase implements View.OnClickListener {

	/**
	 * ステータスコードとメッセージIDのマップ
	 */
	static Map statusMessages = null;
	static {
		// Keys are autoboxed Integer status codes and values are string resource ids; because the
		// map is raw, a lookup with a Long or String key finds nothing.
		if (statusMessages == null) {
			statusMessages = new HashMap();
			statusMessages.put(1, R.string.regist_device_status_0001);
			statusMessages.put(1000, R.string.trunk_error_status_1000);
			statusMessages.put(1001, R.string.trunk_error_status_1001);
			statusMessages.put(1002, R.string.trunk_error_status_1002);
			statusMessages.put(1003, R.string.acct_regist_device_status_1003);
			statusMessages.put(1004, R.string.acct_regist_device_status_1004);
			statusMessages.put(1005, R.string.acct_regist_device_status_1005);
			statusMessages.put(1006, R.string.acct_regist_device_status_1006);
			statusMessages.put(1007, R.string.acct_regist_device_status_1007);
			statusMessages.put(2000, R.string.trunk_error_status_2000);
			statusMessages.put(9999, R.string.trunk_error_status_9999);
		}
	}

	/**
	 * 確認ダイアログ
	 */
	android.app.AlertDialog alertDialog;


	/**
	 * OKボタン
	 */
	Button okButton;

	/**
	 * Button for the web login; click handling is registered on it even when it is hidden.
	 */
	Button weiboButton;

	/**
	 * ログイン方式
	 */
	int loginType = 0;

	/**
	 * Set to true on every web-login tap; nothing in this class reads it.
	 */
	boolean needsReload = true;

	/**
	 * バックグラウンド処理
	 */
	BaseAsyncTask<Void, ?, ?> loginTask = null;

	/**
	 * アカウント名
	 */
	EditText accountNameEdit;

	/**
	 * パスワード
	 */
	EditText passwordEdit;

	/**
	 * デバイス名
	 */
	String deviceName = null;

	/**
	 * WebView inside the most recently built login dialog, replaced on each web-login tap.
	 */
	private WebView snsWebView;

	/**
	 * はじめて本アプリを立ち上げたとき
	 */
	boolean firstTime;

	/**
	 * Shows the stored account name when the logged-in state is displayed.
	 */
	private TextView weiboLoginSummary;

	/**
	 * クリックイベントを処理する
	 */
	@Override
	public void onClick(View v) {
		// The editor is created for every click but is used only when a new sns_deviceid is
		// stored.
		SharedPreferences.Editor editor = AppPreferences.getAppPreferences(this).edit();

		switch (v.getId()) {

		case R.id.close:
			this.finish();
			break;
		case R.id.button_ok:
			String accountName = ((EditText) findViewById(R.id.pref_account_name)).getText().toString();

			String passwordStr = ((EditText) findViewById(R.id.pref_account_passwd)).getText().toString();
			passwordStr = passwordStr.toLowerCase(Locale.US);

			// An empty account name or password shows an error and starts no task.
			if (accountName == null || accountName.length()==0 || passwordStr == null || passwordStr.length()==0) {
				AlertDialogs.showErrorDialog(RegisterAccount.this, R.string.value_empty_alert, null);
				break;
			}
			// A task is started only when none is held, so repeated taps do not run parallel
			// registrations; loginType is set to 1 for the account-and-password path.
			if(loginTask==null)
			{
				loginType = 1;
				loginTask = new RegisterAccountTask(RegisterAccount.this);
				loginTask.execute(new Void[0]);
			}
			break;
		case R.id.weibo_button:
			// Without an OAuth2 address the web-login button does nothing.
			if(AppConfig.getOauth2Url()==null)
			{
				break;
			}
			needsReload = true;
			if("china".equals("indonesia") && loginType == 2)
			{
				if(loginTask==null)
				{
					loginType = -1;
					loginTask = new RegisterAccountTask(RegisterAccount.this);
					loginTask.execute(new Void[0]);
				}
			}
			else
			{
				// The spinner dialog is shown while the login page loads; it and the full-screen
				// dialog are both handed to SnsLoginWebViewClient, and this method does not call
				// show on the full-screen dialog.
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				final ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(String.format(getResources().getString(R.string.loading)));
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				dialog.show();

				final Dialog weiboLoginDialog = new Dialog(this,android.R.style.Theme_Black_NoTitleBar_Fullscreen);
				weiboLoginDialog.setContentView(R.layout.snslogin);
				weiboLoginDialog.setCancelable(true);
				snsWebView = (WebView) weiboLoginDialog.findViewById(R.id.snswebview);

				snsWebView.setWebViewClient(new SnsLoginWebViewClient(this,dialog,weiboLoginDialog));
				snsWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
				snsWebView.getSettings().setAppCacheEnabled(true);
				snsWebView.getSettings().setBuiltInZoomControls(false);
				snsWebView.getSettings().setAllowFileAccess(false);
				snsWebView.getSettings().setJavaScriptEnabled(true);
				snsWebView.getSettings().setDomStorageEnabled(true);
				snsWebView.getSettings().setSupportMultipleWindows(true);
				snsWebView.getSettings().setSaveFormData(false);
				snsWebView.getSettings().setSavePassword(false);
				CookieManager cookieManager = CookieManager.getInstance();
				// Cookies are cleared before loading so an earlier web session is not carried into
				// this login.
				cookieManager.removeAllCookie();
				// The sns device id is created only once and afterwards read back from
				// preferences.
				String snsDevice = AppPreferences.getAppPreferences(this).getString("sns_deviceid", null);
				if(snsDevice==null)
				{
					// The hash input is the seconds, month and four-digit year, then the
					// 32-character UUID, then the hour, day and minute; for example, second 09 of
					// month 03 makes the first part begin with "0903".
					String id8 = EnvID2.getUuid32(this);
					Date now = new Date();
					SimpleDateFormat monthFmt = new SimpleDateFormat("ssMMyyyy",Locale.US);
					SimpleDateFormat dayFmt = new SimpleDateFormat("HHddmm",Locale.US);

					if(!"original".equalsIgnoreCase("indonesia")){
						monthFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
						dayFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
					}

					String month = monthFmt.format(now);
					String day = dayFmt.format(now);

					try {
					snsDevice = CryptoUtils.hash(month + id8 + day);
					} catch (NoSuchAlgorithmException e) {
						// A missing hash algorithm is rethrown unchecked, so the click fails
						// instead of continuing with a null device id.
						throw new IllegalStateException(e);
					}
					// commit writes synchronously, so later taps reuse the same id instead of
					// deriving a new one from a new time.
					editor.putString("sns_deviceid", snsDevice).commit();

					if(AppConfig.debugLog) Log.d(tag, "create sns deviceid = "+snsDevice);
				}
				String url = AppConfig.getOauth2Url();
				// The stored id is sent as the deviceId query parameter.
				url += "?deviceId="+snsDevice+"&weibo_display=default";
				snsWebView.loadUrl(url);
			}
			break;
		case R.id.go_web:
			Intent viewer = new Intent(Intent.ACTION_VIEW);
			// Opens the shop URL with the jump parameter in whatever app handles ACTION_VIEW.
			viewer.setData(Uri.parse(UrlManager.getInstance().getShopUrl() + "?jump=6000"));
			startActivity(viewer);
			break;
		}
	}

	/**
	 * このActivityがはじめて作られる。
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent param = getIntent();
		// The firstTime extra defaults to false when the caller does not set it.
		this.firstTime = param.getBooleanExtra("firstTime", false);
		setContentView(R.layout.prefs_register_account);
		okButton = (Button) findViewById(R.id.button_ok);
		okButton.setOnClickListener(this);
		weiboButton = (Button) findViewById(R.id.weibo_button);
		weiboLoginSummary = (TextView) findViewById(R.id.weibo_login_summary);
		if(!"china".equals("indonesia"))
		{
			weiboButton.setVisibility(View.GONE);
			TextView weiboLogin = (TextView) findViewById(R.id.weibo_login);
			weiboLogin.setVisibility(View.GONE);
			weiboLoginSummary.setVisibility(View.GONE);
		}
		weiboButton.setOnClickListener(this);
		findViewById(R.id.go_web).setOnClickListener(this);
		accountNameEdit = (EditText) findViewById(R.id.pref_account_name);
		passwordEdit = (EditText) findViewById(R.id.pref_account_passwd);
		
		// Both fields use the shared input filters from BookRegistry.
		accountNameEdit.setFilters(BookRegistry.singleLineFilters);
		passwordEdit.setFilters(BookRegistry.singleLineFilters);
		ActionBarHelper ah = new ActionBarHelper();
		ah.setTitle(this, R.string.register_account);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismissing on pause keeps a dialog from outliving the visible activity; a failure, such
		// as one that is already detached, is only logged.
		if (alertDialog != null) {
			try {
				alertDialog.dismiss();
			} catch (Exception e) {

				if (AppConfig.debugLog) e.printStackTrace();
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onStart() {
		super.onStart();

		// loginType is reloaded from preferences on every start, which replaces any value set by
		// an earlier click.
		loginType = AppPreferences.getAppPreferences(this)
				.getInt("login_type", 0);

		// The whole refill runs inside a try, so a failing settings lookup leaves the fields as
		// they are.
		try {
			EBookSettingsRecord settings = EBookSettingsDao.getSettings(this);
			if (settings != null) {
				getWindow().setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

				if("china".equals("indonesia") && loginType == 2)
				{
					weiboButton.setText(R.string.logout);
					okButton.setEnabled(false);
					accountNameEdit.setEnabled(false);
					accountNameEdit.setText("");
					passwordEdit.setEnabled(false);
					weiboLoginSummary.setText(settings.account);
					EditText passWd = (EditText) findViewById(R.id.pref_account_passwd); //パスワード入力
					passWd.setText("");
				}
				else
				{
					if (settings.account != null && settings.account.length() > 0) {
						EditText accountTxt = (EditText) findViewById(R.id.pref_account_name); //アカウント名入力
						accountTxt.setText(settings.account);
					}
					if (settings.secret != null && settings.secret.length() > 0) {
						if (AppConfig.debugLog)
							Log.d(tag, "pass_len=" + settings.secretLength);
						// The real secret is never shown; a run of secretLength asterisks is cut
						// from the 64-character string, so 8 gives "********". Lengths outside 1
						// to 63 leave the field untouched.
						if (settings.secretLength > 0 && settings.secretLength < 64) {
							String asterisk = "****************************************************************".substring(0, settings.secretLength);
							EditText passWd = (EditText) findViewById(R.id.pref_account_passwd); //パスワード入力
							passWd.setText(asterisk);
						}
					}
				}
			}
		} catch (Exception e) {
			if (AppConfig.debugLog) e.printStackTrace();
		}
		try {
			SharedPreferences prefs = AppPreferences.getAppPreferences(this);
			// The device name falls back to Build.DEVICE when my_device is unset, and to
			// default_dev_name when the result is empty.
			deviceName = prefs.getString("my_device", android.os.Build.DEVICE);
		} catch (Exception e) {
			if (AppConfig.debugLog)	e.printStackTrace();
		}
		if (deviceName == null || deviceName.length() == 0) {
			deviceName = getString(R.string.default_dev_name);
		}
		if (AppConfig.debugLog) Log.d(tag, "device name=" + deviceName);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EBookSettingsRecord settings = EBookSettingsDao.getSettings(this);
		// With an account and a secret stored, the result is left as it is; otherwise the caller
		// receives RESULT_CANCELED.
		if (settings != null && settings.account != null && settings.account.length() != 0 && settings.secret != null && settings.secret.length() != 0) {

		} else {
			if (AppConfig.debugLog) Log.d(tag, "Account NOT registered");
			// RegisterDevice treats this RESULT_CANCELED as the signal to close itself.
			setResult(RESULT_CANCELED);
		}
	}
}
