/*
 * Checks each navigation of ShopActivity's WebView against UrlManager's block rule and sends
 * ebdlid: links to the bookshelf. It also shows and hides the activity's loading spinner as pages
 * start and finish, and replaces network errors with a small local HTML page. The pageBlocked flag
 * is shared with WebViewBlockResetListener: it stays true while a block dialog is open and is
 * cleared when that dialog is dismissed.
 */
package jp.zensatec.ebireader.shop;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.bookshelf.BookshelfActivity;
import jp.zensatec.ebireader.net.UrlManager;

/**
 * WebViewClient handling Bookshop display.
 * 
 * */
/* package */ class ShopWebViewClient extends WebViewClient {
	final ShopActivity activity;
	/**
	 * True while a page start is being checked or a block dialog from onPageStarted is open; any
	 * page start during that time is stopped.
	 */
	boolean pageBlocked = false;
	
	ShopWebViewClient(ShopActivity shopActivity) {
		this.activity = shopActivity;
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		if( AppConfig.debugLog )
			Log.d(activity.logTag, "onPageFinished: " + url);
		
		// Pairs with the show at the end of onPageStarted.
		activity.loadingDialog.dismiss();
		super.onPageFinished(view, url);
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if( AppConfig.debugLog )
			Log.d(activity.logTag, "onPageStarted: " + url);

		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		
		if (pageBlocked) {
			if( AppConfig.debugLog )
				Log.d(activity.logTag, "onPageStarted: Check ongoing " + url);
			activity.webView.stopLoading();
			return;
		} else {
			pageBlocked = true;
		}
		
		// ebdlid: URLs skip this check because shouldOverrideUrlLoading handles them. A non-null
		// dialog from showBlockedUrlDialog means the URL is not allowed.
		if (!("ebdlid".equals(scheme))) {
			// ignore ebdl
			AlertDialog blocked = UrlManager.getInstance().showBlockedUrlDialog(activity, url, false);
			if (blocked != null) {
					// pageBlocked stays true until this dialog is dismissed, so any page start in
					// between is stopped.
					blocked.setOnDismissListener(new WebViewBlockResetListener(this));
					if( AppConfig.debugLog )
						Log.d(this.activity.logTag, "onPageStarted: blocked " + url);
					activity.webView.stopLoading();
					return;
			}
		}
		// The URL is allowed, so the flag is cleared and the spinner shown; onPageFinished
		// dismisses it.
		pageBlocked = false;
		super.onPageStarted(view, url, favicon);
		activity.loadingDialog.show();
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		UrlManager.getInstance().getShopUrl();
		// Only the negative WebViewClient ERROR_ codes get the local error page; other codes are
		// left to WebView.
		if (errorCode < 0) {
			// errorCode is negative value on Android/Chrome
			
			String txt = "<html><head><meta http-equiv=\"content-type\" content=\"text/html;charset=UTF-8\"></head><body>" +
						"<p><b>" + activity.getString(R.string.webview_error_title) + "</b><p>" + description;
			
			if (errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_TIMEOUT
					|| errorCode == WebViewClient.ERROR_CONNECT) {
				// Connection error
				txt += "<p>" + activity.getString(R.string.webview_error_check_connection);
			}
			
			// The first button steps back one history entry and the second steps back two; they
			// rely on the JavaScript that ShopActivity enables.
			txt += "<p><button onclick='javascript:history.go(-1);'>" + activity.getString(R.string.webview_error_reload) + "</button>";

			txt += "<button onclick='javascript:history.go(-2);'>" + activity.getString(R.string.webview_error_back) + "</button>";

			txt += "</body></html>";
			// The error page is loaded as data, so failingUrl appears only in the log.
			activity.webView.loadDataWithBaseURL(null, txt, "text/html", "UTF-8", null);
			Log.e(activity.logTag, "webview onReceivedError : " + failingUrl);
		}
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView wView, String url) {
		// Returns true, so WebView does not load the URL itself, for ebdlid: links and blocked
		// URLs; only allowed URLs get the default handling.
		boolean retVal = true;
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		
		if(AppConfig.debugLog) {
			Log.v(activity.logTag, "shouldOverrideUrlLoading: URL: " + url);
			Log.v(activity.logTag, "shouldOverrideUrlLoading: scheme: " + scheme);
		}
		
		if("ebdlid".equals(scheme)) {
			if(AppConfig.debugLog) Log.d(activity.logTag, "got ebdl request");
			
			uri = Uri.parse(url);
			// The ebdlid: URI goes unchanged as the data of an ACTION_VIEW Intent aimed at
			// BookshelfActivity.
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);

			intent.setClass(activity, BookshelfActivity.class);
			activity.startActivity(intent);
			
		} else if (activity.shopConfig.showBlockedUrlDialog(activity, url, false) != null) { // Check allowed
			// Nothing is loaded; the dialog from showBlockedUrlDialog is the only response.
			if(AppConfig.debugLog) Log.d(activity.logTag, "Url not allowed: " + url);
		} else {
			retVal = super.shouldOverrideUrlLoading(wView, url);
		}
		return retVal;
	}
}
