/*
 * Wraps the trunk server's text-over-HTTP API for sessions, books, folders, devices, reading
 * conditions and log upload. Most public methods build a list of name/value pairs and send it
 * through sendRequest. They then read the reply line by line: the first line is a tab-separated
 * status that checkResponse or checkStatus turns into a DownloadException, and the lines after it
 * carry counts and tab-separated rows that become Maps, ContentValues or strings. sendRequest runs
 * the parameters through signParams, which replaces values with digests keyed on a 36-character
 * session id whenever DefaultFlags.ifv is set. getSessionId caches the id returned by trunkConnect
 * in app preferences under "sessionID". HTTP status failures become a DownloadException with the
 * negated status code, and other I/O failures become -4000.
 */
package jp.zensatec.ebireader.download;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.BookRegistry;
import jp.zensatec.ebireader.DefaultFlags;
import jp.zensatec.ebireader.db.EBookSettingsDao;
import jp.zensatec.ebireader.db.EBookSettingsRecord;
import jp.zensatec.ebireader.db.EBookShopListDao;
import jp.zensatec.ebireader.net.Support;
import jp.zensatec.ebireader.prefs.AppPreferences;

import lib.shared.util.crypto.CryptoUtils;
import lib.shared.util.http.HttpMethod;
import lib.shared.util.http.HttpRequest;
import lib.shared.util.http.multipart.parts.FilePart;
import lib.shared.util.http.multipart.parts.FormPart;
import lib.shared.util.http.multipart.parts.StringPart;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class TrunkHttpClient {
	/**
	 * Each endpoint URL is built once, when the class loads, from AppConfig.getTrunkServerUrl(),
	 * so a later change to the server URL is not seen by these constants.
	 */
	private final static String connectionCheckUrl = AppConfig.getTrunkServerUrl() + "connection_check.asp";
	private final static String trunkConnectUrl = AppConfig.getTrunkServerUrl() + "trunk_connect.asp";
	private final static String weiboTrunkConnectUrl = AppConfig.getTrunkServerUrl() + "/weibo/trunk_connect.asp";
	private final static String readerVersionUrl = AppConfig.getTrunkServerUrl() + "get_readerversion.asp";
	private final static String folderListUrl = AppConfig.getTrunkServerUrl() + "get_folderlist.asp";
	private final static String renameFolderUrl = AppConfig.getTrunkServerUrl() + "rename_folder.asp";
	private final static String bookListUrl = AppConfig.getTrunkServerUrl() + "get_booklist.asp";
	private final static String bookInfoUrl = AppConfig.getTrunkServerUrl() + "get_bookinfo.asp";
	private final static String createFolderUrl = AppConfig.getTrunkServerUrl() + "create_folder.asp";
	private final static String deleteFolderUrl = AppConfig.getTrunkServerUrl() + "delete_folder.asp";
	private final static String moveFoldersUrl = AppConfig.getTrunkServerUrl() + "move_folders.asp";
	private final static String moveBooksUrl = AppConfig.getTrunkServerUrl() + "move_books.asp";
	private final static String registDeviceUrl = AppConfig.getTrunkServerUrl() + "regist_device.asp";
	private final static String deviceListUrl = AppConfig.getTrunkServerUrl() +  "get_devicelist.asp";
	private final static String removeDeviceUrl = AppConfig.getTrunkServerUrl() + "remove_device.asp";
	private final static String renameDeviceUrl = AppConfig.getTrunkServerUrl() + "rename_device.asp";
	private final static String connectedDeviceListUrl = AppConfig.getTrunkServerUrl() + "get_connected_devicelist.asp";
	private final static String registDeviceWithNewIdUrl = AppConfig.getTrunkServerUrl() + "regist_device_with_newid.asp";
	private final static String downloadBookUrl = AppConfig.getTrunkServerUrl() + "download_book.asp";
	private final static String downloadBookNotifyUrl = AppConfig.getTrunkServerUrl() + "download_book_notify.asp";
	private final static String uploadBookUrl = AppConfig.getTrunkServerUrl() + "upload_book.asp";
	private final static String uploadBookNotifyUrl = AppConfig.getTrunkServerUrl() + "upload_book_notify.asp";
	private final static String synchronizeFromLocalUrl = AppConfig.getTrunkServerUrl() + "synchronize_from_local.asp";
	private final static String synchronizeBeginUrl = AppConfig.getTrunkServerUrl() + "synchronize_begin.asp";
	private final static String synchronizeCommitUrl = AppConfig.getTrunkServerUrl() + "synchronize_commit.asp";
	private final static String synchronizeStatusUrl = AppConfig.getTrunkServerUrl() + "get_synchronize_status.asp";
	private final static String synchronizeFromIntegrationUrl = AppConfig.getTrunkServerUrl() + "synchronize_from_integration.asp";
	private final static String nearbyDeviceListUrl = AppConfig.getTrunkServerUrl() + "get_nearby_devicelist.asp";
	private final static String restoreBookUrl = AppConfig.getTrunkServerUrl() + "restore_book.asp";
	/**
	 * This is the only endpoint built on the log server URL rather than the trunk server URL; only
	 * sendLog posts to it.
	 */
	private final static String receiveLogUrl = AppConfig.getLogServerUrl() + "support/receive_log.asp";
	private final static String downloadEbijaUrl = AppConfig.getTrunkServerUrl() + "download_ebija.asp";
	/**
	 * Not final, so the first static block can replace it with an override path before any request
	 * uses it; downloadEbipreUrl below works the same way.
	 */
	private static String downloadEbixUrl = AppConfig.getTrunkServerUrl() + "download_ebix.asp";
	private static String downloadEbipreUrl = AppConfig.getTrunkServerUrl() + "download_ebipre.asp";
	private final static String downloadKeyUrl = AppConfig.getTrunkServerUrl() + "get_downloadkey.asp";
	private final static String bookListPagingSearchUrl =  AppConfig.getTrunkServerUrl() +  "get_booklist_paging_search.asp";
	private final static String ecBookInfoUrl = AppConfig.getTrunkServerUrl() + "json/get_ecbookinfo.asp";
	private final static String deleteBooksUrl = AppConfig.getTrunkServerUrl() + "delete_books.asp";
	private final static String getConditionUrl = AppConfig.getTrunkServerUrl() + "get_condition.asp";
	private final static String updateConditionUrl = AppConfig.getTrunkServerUrl() + "update_condition.asp";
	private final static String synchronizeFolderUrl = AppConfig.getTrunkServerUrl() + "synchronize_folder.asp";
	private final static String storageFolderUrl = AppConfig.getTrunkServerUrl() + "get_storage_folder.asp";
	private final static String btobShopListUrl = AppConfig.getTrunkServerUrl() + "get_btobshoplist.asp";
	private final static String registBookConfirmUrl = AppConfig.getTrunkServerUrl() + "get_registbook_confirm.asp";
	private final static String photobookDownloadEbixUrl = AppConfig.getTrunkServerUrl() + "photobook/download_ebix.asp";
	private final static String photobookBookListUrl = AppConfig.getTrunkServerUrl() + "photobook/get_booklist.asp";
	private final static String photobookBookInfoUrl = AppConfig.getTrunkServerUrl() + "photobook/get_bookinfo.asp";
	private final static String photobookSynchronizeLocalUrl = AppConfig.getTrunkServerUrl() + "photobook/synchronize_from_local.asp";
	private final static String photobookDeleteBooksUrl = AppConfig.getTrunkServerUrl() + "photobook/delete_books.asp";
	private final static String downloadEbdlUrl = AppConfig.getTrunkServerUrl() + "download_ebdl.asp";
	
	
	private static final String[] decoyStrings = { "abcdefg", "がぎぐげご", "赤青黄", };

	/**
	 * Used for preferences, settings DAOs and string resources; trunkConnect, getSessionId and
	 * getShopList need it to be non-null.
	 */
	protected Context context;
	/**
	 * Gates most debug logging in this instance; it is separate from the static
	 * AppConfig.verboseNet and AppConfig.debugLog flags that other branches check.
	 */
	protected boolean logEnabled;
	
	/**
	 * Written only by trunkConnect when loginType is 2, so a value from an earlier call stays on
	 * this instance until the next such login.
	 */
	public String nickname = null;
	
	static {
		// A configured override path is appended to the trunk server URL, for example an override
		// "x.asp" gives getTrunkServerUrl() + "x.asp". With no override the default
		// download_ebix.asp URL stays.
		if(AppConfig.getOverride("test.asp.download.ebix") != null){
			downloadEbixUrl = AppConfig.getTrunkServerUrl() + AppConfig.getOverride("test.asp.download.ebix");
			Log.d("EBIHttpClient", "DOWNLOAD_EBIX_URI="+downloadEbixUrl);
		}
		if(AppConfig.getOverride("test.asp.download.ebipre") != null){
			downloadEbipreUrl = AppConfig.getTrunkServerUrl() + AppConfig.getOverride("test.asp.download.ebipre");
			Log.d("EBIHttpClient", "DOWNLOAD_EBIPRE_URI="+downloadEbipreUrl);
		}
	}

	/**
	 * Holds only the context and log flag; each request builds its own HttpRequest, so an instance
	 * keeps no connection between calls.
	 */
	public TrunkHttpClient(Context context, boolean logEnabled) {
		this.context = context;
		this.logEnabled = logEnabled;
	}

	/**
	 * Rebuilds the parameter list so that each non-empty value is sent as an upper-cased digest
	 * instead of plain text. It returns the input unchanged when params is null, when
	 * DefaultFlags.ifv is empty, when no "sessionid" parameter exists or when the session id is
	 * not exactly 36 characters long. Requests without a session, such as getReaderVersion or
	 * getSynchronizeStatus, are therefore sent unsigned.
	 */
	@SuppressWarnings({ "unused", "unchecked" })
	private List signParams(List params) {
		if (params == null) {
			return null;
		}
		// Without an ifv value there is nothing to key the digest on, so the plain parameters go
		// out as they are.
		if (DefaultFlags.ifv == null || DefaultFlags.ifv.length() == 0) {
			if (AppConfig.verboseNet) {
				Log.v("EBIHttpClient", "createParam skip: no IFV");
			}
			return params;
		}

		// The parameter name is matched case-insensitively and the first match wins; every
		// sessionid entry is later skipped in the signing loop.
		String session = null;
		for (Iterator it = params.iterator(); it.hasNext();) {
			NameValuePair param = (NameValuePair) it.next();
			if (param.getName().equalsIgnoreCase("sessionid")) {
				session = param.getValue();
				break;
			}
		}

		// The byte splicing below copies session bytes 0 to 19 and 20 to 35, so anything but a
		// 36-character id falls back to the unsigned list.
		if (session == null || session.length() != 36) {
			if (AppConfig.verboseNet) {
				Log.v("EBIHttpClient", "createParam skip: no session");
			}
			return params;
		}

		// The output always starts with the session id in plain text and then the ifv, so the
		// server can recompute each digest from them.
		List list = new ArrayList();
		if (AppConfig.verboseNet) {
			Log.v("EBIHttpClient", "createParam: session=" + session);
		}
		list.add(new BasicNameValuePair("sessionid", session));
		list.add(new BasicNameValuePair("ifv", DefaultFlags.ifv));
		try {
			byte[] bSession = session.getBytes("UTF-8");
			for (Iterator it = params.iterator(); it.hasNext();) {
				NameValuePair param = (NameValuePair) it.next();
				if (param.getName().equalsIgnoreCase("sessionid")) {
					continue;
				}
				String value = param.getValue();
				// Null or empty values are dropped from the output entirely rather than sent
				// empty, so the server sees no such parameter.
				if (value != null && value.length() > 0) {
					if (AppConfig.verboseNet) {
						Log.v("EBIHttpClient", param.getName() + "=" + value);
					}
					// The ifv is appended to the value before hashing; for value "7" and ifv
					// "V10", bValue holds the 4 bytes of "7V10".
					byte[] bValue = (value+DefaultFlags.ifv).getBytes("UTF-8");
					// The value bytes are wedged into the session: bytes 0 to 19 of the session,
					// then the value bytes, then session bytes 20 to 35. For "7V10" the array is
					// 36 + 4 = 40 bytes.
					byte[] sbValue = new byte[bSession.length + bValue.length];
					System.arraycopy(bSession, 0, sbValue, 0, 20);
					System.arraycopy(bValue, 0, sbValue, 20, bValue.length);
					System.arraycopy(bSession, 20, sbValue, 20 + bValue.length, 16);
					
					// The first digest is the MD5 string of the spliced array, taken as UTF-8
					// bytes. It must be at least 32 bytes long, or the copy of bytes 12 to 31
					// below throws IndexOutOfBoundsException.
					byte[] bDigest1 = CryptoUtils.hash(sbValue, "MD5").getBytes("UTF-8");
					// The second digest uses CryptoUtils' default algorithm over the value bytes,
					// which are first XORed byte by byte with 0x5A when the ifv is V10.
					byte[] bDigest2 = CryptoUtils.hash(xorIfV10(bValue, DefaultFlags.ifv)).getBytes("UTF-8");
					byte[] hsbValue = new byte[bDigest1.length + bDigest2.length];
					// The second digest is spliced into the first after its 12th byte; the first
					// digest's bytes 12 to 31 go at the end.
					System.arraycopy(bDigest1, 0, hsbValue, 0, 12);
					System.arraycopy(bDigest2, 0, hsbValue, 12, bDigest2.length);
					System.arraycopy(bDigest1, 12, hsbValue, 12 + bDigest2.length, 20);
					
					if (AppConfig.verboseNet) {
						Log.v("EBIHttpClient", "send: " + new String(hsbValue).toUpperCase(Locale.US));
					}
					// The original parameter name is kept and only the value is replaced, so
					// callers need not know whether signing took place.
					list.add(new BasicNameValuePair(param.getName(), new String(hsbValue).toUpperCase(Locale.US)));
				} else {
					if (AppConfig.verboseNet) {
						Log.v("EBIHttpClient", "No value: " + param.getName());
					}
				}
			}
		} catch (NoSuchAlgorithmException e) {
			if (AppConfig.debugLog) {
				e.printStackTrace();
			}
			// On a missing algorithm or encoding the whole request falls back to the unsigned
			// parameters rather than sending a half-built list.
			return params;
		} catch (UnsupportedEncodingException e) {
			if (AppConfig.debugLog) {
				e.printStackTrace();
			}
			return params;
		}
		return list;
	}
	
	/**
	 * Returns a new mutable map each call, holding the codes shared by every operation (1000,
	 * 1001, 1002, 2000, 9999) mapped to string resource ids. Callers add their own codes to this
	 * copy without affecting the others. Keys are autoboxed Integers, which is why the
	 * sparse-array lint warning is suppressed.
	 */
	@SuppressLint("UseSparseArrays")
	protected static Map newStatusMap() {
		HashMap map = new HashMap();
		map.put(1000, R.string.trunk_error_status_1000);
		map.put(1001, R.string.trunk_error_status_1001);
		map.put(1002, R.string.trunk_error_status_1002);
		map.put(2000, R.string.trunk_error_status_2000);
		map.put(9999,
				R.string.trunk_error_status_9999);
		return map;
	}

	/**
	 * Routes the client through a proxy only when debug logging is on and both proxy host and port
	 * overrides are set. A port override that is not a number makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public static void applyProxy(DefaultHttpClient client) {
		if (AppConfig.debugLog && AppConfig.getOverride("test.http.proxy.host") != null && AppConfig.getOverride("test.http.proxy.port") != null) {
			// Setting the default-proxy route parameter sends every request from this client
			// through that host.
			HttpHost proxy = new HttpHost(AppConfig.getOverride("test.http.proxy.host"), Integer.parseInt(AppConfig.getOverride("test.http.proxy.port")));
			client.getParams().setParameter("http.route.default-proxy", proxy);
		}
	}


	/**
	 * Reports true only when an active network exists and is connected. Any exception while asking
	 * ConnectivityManager, including a null manager, is swallowed and reported as false.
	 */
	public static boolean isNetworkConnected(Context context) {
		try {
			ConnectivityManager manager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manager.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				return true;
			}
		} catch (Exception e) {
			if (AppConfig.debugLog) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Masks the bytes only when the ifv equals "V10", ignoring case. For any other ifv the same
	 * array object is returned, not a copy; for V10, the byte 0x31 becomes 0x31 ^ 0x5A = 0x6B.
	 */
	private byte[] xorIfV10(byte[] bValue, String ifv) {
		if(ifv.equalsIgnoreCase("V10")) { 
			// バージョンが V10 の場合 バイト単位で0x5Aとの XORを行なう
			byte[] encrypt_bValue = new byte[bValue.length];
			for(int i=0; i<bValue.length; ++i){
				encrypt_bValue[i] = (byte) (bValue[i] ^ 0x5A);
			}
			return encrypt_bValue;
		} else {
			return bValue;
		}
	}

	/**
	 * Removes the cached session id that getSessionId reads and writes, so the next getSessionId
	 * call logs in again. Preference errors are swallowed.
	 */
	public static void clearSession(Context cxt) {
		try { 
			SharedPreferences.Editor ed = AppPreferences.getAppPreferences(cxt)
					.edit();
			ed.remove("sessionID").commit();
			if (AppConfig.debugLog) {
				Log.d("EBIHttpClient", "removed trunk seession");
			}
		} catch (Exception ex) {
			if (AppConfig.debugLog) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Parses a status line "code<TAB>message" and throws DownloadException(code, message) when the
	 * code counts as an error for the given loginType. A null line, a line without a tab or a
	 * non-numeric code becomes code -9990 with the exception text as message.
	 */
	private void checkStatus(String line, int loginType) throws DownloadException {
		int errorCode;
		String message;
		if (AppConfig.verboseNet) {
			Log.d("EBIHttpClient", "checkStatus: " + line);
		}
		try {
			// split with limit 0 drops trailing empty fields, so "5\t" yields one element and
			// item[1] then fails into the -9990 path.
			String[] item = line.split("\t", 0);
			errorCode = Integer.parseInt(item[0]);
			message = item[1];
		} catch (Exception e) {
			if (logEnabled) {
				Log.d("EBIHttpClient", "Exception=" + e.toString());
			}
			errorCode = -9990;
			message = e.toString();
		}
		// The first clause reduces to code >= 2000, or loginType other than -1 and 2. For
		// checkResponse (loginType 0) any code below 0 or at least 1000 throws, so 0 to 999 is
		// success. For loginType -1 or 2 only codes of 2000 and above throw: 1003, -5 and even the
		// -9990 parse failure pass, and the caller goes on to read the next line.
		if (((errorCode > 1000 && errorCode >= 2000) || (loginType != -1 && loginType != 2))
				&& (errorCode < 0 || errorCode >= 1000)) {
			throw new DownloadException(errorCode, message);
		}
	}

	/**
	 * Sends a folder's book count and optional last sync date, and returns the integer on the
	 * reply's second line.
	 */
	public int synchronizeFolder(String sessonId, int folderId, int bookNum,
			String syncDate) throws DownloadException {
		BufferedReader br = null;
		if (logEnabled) {
			Log.d("EBIHttpClient", "synchronizeFolder");
		}

		List params = new ArrayList();
		params.add(new BasicNameValuePair("sessionid", sessonId));
		params.add(new BasicNameValuePair("folderid", Integer
				.toString(folderId)));
		params.add(new BasicNameValuePair("booknum", Integer.toString(bookNum)));
		// The sync date is sent only when known; a null date omits the parameter.
		if (syncDate != null) {
			params.add(new BasicNameValuePair("synchronizedate", syncDate));
		}
		HttpRequest request = null;
		try {
			request = sendRequest(synchronizeFolderUrl, HttpMethod.POST, params);
			br = request.getReader();

			// The status line must be consumed before the payload; every reader-based method below
			// reads it first in the same way.
			checkResponse(br.readLine());
			String line = br.readLine();
			// A missing or non-numeric second line makes Integer.parseInt throw
			// NumberFormatException, which is not one of the exceptions caught here and reaches
			// the caller unwrapped.
			int rsp = Integer.parseInt(line);
			if (logEnabled) {
				Log.d("EBIHttpClient", "synchronizeFolder=" + rsp);
			}

			return rsp;
		} catch (HttpResponseException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getStatusCode() + e.getMessage());
			}
			// The HTTP status is negated so that transport codes (for example 404 becomes -404)
			// never overlap the positive server codes that checkStatus reports.
			throw new DownloadException(-e.getStatusCode(), e.getMessage());
		} catch (IOException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getMessage());
			}
			// All other I/O failures, including a failed connection or read, share the single code
			// -4000.
			throw new DownloadException(-4000, e.getMessage());
		} finally {
			// The reader is closed before the request is released, and a close failure is only
			// logged so it cannot hide the method's result or exception.
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					if (AppConfig.debugLog) {
						e.printStackTrace();
					}
				}
			}
			if (request != null) {
				request.release();
			}
		}
	}
	
	/**
	 * Central send path for most endpoints: the parameters are signed first, then the debug proxy
	 * is applied. Sending happens lazily when a caller asks the request for a reader or calls
	 * execute.
	 */
	protected HttpRequest sendRequest(String url, HttpMethod method, List params) {
		HttpRequest request = new HttpRequest(url, method, signParams(params), AppConfig.verboseNet);
		// HttpRequest is passed where applyProxy takes a DefaultHttpClient, so it is a
		// DefaultHttpClient subclass and shares its proxy route parameter.
		applyProxy(request);
		return request;
	}

	/**
	 * Fetches book info as the full response body decoded as UTF-8, with no status line, unlike
	 * the other methods. It returns null when the HTTP status is outside 200 to 399.
	 */
	public String getEcBookInfo(String sessionId, String bookId,
			String dealerId, String langId) throws DownloadException {
		HttpRequest request = null;

		if (logEnabled) {
			Log.d("EBIHttpClient", "getECBookInfo");
		}

		List params = new ArrayList();
		if (sessionId != null) {
			params.add(new BasicNameValuePair("sessionid", sessionId));
		}
		params.add(new BasicNameValuePair("bookid", bookId));
		params.add(new BasicNameValuePair("dealerid", dealerId));
		// "XX" is the language id sent whenever the caller has none; several other methods here
		// use the same default.
		if (langId == null) {
			langId = "XX";
		}
		params.add(new BasicNameValuePair("langid", langId));
		String data = null;
		InputStream is = null;
		try {
			request = sendRequest(ecBookInfoUrl, HttpMethod.POST, params);

			// execute() is used rather than getReader() because the whole raw entity is needed and
			// its HTTP code is checked here.
			HttpResponse res = request.execute();
			int code = res.getStatusLine().getStatusCode();

			if (200 <= code && code < 400) {
				// The content length is only logged; it can be -1 when the server does not declare
				// one, and reading does not depend on it.
				int contentLen = (int) res.getEntity().getContentLength();
				if (logEnabled) {
					Log.d("EBIHttpClient", "getECBookInfo: len=" + contentLen);
				}
				is = res.getEntity().getContent();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int len;
				int index = 0;
				// The body is copied in 4096-byte chunks until end of stream; index ends equal to
				// the total byte count.
				while ((len = is.read(buf)) != -1) {
					bos.write(buf, 0, len);
					index += len;
				}
				if (logEnabled) {
					Log.d("EBIHttpClient", "getECBookInfo: index=" + index);
				}
				// Decoding happens after all bytes are collected, so a multi-byte character split
				// across chunks is still decoded correctly.
				data = new String(bos.toByteArray(), "utf-8");
				return data;
			} else {
				// data is still null here, so any HTTP status outside 200 to 399 yields null
				// rather than an exception.
				return data;
			}

		} catch (HttpResponseException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getStatusCode() + e.getMessage());
			}
			throw new DownloadException(-e.getStatusCode(), e.getMessage());
		} catch (IOException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getMessage());
			}
			throw new DownloadException(-4000, e.getMessage());
		} finally {
			if (request != null) {
				request.release();
			}
			// The stream is closed quietly after the request is released, so a failure while
			// closing never replaces the method's outcome.
			BookRegistry.closeQuietly(is);
		}
	}

	/**
	 * Logs in and returns the session id from the reply's second line, or null when the SNS path
	 * lacks a stored token or device id. loginType -1 means "use the stored login_type"; 2 selects
	 * the SNS path; other values use email and password. Depending on the stored type and the
	 * result, it may also reset stored SNS credentials.
	 */
	public String trunkConnect(String mode, String email,
			String passwd, String envID, String version, int clientType, int loginType) throws DownloadException {
		if (logEnabled) {
			Log.d("EBIHttpClient", "trunkConnect: " + "email=" + email + ","
					+ "passwd=****" + "," + "envID=" + envID + ","
					+ "mode=" + mode + "," + "version=" + version + "," + "LoginType="+ loginType);
		}

		// Email and password are required for every loginType except -1, including 2, although the
		// SNS path does not send them.
		if ((loginType != -1) && (email == null || email.length() == 0 || passwd == null || passwd
				.length() == 0)) {
			throw new DownloadException(9000, "Account information invalid");
		}
		String check = null;
		String deviceid = null;
		String sns_token = null;
		String check2 = null;

		// A fresh check value is made per login: 32 random digits followed by their keyed MD5
		// digest, from generateCheck.
		check = generateCheck();
			
		if (logEnabled) {
			Log.d("EBIHttpClient", "check=[" + check + "](" + check.length() + ")");
		}		

		int currentLoginType = 1;

		// The stored login type defaults to 1. It decides the path only when the caller passes -1.
		currentLoginType = AppPreferences.getAppPreferences(context).getInt(
				"login_type", 1);
		
		List params = new ArrayList();
		// The SNS path runs for an explicit loginType 2, or when the caller passes -1 and the
		// stored type is 2.
		if ((loginType == 2) || ((currentLoginType == 2) && (loginType == -1))) {
			sns_token = AppPreferences.getAppPreferences(context).getString(
					"sns_token", null);
			deviceid = AppPreferences.getAppPreferences(context).getString(
					"sns_deviceid", null);
			// Without both stored values the SNS login cannot be built, so null is returned before
			// any request is sent.
			if ((sns_token == null) || (deviceid == null)) {
				return null;
			}
			if (logEnabled) {
				Log.d("EBIHttpClient", "ebitoken : ****");
			}
			params.add(new BasicNameValuePair("ebitoken", sns_token));

			if (logEnabled) {
				Log.d("EBIHttpClient", "deviceid : " + deviceid);
			}
			params.add(new BasicNameValuePair("deviceid", deviceid));

			try {
				String hash = sns_token + deviceid;
				hash = CryptoUtils.hash(hash, "MD5");
				Random rand = new Random();
				// nextInt(9999) gives 0 to 9998, padded to four digits (42 becomes "0042"), and
				// the MD5 of token plus device id is appended.
				check2 = String.format("%04d", new Object[] { Integer
						.valueOf(rand.nextInt(9999)) });
				check2 += hash;
				if (logEnabled) {
					Log.d("EBIHttpClient", "check2 : " + check2);
				}
			} catch (NoSuchAlgorithmException e) {
				if (AppConfig.debugLog) {
					e.printStackTrace();
				}
				throw new DownloadException(-4000, e.getMessage());
			}

			params.add(new BasicNameValuePair("check2", check2));
		} else {
			// The plain account path sends email and password as parameters, which signParams
			// leaves alone here because no sessionid is in the list yet.
			params.add(new BasicNameValuePair("email", email));
			params.add(new BasicNameValuePair("passwd", passwd));
		}
		// clientType 30 selects the non-app client id; every other value sends the Android app id.
		if (clientType == 30) {
			params.add(new BasicNameValuePair("cid", "androidnonapp"));
		} else {
			params.add(new BasicNameValuePair("cid", "idn-android"));
		}
		params.add(new BasicNameValuePair("check", check));
		params.add(new BasicNameValuePair("envID", envID));
		params.add(new BasicNameValuePair("mode", mode));
		params.add(new BasicNameValuePair("version", version));

		HttpRequest request = null;
		BufferedReader reader = null;
		try {
			// The SNS endpoint is used under the same condition as the SNS parameters above, so
			// parameters and endpoint always match.
			if (loginType == 2) {
				request = sendRequest(weiboTrunkConnectUrl, HttpMethod.POST, params);
			} else {
				if ((currentLoginType == 2) && (loginType == -1))
					request = sendRequest(weiboTrunkConnectUrl, HttpMethod.POST, params);
				else
					request = sendRequest(trunkConnectUrl, HttpMethod.POST, params);
			}

			reader = request.getReader();
			// The caller's loginType is passed through, so for -1 and 2 server codes below 2000 do
			// not throw and the next line is taken as the session id.
			checkStatus(reader.readLine(), loginType);
			// May be null when the reply has only a status line, which matters for the SNS reset
			// check below.
			String rsp = reader.readLine();
			if (logEnabled) {
				Log.d("EBIHttpClient", "sessionid=" + rsp);
			}
			
			// Only an explicit SNS login reads a third line as the nickname; an empty or missing
			// line becomes a fixed default label.
			if (loginType == 2) {
				nickname = reader.readLine();
				if (logEnabled) {
					Log.d("EBIHttpClient", "nickname=" + nickname);
				}
				if (nickname == null || nickname.equals(""))
					nickname = "Weibo Account";
			}

			SharedPreferences.Editor ed;
			// Stored SNS credentials are cleared when the stored type is 2 and either the caller
			// passed -1, or an explicit SNS login returned no session. login_type is then set to 0
			// and the saved account settings are blanked. The session id is still returned.
			if (((currentLoginType == 2) && (loginType == -1))
					|| ((currentLoginType == 2) && (loginType == 2) && (rsp == null))) {
				ed = AppPreferences.getAppPreferences(context)
						.edit();
				// Each put is committed on its own, so the device id removal is persisted even if
				// the later commit fails.
				ed.putString("sns_deviceid", null).commit();
				ed.putInt("login_type", 0).commit();
				EBookSettingsDao.saveSettings(context, null, null, 0);
			}
			return rsp;
		} catch (HttpResponseException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getStatusCode() + e.getMessage());
			}
			throw new DownloadException(-e.getStatusCode(), e.getMessage());
		} catch (IOException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getMessage());
			}
			throw new DownloadException(-4000, e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					if (AppConfig.debugLog) {
						e.printStackTrace();
					}
				}
			}
			if (request != null) {
				request.release();
			}
		}
	}

	/**
	 * Returns the cached session id unless isNewLogin is true or nothing is cached; otherwise it
	 * logs in with the stored account and caches the new id. It throws 9000 when no stored account
	 * or secret exists.
	 */
	public String getSessionId(boolean isNewLogin) throws DownloadException {
		String sessionId = null;

		int loginType = AppPreferences.getAppPreferences(context).getInt(
				"login_type", 1);
		
		// With isNewLogin the cache is ignored but not cleared, so a failed new login leaves the
		// old id in place unless the error is 1003.
		if (!isNewLogin) {
			sessionId = AppPreferences.getAppPreferences(context).getString(
					"sessionID", null);
			
		}
		if (sessionId == null) {
			EBookSettingsRecord rec = EBookSettingsDao.getSettings(context);
			// An empty account or a null secret counts as no account; an empty secret passes this
			// check.
			if (rec == null || rec.account == null
					|| rec.account.length() == 0 || rec.secret == null) {
				throw new DownloadException(9000, "No accout");
			}
			String version = Support.getPackageVersion(context);
			// The extension number derived from the app version is passed as clientType, where 30
			// selects a different client id.
			int clientType = Support.getExtensionNumber(version);
			String envID = BookRegistry.getEnvId(context);
			try {
				sessionId = trunkConnect("login", rec.account, rec.secret,
						envID, version, clientType, loginType);
			} catch (DownloadException e) {
				// Only server code 1003 drops the cached id; other failures leave it for the next
				// call.
				if (e.errorCode == 1003) {
					SharedPreferences.Editor ed = AppPreferences.getAppPreferences(context)
							.edit();
					ed.remove("sessionID");
					ed.commit();
				}
				throw e;
			}
			// Whatever trunkConnect returned, including null from the SNS path, is written back
			// under "sessionID".
			SharedPreferences.Editor ed = AppPreferences.getAppPreferences(context)
					.edit();
			ed.putString("sessionID", sessionId);
			ed.commit();
		}
		return sessionId;
	}

	/**
	 * Returns one map per registered device, keyed "id", "pcid", "name" and "category", or null
	 * when the count line is 0 or negative.
	 */
	public List getDeviceList(String sessionId) throws DownloadException {
		BufferedReader br = null;
		if (logEnabled) {
			Log.d("EBIHttpClient", "getDeviceList");
		}

		List params = new ArrayList();
		params.add(new BasicNameValuePair("sessionid", sessionId));
		HttpRequest request = null;
		try {
			request = sendRequest(deviceListUrl, HttpMethod.POST, params);
			br = request.getReader();

			checkResponse(br.readLine());
			String line = br.readLine();
			// The second line is the number of device rows that follow; the loop reads exactly
			// that many.
			int rsp = Integer.parseInt(line);
			if (logEnabled) {
				Log.d("EBIHttpClient", "getDeviceList=" + rsp);
			}
			if (rsp <= 0) {
				return null;
			}
			List devices = new ArrayList();
			for (int i = 0; i < rsp; i++) {
				line = br.readLine();
				// Each row needs at least three tab-separated fields; a short row or a missing
				// line ends the call with an unchecked exception.
				String[] item = line.split("\t", 0);

				Map map = new HashMap();
				// The id is the 1-based row position in this reply, not a server value, so it can
				// change between calls.
				map.put("id", Integer.toString(i + 1));
				map.put("pcid", item[0]);
				map.put("name", item[1]);
				map.put("category", item[2]);
				if (logEnabled) {
					Log.d("EBIHttpClient", "getDeviceList:line=" + i + " "
							+ map.toString());
				}
				devices.add(map);
			}
			return devices;
		} catch (HttpResponseException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getStatusCode() + e.getMessage());
			}
			throw new DownloadException(-e.getStatusCode(), e.getMessage());
		} catch (IOException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getMessage());
			}
			throw new DownloadException(-4000, e.getMessage());
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					if (AppConfig.debugLog) {
						e.printStackTrace();
					}
				}
			}
			if (request != null) {
				request.release();
			}
		}
	}

	/**
	 * Fetches one page of books in a folder, rows firstNum to lastNum, with optional sort, search
	 * word and sync date. Each row becomes a ContentValues keyed by column name. It returns null
	 * when the book count is 0 or negative.
	 */
	public List getBookListPaging(String sessionId, int folderId, int sortId,
			int firstNum, int lastNum, String searchWord, String syncdate) throws DownloadException {
		if (logEnabled) {
			Log.d("EBIHttpClient", "getBookListPaging " + firstNum + "  "
					+ lastNum);
		}

		List params = new ArrayList();
		// summaryflg is always "1" here, while getPhotobookBookList lets the caller choose it.
		params.add(new BasicNameValuePair("summaryflg", "1"));
		params.add(new BasicNameValuePair("sessionid", sessionId));
		params.add(new BasicNameValuePair("folderid", Integer
				.toString(folderId)));
		// A negative sortId omits the parameter so the server's default order applies.
		if (sortId >= 0) {
			params.add(new BasicNameValuePair("sortid", Integer
					.toString(sortId)));
		}
		params.add(new BasicNameValuePair("firstrownum", Integer
				.toString(firstNum)));
		params.add(new BasicNameValuePair("lastrownum", Integer
				.toString(lastNum)));
		if (searchWord != null) {
			params.add(new BasicNameValuePair("searchword", searchWord));
		}
		if (syncdate != null) {
			params.add(new BasicNameValuePair("synchronizedate", syncdate));
		}

		HttpRequest request = null;
		BufferedReader reader = null;
		try {
			request = sendRequest(bookListPagingSearchUrl,
					HttpMethod.POST, params);
			reader = request.getReader();
			checkResponse(reader.readLine());
			// The reply carries three counts after the status line; only the third, the number of
			// rows sent, is used, and the first two are logged and discarded.
			int rsp = Integer.parseInt(reader.readLine());
			if (logEnabled) {
				Log.v("EBIHttpClient", "folderCount=" + rsp);
			}
			rsp = Integer.parseInt(reader.readLine());
			if (logEnabled) {
				Log.v("EBIHttpClient", "searchCount=" + rsp);
			}
			int count = Integer.parseInt(reader.readLine());
			if (logEnabled) {
				Log.v("EBIHttpClient", "count=" + count);
			}
			// A zero count returns null, while a page whose rows are all skipped below returns an
			// empty list.
			if (count <= 0) {
				return null;
			}
			List books = new ArrayList();
			for (int i = 0; i < count; i++) {
				String line = reader.readLine();
				// split with limit 0 drops trailing empty fields, so a row whose last columns are
				// empty can fall below the 16-field minimum and be skipped.
				String[] item = line.split("\t", 0);
				// Rows with fewer than 16 fields are skipped without error, so the list can be
				// shorter than count.
				if (item.length >= 16) {
					ContentValues cv = new ContentValues();
					cv.put("bookId", item[0]);
					cv.put("bookName", item[1]);
					cv.put("bookNameK", item[2]);
					cv.put("writer", item[3]);
					cv.put("writerK", item[4]);
					cv.put("image", item[5]);
					cv.put("spineURL", item[6]);
					cv.put("ebiFilename", item[7]);
					cv.put("bbDate", item[8]);
					cv.put("langId", item[9]);
					cv.put("downloadable", item[10]);
					// Field 11 is a flag, not a date: "true" in any case stores today's date as
					// "yyyy/MM/dd", and anything else stores the integer 0.
					if ("true".equalsIgnoreCase(item[11])) {
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy/MM/dd", Locale.US);
						// The two literals differ, so this branch always runs and readDate is
						// formatted in UTC.
						if (!"indonesia".equalsIgnoreCase("original")) {
							sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
						}
						cv.put("readDate", sdf.format(new Date()));
					} else {
						cv.put("readDate", 0);
					}
					cv.put("bookInfo", item[12]);
					cv.put("titleID", item[13]);
					cv.put("volumeTitle", item[14]);
					cv.put("volumeIndex", item[15]);
					// Field 16 is optional; a 16-field row leaves bodyFormat unset and
					// downloadable as the server sent it.
					if (item.length > 16) {
						cv.put("bodyFormat", item[16]);

						// From API level 21 on, body format "1" is marked as not downloadable
						if ((Support.getSdkVersion() >= 21)
								&& (item[16] != null) 
								&& ( "1" .equals(item[16]))) {
							// This overwrites the value put from field 10 earlier, so the order of
							// these two puts matters.
							cv.put("downloadable", "NG");
						}
					}
					// Fields 17 to 19 are read only when at least 20 fields exist; a row with 17
					// to 19 fields gets bodyFormat but no bookmark, folder or page count.
					if (item.length > 19) {
						if ("true".equalsIgnoreCase(item[17])) {
							cv.put("bookMark", 1);
						} else {
							cv.put("bookMark", -1);
						}
						// bookMark becomes 1 for "true" and -1 otherwise, while folder_id and
						// totalPage are kept as the server's strings.
						cv.put("folder_id", item[18]);
						cv.put("totalPage", item[19]);
					}
					if (logEnabled) {
						Log.v("EBIHttpClient", "getBookListPaging:line=" + i
								+ " " + line.length() + " " + cv.toString());
					}
					books.add(cv);
				}
			}
			return books;
		} catch (HttpResponseException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getStatusCode() + e.getMessage());
			}
			throw new DownloadException(-e.getStatusCode(), e.getMessage());
		} catch (IOException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getMessage());
			}
			throw new DownloadException(-4000, e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					if (AppConfig.debugLog) {
						e.printStackTrace();
					}
				}
			}
			if (request != null) {
				request.release();
			}
		}
	}

	/**
	 * Photobook counterpart of getBookListPaging, with no folder or sync date and a shorter row
	 * layout of at least 12 fields.
	 */
	public List getPhotobookBookList(String sessionId, int sortId,
			int firstNum, int lastNum, String searchWord, String summaryFlag) throws DownloadException {

		if (logEnabled) {
			Log.d("EBIHttpClient", "getPhotobookBookList " + firstNum + "  "
					+ lastNum);
		}

		List params = new ArrayList();
		// A null summaryFlag sends "1", matching the fixed value used by getBookListPaging.
		if (summaryFlag == null) {
			params.add(new BasicNameValuePair("summaryflg", "1"));
		} else {
			params.add(new BasicNameValuePair("summaryflg", summaryFlag));
		}
		params.add(new BasicNameValuePair("sessionid", sessionId));
		if (sortId >= 0) {
			params.add(new BasicNameValuePair("sortid", Integer
					.toString(sortId)));
		}
		params.add(new BasicNameValuePair("firstrownum", Integer
				.toString(firstNum)));
		params.add(new BasicNameValuePair("lastrownum", Integer
				.toString(lastNum)));
		if (searchWord != null) {
			params.add(new BasicNameValuePair("searchword", searchWord));
		}

		HttpRequest request = null;
		BufferedReader reader = null;
		try {
			request = sendRequest(photobookBookListUrl, HttpMethod.POST,
					params);
			reader = request.getReader();
			checkResponse(reader.readLine());
			int rsp = Integer.parseInt(reader.readLine());
			if (logEnabled) {
				Log.v("EBIHttpClient", "folderCount=" + rsp);
			}
			rsp = Integer.parseInt(reader.readLine());
			if (logEnabled) {
				Log.v("EBIHttpClient", "searchCount=" + rsp);
			}
			int count = Integer.parseInt(reader.readLine());
			if (logEnabled) {
				Log.v("EBIHttpClient", "count=" + count);
			}
			if (count <= 0) {
				return null;
			}
			List books = new ArrayList();
			for (int i = 0; i < count; i++) {
				String line = reader.readLine();
				String[] item = line.split("\t", 0);
				// Rows need at least 12 fields; shorter rows are skipped without error, so the
				// result can be shorter than count or empty.
				if (item.length >= 12) {
					ContentValues cv = new ContentValues();
					cv.put("bookId", item[0]);
					cv.put("bookName", item[1]);
					cv.put("bookNameK", item[2]);
					cv.put("writer", item[3]);
					cv.put("writerK", item[4]);
					cv.put("image", item[5]);
					cv.put("spineURL", item[6]);
					cv.put("ebiFilename", item[7]);
					cv.put("bookInfo", item[8]);
					cv.put("titleID", item[9]);
					cv.put("volumeTitle", item[10]);
					cv.put("volumeIndex", item[11]);
					// totalPage is taken from the optional 13th field only when present.
					if (item.length > 12) {
						cv.put("totalPage", item[12]);
					}
					if (logEnabled) {
						Log.v("EBIHttpClient", "getBookListPaging:line=" + i
								+ " " + line.length() + " " + cv.toString());
					}
					books.add(cv);
				}
			}
			return books;
		} catch (HttpResponseException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getStatusCode() + e.getMessage());
			}
			throw new DownloadException(-e.getStatusCode(), e.getMessage());
		} catch (IOException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getMessage());
			}
			throw new DownloadException(-4000, e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					if (AppConfig.debugLog) {
						e.printStackTrace();
					}
				}
			}
			if (request != null) {
				request.release();
			}
		}
	}

	/**
	 * Sends the local book lists to the integration sync endpoint and returns the books the server
	 * reports, each map marked with mode "del". It returns null when the count is 0 or negative.
	 */
	public List synchronizeLocal(String sessionId, int bookNum,
			String bookIdList, String folderIdList, String langIdlist,
			String actionflaglist, String syncDate) throws DownloadException {
		if (logEnabled) {
			Log.d("EBIHttpClient", "synchronizeLocal: ");
		}

		List params = new ArrayList();
		params.add(new BasicNameValuePair("sessionid", sessionId));
		params.add(new BasicNameValuePair("booknum", Integer.toString(bookNum)));
		params.add(new BasicNameValuePair("bookidlist", bookIdList));
		params.add(new BasicNameValuePair("folderidlist", folderIdList));
		params.add(new BasicNameValuePair("langidlist", langIdlist));
		params.add(new BasicNameValuePair("actionflaglist", actionflaglist));
		if (syncDate != null) {
			params.add(new BasicNameValuePair("synchronizedate", syncDate));
		}

		HttpRequest request = null;
		BufferedReader reader = null;
		try {
			// The request goes to the integration sync endpoint, not the one named
			// synchronize_from_local.
			request = sendRequest(synchronizeFromIntegrationUrl,
					HttpMethod.POST, params);
			reader = request.getReader();
			checkResponse(reader.readLine());
			int rsp = Integer.parseInt(reader.readLine());
			if (logEnabled) {
				Log.d("EBIHttpClient", "synchronizeLocal=" + rsp);
			}
			// Only a positive count reads rows; each row must hold at least bookid and langid
			// separated by a tab.
			if (rsp > 0) {
				List csList = new ArrayList();
				for (int i = 0; i < rsp; i++) {
					String line = reader.readLine();
					String[] item = line.split("\t", 0);
					Map map = new HashMap();
					map.put("bookid", item[0]);
					map.put("langid", item[1]);
					// The mode is fixed here, not read from the reply, so callers treat every
					// returned book as one to delete.
					map.put("mode", "del");

					if (logEnabled) {
						Log.d("EBIHttpClient", "synchronizeLocal:line=" + i
								+ "," + map.toString());
					}
					csList.add(map);
				}
				return csList;
			} else {
				// The connection manager is shut down before returning null; the finally block
				// still calls release afterwards.
				request.getConnectionManager().shutdown();
				return null;
			}
		} catch (HttpResponseException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getStatusCode() + e.getMessage());
			}
			throw new DownloadException(-e.getStatusCode(), e.getMessage());
		} catch (IOException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getMessage());
			}
			throw new DownloadException(-4000, e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					if (AppConfig.debugLog) {
						e.printStackTrace();
					}
				}
			}
			if (request != null) {
				request.release();
			}
		}
	}

	/**
	 * Asks for the latest and minimum reader versions and the update URL for a client id. No
	 * sessionid is sent, so signParams leaves the parameters unsigned.
	 */
	public Map getReaderVersion(String cID, String AffilName) throws DownloadException {
		if (logEnabled) {
			Log.d("EBIHttpClient", "getReaderVersion");
		}

		// The affiliate name is optional and omitted when null.
		List params = new ArrayList();
		params.add(new BasicNameValuePair("cid", cID));
		if (AffilName != null) {
			params.add(new BasicNameValuePair("affil", AffilName));
		}

		BufferedReader br = null;

		HttpRequest request = null;
		try {
			request = sendRequest(readerVersionUrl, HttpMethod.POST, params);
			br = request.getReader();

			checkResponse(br.readLine());
			Map map = new HashMap();
			// The three values come from consecutive lines; a reply that ends early stores null
			// for the missing keys rather than failing.
			map.put("latest", br.readLine());
			map.put("minimum", br.readLine());
			map.put("update_url", br.readLine());
			if (logEnabled) {
				Log.d("EBIHttpClient", "getReaderVersion: map=" + map);
			}
			return map;
		} catch (HttpResponseException e) {
			if (logEnabled) {
				e.printStackTrace();
			}
			throw new DownloadException(-e.getStatusCode(), e.getMessage());
		} catch (IOException e) {
			if (logEnabled) {
				e.printStackTrace();
			}
			throw new DownloadException(-4000, e.getMessage());
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					if (AppConfig.debugLog) {
						e.printStackTrace();
					}
				}
			}
			if (request != null) {
				request.release();
			}
		}
	}

	/**
	 * Registers an upload and returns the process id from the second line plus an optional
	 * modification date from the third. Optional fields are omitted when null, except langId,
	 * which defaults to "XX".
	 */
	public Map uploadBook(String sessionId, String bookId, String title,
			String ebi, String bbDate, String langId, String condition,
			String folderId, String dltype) throws DownloadException {
		if (logEnabled) {
			Log.d("EBIHttpClient", "uploadBook");
		}

		List params = new ArrayList();
		params.add(new BasicNameValuePair("sessionid", sessionId));
		params.add(new BasicNameValuePair("bookid", bookId));
		params.add(new BasicNameValuePair("title", title));
		params.add(new BasicNameValuePair("ebi", ebi));
		if (bbDate != null) {
			params.add(new BasicNameValuePair("bbdate", bbDate));
		}
		if (langId == null) {
			langId = "XX";
		}
		params.add(new BasicNameValuePair("langid", langId));
		if (condition != null) {
			params.add(new BasicNameValuePair("condition", condition));
		}
		if (folderId != null) {
			params.add(new BasicNameValuePair("folderid", folderId));
		}
		if (dltype != null) {
			params.add(new BasicNameValuePair("dltype", dltype));
		}
		HttpRequest request = null;
		BufferedReader reader = null;
		try {
			request = sendRequest(uploadBookUrl, HttpMethod.POST, params);
			reader = request.getReader();

			checkResponse(reader.readLine());
			Map map = new HashMap();
			// procid is stored even when null; moddate is added only when its line exists, so
			// callers must check containsKey or null.
			map.put("procid", reader.readLine());
			String line = reader.readLine();
			if (line != null) {
				map.put("moddate", line);
			}
			if (logEnabled) {
				Log.d("EBIHttpClient", "uploadBook=" + map.toString());
			}
			return map;
		} catch (HttpResponseException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getStatusCode() + e.getMessage());
			}
			throw new DownloadException(-e.getStatusCode(), e.getMessage());
		} catch (IOException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getMessage());
			}
			throw new DownloadException(-4000, e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					if (AppConfig.debugLog) {
						e.printStackTrace();
					}
				}
			}
			if (request != null) {
				request.release();
			}
		}
	}

	/**
	 * Uploads a zipped log as a multipart form with a time-based digest and reads the whole reply.
	 * It bypasses sendRequest, so no parameter signing applies, though the debug proxy still does.
	 */
	public void sendLog(File ziplog, String logver) throws DownloadException {
		if (logEnabled) {
			Log.d("EBIHttpClient", "sendlog");
		}

		String mdate = null;
		String hash1 = null;
		try {
			// The pattern packs seconds, day, minutes, month, 12-hour hour and two-digit year;
			// lowercase "mm" is minutes and "MM" is month.
			MessageFormat mf = new MessageFormat("{0,date,ssddmmMMhhyy}");
			mdate = mf.format(new Object[] { Calendar.getInstance().getTime() });
			// The digest input is a fixed key, the client id, the log version and mdate
			// concatenated in that order; the server must rebuild the same string.
			hash1 = "YOUR_CHECK_KEY";
			hash1 += "idn-android";
			hash1 += logver;
			hash1 += mdate;
			// Two passes: first CryptoUtils' default hash of the string, then MD5 of that result.
			hash1 = CryptoUtils.hash(hash1);
			hash1 = CryptoUtils.hash(hash1, "MD5");
			if (logEnabled) {
				Log.d("EBIHttpClient", "logVer=" + logver + " digest=" + hash1);
			}
		} catch (NoSuchAlgorithmException e) {
			if (logEnabled) {
				e.printStackTrace();
			}
			throw new DownloadException(-4000, e.getMessage());
		}

		// The fifth slot is left null and filled below because the FilePart constructor can throw
		// FileNotFoundException, which must map to -4000.
		FormPart[] parts = { new StringPart("cid", "idn-android"),
				new StringPart("mdate", mdate), new StringPart("digest", hash1),
				new StringPart("logver", logver), null };
		try {
			parts[4] = new FilePart("enclogs", ziplog);
		} catch (FileNotFoundException fnfe) {
			if (logEnabled) {
				fnfe.printStackTrace();
			}
			throw new DownloadException(-4000, fnfe.getMessage());
		}

		// This constructor takes form parts instead of name/value pairs, so the upload is sent as
		// multipart.
		HttpRequest request = new HttpRequest(receiveLogUrl, parts, logEnabled);

		BufferedReader reader = null;
		try {
			// The proxy is applied before getReader() so the upload itself goes through it.
			applyProxy(request);
			reader = request.getReader();
			String line = reader.readLine();
			// The first line is checked as a status before the rest is read; later lines are only
			// logged.
			checkResponse(line);
			// The loop drains the reply to its end so the upload is fully consumed before release.
			while (line != null) {
				if (logEnabled) {
					Log.d("EBIHttpClient", line);
				}
				line = reader.readLine();
			}
			reader.close();
		} catch (HttpResponseException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getStatusCode() + e.getMessage());
			}
			throw new DownloadException(-e.getStatusCode(), e.getMessage());
		} catch (IOException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getMessage());
			}
			throw new DownloadException(-4000, e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					if (AppConfig.debugLog) {
						e.printStackTrace();
					}
				}
			}
			// No null check is needed because the request was built before the try block.
			request.release();
		}
	}

	/**
	 * Deletes a folder by id; success means the status line passes checkResponse, and nothing else
	 * is read.
	 */
	public void deleteFolder(String sessionId, int folderId) throws DownloadException {
		if (logEnabled) {
			Log.d("EBIHttpClient", "deleteFolder: " + folderId);
		}

		List params = new ArrayList();
		params.add(new BasicNameValuePair("sessionid", sessionId));
		params.add(new BasicNameValuePair("folderid", Integer
				.toString(folderId)));
		HttpRequest request = null;
		BufferedReader reader = null;
		try {
			request = sendRequest(deleteFolderUrl, HttpMethod.POST, params);
			reader = request.getReader();

			// Only the status line is read; all the void methods below follow the same pattern and
			// report failure solely by exception.
			checkResponse(reader.readLine());
		} catch (HttpResponseException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getStatusCode() + e.getMessage());
			}
			throw new DownloadException(-e.getStatusCode(), e.getMessage());
		} catch (IOException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getMessage());
			}
			throw new DownloadException(-4000, e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					if (AppConfig.debugLog) {
						e.printStackTrace();
					}
				}
			}
			if (request != null) {
				request.release();
			}
		}
	}

	/**
	 * Renames a folder; the name goes out as a signed digest whenever signParams applies.
	 */
	public void renameFolder(String sessionId, int folderId, String name) throws DownloadException {
		if (logEnabled) {
			Log.d("EBIHttpClient", "renameFolder: " + folderId);
		}

		List params = new ArrayList();
		params.add(new BasicNameValuePair("sessionid", sessionId));
		params.add(new BasicNameValuePair("folderid", Integer
				.toString(folderId)));
		params.add(new BasicNameValuePair("name", name));
		HttpRequest request = null;
		BufferedReader reader = null;
		try {
			request = sendRequest(renameFolderUrl, HttpMethod.POST, params);
			reader = request.getReader();

			checkResponse(reader.readLine());
		} catch (HttpResponseException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getStatusCode() + e.getMessage());
			}
			throw new DownloadException(-e.getStatusCode(), e.getMessage());
		} catch (IOException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getMessage());
			}
			throw new DownloadException(-4000, e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					if (AppConfig.debugLog) {
						e.printStackTrace();
					}
				}
			}
			if (request != null) {
				request.release();
			}
		}
	}

	/**
	 * Deletes photobooks by an id list and count. sessionid is optional; without it the request is
	 * not signed.
	 */
	public void deletePhotoBooks(String sessionId, String bookIdList,
			int bookNum) throws DownloadException {
		if (logEnabled) {
			Log.d("EBIHttpClient", "deletePhotoBooks");
		}

		List params = new ArrayList();
		// A null session id omits the parameter rather than sending an empty one.
		if (sessionId != null) {
			params.add(new BasicNameValuePair("sessionid", sessionId));
		}
		params.add(new BasicNameValuePair("bookidlist", bookIdList));
		params.add(new BasicNameValuePair("booknum", Integer.toString(bookNum)));
		HttpRequest request = null;
		BufferedReader reader = null;
		try {
			request = sendRequest(photobookDeleteBooksUrl, HttpMethod.POST,
					params);
			reader = request.getReader();

			checkResponse(reader.readLine());
		} catch (HttpResponseException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getStatusCode() + e.getMessage());
			}
			throw new DownloadException(-e.getStatusCode(), e.getMessage());
		} catch (IOException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getMessage());
			}
			throw new DownloadException(-4000, e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					if (AppConfig.debugLog) {
						e.printStackTrace();
					}
				}
			}
			if (request != null) {
				request.release();
			}
		}
	}

	/**
	 * Moves the listed books into the folder given by listId, sent under the "folderid" name.
	 */
	public void moveBooks(String sessionId, String listId, int bookNum,
			String bookIdList) throws DownloadException {
		if (logEnabled) {
			Log.d("EBIHttpClient", "moveBooks");
		}

		List params = new ArrayList();
		params.add(new BasicNameValuePair("sessionid", sessionId));
		// listId is passed unchanged as the target folder id string.
		params.add(new BasicNameValuePair("folderid", listId));
		params.add(new BasicNameValuePair("booknum", Integer.toString(bookNum)));
		params.add(new BasicNameValuePair("bookidlist", bookIdList));
		HttpRequest request = null;
		BufferedReader reader = null;
		try {
			request = sendRequest(moveBooksUrl, HttpMethod.POST, params);
			reader = request.getReader();

			checkResponse(reader.readLine());
		} catch (HttpResponseException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getStatusCode() + e.getMessage());
			}
			throw new DownloadException(-e.getStatusCode(), e.getMessage());
		} catch (IOException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getMessage());
			}
			throw new DownloadException(-4000, e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					if (AppConfig.debugLog) {
						e.printStackTrace();
					}
				}
			}
			if (request != null) {
				request.release();
			}
		}
	}

	/**
	 * Deletes books on the server. deleteType 1 sends the book and language id lists with their
	 * count; any other type sends only the type.
	 */
	public void deleteBooks(String sessionId, String bookIdList,
			String langIdList, int bookNum, int deleteType) throws DownloadException {
		if (logEnabled) {
			Log.d("EBIHttpClient", "deleteBooks: type=" + deleteType);
		}

		List params = new ArrayList();
		if (sessionId != null) {
			params.add(new BasicNameValuePair("sessionid", sessionId));
		}
		// For other delete types the lists and count are ignored even when the caller passes them.
		if (deleteType == 1) {
			params.add(new BasicNameValuePair("bookidlist", bookIdList));
			params.add(new BasicNameValuePair("langidlist", langIdList));
			params.add(new BasicNameValuePair("booknum", Integer
					.toString(bookNum)));
		}
		params.add(new BasicNameValuePair("deletetype", Integer
				.toString(deleteType)));
		HttpRequest request = null;
		BufferedReader reader = null;
		try {
			request = sendRequest(deleteBooksUrl, HttpMethod.POST, params);
			reader = request.getReader();

			checkResponse(reader.readLine());
		} catch (HttpResponseException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getStatusCode() + e.getMessage());
			}
			throw new DownloadException(-e.getStatusCode(), e.getMessage());
		} catch (IOException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getMessage());
			}
			throw new DownloadException(-4000, e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					if (AppConfig.debugLog) {
						e.printStackTrace();
					}
				}
			}
			if (request != null) {
				request.release();
			}
		}
	}

	/**
	 * Fetches a single service-info line from a fixed absolute address rather than the configured
	 * trunk server. The null parameter list makes signParams return null, so nothing is signed.
	 */
	public String getTrunkServiceInfo() throws DownloadException {
		if (logEnabled) {
			Log.d("EBIHttpClient", "getTrunkServiceInfo");
		}

		BufferedReader br = null;

		HttpRequest request = null;
		try {
			request = sendRequest(
					"https://www.bookservice.example/trunk_mobile/trunk_service_info.asp",
					HttpMethod.POST, null);

			br = request.getReader();

			// The line after the status is returned as is and can be null when the reply ends
			// there.
			checkResponse(br.readLine());

			String line = br.readLine();
			if (logEnabled) {
				Log.d("EBIHttpClient", "getTrunkServiceInfo: line=" + line);
			}

			return line;
		} catch (HttpResponseException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getStatusCode() + e.getMessage());
			}
			throw new DownloadException(-e.getStatusCode(), e.getMessage());
		} catch (IOException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getMessage());
			}
			throw new DownloadException(-4000, e.getMessage());
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					if (AppConfig.debugLog) {
						e.printStackTrace();
					}
				}
			}
			if (request != null) {
				request.release();
			}
		}
	}

	/**
	 * Photobook version of synchronizeLocal: each reply row is a bare book id, returned as a map
	 * with mode "del", or null when the count is 0 or negative.
	 */
	public List synchronizePhotobookLocal(String sessionId, int bookNum,
			String bookIdList) throws DownloadException {
		if (logEnabled) {
			Log.d("EBIHttpClient", "synchronizePhotobookLocal: ");
		}

		List params = new ArrayList();
		params.add(new BasicNameValuePair("sessionid", sessionId));
		params.add(new BasicNameValuePair("booknum", Integer.toString(bookNum)));
		params.add(new BasicNameValuePair("bookidlist", bookIdList));

		HttpRequest request = null;
		BufferedReader reader = null;
		try {
			request = sendRequest(photobookSynchronizeLocalUrl,
					HttpMethod.POST, params);
			reader = request.getReader();
			checkResponse(reader.readLine());
			int count = Integer.parseInt(reader.readLine());
			if (logEnabled) {
				Log.d("EBIHttpClient", "synchronizePhotobookLocal:count="
						+ count);
			}
			if (count > 0) {
				List csList = new ArrayList();
				for (int i = 0; i < count; i++) {
					String line = reader.readLine();
					Map map = new HashMap();
					// The whole line is the id, with no tab splitting, so a null line stores a
					// null id.
					map.put("bookid", line);
					map.put("mode", "del");

					if (logEnabled) {
						Log.d("EBIHttpClient", "synchronizePhotobookLocal="
								+ i + " " + map.toString());
					}
					csList.add(map);
				}
				return csList;
			} else {
				// As in synchronizeLocal, the connection manager is shut down here and release
				// still runs in finally.
				request.getConnectionManager().shutdown();
				return null;
			}
		} catch (HttpResponseException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getStatusCode() + e.getMessage());
			}
			throw new DownloadException(-e.getStatusCode(), e.getMessage());
		} catch (IOException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getMessage());
			}
			throw new DownloadException(-4000, e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					if (AppConfig.debugLog) {
						e.printStackTrace();
					}
				}
			}
			if (request != null) {
				request.release();
			}
		}
	}

	/**
	 * Lists folders, optionally filtered by content type, as maps keyed folderid, folder_name,
	 * book_cnt and disp_order. It returns null when the count is 0 or negative.
	 */
	public List getFolderList(String sessionId, String contentType) throws DownloadException {
		if (logEnabled) {
			Log.d("EBIHttpClient", "getFolderList: " + contentType);
		}

		List params = new ArrayList();
		params.add(new BasicNameValuePair("sessionid", sessionId));
		// A null content type omits the filter.
		if (contentType != null) {
			params.add(new BasicNameValuePair("cnttype", contentType));
		}

		HttpRequest request = null;
		BufferedReader reader = null;
		try {
			request = sendRequest(folderListUrl, HttpMethod.POST, params);
			reader = request.getReader();
			checkResponse(reader.readLine());
			int count = Integer.parseInt(reader.readLine());
			if (logEnabled) {
				Log.d("EBIHttpClient", "getFolderList count=" + count);
			}
			if (count > 0) {
				List list = new ArrayList();
				for (int i = 0; i < count; i++) {
					String line = reader.readLine();
					// Each row needs four tab-separated fields; fewer make item[3] throw an
					// unchecked exception.
					String[] item = line.split("\t", 0);
					Map map = new HashMap();
					map.put("folderid", item[0]);
					map.put("folder_name", item[1]);
					map.put("book_cnt", item[2]);
					map.put("disp_order", item[3]);
					if (logEnabled) {
						Log.v("EBIHttpClient", "getFolderList:line=" + i + " "
								+ map);
					}
					list.add(map);
				}
				return list;
			} else {
				return null;
			}
		} catch (HttpResponseException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getStatusCode() + e.getMessage());
			}
			throw new DownloadException(-e.getStatusCode(), e.getMessage());
		} catch (IOException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getMessage());
			}
			throw new DownloadException(-4000, e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					if (AppConfig.debugLog) {
						e.printStackTrace();
					}
				}
			}
			if (request != null) {
				request.release();
			}
		}
	}

	/**
	 * Fetches a book's reading condition nodes, optionally only when they have changed since
	 * conditionmoddate. The returned map always holds "count"; with a count of 1 or more it also
	 * holds "moddate" and one "node" + id entry per row.
	 */
	public Map getCondition(String sessionid, String bookid, String langid,
			String conditionmoddate) throws DownloadException {
		if (logEnabled) {
			Log.d("EBIHttpClient", "getCondition: " + bookid);
		}

		List params = new ArrayList();
		params.add(new BasicNameValuePair("sessionid", sessionid));
		params.add(new BasicNameValuePair("bookid", bookid));
		if (langid == null) {
			langid = "XX";
		}
		params.add(new BasicNameValuePair("langid", langid));
		if (conditionmoddate != null) {
			params.add(new BasicNameValuePair("conditionmoddate",
					conditionmoddate));
		}
		HttpRequest request = null;
		BufferedReader reader = null;
		try {
			request = sendRequest(getConditionUrl, HttpMethod.POST, params);
			reader = request.getReader();
			checkResponse(reader.readLine());
			Map map = new HashMap();
			int count = Integer.parseInt(reader.readLine());
			// count is stored back as a string, so a count of 0 returns a map holding only "count"
			// = "0".
			map.put("count", Integer.toString(count));
			// The modification date line comes only when at least one node follows, so it is read
			// inside this branch.
			if (count >= 1) {
				map.put("moddate", reader.readLine());
				for (int i = 0; i < count; i++) {
					String line = reader.readLine();
					// Null lines and lines shorter than two characters are skipped but still use
					// up one of the count iterations.
					if (line == null || line.length() < 2) {
						continue;
					}
					String[] item = line.split("\t", 0);
					// A row "3\tabc" becomes key "node3" with value "abc"; a later row with the
					// same id overwrites the earlier one.
					map.put("node" + item[0], item[1]);
				}
				if (logEnabled) {
					Log.d("EBIHttpClient", "getCondition=" + map.toString());
				}
			}
			return map;
		} catch (HttpResponseException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getStatusCode() + e.getMessage());
			}
			throw new DownloadException(-e.getStatusCode(), e.getMessage());
		} catch (IOException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getMessage());
			}
			throw new DownloadException(-4000, e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					if (AppConfig.debugLog) {
						e.printStackTrace();
					}
				}
			}
			if (request != null) {
				request.release();
			}
		}
	}

	/**
	 * Sends the read numbers, condition nodes and last access time for a book, and returns the
	 * server's new modification date under "moddate".
	 */
	public Map updateCondition(String sessionid, String bookid, String langid,
			String readnolist, String conditionnodelist, String lastaccess) throws DownloadException {
		if (logEnabled) {
			Log.d("EBIHttpClient", "updateCondition: " + bookid);
		}

		List params = new ArrayList();
		params.add(new BasicNameValuePair("sessionid", sessionid));
		params.add(new BasicNameValuePair("bookid", bookid));
		if (langid == null) {
			langid = "XX";
		}
		params.add(new BasicNameValuePair("langid", langid));
		params.add(new BasicNameValuePair("readnolist", readnolist));
		params.add(new BasicNameValuePair("conditionnodelist", conditionnodelist));
		params.add(new BasicNameValuePair("lastaccess", lastaccess));
		HttpRequest request = null;
		BufferedReader reader = null;
		try {
			request = sendRequest(updateConditionUrl, HttpMethod.POST, params);
			reader = request.getReader();
			checkResponse(reader.readLine());
			Map map = new HashMap();
			map.put("moddate", reader.readLine());
			if (logEnabled) {
				Log.d("EBIHttpClient", "updateCondition=" + map.toString());
			}
			return map;
		} catch (HttpResponseException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getStatusCode() + e.getMessage());
			}
			throw new DownloadException(-e.getStatusCode(), e.getMessage());
		} catch (IOException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getMessage());
			}
			throw new DownloadException(-4000, e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					if (AppConfig.debugLog) {
						e.printStackTrace();
					}
				}
			}
			if (request != null) {
				request.release();
			}
		}
	}

	/**
	 * Returns every line after the status as a device entry, or null when there are none. Unlike
	 * the counted lists, it reads until end of stream.
	 */
	public String[] getConnectedDeviceList(String sessionId) throws DownloadException {
		if (logEnabled) {
			Log.d("EBIHttpClient", "getConectedDeviceList");
		}

		List params = new ArrayList();
		params.add(new BasicNameValuePair("sessionid", sessionId));

		HttpRequest request = null;
		BufferedReader reader = null;
		try {
			request = sendRequest(connectedDeviceListUrl, HttpMethod.POST,
					params);
			reader = request.getReader();
			checkResponse(reader.readLine());
			List devices = new ArrayList();
			// Reading stops only at end of stream, so any trailing lines the server sends become
			// entries too.
			while (true) {
				String line = reader.readLine();
				if (line == null) {
					break;
				}
				devices.add(line);
				if (AppConfig.verboseLog) {
					Log.v("EBIHttpClient", line);
				}
			}
			// An empty result is reported as null, not an empty array.
			if (devices.size() > 0) {
				String[] names = new String[devices.size()];
				return (String[]) devices.toArray(names);
			} else {
				return null;
			}
		} catch (HttpResponseException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getStatusCode() + e.getMessage());
			}
			throw new DownloadException(-e.getStatusCode(), e.getMessage());
		} catch (IOException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getMessage());
			}
			throw new DownloadException(-4000, e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					if (AppConfig.debugLog) {
						e.printStackTrace();
					}
				}
			}
			if (request != null) {
				request.release();
			}
		}
	}

	/**
	 * Builds the login check value: 32 random decimal digits followed by the MD5 of those digits
	 * joined with a fixed key. It returns null when MD5 is unavailable.
	 */
	protected String generateCheck() {
		Random rand = new Random();
		StringBuilder sb = new StringBuilder();
		// rand.nextInt(10) gives one digit per pass, so the random prefix is always exactly 32
		// characters.
		for (int i = 0; i < 32; i++) {
			sb.append(Integer.toString(rand.nextInt(10)));
		}
		String hash = sb.toString();
		// The key is appended only to the digest input; the returned value starts with the bare
		// digits so the server can recompute the digest.
		sb.append("YOUR_CHECK_KEY");
		String digest = null;
		try {
			digest = CryptoUtils.hash(sb.toString(), "MD5");
		} catch (NoSuchAlgorithmException e) {
			if (logEnabled) {
				e.printStackTrace();
			}
		}
		if (digest == null) {
			if (logEnabled) {
				Log.e("EBIHttpClient", "genCheck check2 = null");
			}
			return null;
		}
		// The result is the 32 digits followed by the digest string, so its length is 32 plus the
		// digest's length.
		String check = hash + digest;
		return check;
	}

	/**
	 * Refreshes the local shop table from the server's dealer list and always keeps the company's
	 * own dealer entry. It returns the first line with fewer than two fields, or null when all
	 * rows are stored.
	 */
	public String getShopList(String sessionId) throws DownloadException {

		if (logEnabled) {
			Log.d("EBIHttpClient", "getShopList");
		}

		// INSERT COMPANY DEALERID
		new EBookShopListDao();
		// The company entry is saved before the request, so it exists locally even when the
		// request later fails.
		EBookShopListDao.saveShop(context, context.getString(R.string.company),
				"30101");

		HttpRequest request = null;
		BufferedReader reader = null;

		try {
			List params = new ArrayList();
			params.add(new BasicNameValuePair("sessionid", sessionId));
			request = sendRequest(btobShopListUrl, HttpMethod.POST, params);
			reader = request.getReader();

			// The local table is cleared only after the status line passes, so a failed request
			// keeps the existing shops.
			checkResponse(reader.readLine());

			// DELETE DATA
			EBookShopListDao.deleteShops(context);
			// INSERT COMPANY DEALERID
			EBookShopListDao.saveShop(context, context.getString(R.string.company),
					"30101");

			// The line after the status is a total that is only logged; the rows after it are read
			// until end of stream.
			String sum = reader.readLine();
			if (logEnabled) {
				Log.d("EBIHttpClient", "getShopList: sum=" + sum);
			}
			String line = reader.readLine();
			while (line != null) {
				String[] item = line.split("\t", 0);
				// A line without a tab stops processing and is returned; shops already saved stay
				// saved.
				if (item.length < 2) {
					return line;
				}

				// SAVE DATA TO DB
				EBookShopListDao.saveShop(context, item[1], item[0]);

				if (logEnabled) {
					Log.d("EBIHttpClient", "dealerID = " + item[0]
							+ " shop_name = " + item[1]);
				}
				line = reader.readLine();
			}
			// After the loop line is always null, so a fully parsed list returns null.
			return line;
		} catch (HttpResponseException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getStatusCode() + e.getMessage());
			}
			throw new DownloadException(-e.getStatusCode(), e.getMessage());
		} catch (IOException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getMessage());
			}
			throw new DownloadException(-4000, e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					if (AppConfig.debugLog) {
						e.printStackTrace();
					}
				}
			}
			if (request != null) {
				request.release();
			}
		}
	}

	/**
	 * Returns a book's page count, contents and info strings from three consecutive lines; missing
	 * lines become null values.
	 */
	public Map getBookInfo(String sessionid, String bookid, String langId) throws DownloadException {
		if (logEnabled) {
			Log.d("EBIHttpClient", "getBookInfo " + bookid);
		}

		List params = new ArrayList();
		params.add(new BasicNameValuePair("sessionid", sessionid));
		params.add(new BasicNameValuePair("bookid", bookid));
		if (langId == null) {
			langId = "XX";
		}
		params.add(new BasicNameValuePair("langid", langId));
		HttpRequest request = null;
		BufferedReader reader = null;
		try {
			request = sendRequest(bookInfoUrl, HttpMethod.POST, params);
			reader = request.getReader();
			checkResponse(reader.readLine());
			Map map = new HashMap();
			map.put("pages", reader.readLine());
			map.put("contents", reader.readLine());
			map.put("info", reader.readLine());
			if (logEnabled) {
				Log.d("EBIHttpClient", "getBookInfo: " + map.toString());
			}
			return map;
		} catch (HttpResponseException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getStatusCode() + e.getMessage());
			}
			throw new DownloadException(-e.getStatusCode(), e.getMessage());
		} catch (IOException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getMessage());
			}
			throw new DownloadException(-4000, e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					if (AppConfig.debugLog) {
						e.printStackTrace();
					}
				}
			}
			if (request != null) {
				request.release();
			}
		}
	}

	/**
	 * Creates a folder with the given name; the server's folder id is not read.
	 */
	public void createFolder(String sessionId, String folderName) throws DownloadException {
		if (logEnabled) {
			Log.d("EBIHttpClient", "createFolder: " + folderName);
		}

		List params = new ArrayList();
		params.add(new BasicNameValuePair("sessionid", sessionId));
		params.add(new BasicNameValuePair("name", folderName));
		HttpRequest request = null;
		BufferedReader reader = null;
		try {
			request = sendRequest(createFolderUrl, HttpMethod.POST, params);
			reader = request.getReader();
			checkResponse(reader.readLine());
		} catch (HttpResponseException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getStatusCode() + e.getMessage());
			}
			throw new DownloadException(-e.getStatusCode(), e.getMessage());
		} catch (IOException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getMessage());
			}
			throw new DownloadException(-4000, e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					if (AppConfig.debugLog) {
						e.printStackTrace();
					}
				}
			}
			if (request != null) {
				request.release();
			}
		}
	}

	/**
	 * Photobook variant of getBookInfo with two lines, pages and info, and no language id.
	 */
	public Map getPhotoBookInfo(String sessionid, String bookid) throws DownloadException {
		if (logEnabled) {
			Log.d("EBIHttpClient", "getBookInfo " + bookid);
		}

		List params = new ArrayList();
		params.add(new BasicNameValuePair("sessionid", sessionid));
		params.add(new BasicNameValuePair("bookid", bookid));

		HttpRequest request = null;
		BufferedReader reader = null;
		try {
			request = sendRequest(photobookBookInfoUrl, HttpMethod.POST,
					params);
			reader = request.getReader();
			checkResponse(reader.readLine());
			Map map = new HashMap();
			map.put("pages", reader.readLine());
			map.put("info", reader.readLine());
			if (logEnabled) {
				Log.d("EBIHttpClient", "getPhotoBookInfo: " + map.toString());
			}
			return map;
		} catch (HttpResponseException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getStatusCode() + e.getMessage());
			}
			throw new DownloadException(-e.getStatusCode(), e.getMessage());
		} catch (IOException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getMessage());
			}
			throw new DownloadException(-4000, e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					if (AppConfig.debugLog) {
						e.printStackTrace();
					}
				}
			}
			if (request != null) {
				request.release();
			}
		}
	}

	/**
	 * Checks with loginType 0, so only codes 0 to 999 count as success; for example "0\tOK" passes
	 * and "1003\t..." throws DownloadException(1003, ...).
	 */
	protected void checkResponse(String line) throws DownloadException {
		checkStatus(line, 0);
	}

	/**
	 * Renames the device identified by pcid.
	 */
	public void renameDevice(String sessionId, String pcid, String name) throws DownloadException {
		if (logEnabled) {
			Log.d("EBIHttpClient", "renameDevice:pcid=" + pcid + ",name="
					+ name);
		}

		List params = new ArrayList();
		params.add(new BasicNameValuePair("sessionid", sessionId));
		params.add(new BasicNameValuePair("pcid", pcid));
		params.add(new BasicNameValuePair("name", name));
		HttpRequest request = null;
		BufferedReader reader = null;
		try {
			request = sendRequest(renameDeviceUrl, HttpMethod.POST, params);
			reader = request.getReader();
			checkResponse(reader.readLine());
		} catch (HttpResponseException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getStatusCode() + e.getMessage());
			}
			throw new DownloadException(-e.getStatusCode(), e.getMessage());
		} catch (IOException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getMessage());
			}
			throw new DownloadException(-4000, e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					if (AppConfig.debugLog) {
						e.printStackTrace();
					}
				}
			}
			if (request != null) {
				request.release();
			}
		}
	}

	/**
	 * Starts a book download and returns the process id and condition from the next two lines,
	 * plus moddate when a fourth line exists.
	 */
	public Map downloadBook(String sessionid, String bookid, String langid) throws DownloadException {
		if (logEnabled) {
			Log.d("EBIHttpClient", "downloadBook");
		}

		List params = new ArrayList();
		params.add(new BasicNameValuePair("sessionid", sessionid));
		params.add(new BasicNameValuePair("bookid", bookid));
		if (langid == null) {
			langid = "XX";
		}
		params.add(new BasicNameValuePair("langid", langid));
		HttpRequest request = null;
		BufferedReader reader = null;
		try {
			request = sendRequest(downloadBookUrl, HttpMethod.POST, params);
			reader = request.getReader();

			checkResponse(reader.readLine());
			Map map = new HashMap();
			map.put("procid", reader.readLine());
			map.put("condition", reader.readLine());
			// moddate is optional and added only when present; procid and condition are stored
			// even when null.
			String output = reader.readLine();
			if (output != null) {
				map.put("moddate", output);
			}
			if (logEnabled) {
				Log.d("EBIHttpClient", "downloadBook=" + map.toString());
			}
			return map;
		} catch (HttpResponseException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getStatusCode() + e.getMessage());
			}
			throw new DownloadException(-e.getStatusCode(), e.getMessage());
		} catch (IOException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getMessage());
			}
			throw new DownloadException(-4000, e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					if (AppConfig.debugLog) {
						e.printStackTrace();
					}
				}
			}
			if (request != null) {
				request.release();
			}
		}
	}

	/**
	 * Registers the current device under the given name.
	 */
	public void registDevice(String sessionId, String name) throws DownloadException {
		if (logEnabled) {
			Log.d("EBIHttpClient", "registDevice:name=" + name);
		}

		List params = new ArrayList();
		params.add(new BasicNameValuePair("sessionid", sessionId));
		params.add(new BasicNameValuePair("name", name));
		HttpRequest request = null;
		BufferedReader reader = null;
		try {
			request = sendRequest(registDeviceUrl, HttpMethod.POST, params);
			reader = request.getReader();
			checkResponse(reader.readLine());
		} catch (HttpResponseException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getStatusCode() + e.getMessage());
			}
			throw new DownloadException(-e.getStatusCode(), e.getMessage());
		} catch (IOException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getMessage());
			}
			throw new DownloadException(-4000, e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					if (AppConfig.debugLog) {
						e.printStackTrace();
					}
				}
			}
			if (request != null) {
				request.release();
			}
		}
	}

	/**
	 * Removes the device identified by pcid from the account.
	 */
	public void removeDevice(String sessionId, String pcid) throws DownloadException {
		if (logEnabled) {
			Log.d("EBIHttpClient", "removeDevice:pcid=" + pcid);
		}

		List params = new ArrayList();
		params.add(new BasicNameValuePair("sessionid", sessionId));
		params.add(new BasicNameValuePair("pcid", pcid));
		HttpRequest request = null;
		BufferedReader reader = null;
		try {
			request = sendRequest(removeDeviceUrl, HttpMethod.POST, params);
			reader = request.getReader();
			checkResponse(reader.readLine());
		} catch (HttpResponseException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getStatusCode() + e.getMessage());
			}
			throw new DownloadException(-e.getStatusCode(), e.getMessage());
		} catch (IOException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getMessage());
			}
			throw new DownloadException(-4000, e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					if (AppConfig.debugLog) {
						e.printStackTrace();
					}
				}
			}
			if (request != null) {
				request.release();
			}
		}
	}

	/**
	 * Reports a download's progress or result for a process id, with the caller's mode string.
	 */
	public void downloadBookNotify(String sessionid, String procid, String mode) throws DownloadException {
		if (logEnabled) {
			Log.d("EBIHttpClient", "downloadBookNotify");
		}

		List params = new ArrayList();
		params.add(new BasicNameValuePair("sessionid", sessionid));
		params.add(new BasicNameValuePair("procid", procid));
		params.add(new BasicNameValuePair("mode", mode));
		HttpRequest request = null;
		BufferedReader reader = null;
		try {
			request = sendRequest(downloadBookNotifyUrl, HttpMethod.POST, params);
			reader = request.getReader();
			checkResponse(reader.readLine());
		} catch (HttpResponseException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getStatusCode() + e.getMessage());
			}
			throw new DownloadException(-e.getStatusCode(), e.getMessage());
		} catch (IOException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getMessage());
			}
			throw new DownloadException(-4000, e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					if (AppConfig.debugLog) {
						e.printStackTrace();
					}
				}
			}
			if (request != null) {
				request.release();
			}
		}
	}

	/**
	 * Returns the single status line after the header for the given mode. For "run", "account" and
	 * "device" a configured override is returned instead and no request is made.
	 */
	public String getSynchronizeStatus(String cID, String version, String mode) throws DownloadException {
		if (logEnabled) {
			Log.d("EBIHttpClient", "getSynchronizeStatus: " + mode);
		}

		// The overrides are checked per mode; an unknown mode or an unset override falls through
		// to the server.
		if (("run".equals(mode)) && (AppConfig.getOverride("test.sync.stat.run") != null)) {
			return AppConfig.getOverride("test.sync.stat.run");
		}
		if (("account".equals(mode)) && (AppConfig.getOverride("test.sync.stat.account") != null)) {
			return AppConfig.getOverride("test.sync.stat.account");
		}
		if (("device".equals(mode)) && (AppConfig.getOverride("test.sync.stat.device") != null)) {
			return AppConfig.getOverride("test.sync.stat.device");
		}

		// No sessionid is sent, so these parameters go out unsigned.
		List params = new ArrayList();
		params.add(new BasicNameValuePair("cid", cID));
		params.add(new BasicNameValuePair("version", version));
		params.add(new BasicNameValuePair("mode", mode));
		HttpRequest request = null;
		BufferedReader reader = null;
		try {
			request = sendRequest(synchronizeStatusUrl, HttpMethod.POST, params);
			reader = request.getReader();
			checkResponse(reader.readLine());
			return reader.readLine();
		} catch (HttpResponseException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getStatusCode() + e.getMessage());
			}
			throw new DownloadException(-e.getStatusCode(), e.getMessage());
		} catch (IOException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getMessage());
			}
			throw new DownloadException(-4000, e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					if (AppConfig.debugLog) {
						e.printStackTrace();
					}
				}
			}
			if (request != null) {
				request.release();
			}
		}
	}

	/**
	 * Registers a device under the given pcid as its new id.
	 */
	public void registDeviceWithNewId(String sessionId, String pcid) throws DownloadException {
		if (logEnabled) {
			Log.d("EBIHttpClient", "registDevice:name=" + pcid);
		}

		List params = new ArrayList();
		params.add(new BasicNameValuePair("sessionid", sessionId));
		params.add(new BasicNameValuePair("pcid", pcid));

		HttpRequest request = null;
		BufferedReader reader = null;
		try {
			request = sendRequest(registDeviceWithNewIdUrl, HttpMethod.POST,
					params);
			reader = request.getReader();
			checkResponse(reader.readLine());
		} catch (HttpResponseException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getStatusCode() + e.getMessage());
			}
			throw new DownloadException(-e.getStatusCode(), e.getMessage());
		} catch (IOException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getMessage());
			}
			throw new DownloadException(-4000, e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					if (AppConfig.debugLog) {
						e.printStackTrace();
					}
				}
			}
			if (request != null) {
				request.release();
			}
		}
	}

	/**
	 * Returns the download key from the reply's second line. The session id is optional, and
	 * without it the request is not signed.
	 */
	public String getDownloadKey(String sessonId, String bookId, String langid) throws DownloadException {
		if (logEnabled) {
			Log.d("EBIHttpClient", "getDownloadKey: " + bookId);
		}

		List params = new ArrayList();
		// A null session omits the parameter rather than sending an empty one.
		if (sessonId != null) {
			params.add(new BasicNameValuePair("sessionid", sessonId));
		}
		params.add(new BasicNameValuePair("bookid", bookId));
		if (langid == null) {
			langid = "XX";
		}
		params.add(new BasicNameValuePair("langid", langid));
		HttpRequest request = null;
		BufferedReader reader = null;
		try {
			request = sendRequest(downloadKeyUrl, HttpMethod.POST, params);

			reader = request.getReader();
			checkResponse(reader.readLine());
			return reader.readLine();
		} catch (HttpResponseException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getStatusCode() + e.getMessage());
			}
			throw new DownloadException(-e.getStatusCode(), e.getMessage());
		} catch (IOException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getMessage());
			}
			throw new DownloadException(-4000, e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					if (AppConfig.debugLog) {
						e.printStackTrace();
					}
				}
			}
			if (request != null) {
				request.release();
			}
		}
	}

	/**
	 * Tells the server an upload for procid has finished; only the status line is checked.
	 */
	public void uploadBookNotify(String sessionid, String procid) throws DownloadException {
		if (logEnabled) {
			Log.d("EBIHttpClient", "uploadBookNotify " + procid);
		}

		List params = new ArrayList();
		params.add(new BasicNameValuePair("sessionid", sessionid));
		params.add(new BasicNameValuePair("procid", procid));
		HttpRequest request = null;
		BufferedReader reader = null;
		try {
			request = sendRequest(uploadBookNotifyUrl, HttpMethod.POST, params);
			reader = request.getReader();
			checkResponse(reader.readLine());
		} catch (HttpResponseException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getStatusCode() + e.getMessage());
			}
			throw new DownloadException(-e.getStatusCode(), e.getMessage());
		} catch (IOException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getMessage());
			}
			throw new DownloadException(-4000, e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					if (AppConfig.debugLog) {
						e.printStackTrace();
					}
				}
			}
			if (request != null) {
				request.release();
			}
		}
	}

	/**
	 * Returns the server's single confirmation line for registering a book, or null when the reply
	 * ends after the status.
	 */
	public String getRegistBookConfirm(String sessionid, String bookid,
			String langid) throws DownloadException {
		if (logEnabled) {
			Log.d("EBIHttpClient", "getRegistBookConfirm: bookid=" + bookid
					+ " " + langid);
		}

		List params = new ArrayList();
		params.add(new BasicNameValuePair("sessionid", sessionid));
		params.add(new BasicNameValuePair("bookid", bookid));
		if (langid == null) {
			langid = "XX";
		}
		params.add(new BasicNameValuePair("langid", langid));
		HttpRequest request = null;
		BufferedReader reader = null;
		try {
			request = sendRequest(registBookConfirmUrl, HttpMethod.POST, params);
			reader = request.getReader();
			checkResponse(reader.readLine());

			String line = reader.readLine();
			if (logEnabled) {
				Log.d("EBIHttpClient", "getRegistBookConfirm=" + line);
			}

			return line;
		} catch (HttpResponseException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getStatusCode() + e.getMessage());
			}
			throw new DownloadException(-e.getStatusCode(), e.getMessage());
		} catch (IOException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getMessage());
			}
			throw new DownloadException(-4000, e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					if (AppConfig.debugLog) {
						e.printStackTrace();
					}
				}
			}
			if (request != null) {
				request.release();
			}
		}
	}

	public Map downloadEbijx(String sessionId, String procId) throws DownloadException {
		HttpRequest request = null;
		if (logEnabled) {
			Log.d("EBIHttpClient", "downloadEbijx");
		}

		List params = new ArrayList();
		params.add(new BasicNameValuePair("sessionid", sessionId));
		params.add(new BasicNameValuePair("procid", procId));

		BufferedReader reader = null;
		try {
			// Uses downloadEbixUrl, which the first static block may have redirected to an
			// override path.
			request = sendRequest(downloadEbixUrl, HttpMethod.POST, params);
			reader = request.getReader();

			checkResponse(reader.readLine());
			String title = reader.readLine();
			// A null title line makes equals throw NullPointerException, which is not caught here.
			if (title.equals("Error")) {
				String errstr = reader.readLine();
				String sxerr = reader.readLine().substring("XERR://".length());
				int err = Integer.parseInt(sxerr);
				throw new DownloadException(err, errstr);
			}
			Map map = new HashMap();
			map.put("title", title);
			// key and url are read in this fixed order after the title.
			map.put("key", reader.readLine());
			map.put("url", reader.readLine());

			if (logEnabled) {
				Log.d("EBIHttpClient", "downloadEbijx " + map.toString());
			}
			return map;
		} catch (HttpResponseException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getStatusCode() + e.getMessage());
			}
			throw new DownloadException(-e.getStatusCode(), e.getMessage());
		} catch (IOException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getMessage());
			}
			throw new DownloadException(-4000, e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					if (AppConfig.debugLog) {
						e.printStackTrace();
					}
				}
			}
			if (request != null) {
				request.release();
			}
		}
	}

	/**
	 * Same reply format as downloadEbijx, against the photobook endpoint.
	 */
	public Map downloadPhotobook(String sessionId, String procID) throws DownloadException {
		HttpRequest request = null;
		if (logEnabled) {
			Log.d("EBIHttpClient", "downloadPhotobook");
		}

		List params = new ArrayList();
		params.add(new BasicNameValuePair("sessionid", sessionId));
		// The argument is sent under the "bookid" name even though the parameter is called procID.
		params.add(new BasicNameValuePair("bookid", procID));

		BufferedReader reader = null;
		try {
			request = sendRequest(photobookDownloadEbixUrl, HttpMethod.POST,
					params);
			reader = request.getReader();

			checkResponse(reader.readLine());
			String title = reader.readLine();
			if (title.equals("Error")) {
				String errstr = reader.readLine();
				String sxerr = reader.readLine().substring("XERR://".length());
				int err = Integer.parseInt(sxerr);
				throw new DownloadException(err, errstr);
			}
			Map map = new HashMap();
			map.put("title", title);
			map.put("key", reader.readLine());
			map.put("url", reader.readLine());

			if (logEnabled) {
				Log.d("EBIHttpClient", "downloadPhotobook " + map.toString());
			}
			return map;
		} catch (HttpResponseException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getStatusCode() + e.getMessage());
			}
			throw new DownloadException(-e.getStatusCode(), e.getMessage());
		} catch (IOException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getMessage());
			}
			throw new DownloadException(-4000, e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					if (AppConfig.debugLog) {
						e.printStackTrace();
					}
				}
			}
			if (request != null) {
				request.release();
			}
		}
	}

	/**
	 * Same reply format as downloadEbijx, but against the preview endpoint, which can also be
	 * overridden at class load.
	 */
	public Map downloadEbipre(String sessionId, String procid) throws DownloadException {
		HttpRequest request = null;
		BufferedReader reader = null;
		if (logEnabled) {
			Log.d("EBIHttpClient", "downloadEbipre");
		}

		List params = new ArrayList();
		params.add(new BasicNameValuePair("sessionid", sessionId));
		params.add(new BasicNameValuePair("procid", procid));
		try {
			request = sendRequest(downloadEbipreUrl, HttpMethod.POST, params);
			reader = request.getReader();

			checkResponse(reader.readLine());
			String title = reader.readLine();
			if (title.equals("Error")) {
				String errstr = reader.readLine();
				String sxerr = reader.readLine().substring("XERR://".length());
				int err = Integer.parseInt(sxerr);
				throw new DownloadException(err, errstr);
			}

			Map map = new HashMap();
			map.put("title", title);
			map.put("key", reader.readLine());
			map.put("url", reader.readLine());

			if (logEnabled) {
				Log.d("EBIHttpClient", "downloadEbijx=" + map.toString());
			}
			return map;
		} catch (HttpResponseException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getStatusCode() + e.getMessage());
			}
			throw new DownloadException(-e.getStatusCode(), e.getMessage());
		} catch (IOException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getMessage());
			}
			throw new DownloadException(-4000, e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					if (AppConfig.debugLog) {
						e.printStackTrace();
					}
				}
			}
			if (request != null) {
				request.release();
			}
		}
	}

	/**
	 * Returns the download link on the line after the status for the given sku, or null when the
	 * reply ends there.
	 */
	public String downloadEbdl(String sessionId, String sku) throws DownloadException {

		if (logEnabled) {
			Log.d("EBIHttpClient", "downloadEbdl: " + sku);
		}

		List params = new ArrayList();
		params.add(new BasicNameValuePair("sessionid", sessionId));
		params.add(new BasicNameValuePair("sku", sku));

		HttpRequest request = null;
		BufferedReader reader = null;
		try {
			request = sendRequest(downloadEbdlUrl, HttpMethod.POST, params);
			reader = request.getReader();

			checkResponse(reader.readLine());
			
			String link = reader.readLine();

			// The link is logged only under the global verbose network flag, not this instance's
			// logEnabled.
			if (AppConfig.verboseNet) {
				Log.d("EBIHttpClient", "ebdl=[" + link + "]");
			}
			return link;
		} catch (HttpResponseException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getStatusCode() + e.getMessage());
			}
			throw new DownloadException(-e.getStatusCode(), e.getMessage());
		} catch (IOException e) {
			if (logEnabled) {
				Log.e("EBIHttpClient", e.getMessage());
			}
			throw new DownloadException(-4000, e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					if (AppConfig.debugLog) {
						e.printStackTrace();
					}
				}
			}
			if (request != null) {
				request.release();
			}
		}
	}

	/* The trunk errors accoding to the category */
	public static Map trunkErrorStatus = null;
	/**
	 * Each map pairs server error codes for one operation with string resource ids; they are built
	 * once in the static block below and shared by all instances.
	 */
	public static Map trunkConnectStatus = null;
	public static Map trunkServiceInfoStatus = null;
	public static Map getBookListStatus = null;
	public static Map getBookInfoStatus = null;
	public static Map registDeviceStatus = null;
	public static Map getDeviceListStatus = null;
	public static Map removeDeviceStatus = null;
	public static Map downloadEbijxStatus = null;
	public static Map downloadPhotobookStatus = null;
	public static Map downloadBookStatus = null;
	public static Map downloadBookNotifyStatus = null;
	public static Map downloadEbixStatus = null;
	public static Map downloadEbipreStatus = null;
	public static Map getDownloadKeyStatus = null;
	public static Map uploadBookStatus = null;
	public static Map uploadBookNotifyStatus = null;
	public static Map synchronizeBeginStatus = null;
	public static Map synchronizeCommitStatus = null;
	public static Map createFolderStatus = null;
	public static Map deleteFolderStatus = null;
	public static Map renameFolderStatus = null;
	public static Map moveBooksStatus = null;
	public static Map getFolderListStatus = null;
	public static Map getConditionStatus = null;
	public static Map updateConditionStatus = null;
	public static Map getCurrentBookStatus = null;
	public static Map trunkServiceStatus = null;
	public static Map getReaderVersionStatus = null;

	static {
		// These null initializers run in textual order just before this block, so every check
		// finds null and each map is built once per class load. Each starts from the shared base
		// codes, and no added key repeats a base key, so nothing is overwritten.
		if (trunkErrorStatus == null) {
			trunkErrorStatus = newStatusMap();
		}
		// The login map adds codes 1 and 2 and the 1003 to 2001 range plus 9000, the code
		// trunkConnect and getSessionId throw for missing account data; it holds 12 entries in
		// all.
		if (trunkConnectStatus == null) {
			Map map = newStatusMap();
			map.put(1, R.string.trunk_connect_status_0001);
			map.put(2, R.string.trunk_connect_status_0002);
			map.put(1003, R.string.trunk_connect_status_1003);
			map.put(1004, R.string.trunk_connect_status_1004);
			map.put(1005, R.string.trunk_connect_status_1005);
			map.put(2001, R.string.trunk_connect_status_2001);
			map.put(9000, R.string.trunk_connect_status_9000);
			trunkConnectStatus = map;
		}
		if (trunkServiceInfoStatus == null) {
			trunkServiceInfoStatus = newStatusMap();
		}
		// Folder maps add their own 1003 to 1007 codes on top of the base ones; the maps below
		// follow the same pattern.
		if (createFolderStatus == null) {
			Map map = newStatusMap();
			map.put(1003, R.string.create_folder_status_1003);
			map.put(1004, R.string.create_folder_status_1004);
			map.put(1005, R.string.create_folder_status_1005);
			map.put(1007, R.string.create_folder_status_1007);
			createFolderStatus = map;
		}
		if (deleteFolderStatus == null) {
			Map map = newStatusMap();
			map.put(1003, R.string.delete_folder_status_1003);
			map.put(1004, R.string.delete_folder_status_1004);
			map.put(1005, R.string.delete_folder_status_1005);
			deleteFolderStatus = map;
		}
		if (renameFolderStatus == null) {
			Map map = newStatusMap();
			map.put(1003, R.string.rename_folder_status_1003);
			map.put(1004, R.string.rename_folder_status_1004);
			map.put(1005, R.string.rename_folder_status_1005);
			map.put(1006, R.string.rename_folder_status_1006);
			map.put(1007, R.string.rename_folder_status_1007);
			renameFolderStatus = map;
		}
		if (moveBooksStatus == null) {
			Map map = newStatusMap();
			map.put(1003, R.string.move_books_status_1003);
			map.put(1004, R.string.move_books_status_1004);
			map.put(1005, R.string.move_books_status_1005);
			moveBooksStatus = map;
		}
		if (getBookListStatus == null) {
			Map map = newStatusMap();
			map.put(1003, R.string.get_booklist_status_1003);
			getBookListStatus = map;
		}
		if (getBookInfoStatus == null) {
			Map map = newStatusMap();
			map.put(1003, R.string.get_bookinfo_status_1003);
			getBookInfoStatus = map;
		}
		if (registDeviceStatus == null) {
			Map map = newStatusMap();
			map.put(1, R.string.regist_device_status_0001);
			map.put(1003, R.string.regist_device_status_1003);
			map.put(1004, R.string.regist_device_status_1004);
			map.put(1005, R.string.regist_device_status_1005);
			map.put(1006, R.string.regist_device_status_1006);
			map.put(1007, R.string.regist_device_status_1007);
			registDeviceStatus = map;
		}
		if (getDeviceListStatus == null) {
			getDeviceListStatus = newStatusMap();
		}
		if (removeDeviceStatus == null) {
			Map map = newStatusMap();
			map.put(1003, R.string.remove_device_status_1003);
			map.put(1004, R.string.remove_device_status_1004);
			removeDeviceStatus = map;
		}
		// Operations with no codes of their own still get the base map so lookups for shared codes
		// succeed.
		if (downloadEbijxStatus == null) {
			downloadEbijxStatus = newStatusMap();
		}
		if (downloadPhotobookStatus == null) {
			downloadPhotobookStatus = newStatusMap();
		}		
		if (downloadBookStatus == null) {
			Map map = newStatusMap();
			map.put(1003, R.string.download_book_status_1003);
			map.put(1004, R.string.download_book_status_1004);
			map.put(1005, R.string.download_book_status_1005);
			map.put(1006, R.string.download_book_status_1006);
			downloadBookStatus = map;
		}
		if (downloadBookNotifyStatus == null) {
			Map map = newStatusMap();
			map.put(1003, R.string.download_book_notify_status_1003);
			map.put(1004, R.string.download_book_notify_status_1004);
			map.put(1005, R.string.download_book_notify_status_1005);
			downloadBookNotifyStatus = map;
		}
		if (downloadEbixStatus == null) {
			Map map = newStatusMap();
			map.put(1004, R.string.download_ebix_status_1004);
			map.put(1006, R.string.download_ebix_status_1006);
			map.put(1007, R.string.download_ebix_status_1007);
			downloadEbixStatus = map;
		}

		if (downloadEbipreStatus == null) {
			Map map = newStatusMap();
			map.put(1004, R.string.download_ebipre_status_1004);
			map.put(1006, R.string.download_ebipre_status_1006);
			map.put(1007, R.string.download_ebipre_status_1007);
			map.put(1008, R.string.download_ebipre_status_1008);
			downloadEbipreStatus = map;			
		}
		
		if (getDownloadKeyStatus == null) {
			Map map = newStatusMap();
			map.put(1003, R.string.get_downloadkey_status_1003);
			map.put(1004, R.string.get_downloadkey_status_1004);
			map.put(1006, R.string.get_downloadkey_status_1006);
			map.put(1007, R.string.get_downloadkey_status_1007);
			map.put(1008, R.string.get_downloadkey_status_1008);
			getDownloadKeyStatus = map;			
		}
		// The upload map is the largest and covers 1003 to 1016, adding fourteen codes to the five
		// base ones.
		if (uploadBookStatus == null) {
			Map map = newStatusMap();
			map.put(1003, R.string.upload_book_status_1003);
			map.put(1004, R.string.upload_book_status_1004);
			map.put(1005, R.string.upload_book_status_1005);
			map.put(1006, R.string.upload_book_status_1006);
			map.put(1007, R.string.upload_book_status_1007);
			map.put(1008, R.string.upload_book_status_1008);
			map.put(1009, R.string.upload_book_status_1009);
			map.put(1010, R.string.upload_book_status_1010);
			map.put(1011, R.string.upload_book_status_1011);
			map.put(1012, R.string.upload_book_status_1012);
			map.put(1013, R.string.upload_book_status_1013);
			map.put(1014, R.string.upload_book_status_1014);
			map.put(1015, R.string.upload_book_status_1015);
			map.put(1016, R.string.upload_book_status_1016);
			uploadBookStatus = map;
		}
		if (uploadBookNotifyStatus == null) {
			Map map = newStatusMap();
			map.put(1003, R.string.upload_book_notify_status_1003);
			map.put(1004, R.string.upload_book_notify_status_1004);
			uploadBookNotifyStatus = map;
		}
		if (synchronizeBeginStatus == null) {
			Map map = newStatusMap();
			map.put(1003, R.string.synchronize_begin_status_1003);
			map.put(1004, R.string.synchronize_begin_status_1004);
			synchronizeBeginStatus = map;
		}
		if (synchronizeCommitStatus == null) {
			Map map = newStatusMap();
			map.put(1003, R.string.synchronize_commit_status_1003);
			map.put(1004, R.string.synchronize_commit_status_1004);
			synchronizeCommitStatus = map;
		}
		if (getFolderListStatus == null) {
			getFolderListStatus = newStatusMap();
		}
		if (getConditionStatus == null) {
			Map map = newStatusMap();
			map.put(1003, R.string.get_condition_status_1003);
			map.put(1004, R.string.get_condition_status_1004);
			getConditionStatus = map;
		}
		if (updateConditionStatus == null) {
			Map map = newStatusMap();
			map.put(1003, R.string.update_condition_status_1003);
			map.put(1004, R.string.update_condition_status_1004);
			updateConditionStatus = map;
		}
		// getCurrentBookStatus has no matching request method in this class; its codes are looked
		// up by name like the others.
		if (getCurrentBookStatus == null) {
			Map map = newStatusMap();
			map.put(1003, R.string.get_current_book_status_1003);
			map.put(1004, R.string.get_current_book_status_1004);
			getCurrentBookStatus = map;
		}		
		if (trunkServiceStatus == null) {
			trunkServiceStatus = newStatusMap();
		}
		if (getReaderVersionStatus == null) {
			getReaderVersionStatus = newStatusMap();
		}
	}

}
