/*
 * On a click of the dialog, passes the id array given at construction unchanged, together with the
 * spinner's selected row id, to the fragment's moveBooks. which is not checked, so any button
 * reaching this listener triggers the move.
 */
package jp.zensatec.ebireader.bookshelf;

import android.content.DialogInterface;
import android.util.Log;
import android.widget.Spinner;

import jp.zensatec.ebireader.AppConfig;

class MoveToFolderListener implements DialogInterface.OnClickListener {
    final BookListFragment bookList;
    final Spinner folderSpinner;
    final String[] folderIds;

    /**
     * constructor 
     * @param bookList 本リスト
     * @param folderSpinner folderSpinner
     * @param folderIds folderIds
     */
    MoveToFolderListener(BookListFragment bookList, Spinner folderSpinner, String[] folderIds) {
        this.bookList = bookList;        
        this.folderSpinner = folderSpinner;
        this.folderIds = folderIds;
    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The spinner's row id is narrowed to int. With nothing selected it returns
        // AdapterView.INVALID_ROW_ID (Long.MIN_VALUE), whose low 32 bits give 0.
        int newFolderId = (int)folderSpinner.getSelectedItemId();
        if (AppConfig.debugLog) {
            Log.d("BookList", "moveToFolder: id=" + newFolderId);
        }

        bookList.moveBooks(folderIds, newFolderId);
    }
}
