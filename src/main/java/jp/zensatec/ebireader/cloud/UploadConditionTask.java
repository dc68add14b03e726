/*
 * Uploads one book's reading state to the cloud, given its bookId as the first parameter. It reads
 * the first matching row from the books provider and builds two aligned tab-separated lists:
 * condition codes and their XML texts (1 read position, 2 bookmark, 5 read-finish state). These go
 * with the current UTC time through ApiClient.updateCondition. A moddate in the reply is parsed
 * and stored as touchDate on the book's rows.
 */
package jp.zensatec.ebireader.cloud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.db.BookContract;
import jp.zensatec.ebireader.download.ApiClient;
import jp.zensatec.ebireader.download.BookConditionXml;
import jp.zensatec.ebireader.download.TrunkHttpClient;

/**
 * 本ごとの読書状態をクラウドにアップロード
 */
public class UploadConditionTask extends AsyncTask<String, Void, Void> {

	/**
	 * クエリーする列
	 */
	private static final String[] projection = {
			"_id",				// 0
			"fileName",			// 1
			"bookId",			// 2
			"currentPage",		// 3
			"readDate",			// 4
			"bookMark",			// 5
			"fontSize",			// 6
			"currentP2B",		// 7
			"bmP2B",			// 8
			"downloadDate",		// 9
	};

	/**
	 * Used for the network check, the content resolver queries and ApiClient.
	 */
	private Context context;
	
	public UploadConditionTask(Context context) {
		super();
		this.context = context;
	}

	@Override
	protected Void doInBackground(String... params) {
		if (AppConfig.debugLog) Log.d("UploadCondition", "doInBackground start");

		long time = new java.util.Date().getTime();
		//パラメータ
		if (params == null || params.length < 1 || params[0].length() < 1) {
			return null;
		}
		
		// ネットワーク接続チェック
		if (!TrunkHttpClient.isNetworkConnected(context)) {
			if (AppConfig.debugLog)Log.d("UploadCondition", "no network connection!");
			return null;
		}
		
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(BookContract.booksUri, 
					projection, "bookId =?", params, null);

			// Only the first row found for the bookId is used.
			if (cursor == null || !cursor.moveToNext()) {
				if (AppConfig.debugLog)Log.d("UploadCondition", "no book in database!");
				return null;
			}
			
			long downloadDate = cursor.getLong(9);
			// A downloadDate of 0 marks, per the log, a book not downloaded from the server, so
			// nothing is sent.
			if (downloadDate == 0) { 
				if (AppConfig.debugLog) Log.d("UploadCondition", "book is not downloaded from trunk");
				return null;
			}
			
			StringBuffer conditions = new StringBuffer();
			StringBuffer condition_texts = new StringBuffer();
			
			String filename = cursor.getString(1);
			
			// 参照情報
			String readPoint = cursor.getString(3);
			String readP2BPoint = cursor.getString(7);
			String fontsize = cursor.getString(6);
			
			//cancel p2bpos and fontsize when file is not .ebipre
			if(!filename.contains(".ebipre")){
				readP2BPoint=null;
				fontsize = null;
			}
			
			String text = BookConditionXml.createReadInfo(readPoint, readP2BPoint, fontsize);
			if (text != null) {
				// A tab goes before every entry except the first, and both lists test conditions
				// so they stay aligned. For example, read info plus a bookmark gives codes "1\t2"
				// with two texts.
				if (conditions.length() > 0)	conditions.append("\t");
				if (conditions.length() > 0) condition_texts.append("\t");
				conditions.append("1");
				condition_texts.append(text);
			}

			// しおり情報
			String filePosition = cursor.getString(5);
			String bookmarkP2BPoint = cursor.getString(8);
			//cancel p2bpos when file is not .ebipre
			if(!filename.contains(".ebipre")){
				bookmarkP2BPoint=null;
			}
			
			text = BookConditionXml.createBookmark(filePosition, bookmarkP2BPoint);
			if (text != null) {
				if (conditions.length() > 0)	conditions.append("\t");
				if (conditions.length() > 0) condition_texts.append("\t");
				conditions.append("2");
				condition_texts.append(text);
			}

			// 既読マーカーは実装されていない
			text = BookConditionXml.createMarkers();
			if (text != null) {
			}
			// ＤＲＭ印は実装されていない
			text = BookConditionXml.createTextMarkers();
			if (text != null) {
			}
			
			// 読了情報 読了日付を追加
			String readFinishDate = cursor.getString(4);
			// A readDate longer than two characters counts as finished and is sent as the finish
			// date; otherwise "false" is sent with no date.
			if (readFinishDate != null && readFinishDate.length() > 2) {
				text = BookConditionXml.createReadFinish("true", readFinishDate);
			} else {
				text = BookConditionXml.createReadFinish("false", null);
			}
			if (text != null) {
				if (conditions.length() > 0)	conditions.append("\t");
				if (conditions.length() > 0) condition_texts.append("\t");
				conditions.append("5");
				condition_texts.append(text);
			}
			
			// 注意：下記アップロード時に日時の情報を指定できるのでそれを使うこと
			BookConditionXml.createLastAccess();
			
			// 指定されたファイルの状態を変更する。
			// 呼び出しパラメータはAPIの定義に従う。 
			if (conditions.length() == 0 || condition_texts.length() == 0) {
				return null;
			}

			// アップロード実行
			String bookId = cursor.getString(2);
			SimpleDateFormat updateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
			// The two literals never match, so the format always uses UTC, both for the time sent
			// and for parsing moddate.
			if (!"indonesia".equalsIgnoreCase("original")) {
				updateFormat.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
			}
			String now = updateFormat.format(new java.util.Date().getTime());
			ApiClient client = new ApiClient(context);
			Map map = client.updateCondition(bookId, null, conditions.toString(), condition_texts.toString(), now);
			
			if (map.containsKey("moddate")) {
				//　クラウドの時間を保存
				String moddate = (String)map.get("moddate");
				try {
					// moddate is parsed with the same pattern and zone; a ParseException leaves
					// touchDate unchanged.
					java.util.Date mdate = updateFormat.parse(moddate);
					ContentValues values = new ContentValues();
					values.put("touchDate", mdate.getTime());
					context.getContentResolver().update(BookContract.booksUri, 
							values, "bookId =?", params);
				} catch (ParseException e) {
					if (AppConfig.debugLog) e.printStackTrace();
				}
			}
		} catch(Exception e) {
			if (AppConfig.debugLog) {
				e.printStackTrace();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (AppConfig.debugLog) Log.d("UploadCondition", "doInBackground end in " + 
				(new java.util.Date().getTime() - time) + "ms");
		return null;
	}

}
