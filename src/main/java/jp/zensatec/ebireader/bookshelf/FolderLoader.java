/*
 * Background loader that builds the bookshelf's side list of filters and folders from the folder
 * content provider. loadData reads the edit-mode flag from its arguments and the offline
 * preference, may sync folders with the cloud, then calls createFolderList. createFolderList reads
 * the special folders from the first folder rows, asks createFilterList for the filter section and
 * appends the user folders. In offline mode the counts come from loadBookCounts and cover only
 * books with a file or non-zero flags. A content-change flag, shared with onContentChanged under
 * the loader's monitor, decides whether the next edit-mode load syncs.
 */
package jp.zensatec.ebireader.bookshelf;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseIntArray;

import id.brivavel.ebireader.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.deviceinfo.AsyncDataLoader;
import app.deviceinfo.LoadResult;
import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.cloud.CloudFolderSync;
import jp.zensatec.ebireader.db.BookContract;
import jp.zensatec.ebireader.db.FolderContract;
import jp.zensatec.ebireader.prefs.AppPreferences;

public class FolderLoader extends AsyncDataLoader {
	/**
	 * Projection for both the folders query and the filters query; createFilterList reads filter
	 * rows by column position (0, 1, 2), so the order of entries matters there.
	 */
	private static final String[] folderColumns = {
			"_id", "folderName", "bookCount", "attrib", "trunkID", "trunkCount", "dispOrder"
	};
	private static final String[] bookCountColumns = {
			"_id", "bookCount"
	};
	private static final String[] countColumns = {
			"_id", "count"
	};

	private Bundle args;
	/**
	 * Set by onContentChanged and read-and-cleared by loadData, both inside synchronized(this),
	 * since loadData may run on a different thread.
	 */
	private boolean contentChanged;

	public FolderLoader(Context context, Bundle extras) {
		super(context);
		args = extras;
	}

	/**
	 * Returns null when the folder query gives no cursor or no rows. Otherwise the list runs:
	 * filter header, all-books entry, enabled filters, folder header, library, then user folders.
	 * It expects the first three rows by dispOrder to be the all-books, library and preinstall
	 * folders, in that order.
	 */
	private List createFolderList(boolean isEdit, boolean offline) {
		if (AppConfig.debugLog) {
			Log.d("FolderLoader", "createFolderList: isEdit=" + isEdit + " offline=" + offline);
		}
		
		List list = new ArrayList();
		
		// When offline, counts holds per-folder counts of books with a file. SparseIntArray.get
		// returns 0 for any id absent from it, so such a folder shows 0.
		SparseIntArray counts = null;
		if (offline) {
			// オフラインモードなら、フォルダ毎の本の冊数をマップに取得しておく
			counts = loadBookCounts();
		}
		
		Cursor cursor = null;
		try {
			cursor = getContext().getContentResolver().query(FolderContract.foldersUri, folderColumns, 
					null, null, "dispOrder");
			if (cursor == null) return null;
			if (!cursor.moveToNext()) return null;
			
			if (AppConfig.debugLog) {
				Log.d("FolderLoader", "query folder count=" + cursor.getCount());
			}
			
			// 特殊フォルダ「すべての本」
			FolderItem all = new FolderItem(0);
			// Row one becomes the all-books entry whatever its id; like the library and preinstall
			// entries it gets dispOrder -1.
			all.itemId = cursor.getInt(cursor.getColumnIndex("_id"));
			all.kind = 0;
			all.name = getContext().getString(R.string.all_books);
			if (offline) {
				// オフラインモードの場合に、マップからfolder ID別の本の冊数を取得
				all.count = counts.get(all.itemId);
			} else {
				all.count = cursor.getInt(cursor.getColumnIndex("bookCount"));
			}
			all.prefKey = "bookshelf_filter_all";
			all.trunkId = -1;
			all.trunkCount = cursor.getInt(cursor.getColumnIndex("trunkCount"));
			all.dispOrder = -1;
			
			// Row two is the library folder; it is listed under the folder header, not among the
			// filters.
			cursor.moveToNext();
			// 特殊フォルダ「ライブラリー」
			FolderItem library = new FolderItem(0);
			library.itemId = cursor.getInt(cursor.getColumnIndex("_id"));
			library.kind = 3;
			library.name = getContext().getString(R.string.library);
			if (offline) {
				library.count = counts.get(library.itemId);
			} else {
				library.count = cursor.getInt(cursor.getColumnIndex("bookCount"));
			}
			library.trunkId = 0;
			library.trunkCount = cursor.getInt(cursor.getColumnIndex("trunkCount"));
			library.dispOrder = -1;
			
			// Row three is the preinstall folder. Its trunkId stays 0, and createFilterList lists
			// it only when its count is above 0.
			cursor.moveToNext();
			// 特殊フォルダ「プリインストールタイトル」
			FolderItem preinstall  = new FolderItem(0);
			preinstall.itemId = cursor.getInt(cursor.getColumnIndex("_id"));
			preinstall.kind = 4;
			preinstall.name = getContext().getString(R.string.preinstall);
			if (offline) {
				preinstall.count = counts.get(preinstall.itemId);
			} else {
				preinstall.count = cursor.getInt(cursor.getColumnIndex("bookCount"));
			}
			preinstall.prefKey = "bookshelf_filter_preinstall";
			preinstall.dispOrder = -1;
			
			FolderItem hontsuku = null;
			if (("indonesia".equalsIgnoreCase("original"))) {
				// 特殊フォルダ「本つくデータ」
				cursor.moveToNext();
				hontsuku = new FolderItem(0);
				hontsuku.itemId = cursor.getInt(cursor.getColumnIndex("_id"));
				hontsuku.kind = 11;
				hontsuku.name = getContext().getString(R.string.hontsuku);
				hontsuku.count = cursor.getInt(cursor.getColumnIndex("bookCount"));
				hontsuku.prefKey = "bookshelf_filter_hontsuku";
				hontsuku.trunkId = cursor.getInt(cursor.getColumnIndex("trunkID"));
				hontsuku.trunkCount = cursor.getInt(cursor.getColumnIndex("trunkCount"));
				hontsuku.dispOrder = -1;
			}
			
			FolderItem trash = null;
			if (("indonesia".equalsIgnoreCase("original"))) {
				// 特殊フォルダ「ゴミ箱」
				cursor.moveToNext();
				trash = new FolderItem(0);
				trash.itemId = cursor.getInt(cursor.getColumnIndex("_id"));
				trash.kind = 5;
				trash.name = getContext().getString(R.string.trash);
				if (offline) {
					trash.count = counts.get(trash.itemId);
				} else {
					trash.count = cursor.getInt(cursor.getColumnIndex("bookCount"));
				}
				trash.trunkId = 9999;
				trash.trunkCount = cursor.getInt(cursor.getColumnIndex("trunkCount"));
				trash.dispOrder = -1;
			}

			// 絞り込み
			List filters = createFilterList(isEdit, offline, all, preinstall, hontsuku);
			if (filters != null) {
				list.addAll(filters);
			}

			// 「フォルダ」ヘッダー
			FolderItem item = new FolderItem(2);
			item.name = getContext().getString(R.string.folder);
			list.add(item);
			
			list.add(library);

			// フォルダ
			while (cursor.moveToNext()) {
				if (cursor.getInt(cursor.getColumnIndex("attrib")) == 0) {
					item = new FolderItem(1);
					item.itemId = cursor.getInt(cursor.getColumnIndex("_id"));
					item.kind = 6;
					item.name = cursor.getString(cursor.getColumnIndex("folderName"));
					if (offline) {
						item.count = counts.get(item.itemId);
					} else {
						item.count = cursor.getInt(cursor.getColumnIndex("bookCount"));
					}
					item.trunkId = cursor.getInt(cursor.getColumnIndex("trunkID"));
					item.trunkCount = cursor.getInt(cursor.getColumnIndex("trunkCount"));
					item.dispOrder = cursor.getInt(cursor.getColumnIndex("dispOrder"));
					
					list.add(item);
				}
			}

			if (("indonesia".equalsIgnoreCase("original")) && ((trash.count > 0) || (trash.trunkCount > 0))) {
				list.add(trash);
			}
		} finally {
			// Closes the cursor on every exit, including the early null returns when it has no
			// rows.
			if (cursor != null) cursor.close();
		}

		return list;
	}

	/**
	 * 絞り込みリストを作成する。
	 * 本棚編集モード時は無条件に全アイテムを返し、クエリを実行しない。
	 * オフラインモードでは、ファイルのある本だけを数える。
	 * @param isEdit 編集モードか
	 * @param offline オフラインモード
	 * @param all すべての本
	 * @param preinstall プリインストールタイトル本(冊数がある場合追加)
	 * @param hontsuku 本つくデータ(非nullで台帳がある場合追加)
	 * @return 絞り込みリスト
	 */
	private List createFilterList(boolean isEdit, boolean offline, FolderItem all, 
			FolderItem preinstall, FolderItem hontsuku) {
		if (AppConfig.debugLog) {
			Log.d("FolderLoader", "createFilterList: isEdit=" + isEdit);
		}
		
		// Filter rows are used in a fixed sequence. Each non-edit step moves the cursor one row
		// and expects the ids -2, -3, -4, -5, -6, -7, -1 and then -8. A mismatch is only logged,
		// so the count and query then come from whichever row is there.
		List list = new ArrayList();
		
		// 「絞り込み」ヘッダー
		FolderItem item = new FolderItem(2);
		item.name = getContext().getString(R.string.filter);
		list.add(item);

		// すべての本
		list.add(all);
		
		Cursor cursor= null;
		
		// In edit mode no query runs and cursor stays null. Every cursor step below sits behind
		// the same !isEdit test, so those items keep count 0 and a null query.
		if (!isEdit) {
			String filterWhere = null;
			
			// 各絞り込みの冊数とクエリを一括で取得する
			if (offline) {
				// Offline, only books with a non-empty fileURI or non-zero flags are counted, the
				// same condition loadBookCounts uses; online the filter rows are unrestricted.
				filterWhere = "(LENGTH(IFNULL(fileURI, '')) > 0 OR flags != 0)";
			}

			cursor = getContext().getContentResolver().query(FolderContract.filtersUri, 
					folderColumns, filterWhere, null, null);
		}
		
		if (AppConfig.debugLog) {
			Log.d("FolderLoader", "filter: ID_OFFLINE");
		}

		// ダウンロード済み書籍
		item = new FolderItem(0);
		item.itemId = -2;
		item.kind = 12;
		item.name = getContext().getString(R.string.downloaded_books);
		item.prefKey = "bookshelf_filter_offline";
		// addFilterIfEnabled runs before the row is read, and the cursor advances even for a
		// disabled filter that was not added, so the row sequence stays aligned.
		addFilterIfEnabled(getContext(), list, item, isEdit);
		if (!isEdit) {
			cursor.moveToNext();
			// The code takes column 0 as the filter id and columns 1 and 2 as that filter's count
			// and query.
			if (cursor.getInt(0) != item.itemId) {
				if (AppConfig.debugLog) {
					Log.e("FolderLoader", "filter ID mismatch");
				}
			}
			item.count = cursor.getInt(1);
			item.query = cursor.getString(2);
		}

		if (AppConfig.debugLog) {
			Log.d("FolderLoader", "filter: ID_RECENT_DOWNLOAD");
		}

		// 最近ダウンロードした本
		item = new FolderItem(0);
		item.itemId = -3;
		item.kind =  2;
		item.name = getContext().getString(R.string.new_download);
		item.prefKey = "bookshelf_filter_recent_download";
		addFilterIfEnabled(getContext(), list, item, isEdit);
		if (!isEdit) {
			cursor.moveToNext();
			if (cursor.getInt(0) != item.itemId) {
				if (AppConfig.debugLog) {
					Log.e("FolderLoader", "filter ID mismatch");
				}
			}
			item.count = cursor.getInt(1);
			item.query = cursor.getString(2);
		}

		if (AppConfig.debugLog) {
			Log.d("FolderLoader", "filter: ID_RECENT_READ");
		}

		// 最近読んだ本
		item = new FolderItem(0);
		item.itemId = -4;
		item.kind =  9;
		item.name = getContext().getString(R.string.recent_read);
		item.prefKey = "bookshelf_filter_recent_read";
		addFilterIfEnabled(getContext(), list, item, isEdit);
		if (!isEdit) {
			cursor.moveToNext();
			if (cursor.getInt(0) != item.itemId) {
				if (AppConfig.debugLog) {
					Log.e("FolderLoader", "filter ID mismatch");
				}
			}
			item.count = cursor.getInt(1);
			item.query = cursor.getString(2);
		}

		if (AppConfig.debugLog) {
			Log.d("FolderLoader", "filter: ID_UNREAD");
		}

		// 未読の書籍
		item = new FolderItem(0);
		item.itemId = -5;
		item.kind =  8;
		item.name = getContext().getString(R.string.unread_book);
		item.prefKey = "bookshelf_filter_unread";
		addFilterIfEnabled(getContext(), list, item, isEdit);
		if (!isEdit) {
			cursor.moveToNext();
			if (cursor.getInt(0) != item.itemId) {
				if (AppConfig.debugLog) Log.e("FolderLoader", "filter ID mismatch");
			}
			item.count = cursor.getInt(1);
			item.query = cursor.getString(2);
		}

		if (AppConfig.debugLog) {
			Log.d("FolderLoader", "filter: ID_READ");
		}

		// 既読の本
		item = new FolderItem(0);
		item.itemId = -6;
		item.kind =  7;
		item.name = getContext().getString(R.string.read_book);
		item.prefKey = "bookshelf_filter_read";
		addFilterIfEnabled(getContext(), list, item, isEdit);
		if (!isEdit) {
			cursor.moveToNext();
			if (cursor.getInt(0) != item.itemId) {
				if (AppConfig.debugLog) Log.e("FolderLoader", "filter ID mismatch");
			}
			item.count = cursor.getInt(1);
			item.query = cursor.getString(2);
		}

		if (AppConfig.debugLog) {
			Log.d("FolderLoader", "filter: ID_SAMPLE");
		}

		// 試し読みブック
		item = new FolderItem(0);
		item.itemId = -7;
		item.kind =  4;
		item.name = getContext().getString(R.string.sample_book);
		item.prefKey = "bookshelf_filter_sample";
		addFilterIfEnabled(getContext(), list, item, isEdit);
		if (!isEdit) {
			cursor.moveToNext();
			if (cursor.getInt(0) != item.itemId) {
				if (AppConfig.debugLog) Log.e("FolderLoader", "filter ID mismatch");
			}
			item.count = cursor.getInt(1);
			item.query = cursor.getString(2);
		}

		if (AppConfig.debugLog) {
			Log.d("FolderLoader", "filter: ID_DOWNLOAD");
		}

		// ダウンロード待ち
		item = new FolderItem(0);
		item.itemId = -1;
		item.kind =  1;
		item.name = getContext().getString(R.string.download_ready);
		item.prefKey = "bookshelf_filter_download";
		addFilterIfEnabled(getContext(), list, item, isEdit);
		if (!isEdit) {
			cursor.moveToNext();
			if (cursor.getInt(0) != item.itemId) {
				if (AppConfig.debugLog) Log.e("FolderLoader", "filter ID mismatch");
			}
			item.count = cursor.getInt(1);
			item.query = cursor.getString(2);
		}

		// Preinstall uses no filter row, so leaving it out does not shift the cursor; it is
		// offered only when its folder holds at least one book.
		if (preinstall.count > 0) {
			if (AppConfig.debugLog) {
				Log.d("FolderLoader", "filter: PREINSTALL");
			}

			// プリインストール
			addFilterIfEnabled(getContext(), list, preinstall, isEdit);
		}
		
		if (AppConfig.debugLog) {
			Log.d("FolderLoader", "filter: ID_RECENT_BUY");
		}

		// 最近買った本
		item = new FolderItem(0);
		item.itemId = -8;
		item.kind =  10;
		item.name = getContext().getString(R.string.recent_buy);
		item.prefKey = "bookshelf_filter_recent_buy";
		item.trunkId = -2;
		addFilterIfEnabled(getContext(), list, item, isEdit);
		if (!isEdit) {
			cursor.moveToNext();
			if (cursor.getInt(0) != item.itemId) {
				if (AppConfig.debugLog) Log.e("FolderLoader", "filter ID mismatch");
			}
			item.count = cursor.getInt(1);
			item.query = cursor.getString(2);
		}
		
		// hontsuku is null unless createFolderList built it, and it is listed only with a positive
		// trunkCount; like preinstall, it uses no cursor row.
		if ((hontsuku != null) && (hontsuku.trunkCount > 0)) {
			addFilterIfEnabled(getContext(), list, hontsuku, isEdit);
		}
		
		// cursor is null in edit mode, hence the check.
		if (cursor != null) cursor.close();

		return list;
	}

	/**
	 * 有効な絞り込みをリストに追加する。
	 * 編集モードでは無効な絞り込みも追加する。
	 * 
	 * @param context コンテキスト
	 * @param list フィルター・リスト
	 * @param item 追加対象フィルター項目
	 * @param isEdit 編集モードか
	 */
	private static void addFilterIfEnabled(Context context, List list, FolderItem item, boolean isEdit) {
		// A preference that was never written counts as enabled. The item's enabled field is set
		// even when the item is not added, and in edit mode disabled filters are added as well.
		boolean enabled = AppPreferences.getAppPreferences(context).getBoolean(item.prefKey, true);
		item.enabled = (enabled ? 1 : 0);
		if (AppConfig.debugLog) {
			Log.d("FolderLoader", "filter enabled: " + enabled);
		}

		if (isEdit || (item.enabled == 1)) list.add(item);
	}
	
	/**
	 * フォルダごとの本の冊数をマップとして返す。
	 * ファイルのある本だけを数え、ライブラリーの冊数も合わせて登録する。
	 * @return フォルダID(キー)・冊数(値)のマップ
	 */
	private SparseIntArray loadBookCounts() {
		SparseIntArray counts = new SparseIntArray();

		Cursor cursor = null;
		try {
			// フォルダ毎の冊数を取得する
			cursor = getContext().getContentResolver().query(FolderContract.foldersUri, 
					bookCountColumns, "(LENGTH(IFNULL(fileURI, '')) > 0 OR flags != 0)", null, "dispOrder");
			if (cursor != null) {
				while (cursor.moveToNext()) {
					int id = cursor.getInt(cursor.getColumnIndex("_id"));
					int count = cursor.getInt(cursor.getColumnIndex("bookCount"));
					counts.append(id, count);
				}
			}
			// The first cursor is closed here before the variable is reused; the finally block
			// only sees the second one.
			if (cursor != null) cursor.close();
			
			// ライブラリーの本の冊数を取得する
			cursor = getContext().getContentResolver().query(BookContract.booksUri, 
					countColumns, "(LENGTH(IFNULL(fileURI, '')) > 0 OR flags != 0)", null, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					int count = cursor.getInt(cursor.getColumnIndex("count"));
					// The library count is the total of books with a file, stored under key 1;
					// append replaces any count the folder query already put there for id 1.
					counts.append(1, count);
				}
			}
		} finally {
			if (cursor != null) cursor.close();
		}

		return counts;
	}

	@Override
	public LoadResult loadData() {
		long start = (new Date()).getTime();
		
		if (AppConfig.debugLog) {
			Log.i("FolderLoader", "==> loadInBackground: " + Thread.currentThread().getName());
		}
		
		boolean isEdit = false;

		// 編集モードか
		if (args != null) {
			// getBoolean gives false when the key is absent, so having no arguments or no key both
			// mean normal, non-edit mode.
			isEdit = args.getBoolean("is_edit_mode");
		}

		// オフラインモードか
		boolean offline = BookshelfPrefs.isOfflineMode(getContext());

		// Read and cleared before syncing and building, so a change arriving during this load
		// triggers the sync skip on the next load.
		boolean changed;
		synchronized (this) {
			changed = contentChanged;
			contentChanged = false;
		}
		if (AppConfig.debugLog) {
			Log.d("FolderLoader", "isEdit=" + isEdit + " ContentChange=" + changed + " offline=" + offline);
		}

		// Syncs only when editing, online and nothing has changed since the previous load. A
		// failed sync is swallowed, with its trace printed only under debug logging, and the list
		// is still built from local data.
		if (isEdit && !offline && !changed) {
			// 本棚編集のために絞込リストを表示する場合で、オフラインモードでなく、
			// コンテンツに変更がなければ、クラウドとフォルダを同期する
			try {
				new CloudFolderSync(getContext()).syncFolders(false);
			} catch (Exception e) {
				if (AppConfig.debugLog) e.printStackTrace();
			}
		}
		
		// フォルダリストを作成する
		List<FolderItem> data = createFolderList(isEdit, offline);
		LoadResult result = new LoadResult(data);
		result.extras = args;

		if (AppConfig.debugLog) {
			Log.d("FolderLoader", "loadInBackground END in " + ((new Date()).getTime() - start) + " ms");
		}

		return result;
	}
	
	@Override
	public Object loadInBackground() {
		return loadData();
	}

	@Override
	public void onContentChanged() {
		// The base class is notified first; the flag then makes the next loadData skip the cloud
		// sync once, because loadData clears it on reading.
		super.onContentChanged();
		
		synchronized (this) {
			contentChanged = true;
		}
	}
}
