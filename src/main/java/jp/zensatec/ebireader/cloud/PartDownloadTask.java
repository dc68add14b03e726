/*
 * Background task that finalises partly downloaded books. It queries book rows with a non-empty
 * fileURI and flags 0, and for each path containing ".part" it opens the book with EBook and loads
 * the matching page map through PageData. When the map reports completion, the part file is copied
 * to a ".page" file, which is then renamed to the path without ".part". Afterwards the book row's
 * fileName and fileURI are updated and the part and page-map files are deleted. A failing book is
 * logged and skipped, and onPostExecute signals the activity through its handler.
 */
package jp.zensatec.ebireader.cloud;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.BookRegistry;
import jp.zensatec.ebireader.ReaderTask;
import jp.zensatec.ebireader.book.EBook;
import jp.zensatec.ebireader.db.BookContract;
import jp.zensatec.ebireader.download.PageData;
import jp.zensatec.ebireader.ebiReaderActivity;

/**
 * ダウンロード途中（.part）の本のうち、ダウンロードが完了したものを確定する。
 */
public class PartDownloadTask extends ReaderTask {
	/**
	 * プロバイダ投影。
	 */
	private static final String[] FOLDER_PROJECTION = new String[] {
		"_id",			// 0 [int]
		"bookName",		// 1 [str]
		"fileName",  // 2 [s]
		"fileURI",
	};
	
	public PartDownloadTask(ebiReaderActivity act) {
		super(act);
	}

	protected Integer downloadPendingParts(Void... params) {
		Cursor cursor = null;
        try {
			// 取得
	        cursor = activity.getContentResolver().query(BookContract.booksUri, FOLDER_PROJECTION, "LENGTH(IFNULL(fileURI, '')) > 0 AND flags =0", null, null);
	        if (cursor == null || cursor.getCount() == 0) {
	        	if (AppConfig.debugLog) Log.d(TAG, "UpdateDatabase: no book found");
  	        	// Null is returned on every path; completion is signalled only through
  	        	// notifyCompleted.
  	        	return null;
			}

	        final String envid = BookRegistry.getEnvId(activity);
			// One 512 KB copy buffer is reused for every book in the loop.
			byte[] buf = new byte[512*1024];  // 512k

	        // 取得したブック数でループ
			while (cursor.moveToNext()) {
				// Columns are looked up by name, so the projection order is not relied on here.
				final int id = cursor.getInt(cursor.getColumnIndex("_id"));
				final String bookName = cursor.getString(cursor.getColumnIndex("bookName"));
				final String fileName = cursor.getString(cursor.getColumnIndex("fileName"));
				final String fileURI = cursor.getString(cursor.getColumnIndex("fileURI"));

					if (AppConfig.debugLog) Log.d(TAG, bookName+" "+fileURI);
					if (fileURI.contains(".part")) {
						try {
                            EBook eb = new EBook(activity, fileURI, envid, 1, AppConfig.debugLog, AppConfig.traceEnabled, "03.01.03.01");
                            PageData pd;
                            // Traced with "/b/x.ebix.part": pmag becomes "/b/x.pmag.part", toFname
                            // "/b/x.ebix.page", frompath "/b/x.ebix" and p2 "/b/x.pmag.pmag".
                            String pmag = fileURI.replace(".ebix", ".pmag");
                            try {
                                // The page map is loaded and both PageData and EBook are closed
                                // before isComplete is read.
                                pd = new PageData(eb, null, true);
                                try {
                                    pd.loadPmag(pmag);
                                } finally {
                                    pd.close();
                                }
                            } finally {
                                eb.close();
                            }

                			if (pd.isComplete()) {
                                // DL 完了なので part ⇒ ebix に置き換える。
                                if (AppConfig.debugLog) Log.d(TAG, "DOWNLOAD completed");
                                BufferedInputStream bin = new BufferedInputStream(new FileInputStream(fileURI));
                                String toFname = fileURI.replace(".part", ".page");
                                try {
                                    // "rws" writes content and metadata synchronously; copying
                                    // starts at offset 0 of the ".page" file.
                                    RandomAccessFile rf = new RandomAccessFile(toFname, "rws");
                                    try {
                                        rf.seek(0);
                                        int n;
                                        while ((n = bin.read(buf)) >= 0) {
                                            rf.write(buf, 0, n);
                                        }
                                    } finally {
                                        rf.close();
                                    }
                                } finally {
                                    bin.close();
                                }

                                // Assumes fileURI ends with ".part"; the last five characters are
                                // dropped to get the final path.
                                String frompath = fileURI.substring(0, fileURI.length() - ".part".length());
                                (new File(toFname)).renameTo(new File(frompath));
                                
                                // Book DB 更新
        						ContentValues values = new ContentValues();

                                // fileName is likewise assumed to end with ".part" and is trimmed
                                // the same way.
                                values.put("fileName", fileName.substring(0, fileName.length() - ".part".length()));
                                values.put("fileURI", frompath);
                                activity.getContentResolver().update(BookContract.booksUri, values, "_id=" + id, null);

                                // part, pmag 消す。
                                (new File(fileURI)).delete();
                                (new File(pmag)).delete();
                                String p2 = pmag.replace(".part", ".pmag");
                                (new File(p2)).delete();
                			}
						} catch (Exception ex) {
							// The per-book catch lets the loop continue with the next book.
							if (AppConfig.debugLog) ex.printStackTrace();
						}
					}
			}	// end of loop for DB books
		} catch (Exception e) {
			if (AppConfig.debugLog) e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close(); // close database
		}
		return null;
	}
	/**
	 * 処理完了後、Handlerを通じてActivityに通知する。
	 */
	protected void notifyCompleted(Integer retValue) {
		// Runs the base completion first, then posts message 0 to the activity's handler.
		super.onPostExecute(retValue);

	    activity.handler.sendEmptyMessage(0);
	}

	@Override
	protected Integer doInBackground(Void[] params) {
		return downloadPendingParts(params);
	}

	@Override
	protected void onPostExecute(Integer result) {
		notifyCompleted(result);
	}
}
