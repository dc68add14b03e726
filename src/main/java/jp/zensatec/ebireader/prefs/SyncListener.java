/*
 * Receives BookSyncTask's result code: 0 after it finishes, 1 if cancelled.
 */
package jp.zensatec.ebireader.prefs;

public interface SyncListener {
    public void onResult(int code);
}
