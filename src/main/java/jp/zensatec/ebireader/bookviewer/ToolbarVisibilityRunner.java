/*
 * Runnable that shows or hides the page guide's progress bar. Showing happens only when
 * pageGuideEnabled is true, and it also makes the guide text and the guide itself visible. Hiding
 * removes only the progress bar and schedules tickRunnable on delayHandler two seconds later.
 */
package jp.zensatec.ebireader.bookviewer;

import android.view.View;

/**
 * Progressバーの表示更新
 *
 */
class ToolbarVisibilityRunner implements Runnable {

    /**
     * コンストラクタ
     *
     * @param activity
     */
    ToolbarVisibilityRunner(BookViewActivity activity, boolean visible) {
        this.activity = activity;
        this.visible = visible;
    }

    @Override
    public void run() {
        if (visible) {
            if (activity.pageGuideEnabled) {
                activity.pageGuideProgress.setVisibility(View.VISIBLE);
                activity.updatePageGuide();
                activity.pageGuideText.setVisibility(View.VISIBLE);
                activity.pageGuide.setVisibility(View.VISIBLE);
            }
        } else {
            activity.pageGuideProgress.setVisibility(View.GONE);
            activity.updatePageGuide();
            // Pending tickRunnable callbacks are removed first, so repeated hides restart one
            // two-second countdown instead of queuing several.
            activity.delayHandler.removeCallbacks(activity.tickRunnable);
            // 2秒後に遅延処理を実行
            activity.delayHandler.postDelayed(activity.tickRunnable, 2000);
        }
    }

    /** 処理対象BookViewActivity */
    final BookViewActivity activity;

    /** 表示フラグ */
    final boolean visible;
}
