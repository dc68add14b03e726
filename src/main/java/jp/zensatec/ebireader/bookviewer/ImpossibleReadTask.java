/*
 * Runnable that tells a BookImage's listener that a page cannot be read, passing the image and the
 * page index fixed at construction.
 */
package jp.zensatec.ebireader.bookviewer;

import android.util.Log;

import jp.zensatec.ebireader.AppConfig;

/**
 * 読み込み不可通知
 * リスナへ読み込みできないページを通知する
 */
class ImpossibleReadTask implements Runnable {

    /**
     * コンストラクタ
     * @param target
     * @param page
     */
    ImpossibleReadTask(BookImage target, int page) {
        bookImage = target;
        pageIndex = page;
    }

    @Override
    public void run() {
        // When no listener is set, the task does nothing, and it does not log either.
        if (bookImage.listener != null) {
            if (AppConfig.debugLog) {
                Log.e("BookImage", "readImpossibleRequest: page=" + pageIndex);
            }
            bookImage.listener.onReadImpossible(bookImage, pageIndex);
        }
    }

    /** 処理対象 */
    final BookImage bookImage;

    /** ページ番号 */
    final int pageIndex;
}
