/*
 * Calls the campaign and coupon server endpoints through the request helpers of TrunkHttpClient. A
 * static initializer fills connectStatusMessages at class load, mapping server status codes to
 * string resource ids. request handles plain calls: it returns the body on HTTP 200 and turns
 * other statuses and I/O errors into DownloadException. connectCoupon reads the body line by line
 * instead: the first line goes to checkResponse and the second is returned as the session id. Both
 * paths release the HttpRequest in finally.
 */
package jp.zensatec.ebireader.download;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import id.brivavel.ebireader.R;
import jp.zensatec.ebireader.BookRegistry;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import lib.shared.util.http.HttpMethod;
import lib.shared.util.http.HttpRequest;

/**
 * キャンペーン serverへのクライアントー
 */
public class CampaignHttpClient extends TrunkHttpClient {
	/**
	 * Public and static, so it is shared by all instances; keys are status codes and values are
	 * string resource ids.
	 */
	public static Map connectStatusMessages = null;
	static {
		// The field is null when the class initializes, so the map is filled once per class load.
		if (connectStatusMessages == null) {
			Map map = newStatusMap();
			// 成功
			map.put(1, R.string.trunk_connect_status_0001);

			// 同期完了
			map.put(2, R.string.trunk_connect_status_0002);
			
			// Codes 1003 to 1006 use the coupon_connect_status strings, while the other codes
			// reuse trunk_connect_status strings.
			map.put(1003, R.string.coupon_connect_status_1003);

			map.put(1004,  R.string.coupon_connect_status_1004);

			map.put(1005, R.string.coupon_connect_status_1005);

			map.put(1006,  R.string.coupon_connect_status_1006);

			// 当てはまるものがありません
			map.put(2001, R.string.trunk_connect_status_2001);
			
			// アカウント情報が正しくない
			map.put(9000, R.string.trunk_connect_status_9000);

			// The map is published only after all entries are in, including 9000, which
			// connectCoupon also throws itself for missing credentials.
			connectStatusMessages = map;
		}
	}

	public CampaignHttpClient(Context context, boolean useDebugServer) {
		super(context, useDebugServer);
	}

	/**
	 * Returns null when a 200 response has no entity. A non-200 status is thrown as
	 * HttpResponseException and caught below, so the caller sees a DownloadException with the
	 * negated status, for example 404 becomes -404.
	 */
	private String request(final String URL, final HttpMethod method, final List<NameValuePair> nameValuePairs) throws DownloadException {
		String out = null;

		HttpRequest client = null;
		try {
			client = sendRequest(URL, method, nameValuePairs);
			HttpResponse response = client.getResponse();
			int statusCode = response.getStatusLine().getStatusCode();

			if (statusCode == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					// Shift-JIS is the fallback charset, used only when the response does not
					// declare one.
					out = EntityUtils.toString(entity, "Shift-JIS");
				}
			} else {
				// The reason phrase becomes the message when present; otherwise a fixed text is
				// used.
				String message = response.getStatusLine().getReasonPhrase();
				if (message != null) {
					throw new HttpResponseException(statusCode, message);
				} else {
					throw new HttpResponseException(statusCode, "HTTP Response Error");
				}
			}
		} catch (HttpResponseException e) {
			if (logEnabled)
				Log.e("CampaignHttpClient", e.getStatusCode() + e.getMessage());
			// Negating the status makes HTTP errors negative, unlike the positive server codes in
			// connectStatusMessages.
			throw new DownloadException(-e.getStatusCode(), e.getMessage());
		} catch (IOException e) {
			if (logEnabled)
				Log.e("CampaignHttpClient", e.getMessage());
			// -4000 stands for any I/O failure, including a body that cannot be read.
			throw new DownloadException(-4000, e.getMessage());
		} finally {
			// Release runs after the body has been read into out, on success and on failure.
			if (client != null)
				client.release();
		}

		return out;
	}
	
	public String getApiUrl(String url, String affil, String cid) throws DownloadException {
		if (logEnabled)
		Log.d("CampaignHttpClient", "getApiURL: " + url);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("affil", affil));
		// The cid argument is sent under the name shopid.
		params.add(new BasicNameValuePair("shopid", cid));

		return request(url, HttpMethod.GET, params);
	}

	/**
	*	ログイン
	*	
	* @param url
	* @param mode
	* @param email
	* @param passwd
	* @return sessionid 
	*/
	public String connectCoupon(String url, String mode, String email,
					String passwd, String envid, int webShopId) throws DownloadException {
		// Null or empty credentials fail before any network call, with code 9000, which has an
		// entry in connectStatusMessages.
		if(email == null || email.length() == 0 || passwd == null || passwd.length() == 0){
			throw new DownloadException(9000,
												"Account information invalid");
		}
		
		// generateCheck comes from the parent class; only the length of its result is logged.
		String check = generateCheck();
		if (logEnabled)
			Log.d("CampaignHttpClient", "check=(" + (check.length()) + ")");
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("passwd", passwd));
		
		// A webShopId of 30 sends androidnonapp as cid, and any other id sends idn-android.
		if (webShopId == 30) {
			params.add(new BasicNameValuePair("cid", "androidnonapp"));	
		} else {
			params.add(new BasicNameValuePair("cid", "idn-android"));	
		}
		params.add(new BasicNameValuePair("check", check));
				
		
		params.add(new BasicNameValuePair("envid", envid));
		params.add(new BasicNameValuePair("mode", mode));
		
		String session_id = null;
		BufferedReader reader = null;
		HttpRequest request = null;
		try {
			// The endpoint path is appended to url with no separator added, so url has to end with
			// one.
			request = sendRequest(url+"ebi_coupon/coupon_connect.asp", HttpMethod.POST, params);
			reader = request.getReader();
			/* http ステータス*/
			checkResponse(reader.readLine());
			// The first response line is the status passed to checkResponse. The second is the
			// session id, which is null if the body has only one line.
			session_id = reader.readLine();
			if (logEnabled)
				Log.d("CampaignHttpClient", "sessionid="+(session_id != null ? "****" : null));
			
			return session_id;
		} catch (HttpResponseException e) {
			if (logEnabled)
				Log.e("CampaignHttpClient", e.getStatusCode() + e.getMessage());
			throw new DownloadException(-e.getStatusCode(), e.getMessage());
		} catch (IOException e){
			if (logEnabled)
				Log.e("CampaignHttpClient", e.getMessage());
			throw new DownloadException(-4000, e.getMessage());
		} finally {
			// The reader is closed before the request is released, on every exit path.
			BookRegistry.closeQuietly(reader);
			if (request != null) {
				request.release();
			}
		}
	}
	
	public String getBundleCoupon(String url, String bundleId, String mailAddress, 
			String envid, String deviceInfo, String sessionId) throws DownloadException {
		if (logEnabled)
			Log.d("CampaignHttpClient", "checkBundleCampaign: " + url);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("bundle_id", bundleId));
		params.add(new BasicNameValuePair("mail_address", mailAddress));
		params.add(new BasicNameValuePair("envid", envid));
		params.add(new BasicNameValuePair("device_info", deviceInfo));
		params.add(new BasicNameValuePair("sessionid", sessionId));
		
		// Same flow as getApiUrl but sent with POST, with the endpoint path appended to url.
		return request(url+"ebi_coupon/get_bundle_coupon.asp", HttpMethod.POST, params);
	}
	
	public String checkBundleCampaign(String url, String envid, String cid) throws DownloadException {
		if (logEnabled)
			Log.d("CampaignHttpClient", "checkBundleCampaign: " + url);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("envid", envid));
		// The cid argument is sent under the name affil here; getApiUrl sends affil and cid as
		// separate parameters.
		params.add(new BasicNameValuePair("affil", cid));
		
		return request(url+"ebi_coupon/check_bundle_campaign.asp", HttpMethod.POST, params);
	}
}
