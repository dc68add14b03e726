package jp.zensatec.ebireader.bookviewer;

import android.graphics.Bitmap;
import android.util.Log;

import java.nio.FloatBuffer;

import jp.zensatec.ebireader.AppConfig;

/**
 * ページ画像・状態保持
 */
class PageImage {

    /**
     * コンストラクタ
     *
     * @param r
     * @param p
     * @param w
     * @param h
     * @param s
     */
    public PageImage(BookImageRenderer r, int p, int w, int h, float s) {
        owner = r;
        // This constructor always uses side 0.
        initialize(p, w, h, 0, s);
    }

    /**
     * コンストラクタ
     *
     * @param r
     * @param p
     * @param w
     * @param h
     * @param side 0, 1, -1
     */
    public PageImage(BookImageRenderer r, int p, int w, int h, int side) {
        owner = r;
        // Scale 0 here makes makeVertices compute a fit-to-screen scale.
        initialize(p, w, h, side, 0);
    }

    /**
     * コンストラクタ
     *
     * @param r
     * @param p
     * @param w
     * @param h
     * @param side
     * @param s
     */
    public PageImage(BookImageRenderer r, int p, int w, int h, int side, float s) {
        owner = r;
        initialize(p, w, h, side, s);
    }

    /**
     * 初期化
     *
     * @param p
     * @param w
     * @param h
     * @param side 0, 1, -1
     * @param s
     */
    private void initialize(int p, int w, int h, int side, float s) {
        if (AppConfig.debugLog) {
            Log.d(BookImageRenderer.TAG, "init(" + p + ", " + w + ", " + h + ", " + side + ", " + s + ")");
        }
        page = p;
        width = w;
        height = h;
        this.side = side;
        // Only entries 1 and 2 are written later, and they hold the left and right edges. Entry 0
        // stays 0.
        vertices = new float[3];
        for (int i = 0; i < vertices.length; i++) {
            vertices[i] = 0;
        }
        loading = false;
        loadState = 0;
        bitmap = null;
        halfWidth = 0;
        halfHeight = 0;
        posX = 0;
        posY = 0;
        targetX = 0;
        targetY = 0;
        inputScale = s;
        alpha = 1.0f;
        makeVertices();
    }

    /**
     * 頂点バッファ・座標更新
     */
    final void makeVertices() {
        if (AppConfig.debugLog) {
            Log.d(BookImageRenderer.TAG, "makeVertex()");
        }
        scale = inputScale;
        // A scale of 0 or less means none was given. The page is then fitted by taking the smaller
        // of the width and height ratios. In portrait the full screen width is used, otherwise
        // the owner's half width.
        if (scale <= 0) {
            // param scale undefined
            float pageScaleRateX = (owner.screenPortrait ? owner.screenWidth : owner.halfWidth) / width;
            float pageScaleRateY = owner.screenHeight / height;
            if (AppConfig.debugLog) {
                Log.d(BookImageRenderer.TAG, "rx[" + pageScaleRateX + "] ry[" + pageScaleRateY + "]");
            }
            scale = pageScaleRateX < pageScaleRateY ? pageScaleRateX : pageScaleRateY;
        }
        // Half extents drive both the quad and the edges. For example, scale 0.5 on an 800 by 1200
        // page gives 200 and 300, so the quad spans -200..200 by -300..300 around the anchor.
        halfWidth = scale * (float) width * 0.5f;
        halfHeight = scale * (float) height * 0.5f;
        if (AppConfig.debugLog) {
            Log.d(BookImageRenderer.TAG, "scale[" + scale + "] half w[" + halfWidth + "] h[" + halfHeight + "]");
        }
        // This corner order must match the order of the texture coordinates in makeTexCoords, or
        // the image is drawn mirrored or skewed.
        vertexBuffer = owner.toFloatBuffer(new float[]{
                -halfWidth, -halfHeight, 0.0f,
                -halfWidth, halfHeight, 0.0f,
                halfWidth, -halfHeight, 0.0f,
                halfWidth, halfHeight, 0.0f
        });

        vertices[1] = -halfWidth;
        vertices[2] = halfWidth;
    }

    /**
     * テクスチャ座標バッファ更新
     */
    private void makeTexCoords() {
        // set tex coords
        float u0 = 0.0f;
        // Only the page's share of the bitmap is sampled when the bitmap is larger. For example, a
        // 600-wide page in a 1024-wide bitmap gives u1 of about 0.586. This requires bitmap to be
        // set.
        float u1 = (float) width / (float) bitmap.getWidth();
        float v0 = 0.0f;
        float v1 = (float) height / (float) bitmap.getHeight();
        texCoordBuffer = owner.toFloatBuffer(new float[]{
                u0, v0, u0, v1,
                u1, v0, u1, v1
        });
    }

    /**
     * ビットマップをセット
     *
     * @param image
     * @param fade
     */
    public void setImage(Bitmap image, boolean fade) {
        if (AppConfig.debugLog) {
            Log.d(BookImageRenderer.TAG, "setImage(" + image + ", " + fade + ")");
        }
        // Only the first non-null bitmap is taken. A null image, or any image while one is already
        // set, is only logged. Call removeImage before replacing it. With fade set, alpha starts
        // at 0.
        if (bitmap == null && image != null) {
            loading = false;
            loadState = 0;
            alpha = fade ? 0.0f : 1.0f;
            bitmap = image;
            makeTexCoords();
        } else {
            if (AppConfig.debugLog) {
                Log.d(BookImageRenderer.TAG, "page[" + page + "] already setting !!! bmp[" + bitmap + "] new[" + image + "]");
            }
        }
    }

    /**
     * ビットマップを破棄
     */
    public void removeImage() {
        if (AppConfig.debugLog) {
            Log.d(BookImageRenderer.TAG, "removeImage()");
        }
        // Only the reference is cleared. The texture coordinates and load flags keep their old
        // values.
        bitmap = null;
        if (AppConfig.debugLog) {
            Log.d(BookImageRenderer.TAG, "page[" + page + "] bmp[" + bitmap + "]");
        }
    }

    /**
     * 拡大率を設定する
     *
     * @param s
     */
    public void setScale(float s) {
        // Passing 0 or a negative value switches back to fit-to-screen scaling.
        inputScale = s;
        makeVertices();
    }

    /** 描画オーナー */
    final BookImageRenderer owner;

    /** ページ番号 */
    public int page;

    /** 画像サイズ */
    public int width, height;

    /** page index on chunk */
    public int side;

    /** 頂点バッファ */
    public FloatBuffer vertexBuffer;

    /** UV座標バッファ */
    public FloatBuffer texCoordBuffer;

    /** ローディング完了フラグ */
    public boolean loading;

    /** ロード状態 */
    public int loadState;

    /** 表示ビットマップ */
    public Bitmap bitmap;

    /** 登録済みテクスチャID */
    public int textureId;

    /** バウンディングボックス左上 */
    public float[] vertices;

    /** バウンディングボックスanchor(中央)座標 */
    public float halfWidth, halfHeight, scale, inputScale;

    /** anchor位置 */
    public float posX, posY;

    /** ターゲットanchor到達点 */
    public float targetX, targetY;

    /** 透明度 [0.0f - 1.0f] */
    public float alpha;
}
