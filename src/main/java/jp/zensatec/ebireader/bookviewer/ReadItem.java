package jp.zensatec.ebireader.bookviewer;

import android.util.Log;

import jp.zensatec.ebireader.AppConfig;

/**
 * リード要求
 */
class ReadItem {

    /**
     * 読み込み要求するBookImage
     */
    public BookImage bookImage;

    /**
     * ページ番号
     */
    public int pageIndex;

    /**
     * 優先フラグ
     */
    public boolean highPriority;

    /**
     * コンストラクタ
     *
     * @param target
     * @param page
     */
    public ReadItem(BookImage target, int page, boolean priority) {
        bookImage = target;
        pageIndex = page;
        highPriority = priority;
        // The page is reserved as soon as the request is built, before the read thread ever takes
        // it from the queue.
        target.setRequestPage(page);
    }

    /**
     * リード指示
     */
    public void read() {
        bookImage.readPage(pageIndex, highPriority);
    }

    /**
     * キャンセル
     */
    public void cancel() {
        if (AppConfig.debugLog) {
            Log.e("BookImage", "ReadItem#cancel()");
        }
        // resetRequestPage gets no page index, so it acts on the whole BookImage, not only this item's
        // page.
        bookImage.resetRequestPage();
    }
}
