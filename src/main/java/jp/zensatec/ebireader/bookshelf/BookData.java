/*
 * Holds one book's shelf record as public fields and converts part of it to and from an Android
 * Bundle, so the record can travel wherever a Bundle is accepted. The Bundle constructor and
 * toBundle must use the same key strings; rowId travels under the key "id", not under its field
 * name.
 */
package jp.zensatec.ebireader.bookshelf;

import android.os.Bundle;

/**
 * 書籍データ保存用クラス
 */
public class BookData {
	/**
	 * Row id of the book's record; ResetUriListener appends it to the books content Uri to update
	 * that row.
	 */
	public int rowId;
	public String bookId;				// 書籍ID
	public String spine;				// Spine
	public String title;				// 書籍タイトル
	public String author;				// 著者名
	public String hash;
	public String thumbnail;			// サムネイルファイル名
	public String publisher;			// 出版社名
	public String bookInfo;			// 書籍情報
	
	public String note;
	public boolean bookmark;			// ブックマーク有
	public boolean readDone;			// 既読の有無

	public int downloadState;
	public int totalPage;				// 総ページ数
	public int lastPosition;
	public int currentPage;			// 最新ページ

	public int folder;
	public int sortKey;
	public boolean noDownload;
	public boolean isLocal;
	public int flag;

	public BookData() {}

	/**
	 * Bundleからの設定。
	 * この BookData オブジェクトは toBundle() で元に戻る。
	 * @param b 書籍データのBundle
	 */
	public BookData(Bundle b) {
		// Only the keys read here survive a round trip through toBundle(). hash, note,
		// downloadState, lastPosition and sortKey are not written, so a rebuilt BookData has them
		// at null, 0 or false. A key missing from the Bundle also reads as null, 0 or false.
		rowId = b.getInt("id");
		bookId = b.getString("bookId");
		title = b.getString("title");
		author = b.getString("author");
		thumbnail = b.getString("thumbnail");
		spine = b.getString("spine");
		bookmark = b.getBoolean("bookmark");
		readDone = b.getBoolean("readDone");
		folder = b.getInt("folder");
		noDownload = b.getBoolean("noDownload");
		flag = b.getInt("flag");
		publisher = b.getString("publisher");
		currentPage = b.getInt("currentPage");
		totalPage = b.getInt("totalPage");
		bookInfo = b.getString("bookInfo");
		isLocal = b.getBoolean("isLocal");
	}
	
	/**
	 * @see BookData(Bundle)
	 * @return 書籍データのBundle
	 */
	Bundle toBundle() {
		Bundle b = new Bundle();
		b.putInt("id", rowId);
		b.putString("bookId", bookId);
		b.putString("title", title);
		b.putString("author", author);
		b.putString("thumbnail", thumbnail);
		b.putString("spine", spine);
		b.putBoolean("bookmark", bookmark);
		b.putBoolean("readDone", readDone);
		b.putInt("folder", folder);
		b.putInt("folder", folder);
		b.putBoolean("noDownload", noDownload);
		b.putInt("flag", flag);
		b.putString("publisher", publisher);
		b.putInt("currentPage", currentPage);
		b.putInt("totalPage", totalPage);
		b.putString("bookInfo", bookInfo);
		b.putBoolean("isLocal", isLocal);

		return b;
	}
}
