/*
 * Logs the user in to the shop in the background before ShopActivity shows a shop page.
 * doInBackground posts the account and password as JSON to UrlManager's login URL. It copies
 * returned cookies for the shop domain into WebView's CookieManager and decides from the JSON
 * reply whether the login worked. onPostExecute then calls the activity's loadIntentUrl or
 * showLoginFailed, and any network, HTTP or parse failure counts as a failed login.
 */
package jp.zensatec.ebireader.shop;

import android.os.AsyncTask;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.IOException;
import java.util.List;

import jp.zensatec.ebireader.net.UrlManager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAuthTask extends AsyncTask {
	private ShopActivity activity = null;
	private final String logTag = "UserAuthTask";

	public UserAuthTask(ShopActivity activity) {
		super();
		this.activity = activity;
	}
	
	/**
	 * Returns true only when the reply is a JSON object with a non-empty userId string; text that
	 * cannot be parsed gives false. An error reply is recognised by its Signature and its
	 * ErrorList is scanned only for logging. A reply without Signature or ErrorList skips that
	 * part through the inner catch.
	 */
	private Boolean parseAuthResponse(String response) {
		Boolean isUser = false;
		int status = 0;
		String message = "";
		String errorSignature = "EbiCommon.ErrorResponseMessage";
		
		JSONObject json;
		try {
			json = new JSONObject(response);
			Log.d(logTag, "JSON: " + json.toString());

			try {
				if ( errorSignature.equals( json.getString("Signature") ) ) {
					JSONArray errors = json.getJSONArray("ErrorList");
					// Stops at the first entry with a non-zero Code, so the logged status is the
					// first real error; for codes 0 then 5001, 5001 is logged.
					for(int i = 0; i < errors.length(); i++) {
						JSONObject error = errors.getJSONObject(i);
						Log.d(logTag, "ErrorList " + i + ": " + error.toString());
						status = error.getInt("Code");
						message = error.getString("Message");
						if (status != 0) {
							break;
						}
					}
				}

				Log.d(logTag, "Error status :" + status + ", Message: " + message);
			} catch(JSONException e) {};

			if (status > 5000) {
				// some error
				isUser = false;
			}
			
			String userId;
			try {
				userId = json.getString("userId");
				if ((userId != null) && (!userId.equals(""))) {
					isUser = true;
				} 
			}
			catch (JSONException e) {
				Log.d(logTag, "Unable to get User id.");
			}

		} catch(JSONException e) {
			e.printStackTrace();
		}
		return isUser;
	}
	
	/**
	 * Returns false for any status other than 200 without reading the body, and also for IO or
	 * JSON failures. The finally block shuts the client down on every path.
	 */
	private Boolean requestAuth(String userAuthPath, String userId, String password) {
		Boolean isUser = false;
		
		String response = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			/*
			 * Params
			 * email
			 * password
			 * spoofing
			 */
			
			String st = userAuthPath;
			HttpPost postMessage = new HttpPost(st);

			JSONObject payload = new JSONObject();
			payload.put("email", userId);
			payload.put("password", password);
			payload.put("spoofing", 0);

			// The body is a JSON object with email, password and spoofing set to 0, sent with JSON
			// Accept and Content-Type headers.
			postMessage.setEntity(new StringEntity(payload.toString()));
			postMessage.setHeader("Accept", "application/json");
			postMessage.setHeader("Content-Type", "application/json");

			HttpResponse resp = httpClient.execute(postMessage);
			int statusCode = resp.getStatusLine().getStatusCode();
			Log.d(logTag, "HTTP response:" + statusCode);
			
			if (statusCode == HttpStatus.SC_OK) {
				response = EntityUtils.toString(resp.getEntity(), "UTF-8");
				// Cookies are copied before shutdown because they live in this client's cookie
				// store.
				syncCookies(httpClient);
				httpClient.getConnectionManager().shutdown();
			} else {
				Log.d(logTag, "HTTP bad reply:" + statusCode);
				return false;
			}

			isUser = parseAuthResponse(response);
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		Log.d(logTag, "Got isUser response : " + response);
		return isUser;
	}
	
	/**
	 * Copies each cookie whose domain contains the configured domain as a substring into WebView's
	 * CookieManager. Each is keyed by that domain and stored as plain name=value, so path, expiry
	 * and other attributes are dropped; other cookies are skipped.
	 */
	private void syncCookies(DefaultHttpClient httpClient) {
		String headerDomain = UrlManager.getInstance().getDomain();
		List<Cookie> cookies = httpClient.getCookieStore().getCookies();
		
		CookieManager cookieManager = CookieManager.getInstance();
		for (Cookie cookie : cookies) {
			Log.d(logTag, "Cookie: " + cookie.toString());
			if( cookie.getDomain().indexOf(headerDomain) >= 0 ) {
				cookieManager.setCookie(headerDomain, cookie.getName() + "=" + cookie.getValue());
				CookieSyncManager.getInstance().sync();
			} else {
				Log.d(logTag, "Cookie not found");
			}
		}
	}
	
	/**
	 * params must hold the account at index 0 and the password at index 1, as ShopActivity passes
	 * them.
	 */
	protected Boolean authenticate(String... params) {
		String authUrl = UrlManager.getInstance().getLoginUrl();
		String userId = params[0];
		String password = params[1];
		Log.d(logTag, "account:" + userId);
		return requestAuth(authUrl, userId, password);
    }
	
	protected void onAuthResult(Boolean isUser) {
		Log.d(logTag, "onPostExecute result = " + isUser);
		// isUser cannot be null here, because requestAuth and parseAuthResponse both start from
		// false.
		if (isUser) {
			// it's ok, load bookshop
			activity.loadIntentUrl();
		} else {
			activity.showLoginFailed();
		}
    }

	@Override
	protected Object doInBackground(Object... params) {
		// execute receives a String[], which Java passes as the varargs array itself, so this cast
		// holds.
		return authenticate((String[])params);
	}

	@Override
	protected void onPostExecute(Object result) {
		// Runs on the UI thread, so the activity callbacks can load pages and show dialogs.
		onAuthResult((Boolean)result);
	}
}
