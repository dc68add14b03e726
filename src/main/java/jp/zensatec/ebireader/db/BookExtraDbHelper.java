/*
 * Opens book_extra.db and creates its one table, which maps a normalized book key string to an
 * integer download state. The tasks build a new helper with version 1 on every run, and onUpgrade
 * does nothing.
 */
package jp.zensatec.ebireader.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class BookExtraDbHelper extends SQLiteOpenHelper {

  final DownloadStateManager owner;

  public static final int STATE_FAILED = 0;//ダウンロード失敗
  public static final int STATE_DOWNLOADING = 1;//ダウンロード中
  /**
   * No value 2 is defined here; DownloadEntry treats only 3 as complete.
   */
  public static final int STATE_COMPLETED = 3;//ダウンロード済み

  public static final String TABLE_NAME = "BOOK_EXTRA_STATE";//テーブル名
  public static final String COL_BOOK_URI = "BOOK_URI";//書籍パスカラムの名前
  public static final String COL_STATE = "DOWNLOAD_STATE";//ダウンロード状態カラムの名前

  public BookExtraDbHelper(DownloadStateManager owner, SQLiteDatabase.CursorFactory factory, int version) {
    super(owner.context, "book_extra.db", factory, version);
    this.owner = owner;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    final String sql = "CREATE TABLE IF NOT EXISTS "
        + TABLE_NAME
        + " (" + COL_BOOK_URI + " TEXT PRIMARY KEY NOT NULL UNIQUE "
        + ", " + COL_STATE + " INTEGER NOT NULL "
        + ")";
    db.execSQL(sql);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // nop
  }
}
