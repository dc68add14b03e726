/*
 * Reconciles the app's local folder table, read and written through the content provider, with the
 * folder list fetched from the server through ApiClient. syncFolders first returns early when
 * offline mode is on or no network is connected. It then walks every local folder row: system
 * folders (attrib 1) are matched by a fixed remote id, and regular folders are matched by stored
 * trunkID and then by name. Each find helper removes the entry it matches from the remote list, so
 * whatever remains afterwards exists only remotely and is inserted if its id is non-negative.
 * Regular local folders with no remote match are deleted after their books are moved to folder 2.
 * The outcome is returned as a LoadResult code, optionally followed by a local broadcast asking
 * the bookshelf to reload.
 */
package jp.zensatec.ebireader.cloud;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.deviceinfo.LoadResult;
import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.bookshelf.BookshelfPrefs;
import jp.zensatec.ebireader.db.BookContract;
import jp.zensatec.ebireader.db.FolderContract;
import jp.zensatec.ebireader.download.ApiClient;
import jp.zensatec.ebireader.download.CodedException;
import jp.zensatec.ebireader.download.TrunkHttpClient;

/**
 *	フォルダリスト同期：
 *		同期完了時にメッセージを出す。
 */
public class CloudFolderSync {

	/**
	 * Column order is relied on: updateFolder and the sync loop read these columns by index 0 to
	 * 5, so reordering them breaks both.
	 */
	private static final String[] FOLDER_PROJECTION = new String[] {
		"_id",			// 0
		"folderName",
		"attrib",
		"trunkID",
		"trunkCount",
		"dispOrder",
	};
	
	/**
	 * Used for the content resolver, the preference and network checks, and the completion
	 * broadcast.
	 */
	Context context = null;
	
	/**
	 * コンストラクタ。
	 * @param c コンテキスト
	 */
	public CloudFolderSync(Context c) {
		this.context = c;
	}
	/**
	 * リストを folderid で探す。
	 */
	private static Map findFolderById(List folderList, int folderid) {
        // Linear scan of the remote list. The matched map is removed before returning, so each
        // remote entry can pair with at most one local row, and unmatched entries are left over
        // for insertion.
        Iterator iter = folderList.iterator();
        while (iter.hasNext()) {
        	Map map1 = (Map)iter.next();
        	
        	String fid = (String)map1.get("folderid");
        	// A missing or non-numeric "folderid" makes parseInt throw NumberFormatException,
        	// which is not caught anywhere in this class.
        	if (Integer.parseInt(fid) == folderid) {
        		folderList.remove(map1);
        		return map1;
        	}
        }
        return null;
	}
	/**
	 * リストを folder_name で探す。
	 */
	private static Map findFolderByName(List folderList, String name) {
		// Null or empty local names never match, so an unnamed regular folder with no trunkID
		// match falls through to deletion.
		if (name == null || name.length() == 0)
			return null;
		
        Iterator iter = folderList.iterator();
        while (iter.hasNext()) {
        	Map map1 = (Map)iter.next();
        	String n = (String)map1.get("folder_name");
        	// Exact, case-sensitive comparison; the first equal entry wins and is removed from the
        	// list.
        	if (name.equals(n)) {
        		folderList.remove(map1);
        		return map1;
        	}
        }
        return null;
	}

	/**
	 * データベースの情報をtrunk情報で更新する。
	 */
	private void updateFolder(Cursor cr, Map m1) {
		// The cursor must be positioned on the row to update. Only columns whose remote value
		// differs are added, e.g. book_cnt "12" against trunkCount 12 puts nothing.
		int id = cr.getInt(0);
		
		ContentValues values = new ContentValues();
		String u;
		int i1;
		// "book_cnt"
		u = (String)m1.get("book_cnt");
		if (u != null) {
			i1 = Integer.parseInt(u);
			if (i1 != cr.getInt(4)) {
				values.put("trunkCount", i1);
			}
		}
		
		// Only regular folders (attrib 0) take the remote id, name and display order; system
		// folders only sync their count.
		if (cr.getInt(2) == 0) {
			/*
			 * 通常フォルダの場合に
			 */
			// folder ID
			u = (String)m1.get("folderid");
			if (u != null) {
				i1 = Integer.parseInt(u);
				if (i1 != cr.getInt(3) ) {
					values.put("trunkID", i1);
				}
			}
			// folder_name
			String s = cr.getString(1);
			u = (String)m1.get("folder_name");
			if (u != null && !u.equals(s)) {
				values.put("folderName", u);
			}
			// disp_order
			u = (String)m1.get("disp_order");
			if (u != null) {
				i1 = Integer.parseInt(u);
				if (i1 != cr.getInt(5) ) {
					values.put("dispOrder", i1);
				}
			}
		}
		
		// Row 4 always gets trunkID -3, so values is never empty for it and its update is always
		// issued.
		if (id == 4) {
			// 特殊処理
			values.put("trunkID", -3);
		}
		
		// Skips the provider write when every compared column already matches.
		if (values.size() < 1) {
			// 更新する物が無い場合
			if (AppConfig.verboseLog) Log.v("CloudFolder", "skip update as all column same with trunk");
		} else {
			context.getContentResolver().update(ContentUris.withAppendedId(FolderContract.foldersUri, id), values, null, null);
		}
	}
	/**
	 * Trunkフォルダ情報を内部データベースに追記する。
	 */
	private void insertFolder(Map m1) {
		// Remote strings are put as-is; a key absent from the map leaves that column out of the
		// insert.
		ContentValues values = new ContentValues();
		String u;
		
		// folder_name
		u = (String)m1.get("folder_name");
		if (u != null)
			values.put("folderName", u);
		// "folderid"
		u = (String)m1.get("folderid");
		if (u != null)
			values.put("trunkID", u);
		// "book_cnt"
		u = (String)m1.get("book_cnt");
		if (u != null)
			values.put("trunkCount", u);
		// disp_order
		u = (String)m1.get("disp_order");
		if (u != null) {
			values.put("dispOrder", u);
		}

		context.getContentResolver().insert(FolderContract.foldersUri, values);
	}
	/**
	 * フォルダ情報を同期する。
	 * @param sendMsg 同期完了メッセージを出すか。false の場合は、メッセージを出力しない。
	 * @return 同期情報
	 */
	public LoadResult syncFolders(boolean sendMsg) {
		boolean debug1 = AppConfig.debugLog;
		if (debug1) Log.d("CloudFolder", "syncFolders START");

        // Start time for the duration logged at the end.
        long time1 = (new Date()).getTime();

        LoadResult ret = null;

		// Codes 1 (offline) and 2 (no network) are returned before any server call.
		if (BookshelfPrefs.isOfflineMode(context)) {
			if (debug1) Log.d("CloudFolder", "OFFLINE skip syncFolder");
			return new LoadResult(1);
		} else if (!TrunkHttpClient.isNetworkConnected(context)) {
			if (debug1) Log.d("CloudFolder", "NO NETWORK skip syncFolder");
			return new LoadResult(2);
		}

			// Trunkのフォルダリストを取得：
			List<Map<String, String>> trunkFolderList = null;
			Cursor cursor = null;
			// The exception is held rather than rethrown so the finally block closes the cursor
			// before the result is built.
			CodedException codedError = null;
	        try {
	        	if ("indonesia".equalsIgnoreCase("indonesia") || "indonesia".equalsIgnoreCase("china")) {
	        		trunkFolderList = new ApiClient(context).getFolderList("0");
	        	} else {
	        		trunkFolderList = new ApiClient(context).getFolderList("2");
	        	}

				// 内部のフォルダリストを取得
	        	cursor = context.getContentResolver().query(FolderContract.foldersUri, FOLDER_PROJECTION, null, null, null);
		        // An unreadable or empty folder table yields -9001; the return still passes
		        // through finally, which closes the cursor.
		        if (cursor == null || cursor.getCount() == 0) {
					/*
					 * プロバイダから取得できない場合は <code>-9001</code> を返す。
					 */
		        	ret = new LoadResult(-9001);
		        	return ret;
				}
		        
		        // 取得したフォルダ数でループ
		        if (AppConfig.debugLog) Log.d("CloudFolder", "checking database: folder count = "+cursor.getCount());
				while (cursor.moveToNext()) {
					final int id = cursor.getInt(0);
					final String fn = cursor.getString(1);
					final int attrib = cursor.getInt(2);
					final int folderid = cursor.getInt(3);
					
					Map trunkmap = null;
					int gid;
					if (AppConfig.verboseLog) Log.v("CloudFolder", "check: "+fn+" ,attr="+attrib);
					// System rows map local id to remote id: 1 to -1, 2 to 0, 5 to 9999, 4 to -3.
					if (attrib == 1) {
						/*
						 * システムフォルダで、存在状況を確認する。
						 */
						switch (id) {
						case 1:
							gid = -1;
							break;
						case 2:
							gid = 0;
							break;
						case 5:
							gid = 9999;
							break;
						case 4:
							gid = -3;
							break;
						default:
							// Inside the switch, continue applies to the while loop, so any other
							// system row is left untouched.
							continue;
						}
						trunkmap = findFolderById(trunkFolderList, gid);
						if (trunkmap != null) {
							// フォルダが存在する場合は、内容を更新
							if (AppConfig.debugLog) Log.v("CloudFolder", "system folder exists: "+((String)trunkmap.get("folder_name")+" ,id="+(String)trunkmap.get("folderid")));
							updateFolder(cursor, trunkmap);
						} else if (gid == -3) {
							// ID -3 のフォルダが存在しない場合は、件数をリセット
							ContentValues values = new ContentValues();
							// When remote id -3 is absent, local row 4 (the row case 4 maps to -3)
							// has both its remote and local book counts reset to 0.
							values.put("trunkCount", 0);
							values.put("bookCount", 0);		// ブック数もリセット
							context.getContentResolver().update(ContentUris.withAppendedId(FolderContract.foldersUri, 4L), values, null, null);
							if (AppConfig.debugLog) Log.v("CloudFolder", "not found: "+fn);
						} else {
							if (AppConfig.debugLog) Log.v("CloudFolder", "not found: "+fn);
						}
					} else {
						/*
						 * それ以外（一般フォルダ）。
						 * まずフォルダIDでの存在を確認する（TrunkIDが１以上の場合）。
						 */
						if (folderid > 0) {
							// Stored trunkIDs of 0 or below are never looked up by id and go
							// straight to the name match.
							trunkmap = findFolderById(trunkFolderList, folderid);
							if (trunkmap != null) {
								// folderIDでの存在を確認した場合は、内容を更新
								if (AppConfig.verboseLog) Log.v("CloudFolder", "exists: "+((String)trunkmap.get("folder_name")+" ,id="+(String)trunkmap.get("folderid")));
								updateFolder(cursor, trunkmap);
								continue;
							}
						}
						/*
						 * それ以外の場合は、名前での存在を確認する。
						 */
						trunkmap = findFolderByName(trunkFolderList, fn);
						// A name match also fixes a stale or unset trunkID, because updateFolder
						// overwrites trunkID with the remote folderid.
						if (trunkmap != null) {
							// 名前での存在を確認した場合は、内容を更新
							if (AppConfig.verboseLog) Log.v("CloudFolder", "exists: "+fn+" "+((String)trunkmap.get("folderid")));
							updateFolder(cursor, trunkmap);
							continue;
						} else {
							// 両方で存在しない場合は、ローカルのみのフォルダを削除する
							if (AppConfig.debugLog) Log.d("CloudFolder", "DELETE local only folder: id="+id+" "+fn);
							// Books are moved to folder 2 before the folder row is deleted, so no
							// book is left pointing at a removed folder.
							ContentValues values = new ContentValues();
							values.put("folder_id", 2);
							// ブックをフォルダ 2 に移す
							int bcnt = context.getContentResolver().update(BookContract.booksUri, values, "folder_id = "+id, null);
							// フォルダを削除
							int fcnt = context.getContentResolver().delete(FolderContract.foldersUri, "_id = "+id, null);
							if (AppConfig.verboseLog) Log.v("CloudFolder", "DELETED: book="+bcnt+" folder="+fcnt);
						}
					}
				}	// end of loop for DB folders
				/*
				 * 残りのTrunkフォルダをリストに追加する。
				 */
				if (trunkFolderList != null && trunkFolderList.size() > 0) {
					// Remaining entries had no local match. Negative ids are system folders and
					// are not created; ids such as 0 or 9999 would be inserted as regular folders.
					final Iterator iter = trunkFolderList.iterator();
					while (iter.hasNext()) {
						final Map trunkmap = (Map)iter.next();
						String fidStr = ((String)trunkmap.get("folderid"));
						int fid = Integer.parseInt(fidStr);
						if (fid < 0) {
							// システムフォルダは作成しない！
							if (debug1) Log.d("CloudFolder", "skip create system folder: "+(String)trunkmap.get("folder_name"));
						} else {
							// フォルダ作成！！
							if (AppConfig.verboseLog) Log.v("CloudFolder", "createFolder: "+(String)trunkmap.get("folder_name"));
							insertFolder(trunkmap);
						}
					}
				}
			} catch (CodedException e) {
				// Only CodedException is captured here; runtime exceptions leave the method after
				// the cursor is closed.
				codedError = e;
			} finally {
				if (cursor != null)
					cursor.close(); // close database
			}
			// Success returns code 0 and broadcasts "ebireader_bookshelf" with a reload_folder
			// extra only when sendMsg is true.
			if (codedError == null) {
				if (debug1) Log.d("CloudFolder", "syncFolders END in "+((new Date()).getTime() - time1)+"ms");
				if (sendMsg) {
					Intent intent = new Intent("ebireader_bookshelf");
					intent.putExtra("reload_folder", "reload folder");
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				}
				ret = new LoadResult(0);
			} else {
				if (AppConfig.debugLog) codedError.printStackTrace();
				// The failure result carries the caught exception instead of a code.
				ret = new LoadResult(null, codedError);
			}
			
        return ret;
	}
}
