/*
 * Handles taps on the edit-mode action buttons of the book list. It reads the selected book IDs
 * from the owning fragment and, when the selection is valid, starts an upload or download through
 * the fragment's activity, or opens the move or trash dialog.
 */
package jp.zensatec.ebireader.bookshelf;

import android.view.View;

import id.brivavel.ebireader.R;

/** メニュー「ＤＬ」「Upload」「移動」などのタップリスナ */
class ActionClickListener implements View.OnClickListener {

    /** 親とする本棚一覧フラグメント */
    final BookListFragment fragment;

    /**
     * メニュー「ＤＬ」「Upload」「移動」などのタップリスナを生成します
     * @param parent 親とする本棚一覧フラグメント
     */
    ActionClickListener(BookListFragment parent) {
        super();
        this.fragment = parent;
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(View view) {
        if (fragment.activity != null) {
            String[] books = fragment.getSelectedBookIds();
            // No button is handled when the fragment rejects the selection. isInvalidSelection
            // decides that before the switch runs.
            if (!fragment.isInvalidSelection(books)) {
                switch (view.getId()) {
                case R.id.upload:
                    fragment.activity.uploadBooks(books, true);
                    // Checks are cleared only after upload and download. The dialog cases keep the
                    // selection so the dialogs can still act on it.
                    fragment.setAllItemsChecked(false);
                    break;
                case R.id.download:
                    fragment.activity.downloadBooks(books, true);
                    fragment.setAllItemsChecked(false);
                    break;
                case R.id.move_folder:
                    fragment.showMoveToFolderDialog(books);
                    break;
                case R.id.move_trash:
                    fragment.showTrashDialog(books);
                    break;
                // Delete opens the same trash dialog as move_trash.
                case R.id.delete:
                    fragment.showTrashDialog(books);
                    break;
                }
            }
        }
    }

}
