/*
 * Runs a download request from a Bundle on a background thread. A "download_book" id array queues
 * books by setting flags and launchReader on their rows in the books provider, and a
 * "cancel_download" array clears their flags. startDownloads filters each id through
 * checkDownload, so books that are already local, already queued, unknown or refused are not
 * queued again. The outcome comes back as an Integer code inside a LoadResult.
 */
package jp.zensatec.ebireader.bookshelf;

import android.content.AsyncTaskLoader;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.Collections;
import java.util.Date;

import app.deviceinfo.LoadResult;
import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.cloud.CloudBookSync;
import jp.zensatec.ebireader.cloud.CloudFolderSync;
import jp.zensatec.ebireader.db.BookContract;
import jp.zensatec.ebireader.db.DownloadStateManager;

public class DownloadOperationLoader extends AsyncTaskLoader {
	private static final String[] BOOK_PROJECTION = new String[]{
		"_id",
		"flags",
		"isLocal",
		"downloadable",
		"fileURI"
	};
	private Bundle params;
	
	public DownloadOperationLoader(Context context, Bundle params) {
        super(context);
        this.params = params;
    }
	
	//1: already downloaded 0:not downloaded 2:already in progress -1:not found -2:not downloadable
    private int checkDownload(Context context, String bookId) {
    	Cursor cursor = null;
    	try {
    		if (AppConfig.debugLog) {
    			Log.v("DownloadOperation", "checkDownload: "+bookId);
    		}
			cursor = context.getContentResolver().query(
					BookContract.booksUri,
					BOOK_PROJECTION,
					"bookId=?",
					new String[] {bookId},
					null);
			
			if (cursor != null && cursor.moveToNext()) {
				int isLocal = cursor.getInt(cursor.getColumnIndex("isLocal"));
				if (isLocal > 1) {
					if (AppConfig.debugLog) {
						Log.d("DownloadOperation", "already in local");
					}
					String fileUri = cursor.getString(cursor.getColumnIndex("fileURI"));
					boolean isCompleted = DownloadStateManager.getInstance(context).isDownloadCompleted(fileUri);
					if (isCompleted) {
						return 1;
					}
					return 0;
				}
				
				int flags = cursor.getInt(cursor.getColumnIndex("flags"));
				if (flags != 0) {
					if (AppConfig.debugLog) {
						Log.d("DownloadOperation", "already downloading");
					}
					return 2;
				}
				
				String downloadable = cursor.getString(cursor.getColumnIndex("downloadable"));
				// The match ignores letter case, and a null column counts as downloadable.
				if (downloadable!=null && downloadable.equalsIgnoreCase("ng")) {
					if (AppConfig.debugLog) {
						Log.d("DownloadOperation", "trunk book is NOT downloadable");
					}
					return -2;
				}
				
				return 0;
			} else {
				if (AppConfig.debugLog) {
					Log.d("DownloadOperation", "no book db entry");
				}
				return -1;
			}
		} finally {
			if (cursor != null) cursor.close();
		}
    }
    
	private LoadResult startDownloads() {
		LoadResult result = null;
		String[] ids = params.getStringArray("download_book");
		if (ids == null || ids.length == 0) {
			return new LoadResult(Integer.valueOf(2));
		}
		
		//1: launch reader
		int launchReader = params.getInt("launch_reader");
		
		//update cloud cache before download
		boolean updateCache = params.getBoolean("update_cache");
		
		// Refreshes the provider rows that checkDownload reads next.
		if (updateCache) {
			CloudFolderSync cfs = new CloudFolderSync(getContext());
			cfs.syncFolders(true);
			CloudBookSync cbs = new CloudBookSync(getContext());
			cbs.syncBooks(-8, false, false);
		}
		
		// Counts queued books plus the one already-downloaded book that triggers the reader; later
		// already-downloaded books are not counted. Example: ids A (downloaded) and B (not) with
		// launch_reader 1: A is broadcast and the count is 1, B is queued with launchReader 0, the
		// count of 2 equals the length, and the result is 0. With launch_reader 0 only B counts,
		// and the result is 1.
		int startCount = 0;
		ContentValues values = null;
		for (int i = 0; i < ids.length; i ++) {
			int dupStatus = checkDownload(getContext(), ids[i]);
			//already downloaded
			if (dupStatus == 1) {
				//start reader for UI only, no actual download request!
				if (startCount == 0 && launchReader == 1) {
					Intent intent = new Intent("ebireader_bookshelf");
					intent.putExtra("launch_reader", ids[i]);
					android.support.v4.content.LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
					startCount ++;
				}
				continue;
			//not downloaded, add to download
			} else if (dupStatus == 0) {
				values = new ContentValues();
				if (startCount == 0 && launchReader == 1) {
					values.put("launchReader", 1);
				} else {
					values.put("launchReader", 0);
				}
				values.put("flags", 1);
				values.put("downloadOrder", new Date().getTime());
				if (AppConfig.debugLog) {
					Log.d("DownloadOperation", "addToDownload: " + ids[i] + " " + values);
				}
				// Statuses 2, -1 and -2 fall through without an update, so those ids only keep the
				// count lower.
				getContext().getContentResolver().update(BookContract.booksUri, values, "bookId=?", new String[]{ids[i]});
				startCount ++;
			}
		}
		
		if (startCount == 0) {
			//already downloaded or not found, or not downloadable
			result = new LoadResult(Integer.valueOf(2));
		} else if (startCount < ids.length) {
			result = new LoadResult(Integer.valueOf(1));
		} else {
			result = new LoadResult(Integer.valueOf(0));
		}
		
		return result;
	}
	
	private LoadResult cancelDownloads() {
		LoadResult result = null;
		String[] ids = params.getStringArray("cancel_download");
		if (ids == null || ids.length == 0) {
			result = new LoadResult(Integer.valueOf(2));
			return result;
		}
		
		ContentValues values = new ContentValues();
		values.put("flags", 0);
		int count = 0;
		// The keyword is honoured only as the sole element and in any letter case; the update then
		// clears every row whose flags are nonzero.
		if (ids.length == 1 && ids[0].equalsIgnoreCase("all")) {
			count = getContext().getContentResolver().update(BookContract.booksUri, values, "flags != 0", null);
			// If no row had flags set, this falls through to the count check below and returns
			// null.
			if (count > 0) {
				return new LoadResult(Integer.valueOf(4));
			}
		//single or multiple cancel
		} else {
			//SQLite's default host parameter limit; nothing is done about it here
			int n = 999;
			if (ids.length > n) {
			}
			
			// One placeholder per id, so three ids give "?,?,?", and the ids array binds them in
			// order.
			String inParam = TextUtils.join(",", Collections.nCopies(ids.length, "?"));
			
			count = getContext().getContentResolver().update(BookContract.booksUri, values, "bookId IN (" + inParam + ")", ids);
		}
		
		if (AppConfig.debugLog) {
			Log.d("DownloadOperation", "cancelDownload count=" + count);
		}
		
		// Code 3 is returned only when at least one row changed; otherwise the result stays null.
		if (count > 0) {
			result = new LoadResult(Integer.valueOf(3));
		}
		return result;
	}
	
	public LoadResult runRequest() {
		if (AppConfig.debugLog) {
			Log.i("DownloadOperation", "==> loadInBackground: " + Thread.currentThread().getName());
		}
		
		LoadResult cacheData = null;
		// When both keys are present, only the download runs; with neither, null is returned.
		if (params.containsKey("download_book")) {
			cacheData = startDownloads();
		} else if (params.containsKey("cancel_download")) {
			cacheData = cancelDownloads();
		}
		
		return cacheData;
	}
	
	@Override
	public Object loadInBackground() {
		return runRequest();
	}
	
	@Override
	public void onStartLoading() {
		if (AppConfig.debugLog) {
			Log.i("DownloadOperation", "onStartLoading: " + params);
		}
		// Loads on every start, so each start reruns the request against the current rows.
		forceLoad();
    }
}
