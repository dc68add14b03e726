/*
 * Answers new-window requests from the shop WebView with a fresh WebView that is never displayed.
 * Its NewWindowViewClient forwards the first URL into ShopActivity's main view.
 */
package jp.zensatec.ebireader.shop;

import android.os.Message;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import jp.zensatec.ebireader.AppConfig;

/**
 * Chrome client for browser.
 */
/* package */ class ShopChromeClient extends WebChromeClient {
	final ShopActivity activity;
	
	ShopChromeClient(ShopActivity shopActivity) {
		super();
		this.activity = shopActivity;
	}
	
	@Override
	public boolean onCreateWindow(WebView view,	boolean isDialog, boolean isUserGesture, Message resultMsg) {
		// Called for target="_BLANK" links.
		if( AppConfig.debugLog )
			Log.d(activity.logTag, "onCreateWindow Dialog=" + isDialog);
		
		WebView newWebView = new WebView(activity);
		newWebView.setWebViewClient(new NewWindowViewClient(this));
		
		// The new view goes back to WebView by setting it on the transport in resultMsg and
		// sending the message; returning true says a window was supplied.
		WebView.WebViewTransport wvt = (WebView.WebViewTransport)resultMsg.obj;
		wvt.setWebView(newWebView);
		resultMsg.sendToTarget();
		return true;
	}	
}
