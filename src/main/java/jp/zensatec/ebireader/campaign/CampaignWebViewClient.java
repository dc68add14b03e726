/*
 * Makes links followed in the campaign WebView load in that same WebView.
 */
package jp.zensatec.ebireader.campaign;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class CampaignWebViewClient extends WebViewClient {
	final CampaignActivity activity;

	CampaignWebViewClient (CampaignActivity activity) {
		super();
		this.activity = activity;
	}


	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		// WebViewにURLをロードする
	    view.loadUrl(url);

	    // WebViewがURLを処理するようにfalseを返す
	    return false;
	}
}
