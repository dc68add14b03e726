/*
 * Starts book preparation again after the dialog closes. It clears abortShown first, then queues a
 * new BookPreparer on the background handler. The success flag is ignored.
 */
package jp.zensatec.ebireader.bookviewer;

import jp.zensatec.ebireader.dialog.BooleanCallback;

/**
 * 再読み込みコールバック
 * 中断ダイアログを閉じた後、本の準備をやり直す
 */
class BookViewReloadListener implements BooleanCallback {

    /**
     * コンストラクタ
     * @param a 処理対象
     */
    BookViewReloadListener(BookViewActivity a) {
        activity = a;
    }

    @Override
    public void onResult(boolean success) {
        activity.abortShown = false;
        activity.backgroundHandler.post(new BookPreparer(activity));
    }

    /** 処理対象アクティビティ */
    final BookViewActivity activity;
}
