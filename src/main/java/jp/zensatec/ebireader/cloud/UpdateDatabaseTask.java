/*
 * Re-registers books that an older database version recorded. It queries the books provider for
 * rows with a non-empty fileURI, flags equal to 0 and dbVer below 20, then hands each row's id and
 * fileName to BookRegistry.registerBook. When the work ends, the activity's handler receives empty
 * message 0.
 */
package jp.zensatec.ebireader.cloud;

import android.database.Cursor;
import android.util.Log;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.ReaderTask;
import jp.zensatec.ebireader.BookRegistry;
import jp.zensatec.ebireader.db.BookContract;
import jp.zensatec.ebireader.ebiReaderActivity;

/**
 * アップデートによる本のデータベース調整
 */
public class UpdateDatabaseTask extends ReaderTask {

	/**
	 * クエリーする列
	 */
	private static final String[] projection = {
		"_id",			// 0
		"bookName",		// 1
		"fileName",		// 2
		"fileURI",		// 3
	};
	
	public UpdateDatabaseTask(ebiReaderActivity activity) {
		super(activity);
	}
	
	@Override
	protected Integer doInBackground(Void... params) {
		Cursor cursor = null;
        try {
        	final String envId = BookRegistry.getEnvId(activity);
        	
			// IFNULL turns a null fileURI into '', so one LENGTH test rejects both null and empty
			// values.
			cursor = activity.getContentResolver().query(BookContract.booksUri, projection, 
					"LENGTH(IFNULL(fileURI, '')) > 0 AND flags =0 AND dbVer < 20", null, null);
	        if (cursor == null || cursor.getCount() ==0) {
	        	if (AppConfig.debugLog) Log.d(TAG, "UpdateDatabase: no book found");
	        	return null;
	        }
	        while (cursor.moveToNext()) {
	        	int id = cursor.getInt(0);
	        	String bookName = cursor.getString(1);
	        	String fileName = cursor.getString(2);
	        	String fileURI = cursor.getString(3);
	        	if (AppConfig.debugLog) Log.d(TAG, bookName + " " + fileURI);
	        	// fileName can still be null here; such rows are skipped rather than registered.
	        	if (fileName == null || fileURI == null) {
	        		continue;
	        	}
	        	try {
	        		String appInternalDir = null;
	        		// A URI containing "preinstall" gets a null directory; every other book is
	        		// registered against the app's directory.
	        		if (!fileURI.contains("preinstall")) {
	        			// プリインストール以外はアプリの内部ディレクトリを渡す
	        			appInternalDir = AppConfig.appDirectory;
	        		}
	        		// A failure for one book is caught, so the loop goes on with the remaining
	        		// rows.
	        		BookRegistry.registerBook(activity, id, appInternalDir, envId, fileName, 0, null, null, null, false, null, null, 1);
					
				}catch (Exception e) {
					if (AppConfig.debugLog) e.printStackTrace();
				} 
	        }
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		activity.handler.sendEmptyMessage(0);
	}

}
