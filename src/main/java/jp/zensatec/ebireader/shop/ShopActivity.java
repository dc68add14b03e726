/*
 * Shows the bookshop in a WebView for the URL given as the launching Intent's data. For a URL on
 * the shop host, onCreate first runs UserAuthTask with the stored account and password, and that
 * task later calls loadIntentUrl or showLoginFailed; other URLs load at once. ShopWebViewClient,
 * ShopChromeClient and NewWindowViewClient read the package-visible fields webView, loadingDialog,
 * shopConfig and logTag. These fields must therefore be set in onCreate before any page starts
 * loading.
 */
package jp.zensatec.ebireader.shop;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import id.brivavel.ebireader.R;

import java.net.MalformedURLException;
import java.net.URL;

import jp.zensatec.ebireader.ActivityBase;
import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.bookshelf.BookshelfActivity;
import jp.zensatec.ebireader.db.EBookSettingsDao;
import jp.zensatec.ebireader.db.EBookSettingsRecord;
import jp.zensatec.ebireader.net.UrlManager;
import jp.zensatec.ebireader.prefs.AppPreferences;

public class ShopActivity extends ActivityBase implements View.OnClickListener {
	/**
	 * Log tag also used by the WebView clients through their activity reference.
	 */
	protected String logTag = "ShopActivity";
	
	UrlManager shopConfig;
	WebView	webView;
	/**
	 * Created in onCreate, then shown and dismissed only by ShopWebViewClient as pages start and
	 * finish.
	 */
	ProgressDialog loadingDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.shop_main);

		Intent intent = getIntent();
		Uri requestUri = intent.getData();
		
		if(AppConfig.debugLog) Log.v(logTag, "URI: " + requestUri.toString());
	
		shopConfig = UrlManager.getInstance();
		
		// show loading now
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage(String.format(getResources().getString(R.string.loading)));
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Clearing the dim flag keeps the page behind the spinner visible while it loads.
		loadingDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	
		// WebView setup
		webView = (WebView)findViewById(R.id.webview);
		webView.setWebViewClient(new ShopWebViewClient(this));
		webView.setWebChromeClient(new ShopChromeClient(this));
		
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setAllowFileAccess(false);
		webView.getSettings().setJavaScriptEnabled(true );
		webView.getSettings().setDomStorageEnabled(true);
		// With this enabled, target=_blank links reach ShopChromeClient.onCreateWindow, and
		// NewWindowViewClient then redirects them into this view.
		webView.getSettings().setSupportMultipleWindows(true);
		webView.getSettings().setSaveFormData(false);
		webView.getSettings().setSavePassword(false);
		
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		// Each visit starts with no cookies, so a shop session can only come from the cookies that
		// UserAuthTask copies in after a successful login.
		cookieManager.removeAllCookie();

		// Pages on the shop host are only loaded after the user has been authenticated
		if (this.isSameHost(requestUri.toString())) {
        	String userid = getStoredUserId();
        	if (userid == null) {
        		// データが無い場合、ログイン失敗と同等の処理をする。
        		showLoginFailed();
        		// Returning here also skips the action bar setup below; the alert's OK button
        		// finishes the activity.
        		return;
        	}
        	String password = getPlainPassword();
	        String [] params = {userid, password};
			// Runs in the background; nothing is loaded until UserAuthTask's result calls
			// loadIntentUrl or showLoginFailed. The password is passed as null if none was saved.
			new UserAuthTask(this).execute(params);
			// Then load ShopUrl
		} else {
			webView.loadUrl(requestUri.toString());
		}
		
		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD );
		actionBar.setDisplayShowTitleEnabled(false);
	}
	
	/**
	 * Compares only the host parts, so scheme, port and path do not matter. A null URL, or a shop
	 * or input URL that cannot be parsed, gives false, and onCreate then loads that request
	 * without a login.
	 */
	private boolean isSameHost(String url) {
		boolean sameHost = false;
		if (url != null) {
			try {
				URL shopUrl = new URL(UrlManager.getInstance().getShopUrl());
				URL inputUrl = new URL(url);
				if (shopUrl.getHost().equals(inputUrl.getHost())) {
					sameHost = true;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		return sameHost;
	}

	/**
	 * Reads the password saved under the plain_password preference key; the result is null when
	 * none is stored.
	 */
	private String getPlainPassword() {
		return AppPreferences.getAppPreferences(this).getString("plain_password", null);
    }
	
	/**
	 * Returns the stored account, or null when there is no settings record or the account is null
	 * or empty; onCreate treats null as a failed login.
	 */
	private String getStoredUserId() {
		EBookSettingsRecord ebs = EBookSettingsDao.getSettings(this);
        String userId = null;
        if ((ebs != null) && (ebs.account != null)) {
        	if (ebs.account.length() > 0) {
        		userId = ebs.account;
        	}
        }
        return userId;
	}
	
	/**
	 * Called by UserAuthTask after a successful login; it re-reads the original request from the
	 * Intent and loads it.
	 */
	public void loadIntentUrl() {
        Intent intent = getIntent();
        Uri requestUri = intent.getData();
        if(AppConfig.debugLog) Log.v(logTag, "URI: " + requestUri.toString());
		webView.loadUrl(requestUri.toString());
	}
	
	public void showLoginFailed() {
		// The WebView is blanked first so no shop content stays behind the error dialog.
		webView.loadUrl("about:blank");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.error)
		.setIcon(R.drawable.ic_action_info)
		.setMessage(R.string.webview_login_failed);
		builder.setPositiveButton(R.string.ok, new FinishOnClickListener(this));
		builder.show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if( AppConfig.debugLog ) Log.d(logTag, "onCreateOptionsMenu");
		
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.shop, menu);
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if( AppConfig.debugLog ) {
			Log.d(logTag, "onOptionsItemSelected: " + item.getItemId());
		}
		
	    // Opens the bookshelf. With FLAG_ACTIVITY_CLEAR_TOP, if a bookshelf activity is already in
	    // the task, the activities above it, this one included, are closed.
	    if (item.getItemId() == R.id.action_shelf) {
	        if( AppConfig.debugLog ) Log.d(logTag, "onOptionsItemSelected: shelf");
	        Intent intent = new Intent(this, BookshelfActivity.class);
	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
	    }
	    
	    return super.onOptionsItemSelected(item);
	}
	

	@Override
	protected void onDestroy() {
		// The clients are detached before destroy so no callback reaches this activity during
		// teardown. After this, webView is null and must not be used.
		webView.stopLoading();

		webView.clearCache(true);
		webView.clearHistory();
		webView.clearMatches();
		
		webView.setWebChromeClient(null);
		webView.setWebViewClient(null);
		webView.destroy();
		webView = null;
		
		super.onDestroy();
	}
	

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first and finishes the activity only when there is no
		// history left; either way the event is consumed by returning true.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					if(webView.canGoBack()){
						webView.goBack();
					} else {
						this.finish();
					}
				return true;
		    }
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View v) {
		// Any view that has this activity as its click listener closes the shop.
		this.finish();
	}

}
