/*
 * Runnable that shows the activity's partial abort dialog for the stored exception, passing along
 * the recoverable flag given at construction.
 */
package jp.zensatec.ebireader.bookviewer;

/**
 * エラーダイアログ表示
 */
class ReadErrorWithFlagNotifier implements Runnable {

    /**
     * コンストラクタ
     *
     * @param view
     * @param e
     */
    ReadErrorWithFlagNotifier(BookImageView view, Exception e, boolean recoverable) {
        this.view = view;
        error = e;
        this.recoverable = recoverable;
    }

    @Override
    public void run() {
        // The recoverable flag is passed through unchanged; what it changes in the dialog is
        // decided by showPartialAbortDialog.
        view.activity.showPartialAbortDialog(error, recoverable);
    }

    /** 処理対象 */
    final BookImageView view;

    /** 発生したエラー */
    final Exception error;

    /** 失敗ボタンフラグ */
    final boolean recoverable;
}
