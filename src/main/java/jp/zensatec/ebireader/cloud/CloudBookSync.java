/*
 * Pulls the server's book list for one local folder into the book content provider, then prunes
 * and timestamps it. Folder rows are read first to build a map from server folder IDs to local
 * folder IDs. Books are fetched in pages of 200 and upserted with that map applied. On a full
 * sync, books this run did not touch are deleted. The recently-bought list is refreshed by a
 * separate helper, and callers can stop paging by setting the public cancelled flag.
 */
package jp.zensatec.ebireader.cloud;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.util.SparseIntArray;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.deviceinfo.LoadResult;
import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.DefaultFlags;
import jp.zensatec.ebireader.bookshelf.BookshelfPrefs;
import jp.zensatec.ebireader.db.BookContract;
import jp.zensatec.ebireader.db.FolderContract;
import jp.zensatec.ebireader.download.ApiClient;
import jp.zensatec.ebireader.download.CodedException;
import jp.zensatec.ebireader.download.TrunkHttpClient;

public class CloudBookSync {

	/**
	 * Projection for the stale-book query in STEP 2; bookName is read only for the debug log.
	 */
	static final String[] bookColumns = { "_id", "bookId", "bookName",
			"isLocal", "updateDate" };

			private static final String[] trunkColumns = { "_id", "trunkID",
					"trunkCount",
					"updateDate" };

					/**
					 * Read once before each page request, so a cancel takes effect only between
					 * pages and returns LoadResult(1).
					 */
					public boolean cancelled = false;

					Context context = null;
					public CloudBookSync(Context ctx) {
						context = ctx;
					}

					/**
					 * Clears recentBuy on every book, then fetches up to entries 0..990 of the
					 * server list with folder argument -2 and upserts them. Books come back with
					 * recentBuy set to updatetime, so any book missing from this list ends with
					 * recentBuy 0. A server folder_id with no local match reads 0 from the map and
					 * falls back to folder 2.
					 */
					private static void syncRecentlyBought(Context ctx, SparseIntArray ferders, long updatetime) {
						if (AppConfig.debugLog) Log.d("CloudBook", "syncRecentlyBought: START");

						ApiClient apiClient = new ApiClient(ctx);
						ContentValues content = new ContentValues();
						content.put("recentBuy", 0);
						int count = ctx.getContentResolver().update(BookContract.booksUri, content, "recentBuy != 0", null); // clear old recently buy
						if (AppConfig.debugLog) Log.d("CloudBook", "old recently bought count=" + count);

						// An empty or null result returns here, after the clear above, leaving no
						// book marked as recently bought.
						List<ContentValues> results = apiClient.getBookList(-2, 0, 0, 990, null, null /*lastSync*/);
						if (results == null || results.size() == 0) return;

						for (ContentValues values : results) {
							int folderId;
							if (values.getAsInteger("folder_id") != null) {
								folderId = ferders.get(values.getAsInteger("folder_id"));
								if (folderId == 0) {
									folderId = 2;
								}
							} else {
								folderId = 2;
							}
							values.put("folder_id", folderId);
							values.put("updateDate", updatetime);
							values.put("recentBuy", updatetime);
						}

						if (results.size() > 0) {
							ContentValues[] arr = results.toArray(new ContentValues[results.size()]);
							if (AppConfig.debugLog) Log.d("CloudBook", "syncRecentlyBought bulkInsert: " + arr.length);
							ctx.getContentResolver().bulkInsert(BookContract.bulkUpsertUri, arr);
						}

						// Issues one update per book, matched by bookId, so a list of n books
						// costs n provider calls after the bulk insert.
						for (ContentValues values : results) {
							// mark recently bought
							content = new ContentValues();
							content.put("recentBuy", updatetime);
							ctx.getContentResolver().update(BookContract.booksUri, content /*new content*/, "bookId =?"/*where*/,
									new String[] { values.getAsString("bookId") } /*paramset*/);
						}
					}

					/**
					 * Returns null when sync is skipped, LoadResult(-9001) when folder rows are
					 * unreadable or the folder is unknown, LoadResult(1) on cancel, and
					 * LoadResult(null, e) on a CodedException. Otherwise it returns LoadResult(0).
					 * Folder -8 refreshes only the recently-bought list.
					 */
					public LoadResult syncBooks(int folderId, boolean force, boolean hontsuku) {
						if (AppConfig.debugLog) Log.i("CloudBook", "syncBooks: target=" + folderId + " force=" + force);

						// Skips negative IDs other than -8, and folder 3.
						if (folderId != -8 && (folderId < 0 || folderId == 3)) {
							if (AppConfig.debugLog) Log.d("CloudBook", "skip sync for filter or preinstall folder");
							return null;
						}
						if (BookshelfPrefs.isOfflineMode(context)) {
							if (AppConfig.debugLog) Log.d("CloudBook", "OFFLINE skip syncBooks");
							return null;
						}
						if (!TrunkHttpClient.isNetworkConnected(context)) {
							if (AppConfig.debugLog) Log.d("CloudBook", "NO NETWORK skip syncFolder");
							return null;
						}

						// Folder 4 always takes the hontsuku path, whatever the caller passed.
						if (folderId == 4) {
							if (AppConfig.debugLog) Log.d("CloudBook", "syncBooks: HONTSUKU");
							hontsuku = true;
						}

						Cursor cursorF = null;
						Cursor cursorB = null;
						try {
							// One timestamp is stamped on every row written in this run, which
							// lets STEP 2 treat older rows as stale.
							long updatetime = new Date().getTime();
							ApiClient apiClient = new ApiClient(context);

							// A failed shop-list fetch is swallowed so book sync still proceeds.
							if (DefaultFlags.featureAEnabled) {
								try {
									apiClient.getShopList();
								} catch (Exception e) {
									if (AppConfig.debugLog) e.printStackTrace();
								}
							}

							SparseIntArray ferders = new SparseIntArray();

							int trunkCount = 0;
							int trunkId = 0;
							int localFolderId = -1;
							long lastUpdate = 0;

							cursorF = context.getContentResolver().query(FolderContract.foldersUri, trunkColumns, null, null, null);
							if (cursorF == null) {
								return new LoadResult(-9001);
							}
							// Every folder row goes into the map, and the requested folder's
							// paging count, server ID and last update are captured along the way.
							while (cursorF.moveToNext()) {
								int localID = cursorF.getInt(cursorF.getColumnIndex("_id"));
								int trunkID = cursorF.getInt(cursorF.getColumnIndex("trunkID"));
								ferders.put(trunkID, localID);
								if (localID == folderId) {
									trunkCount = cursorF.getInt(cursorF.getColumnIndex("trunkCount"));
									localFolderId = localID;
									trunkId = trunkID;
									lastUpdate = cursorF.getLong(cursorF.getColumnIndex("updateDate"));
								}
							}
							cursorF.close();

							// These are put after the loop, so they override any local folder
							// whose trunkID is 0 or 9999.
							ferders.put(0, 2);
							ferders.put(9999, 5);

							if (folderId == -8) {
								// always try update recently bought books.
								syncRecentlyBought(context, ferders, updatetime);
								return null;
							}

							if (localFolderId < 0) {
								return new LoadResult(-9001);
							}

							String lastSync = null;
							// lastUpdate 0 means the folder was never synced, so lastSync stays
							// null and a full listing is fetched.
							if (lastUpdate > 0) {
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
								if (!"indonesia".equalsIgnoreCase("original")) sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
								lastSync = sdf.format(lastUpdate);
							}

							if (AppConfig.debugLog) Log.d("CloudBook", "sync book: folder=" + localFolderId + " last=" + lastSync);
							if (force) lastSync = null; // get all books

							// In an incremental sync, a zero result from synchronizeFolder means
							// nothing changed. Only the recently-bought list is refreshed in that
							// case, and the folder's updateDate is left untouched.
							if (!hontsuku && lastSync != null && 0 == apiClient.synchronizeFolder(trunkId, trunkCount, lastSync)) {
								if (AppConfig.debugLog) Log.d("CloudBook", "synchronizeFolder returns no book");
								syncRecentlyBought(context, ferders, updatetime); // always try update recently bought books
								return new LoadResult(0);
							}

							if (lastSync == null && trunkId == -1) {
								if (AppConfig.debugLog) Log.d("CloudBook", "drop index");
							}

							// STEP 1. Load book list and store local database
							final int MAX_BOOK_COUNT = 200;
							// With trunkCount 450, pages are 1-200, 201-400 and 401-450. A
							// trunkCount of 0 fetches nothing.
							for (int n = 1; n <= trunkCount; n += MAX_BOOK_COUNT) {
								if (cancelled) {
									if (AppConfig.debugLog) Log.d("CloudBook", "CANCEL loading");
									return new LoadResult(1);
								}
								int beginIndex = n;
								int endIndex = beginIndex + MAX_BOOK_COUNT - 1;
								if (endIndex > trunkCount) endIndex = trunkCount;

								// Passes lastSync, so an incremental run fetches only changed
								// books.
								List<ContentValues> results = apiClient.getBookList(trunkId, 0, beginIndex, endIndex, null, lastSync);
								if (results == null || results.size() == 0) {
									break; // break for loop
								}

								for (ContentValues values : results) {
									int folderID = localFolderId;
									// Books without a folder_id stay in the requested folder,
									// while unmapped IDs go to folder 2.
									if (values.getAsInteger("folder_id") != null) {
										folderID = ferders.get(values.getAsInteger("folder_id"));
										if (folderID == 0) {
											folderID = 2;
										}
									}
									values.put("folder_id", folderID);
									values.put("updateDate", updatetime);
								}

								if (results.size() > 0) {
									ContentValues[] arr = results.toArray(new ContentValues[results.size()]);
									if (AppConfig.debugLog) Log.d("CloudBook", "bulkInsert: " + arr.length);
									context.getContentResolver().bulkInsert(BookContract.bulkUpsertUri, arr);
								}

								// A short page is taken as the last one, even if trunkCount
								// promised more.
								if (results.size() < MAX_BOOK_COUNT) {
									break; // break for loop
								}
							}

							// STEP2. delete old books
							if (folderId != 1 && lastSync == null) {
								// Runs only on full syncs, for folders other than 1. Rows of this
								// folder with isLocal < 1 that the listing did not re-stamp with
								// updatetime are treated as removed on the server.
								if (AppConfig.debugLog) Log.v("CloudBook", "checking deleted book");
								cursorB = context.getContentResolver().query(BookContract.booksUri, bookColumns,
										"folder_id = " + localFolderId + " AND isLocal < 1 AND "
												+ "updateDate < " + updatetime, null, null);
								if (cursorB != null) {
									while (cursorB.moveToNext()) {
										if (AppConfig.debugLog) Log.d("CloudBook", "delete local book: " + cursorB.getString(cursorB.getColumnIndex("bookName")));
										int bookId = cursorB.getInt(cursorB.getColumnIndex("_id"));
										Uri bookUri = ContentUris.withAppendedId(BookContract.booksUri, bookId);
										// Deletes by _id one row at a time while iterating the
										// cursor.
										context.getContentResolver().delete(bookUri, null, null);
									}
								}
							}

							// STEP3. update date
							ContentValues content = new ContentValues();
							content.put("updateDate", updatetime);
							// A normal folder stamps only its own row, while folder 1 also
							// refreshes recently bought and stamps every folder row older than
							// this run.
							if (folderId != 1) {
								Uri uri = ContentUris.withAppendedId(FolderContract.foldersUri, localFolderId);
								context.getContentResolver().update(uri, content, null, null);
							} else {
								// sync trunk date too
								syncRecentlyBought(context, ferders, updatetime);
								context.getContentResolver().update(FolderContract.foldersUri, content, "updateDate < " + updatetime, null);
							}

							if (AppConfig.debugLog) Log.d("CloudBook", "syncBook END in " + (new Date().getTime() - updatetime) + " ms");
						} catch (CodedException e) {
							if (AppConfig.debugLog) Log.e("CloudBook", "get book list error", e);
							return new LoadResult(null, e);
						} finally {
							// Also covers early returns and exceptions, so both cursors are closed
							// on every path out of the try.
							if (cursorF != null) cursorF.close();
							if (cursorB != null) cursorB.close();
						}

						return new LoadResult(0);
					}

}
