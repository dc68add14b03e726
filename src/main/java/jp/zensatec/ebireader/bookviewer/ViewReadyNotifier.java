/*
 * Runnable that makes the view's activity refresh its overlay each time it runs.
 */
package jp.zensatec.ebireader.bookviewer;

/**
 * オーバーレイ表示更新
 */
class ViewReadyNotifier implements Runnable {

    /**
     * コンストラクタ
     *
     * @param view
     */
    ViewReadyNotifier(BookImageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.activity.refreshOverlay();
    }

    /** 処理対象 */
    final BookImageView view;
}
