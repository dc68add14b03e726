/*
 * Dialog click handler that jumps to the page in pageAndIndex[0], first adding the page being
 * left, pageAndIndex[1], to the activity's return history.
 */
package jp.zensatec.ebireader.bookviewer;

import android.content.DialogInterface;

/**
 * ページ移動ハンドラクラス
 */
class PageJumpListener implements DialogInterface.OnClickListener {

    /**
     * コンストラクタ
     * @param aActivity
     * @param values
     */
    PageJumpListener(BookViewActivity aActivity, int[] values) {
        activity = aActivity;
        pageAndIndex = values;
    }

    @Override
    public void onClick(DialogInterface dlg, int which) {
        // Any exception, including one from an array shorter than two elements, is swallowed, so a
        // click never propagates an error.
        try {
            // 現在ページを履歴に追加
            if (pageAndIndex[1] >= 0 && pageAndIndex[1] < activity.pageCount) {
                activity.linkReturnHistory.add(pageAndIndex[1]);
            }
            // 移動先ページを表示
            activity.gotoPageWithMode(pageAndIndex[0], false);
        } catch (Exception e) {
            // ignore
        }
    }

    /** 処理対象アクティビティ */
    final BookViewActivity activity;

    /** 表示ページ[0]と現在ページ[1] */
    final int[] pageAndIndex;
}
