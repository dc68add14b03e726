/*
 * Looks up the row for one normalized key in BOOK_EXTRA_STATE and stores it in result. result
 * stays null when no row matches or any error occurs, and done is set in finally on every path.
 */
package jp.zensatec.ebireader.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.BookRegistry;

class QueryTask implements Runnable {
  String bookUri;
  DownloadEntry result;
  final DownloadStateManager owner;

  boolean done;

  public QueryTask(DownloadStateManager owner, String bookUri) {
    this.owner = owner;
    done = false;
    this.bookUri = bookUri;
  }

  @Override
  public void run() {
    SQLiteDatabase db = null;
    Cursor c = null;
    try {
      // A new helper each run; opening an absent database file runs onCreate, so the table exists
      // before the query.
      BookExtraDbHelper dbHelper = new BookExtraDbHelper(owner, null, 1);
      db = dbHelper.getReadableDatabase();
      // Exact match on the key column; the primary key allows at most one row.
      c = db.query(BookExtraDbHelper.TABLE_NAME,
          DownloadStateManager.bookColumns,
          BookExtraDbHelper.COL_BOOK_URI + "=?",
          new String[]{bookUri},
          null,
          null,
          null);
      // The early return still passes through finally, which closes the database and sets done.
      if (!c.moveToFirst()) {
        c.close();
        return;
      }
      result = DownloadEntry.fromCursor(c);
      c.close();
    } catch (Exception e) {
      if (AppConfig.debugLog) {
        e.printStackTrace();
      }
    } finally {
      // The guard skips a cursor that the normal path has already closed.
      if (c != null && !c.isClosed()) {
        c.close();
      }
      BookRegistry.closeQuietly(db);
      done = true;
    }
  }
}
