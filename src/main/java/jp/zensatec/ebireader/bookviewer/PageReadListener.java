package jp.zensatec.ebireader.bookviewer;

/**
 * リードスレッド通知インターフェイス
 */
public interface PageReadListener {

    /**
     * 読み込みエラー
     *
     * @param target
     * @param page
     * @param recoverable
     */
    void onReadError(BookImage target, int page, boolean recoverable);

    /**
     * 読み込み完了
     *
     * @param target
     * @param page
     * @param preload
     */
    void onReadFinished(BookImage target, int page, boolean preload);

    /**
     * 読み込み失敗
     *
     * @param target
     * @param page
     */
    void onReadImpossible(BookImage target, int page);
}
