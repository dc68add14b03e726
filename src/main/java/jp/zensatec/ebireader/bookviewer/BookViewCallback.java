/*
 * BooleanCallback that calls resetAndFinish on the activity it was built with.
 */
package jp.zensatec.ebireader.bookviewer;

import jp.zensatec.ebireader.dialog.BooleanCallback;

/**
 * 結果通知コールバック
 * ビューア側へ完了通知
 */
class BookViewCallback implements BooleanCallback {

    /**
     * コンストラクタ
     * @param a 処理対象
     */
    BookViewCallback(BookViewActivity a) {
        activity = a;
    }

    @Override
    public void onResult(boolean success) {
        // The success flag is ignored, so success and failure take the same path.
        activity.resetAndFinish();
    }

    /** 処理対象アクティビティ */
    final BookViewActivity activity;
}
