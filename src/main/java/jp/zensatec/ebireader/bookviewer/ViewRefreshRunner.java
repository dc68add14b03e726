/*
 * Runnable that calls hideNextPageHint on the view it was built with each time it runs.
 */
package jp.zensatec.ebireader.bookviewer;

/**
 * 次ページヒントを非表示にする
 */
class ViewRefreshRunner implements Runnable {

    /**
     * コンストラクタ
     *
     * @param view
     */
    ViewRefreshRunner(BookImageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.hideNextPageHint();
    }

    /** 処理対象 */
    final BookImageView view;
}
