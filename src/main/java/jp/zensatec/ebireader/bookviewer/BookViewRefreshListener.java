/*
 * Finishes the viewer activity as soon as the dialog's callback fires. The success flag is
 * ignored, so either answer closes the viewer.
 */
package jp.zensatec.ebireader.bookviewer;

import jp.zensatec.ebireader.dialog.BooleanCallback;

/**
 * 終了コールバック
 * 中断ダイアログを閉じた後、ビューアを閉じる
 */
class BookViewRefreshListener implements BooleanCallback {

    /**
     * コンストラクタ
     * @param a 処理対象
     */
    BookViewRefreshListener(BookViewActivity a) {
        activity = a;
    }

    @Override
    public void onResult(boolean success) {
        activity.finish();
    }

    /** 処理対象アクティビティ */
    final BookViewActivity activity;
}
