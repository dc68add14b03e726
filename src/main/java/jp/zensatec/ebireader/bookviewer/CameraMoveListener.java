package jp.zensatec.ebireader.bookviewer;

/**
 * カメラ移動完了通知インターフェイス
 */
public interface CameraMoveListener {

    /**
     * カメラ移動完了
     *
     * @param move
     */
    void onCameraMoveEnd(CameraMoveInfo move);
}
