/*
 * Holds one row of the download-state table as read from a cursor. fromCursor reads the cursor's
 * current row and gives null if reading fails. Equality and the hash use only bookUri, so two
 * entries with different states compare equal.
 */
package jp.zensatec.ebireader.db;

import android.database.Cursor;

import jp.zensatec.ebireader.AppConfig;

public class DownloadEntry {
  String bookUri;
  int downloadState;

  protected DownloadEntry() {
    // nop
  }

  /**
   * The caller must position the cursor on a row first; any exception, such as a missing column,
   * is logged in debug builds and turned into a null return.
   */
  public static DownloadEntry fromCursor(Cursor cursor) {
    DownloadEntry entry = null;
    try {
      entry = new DownloadEntry();
      entry.bookUri = cursor.getString(cursor
          .getColumnIndex(BookExtraDbHelper.COL_BOOK_URI));
      entry.downloadState =
          cursor.getInt(cursor.getColumnIndex(BookExtraDbHelper.COL_STATE));
    } catch (Exception e) {
      if (AppConfig.debugLog) {
        e.printStackTrace();
      }
      entry = null;
    }
    return entry;
  }

  public boolean isDownloadComplete() {
    return downloadState == BookExtraDbHelper.STATE_COMPLETED;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    DownloadEntry that = (DownloadEntry) o;

    // Two null bookUri values count as equal, which matches hashCode returning 0 for null.
    return !(bookUri != null ? !bookUri.equals(that.bookUri)
        : that.bookUri != null);
  }

  @Override
  public int hashCode() {
    return bookUri != null ? bookUri.hashCode() : 0;
  }

}
