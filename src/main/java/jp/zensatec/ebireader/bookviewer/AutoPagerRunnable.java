/*
 * Runnable that turns the book one step forward while automatic paging is on, then reschedules
 * itself on the activity's autoTurnHandler after getAutoForwardDelay seconds. A tick turns no page
 * while a touch is down or the overlay is visible, but it still reschedules. The chain ends when
 * the current page passes the last index or when the delay is zero or less.
 */
package jp.zensatec.ebireader.bookviewer;

import android.util.Log;

import jp.zensatec.ebireader.AppConfig;

/**
 * 自動ページ送り
 */
class AutoPagerRunnable implements Runnable {

    /**
     * コンストラクタ
     *
     * @param az
     */
    AutoPagerRunnable(BookViewActivity az) {
        activity = az;
    }

    @Override
    public void run() {
        if (AppConfig.debugLog) {
            Log.d(activity.tag, ">>> mAutoPagerRunnable <<< " + activity.getCurrentPage());
        }
        if (activity.autoForwarding) {
            if (!activity.touchDown && !activity.overlay.visible) {
                if (activity.pageView != null) {
                    activity.pageView.flipPage(2);
                }
                // With 10 pages, a current page of 10 exceeds 9, so autoForwarding is cleared and
                // the check below posts nothing further.
                if (activity.getCurrentPage() > activity.getPageCount() - 1) {
                    // 最終ページ
                    if (AppConfig.debugLog) {
                        Log.d(activity.tag, "CANCEL autoForward");
                    }
                    activity.autoForwarding = false;
                }
            }

            if (activity.autoForwarding) {
                // 次回
                int delay = activity.getAutoForwardDelay();
                if (delay > 0) {
                    // The delay is in seconds, so a value of 3 posts this runnable again after
                    // 3000 ms.
                    activity.autoTurnHandler.postDelayed(this, delay * 1000);
                }
            }
        }
    }

    /** 処理対象BookViewActivity */
    final BookViewActivity activity;
}
