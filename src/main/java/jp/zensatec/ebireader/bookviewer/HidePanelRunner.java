/*
 * Runnable that hides the activity's bookViewDummy with View.GONE, which also removes it from
 * layout instead of only making it invisible.
 */
package jp.zensatec.ebireader.bookviewer;

import android.view.View;

/**
 * 表示非表示
 * ダミーパネルを非表示にする
 */
class HidePanelRunner implements Runnable {

    /**
     * コンストラクタ
     *
     * @param activity
     */
    HidePanelRunner(BookViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.bookViewDummy.setVisibility(View.GONE);
    }

    /** 処理対象BookViewActivity */
    final BookViewActivity activity;
}
