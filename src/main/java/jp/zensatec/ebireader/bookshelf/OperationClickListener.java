/*
 * Handles taps on the download queue buttons: resume, cancel-all and cancel are passed to the
 * fragment's activity. No tap is handled while the fragment has no activity.
 */
package jp.zensatec.ebireader.bookshelf;

import android.view.View;

import id.brivavel.ebireader.R;

/** メニュー「再開」「取消」「全て取消」などのタップリスナ */
class OperationClickListener implements View.OnClickListener {

    /** 親とする本棚一覧フラグメント */
    final BookListFragment fragment;

    /**
     * メニュー「再開」「取消」「全て取消」などのタップリスナを生成します
     * @param parent メニューを含む本棚一覧フラグメント
     */
    OperationClickListener(BookListFragment parent) {
        super();
        fragment = parent;
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(View view) {
        if (fragment.activity != null) {
            switch (view.getId()) {
            case R.id.resume:
                // Resume and cancel-all ignore the current selection and leave edit mode as it is.
                fragment.activity.startDownload();
                break;
            case R.id.cancel_all:
                fragment.activity.cancelAllDownloads();
                break;
            case R.id.cancel: {
                String[] books = fragment.getSelectedBookIds();
                // Cancel acts only on a valid selection of book IDs. It then leaves edit mode,
                // which ends the selection.
                if (!fragment.isInvalidSelection(books)) {
                    fragment.activity.cancelDownloads(books);
                    fragment.setEditMode(false);
                }
                break;
            }
            }
        }
    }

}
