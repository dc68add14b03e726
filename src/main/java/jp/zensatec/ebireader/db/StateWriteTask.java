/*
 * Writes one download state for one key, inserting a row or updating the existing one. Each run
 * opens its own writable database and closes it in finally; errors are printed only in debug
 * builds and are otherwise dropped.
 */
package jp.zensatec.ebireader.db;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.BookRegistry;

 class StateWriteTask implements Runnable {

  private final DownloadStateManager owner;

  int downloadState = 0;
  String bookUri;

  public StateWriteTask(DownloadStateManager owner, int downloadState, String bookUri) {
    this.owner = owner;
    this.downloadState = downloadState;
    this.bookUri = bookUri;
  }

  private void writeState(SQLiteDatabase db) {
    ContentValues values = new ContentValues();
    values.put(BookExtraDbHelper.COL_BOOK_URI, bookUri.toString());
    values.put(BookExtraDbHelper.COL_STATE, downloadState);
    try {
      // insertOrThrow throws SQLException on a primary-key conflict, and the catch then updates by
      // key instead. Example: onDownloadStart inserts (key, 1), then onDownloadFinished's insert
      // fails and the update sets 3.
      db.insertOrThrow(BookExtraDbHelper.TABLE_NAME, null, values);
    } catch (SQLException e) {
      String where = BookExtraDbHelper.COL_BOOK_URI + "=?";
      // Any runtime exception from the update reaches run()'s catch.
      db.update(BookExtraDbHelper.TABLE_NAME, values, where, new String[]{bookUri});
    }
  }

  @Override
  public void run() {
    SQLiteDatabase db = null;
    try {
      BookExtraDbHelper dbHelper = new BookExtraDbHelper(owner, null, 1);
      db = dbHelper.getWritableDatabase();
      writeState(db);
    } catch (Exception e) {
      if (AppConfig.debugLog) {
        e.printStackTrace();
      }
    } finally {
      BookRegistry.closeQuietly(db);
    }
  }
}
