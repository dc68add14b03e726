/*
 * Holds one zoom request for BookImageRenderer: a target scale, a rate taken from the toUpperFlag
 * argument, and a duration in milliseconds. The constructor only stores these values and logs them
 * when debug logging is on.
 */
package jp.zensatec.ebireader.bookviewer;

import android.util.Log;

import jp.zensatec.ebireader.AppConfig;

/**
 * カメラ拡大縮小指定
 */
class CameraScale {

    /**
     * コンストラクタ
     *
     * @param r
     * @param s
     * @param toUpperFlag
     * @param duration
     */
    public CameraScale(BookImageRenderer r, float s, double toUpperFlag, long duration) {
        owner = r;
        if (AppConfig.debugLog) {
            Log.d(BookImageRenderer.TAG, "CameraScale(" + s + ", " + toUpperFlag + ", " + duration + ")");
        }
        scale = s;
        // toUpperFlag is stored unchanged as rate; the field comment describes it as the remaining
        // time.
        rate = toUpperFlag;
        this.duration = duration;
    }

    /** 描画オーナー */
    final BookImageRenderer owner;

    /** 目標スケール */
    public float scale;

    /** 残り時間{0.0, 1.0] */
    public double rate;

    /** 移動時間(msec) */
    public long duration;

}
