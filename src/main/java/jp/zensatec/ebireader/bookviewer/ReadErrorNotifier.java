/*
 * Runnable that shows the activity's abort dialog for the exception stored at construction.
 */
package jp.zensatec.ebireader.bookviewer;

/**
 * エラーダイアログ表示
 */
class ReadErrorNotifier implements Runnable {

    /**
     * コンストラクタ
     * @param view
     * @param e
     */
    ReadErrorNotifier(BookImageView view, Exception e) {
        this.view = view;
        error = e;
    }

    @Override
    public void run() {
        view.activity.showAbortDialog(error);
    }

    /** 処理対象 */
    final BookImageView view;

    /** 発生したエラー */
    final Exception error;
}
