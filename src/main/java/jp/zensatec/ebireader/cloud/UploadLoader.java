/*
 * Uploads locally downloaded books to the server on a loader worker thread, then removes their
 * local copies. runUpload starts and binds the download service, then blocks until
 * DownloadServiceConnection stores the service interface in downloadService. Next it queries the
 * books provider, either for every eligible row or once for each id in the extras array "uploads".
 * uploadBook builds each row's condition data, calls ApiClient, clears the file columns and
 * deletes the files. The outcome comes back as a LoadResult, and the finally block unbinds once a
 * connection object exists.
 */
package jp.zensatec.ebireader.cloud;

import android.content.AsyncTaskLoader;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;

import app.deviceinfo.LoadResult;
import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.BookRegistry;
import jp.zensatec.ebireader.db.BookContract;
import jp.zensatec.ebireader.download.CodedException;
import jp.zensatec.ebireader.download.BookInfoXml;
import jp.zensatec.ebireader.download.EBIDownloadHB;
import jp.zensatec.ebireader.download.ApiClient;
import jp.zensatec.ebireader.prefs.AppPreferences;

class UploadLoader extends AsyncTaskLoader {

	/**
	 * Projection used by both queries in runUpload; uploadBook looks columns up by name, so each
	 * column it reads must be listed here.
	 */
	final private static String[] bookColumns = {
		"_id", 
		"bookName",
		"fileName",
		"bookId",
		"bbDate", 
		"condition", 
		"currentPage",
		"readDate",
		"bookMark",
		"folder_id",
		"downloadDate",
		"fontSize",
		"currentP2B",
		"bmP2B",
		"flags", 
		"fileURI",
		"image",
		"spineURL"
	};
	/**
	 * Written by DownloadServiceConnection on the main thread and read by the upload thread;
	 * volatile lets the polling loop see the change.
	 */
	volatile EBIDownloadHB downloadService = null;
	
	private DownloadServiceConnection serviceConnection = null;
	public Bundle extras;
	
	/**
	 * True only while runUpload is executing; its finally block clears it.
	 */
	public boolean uploading = false;
	public UploadLoader(Context context, Bundle extras) {
		super(context);
		this.extras = extras;
	}
	
	/**
	 * Uploads the cursor's current row and returns 0, or -1 when the row is skipped or the server
	 * gives no procid; a CodedException passes up to runUpload, which turns it into an error
	 * LoadResult.
	 */
	private int uploadBook(Cursor books, String mode) throws CodedException {
		int result = 0;
		
		String bookId = books.getString(books.getColumnIndex("bookId"));
		int folderId = books.getInt(books.getColumnIndex("folder_id"));
		int flags = books.getInt(books.getColumnIndex("flags"));
		boolean fileExist = ((flags & 1) != 0);

		// Repeats the query filters, so a row is not uploaded if its bookId contains "-9-", its
		// folder_id is 3 or bit 1 of flags is set.
		if(bookId.contains("-9-") || folderId == 3 || fileExist) {
			return -1;
		}
		String bookName = books.getString(books.getColumnIndex("bookName"));
		String ebiFile  = books.getString(books.getColumnIndex("fileName"));
		// Normalizes the file name sent to the server: "a.ebix.part" becomes "a.ebix" and then
		// "a.ebi", and "a.ebija" becomes "a.ebi"; ".ebipre" names pass unchanged.
		ebiFile = ebiFile.replace(".ebija", ".ebi");
		ebiFile = ebiFile.replace(".ebix.part", ".ebix");
		ebiFile = ebiFile.replace(".ebix", ".ebi");
		String bbDate = books.getString(books.getColumnIndex("bbDate"));
		String condition = books.getString(books.getColumnIndex("condition"));
		String last       = books.getString(books.getColumnIndex("readDate"));
		String page       = books.getString(books.getColumnIndex("currentPage"));
		String bookmark   = books.getString(books.getColumnIndex("bookMark"));
		String fontSize   = books.getString(books.getColumnIndex("fontSize"));
		String cFestPos   = books.getString(books.getColumnIndex("currentP2B"));
		String cFestBM    = books.getString(books.getColumnIndex("bmP2B"));
		// boolNew is true only when readDate has two or more characters; null, "" or a
		// one-character value give false.
		boolean boolNew = (last != null && last.length() > 1);
		
		SharedPreferences prefs = AppPreferences.getAppPreferences(getContext());
		int completedFileNum = prefs.getInt("complete_num", 0);
		// A ".ebipre" name marks a sample; that flag goes into the condition data built by
		// BookInfoXml, along with the stored "complete_num" count (0 if unset).
		boolean sampleDownload = ebiFile.endsWith(".ebipre");
		String bookCondition = BookInfoXml.updateBookInfo(condition, page, bookmark, boolNew, last, completedFileNum, fontSize, cFestPos, cFestBM, sampleDownload, AppConfig.verboseLog);
		int dlDate = books.getInt(books.getColumnIndex("downloadDate"));
		
		if(AppConfig.debugLog) {
			Log.d("UploadTask", "Uploading: bookId=" + bookId + " ebi=" + ebiFile);
		}
		
		// a sample file is passed to the download service without its extension
		try{
			// For "b.ebipre" the name passed to cancelPartial is "b"; any failure here is only
			// logged, and the upload continues.
			if(ebiFile.contains(".ebipre")) {
				String sampleName = ebiFile.substring(0, ebiFile.lastIndexOf("."));
				downloadService.cancelPartial(sampleName);
			}
		}catch(Exception e){
			if (AppConfig.debugLog) {
				e.printStackTrace();
			}
		}
		
		ApiClient client = new ApiClient(getContext());
		Map procMap = client.uploadBook(bookId, bookName, ebiFile, bbDate, null, bookCondition, mode, dlDate);
		// Returning here, before the update below, leaves the local row and files intact when the
		// server gives no process id.
		if(procMap == null || procMap.get("procid") == null) {
			return -1;
		}
		// drop the local copy of the uploaded book
	    Uri delBook = ContentUris.withAppendedId(BookContract.booksUri, books.getInt(books.getColumnIndex("_id")));
	    // Setting downloadDate to 0 also takes the row out of runUpload's queries, which require
	    // downloadDate <> 0.
	    ContentValues val = new ContentValues();
	    val.putNull("fileURI");
	    val.putNull("fileName");
	    val.putNull("downloadURI");
	    val.put("downloadDate", 0);
	    val.put("touchDate", 0);
	    getContext().getContentResolver().update(delBook, val, null, null /*whereVals*/);
		
	    String fileUri = books.getString(books.getColumnIndex("fileURI"));
	    BookRegistry.deleteBookFiles(getContext(), fileUri, null, null);
		
		// The server gets the process id only after the local copy has been removed.
		client.uploadBookNotify((String)procMap.get("procid"));
		
		return result;
	}

	private void bindDownloadService()
	{
		// The connection object is kept so runUpload's finally block can unbind it; the service is
		// started as well as bound, so it keeps running after the unbind.
		serviceConnection = new DownloadServiceConnection(this);
		Intent bindIntent = new Intent();
		bindIntent.setComponent(new ComponentName("id.brivavel.ebireader", "id.brivavel.ebireader.net.EBIDownloadServiceHB"));
		getContext().startService(bindIntent);
		boolean ret = getContext().bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		if(AppConfig.debugLog) {
			Log.d("UploadTask", "Binding background downloader: " + ret);
		}
	}
	
	/**
	 * Polls every AppConfig.WAIT_INTERVAL ms until DownloadServiceConnection sets downloadService; an
	 * interrupt does not end the wait.
	 */
	private void waitForDownloadService()
	{
		// Returns at once when downloadService is already set.
		if(downloadService == null) {
			if(AppConfig.debugLog) {
				Log.d("UploadTask", "waiting sEBIDownload... ");
			}
			while(downloadService == null) {
				try {
					Thread.sleep(AppConfig.WAIT_INTERVAL);
				} catch (InterruptedException e) {
					if(AppConfig.debugLog) {
						e.printStackTrace();
					}
				}
			}
			if(AppConfig.debugLog) {
				Log.d("UploadTask", "sEBIDownload connected");
			}
		}
	}
	
	/**
	 * Returns LoadResult(2) when the query finds nothing or, for an id list, nothing was uploaded;
	 * LoadResult(null, e) for a CodedException; LoadResult(-9999) for any other exception;
	 * otherwise LoadResult(0).
	 */
	public LoadResult runUpload() {
		int count = 0;
		Cursor cursor = null;
		uploading = true;
		try{
			bindDownloadService();
			waitForDownloadService();
			
			String[] bookIds = null;
			if(extras != null) {
				bookIds = extras.getStringArray("uploads");
			}

			if(bookIds == null)
			{
				if(AppConfig.debugLog) {
					Log.d("UploadTask", "upload all books");
				}
				// Selects rows that have a download date, have flags 0, are outside folder 3, and
				// whose bookId neither contains "-9-" nor starts with "JPN-PHB-".
				cursor = getContext().getContentResolver().query(BookContract.booksUri, bookColumns,
						"(folder_id != 3 AND downloadDate <> 0  AND flags = 0 AND bookId NOT LIKE '%-9-%' AND bookId NOT LIKE 'JPN-PHB-%')", 
						null, null);
				if(cursor == null || cursor.getCount() == 0)
				{
					if(AppConfig.debugLog) {
						Log.d("UploadTask", "no books to upload");
					}
					return new LoadResult(2);
				}
				while(cursor.moveToNext()) {
					// Mode "-1" is passed unchanged to ApiClient.uploadBook; only a 0 result is
					// counted.
					int result = uploadBook(cursor, "-1");
					if(result == 0) {
						++count;
					}
				}
			}
			else
			{
				// Each id gets its own query with the same filter plus bookId = ?; an id that
				// matches nothing or is filtered out is skipped.
				for(String id : bookIds) {
					cursor = getContext().getContentResolver().query(BookContract.booksUri, bookColumns,
							"(folder_id != 3 AND downloadDate <> 0  AND flags = 0 AND bookId NOT LIKE '%-9-%' AND bookId NOT LIKE 'JPN-PHB-%') AND bookId =?",
							new String[]{id}, null);
					if(cursor != null && cursor.moveToNext())
					{
						int result = uploadBook(cursor, "-1");
						if(result == 0) {
							++count;
						}
					}
					cursor.close();
					// Nulling the reference stops the finally block from closing this cursor a
					// second time.
					cursor = null;
				}
				if(AppConfig.debugLog) {
					Log.d("UploadTask", "uploaded: " + count + " of " + bookIds.length);
				}
				// With an id list, zero uploads gives the same LoadResult(2) as an empty query.
				if(count == 0){
					return new LoadResult(2);
				}
			}
		} catch(CodedException de) {
			return new LoadResult(null, de);
		} catch(Exception e) {
			if(AppConfig.debugLog) {
				Log.d("UploadTask", "error on background task", e);
			}
			return new LoadResult(-9999);
		} finally {
			if(AppConfig.debugLog) {
				Log.d("UploadTask", "loadInBackground: END");
			}
			if(cursor != null) {
				cursor.close();
			}
			// Unbinds whenever a binding was requested.
			if(serviceConnection != null) {
				getContext().unbindService(serviceConnection);
			}
			uploading = false;
		}
		return new LoadResult(Integer.valueOf(0));
	}

	/**
	 * AsyncTaskLoader calls this on its worker thread, which keeps runUpload's blocking wait and
	 * network calls off the main thread.
	 */
	@Override
	public Object loadInBackground() {
		return runUpload();
	}
}
