/*
 * Handles the end of a camera move for a BookImageView. After a page move it makes the moved-to
 * image and page current and reads the neighbouring page in the direction of travel, unless that
 * page is already preloaded. It then places the renderer on the new page at the move's camera
 * coordinates and the view's current zoom.
 */
package jp.zensatec.ebireader.bookviewer;

import android.util.Log;

import jp.zensatec.ebireader.AppConfig;

/**
 * カメラ移動完了通知ハンドラクラス
 */
class BookViewCameraListener implements CameraMoveListener {

    /**
     * コンストラクタ
     * @param view
     */
    BookViewCameraListener(BookImageView view) {
        this.view = view;
    }

    /**
     * カメラ移動完了
     *
     * @param move
     */
    @Override
    public void onCameraMoveEnd(CameraMoveInfo move) {
        // カメラ移動完了
        if (AppConfig.debugLog) {
            Log.d("BookImageView", "CameraMoveListener.end(" + move + ")");
            Log.d("BookImageView", "isPage[" + move.isPageMove + "] isStep[" + move.isStepMove + "]");
            Log.d("BookImageView", "currentPage[" + move.currentPage + "]");
            Log.d("BookImageView", "moveDir[" + move.moveDir + "] movePage[" + move.movePage + "]");
            Log.d("BookImageView", "camPos(" + move.x + ", " + move.y + ")");
        }

        // A move with isPageMove false, or with a zero movePage or moveDir, leaves the view's page
        // state untouched.
        if (move.isPageMove && move.movePage != 0 && move.moveDir != 0) {
            // seek
            view.currentImage = move.bookImage;
            view.setCurrentPage(move.currentPage);

            // A negative moveDir reads the page before the new current page and a positive one
            // reads the page after it; the matching preload flag skips a read that was already
            // done.
            if (move.moveDir < 0 && !view.preloadPrev) {
                // prev
                view.readPagePrev(view.currentImage, view.currentPage);
            } else if (move.moveDir > 0 && !view.preloadNext) {
                // next
                view.readPageNext(view.currentImage, view.currentPage);
            }

            view.renderer.setCurrentPage(view.currentPage,
                    move.x, move.y, (float) view.getCurrentZoomRate());
        }
    }

    /** 処理対象のBookImageView */
    final BookImageView view;
}
