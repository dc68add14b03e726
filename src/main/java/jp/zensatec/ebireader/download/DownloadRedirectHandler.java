/*
 * Wraps another RedirectHandler so that, while the HTTP client follows a redirect, the last path
 * segment of the Location header is kept as the ebija id. Redirect decisions and the returned
 * target URI come from the delegate unchanged, and getEbijaId only has a value after the client
 * has called getLocationURI.
 */
package jp.zensatec.ebireader.download;

import android.util.Log;

import java.net.URI;

import jp.zensatec.ebireader.AppConfig;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.protocol.HttpContext;

/**
 * リダイレクト先LocationからebijaIDを取得するリダイレクト処理クラス
 */
class DownloadRedirectHandler implements RedirectHandler {
	final DownloadService service;
	private String ebijaId;
	private RedirectHandler delegate;

	public DownloadRedirectHandler(DownloadService service, RedirectHandler delegate) {
		this.service = service;
		this.ebijaId = null;
		this.delegate = delegate;
	}

	/**
	 * Obtain ebija String retrieved from redirected Location ebija URI. This method can be used only after calling getLocationURI (call back function of
	 * httpClient)
	 *
	 * @return
	 */
	public String getEbijaId() {
		return ebijaId;
	}

	@Override public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
		Header[] locations = response.getHeaders("Location");
		for (Header h : locations) {
			String s = h.getValue();
			// Takes the text after the last '/', so "/a/b/123" gives "123". With no '/' the whole
			// value is kept, and with several Location headers the last one wins.
			ebijaId = s.substring(s.lastIndexOf('/') + 1);
			if (AppConfig.debugLog)
				Log.d("DownloadRedirecter", "Location=" + s + ", ebija=" + ebijaId);
		}
		return delegate.getLocationURI(response, context);
	}

	@Override public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
		return delegate.isRedirectRequested(response, context);
	}

}
