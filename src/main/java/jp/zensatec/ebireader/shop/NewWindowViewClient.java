/*
 * Client for the short-lived WebView that ShopChromeClient creates for new-window requests. The
 * first navigation it sees, through either shouldOverrideUrlLoading or onPageStarted, is loaded
 * into ShopActivity's main webView and the temporary view is destroyed, so new-window links open
 * in the same screen.
 */
package jp.zensatec.ebireader.shop;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.zensatec.ebireader.AppConfig;

/* package */ class NewWindowViewClient extends WebViewClient {
	final ShopChromeClient parent;
	
	NewWindowViewClient(ShopChromeClient chromeClient) {
		super();
		parent = chromeClient;
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		if( AppConfig.debugLog )
			Log.d(parent.activity.logTag, "newWebView: onPageFinished: " + url);

	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if( AppConfig.debugLog )
			Log.d(parent.activity.logTag, "newWebView: onPageStarted: " + url);
		
		// Loading is stopped before destroy so the temporary view does not keep fetching a page
		// that is now loading in the main view.
		view.stopLoading();
		view.destroy();
		
		parent.activity.webView.loadUrl(url);
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if( AppConfig.debugLog )
			Log.d(parent.activity.logTag, "newWebView: shouldOverrideUrlLoading: " + url);
		
		parent.activity.webView.loadUrl(url);
		view.destroy();
		// Returning true tells WebView not to load the URL itself, since the main view has taken
		// it over.
		return true;
	}
}
