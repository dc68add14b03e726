package jp.zensatec.ebireader.bookviewer;

/**
 * カメラ移動指定
 */
public class CameraMoveInfo {

    /**
     * コンストラクタ
     * @param target
     * @param page
     * @param index
     * @param dir
     */
    public CameraMoveInfo(BookImage target, int page, int index, int dir) {
        bookImage = target;
        currentPage = page;
        movePage = index;
        moveDir = dir;
        // Callers set isPageMove, isStepMove and the camera coordinates after construction.
        // BookViewCameraListener acts only when isPageMove is true and movePage and moveDir are both
        // non-zero.
        isPageMove = false;
        isStepMove = false;
        x = 0;
        y = 0;
    }

    /** ターゲットImage */
    public BookImage bookImage;

    /** 現在ページ番号 */
    public int currentPage;

    /** 移動先ページ番号 */
    public int movePage;

    /** 移動方向 */
    public int moveDir;

    /** ページ単位 */
    public boolean isPageMove;

    /** スライドショー */
    public boolean isStepMove;

    /** カメラ座標X */
    public float x;

    /** カメラ座標Y */
    public float y;
}
