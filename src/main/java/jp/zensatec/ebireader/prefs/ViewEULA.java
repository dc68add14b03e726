/*
 * Shows a license page in a WebView. When the FIRST_TIME extra is set it shows the EULA; OK then
 * swaps in a new WebView with the intro page and relabels the button, and a second OK returns
 * RESULT_OK and closes. Otherwise it shows LICENSE_HTML. introShown is saved across recreation, so
 * onStart reloads the intro instead of the EULA.
 */
package jp.zensatec.ebireader.prefs;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.ActivityBase;
import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.dialog.ActionBarHelper;
import jp.zensatec.ebireader.net.Support;

/**
 * このActivityはEULA(EndUser License Agreement)の表示用である。表示のためにWebViewを利用する。<br>
 * 初回起動時はEULAを表示し、OKボタンでイントロを表示する。それ以外はライセンスを表示する。
 */
public class ViewEULA extends ActivityBase implements View.OnClickListener {

	/**
	 * WebView
	 */
	private WebView webView;

	/**
	 * OKボタン
	 */
	Button okButton;

	/**
	 * 初回アクセスかどうかのフラグ
	 */
	boolean firstTime;

	/**
	 * ViewIntroが表示されたかどうかのフラグ<br>
	 * ViewIntroを２度表示しないためのもの
	 */
	boolean introShown = false;

	/**
	 * クリックイベントを処理する<br>
	 * OKボタンでイントロを表示し、イントロ表示後は画面を閉じる<br>
	 * また「閉じる」も処理する
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_ok) {

			if( introShown == false ){

				((LinearLayout)findViewById(R.id.container)).removeView(webView);
				webView = new WebView(this);
				webView.loadUrl(getString(R.string.INTRO));
				((LinearLayout)findViewById(R.id.container)).addView(webView, 0);
				((LinearLayout)findViewById(R.id.container)).requestLayout();
				okButton.setText(R.string.read_preinstall_book);
				((ScrollView) findViewById(R.id.scroller))
						.fullScroll(View.FOCUS_UP);
				introShown = true;

			}else{
				// RESULT_OK is returned only on first launch; other launches finish without
				// setting a result.
				if (firstTime) {
					setResult(RESULT_OK);
				}
				finish();
			}
		} else if (v.getId() == R.id.close) {
			this.finish();
		}
	}

	/**
	 * このActivityがはじめて表示された時<br>
	 * Webページを表示する
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// KitKat and later get their own layout, and both layouts must provide the same view ids.
		final int API_VERSION = Support.getSdkVersion();
		if(API_VERSION >= Build.VERSION_CODES.KITKAT)
		{
			setContentView(R.layout.prefs_view_eula_kitkat);
		}
		else
		{
			setContentView(R.layout.prefs_view_eula);
		}
		webView = (WebView) findViewById(R.id.webview01);
		WebViewClient wvClient = new EulaWebViewClient(this);
		webView.setWebViewClient(wvClient);

		Intent param = getIntent();
		this.okButton = (Button) findViewById(R.id.button_ok);
		this.okButton.setOnClickListener(this);
		// OK starts hidden.
		this.okButton.setVisibility(View.GONE);
		firstTime = param.getBooleanExtra("intent.arg.FIRST_TIME", false);
		if (AppConfig.debugLog) Log.d(tag, "mFirstTime="+firstTime);
		// introShown is restored only on a first launch, because other launches never show the
		// intro; both first-launch branches set up the action bar the same way.
		if(savedInstanceState!=null && firstTime) {
			introShown = savedInstanceState.getBoolean("ViewIntro");
			if(AppConfig.debugLog) Log.d(tag, "savedInstanceState="+introShown);
			ActionBar bar = getActionBar();
			bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	        bar.setDisplayShowTitleEnabled(false);
		}
		else if(firstTime)
		{
			ActionBar bar = getActionBar();
			bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	        bar.setDisplayShowTitleEnabled(false);
		}
		else
		{
			final ActionBarHelper ah = new ActionBarHelper();
			ah.setTitle(this, R.string.end_user_license);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (AppConfig.debugLog) Log.d(tag, "onSaveInstanceState: "+introShown);
		// Stored under the same key that onCreate reads back after recreation.
		outState.putBoolean("ViewIntro", introShown);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Intent param = getIntent();
		// firstTime is read again on each start, with the same default of false.
		firstTime = param.getBooleanExtra("intent.arg.FIRST_TIME", false);

		// Content is reloaded on every start, so after recreation the intro is shown again instead
		// of the EULA.
		if(introShown)
		{
			webView.loadUrl(getString(R.string.INTRO));
			okButton.setText(R.string.read_preinstall_book);
		}
		else
		{
			if (firstTime) {
				webView.loadUrl(getString(R.string.EULA));
			}
			else
			{
				webView.loadUrl(getString(R.string.LICENSE_HTML));
			}
		}
	}

}
