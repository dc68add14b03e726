/*
 * Describes one row of the folder and filter selection list, which can be a section header, a
 * filter or a folder, with its book count, preference key and filter query. The two icon tables
 * give the normal and the selected drawable for each position. A copy is made by writing every
 * field to a Bundle and reading it back, so toBundle and the Bundle constructor must list the same
 * fields under the same keys.
 */
package jp.zensatec.ebireader.bookshelf;

import android.os.Bundle;

import id.brivavel.ebireader.R;

/**
 * フォルダ選択のリストデータを格納する。
 */
public class FolderItem {
	/** 選択リストのアイコン */
	public final static int[] icons = new int[] {
		R.drawable.list_icon_empty,				// [0] 空
		R.drawable.list_icon_recent_download,   // [1] 最近ダウンロード
		R.drawable.list_icon_download,          // [2] ダウンロード
		R.drawable.list_icon_library,           // [3] ライブラリ
		R.drawable.list_icon_preview,           // [4] 試し読み
		R.drawable.list_icon_trash, 			// [5] ゴミ箱
		R.drawable.list_icon_folder,			// [6] フォルダ
		R.drawable.list_icon_checked,			// [7] 既読
		R.drawable.list_icon_unread,			// [8] 未読
		R.drawable.list_icon_recent,			// [9] 最近読んだ本
		R.drawable.list_icon_buybook,			// [10] 最近買った本
		R.drawable.list_icon_hontsuku,			// [11] 本つくデータ
		R.drawable.list_icon_downloaded			// [12] ダウンロード済み書籍
	};
	
	/** 選択リストの選択中アイコン */
	public final static int[] selectedIcons = new int[] {
		R.drawable.list_icon_empty,				// [0] 空
		R.drawable.list_icon_recent_download_on,// [1] 最近ダウンロード
		R.drawable.list_icon_download_on,       // [2] ダウンロード
		R.drawable.list_icon_library_on,        // [3] ライブラリ
		R.drawable.list_icon_preview_on,        // [4] 試し読み
		R.drawable.list_icon_trash_on,			// [5] ゴミ箱
		R.drawable.list_icon_folder_on,			// [6] フォルダ
		R.drawable.list_icon_checked_on,		// [7] 既読
		R.drawable.list_icon_unread_on,			// [8] 未読
		R.drawable.list_icon_recent_on,			// [9] 最近読んだ本
		R.drawable.list_icon_buybook_on,		// [10] 最近買った本
		R.drawable.list_icon_hontsuku_on,		// [11] 本つくデータ
		R.drawable.list_icon_downloaded_on		// [12] ダウンロード済み書籍
	};
	
	/**
	 * FolderLoader sets 2 for section headers, 1 for user folders and 0 for filters and special
	 * folders.
	 */
	public int type;	// 項目の種別(ヘッダー、フォルダなど)
	
	public int itemId;
	public int kind;			// 種別

	public String name;		// 名称
	public int count;			// 冊数

	public String volumeTitle;
	public int titleId;
	public int volumeCount;
	public int trunkId;
	public int trunkCount;
	public int dispOrder;

	/**
	 * Stays -1 until FolderLoader.addFilterIfEnabled sets it to 1 or 0 from the boolean preference
	 * named by prefKey.
	 */
	public int enabled = -1;	// フィルターの有効フラグ
	public String prefKey = null;		// 対応するPrefのキー名
	public String query = null;			// フィルターのクエリ
	
	public boolean needSync = false;

	/**
	 * @param type 項目の種別
	 */
	public FolderItem(int type) {
		this.type = type;
	}
	
	/**
	 * @see FolderItem(FolderItem)
	 * @param b 項目データのBundle
	 */
	public FolderItem(Bundle b) {
		// Absent keys read as 0, null or false, so a Bundle without "enabled" yields 0 rather than
		// the field's default of -1.
		itemId = b.getInt("id");
		kind = b.getInt("kind");
		name = b.getString("name");
		count = b.getInt("count");
		type = b.getInt("type");
		enabled = b.getInt("enabled");
		prefKey = b.getString("pref");
		volumeTitle = b.getString("volumeTitle");
		titleId = b.getInt("titleId");
		volumeCount = b.getInt("volumeCount");
		trunkId = b.getInt("trunkID");
		trunkCount = b.getInt("trunkCount");
		dispOrder = b.getInt("dispOrder");
		query = b.getString("query");
		needSync = b.getBoolean("needSync");
	}
	
	/**
	 * 指定された FolderItem のコピーを作る。
	 * @see toBundle()
	 * @param f コピーするデータ
	 */
	public FolderItem(FolderItem f) {
		this(f.toBundle());
	}
	
	/**
	 * @see FolderItem(Bundle)
	 * @return 項目データのBundle
	 */
	Bundle toBundle() {
		Bundle b = new Bundle();
		b.putInt("id", itemId);
		b.putInt("kind", kind);
		b.putString("name", name);
		b.putInt("count", count);
		b.putInt("type", type);
		b.putInt("enabled", enabled);
		b.putString("pref", prefKey);
		b.putString("volumeTitle", volumeTitle);
		b.putInt("titleId", titleId);
		b.putInt("volumeCount", volumeCount);
		b.putInt("trunkID", trunkId);
		b.putInt("trunkCount", trunkCount);
		b.putInt("dispOrder", dispOrder);
		b.putString("query", query);
		b.putBoolean("needSync", needSync);
		
		return b;
	}
}
