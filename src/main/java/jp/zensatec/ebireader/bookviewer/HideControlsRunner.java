/*
 * Runnable that hides the activity's page guide with View.GONE, which also removes it from layout
 * instead of only making it invisible.
 */
package jp.zensatec.ebireader.bookviewer;

import android.view.View;

/**
 * 表示非表示
 * ページガイドを非表示にする
 */
class HideControlsRunner implements Runnable {

    /**
     * コンストラクタ
     *
     * @param activity
     */
    HideControlsRunner(BookViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.pageGuide.setVisibility(View.GONE);
    }

    /** 処理対象BookViewActivity */
    final BookViewActivity activity;
}
