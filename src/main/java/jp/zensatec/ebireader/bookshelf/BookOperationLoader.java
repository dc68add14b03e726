/*
 * Runs one bookshelf change in the background: either moving books to a folder or deleting them,
 * both locally and on the server through ApiClient. runOperation checks move_book first, so
 * delete_book is ignored when both keys are present. It returns null on success, or a LoadResult
 * carrying the CodedException thrown by the API client. onStartLoading starts the work only once,
 * and deliverResult caches whatever is delivered so later starts hand back the same result.
 */
package jp.zensatec.ebireader.bookshelf;

import android.content.AsyncTaskLoader;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

import app.deviceinfo.LoadResult;
import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.BookRegistry;
import jp.zensatec.ebireader.db.BookContract;
import jp.zensatec.ebireader.db.FolderContract;
import jp.zensatec.ebireader.download.ApiClient;
import jp.zensatec.ebireader.download.CodedException;

public class BookOperationLoader extends AsyncTaskLoader {
	private Bundle arguments;
	/**
	 * Holds the last delivered result, including null, which a started loader delivers again
	 * instead of rerunning.
	 */
	private Object cachedResult;
	/**
	 * Stops a second forceLoad while the first run has not yet delivered.
	 */
	private boolean loadStarted;
	private static final String[] BOOK_ID_COLUMNS  = {
			"_id",
			"bookId",
			"fileURI",
			"image",
			"spineURL",
			"isLocal",
			"folder_id"
	};

	/**
	 * コンストラクタ<br>
	 * 
	 * @param context Context
	 * @param args an instance of Bundle class to set arguments
	 */
	public BookOperationLoader(Context context, Bundle args) {
		super(context);
		this.arguments = args;
	}

	/**
	 * Nothing is changed, locally or remotely, when no IDs are given or the target folder row
	 * cannot be read. The server receives the folder's trunkID, while the local rows receive its
	 * _id.
	 */
	private void moveBook() throws CodedException {
		if (AppConfig.debugLog) Log.d("BookOperation", "moveBook");
		String[] selectedBookIds = arguments.getStringArray("move_book");
		int absFolderId = arguments.getInt("folder_id");
		if (selectedBookIds == null || selectedBookIds.length < 1) {
			return;
		}

		// look up the trunk ID of the target folder
		int trunkId;
		Cursor cursor = null;
		try {
			cursor = getContext().getContentResolver().query(
					ContentUris.withAppendedId(FolderContract.foldersUri, absFolderId), 
					new String[]{"_id", "trunkID"}, 
					null, // selection
					null, // selection args 
					null); // order by
			if (cursor == null) {
				return;
			}
			if (!cursor.moveToNext()) {
				return;
			}
			trunkId = cursor.getInt(cursor.getColumnIndex("trunkID"));
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// book IDs containing "-9-" are not sent
		ArrayList<String> bids = new ArrayList<String>();
		// IDs containing "-9-" are left out of the server call but are still moved locally by the
		// update below.
		for (String bid : selectedBookIds) {
			if (bid.contains("-9-")) {
				continue;
			}
			bids.add(bid);
		}
		if (bids.size() > 0) {
			String[] ids = bids.toArray(new String[bids.size()]);
			ApiClient apiClient = new ApiClient(getContext());
			// A CodedException thrown here ends the method before the local folder update runs.
			apiClient.moveBooks(ids, Integer.toString(trunkId));
		}

		ContentValues args = new ContentValues();
		args.put("folder_id", absFolderId);

		// no special handling for more than 999 IDs
		if (selectedBookIds.length > 999) {
		}
		// One placeholder per selected ID, e.g. three IDs give "?,?,?", bound to the
		// selectedBookIds array. Rows in folder 3 keep their folder.
		String placeHolders = TextUtils.join(",", Collections.nCopies(selectedBookIds.length, "?"));
		getContext().getContentResolver().update(
				BookContract.booksUri,
				args,
				"bookId IN (" + placeHolders + ") AND folder_id != 3",
				selectedBookIds);
	}

	/**
	 * Delete books
	 * 
	 * @throws CodedException
	 */
	private void deleteBook() throws CodedException {
		if (AppConfig.debugLog) Log.d("BookOperation", "deleteBook");
		String[] selectedBookIds = arguments.getStringArray("delete_book");
		if (selectedBookIds == null || selectedBookIds.length < 1) {
			return;
		}

		// Only the key's presence matters; its value is never read.
		boolean deleteTrunk = arguments.containsKey("delete_trunk");

		ArrayList<String> bookIds = new ArrayList<String>();
		ArrayList<String> actions = new ArrayList<String>();
		boolean showPurchase = false;

		// ダウンロード情報のリセット
		ContentValues args = new ContentValues();
		args.putNull("fileURI");
		args.putNull("downloadURI");
		args.put("flags", 0);
		args.put("downloadDate", 0);
		args.put("downloadStatus", 0);

		for (String bookId : selectedBookIds) {
			// ステータスへの問い合わせ
			Cursor cursor = null;
			try {
				cursor = getContext().getContentResolver().query(
						BookContract.booksUri, 
						BOOK_ID_COLUMNS, 
						"bookId =? ",
						new String[] { bookId }, 
						null); // ORDER BY: null = as default
				// 该当が無ければ処理しない
				if (cursor == null) continue;
				if (!cursor.moveToNext()) continue;

				String filePath;
				int fromFolder = cursor.getInt(cursor.getColumnIndex("folder_id"));
				// folder 3: only set the download flag
				if (fromFolder == 3) {
					ContentValues params = new ContentValues();
					params.put("download", 1);
					getContext().getContentResolver().update(BookContract.booksUri, params, "bookId=?", new String[]{bookId});
					continue;
				}
				if (fromFolder == 4) {
					showPurchase = true;
				}

				int isLocal = cursor.getInt(cursor.getColumnIndex("isLocal"));
				if (isLocal > 1) {
					filePath = cursor.getString(cursor.getColumnIndex("fileURI"));
					// delete the local book files
					BookRegistry.deleteBookFiles(getContext(), filePath, null, null);
				}

				// IDs containing "-9-" are deleted locally and never reported to the server, even
				// with delete_trunk set.
				if (bookId.contains("-9-")) {
					String where = "bookId=?";
					getContext().getContentResolver().delete(
							BookContract.booksUri, where, new String[] { bookId });
				} else if (deleteTrunk) {
					// delete the record and report it
					String where = "bookId=?";
					getContext().getContentResolver().delete(
							BookContract.booksUri, where, new String[] { bookId });
					bookIds.add(bookId);
					// Each reported ID gets one matching action, so the two tab-joined lists stay
					// the same length. For example, books A and B give "A\tB" and "XX\tXX" with a
					// count of 2.
					actions.add("XX");
				} else {
					// reset the download info only
					String where = "bookId=?";
					getContext().getContentResolver().update(
							BookContract.booksUri, args, where, new String[] { bookId });
				}
			} finally {
				if (cursor != null) cursor.close();
			}
		} // selected book loop

		// The server call happens after every local change, so an API failure leaves the local
		// deletions in place.
		if (deleteTrunk) {
			if (bookIds.size() > 0) {
				String bookIdList = TextUtils.join("\t", bookIds);
				String actionList = TextUtils.join("\t", actions);
				ApiClient apiClient = new ApiClient(getContext());
				apiClient.deleteBooks(bookIdList, actionList, bookIds.size(), 1, showPurchase);
			}
		}
	}

	/**
	 * Returns null when the operation succeeds or when neither key is present.
	 */
	public LoadResult runOperation() {
		LoadResult result = null;
		try {
			if (arguments.containsKey("move_book")) {
				moveBook();
			} else if (arguments.containsKey("delete_book")) {
				deleteBook();
			}
		} catch (CodedException ee) {
			result = new LoadResult(null, ee);
		} 
		return result;
	}

    /* (non-Javadoc)
     * This function is called on background thread.
     */
	@Override
	public Object loadInBackground() {
		return runOperation();
	}

	@Override
	public void onStartLoading() {
		if (AppConfig.debugLog) Log.i("BookOperation", "onStartLoading: " + arguments);
		// Loads only once: a finished result is delivered again when the loader is restarted, and
		// a load still running delivers when it ends.
		if (cachedResult != null) {
			deliverResult(cachedResult);
		} else if (!loadStarted) {
			loadStarted = true;
			// loadInBackground will be called next
			forceLoad();
		}
	}

	@Override
	public void deliverResult(Object data) {
		// Cached before delivery so a restarted loader gets this same result from onStartLoading.
		cachedResult = data;
		super.deliverResult(data);
	}
}
