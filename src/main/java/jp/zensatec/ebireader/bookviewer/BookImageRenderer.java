/*
 * Shows book pages as textured quads in an OpenGL ES 1.x orthographic scene and turns pages by
 * moving a camera across a fixed world layout, not by moving the pages. Page records sit in a
 * table keyed by page number, and sorted key order decides which pages are neighbours. setLayout
 * and setCurrentPage work out the end flags, page centers and camera bounds
 * (setCurrentPageAndCheckFlag, then calcPagePosition, then setCameraZoom), and makeDrawList then
 * builds the list that onDrawFrame draws. Navigation calls start a timed camera move that
 * onDrawFrame advances each frame and reports to a listener when it ends. Textures are created and
 * deleted only inside onDrawFrame, while other callers change the page table and the recycle list
 * under locks.
 */
package jp.zensatec.ebireader.bookviewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.zensatec.ebireader.AppConfig;

// OpenGLを使い、カメラを動かすことでページ表示動作をするクラス
public class BookImageRenderer {
	static final String TAG = BookImageRenderer.class.getName();

	// 前回描画時の時刻（マイクロ秒）
	private long lastFrameTime;

	// スクリーンの現在のサイズ
	boolean screenPortrait = false; // スクリーンが縦長か
	/**
	 * Placeholder size until onSurfaceChanged stores the real surface size; every layout and speed
	 * value below is derived from these two fields.
	 */
	float screenWidth = 480.0f, screenHeight = 640.0f; // 現在のスクリーンの幅、高さ
	/**
	 * Must stay equal to half of screenWidth and screenHeight; onSurfaceChanged recomputes both
	 * pairs together.
	 */
	float halfWidth = screenWidth * 0.5f, halfHeight = screenHeight * 0.5f; // スクリーンサイズの半分

	// 画面の状態変化情報
	private int binding = -1; // 左綴じ(-1)、右綴じ(1)
	private int layoutMode = 0; // 表示レイアウト（0:単一ページ 1:見開き 2:2コマ 3:3コマ 4:4コマ）
	private int step4Mode = 0; // 4コマの表示方法（0：Ｎ字 それ以外：Ｚ字）
	/**
	 * A negative value means no page has been shown yet; setCurrentPage then does a full setLayout
	 * instead of a plain page change.
	 */
	private int currentPage = -1;

	// 移動時範囲
	private boolean leftEnd = false; // 左端のページか
	private boolean rightEnd = false; // 右端のページか
	private boolean topEnd = false; //表紙
	/**
	 * All four flags are set by setCurrentPageAndCheckFlag from the page's position in sorted key
	 * order and from the binding. They stop the camera from moving past the first or last
	 * registered page.
	 */
	private boolean bottomEnd = false;//巻末

	// 基本移動量
	private double pageMoveSpeed = screenWidth / 250000.0f; //ページで動くときの基本量
	/**
	 * Speeds are in world units per microsecond, because frame deltas are in microseconds. With
	 * the default width 480, pageMoveSpeed is 0.00192, so a one-screen move of 480 units takes
	 * 250000 µs (0.25 s). onSurfaceChanged recomputes both speeds.
	 */
	private double stepMoveSpeed = screenWidth / 300000.0f; //ステップで動くときの基本量

	// 移動アニメーションパラメータ
	private CameraMove cameraMove = null;
	// 移動終了時に渡す情報
	private CameraMoveInfo moveInfo = null;
	// 移動終了後の処理リスナー
	private CameraMoveListener onCameraMoveListener = null;
	// ズームアニメーションパラメータ
	private CameraScale zoomAnim = null;

	/**
	 * Keys are Integer page ids and values are PageImage records; sorting the keys gives reading
	 * order, so ids do not need to be contiguous.
	 */
	private Hashtable pageImages = new Hashtable(); // 登録的には何ページあっても可
	/**
	 * Each overlay image is tied to one page through its page field, and makeDrawList adds it
	 * straight after that page so it is drawn on top.
	 */
	private PageImage imageIdentification = null; // 識別タグ
	private PageImage imageFirstPage = null; // 表示中表紙画像
	private PageImage imageBookmark = null; //しおり画像
	private PageImage imageFinish = null; //読了画像
	/**
	 * Images whose textures must be deleted; onDrawFrame empties this list on the GL thread,
	 * because GL calls are only valid there.
	 */
	private ArrayList recycle = new ArrayList(); // リサイクル対象

	// 画像を描画する指標となるカメラ
	private Camera camera = new Camera(this);

	// 描画に使う配列（上から順に描写していく）
	private ArrayList drawList = new ArrayList();

	// 中心位置（各ページ・ステップの表示位置）
	private PointF[] layout0Centers = new PointF [3];
	/**
	 * Six slots for spread mode; calcScreenPosition gives each adjacent pair the same center, and
	 * the two pages of a spread are then offset by their own targetX.
	 */
	private PointF[] layout1Centers = new PointF [6];
	/**
	 * Slots 0, 1 and 2 hold the centers of the previous, current and next page; calcPagePosition
	 * fills only y for layouts 2 and 3, and x or y for layout 4.
	 */
	private PointF[] step2Centers = new PointF [3];
	private PointF[] step3Centers = new PointF [3];
	private PointF[] step4Centers = new PointF [3];

	// カメラの位置（カメラ移動のステップ）
	private PointF[] step2Cells = new PointF [2];
	private PointF[] step3Cells = new PointF [3];
	/**
	 * Camera stops inside the current page, in reading order; moveStep moves between them, and
	 * getStepIndex maps a camera position back to an index.
	 */
	private PointF[] step4Cells = new PointF [4];

	// 前後ページへ移動するステップ
	private PointF stepPrevCell = new PointF(0.0f, 0.0f);
	/**
	 * Offsets added to a neighbour page's center to get the stop where the camera lands when a
	 * step runs past the first or last stop.
	 */
	private PointF stepNextCell = new PointF(0.0f, 0.0f);

	// 4コマ時のカメラ領域からステップ番号への変換表
	private int[] step4Order = new int [4];

	// 別スレッドからの変更による表示バグを軽減するために使う描写用の情報
	private Camera cameraSnapshot = null; // カメラの情報のみスナップショットでとっておく
	/**
	 * onDrawFrame copies the camera and takes the current list reference under the camera lock,
	 * then draws from these copies, so changes made elsewhere during drawing do not affect the
	 * frame.
	 */
	private ArrayList renderList = null; // 描写に必要な情報を一時保存しておく

	// コンストラクタ
	public BookImageRenderer() {
		if (AppConfig.debugLog) Log.d(TAG, "BookImageRenderer()");

		binding = -1;
		layoutMode = 0;
		step4Mode = 0;
		currentPage = -1;
		leftEnd = false;
		rightEnd = false;
		cameraMove = null;
		moveInfo = null;
		onCameraMoveListener = null;
		zoomAnim = null;

		// The arrays are filled with PointF objects once so that the calc methods can write into
		// their fields without creating or null-checking points.
		for (int i = 0; i < layout0Centers.length; i++) {
			layout0Centers[i] = new PointF(0.0f, 0.0f);
		}
		for (int i = 0; i < layout1Centers.length; i++) {
			layout1Centers[i] = new PointF(0.0f, 0.0f);
		}

		for (int i = 0; i < step2Centers.length; i++) {
			step2Centers[i] = new PointF(0.0f, 0.0f);
		}
		for (int i = 0; i < step3Centers.length; i++) {
			step3Centers[i] = new PointF(0.0f, 0.0f);
		}
		for (int i = 0; i < step4Centers.length; i++) {
			step4Centers[i] = new PointF(0.0f, 0.0f);
		}

		for (int i = 0; i < step2Cells.length; i++) {
			step2Cells[i] = new PointF(0.0f, 0.0f);
		}
		for (int i = 0; i < step3Cells.length; i++) {
			step3Cells[i] = new PointF(0.0f, 0.0f);
		}
		for (int i = 0; i < step4Cells.length; i++) {
			step4Cells[i] = new PointF(0.0f, 0.0f);
		}
	}

	// 計算関連/////////////////////////////////////////////////////////////////////

	// スクリーンの位置を計算する
	private void calcScreenPosition() {
		if (AppConfig.debugLog) Log.d(TAG, "calcScreenPosition()");
		// For i = 0, 1 and 2 the x center is -W, 0 and +W; with width 480 that is -480, 0 and 480.
		// y stays 0 because single and spread pages sit side by side.
		for (int i = 0; i < 3; i++) {
			layout0Centers[i].x = layout1Centers[i * 2 + 0].x = layout1Centers[i * 2 + 1].x =  -screenWidth + screenWidth * i;
		}
		// In right binding the x centers are mirrored, so the previous page sits to the right of
		// the current page and the next page to the left.
		if (binding == 1) {
			// 右綴じ
			for (int i = 0; i < layout0Centers.length; ++i) {
				layout0Centers[i].x = -layout0Centers[i].x;
			}
			for (int i = 0; i < layout1Centers.length; ++i) {
				layout1Centers[i].x = -layout1Centers[i].x;
			}
		}
	}

	/**
	 * Computes, for the current page and layout, the camera frame (fullBounds), how far dragging
	 * may reach into neighbours (pageBounds), neighbour page centers, camera stops and the landing
	 * offsets on neighbour pages. Results depend on screen size, binding, step4Mode and the end
	 * flags, so it is re-run whenever any of these change.
	 */
	private void calcPagePosition() {
		if (AppConfig.debugLog) Log.d(TAG, "calcPagePosition()");

		// ページのIDをわかりやすく並び替える
		ArrayList pageList = new ArrayList(pageImages.keySet());
		Collections.sort(pageList);

		// 現在の必要なページの表示
		if (!pageList.contains(new Integer(currentPage))) {
			// If the current page is not registered, all bounds, centers and stops keep their
			// previous values.
			if (AppConfig.debugLog) Log.d(TAG, "!!!! currentPage cannot found in imageTable !!!!");
		} else {
			// 描写のページ情報
			int curIndex = pageList.indexOf(new Integer(currentPage));
			// 必要な基本のページ
			PageImage curInfo = (PageImage)pageImages.get(pageList.get(curIndex));
			// 必要な補正用のページ
			PageImage prevInfo = curIndex - 1 >= 0 ? (PageImage)pageImages.get(pageList.get(curIndex - 1)) : curInfo;
			// At the first or last registered page the missing neighbour falls back to the current
			// page, so the formulas below still have sizes to work with.
			PageImage nextInfo = curIndex + 1 < pageList.size() ? (PageImage)pageImages.get(pageList.get(curIndex + 1)) : curInfo;

			switch(layoutMode) {
			case 0:
			case 1: {
				///////////////////////////////////////////
				// 単一・見開きモード
				///////////////////////////////////////////

				// 始点
				camera.fullBounds.left = -halfWidth;
				camera.fullBounds.right = halfWidth;
				camera.fullBounds.top = -halfHeight;
				camera.fullBounds.bottom = halfHeight;
				if (AppConfig.debugLog) Log.d(TAG, "camera current frame["+camera.fullBounds+"]");

				// 端でなければ隣のページまで移動できるようにする
				camera.pageBounds.left = camera.fullBounds.left - (leftEnd ? 0.0f : screenWidth);
				// Unless at an end, dragging may reach one full screen width into each neighbour;
				// for width 480 and no ends, pageBounds runs from -720 to 720.
				camera.pageBounds.right = camera.fullBounds.right + (rightEnd ? 0.0f : screenWidth);
				camera.pageBounds.top = camera.fullBounds.top;
				camera.pageBounds.bottom = camera.fullBounds.bottom;
				if (AppConfig.debugLog) Log.d(TAG, "camera frame["+camera.pageBounds+"]");
				break;
			}
			case 2: {
				///////////////////////////////////////////
				// 2コマモード
				///////////////////////////////////////////

				// 1コマ画面サイズ
				float cellWidth = halfWidth / 2.0f;
				// At the zoom of 2 that setLayout uses for this layout, a quarter of the screen is
				// the camera's half view size in world units.
				float cellHeight = halfHeight / 2.0f;

				// ページごとの基準セルの位置
				float cellY = Math.max(curInfo.halfHeight * 0.2f, curInfo.halfHeight - cellHeight);
				// A stop sits at page half height minus the view half height, so the view touches
				// the page edge, but no closer to center than 20% of the half height. Example:
				// page halfHeight 400 and cellHeight 160 give max(80, 240) = 240, so the view
				// spans 80 to 400.
				float cellPrevY = Math.max(prevInfo.halfHeight * 0.2f, prevInfo.halfHeight - cellHeight);
				float cellNextY = Math.max(0.2f * nextInfo.halfHeight, nextInfo.halfHeight - cellHeight);
				if (AppConfig.debugLog) Log.d(TAG, "step2 current cellY["+cellY+"]");
				if (AppConfig.debugLog) Log.d(TAG, "step2 prev cellY["+cellPrevY+"]");
				if (AppConfig.debugLog) Log.d(TAG, "step2 next cellY["+cellNextY+"]");

				// 基本単一ページからはみ出した余分の量
				float baseExY = cellY + cellHeight - curInfo.halfHeight;
				// Extra is how far the view at a stop reaches past the page edge; neighbour extras
				// are measured relative to the current page and clipped at 0. In the example above
				// baseExY = 240 + 160 - 400 = 0.
				float prevExY = Math.max(baseExY, cellPrevY + cellHeight - prevInfo.halfHeight) - baseExY;
				float nextExY = Math.max(baseExY, cellNextY + cellHeight - nextInfo.halfHeight) - baseExY;
				if (AppConfig.debugLog) Log.d(TAG, "step2 space current[" + baseExY + "] prev[" + prevExY + "] next[" + nextExY + "]");

				// 移動範囲の設定
				camera.fullBounds.left = -cellWidth;
				camera.fullBounds.right = cellWidth;
				camera.fullBounds.top = -(cellY + cellHeight);
				camera.fullBounds.bottom = cellY + cellHeight;
				if (AppConfig.debugLog) Log.d(TAG, "camera current frame["+camera.fullBounds+"]");

				// 基本コマ
				step2Centers[0].y = camera.fullBounds.top - (prevInfo.halfHeight + prevExY);
				// The previous page's center is placed beyond the top of the current frame by its
				// half height plus its extra, so the pages do not overlap. Example: top -400, prev
				// halfHeight 400 and extra 0 give center -800.
				step2Centers[1].y = 0;
				step2Centers[2].y = nextInfo.halfHeight + nextExY + camera.fullBounds.bottom;
				for (int i = 0; i < step2Centers.length; ++i) {
					if (AppConfig.debugLog) Log.d(TAG, "step2Center["+i+"] pos("+step2Centers[i].x+", "+step2Centers[i].y+")");
				}
				camera.pageBounds.left = camera.fullBounds.left;
				camera.pageBounds.right = camera.fullBounds.right;
				// Without an end, dragging may reach as far as the farthest stop the camera would
				// use on the neighbour page, including its view half height.
				camera.pageBounds.top = topEnd ? camera.fullBounds.top : step2Centers[0].y - (cellPrevY + cellHeight);
				camera.pageBounds.bottom = bottomEnd ? camera.fullBounds.bottom : step2Centers[2].y + (cellNextY + cellHeight);
				if (AppConfig.debugLog) Log.d(TAG, "camera frame["+camera.pageBounds+"]");

				// カメラの位置ステップ
				step2Cells[0].y = -cellY;
				// Two stops, top then bottom, at minus and plus cellY around the page center.
				step2Cells[1].y = cellY;
				for (int i = 0; i < step2Cells.length; ++i) {
					if (AppConfig.debugLog) Log.d(TAG, "step2Cell["+i+"] pos("+step2Cells[i].x+", "+step2Cells[i].y+")");
				}
				// 前後ステップ移動
				stepPrevCell.set(0.0f, cellPrevY);
				// On arriving at the previous page the camera lands on its bottom stop (+cellPrevY
				// from its center); on the next page, on its top stop (-cellNextY).
				stepNextCell.set(0.0f, -cellNextY);
				if (AppConfig.debugLog) Log.d(TAG, "stepPrevCell pos(" + stepPrevCell.x+", "+stepPrevCell.y + ")");
				if (AppConfig.debugLog) Log.d(TAG, "stepNextCell pos(" + stepNextCell.x+", "+stepNextCell.y + ")");
				break;
			}
			case 3: {
				///////////////////////////////////////////
				// 3コマモード
				///////////////////////////////////////////
				float scale = screenWidth/(curInfo.width*curInfo.scale);
				// The zoom that fits the page width to the screen, the same value setLayout gives
				// camera.zoom for this layout. Example: screen width 480 and page width 600 at
				// scale 1 give 0.8, so half height 320 becomes a cellHeight of 400 world units.
				float cellHeight = halfHeight/scale;
				// As in layout 2, but with a 40% floor; neighbour stops use each neighbour's own
				// fit-width zoom.
				float cellY = Math.max(curInfo.halfHeight * 0.4f, curInfo.halfHeight - cellHeight);
				float prevScale = screenWidth/(prevInfo.width*prevInfo.scale);
				float cellPrevY = Math.max(prevInfo.halfHeight * 0.4f, prevInfo.halfHeight - halfHeight/prevScale);
				float nextScale = screenWidth/(nextInfo.width*nextInfo.scale);
				float cellNextY = Math.max(0.4f * nextInfo.halfHeight, nextInfo.halfHeight - halfHeight/nextScale);
				if (AppConfig.debugLog) Log.d(TAG, "step3 current rate["+scale+"] cellY["+cellY+"]");
				if (AppConfig.debugLog) Log.d(TAG, "step3 prev rate["+prevScale+"] cellY["+cellPrevY+"]");
				if (AppConfig.debugLog) Log.d(TAG, "step3 next rate["+nextScale+"] cellY["+cellNextY+"]");

				// 基本単一ページからはみ出した余分の量
				float baseExY = cellY + cellHeight - curInfo.halfHeight;
				// Neighbour extras use the current page's cellHeight, while their stops use their
				// own zoom.
				float prevExY = Math.max(baseExY, cellPrevY + cellHeight - prevInfo.halfHeight) - baseExY;
				float nextExY = Math.max(baseExY, cellNextY + cellHeight - nextInfo.halfHeight) - baseExY;
				if (AppConfig.debugLog) Log.d(TAG, "step3 space current[" + baseExY + "] prev[" + prevExY + "] next[" + nextExY + "]");

				// 移動範囲の設定
				camera.fullBounds.left = -curInfo.halfWidth;
				// The horizontal frame is exactly the page width, which matches the fit-width
				// zoom, so no side scrolling is left.
				camera.fullBounds.right = curInfo.halfWidth;
				camera.fullBounds.top = -(cellY + cellHeight);
				camera.fullBounds.bottom = cellY + cellHeight;
				if (AppConfig.debugLog) Log.d(TAG, "camera current frame["+camera.fullBounds+"]");

				// 基本コマ
				step3Centers[0].y = camera.fullBounds.top - (prevInfo.halfHeight + prevExY);
				step3Centers[1].y = 0;
				step3Centers[2].y = nextInfo.halfHeight + nextExY + camera.fullBounds.bottom;
				for (int i = 0; i < step3Centers.length; ++i) {
					if (AppConfig.debugLog) Log.d(TAG, "step3Center["+i+"] pos("+step3Centers[i].x+", "+step3Centers[i].y+")");
				}
				camera.pageBounds.left = camera.fullBounds.left;
				camera.pageBounds.right = camera.fullBounds.right;
				camera.pageBounds.top = topEnd ? camera.fullBounds.top : step3Centers[0].y - (cellPrevY + cellHeight);
				camera.pageBounds.bottom = bottomEnd ? camera.fullBounds.bottom : step3Centers[2].y + (cellNextY + cellHeight);
				if (AppConfig.debugLog) Log.d(TAG, "camera frame["+camera.pageBounds+"]");

				// カメラの位置ステップ
				step3Cells[0].y = -cellY;
				step3Cells[1].y = 0;
				// Three stops: top, middle (0) and bottom of the page.
				step3Cells[2].y = cellY;
				for (int i = 0; i < step3Cells.length; ++i) {
					if (AppConfig.debugLog) Log.d(TAG, "step3Cell["+i+"] pos("+step3Cells[i].x+", "+step3Cells[i].y+")");
				}
				// 前後ステップ移動
				stepPrevCell.set(0.0f, cellPrevY);
				stepNextCell.set(0.0f, -cellNextY);
				if (AppConfig.debugLog) Log.d(TAG, "stepPrevCell pos(" + stepPrevCell.x+", "+stepPrevCell.y + ")");
				if (AppConfig.debugLog) Log.d(TAG, "stepNextCell pos(" + stepNextCell.x+", "+stepNextCell.y + ")");
				break;
			}
			case 4: {
				///////////////////////////////////////////
				// 4コマモード
				///////////////////////////////////////////

				// 1コマ画面サイズ
				float cellWidth = halfWidth / 2.0f;
				// Same quarter-screen cell as layout 2, with zoom 2, but stops now move on both
				// axes.
				float cellHeight = halfHeight / 2.0f;

				// ページごとの基準セルの位置
				float cellX = Math.max(curInfo.halfWidth * 0.4f, curInfo.halfWidth - cellWidth);
				float cellPrevX = Math.max(prevInfo.halfWidth * 0.4f, prevInfo.halfWidth - cellWidth);
				float cellNextX = Math.max(0.4f * nextInfo.halfWidth, nextInfo.halfWidth - cellWidth);
				if (AppConfig.debugLog) Log.d(TAG, "step4 current cellX["+cellX+"]");
				if (AppConfig.debugLog) Log.d(TAG, "step4 prev cellX["+cellPrevX+"]");
				if (AppConfig.debugLog) Log.d(TAG, "step4 next cellX["+cellNextX+"]");

				// 基本単一ページからはみ出した余分の量
				float baseExX = cellX + cellWidth - curInfo.halfWidth;
				float prevExX = Math.max(baseExX, cellPrevX + cellWidth - prevInfo.halfWidth) - baseExX;
				float nextExX = Math.max(baseExX, cellNextX + cellWidth - nextInfo.halfWidth) - baseExX;
				if (AppConfig.debugLog) Log.d(TAG, "step4 spaceW current[" + baseExX + "] prev[" + prevExX + "] next[" + nextExX + "]");

				// The vertical stops follow the same rule as the horizontal ones above.
				float cellY = Math.max(curInfo.halfHeight * 0.4f, curInfo.halfHeight - cellHeight);
				float cellPrevY = Math.max(prevInfo.halfHeight * 0.4f, prevInfo.halfHeight - cellHeight);
				float cellNextY = Math.max(0.4f * nextInfo.halfHeight, nextInfo.halfHeight - cellHeight);
				if (AppConfig.debugLog) Log.d(TAG, "step4 current cellY["+cellY+"]");
				if (AppConfig.debugLog) Log.d(TAG, "step4 prev cellY["+cellPrevY+"]");
				if (AppConfig.debugLog) Log.d(TAG, "step4 next cellY["+cellNextY+"]");

				// 基本単一ページからはみ出した余分の量
				float baseExY = cellY + cellHeight - curInfo.halfHeight;
				float prevExY = Math.max(baseExY, cellPrevY + cellHeight - prevInfo.halfHeight) - baseExY;
				float nextExY = Math.max(baseExY, cellNextY + cellHeight - nextInfo.halfHeight) - baseExY;
				if (AppConfig.debugLog) Log.d(TAG, "step4 spaceH current[" + baseExY + "] prev[" + prevExY + "] next[" + nextExY + "]");

				if (step4Mode == 0) {
					if (AppConfig.debugLog) Log.d(TAG, "step4N");
					///////////////////////////////////////////
					// Ｎ字
					///////////////////////////////////////////
					// 移動範囲の設定
					camera.fullBounds.left = -(cellX + cellWidth);
					camera.fullBounds.right = cellWidth + cellX;
					camera.fullBounds.top = -(cellY + cellHeight);
					camera.fullBounds.bottom = cellHeight + cellY;
					if (AppConfig.debugLog) Log.d(TAG, "camera current frame["+camera.fullBounds+"]");

					// 基本コマ
					step4Centers[0].set(camera.fullBounds.left - (prevInfo.halfWidth + prevExX), 0.0f);
					step4Centers[1].set(0.0f, 0.0f);
					step4Centers[2].set(nextInfo.halfWidth + nextExX + camera.fullBounds.right, 0.0f);
					for (int i = 0; i < step4Centers.length; ++i) {
						if (AppConfig.debugLog) Log.d(TAG, "step4Center["+i+"] pos("+step4Centers[i].x+", "+step4Centers[i].y+")");
					}
					// In layout 4 pageBounds equals fullBounds, so dragging cannot reach a
					// neighbour page; only stepping and page calls leave the page.
					camera.pageBounds.left = camera.fullBounds.left;
					camera.pageBounds.right = camera.fullBounds.right;
					camera.pageBounds.top = camera.fullBounds.top;
					camera.pageBounds.bottom = camera.fullBounds.bottom;
					if (AppConfig.debugLog) Log.d(TAG, "camera frame["+camera.pageBounds+"]");

					// 前後ページ移動ステップ
					stepPrevCell.set(cellX, cellPrevY);
					stepNextCell.set(-cellX, -cellNextY);
					if (AppConfig.debugLog) Log.d(TAG, "stepPrevCell pos(" + stepPrevCell.x+", "+stepPrevCell.y + ")");
					if (AppConfig.debugLog) Log.d(TAG, "stepNextCell pos(" + stepNextCell.x+", "+stepNextCell.y + ")");

					// カメラの位置ステップ
					step4Cells[0].set(-cellX, -cellY);
					step4Cells[1].set(-cellX, cellY);
					step4Cells[2].set(cellX, -cellY);
					step4Cells[3].set(cellX, cellY);
					for (int i = 0; i < step4Cells.length; ++i) {
						if (AppConfig.debugLog) Log.d(TAG, "step4Cell["+i+"] pos("+step4Cells[i].x+", "+step4Cells[i].y+")");
					}
					// 前後ページ移動ステップ
					stepPrevCell.set(cellPrevX, cellY);
					stepNextCell.set(-cellNextX, -cellY);
					if (AppConfig.debugLog) Log.d(TAG, "stepPrevCell pos(" + stepPrevCell.x+", "+stepPrevCell.y + ")");
					if (AppConfig.debugLog) Log.d(TAG, "stepNextCell pos(" + stepNextCell.x+", "+stepNextCell.y + ")");
				} else {
					if (AppConfig.debugLog) Log.d(TAG, "step4Z");
					///////////////////////////////////////////
					// Ｚ字
					///////////////////////////////////////////
					// 移動範囲の設定
					camera.fullBounds.left = -(cellX + cellWidth);
					camera.fullBounds.right = cellWidth + cellX;
					camera.fullBounds.top = -(cellY + cellHeight);
					camera.fullBounds.bottom = cellHeight + cellY;
					if (AppConfig.debugLog) Log.d(TAG, "camera current frame["+camera.fullBounds+"]");

					// 基本コマ
					step4Centers[0].set(0.0f, camera.fullBounds.top - (prevInfo.halfHeight + prevExY));
					step4Centers[1].set(0.0f, 0.0f);
					step4Centers[2].set(0.0f, nextInfo.halfHeight + nextExY + camera.fullBounds.bottom);
					for (int i = 0; i < step4Centers.length; ++i) {
						if (AppConfig.debugLog) Log.d(TAG, "step4Center["+i+"] pos("+step4Centers[i].x+", "+step4Centers[i].y+")");
					}
					camera.pageBounds.left = camera.fullBounds.left;
					camera.pageBounds.right = camera.fullBounds.right;
					camera.pageBounds.top = camera.fullBounds.top;
					camera.pageBounds.bottom = camera.fullBounds.bottom;
					if (AppConfig.debugLog) Log.d(TAG, "camera frame["+camera.pageBounds+"]");

					// カメラの位置ステップ
					step4Cells[0].set(-cellX, -cellY);
					step4Cells[1].set(cellX, -cellY);
					step4Cells[2].set(-cellX, cellY);
					step4Cells[3].set(cellX, cellY);
					for (int i = 0; i < step4Cells.length; ++i) {
						if (AppConfig.debugLog) Log.d(TAG, "step4Cell["+i+"] pos("+step4Cells[i].x+", "+step4Cells[i].y+")");
					}
					// 前後ページ移動ステップ
					stepPrevCell.set(cellX, cellPrevY);
					stepNextCell.set(-cellX, -cellNextY);
					if (AppConfig.debugLog) Log.d(TAG, "stepPrevCell pos(" + stepPrevCell.x+", "+stepPrevCell.y + ")");
					if (AppConfig.debugLog) Log.d(TAG, "stepNextCell pos(" + stepNextCell.x+", "+stepNextCell.y + ")");
				}

				// 右綴じの場合は左右を反転する
				if (binding == 1) {
					for (int i= 0; i < step4Centers.length; ++i) {
						step4Centers[i].x = -step4Centers[i].x;
					}
					for (int i= 0; i < step4Cells.length; ++i) {
						step4Cells[i].x = -step4Cells[i].x;
					}
					stepPrevCell.x = -stepPrevCell.x;
					stepNextCell.x = -stepNextCell.x;
				}
				break;
			}
			default:
				break;
			}
		}
	}

	// 描写リストを作成
	private void makeDrawList() {
		if (AppConfig.debugLog) Log.d(TAG, "makeDrawList()");

		// 操作ロックのためのコピーを作っておく
		Hashtable renewPages = null;
		// The table is copied under its lock, so pages added or removed elsewhere cannot change it
		// while the list is built from it.
		synchronized (pageImages) {
			renewPages = new Hashtable(pageImages);
		}
		ArrayList pageList = new ArrayList(renewPages.keySet());
		Collections.sort(pageList);
		if (AppConfig.debugLog) Log.d(TAG, "pageList"+ pageList);

		// 表示開始ページの情報を取得する
		int index = pageList.indexOf(new Integer(currentPage));
		// When the current page is not registered, drawList is left as it was.
		if (index < 0) {
			if (AppConfig.debugLog) Log.d(TAG, "page[" + currentPage + "] not found... in " + pageList);
			return;
		}
		if (AppConfig.debugLog) Log.d(TAG, "page[" + currentPage + "] index[" + index + "]");

		// 中心物の場所の選択
		int backNum = 1; // 前に戻す
		PointF[] centers = null; // 必要なcenter配列
		switch(layoutMode) {
		case 0:
			backNum = 1; // 前に戻す
			centers = layout0Centers;
			break;
		case 1:
			// Spread mode starts 2 or 3 entries earlier so its six slots hold the previous,
			// current and next spreads. Example with ids 0 to 9: current 4 (even) starts at index
			// 1, giving pairs (1,2), (3,4) and (5,6); current 5 (odd) starts at index 3, giving
			// pairs (3,4), (5,6) and (7,8).
			backNum = ((currentPage & 0x1) == 0) ? 3 : 2; // 前に戻す
			centers = layout1Centers;
			break;
		case 2:
			backNum = 1; // 前は常に前
			centers = step2Centers;
			break;
		case 3:
			backNum = 1; // 前は常に前
			centers = step3Centers;
			break;
		case 4:
			backNum = 1;
			centers = step4Centers;
			break;
		default: return;
		}
		// The index may go negative or past the end; slots out of range are skipped but still use
		// up their center, so the pages present stay in the right slots.
		index -= backNum;
		if (AppConfig.debugLog) Log.d(TAG, "index["+index+"/"+centers.length+"]");

		// 描画用リストを新しくする
		ArrayList newDrawList = new ArrayList();
		synchronized (newDrawList) {
			// 画面を組み立てる設定でリストを作成する
			for (int i = 0; i < centers.length; ++i) {
				if (index >= 0 && index < pageList.size()) {
					int id = (Integer)pageList.get(index);
					if (AppConfig.debugLog) Log.d(TAG, "page[" + id + "]");
					PageImage imageInfo = (PageImage)renewPages.get(id);
					//必須の値を設定
					imageInfo.posX = centers[i].x;
					imageInfo.posY = centers[i].y;
					imageInfo.targetX = imageInfo.vertices[imageInfo.side];
					if (AppConfig.debugLog) Log.d(TAG, "x["+imageInfo.posX+"] ax["+imageInfo.targetX+"]");
					newDrawList.add(imageInfo);

					// 識別タグの追加
					if (imageIdentification != null && id == imageIdentification.page) {
						if (AppConfig.debugLog) Log.d(TAG, "with imageIdentification");
						imageIdentification.targetX = imageInfo.posX + imageInfo.targetX;
						// World y grows down the screen (see getPointInImage), so this lines up
						// the tag's top edge with the page's top edge while keeping the page's x.
						imageIdentification.targetY = imageInfo.posY + imageInfo.targetY - imageInfo.halfHeight + imageIdentification.halfHeight;
						newDrawList.add(imageIdentification);
					}
					// 表紙画像の追加
					if (imageFirstPage != null && id == imageFirstPage.page && layoutMode == 0) {
						if (AppConfig.debugLog) Log.d(TAG, "with FirstGuide");
						imageFirstPage.targetX = imageInfo.posX + imageInfo.targetX;
						newDrawList.add(imageFirstPage);
					}
					// しおり画像の追加
					if (imageBookmark != null && id == imageBookmark.page) {
						if (AppConfig.debugLog) Log.d(TAG, "with Bookmark");
						// side 1 lines up the bookmark's left edge with the page's left edge; any
						// other side lines up the right edges. In both cases the tops line up.
						if (imageBookmark.side == 1) {
							// 左端基準
							imageBookmark.targetX = imageInfo.posX + imageInfo.targetX - imageInfo.halfWidth + imageBookmark.halfWidth;
						} else {
							// 右端基準
							imageBookmark.targetX = imageInfo.posX + imageInfo.targetX + imageInfo.halfWidth - imageBookmark.halfWidth;
						}
						imageBookmark.targetY = imageInfo.posY + imageInfo.targetY - imageInfo.halfHeight + imageBookmark.halfHeight;
						newDrawList.add(imageBookmark);
					}
					// 読了画像の追加
					if (imageFinish != null && id == imageFinish.page) {
						if (AppConfig.debugLog) Log.d(TAG, "with FinishStamp");
						// The finish stamp sits in the page's top-right corner.
						imageFinish.targetX = imageInfo.posX + imageInfo.targetX + imageInfo.halfWidth - imageFinish.halfWidth;
						imageFinish.targetY = imageInfo.posY + imageInfo.targetY - imageInfo.halfHeight + imageFinish.halfHeight;
						newDrawList.add(imageFinish);
					}
				}
				index += 1;
			}
			// Replacing the reference, rather than changing the old list, lets onDrawFrame keep
			// drawing any list it has already taken.
			drawList = newDrawList;
		}
		System.gc();
	}

	// 幅と高さを2のべき乗に拡張したビットマップを作る
	public static Bitmap createBitmapForGL(Bitmap src) {
		if (AppConfig.debugLog) Log.d(TAG, "createBitmapForGL("+src+")");

		int w = src.getWidth();
		int h = src.getHeight();

		int tmpw;
		int tmph;

		// Finds the largest power of two not above the size. Example: w = 300 shifts right eight
		// times, so tmpw becomes 256; the check below doubles it to 512 because 256 is not 300. A
		// width of exactly 256 stays 256.
		for (tmpw = 1; w > 1; w >>= 1) {
			tmpw <<= 1;
		}
		for (tmph = 1; h > 1; h >>= 1) {
			tmph <<= 1;
		}
		if (tmpw != src.getWidth()) tmpw <<= 1;
		if (tmph != src.getHeight()) tmph <<= 1;
		if (AppConfig.debugLog) Log.d(TAG, "w["+src.getWidth()+"->"+tmpw+"] h["+src.getHeight()+"->"+tmph+"]");

		Bitmap dst = Bitmap.createBitmap(tmpw, tmph, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(dst);
		Paint p = new Paint();
		// The second draw copies the last source column one pixel to the right, so linear
		// filtering at the image's right edge blends with the same color instead of transparent
		// padding.
		c.drawBitmap(src, 0, 0, p);

		// 右端の1列を複製してにじみを防ぐ
		c.drawBitmap(src,
				new Rect(src.getWidth() - 1, 0, src.getWidth(), src.getHeight()),
				new Rect(src.getWidth(), 0, src.getWidth() + 1, src.getHeight()),
				p
		);

		return dst;
	}

	/**
	 * Creates one GL texture from the bitmap at mip level 0, with linear filtering and edge
	 * clamping, and returns its id. It needs the GL context to be current, so it is called only
	 * from onDrawFrame. The new texture is left bound.
	 */
	private int registerTexture(GL10 gl, Bitmap bm) {
		if (AppConfig.debugLog) Log.d(TAG, "registerTexture("+gl+", "+bm+")");

		int[] textures = new int[1];
		//テクスチャの作成
		gl.glGenTextures(textures.length, textures, 0);
		//テクスチャのバインド
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
		//テクスチャの設定
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bm, 0);
		//テクスチャの拡大・縮小時の設定
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		//テクスチャの繰り返しの設定
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

		return textures[0];
	}

	//float型配列をFloatBufferに変換する
	FloatBuffer toFloatBuffer(float[] a) {
		// float型は32ビットなので1要素4バイトで確保する
		FloatBuffer fb = ByteBuffer.allocateDirect(a.length * 4)
		.order(ByteOrder.nativeOrder())
		.asFloatBuffer();
		// GL reads vertex data through a native-order direct buffer starting at its position, so
		// the position goes back to 0 after filling.
		fb.put(a).position(0);
		return fb;
	}

	/**
	 * Starts a straight, constant-speed camera move that onDrawFrame carries out. Velocity is
	 * speed times the unit direction, and duration is distance divided by speed in µs. Example: dx
	 * 480, dy 0 at speed 0.00192 gives a step of (0.00192, 0) and 250000 µs. With zero distance
	 * the duration is 0, so the next frame ends the move and calls the listener. A call made while
	 * another move is running is ignored, including its info and listener.
	 */
	private void moveCameraPos(float tx, float ty, double speed, CameraMoveInfo info, CameraMoveListener l) {
		if (AppConfig.debugLog) Log.d(TAG, "moveCameraPos("+tx+", "+ty+", "+info+", "+l+")");
		// すでに移動中
		if (cameraMove != null) return;
		// 目標までの距離を調べる
		double dx = tx - camera.posX;
		double dy = ty - camera.posY;
		double len = Math.sqrt(dx * dx + dy * dy);
		if (AppConfig.debugLog) Log.d(TAG, "dx["+dx+"] dy["+dy+"] hypotenuse["+len+"]");

		// 目標までの角度を調べる
		double rad = Math.atan2(dy, dx);
		if (AppConfig.debugLog) Log.d(TAG, "rad["+rad+"]");

		// スクロール移動の速度に変換し、移動する
		cameraMove = new CameraMove(this, tx, ty, speed * (dx / len), speed * (dy / len), (long)(len / speed));
		// 動き終わったら呼び出される処理の設定
		moveInfo = info;
		onCameraMoveListener = l;
	}

	//ステップ移動用
	private void moveStep(int step, CameraMoveInfo info, CameraMoveListener listener) {
		if (AppConfig.debugLog) Log.d(TAG, "moveStep("+step+", "+info+", "+listener+")");

		// ステップ終了判定
		PointF[] centers = null;
		PointF[] cells = null;
		// By default, stepping past the first or last stop may change page unless the current page
		// is the head or tail page.
		boolean prev = !topEnd;
		boolean next = !bottomEnd;
		int nid = getStepIndex(camera.posX, camera.posY);

		switch(layoutMode) {
		case 2: centers = step2Centers; cells = step2Cells; break;
		case 3: centers = step3Centers; cells = step3Cells; break;
		case 4:
			if (step4Mode == 0) {
				// Ｎ字の場合は左右の端で前後ページへ行くかどうかを判定する
				if (binding == -1) {
					prev = !leftEnd;
				} else {
					prev = !rightEnd;
				}
				if (binding == -1) {
					next = !rightEnd;
				} else {
					next = !leftEnd;
				}
			}
			centers = step4Centers;
			cells = step4Cells;
			break;
		default:
			cells = null;
			break;
		}
		// Layouts 0 and 1 have no stops, and a position that maps to no stop does not move.
		if (nid < 0 || nid >= cells.length || cells == null) {
			if (AppConfig.debugLog) Log.d(TAG, "not step ...");
			return;
		}

		nid += step;
		if (AppConfig.debugLog) Log.d(TAG, "step [" + (nid - step) + "/" + cells.length + "] to [" + nid + "/" + cells.length + "]");

		if (AppConfig.debugLog) Log.d(TAG, "prev[" + prev + "] next[" + next + "]");
		// Stepping back from the first stop moves to the previous page's landing stop if allowed,
		// otherwise it stays clamped at stop 0. isPageMove tells the listener that a page change
		// is due.
		if (nid < 0) {
			if (prev) {
				if (AppConfig.debugLog) Log.d(TAG, "nid[0] cell.pos("+cells[0].x+", "+cells[0].y+") camera.pos("+camera.posX+", "+camera.posY+")");
				// 前のページへ移動する
				info.isPageMove = true;
				info.x = stepPrevCell.x;
				info.y = stepPrevCell.y;
				moveCameraPos(centers[0].x + info.x, centers[0].y + info.y, stepMoveSpeed, info, listener);
				return;
			}
			// ステップ領域で範囲を超えた時の補正
			nid = 0;
		} else if (nid >= cells.length) {
			// ステップ領域で範囲を超えた時の補正
			nid = cells.length - 1;
			if (next) {
				if (AppConfig.debugLog) Log.d(TAG, "nid["+nid+"] cell.pos("+cells[nid].x+", "+cells[nid].y+") camera.pos("+camera.posX+", "+camera.posY+")");
				// 次のページへ移動する
				info.isPageMove = true;
				info.x = stepNextCell.x;
				info.y = stepNextCell.y;
				moveCameraPos(centers[centers.length - 1].x + info.x, centers[centers.length - 1].y + info.y, stepMoveSpeed, info, listener);
				return;
			}
		}
		if (AppConfig.debugLog) Log.d(TAG, "nid["+nid+"]");
		// Normal case: an animated move to another stop on the same page, flagged with isStepMove.
		info.isStepMove = true;
		info.x = cells[nid].x;
		info.y = cells[nid].y;
		moveCameraPos(info.x, info.y, stepMoveSpeed, info, listener);
	}

	private void unregisterTexture(GL10 gl, int texture) {
		if (AppConfig.debugLog) Log.d(TAG, "unregisterTexture("+gl+", "+texture+")");
		int[] textures = new int[1];
		textures[0] = texture;
		// Frees the texture id on the GL side; called only while onDrawFrame empties the recycle
		// list.
		gl.glDeleteTextures(textures.length, textures, 0);
	}

	// 指定位置のステップ番号を調べる
	private int getStepIndex(float x, float y) {
		if (AppConfig.debugLog) Log.d(TAG, "getStepIndex("+x+", "+y+")");
		// Returns -1 for layouts without stops, which moveStep treats as "not on a step".
		int ret = -1;

		switch(layoutMode) {
		// Two stops at -cellY and +cellY, split at y = 0.
		case 2: ret = (y < 0) ? 0 : 1; break;
		case 3:
			// Borders are the midpoints between the stops; with stops at -cellY, 0 and cellY they
			// fall at -cellY/2 and cellY/2.
			float border = (step3Cells[0].y + step3Cells[1].y) / 2.0f;
			if (y < border) {
				ret = 0;
			} else {
				border = (step3Cells[1].y + step3Cells[2].y) / 2.0f;
				if (y < border) {
					ret = 1;
				} else {
					ret = 2;
				}
			}
			break;
		case 4:
			int cid = 0;
			// 見開きの状態に応じて配置やIDが違うため、その変換をする
			// y < 0 && x < 0 -> 0
			// y < 0 && x >= 0 -> 1
			// y >= 0 && x < 0 -> 2
			// y >= 0 && x >= 0 -> 3
			if (y < 0) {
				// ０か１のコマ領域（カメラでのID）
				if (x < 0) {
					cid = 0;
				} else {
					cid = 1;
				}
			} else {
				// ２か３のコマ領域（カメラでのID）
				if (x < 0) {
					cid = 2;
				} else {
					cid = 3;
				}
			}
			if (AppConfig.debugLog) Log.d(TAG, "step4 camera index["+cid+"] order{"+step4Order[0]+", "+step4Order[1]+", "+step4Order[2]+", "+step4Order[3]+"}");
			// Example: left binding in N order uses {0,2,1,3}, so a camera with x >= 0 and y < 0
			// (quadrant 1) is at step 2, which is step4Cells[2] = (cellX, -cellY).
			ret = step4Order[cid];
			break;
		default: ret = -1; break;
		}
		if (AppConfig.debugLog) Log.d(TAG, "index["+ret+"]");
		return ret;
	}

	// ピッタリ設定メソッド/////////////////////////////////////////////////////////////
	private void setCurrentPageAndCheckFlag(int page) {
		if (AppConfig.debugLog) Log.d(TAG, "setCurrentPageAndCheckFlag("+page+")");
		if (AppConfig.debugLog) Log.d(TAG, "current["+currentPage+"] -> ["+page+"]");
		// Stored before the end flags and calcPagePosition read it.
		currentPage = page;

		// ページのIDをわかりやすく並び替える
		ArrayList pageList = new ArrayList(pageImages.keySet());
		Collections.sort(pageList);
		if (AppConfig.debugLog) Log.d(TAG, "pageList"+pageList);

		// 現在の表紙・巻末ページを判定
		boolean isHeadPage = false;
		boolean isTailPage = false;
		// Head and tail come from the position in sorted key order, not from the id value.
		int index = pageList.indexOf(new Integer(page));
		if (AppConfig.debugLog) Log.d(TAG, "currentPage index["+index+"]");
		if (index >= 0) {
			isHeadPage = index == 0;
			isTailPage = index == (pageList.size() - 1);
			if (layoutMode == 1) {
				// In spread mode the second-to-last page also counts as tail, because the last
				// spread holds both it and the last page.
				isTailPage |= (index == (pageList.size() - 2));
			}
		} else {
			// An unregistered page is treated as both head and tail, so no movement into
			// neighbours is allowed.
			isHeadPage = isTailPage = true;
		}
		if (AppConfig.debugLog) Log.d(TAG, "isHeadPage["+isHeadPage+"] isTailPage["+isTailPage+"]");
		// In left binding the head page is at the left end; in right binding it is at the right
		// end.
		leftEnd = binding == -1 ? isHeadPage : isTailPage;
		rightEnd = binding == -1 ? isTailPage : isHeadPage;
		if (AppConfig.debugLog) Log.d(TAG, "isLeftEnd["+leftEnd+"] isRightEnd["+rightEnd+"]");
		topEnd = isHeadPage;
		bottomEnd = isTailPage;
		if (AppConfig.debugLog) Log.d(TAG, "isTopEnd["+topEnd+"] isBottomEnd["+bottomEnd+"]");
		calcPagePosition();
	}

	public boolean getBottomEnd() {
		return bottomEnd;
	}

	/**
	 * For layouts without stops this returns true.
	 */
	public boolean isAtFirstStep() {
		boolean ret = true;
		// ステップ終了判定
		int nid = getStepIndex(camera.posX, camera.posY);

		switch(layoutMode) {
		case 2:
			ret = nid == 0;
			break;
		case 3:
			ret = nid == 0;
			break;
		case 4:
			ret = nid == 0;
			break;
		}
		return ret;
	}
	/**
	 * For layouts without stops this returns true.
	 */
	public boolean isAtLastStep() {
		boolean ret = true;
		// ステップ終了判定
		int nid = getStepIndex(camera.posX, camera.posY);

		switch(layoutMode) {
		case 2:
			ret = nid == (step2Cells.length - 1);
			break;
		case 3:
			ret = nid == (step3Cells.length - 1);
			break;
		case 4:
			ret = nid == (step4Cells.length - 1);
			break;
		}
		return ret;
	}

	/**
	 * Changes a screen point into coordinates inside page id's image, or null if the page is not
	 * registered. Example: screen 480x640, camera (0,0) at rate 1, and tap (240,320) give world
	 * (0,0); a page at x 0 with halfWidth 240 and scale 1 gives x = 240.
	 */
	public PointF getPointInImage(int id, float x, int y) {
		if (AppConfig.debugLog) Log.d(TAG, "getPointInImage("+id+", "+x+", "+y+")");
		PointF ret = null;
		PageImage imageInfo = null;
		synchronized (pageImages) {
			if (!pageImages.containsKey(id)) return null;
			imageInfo = (PageImage)pageImages.get(id);
		}
		// スクリーン座標を世界座標に変換する
		float factor = camera.zoom + camera.zoomOffset;
		float worldX = camera.posX + (x - halfWidth) / factor;
		float worldY = camera.posY + (y - halfHeight) / factor;

		if (AppConfig.debugLog) Log.d(TAG, "world pos("+worldX+", "+worldY+")");

		// 世界座標を画像内の座標に変換する
		ret = new PointF(x, y);
		ret.x = ((worldX - (imageInfo.posX + imageInfo.targetX) + imageInfo.halfWidth) / imageInfo.scale);
		ret.y = ((worldY - (imageInfo.posY + imageInfo.targetY) + imageInfo.halfHeight) / imageInfo.scale);
		if (AppConfig.debugLog) Log.d(TAG, "ret pos("+ret.x+", "+ret.y+")");
		return ret;
	}

	/**
	 * Moves every page record into recycle and leaves the table empty. Their textures are deleted
	 * on the next frame.
	 */
	public void removePageAll() {
		if (AppConfig.debugLog) Log.d(TAG, "removePageAll()");
		synchronized (pageImages) {
			ArrayList pageList = new ArrayList(pageImages.keySet());
			synchronized (recycle) {
				while (!pageList.isEmpty()) {
					recycle.add(pageImages.remove(pageList.remove(0)));
				}
			}
		}
	}

	/**
	 * Sets the user zoom offset and derives the camera-center ranges: currentBounds keeps the view
	 * inside the current frame, and clampBounds keeps it inside pageBounds. When the view is
	 * larger than a bound, min or max with 0 reduces that range to the page center.
	 */
	public void setCameraZoom(float zoom) {
		if (AppConfig.debugLog) Log.d(TAG, "setCameraZoom("+zoom+")");
		camera.zoomOffset = zoom;

		// ズームが決まったので、カメラの範囲を決める
		if (AppConfig.debugLog) Log.d(TAG, "isLeftEnd["+leftEnd+"] isRightEnd["+rightEnd+"]");
		float rate = camera.zoom + camera.zoomOffset;
		float halfSizeX = (halfWidth/rate);
		float halfSizeY = (halfHeight/rate);
		if (AppConfig.debugLog) Log.d(TAG, "camera rate["+rate+"] halfSize["+halfSizeX+", "+halfSizeY+"]");
		// Example: fullBounds of ±240 at rate 1 gives halfSizeX 240, so both left and right are 0
		// and the camera is fixed horizontally; at rate 2 halfSizeX is 120 and the range is ±120.
		camera.currentBounds.left = Math.min(camera.fullBounds.left + halfSizeX, 0.0f);
		camera.currentBounds.right = Math.max(camera.fullBounds.right - halfSizeX, 0.0f);
		camera.currentBounds.top = Math.min(camera.fullBounds.top + halfSizeY, 0.0f);
		camera.currentBounds.bottom = Math.max(camera.fullBounds.bottom - halfSizeY, 0.0f);
		if (AppConfig.debugLog) Log.d(TAG, "camera.currentRange bound[" + camera.currentBounds + "]");

		camera.clampBounds.left = Math.min(camera.pageBounds.left + halfSizeX, 0.0f);
		camera.clampBounds.right = Math.max(camera.pageBounds.right - halfSizeX, 0.0f);
		camera.clampBounds.top = Math.min(camera.pageBounds.top + halfSizeY, 0.0f);
		camera.clampBounds.bottom = Math.max(camera.pageBounds.bottom - halfSizeY, 0.0f);
		if (AppConfig.debugLog) Log.d(TAG, "camera.range bound[" + camera.clampBounds + "]");
		// 現在の中心をニューズームサイズに合わせる
		camera.setPositionInCurrentRange(camera.posX, camera.posY);
	}

	/**
	 * Relative camera move, such as a drag, done under the camera lock so that it does not overlap
	 * the frame snapshot.
	 */
	public void addCameraPos(float x, float y) {
		if (AppConfig.debugLog) Log.d(TAG, "addCameraPos("+x+", "+y+")");
		synchronized (camera) {
			camera.addPositionInRange(x, y);
		}
	}

	public void setCameraPosZoom(float x, float y, float zoom) {
		if (AppConfig.debugLog) Log.d(TAG, "setCameraPosZoom("+x+", "+y+", "+zoom+")");
		// カメラ座標を入れてから
		camera.posX = x;
		camera.posY = y;
		// 他の値を設定する
		setCameraZoom(zoom);
	}

	/**
	 * Drops the loaded image of a registered page and queues its texture for deletion, while the
	 * page stays in the table so a new bitmap can be set later.
	 */
	public void resetPageImage(int id) {
		if (AppConfig.debugLog) Log.d(TAG, "resetPageImage("+id+")");
		PageImage imageInfo = null;

		synchronized (pageImages) {
			if (pageImages.containsKey(id)) {
				// 一度読み込み状態をはずし、次回描画の時にリセットしてもらう
				imageInfo = (PageImage)pageImages.get(id);
				imageInfo.removeImage();
				synchronized (recycle) {
					recycle.add(imageInfo);
				}
			}
		}
	}

	public void setCurrentPage(int id, float x, float y, float zoom) {
		if (AppConfig.debugLog) Log.d(TAG, "setCurrentPage("+id+", "+x+", "+y+", "+zoom+")");
		// On the first call x, y and zoom are ignored; setLayout places the camera at the layout's
		// first stop with zoom offset 0.
		if (currentPage < 0) {
			// 初回はレイアウトごと設定する
			setLayout(layoutMode, id, 0.0f);
		} else {
			// The end flags, bounds, camera position and draw list are changed together under the
			// camera lock, so a frame snapshot does not see them half changed.
			synchronized (camera) {
				setCurrentPageAndCheckFlag(id);
				setCameraPosZoom(x, y, zoom);
				makeDrawList();
			}
		}
	}

	// こちらはレイアウトとカレントページとズームのみの変更
	public void setLayout(int layout, int id, float zoom) {
		if (AppConfig.debugLog) Log.d(TAG, "setLayout("+layout+", "+id+", "+zoom+")");

		// Set before setCurrentPageAndCheckFlag, because calcPagePosition reads layoutMode.
		layoutMode = layout;
		synchronized (camera) {
			setCurrentPageAndCheckFlag(id); // isLeftEnd等はcurrentPage依存
			switch(layout) {
			case 0:
			case 1:
				// Base zoom per layout: 1 for single and spread, 2 for the quarter-screen cell
				// layouts 2 and 4, and fit-width for layout 3. Each layout starts at stop 0, or at
				// the center for layouts 0 and 1.
				camera.zoom = 1;
				setCameraPosZoom(0, 0, zoom); // 描画計算に必要なのでzoomはここで指定
				break;
			case 2:
				camera.zoom = 2;
				setCameraPosZoom(step2Cells[0].x, step2Cells[0].y, zoom);
				break;
			case 3:
				if (pageImages.containsKey(id)) {
					PageImage image = (PageImage) pageImages.get(id);
					if (AppConfig.debugLog) Log.d(TAG, "imageInfo width[" + image.width + "] scale[" + image.scale + "]");
					// Example: screen width 480 and a page 600 wide at scale 1 give a base zoom of
					// 0.8.
					camera.zoom = screenWidth / (image.scale * image.width); // ページ幅を画面幅に合わせる
				} else {
					if (AppConfig.debugLog) Log.d(TAG, "currentPage image none ...");
					camera.zoom = 2;
				}
				setCameraPosZoom(step3Cells[0].x, step3Cells[0].y, zoom);
				break;
			case 4:
				camera.zoom = 2;
				setCameraPosZoom(step4Cells[0].x, step4Cells[0].y, zoom);
				break;
			}
			makeDrawList();
		}
	}

	/**
	 * Registers a page size and side, or updates them for an existing id while keeping its image.
	 * The draw list is not rebuilt here.
	 */
	public void addPageImage(int id, int w, int h, int side) {
		if (AppConfig.debugLog) Log.d(TAG, "addPageImage("+id+", "+w+", "+h+", "+side+")");

		synchronized (pageImages) {
			if (pageImages.containsKey(id)) {
				PageImage imageInfo = (PageImage)pageImages.get(id);
				imageInfo.width = w;
				imageInfo.height = h;
				imageInfo.side = side;
			} else {
				PageImage imageInfo = new PageImage(this, id, w, h, side);
				pageImages.put(id, imageInfo);
			}
		}
	}

	public void addBookmarkImage(int page, int width, int height, int side, Bitmap src) {
		if (AppConfig.debugLog) Log.d(TAG, "addBookmarkImage("+page+", "+width+", "+height+", "+side+", "+src+")");
		if (imageBookmark != null) {
			// An existing bookmark is only moved to another page or side; the bitmap and size
			// passed in are then ignored.
			if (imageBookmark.page == page && imageBookmark.side == side) return;
			imageBookmark.page = page;
			imageBookmark.side = side;
		} else {
			// 縦の1/3サイズになるように調整する
			imageBookmark = new PageImage(this, page, width, height, side, screenHeight / 3.0f / height);
			imageBookmark.setImage(src, false);
		}
		makeDrawList();
	}

	public void addIdentificationImage(int id, int w, int h, Bitmap src) {
		if (AppConfig.debugLog) Log.d(TAG, "addIdentificationImage("+id+", "+w+", "+h+", "+src+")");
		if (imageIdentification != null) {
			if (imageIdentification.page == id) return;
			imageIdentification.page = id;
		} else {
			// Scaled to 60% of the screen width in portrait, or of half the width otherwise.
			// Example: portrait width 480 gives 288 / w.
			imageIdentification = new PageImage(this, id, w, h, (screenPortrait ? screenWidth : halfWidth) * 0.6f / w);
			imageIdentification.setImage(src, false);
		}
		makeDrawList();
	}

	public void setPageImage(int id, Bitmap b) {
		if (AppConfig.debugLog) Log.d(TAG, "setPageImage("+id+", "+b+")");

		synchronized(pageImages) {
			if (pageImages.containsKey(id)) {
				PageImage imageInfo = (PageImage) pageImages.get(id);
				// Only the bitmap is stored here; onDrawFrame creates the texture the next time
				// the page is in the draw list. Unregistered ids are ignored.
				imageInfo.setImage(b, true);
			}
		}
	}

	// 描画
	public void onDrawFrame(GL10 gl) {
		// Frame times are in microseconds, the same unit used for move speeds, animation durations
		// and the fade rate.
		long now = System.nanoTime() / 1000L;
		long delta = now - lastFrameTime;
		// 移動アニメーション
		CameraMove move = cameraMove;
		if (move != null) {
			if (move.restTime > 0L) {
				if (AppConfig.debugLog) Log.d(TAG, "deltaTime["+delta+"] restTime["+move.restTime+"]");
				move.restTime -= delta;
				// When time runs out the camera snaps to the exact target instead of taking a last
				// partial step; the listener is called on the following frame.
				if (move.restTime <= 0L) {
					camera.setPosition(move.targetX, move.targetY);
				} else {
					camera.addPosition(move.stepX * delta, move.stepY * delta);
				}
			} else {
				// 移動終了
				CameraMoveListener listener = onCameraMoveListener;
				CameraMoveInfo info = moveInfo;
				if (listener != null && info != null) {
					listener.onCameraMoveEnd(info);
				}
				// The listener is called before the move state is cleared, so a new move started
				// from inside the listener is dropped by moveCameraPos.
				onCameraMoveListener = null;
				moveInfo = null;
				cameraMove = null;
			}
		}
		// ズームアニメーション
		CameraScale zoom = zoomAnim;
		// The zoom offset changes linearly by rate per µs, and the last frame sets the exact
		// target zoom.
		if (zoom != null && zoom.duration > 0L) {
			zoom.duration -= delta;
			if (zoom.duration <= 0L) {
				setCameraZoom(zoom.scale);
				zoomAnim = null;
			} else {
				setCameraZoom((float) (camera.zoomOffset + zoom.rate * delta));
			}
		}
		lastFrameTime = now;
		// The camera copy and the list reference are taken together under the camera lock, which
		// the methods that rebuild the layout also hold.
		synchronized (camera) {
			cameraSnapshot = new Camera(this, camera);
			synchronized (drawList) {
				renderList = drawList;
			}
		}
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// Orthographic projection from the camera's view bounds, with depth from -100 to 100 for
		// the flat quads.
		gl.glOrthof(cameraSnapshot.orthoBounds.left, cameraSnapshot.orthoBounds.right, cameraSnapshot.orthoBounds.bottom, cameraSnapshot.orthoBounds.top, -100.0f, 100.0f);
		for (PageImage image : (ArrayList<PageImage>) renderList) {
			if (image.bitmap != null) {
				// 未登録のテクスチャはここで登録する
				if (!image.loading) {
					image.textureId = registerTexture(gl, image.bitmap);
					image.loading = true;
				}
				gl.glActiveTexture(GL10.GL_TEXTURE0);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, image.textureId);
				gl.glVertexPointer(3, GL10.GL_FLOAT, 0, image.vertexBuffer);
				// フェードイン
				if (image.alpha < 1.0f) {
					// Fades in at about 5e-6 per µs, so alpha goes from 0 to 1 in about 200000 µs
					// (0.2 s).
					image.alpha = Math.min(image.alpha + (float) (4.999999873689376e-06 * delta), 1.0f);
				}
				gl.glColor4f(1.0f, 1.0f, 1.0f, image.alpha);
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, image.texCoordBuffer);
				gl.glPushMatrix();
				gl.glTranslatef(image.posX + image.targetX, image.targetY + image.posY, 0.0f);
				// Each image is a quad of four vertices drawn as a triangle strip, moved to the
				// image's world position.
				gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
				gl.glPopMatrix();
			}
		}
		// リサイクル対象のテクスチャを解放する
		synchronized (recycle) {
			if (!recycle.isEmpty()) {
				for (PageImage image : (ArrayList<PageImage>) recycle) {
					// Only images that have a texture release it and drop their bitmap; the list
					// is emptied in any case.
					if (image.loading) {
						unregisterTexture(gl, image.textureId);
						image.loading = false;
						image.bitmap = null;
					}
				}
				recycle.clear();
				System.gc();
			}
		}
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		if (AppConfig.debugLog) Log.d(TAG, "onSurfaceChanged("+gl+", "+width+", "+height+")");
		gl.glViewport(0, 0, width, height);
		// Portrait is decided only by the shape of the new surface.
		screenPortrait = width < height;
		screenWidth = width;
		screenHeight = height;
		if (AppConfig.debugLog) Log.d(TAG, "screen["+screenWidth+", "+screenHeight+"]");
		halfWidth = screenWidth * 0.5f;
		halfHeight = screenHeight * 0.5f;
		if (AppConfig.debugLog) Log.d(TAG, "screen half["+halfWidth+", "+halfHeight+"]");
		pageMoveSpeed = screenWidth / 250000.0;
		// Step speed scales with the shorter screen side (width in portrait, height otherwise).
		stepMoveSpeed = (screenPortrait ? screenWidth : screenHeight) / 300000.0;
		// Running animations are dropped without calling their listener, because the layout they
		// targeted is recomputed below.
		cameraMove = null;
		moveInfo = null;
		onCameraMoveListener = null;
		zoomAnim = null;
		calcScreenPosition();
		calcPagePosition();
		// テクスチャは次回描画時に登録し直す
		synchronized (pageImages) {
			Enumeration elements = pageImages.elements();
			while (elements.hasMoreElements()) {
				PageImage image = (PageImage) elements.nextElement();
				image.loading = false;
				image.makeVertices();
			}
		}
		// Overlays are scaled again using the same screen-relative rules as when they were
		// created.
		if (imageIdentification != null) {
			imageIdentification.loading = false;
			imageIdentification.setScale((screenPortrait ? screenWidth : halfWidth) * 0.6f / imageIdentification.width);
		}
		if (imageFirstPage != null) {
			imageFirstPage.loading = false;
			imageFirstPage.setScale(screenWidth * 0.8f / imageFirstPage.width);
		}
		if (imageBookmark != null) {
			imageBookmark.loading = false;
			imageBookmark.setScale(screenHeight / 3.0f / imageBookmark.height);
		}
		if (imageFinish != null) {
			imageFinish.loading = false;
			imageFinish.setScale(screenHeight / 6.0f / imageFinish.height);
		}
		// Works out the camera ranges again for the new frame sizes, keeping the position and zoom
		// offset.
		setCameraPosZoom(camera.posX, camera.posY, camera.zoomOffset);
		makeDrawList();
		// Restarts the frame clock so that the first frame after the change does not get one large
		// delta.
		lastFrameTime = System.nanoTime() / 1000L;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		if (AppConfig.debugLog) Log.d(TAG, "onSurfaceCreated("+gl+", "+config+")");
		// White clear color, with texturing and alpha blending turned on for the fade-in.
		gl.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnable(GL10.GL_DITHER);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		// Binding and layout are applied again so that all derived positions exist for this
		// surface.
		setBinding(binding);
		setLayout(layoutMode, currentPage, camera.zoomOffset);
	}

	/**
	 * Turns back one page. Single and spread layouts slide one screen width sideways; step layouts
	 * move to the previous page's landing stop, or report the page change at once if the camera is
	 * already past it.
	 */
	public void prevPage(CameraMoveInfo info, CameraMoveListener listener) {
		if (AppConfig.debugLog) Log.d(TAG, "prevPage("+info+", "+listener+")");
		switch(layoutMode) {
		case 0:
		case 1:
			info.isPageMove = true;
			info.x = 0.0f;
			// info.x of 0 and the current y describe where the camera should sit relative to the
			// new page once the move ends.
			info.y = camera.posY;
			if (binding == -1) {
				moveCameraPos(-screenWidth, camera.posY, pageMoveSpeed, info, listener);
				break;
			}
			moveCameraPos(screenWidth, camera.posY, pageMoveSpeed, info, listener);
			break;
		case 2:
		case 3: {
			info.isPageMove = true;
			info.x = camera.posX;
			info.y = stepPrevCell.y;
			PointF[] centers = layoutMode == 2 ? step2Centers : step3Centers;
			float targetY = centers[0].y + info.y;
			// Moves only if the target lies above the camera, which happens while dragging has not
			// yet gone past it.
			if (targetY < camera.posY) {
				moveCameraPos(info.x, targetY, stepMoveSpeed, info, listener);
				break;
			}
			// 移動せずにページ移動を通知する
			if (listener != null) {
				info.isPageMove = true;
				info.x = camera.posX;
				// Reports the camera's offset from the previous page's center, so the listener can
				// keep the current view after the page change.
				info.y = camera.posY - centers[0].y;
				listener.onCameraMoveEnd(info);
			}
			break;
		}
		case 4: {
			info.isPageMove = true;
			if (step4Mode == 0) {
				info.x = stepPrevCell.x;
				info.y = camera.posY;
				float targetX = step4Centers[0].x + info.x;
				// Previous is left of the camera in left binding and right of it in right binding,
				// which is why the comparison depends on binding.
				if (binding == -1 && targetX < camera.posX) {
					moveCameraPos(targetX, info.y, stepMoveSpeed, info, listener);
					break;
				}
				if (binding == 1 && targetX > camera.posX) {
					moveCameraPos(targetX, info.y, stepMoveSpeed, info, listener);
					break;
				}
				if (listener != null) {
					info.isPageMove = true;
					info.x = camera.posX - step4Centers[0].x;
					info.y = camera.posY;
					listener.onCameraMoveEnd(info);
				}
				break;
			}
			info.x = camera.posX;
			info.y = stepPrevCell.y;
			float targetY = step4Centers[0].y + info.y;
			if (targetY < camera.posY) {
				moveCameraPos(info.x, targetY, stepMoveSpeed, info, listener);
				break;
			}
			if (listener != null) {
				info.isPageMove = true;
				info.x = camera.posX;
				info.y = camera.posY - step4Centers[0].y;
				listener.onCameraMoveEnd(info);
			}
			break;
		}
		default:
			break;
		}
	}

	public void removeFirstGuideImage() {
		if (AppConfig.debugLog) Log.d(TAG, "removeFirstGuideImage()");
		if (imageFirstPage != null) {
			synchronized (recycle) {
				recycle.add(imageFirstPage);
			}
			imageFirstPage = null;
			makeDrawList();
		}
	}

	/**
	 * Starts a 200000 µs (0.2 s) linear zoom to the given offset; ignored while another zoom is
	 * running. Example: offset 0 to 1 gives a rate of 5e-6 per µs.
	 */
	public void scaleCameraZoom(float zoom) {
		if (AppConfig.debugLog) Log.d(TAG, "scaleCameraZoom("+zoom+")");
		if (zoomAnim == null) {
			double diff = zoom - camera.zoomOffset;
			if (AppConfig.debugLog) Log.d(TAG, "cameraInfo.zoom["+camera.zoomOffset+"] -> ["+zoom+"]");
			zoomAnim = new CameraScale(this, zoom, diff / 200000.0, 200000L);
		}
	}

	// 指定ページ以前のページを削除する
	public void removePagePrev(int page) {
		if (AppConfig.debugLog) Log.d(TAG, "removePagePrev("+page+")");
		synchronized (pageImages) {
			ArrayList pageList = new ArrayList(pageImages.keySet());
			Collections.sort(pageList);
			// Keys are sorted in descending order, so the scan stops at the first key not above
			// page; that key and every smaller one are removed. Example: keys 1 to 6 and page 3
			// remove 3, 2 and 1.
			Collections.reverse(pageList);
			if (AppConfig.debugLog) Log.d(TAG, "pageList"+pageList);
			int index;
			// 指定ページ以下になる最初の位置を探す
			for (index = 0; index < pageList.size() && ((Integer) pageList.get(index)).intValue() > page; index++) {}
			if (AppConfig.debugLog) Log.d(TAG, "index["+index+"]");
			if (index < pageList.size()) {
				synchronized (recycle) {
					for (; index < pageList.size(); index++) {
						recycle.add(pageImages.remove(pageList.get(index)));
					}
				}
			}
		}
	}

	public void addFirstGuideImage(int id, int w, int h, Bitmap src) {
		if (AppConfig.debugLog) Log.d(TAG, "addFirstGuideImage("+id+", "+w+", "+h+", "+src+")");
		if (imageFirstPage != null) {
			if (imageFirstPage.page == id) return;
			imageFirstPage.page = id;
		} else {
			// Scaled to 80% of the screen width.
			imageFirstPage = new PageImage(this, id, w, h, screenWidth * 0.8f / w);
			imageFirstPage.setImage(src, false);
		}
		makeDrawList();
	}

	/**
	 * Mirror image of prevPage: the camera moves toward the next page's center and landing stop,
	 * or reports the page change at once when it is already past it.
	 */
	public void nextPage(CameraMoveInfo info, CameraMoveListener listener) {
		if (AppConfig.debugLog) Log.d(TAG, "nextPage("+info+", "+listener+")");
		switch(layoutMode) {
		case 0:
		case 1:
			info.isPageMove = true;
			info.x = 0.0f;
			info.y = camera.posY;
			if (binding == -1) {
				moveCameraPos(screenWidth, camera.posY, pageMoveSpeed, info, listener);
				break;
			}
			moveCameraPos(-screenWidth, camera.posY, pageMoveSpeed, info, listener);
			break;
		case 2:
		case 3: {
			info.isPageMove = true;
			info.x = camera.posX;
			info.y = stepNextCell.y;
			PointF[] centers = layoutMode == 2 ? step2Centers : step3Centers;
			// The next page's center is the last slot, plus its landing offset.
			float targetY = centers[centers.length - 1].y + info.y;
			if (targetY > camera.posY) {
				moveCameraPos(info.x, targetY, stepMoveSpeed, info, listener);
				break;
			}
			// 移動せずにページ移動を通知する
			if (listener != null) {
				info.isPageMove = true;
				info.x = camera.posX;
				info.y = camera.posY - centers[centers.length - 1].y;
				listener.onCameraMoveEnd(info);
			}
			break;
		}
		case 4: {
			info.isPageMove = true;
			if (step4Mode == 0) {
				info.x = stepNextCell.x;
				info.y = camera.posY;
				// In N order the next page is slot 2, reached sideways; the direction depends on
				// binding.
				float targetX = step4Centers[2].x + info.x;
				if (binding == -1 && targetX > camera.posX) {
					moveCameraPos(targetX, info.y, stepMoveSpeed, info, listener);
					break;
				}
				if (binding == 1 && targetX < camera.posX) {
					moveCameraPos(targetX, info.y, stepMoveSpeed, info, listener);
					break;
				}
				if (listener != null) {
					info.isPageMove = true;
					info.x = camera.posX - step4Centers[2].x;
					info.y = camera.posY;
					listener.onCameraMoveEnd(info);
				}
				break;
			}
			info.x = camera.posX;
			info.y = stepNextCell.y;
			float targetY = step4Centers[2].y + info.y;
			if (targetY > camera.posY) {
				moveCameraPos(info.x, targetY, stepMoveSpeed, info, listener);
				break;
			}
			if (listener != null) {
				info.isPageMove = true;
				info.x = camera.posX;
				info.y = camera.posY - step4Centers[2].y;
				listener.onCameraMoveEnd(info);
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * True only when the position maps to step 0 and also equals that stop exactly, so a camera
	 * still moving or dragged between stops gives false. Layouts without stops return true.
	 */
	public boolean isAtFirstStepPosition(float x, float y) {
		boolean ret = true;
		int nid = getStepIndex(x, y);
		switch(layoutMode) {
		case 2:
			if (AppConfig.debugLog) Log.d(TAG, "step2Cell.pos("+step2Cells[0].x+", "+step2Cells[0].y+") pos("+x+", "+y+")");
			ret = nid == 0 && step2Cells[nid].equals(x, y);
			break;
		case 3:
			if (AppConfig.debugLog) Log.d(TAG, "step3Cell.pos("+step3Cells[0].x+", "+step3Cells[0].y+") pos("+x+", "+y+")");
			ret = nid == 0 && step3Cells[nid].equals(x, y);
			break;
		case 4:
			if (AppConfig.debugLog) Log.d(TAG, "step4Cell.pos("+step4Cells[0].x+", "+step4Cells[0].y+") pos("+x+", "+y+")");
			ret = nid == 0 && step4Cells[nid].equals(x, y);
			break;
		default:
			break;
		}
		return ret;
	}

	// 指定ページ以降のページを削除する
	public void removePageNext(int page) {
		if (AppConfig.debugLog) Log.d(TAG, "removePageNext("+page+")");
		synchronized (pageImages) {
			ArrayList pageList = new ArrayList(pageImages.keySet());
			Collections.sort(pageList);
			if (AppConfig.debugLog) Log.d(TAG, "pageList"+pageList);
			int index;
			// 指定ページ以上になる最初の位置を探す
			for (index = 0; index < pageList.size() && ((Integer) pageList.get(index)).intValue() < page; index++) {}
			if (AppConfig.debugLog) Log.d(TAG, "index["+index+"]");
			if (index < pageList.size()) {
				synchronized (recycle) {
					for (; index < pageList.size(); index++) {
						recycle.add(pageImages.remove(pageList.get(index)));
					}
				}
			}
		}
	}

	public void addFinishStampImage(int id, int w, int h, Bitmap src) {
		if (AppConfig.debugLog) Log.d(TAG, "addFinishStampImage("+id+", "+w+", "+h+", "+src+")");
		if (imageFinish != null) {
			if (imageFinish.page == id) return;
			imageFinish.page = id;
		} else {
			// 縦の1/6サイズになるように調整する
			imageFinish = new PageImage(this, id, w, h, screenHeight / 6.0f / h);
			imageFinish.setImage(src, false);
		}
		makeDrawList();
	}

	public void prevStep(CameraMoveInfo info, CameraMoveListener listener) {
		if (AppConfig.debugLog) Log.d(TAG, "prevStep("+info+", "+listener+")");
		// Single and spread layouts have no stops, so a step is a whole page.
		if (layoutMode <= 1) {
			prevPage(info, listener);
		} else {
			moveStep(-1, info, listener);
		}
	}

	public boolean hasFirstGuideImage() {
		return imageFirstPage != null;
	}

	/**
	 * True when x equals the clamped left edge exactly, the value the camera is pinned to when it
	 * hits the limit. Only layouts 0, 1 and N order move sideways between pages.
	 */
	public boolean isLeftLimit(float x) {
		boolean ret = false;
		switch(layoutMode) {
		case 0:
		case 1:
			ret = x == camera.clampBounds.left;
			break;
		case 4:
			if (step4Mode == 0) {
				ret = x == camera.clampBounds.left;
			}
			break;
		default:
			break;
		}
		return ret;
	}

	/**
	 * Counterpart of isAtFirstStepPosition for the last stop of the layout.
	 */
	public boolean isAtLastStepPosition(float x, float y) {
		boolean ret = true;
		int nid = getStepIndex(x, y);
		switch(layoutMode) {
		case 2:
			if (AppConfig.debugLog) Log.d(TAG, "step2Cell.pos("+step2Cells[1].x+", "+step2Cells[1].y+") pos("+x+", "+y+")");
			ret = nid == step2Cells.length - 1 && step2Cells[nid].equals(x, y);
			break;
		case 3:
			if (AppConfig.debugLog) Log.d(TAG, "step3Cell.pos("+step3Cells[2].x+", "+step3Cells[2].y+") pos("+x+", "+y+")");
			ret = nid == step3Cells.length - 1 && step3Cells[nid].equals(x, y);
			break;
		case 4:
			if (AppConfig.debugLog) Log.d(TAG, "step4Cell.pos("+step4Cells[3].x+", "+step4Cells[3].y+") pos("+x+", "+y+")");
			ret = nid == step4Cells.length - 1 && step4Cells[nid].equals(x, y);
			break;
		default:
			break;
		}
		return ret;
	}

	public void removeBookmarkImage() {
		if (AppConfig.debugLog) Log.d(TAG, "removeBookmarkImage()");
		if (imageBookmark != null) {
			synchronized (recycle) {
				recycle.add(imageBookmark);
			}
			imageBookmark = null;
			makeDrawList();
		}
	}

	public void setBinding(int bind) {
		if (AppConfig.debugLog) Log.d(TAG, "setBinding("+bind+")");
		// Changing binding affects screen centers, the step4 quadrant table, page positions and
		// the draw list; setStep4 re-runs the last three.
		binding = bind;
		calcScreenPosition();
		setStep4(step4Mode);
	}

	public void nextStep(CameraMoveInfo info, CameraMoveListener listener) {
		if (AppConfig.debugLog) Log.d(TAG, "nextStep("+info+", "+listener+")");
		if (layoutMode <= 1) {
			nextPage(info, listener);
		} else {
			moveStep(1, info, listener);
		}
	}

	/**
	 * Counterpart of isLeftLimit, comparing exactly with the clamped right edge.
	 */
	public boolean isRightLimit(float x) {
		boolean ret = false;
		switch(layoutMode) {
		case 0:
		case 1:
			ret = x == camera.clampBounds.right;
			break;
		case 4:
			if (step4Mode == 0) {
				ret = x == camera.clampBounds.right;
			}
			break;
		default:
			break;
		}
		return ret;
	}

	public void removeFinishStampImage() {
		if (AppConfig.debugLog) Log.d(TAG, "removeFinishStampImage()");
		if (imageFinish != null) {
			synchronized (recycle) {
				recycle.add(imageFinish);
			}
			imageFinish = null;
			makeDrawList();
		}
	}

	public void setStep4(int mode) {
		if (AppConfig.debugLog) Log.d(TAG, "setStep4("+mode+")");
		step4Mode = mode;
		// カメラ領域からステップ番号への変換表を作る
		if (binding == -1) {
			if (mode == 0) {
				step4Order = new int[]{0, 2, 1, 3};
			} else {
				step4Order = new int[]{0, 1, 2, 3};
			}
		} else if (mode == 0) {
			step4Order = new int[]{2, 0, 3, 1};
		} else {
			step4Order = new int[]{1, 0, 3, 2};
		}
		calcPagePosition();
		makeDrawList();
	}

	/**
	 * Only layouts that leave the page vertically (2, 3 and Z order) report a bottom limit.
	 */
	public boolean isBottomLimit(float y) {
		boolean ret = false;
		switch(layoutMode) {
		case 2:
		case 3:
			ret = y == camera.clampBounds.bottom;
			break;
		case 4:
			if (step4Mode != 0) {
				ret = y == camera.clampBounds.bottom;
			}
			break;
		default:
			break;
		}
		return ret;
	}

	public void setCurrentPage(int id) {
		// Changes the page while keeping the camera position and zoom offset.
		setCurrentPage(id, camera.posX, camera.posY, camera.zoomOffset);
	}

	public boolean isCameraMoving() {
		return cameraMove != null;
	}

	public boolean isCameraZooming() {
		return zoomAnim != null;
	}

	public PointF getCameraPos() {
		// Returns a new point, so changing it does not move the camera.
		return new PointF(camera.posX, camera.posY);
	}

	public float getCameraRate() {
		synchronized (camera) {
			// Base zoom plus user offset, read under the camera lock so the two values belong
			// together.
			return camera.zoom + camera.zoomOffset;
		}
	}

	/**
	 * Stops the move where it is, without calling its listener.
	 */
	public void cancelCameraMove() {
		if (cameraMove != null) {
			onCameraMoveListener = null;
			moveInfo = null;
			cameraMove = null;
		}
	}

	public void cancelCameraZoom() {
		if (zoomAnim != null) {
			zoomAnim = null;
		}
	}

	// カメラを現在のページの範囲内に戻す
	public void fitCurrent() {
		if (AppConfig.debugLog) Log.d(TAG, "fitCurrent()");
		// Clamps to currentBounds, the current page only, not pageBounds, and animates back at
		// step speed without info or listener. If a move is already running, moveCameraPos ignores
		// this call.
		float x = camera.posX;
		float y = camera.posY;
		if (camera.posX < camera.currentBounds.left) {
			x = camera.currentBounds.left;
		} else if (camera.posX > camera.currentBounds.right) {
			x = camera.currentBounds.right;
		}
		if (camera.posY < camera.currentBounds.top) {
			y = camera.currentBounds.top;
		} else if (camera.posY > camera.currentBounds.bottom) {
			y = camera.currentBounds.bottom;
		}
		if (AppConfig.debugLog) Log.d(TAG, "pos("+camera.posX+", "+camera.posY+") -> ("+x+", "+y+")");
		if (x != camera.posX || y != camera.posY) {
			moveCameraPos(x, y, stepMoveSpeed, null, null);
		}
	}

	/**
	 * currentBounds limit the camera center so the view stays on the current page; these checks
	 * show the camera has been dragged outside them.
	 */
	public boolean isBeyondCurrentLeft() {
		return camera.posX < camera.currentBounds.left;
	}

	public boolean isBeyondCurrentRight() {
		return camera.posX > camera.currentBounds.right;
	}

	public boolean isBeyondCurrentTop() {
		return camera.posY < camera.currentBounds.top;
	}

	public boolean isBeyondCurrentBottom() {
		return camera.posY > camera.currentBounds.bottom;
	}

	/**
	 * fullBounds are the frame edges themselves, so these checks test the camera center against
	 * the frame rather than against its allowed range.
	 */
	public boolean isBeyondFrameLeft() {
		return camera.posX < camera.fullBounds.left;
	}

	public boolean isBeyondFrameRight() {
		return camera.posX > camera.fullBounds.right;
	}

	public boolean isBeyondFrameTop() {
		return camera.posY < camera.fullBounds.top;
	}

	public boolean isBeyondFrameBottom() {
		return camera.posY > camera.fullBounds.bottom;
	}

	public boolean isCameraAtLeftLimit() {
		return isLeftLimit(camera.posX);
	}

	public boolean isCameraAtRightLimit() {
		return isRightLimit(camera.posX);
	}

	public boolean isCameraAtBottomLimit() {
		return isBottomLimit(camera.posY);
	}

	public boolean getLeftEnd() {
		return leftEnd;
	}

	public boolean getRightEnd() {
		return rightEnd;
	}

	public boolean getTopEnd() {
		return topEnd;
	}
}
