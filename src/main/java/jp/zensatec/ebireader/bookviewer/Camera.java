/*
 * Holds the camera state for BookImageRenderer: a position, a zoom with an added offset, and
 * several bounding rectangles. Each setter may first clamp the requested point to clampBounds or
 * currentBounds. applyPosition then stores the point and recomputes orthoBounds as the visible
 * area around it, using the owner's half width and half height divided by the combined zoom. Of
 * the bounds, only orthoBounds is computed here; the other rectangles are only initialised or
 * copied here and are otherwise written directly through their public fields.
 */
package jp.zensatec.ebireader.bookviewer;

import android.graphics.RectF;
import android.util.Log;

import jp.zensatec.ebireader.AppConfig;

/**
 * カメラ情報
 */
class Camera {

    /**
     * コンストラクタ
     */
    public Camera(BookImageRenderer r) {
        owner = r;
        posX = 0;
        posY = 0;
        zoom = 1.0f;
        zoomOffset = 0;
        // The defaults span 480 by 640 units centred on the origin. The page, clamp and current
        // bounds start with zero height, so a clamped setter pins y to 0 until those bounds are
        // changed.
        orthoBounds = new RectF(-240, -320, 240, 320);
        pageBounds = new RectF(-240, 0, 240, 0);
        clampBounds = new RectF(-240, 0, 240, 0);
        fullBounds = new RectF(-240, -320, 240, 320);
        currentBounds = new RectF(-240, 0, 240, 0);
    }

    /**
     * コンストラクタ
     */
    public Camera(BookImageRenderer r, Camera camera) {
        owner = r;
        posX = camera.posX;
        posY = camera.posY;
        zoom = camera.zoom;
        zoomOffset = camera.zoomOffset;
        // Each rectangle is copied into a new RectF, so later changes to this camera's bounds do
        // not alter the source camera.
        orthoBounds = new RectF(camera.orthoBounds);
        pageBounds = new RectF(camera.pageBounds);
        clampBounds = new RectF(camera.clampBounds);
        fullBounds = new RectF(camera.fullBounds);
        currentBounds = new RectF(camera.currentBounds);
    }

    /**
     * X/Y範囲内での位置を設定
     *
     * @param x
     * @param y
     */
    public void setPositionInRange(double x, double y) {
        if (AppConfig.debugLog) {
            Log.d(BookImageRenderer.TAG, "setPosInRange(" + x + ", " + y + ")");
        }
        // Each axis is clamped on its own: with clampBounds left -240 and right 240, x = 300
        // becomes 240, and y is then checked separately.
        if (x < clampBounds.left) {
            x = clampBounds.left;
        } else if (x > clampBounds.right) {
            x = clampBounds.right;
        }
        if (y < clampBounds.top) {
            y = clampBounds.top;
        } else if (y > clampBounds.bottom) {
            y = clampBounds.bottom;
        }
        applyPosition(x, y);
    }

    /**
     * X/Y範囲内(現在ページ内)での位置を設定
     *
     * @param x
     * @param y
     */
    public void setPositionInCurrentRange(double x, double y) {
        if (AppConfig.debugLog) {
            Log.d(BookImageRenderer.TAG, "setPosInCurrentRange(" + x + ", " + y + ")");
        }
        // Clamps the same way as setPositionInRange, but against currentBounds instead of
        // clampBounds.
        if (x < currentBounds.left) {
            x = currentBounds.left;
        } else if (x > currentBounds.right) {
            x = currentBounds.right;
        }
        if (y < currentBounds.top) {
            y = currentBounds.top;
        } else if (y > currentBounds.bottom) {
            y = currentBounds.bottom;
        }
        applyPosition(x, y);
    }

    /**
     * X/Y範囲指定なしでの位置を設定
     *
     * @param x
     * @param y
     */
    public void setPosition(double x, double y) {
        if (AppConfig.debugLog) {
            Log.d(BookImageRenderer.TAG, "setPosNoRange(" + x + ", " + y + ")");
        }
        applyPosition(x, y);
    }

    /**
     * カメラ位置を追加
     *
     * @param x
     * @param y
     */
    public void addPosition(double x, double y) {
        if (AppConfig.debugLog) {
            Log.d(BookImageRenderer.TAG, "addPosNoRange(" + posX + ", " + posY + ")");
        }
        // The offset is added to the stored position and is not clamped: posX 10 with x 5 moves
        // the camera to 15.
        setPosition(posX + x, posY + y);
    }

    /**
     * カメラ位置をX/Y範囲内で追加
     *
     * @param x
     * @param y
     */
    public void addPositionInRange(double x, double y) {
        if (AppConfig.debugLog) {
            Log.d(BookImageRenderer.TAG, "addPosInRange(" + posX + ", " + posY + ")");
        }
        // Same as addPosition, but the sum is clamped to clampBounds.
        setPositionInRange(posX + x, posY + y);
    }

    /**
     * カメラ位置・範囲の計算を実行
     *
     * @param x
     * @param y
     */
    private void applyPosition(double x, double y) {
        if (AppConfig.debugLog) {
            Log.d(BookImageRenderer.TAG, "setPosAndOrtho(" + x + ", " + y + ")");
        }
        // The position is stored as float, so double inputs lose precision here.
        posX = (float) x;
        posY = (float) y;

        // ズーム倍率決定
        float zoomRate = zoom + zoomOffset;

        // 投影範囲計算
        if (AppConfig.debugLog) {
            Log.d(BookImageRenderer.TAG, "zoomRate[" + zoom + " + " + zoomOffset + "] -> [" + zoomRate + "]");
        }
        // orthoBounds is centred on the position and shrinks as the zoom grows: a half width of
        // 240 with zoom 1.0 and offset 1.0 gives sizeX 120, so posX 0 yields left -120 and right
        // 120.
        float sizeX = owner.halfWidth / zoomRate;
        float sizeY = owner.halfHeight / zoomRate;
        orthoBounds.left = posX - sizeX;
        orthoBounds.right = posX + sizeX;
        orthoBounds.top = posY - sizeY;
        orthoBounds.bottom = posY + sizeY;
        if (AppConfig.debugLog) {
            Log.d(BookImageRenderer.TAG, "camera.ortho bound[" + orthoBounds + "]");
        }
    }

    /** 描画オーナー */
    final BookImageRenderer owner;

    /** カメラ位置・倍率 */
    public float posX, posY, zoom, zoomOffset;

    /** カメラ位置・投影範囲 */
    public RectF orthoBounds;

    /** 各ページの境界 */
    public RectF pageBounds;

    /** カメラ移動が許される範囲範囲 */
    public RectF clampBounds;

    /** 全ページ合わせた境界 */
    public RectF fullBounds;

    /** 現在ページ引きの境界 */
    public RectF currentBounds;

}
