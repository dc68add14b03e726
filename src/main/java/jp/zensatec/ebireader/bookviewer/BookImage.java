/*
 * Holds one decoded page, its bitmap and its jump rectangles, for a BookViewActivity, loading it
 * from an EBook when asked and handing it to a BookImageRenderer. setBook must come first, since
 * its page counts set the valid range. readPage then decodes a base page or an add page, converts
 * it for GL, stores pageIndex, jumpTable and bitmap together under this object's lock, and reports
 * to the listener. Read errors are not reported directly: they are posted through the Handler as
 * ReadErrorRequest or ImpossibleReadTask. releaseImage and reset drop the cached page, and
 * findJumpPage maps a touch point to a target page.
 */
package jp.zensatec.ebireader.bookviewer;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.book.EBook;
import jp.zensatec.ebireader.book.EBookJump;

public class BookImage {
	public BookImage prev;
	public BookImage next;

	public int id = 0;
	/**
	 * Package-private so ReadErrorRequest can reach it; while null, no finished or error callbacks
	 * are made.
	 */
	PageReadListener listener = null;

	private BookViewActivity activity;

	private EBook book;
	private boolean stitched = false;
	private int basePageCount = 0;
	private int addPageCount = 0;
	/**
	 * When true, base pages are fetched through ebiDownload.requestPage before decoding; otherwise
	 * readPartialPage is used, and only if the book itself reports partial.
	 */
	private boolean partial = false;

	/**
	 * 設定中のページインデックス（0～）
	 */
	private int pageIndex = -1;

	/**
	 * ページジャンプテーブル
	 */
	private EBookJump[] jumpTable = null;

	/**
	 * ページ描画用のBitmap
	 */
	private Bitmap bitmap = null;

	/**
	 * 表示位置情報
	 */
	private BookImageRenderer renderer = null;

	/**
	 * リクエストされたページインデックス（0～）
	 */
	private int requestPage = -1;

	/**
	 * A Handler made with no arguments is bound to the looper of the thread that constructed this
	 * BookImage, so posted error tasks run there.
	 */
	private Handler handler = new Handler();

	public BookImage(BookViewActivity activity, BookImageView listener, BookImageRenderer r) {
		
		this.activity = activity;
		this.listener = listener;
		renderer = r;
	}

	private void postImpossible(int page) {
	
		handler.post(new ImpossibleReadTask(this, page));
	}

	private void postReadError(int page, boolean recoverable) {
	
		handler.post(new ReadErrorRequest(this, page, recoverable));
	}

	/**
	 * 設定中のページインデックス（0～）を返します。
	 * @return 設定中のページインデックス
	 */
	public int getPageIndex() {
	
		return pageIndex;
	}

	/**
	 * タッチ座標からジャンプ先ページを取得します。
	 * @param x タッチ座標X
	 * @param y タッチ座標Y
	 * @return ジャンプ先のページインデックス（ジャンプしない場合は-1）
	 */
	public int findJumpPage(int x, int y) {
	
		if (AppConfig.verboseReader) {
			android.util.Log.d("BookImage", "checkPageJump: "+x+" "+y+" "+pageIndex+" "+(jumpTable == null ? 0 : jumpTable.length));
		}
		int ret = -1;
		// After releaseImage both fields are null, so this returns -1. Rectangle edges are
		// inclusive and the first matching entry in table order wins; with left 10, right 50, top
		// 0 and bottom 20, the point (50, 20) still hits.
		if (bitmap != null && jumpTable != null) {
			// Converts screen coordinates into coordinates of the image for pageIndex; null means
			// the point lies outside it, and the result stays -1.
			PointF pf = renderer.getPointInImage(pageIndex, x, y);
			if (pf != null) {
				if (AppConfig.debugLog) android.util.Log.d("BookImage", "point("+pf.x+", "+pf.y+")");
				for (int i = 0; i < jumpTable.length; i++) {
					if (AppConfig.verboseReader) {
						android.util.Log.d("BookImage", "check: "+jumpTable[i]);
					}
					int t = jumpTable[i].top;
					int l = jumpTable[i].left;
					int b = jumpTable[i].bottom;
					int r = jumpTable[i].right;
					int p = jumpTable[i].page;
					if (l <= pf.x && pf.x <= r && t <= pf.y && pf.y <= b) {
						ret = p;
						break;
					}
				}
			}
		} // if
		return ret;
	}

	public void setRequestPage(int newRequestPage) {
	
		// Only a changed value counts, and the cached image is dropped only for an in-range page;
		// -1 is recorded without releasing. releaseImage sets requestPage to -1, which the next
		// line overwrites.
		if (requestPage != newRequestPage) {
			if (0 <= newRequestPage && newRequestPage < basePageCount + addPageCount) {
				releaseImage();
			}
			requestPage = newRequestPage;
		}
	}

	public void readPage(int page, boolean notify) {
	
		// Cache hit: the page already held is re-reported to the listener without being decoded
		// again.
		if (pageIndex == page) {
			if (listener != null) {
				listener.onReadFinished(this, pageIndex, notify);
			}
			return;
		}

		long t0 = System.currentTimeMillis();

		if (AppConfig.verboseReader) {
			android.util.Log.d("BookImage", "readPage: "+page+" id="+id+" "+pageIndex);
		}

		// An out-of-range page skips loading and falls through to the listener, which then gets
		// the current pageIndex.
		if (0 <= page && page < basePageCount + addPageCount) {
			// The download check covers only base pages, and only while the download service is
			// bound.
			if (page < basePageCount && (partial || (book != null && book.isPartial())) && activity.ebiDownload != null) {
				/*
				 * 部分DL情報を参照する
				 */
				try {
					int status = 0;
					// Up to three attempts, stopping early on success or once the service
					// connection has cleared ebiDownload.
					for (int retry = 0; retry < 3 && activity.ebiDownload != null; retry++) {
						if (partial) {
							status = activity.ebiDownload.requestPage(page);
						} else {
							status = activity.ebiDownload.readPartialPage(page);
						}
						if (AppConfig.verboseReader) {
							android.util.Log.d("BookImage", "readPartialPage: "+status+" "+retry);
						}
						if (status >= 0) break;
					}
					// Still negative after the retries: reported as recoverable.
					if (status < 0) {
						postReadError(page, true);
						return;
					}
				} catch (Exception e) {
					if (AppConfig.debugLog) e.printStackTrace();
					postReadError(page, true);
					return;
				}
			} // if

			try {
				Bitmap bmp = null;
				EBookJump[] jumps = null;
				// Indices past the base pages map to add pages; with basePageCount 10, page 12
				// reads add page 2.
				if (page < basePageCount) {
					try {
						if (book != null) {
							bmp = book.getPageImage(page, 1);
							if (AppConfig.verboseReader) {
								if (bmp != null) {
									int[] sizes = book.getPageSize(page);
									android.util.Log.d("BookImage", "getPageImage: "+bmp.getWidth()+" "+bmp.getHeight()+
											" getImageSize: "+sizes[0]+" "+sizes[1]);
								}
							}
						} else {
							return;
						}
					}
					catch (OutOfMemoryError e) {
						throw e;
					}
					finally {
						// A null bitmap triggers one garbage collection and a second decode; if
						// that is null too, the page is posted as impossible rather than as a read
						// error.
						if (bmp == null) {
							System.gc();
							if (book != null) {
								bmp = book.getPageImage(page, 1);
								if (bmp == null) {
									if (AppConfig.debugLog) {
										android.util.Log.d("BookImage", "ERROR getPageImage:"+page);
									}
									postImpossible(page);
									return;
								}
							} else {
								return;
							}
						}
					}
					jumps = book.getJumps(page);
				} else if (addPageCount > 0 && page < basePageCount + addPageCount) {
					int addPage = page - basePageCount;
					if (book != null) {
						bmp = book.getAddPage(addPage, 1);
						jumps = book.getAddJump(addPage);
					} else {
						return;
					}
				}
				// Returns with no listener call when book is null.
				if (book == null) {
					return;
				}
				// A null add page is a non-recoverable read error.
				if (bmp == null) {

					postReadError(page, false);
					return;
				}

				// The same lock as releaseImage, so pageIndex, jumpTable and bitmap change
				// together; the source bitmap is recycled and only the converted result is kept.
				synchronized (this) {
					/*
					 * ページ画像をキャッシュに登録
					 */
					this.pageIndex = page;
					this.jumpTable = jumps;
					bitmap = BookImageRenderer.createBitmapForGL(bmp);
					/*
					 * Bitmapを解放する
					 */
					bmp.recycle();
				}

				// The renderer gets the new image outside the lock.
				renderer.setPageImage(pageIndex, bitmap);

				if (AppConfig.verboseReader) {
					android.util.Log.d("BookImage", "readPage: "+(System.currentTimeMillis()-t0)+" ms");
				}
			}
			catch (Exception e) {
				if (AppConfig.debugLog) {
					e.printStackTrace();
				}

				// Any other failure is non-recoverable, and onReadFinished is not called.
				postReadError(page, false);
				return; // error
			}

		}

		// Reached after a successful load or for an out-of-range page; it reports pageIndex, which
		// can differ from the page asked for.
		if (listener != null) {
			listener.onReadFinished(this, pageIndex, notify);
		}
	}

	/**
	 * Must precede readPage; basePage plus addPage bounds the valid range, which starts at 0.
	 */
	public void setBook(EBook book, int basePage, int addPage, boolean isPartial, boolean isStitched) {
	
		this.book = book;
		this.basePageCount = basePage;
		this.addPageCount = addPage;
		this.partial = isPartial;
		this.stitched = isStitched;
	}

	/**
	 * リクエストされたページインデックス（0～）を取得します。
	 * @return リクエストされたページインデックス
	 */
	public int getRequestPage() {
	
		return requestPage;
	}

	/**
	 * Drops any pending request by matching it to the loaded page, or -1 if none is loaded.
	 */
	public void resetRequestPage() {
	
		if (AppConfig.debugLog) {
			android.util.Log.e("BookImage", "resetRequestPage()");
		}
		requestPage = pageIndex;
	}

	/**
	 * Bitmapを取得します。
	 * @return Bitmap
	 */
	public Bitmap getBitmap() {
	
		return bitmap;
	}

	/**
	 * The renderer is reset using the old pageIndex before the fields are cleared; the bitmap is
	 * only dropped here, not recycled.
	 */
	public void releaseImage() {
	
		renderer.resetPageImage(pageIndex);
		synchronized (this) {
			bitmap = null;
			pageIndex = -1;
			jumpTable = null;
			requestPage = -1;
		}
	}

	/**
	 * With the book and counts cleared, every later readPage falls outside the range until setBook
	 * runs again.
	 */
	public void reset() {
		
		releaseImage();
		book = null;
		basePageCount = 0;
		addPageCount = 0;
	}

} // BookImage
