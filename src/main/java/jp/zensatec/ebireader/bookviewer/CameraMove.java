package jp.zensatec.ebireader.bookviewer;

/**
 * カメラ移動アニメーション指定
 */
class CameraMove {

    /**
     * コンストラクタ
     *
     * @param r
     * @param tx 目標X
     * @param ty 目標Y
     * @param sx 1usあたりのX移動量
     * @param sy 1usあたりのY移動量
     * @param rest 残り時間(usec)
     */
    public CameraMove(BookImageRenderer r, float tx, float ty, double sx, double sy, long rest) {
        owner = r;
        targetX = tx;
        targetY = ty;
        stepX = sx;
        stepY = sy;
        restTime = rest;
    }

    /** 描画オーナー */
    final BookImageRenderer owner;

    /** 目標位置 */
    public float targetX, targetY;

    /** 移動量(usec単位) */
    public double stepX, stepY;

    /** 残り時間(usec) */
    public long restTime;
}
