/*
 * Displays the user-guide page named by the USER_GUIDE string resource in a WebView, and closes
 * when its click handler fires.
 */
package jp.zensatec.ebireader.prefs;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.ActivityBase;
import jp.zensatec.ebireader.dialog.ActionBarHelper;

/**
 * この画面は、ユーザガイドの媒介ページで、<br>
 * ユーザガイドのHTMLを読み込み、それを表示するだけ。
 */
public class UserGuide extends ActivityBase implements View.OnClickListener {

	/**
	 * 「戻る」ボタンをクリックされたとき<br>
	 * この画面を閉じる
	 */
	@Override
	public void onClick(View v) {
		finish();
	}

	/**
	 * Webページを表示する<br>
	 * ユーザガイドのHTMLを読み込み、レンダリング対象に含める
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prefs_webview);

		WebView web = (WebView) findViewById(R.id.webview);
		// A plain WebViewClient keeps link taps inside this WebView instead of handing them to
		// another app.
		WebViewClient wvClient = new WebViewClient();
		web.setWebViewClient(wvClient);
		// The application cache is turned off for this WebView and JavaScript is enabled, so
		// scripts in the guide page can run.
		web.getSettings().setAppCacheEnabled(false);
		web.getSettings().setJavaScriptEnabled(true);
		web.loadUrl(getString(R.string.USER_GUIDE));
		ActionBarHelper ah = new ActionBarHelper();
		ah.setTitle(this, R.string.howto);
	}
}
