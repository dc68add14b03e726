/*
 * Finds the book currently being downloaded by querying the books provider once in the background
 * and wrapping the first match in a DownloadStatusInfo.
 */
package jp.zensatec.ebireader.bookshelf;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import app.deviceinfo.AsyncDataLoader;
import app.deviceinfo.LoadResult;
import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.db.BookContract;

public class DownloadStatusLoader extends AsyncDataLoader {
	private static final String[] PROJECTION = new String[] {
		"_id",
		"bookName",
		"downloadStatus"
	};
	
	public DownloadStatusLoader(Context context) {
		super(context);
	}
	
	@Override
	public LoadResult loadData() {
		LoadResult result = null;
		if (AppConfig.debugLog) {
			Log.i("DownloadStatus", "==> loadInBackground: " + Thread.currentThread().getName());
		}
		
		Cursor cursor = null;
		try {
			// Rows need bit 1 of flags set, a folder_id other than 5 and a non-negative
			// downloadStatus; sorting by _id makes the lowest matching _id the one reported.
			cursor = getContext().getContentResolver().query(
					BookContract.booksUri,
					PROJECTION,
					"(flags & 1) = 1 AND folder_id != 5 AND downloadStatus >= 0",
					null,
					"_id");
			
			if (cursor != null && cursor.moveToFirst()) {
				DownloadStatusInfo info = new DownloadStatusInfo(this);
				info.bookName = cursor.getString(cursor.getColumnIndex("bookName"));
				info.downloadStatus = cursor.getInt(cursor.getColumnIndex("downloadStatus"));
				
				result = new LoadResult(info);
				if (AppConfig.debugLog) {
					Log.d("DownloadStatus", "Downloading: " + info.bookName);
				}
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		
		// A LoadResult is always returned; with no match its payload is null, so callers must
		// check the payload rather than the result.
		if (result == null) {
			result = new LoadResult(null);
			if (AppConfig.debugLog) {
				Log.d("DownloadStatus", "No dowload found in database");
			}
		}
		
		return result;
	}
	
	@Override
	public Object loadInBackground() {
		return loadData();
	}

}
