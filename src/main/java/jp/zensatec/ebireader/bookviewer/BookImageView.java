/*
 * Displays the pages of an EBook on an OpenGL surface and turns taps, drags, flings and pinches
 * into page moves, scroll steps and zoom changes. Page images live in a ring of BookImage slots
 * linked through prev and next. To navigate, the code picks a target page with getPageOffset or
 * getDispPage, walks the ring the same number of slots, queues reads on readQueue for a
 * ReadPageThread, and hands a CameraMoveInfo to BookImageRenderer to animate. Orientation 10 with
 * landscape zoom mode 0 shows two pages side by side, which changes page parity, step sizes and
 * slot use throughout. startReading needs the slots built by initView, and onSurfaceChanged
 * rebuilds the layout whenever the surface size changes; zoom state is loaded in initView and
 * saved in onPause.
 */
package jp.zensatec.ebireader.bookviewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import id.brivavel.ebireader.R;
import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.book.EBook;
import jp.zensatec.ebireader.prefs.AppPreferences;
import jp.zensatec.ebireader.reader.PageGestureCallback;
import jp.zensatec.ebireader.reader.PageGestureHandler;

/**
 * Serves as its own GL renderer by delegating to a BookImageRenderer, receives read results from
 * the slots through PageReadListener, and receives gestures from PageGestureHandler through
 * PageGestureCallback.
 */
public class BookImageView extends GLSurfaceView implements GLSurfaceView.Renderer, PageReadListener, PageGestureCallback {

	// pending page read requests, consumed by the reader thread
	List<ReadItem> readQueue;

	private EBook ebook;
	
	/**
	 * Set only when the context is a BookViewActivity; most navigation, overlay and decoration
	 * methods dereference it.
	 */
	BookViewActivity activity;

	/**
	 * A value of 1 makes zoom mode 4 settle drags horizontally in handleScrollEnd and passes 0 to
	 * renderer.setStep4; any other value settles vertically and passes 1.
	 */
	private int flowMode = 0;
	/**
	 * True when the book file lies under an assets preinstall folder, which suppresses the
	 * next-page hint.
	 */
	private boolean preinstall = false;
	/**
	 * True when the book's stitch string starts with 'L'. It flips which tap side, drag edge and
	 * fling direction move forward, and which half of a spread holds each page.
	 */
	private boolean leftBinding = false;

	/**
	 * Number of main pages, indexes 0 to pageCount - 1.
	 */
	private int pageCount = 0;
	
	/**
	 * Extra pages follow the main pages at indexes pageCount to pageCount + extraPages - 1 and
	 * form a separate range: offsets, page lists and clamps never cross from one range into the
	 * other.
	 */
	int extraPages = 0;
	
	/**
	 * Stays -1 until a book is shown, and onTouchEvent ignores touches while it is negative. In
	 * spread mode getDispPage keeps it at the first page of its range or at an odd offset from
	 * that page.
	 */
	int currentPage = -1;
	
	private String userId;

	// 0: portrait, 10: landscape
	public int orientation = (-1);

	/**
	 * Portrait uses zoom modes 0 and 4, landscape uses 0, 2 and 3; both are reloaded from
	 * preferences in initView and saved in onPause.
	 */
	private int portraitZoomMode = 0;
	private int landscapeZoomMode = 3;

	/**
	 * One zoom rate per orientation and mode pair, read and written only for the current pair
	 * through getCurrentZoomRate and setCurrentZoomRate. onScale keeps the rates within 0 to 3.
	 */
	private double portraitNormalRate = 0;
	private double portraitZoom4Rate = 0;
	private double landscapeNormalRate = 0;
	private double landscapeZoom2Rate = 0;
	private double landscapeZoom3Rate = 0;
	
	/**
	 * Set once the next-page hint has been removed, so showNextPageHint shows it no more;
	 * persisted in onPause.
	 */
	private boolean hide2ndPageMessage = false;

	/**
	 * Surface size from onSurfaceChanged, used for tap halves and the identification text size.
	 */
	private int viewWidth = 0;
	private int viewHeight = 0;

	/**
	 * Built once by updateIdentification; while it is non-null, later calls return at once.
	 */
	private Bitmap identificationBitmap;
	private Bitmap bookmarkBitmap;
	private int bookmarkWidth;
	private int bookmarkHeight;
	/**
	 * Resource id of the decoded bookmarkBitmap. Because it starts at 0, the first updateBookmark
	 * call that has a bookmark decodes the image.
	 */
	private int bookmarkResId;
	
	/**
	 * Last main page, set in startReading; the identification and finish stamp images are attached
	 * to it.
	 */
	private int finishStampPage;
	
	/**
	 * Slot holding currentPage. When a spread shows two pages, the second page is in
	 * currentImage.next.
	 */
	BookImage currentImage = null;

	/**
	 * Ring of page slots whose length comes from preferences, with a floor of 3. setupBookImages
	 * and decBookImage relink the slots after any change.
	 */
	private BookImage[] bookImages = null;

	/**
	 * Set by onScroll and cleared by onDown; on ACTION_UP with the gesture unhandled, it makes
	 * onTouchEvent call handleScrollEnd.
	 */
	private boolean scrolled = false;

	/**
	 * Read from preferences in onSurfaceChanged. When true, taps act in onSingleTapConfirmed and a
	 * double tap can change zoom mode; when false, taps act at once in onSingleTapUp and a double
	 * tap only resets the zoom.
	 */
	boolean tapModeChange = true;

	boolean needsReset = false;

	/**
	 * Set by both surface callbacks; moveStep does nothing until it is true.
	 */
	boolean surfaceReady = false;

	/**
	 * While null, requestReadPage queues nothing. endReading and postReadError null it before
	 * interrupting the thread, so no new request is accepted meanwhile.
	 */
	Thread readerThread = null;

	/**
	 * Created in initView and used by every drawing, camera and page-layout call.
	 */
	BookImageRenderer renderer = null;
	
	private CameraMoveListener moveCallback = null;
	
	/**
	 * Read-ahead counts derived from the slot count by calcReadPageParam. preloadMin is the
	 * smallest window: 1 for single pages and 2 for spreads.
	 */
	private int prevMaxPreload = 1;
	private int nextMaxPreload = 1;
	private int preloadMin = 1;
	/**
	 * When set, movePage and moveStep read pages around the target before starting the camera
	 * move.
	 */
	boolean preloadPrev = false;
	boolean preloadNext = false;

	/**
	 * When true, the read methods block, polling, until their current-page requests have left the
	 * queue.
	 */
	private boolean waitOnRead = false;

	
	/**
	 * Main page that was current when jumpToPage moved into the extra pages.
	 */
	int returnPage = -1;
	

	private PageGestureHandler touchHandler;
	
	/**
	 * initView builds the renderer, queue and slots and installs this object as the GL renderer.
	 */
	public BookImageView(Context context) {
		super(context);
		initView();
	}


	/**
	 * Moves page by pages steps and keeps it in range. The range is the main pages [0, pageCount),
	 * or the extra pages [pageCount, pageCount + extraPages) when page already lies among them.
	 * pages == 0 only normalizes the page through getDispPage.
	 */
	private int getPageOffset(int page, int pages) {
		if (AppConfig.debugLog) Log.d("BookImageView", "getDispPage(" + page + ", " + pages + ")");
		if (ebook == null) {
			return page;
		}
		// A zero step only normalizes the page, so hidden pages and spread parity are handled as
		// getDispPage handles them.
		if (pages == 0) {
			page = getDispPage(page);
			
		} else {

			int firstPage = 0;
			int lastPage = pageCount;

			if (extraPages > 0 && page >= pageCount) {
				firstPage = pageCount;
				lastPage = pageCount + extraPages;
			}

			// In spread mode the step is added at once and the result clamped, then moved back one
			// page when its offset from firstPage is even. Example: pageCount 10, page 1, pages 2
			// gives 3. Page 1 with pages -2 gives -1, clamped to 0; 0 is even, so it becomes -1,
			// and the final clamp returns 0.
			if (orientation == 10 && landscapeZoomMode == 0) {
				page += pages;

				if (page < firstPage) {
					page = firstPage;
				}
				else if (page >= lastPage) {
					page = lastPage - 1;
				}

				if (((page - firstPage) & 1) == 0) {
					page--;
				}
				
			} else {

				// In single mode each unit step keeps moving while ebook.isHidePage reports the
				// page hidden, so hidden pages cost no step. The result may overshoot and is
				// clamped afterwards.
				if (pages < 0) {
					while (++pages <= 0) {
						do {
							page--;
						} while(ebook.isHidePage(page));
					}
				}
				else {
					while (--pages >= 0) {
						do {
							page++;
						} while(ebook.isHidePage(page));
					}
				}
			}

			// Final clamp into the range chosen from the starting page.
			if (page < firstPage) {
				page = firstPage;
			}
			else if (page >= lastPage) {
				page = lastPage - 1;
			}
			if (AppConfig.debugLog) Log.d("BookImageView", "page[" + page + "]");
		}
		return page;
	}


	
	/**
	 * Walks pages and slots backward together, starting at image. A slot that already holds its
	 * page only has its bitmap passed to the renderer again; any other slot gets a read request.
	 * Hidden pages are skipped without moving to another slot. Stops when the slots or count run
	 * out and returns the number of requests made.
	 */
	private int requestReadPagePrev(BookImage image, List<Integer> pages, int count) {
		if (AppConfig.debugLog) Log.d("BookImageView", "requestReadPagePrev(" + image.getPageIndex() + ", " + pages + ")");
		int ret = 0;
		if (ebook == null) {
			return ret;
		}

		for (Integer page : pages) {
			if (image == null || count <= 0) {
				break;
			}
			if (AppConfig.debugLog) Log.d("BookImageView", "image.page[" + image.getPageIndex() + "].request[" + image.getRequestPage() + "] page[" + page + "]");
			
			if (ebook.isHidePage(page)) {
				continue;
			}
			
			// getPageIndex is the page the slot holds. Only queued reads count against count,
			// although requestReadPage may still drop one whose slot already asked for that page.
			if (page == image.getPageIndex()) {
				renderer.setPageImage(page, image.getBitmap());
			}
			else {
				if (AppConfig.debugLog) Log.d("BookImageView", "request ?");
				requestReadPage(image, page, false);
				count--;
				ret++;
			}
			image = image.prev;
		}
		return ret;
	}


	/**
	 * Same as requestReadPagePrev but walks forward through next, so pages must be in ascending
	 * order for each page to reach the slot after the previous one.
	 */
	private int requestNextPages(BookImage image, List<Integer> pages, int count) {
		if (AppConfig.debugLog) Log.d("BookImageView", "requestReadPageNext(" + image.getPageIndex() + ", " + pages + ")");
		int ret = 0;
		if (ebook == null) {
			return ret;
		}

		for (Integer page : pages) {
			if (image == null || count <= 0) {
				break;
			}
			if (AppConfig.debugLog) Log.d("BookImageView", "image.page[" + image.getPageIndex() + "].request[" + image.getRequestPage() + "] page[" + page + "]");

			if (ebook.isHidePage(page)) {
				continue;
			}
			
			if (page == image.getPageIndex()) {
				renderer.setPageImage(page, image.getBitmap());
			}
			else {
				if (AppConfig.debugLog) Log.d("BookImageView", "request ?");
				requestReadPage(image, page, false);
				count--;
				ret++;
			}
			image = image.next;
		}
		return ret;
	}
	

	/**
	 * Prepares the slots around a backward move. It builds the current, previous and following
	 * page lists and registers the current and previous ones with the renderer. It then queues
	 * reads for them, drops renderer entries outside the window and returns the number of reads
	 * queued.
	 */
	int readPagePrev(BookImage image, int currentPage) {
		int ret = 0;
		if (AppConfig.debugLog) Log.d("BookImageView", "readPagePrev(" + image + ", " + currentPage + ")");
		if (ebook == null) {
			return ret;
		}

		// The debug dump walks the ring once, which relies on setupBookImages having closed it.
		if (AppConfig.debugLog) {
			BookImage img = image;
			do {
				Log.d("BookImageView", "image.page[" + img.getPageIndex() + "].request[" + img.getRequestPage() + "]");
				img = img.next;
			} while (img != image);
			synchronized (readQueue) {
				Log.d("BookImageView", "mReadQueue.size[" + readQueue.size() + "]");
			}
		}

		// A spread shows two pages only when a later page exists in the same range. Example:
		// pageCount 10, currentPage 9 gives a single page, because 10 is not below 10.
		boolean doublePage = (orientation == 10 && landscapeZoomMode == 0);
		boolean isTwoPageDisplay;
		if (currentPage < pageCount) {
			isTwoPageDisplay = doublePage & (currentPage + 1) < pageCount;
		} else {
			isTwoPageDisplay = doublePage & (currentPage + 1) < (pageCount + extraPages);
		}
		// Window sizes never drop below preloadMin, and in a spread the partner page already
		// covers one forward slot. Example: nextMaxPreload 3 in a spread gives next2 2.
		int prev2 = Math.max(prevMaxPreload, preloadMin);
		int next2 = (isTwoPageDisplay)? nextMaxPreload - 1: nextMaxPreload;
		next2 = Math.max(next2, preloadMin);

		int requestPage = getDispPage(currentPage);
		List<Integer> curPages = new ArrayList<Integer>();
		// Descending order, because requestReadPagePrev walks backward from image.next: image.next
		// gets requestPage + 1 and image gets requestPage.
		if (isTwoPageDisplay) {
			curPages.add(new Integer(requestPage + 1));
		}
		curPages.add(new Integer(requestPage));
		// Previous pages come nearest first to match the backward walk from image.prev; the
		// following pages are computed only to bound removePages.
		List<Integer> prevPages = getDispPageList(requestPage, -prev2);
		List<Integer> nextPages = getDispPageList((isTwoPageDisplay)? requestPage + 1: requestPage, next2);

		addPages(curPages);
		addPages(prevPages);

		int cur = 0;
		try {
			if (isTwoPageDisplay) {
				cur = requestReadPagePrev(image.next, curPages, curPages.size());
			} else {
				cur = requestReadPagePrev(image, curPages, curPages.size());
			}
			// Reads of earlier pages are capped by prevMaxPreload even when the list is longer.
			ret += requestReadPagePrev(image.prev, prevPages, prevMaxPreload);
		} catch (ReaderException e) {
			if (AppConfig.debugLog) e.printStackTrace();
		}

		// The last element of each list is its farthest page: the previous list is descending, the
		// next list ascending. -1 leaves that side alone.
		removePages(prevPages.size() == 0? -1: prevPages.get(prevPages.size() - 1).intValue(), 
				(nextPages.size() != 0)? nextPages.get(nextPages.size() - 1).intValue(): -1);
		
		// Only the current-page requests are waited for, so preloads may continue in the
		// background.
		if (waitOnRead) {
			waitForQueue(cur);
		}
		ret += cur;
		return ret;
	}

	/**
	 * Forward counterpart of readPagePrev. Current pages go in ascending order from image,
	 * following pages start at the slot after the current ones, and only current and following
	 * pages are registered and read.
	 */
	int readPageNext(BookImage image, int currentPage) {
		int ret = 0;
		if (AppConfig.debugLog) Log.d("BookImageView", "readPageNext(" + image + ", " + currentPage + ")");
		if (ebook == null) {
			return ret;
		}

		if (AppConfig.debugLog) {
			BookImage img = image;
			do {
				Log.d("BookImageView", "image.page[" + img.getPageIndex() + "].request[" + img.getRequestPage() + "]");
				img = img.next;
			} while (img != image);
			synchronized (readQueue) {
				Log.d("BookImageView", "mReadQueue.size[" + readQueue.size() + "]");
			}
		}

		boolean doublePage = (orientation == 10 && landscapeZoomMode == 0);
		boolean isTwoPageDisplay;
		if (currentPage < pageCount) {
			isTwoPageDisplay = doublePage & (currentPage + 1) < pageCount;
		} else {
			isTwoPageDisplay = doublePage & (currentPage + 1) < (pageCount + extraPages);
		}
		int prev2 = Math.max(prevMaxPreload, preloadMin);
		int next2 = (isTwoPageDisplay)? nextMaxPreload - 1: nextMaxPreload;
		next2 = Math.max(next2, preloadMin);

		int requestPage = getDispPage(currentPage);
		List<Integer> curPages = new ArrayList<Integer>();
		curPages.add(new Integer(requestPage));
		if (isTwoPageDisplay) {
			curPages.add(new Integer(requestPage + 1));
		}
		List<Integer> prevPages = getDispPageList(requestPage, -prev2);
		List<Integer> nextPages = getDispPageList((isTwoPageDisplay)? requestPage + 1: requestPage, next2);

		addPages(curPages);
		addPages(nextPages);

		int cur = 0;
		try {
			cur = requestNextPages(image, curPages, curPages.size());
			if (isTwoPageDisplay) {
				// In a spread the pair fills image and image.next, so following pages start two
				// slots on and one read fewer is allowed.
				ret = requestNextPages(image.next.next, nextPages, nextMaxPreload - 1);
			} else {
				ret = requestNextPages(image.next, nextPages, nextMaxPreload);
			}
		} catch (ReaderException e) {
			if (AppConfig.debugLog) e.printStackTrace();
		}

		removePages(prevPages.size() == 0? -1: prevPages.get(prevPages.size() - 1).intValue(), 
				(nextPages.size() != 0)? nextPages.get(nextPages.size() - 1).intValue(): -1);

		if (waitOnRead) {
			waitForQueue(cur);
		}
		ret += cur;
		return ret;
	}

	/**
	 * Reads in both directions around currentPage, for when the ring contents no longer follow the
	 * page, as on a jump, a new book or a display-mode change. The return value sums the previous,
	 * current and following reads.
	 */
	private int readPageFull(BookImage image, int currentPage) {
		int ret = 0;
		if (AppConfig.debugLog) Log.d("BookImageView", "readPageFull(" + image + ", " + currentPage + ")");
		if (ebook == null) {
			return ret;
		}

		if (AppConfig.debugLog) {
			BookImage img = image;
			do {
				Log.d("BookImageView", "image.page[" + img.getPageIndex() + "].request[" + img.getRequestPage() + "]");
				img = img.next;
			} while (img != image);
			synchronized (readQueue) {
				Log.d("BookImageView", "mReadQueue.size[" + readQueue.size() + "]");
			}
		}

		boolean doublePage = (orientation == 10 && landscapeZoomMode == 0);
		boolean isTwoPageDisplay;
		if (currentPage < pageCount) {
			isTwoPageDisplay = doublePage & (currentPage + 1) < pageCount;
		} else {
			isTwoPageDisplay = doublePage & (currentPage + 1) < (pageCount + extraPages);
		}
		int prev2 = Math.max(prevMaxPreload, preloadMin);
		int next2 = (isTwoPageDisplay)? nextMaxPreload - 1: nextMaxPreload;
		next2 = Math.max(next2, preloadMin);

		int requestPage = getDispPage(currentPage);
		List<Integer> curPages = new ArrayList<Integer>();
		curPages.add(new Integer(requestPage));
		if (isTwoPageDisplay) {
			curPages.add(new Integer(requestPage + 1));
		}
		List<Integer> prevPages = getDispPageList(requestPage, -prev2);
		List<Integer> nextPages = getDispPageList((isTwoPageDisplay)? requestPage + 1: requestPage, next2);

		addPages(curPages);
		addPages(prevPages);
		addPages(nextPages);

		int cur = 0;
		int next = 0;
		try {
			cur = requestNextPages(image, curPages, curPages.size());
			if (isTwoPageDisplay) {
				next = requestNextPages(image.next.next, nextPages, nextMaxPreload - 1);
			} else {
				next = requestNextPages(image.next, nextPages, nextMaxPreload);
			}
			// ret holds only the previous reads here; the current and following reads are added at
			// the end.
			ret = requestReadPagePrev(image.prev, prevPages, prevMaxPreload);
		} catch (ReaderException e) {
			if (AppConfig.debugLog) e.printStackTrace();
		}

		removePages(prevPages.size() == 0? -1: prevPages.get(prevPages.size() - 1).intValue(), 
				(nextPages.size() != 0)? nextPages.get(nextPages.size() - 1).intValue(): -1);

		if (waitOnRead) {
			waitForQueue(cur);
		}
		ret += cur + next;
		return ret;
	}

	/**
	 * Lists up to |pages| pages next to page in the given direction, page itself excluded, inside
	 * the range that holds page. The list runs nearest first: ascending going forward, descending
	 * going back, and empty for a zero count.
	 */
	private List<Integer> getDispPageList(int page, int pages) {
		boolean reverse = false;
		if (AppConfig.debugLog) Log.d("BookImageView", "getDispPageList(" + page + ", " + pages + ")");
		List<Integer> list = new ArrayList<Integer>();
		if (ebook == null || pages == 0) {
			return list;
		}

		int firstPage = 0;
		int lastPage = pageCount;
		if (extraPages > 0 && page >= pageCount) {
			firstPage = pageCount;
			lastPage = pageCount + extraPages;
		}
		if (AppConfig.debugLog) Log.d("BookImageView", "min[" + firstPage + "] - max[" + lastPage + "]");

		if (pages < 0) {
			reverse = true;
		}

		// Single mode skips hidden pages and stops at the range end or on a page already listed.
		if (!(orientation == 10 && landscapeZoomMode == 0)) {
			if (reverse) {
				while (++pages <= 0) {
					do {
						page--;
					} while (ebook.isHidePage(page));
					if (page < firstPage || list.contains(new Integer(page))) {
						break;
					}
					list.add(new Integer(page));
				}
			} else {
				while (--pages >= 0) {
					do {
						page++;
					} while (ebook.isHidePage(page));
					if (page >= lastPage || list.contains(new Integer(page))) {
						break;
					}
					list.add(new Integer(page));
				}
			}
		} else if (reverse) {
			while (++pages <= 0 && page > firstPage) {
				list.add(new Integer(--page));
			}
		} else {
			while (--pages >= 0 && page < lastPage - 1) {
				list.add(new Integer(++page));
			}
		}

		Collections.sort(list);
		if (reverse) {
			Collections.reverse(list);
		}
		if (AppConfig.debugLog) Log.d("BookImageView", "list" + list);
		return list;
	}

	/**
	 * Ignored when page is outside [0, pageCount + extraPages - 1], when the slot already asked
	 * for this page, or when no reader thread runs. That last case holds after an error or
	 * endReading until startReading starts a new thread.
	 */
	private void requestReadPage(BookImage image, int page, boolean isPrev) {
		if (AppConfig.verboseReader) Log.d("BookImageView", "requestReadPage: " + page + " " + image.id);
		if (page < 0 || page > pageCount + extraPages - 1 || image.getRequestPage() == page || readerThread == null) {
			return;
		}
		if (AppConfig.debugLog) Log.d("BookImageView", "request !");

		// The lock is held across the search, the add and the notify, so another thread never sees
		// the queue halfway through a replacement.
		synchronized (readQueue) {
			// replace a pending request for the same image
			if (!readQueue.isEmpty()) {
				Iterator<ReadItem> iterator = readQueue.iterator();
				while (iterator.hasNext()) {
					ReadItem readItem = iterator.next();
					if (readItem.bookImage.id == image.id) {
						// The loop ends right after removing through the list, because advancing
						// the iterator after that would throw ConcurrentModificationException.
						// Each slot keeps at most one pending request.
						readQueue.remove(readItem);
						break;
					}
				}
			}
			ReadItem readItem = new ReadItem(image, page, isPrev);
			readQueue.add(readItem);
			// Progress is shown before notifyAll wakes any thread waiting on readQueue.
			notifyActivity(true);
			readQueue.notifyAll();
		}
	}
	
	/**
	 * Polls every 50 ms until the queue has shrunk by requests entries or emptied. Example: with 5
	 * queued and requests 2, the limit is 3, so it returns once 3 or fewer remain. An interrupt is
	 * logged and polling goes on.
	 */
	private void waitForQueue(int requests) {
		int queueLimit;
		synchronized (readQueue) {
			queueLimit = readQueue.size() - requests;
		}
		boolean wait;
		do {
			synchronized (readQueue) {
				wait = (!readQueue.isEmpty() && readQueue.size() > queueLimit);
			}
			if (wait) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					if (AppConfig.debugLog) e.printStackTrace();
				}
			}
		} while (wait);
	}
	
	/**
	 * Returns {target page, source page} when the tap hits a jump target in the shown page,
	 * otherwise {-1, 0}; findJumpPage reports a hit with a non-negative page.
	 */
	private int[] checkPageJump(int x, int y) {
		if (AppConfig.verboseReader) {
			Log.d("BookImageView", "checkPageJump: " + x + " " + y);
		}
		if (currentImage == null) {
			int[] result_data = {-1, 0};
			return result_data;
		}
		BookImage image = currentImage;

		if (orientation == 10 && landscapeZoomMode == 0) {
			boolean isRight = false;
			// At page 0 and pageCount, the first pages of the two ranges, taps always test
			// currentImage. Elsewhere the half holding the later page selects currentImage.next:
			// the right half with left binding, the left half with right binding.
			if ((currentPage != 0 && currentPage != pageCount)) {
				isRight |= leftBinding && x >= viewWidth / 2;
				isRight |= !leftBinding && x < viewWidth / 2;
			}
			if (isRight) {
				image = currentImage.next;
			}
		}
		if ((image.getPageIndex() >= 0)) {
			int chk = image.findJumpPage(x, y);
			if (chk >= 0) {
				int [] result_temp = {chk, image.getPageIndex()};
				return result_temp;
			}
		}
		int[] result_data = {-1, 0};
		return result_data;
	}

	/**
	 * Shows the read progress indicator when a request is queued and hides it when a read
	 * finishes.
	 */
	private void notifyActivity(boolean isReading) {
		if (activity != null) {
			activity.showReadProgress(isReading);
		}
	}

	/**
	 * The error may arise off the UI thread, so the notice is posted to it.
	 */
	private void postError(Exception e) {
		if (activity != null) {
			activity.runOnUiThread(new ReadErrorNotifier(this, e));
		}
	}

	/**
	 * Stops the reader thread first, so requestReadPage ignores further requests until
	 * startReading starts a new thread.
	 */
	private void postReadError(Exception e, boolean isPrev) {

		if (readerThread != null) {
			Thread t = readerThread;
			readerThread = null;
			t.interrupt();
		}

		if (activity != null) {
			activity.runOnUiThread(new ReadErrorWithFlagNotifier(this, e, isPrev));
		}
	}

	/**
	 * Registers each page with the renderer at its page size, with a part that places it in a
	 * spread: 0 outside spread mode, otherwise 1 or 2.
	 */
	private void addPages(List<Integer> pages) {
		if (AppConfig.debugLog) Log.d("BookImageView", "addPages(" + pages + ")");
		boolean doublePage = (orientation == 10
				&& landscapeZoomMode == 0);
		for (Integer page : pages) {
			int part = 0;
			if (doublePage) {
				// Even pages take one side and odd pages the other; pages above pageCount use
				// their offset from pageCount. Example: with left binding, page 4 is even and gets
				// part 2, while page 3 gets part 1. With right binding, page 3 gets part 2.
				boolean isRight = ((page.intValue() & 1) == 0);
				if (page.intValue() > pageCount) {
					isRight = ((page.intValue() - pageCount & 1) == 0);
				}
				if (leftBinding && isRight) {
					part = 2;
				}
				if (!leftBinding && !isRight) {
					part = 2;
				}
				if (part == 0) {
					part = 1;
				}
			}

			int[] size = ebook.getPageSize(page.intValue());
			renderer.addPageImage(page.intValue(), size[0], size[1], part);
		}
	}

	/**
	 * Drops the renderer entry just before leftPage and the one just after rightPage, so only the
	 * window stays registered; -1 skips a side.
	 */
	private void removePages(int leftPage, int rightPage) {
		if (AppConfig.debugLog) Log.d("BookImageView", "removePages(" + leftPage + ", " + rightPage + ")");
		boolean doublePage = (orientation == 10
				&& landscapeZoomMode == 0);
		
		if (leftPage >= 0) {
			int prevPage = leftPage - 1;
			// Single mode finds the neighbour through getPageOffset, skipping hidden pages. At a
			// range start it clamps back to leftPage, so nothing is removed.
			if (!doublePage) {
				prevPage = getPageOffset(leftPage, -1);
			} else {
				// In spread mode the first page of a range has nothing before it, and the page
				// after a range's last page lies outside that range. In both cases the neighbour
				// is set equal to the edge page, so nothing is removed.
				if (leftPage == 0 || leftPage == pageCount) {
					prevPage = leftPage;
				}
			}
			if (AppConfig.debugLog) Log.d("BookImageView", "headPage[" + leftPage + "] prevPage["+ prevPage +"]");
			if (prevPage < leftPage) {
				renderer.removePagePrev(prevPage);
			}
		}

		if (rightPage >= 0) {
			int nextPage = rightPage + 1;
			if (!doublePage) {
				nextPage = getPageOffset(rightPage, 1);
			} else {
				if (nextPage == pageCount || nextPage == pageCount + extraPages) {
					nextPage = rightPage;
				}
			}
			if (AppConfig.debugLog) Log.d("BookImageView", "tailPage[" + rightPage + "] nextPage["+ nextPage +"]");
			if (nextPage > rightPage) {
				renderer.removePageNext(nextPage);
			}
		}
		
	}


	/**
	 * Called before a new book, on pause and on surface change, so no stale read fills a slot
	 * after the layout changes.
	 */
	private void resetParam() {
		if (AppConfig.debugLog) Log.d("BookImageView", "resetParam()");

		scrolled = false;

		synchronized (readQueue) {
			for (ReadItem readItem : readQueue) {
				readItem.cancel();
			}
			readQueue.clear();
		}
		needsReset = false;
	}

	/**
	 * Flips one page, or one pair in spread mode, in the sign of step; flings and drags that leave
	 * the frame use it. Returns true whenever step is non-zero, even if clamping leaves the page
	 * in place.
	 */
	private boolean movePage(int step) {
		if (AppConfig.debugLog) Log.i("BookImageView", "movePage(" + step + ")");
		if (step == 0) {
			return false;
		}

		int direction = (step < 0)? -1: 1;
		int rate = 1;
		boolean doublePage = (orientation == 10
				&& landscapeZoomMode == 0);
		if (doublePage) {
			rate = 2;
		}

		if (AppConfig.debugLog) Log.d("BookImageView", "currentImage.page[" + currentImage.getPageIndex() + "].request["
				+ currentImage.getRequestPage() + "] currentPage[" + currentPage + "]");

		BookImage toImage = currentImage;
		int toPage = getPageOffset(currentPage, rate * direction);
		
		if (doublePage) {
			// Clamping and pair alignment can shorten the move, so the slot walk uses the actual
			// distance. Example: from page 0, a spread step of 2 lands on 1, so toImage moves one
			// slot.
			rate = Math.abs(toPage - currentPage);
		}

		if (direction < 0) {
			// Slots hold consecutive visible pages, so walking the same number of slots reaches
			// the slot for toPage.
			for (int i = 0; i < rate; i++) {
				toImage = toImage.prev;
			}
			if (AppConfig.debugLog) Log.d("BookImageView", "prev toImage.page[" + toImage.getPageIndex()
					+ "].request[" + toImage.getRequestPage() + "] toPage[" + toPage + "]");

			if (preloadPrev) {
				readPagePrev(toImage, toPage);
			}
			CameraMoveInfo cameraParam = new CameraMoveInfo(toImage, toPage, rate, direction);
			renderer.prevPage(cameraParam, moveCallback);

		} else if (direction > 0) {
			for (int i = 0; i < rate; i++) {
				toImage = toImage.next;
			}
			if (AppConfig.debugLog) Log.d("BookImageView", "prev toImage.page[" + toImage.getPageIndex()
					+ "].request[" + toImage.getRequestPage() + "] toPage[" + toPage + "]");

			if (preloadNext) {
				readPageNext(toImage, toPage);
			}
			CameraMoveInfo cameraParam = new CameraMoveInfo(toImage, toPage, rate, direction);
			renderer.nextPage(cameraParam, moveCallback);
		}
		return true;
	}

	/**
	 * Turns a tap (direction 0) or a flip request (any other direction) into a step within or
	 * across pages. Direction 1 or 2 moves forward and any other non-zero value moves back.
	 * Direction 2 leaves the overlay visible unless the end page is reached.
	 */
	private void moveStep(int x, int y, int direction) {
		if (!surfaceReady || activity == null || ebook == null) {
			return;
		}

		if (AppConfig.debugLog) Log.d("BookImageView", "moveStep: page=" + currentPage + " stich=" + leftBinding);

		// tap area: 0 = center, 1 / 2 = the two sides
		int area;
		if (direction == 0) {
			
			// A jump target in the tapped page takes precedence over side taps.
			int tapaddpage[] = checkPageJump(x, y);

			if (tapaddpage[0] >= 0) {
				if (AppConfig.debugLog) Log.d("BookImageView", "moveStep: jumpPage=" + tapaddpage[0] + " " + tapaddpage[1]);
				if (direction != 2) {
					activity.hideOverlayFull();
				}
				activity.jumpToPageNumber(tapaddpage);
				return;
			}

			area = touchHandler.findTapArea(0, x, y);
			// Center taps toggle the overlay; when it is visible, the menu delay is reset and
			// touchDown set first.
			if (area == 0) {
				if (activity.overlay.visible) {
					activity.getMenuResetDelay();
					activity.touchDown = true;
				}
				activity.toggleOverlay();
				return;
			}
			// activity.pageTapMode == 1 makes every side tap step forward, whatever the binding and
			// the tapped side.
			if (activity.pageTapMode == 1) {
				area = leftBinding ? 1 : 2;
			}
		} else {
			if (direction != 2) {
				activity.hideOverlayFull();
			}
			// Example: left binding with direction 1 gives area 1 and step 1; right binding with
			// direction 1 gives area 2 and step 1.
			if (leftBinding) {
				area = (direction != 1 && direction != 2) ? 2 : 1;
			} else {
				area = (direction != 1 && direction != 2) ? 1 : 2;
			}
		}

		int step;
		// With left binding, area 2 goes back and area 1 forward; with right binding it is the
		// other way round.
		if (area == 2) {
			step = leftBinding ? -1 : 1;
		} else if (area == 1) {
			step = leftBinding ? 1 : -1;
		} else {
			step = 0;
		}

		if (step != 0) {
			int rate = 1;

			if (orientation == 10 && landscapeZoomMode == 0) {
				rate = 2;
			}
			if (AppConfig.debugLog) Log.d("BookImageView", "currentImage.page[" + currentImage.getPageIndex() + "].request["
					+ currentImage.getRequestPage() + "] currentPage[" + currentPage + "]");

			BookImage toImage = currentImage;
			int toPage = getPageOffset(currentPage, rate * step);

			// An unchanged page means the move hit a range edge. At the start, with the camera at
			// its first step and, when the touch began, at the start position, nothing happens; at
			// the end the end page is shown. In all other cases the renderer still gets a step
			// with toPage equal to currentPage. A null tapDownPoint skips the position test.
			if (toPage == currentPage) {
				int firstPage = 0;
				int lastPage = pageCount;
				if (extraPages > 0 && currentPage >= pageCount) {
					firstPage = pageCount;
					lastPage = pageCount + extraPages;
				}
				// In a spread the end test uses lastPage - 2, so a toPage of that page or later
				// counts as the end.
				int endPage = lastPage - 1;
				if (orientation == 10 && landscapeZoomMode == 0) {
					endPage -= 1;
				}
				if (AppConfig.debugLog) Log.d("BookImageView", "cameraPositionAtInputDown["
						+ tapDownPoint + "]");

				if (toPage <= firstPage && renderer.isAtFirstStep()
						&& (tapDownPoint == null
								|| renderer.isAtFirstStepPosition(tapDownPoint.x, tapDownPoint.y))) {
					return;
				}
				if (toPage >= endPage && renderer.isAtLastStep()
						&& (tapDownPoint == null
								|| renderer.isAtLastStepPosition(tapDownPoint.x, tapDownPoint.y))) {
					activity.showEndPage();
					if (direction == 2) {
						activity.hideOverlayFull();
					}
					return;
				}
			}

			// Same distance correction as in movePage.
			if (orientation == 10 && landscapeZoomMode == 0) {
				rate = Math.abs(toPage - currentPage);
			}

			if (step < 0) {
				for (int i = 0; i < rate; i++) {
					toImage = toImage.prev;
				}
				if (AppConfig.debugLog) Log.d("BookImageView", "prev toImage.page[" + toImage.getPageIndex()
						+ "].request[" + toImage.getRequestPage() + "] toPage[" + toPage + "]");

				if (preloadPrev) {
					readPagePrev(toImage, toPage);
				}
				CameraMoveInfo cameraParam = new CameraMoveInfo(toImage, toPage, rate, step);
				renderer.prevStep(cameraParam, moveCallback);
			} else if (step > 0) {
				for (int i = 0; i < rate; i++) {
					toImage = toImage.next;
				}
				if (AppConfig.debugLog) Log.d("BookImageView", "prev toImage.page[" + toImage.getPageIndex()
						+ "].request[" + toImage.getRequestPage() + "] toPage[" + toPage + "]");

				if (preloadNext) {
					readPageNext(toImage, toPage);
				}
				CameraMoveInfo cameraParam = new CameraMoveInfo(toImage, toPage, rate, step);
				renderer.nextStep(cameraParam, moveCallback);
			}
		}
	}
	
	/**
	 * Changes orientation or zoom mode and rebuilds the view when either changes. sizeChanged
	 * forces a rebuild, and mode -1 keeps the current mode of the new orientation.
	 */
	private void applyDisplayMode(int orient, int mode, boolean sizeChanged) {
		boolean orientationChanged = false;
		boolean modeChanged = false;
		if (sizeChanged || orientation != orient) {
			orientation = orient;
			orientationChanged = true;
		}
		// Read after orientation is updated, so it is the mode of the new orientation.
		int srcMode = getCurrentZoomMode();
		
		if (mode == -1) {
			mode = srcMode;
		} else {
			if (sizeChanged || srcMode != mode) {
				setZoomMode(mode);
				modeChanged = true;
			}
		}
		// Order matters. The ring is relinked, read windows are recomputed for the new mode and
		// renderer pages are cleared. Then the page is renormalized for the new parity rules and
		// all windows are read, and only after that is the layout set.
		if (modeChanged || orientationChanged) {
			setupBookImages();
			calcReadPageParam();
			renderer.removePageAll();
			setCurrentPage(currentPage);
			readPageFull(currentImage, currentPage);
			
			float scale = (float)getCurrentZoomRate();
			// Mode 0 gives layout 0 in portrait and 1 otherwise; modes 2, 3 and 4 pass through;
			// any other mode sets no layout.
			switch (mode) {
			case 0: {
				int break_style = 1;
				if (orient == 0) {
					break_style = 0;
				}
				renderer.setLayout(break_style , currentPage, scale);
				break;
			}
			case 4: {
				renderer.setLayout(4, currentPage, scale);
				break;
			}
			case 2: {
				renderer.setLayout(2, currentPage, scale);
				break;
			}
			case 3: {
				renderer.setLayout(3, currentPage, scale);
				break;
			}

			default:
				break;
			}
		}
	}

	/**
	 * Splits the ring length into backward and forward read windows.
	 */
	private void calcReadPageParam() {
		if (AppConfig.debugLog) Log.d("BookImageView", "calcReadPageParam()");
		int len = bookImages.length;

		if (AppConfig.debugLog) Log.d("BookImageView", "mBookImages.length[" + len + "]");
		// Spread example: 4 slots give prevMaxPreload 0 + 0 = 0 and nextMaxPreload 1 + 1 + 1 = 3;
		// 3 slots give 0 and 1 + 1 + 0 = 2.
		if (orientation == 10 && landscapeZoomMode == 0) {
			int add1pol = Math.max((len - 1) >> 2, 0);
			int add2pol = Math.max((len - 2) >> 2, 0);
			if (AppConfig.debugLog) Log.d("BookImageView", "prev base[" + add1pol + "] add[" + add2pol + "]");
			prevMaxPreload = add1pol + add2pol;

			int add0mal = (len >= 2)? 1: 0;
			add1pol = Math.max((len + 1) >> 2, 0);
			add2pol = Math.max((len + 0) >> 2, 0);
			if (AppConfig.debugLog) Log.d("BookImageView", "next current[" + add0mal + "] base[" + add1pol + "] add[" + add2pol + "]");
			nextMaxPreload = add0mal + add1pol + add2pol;

			preloadMin = 2;

		} else {
			// Single-page example: 4 slots give 1 back and 2 forward; 3 slots give 1 and 1.
			prevMaxPreload = (len - 1) >> 1;
			nextMaxPreload = len >> 1;
			preloadMin = 1;
		}

		if (AppConfig.debugLog) Log.d("BookImageView", "prevMax[" + prevMaxPreload
				+ "] nextMax[" + nextMaxPreload + "] Min[" + preloadMin + "]");

		// Preloading is on only in zoom mode 0 of either orientation. preloadPrev tests
		// nextMaxPreload and preloadNext tests prevMaxPreload, so with 4 slots in a spread
		// preloadPrev is true and preloadNext false.
		if ((orientation == 0 && portraitZoomMode == 0)
				|| (orientation == 10 && landscapeZoomMode == 0)) {

			preloadPrev = (nextMaxPreload >= preloadMin);
			preloadNext = !(prevMaxPreload < preloadMin);

		} else {
			preloadPrev = false;
			preloadNext = false;
		}

		if (AppConfig.debugLog) Log.d("BookImageView", "preload prev[" + preloadPrev
				+ "] next[" + preloadNext + "] Min[" + preloadMin + "]");
	}

	/**
	 * Stores the mode for the current orientation and returns whether it differed.
	 */
	private boolean setZoomMode(int mode) {
		if (AppConfig.debugLog) Log.d("BookImageView", "setCurrentZoomMode ====> " + mode);

		boolean changed = true;
		if (orientation == 0) {
			changed = portraitZoomMode != mode;
			portraitZoomMode = mode;
			
		} else {
			changed = landscapeZoomMode != mode;
			landscapeZoomMode = mode;
		}
		return changed;
	}

	private int getCurrentZoomMode() {
		return (orientation == 0)? portraitZoomMode: landscapeZoomMode;
	}

	/**
	 * Returns 1.0 for a mode with no stored rate.
	 */
	final double getCurrentZoomRate() {
		if (orientation == 0) {
			switch (portraitZoomMode) {
			case 0:
				return portraitNormalRate;
			case 4:
				return portraitZoom4Rate;
			}
		} else {
			switch (landscapeZoomMode) {
			case 0:
				return landscapeNormalRate;
			case 2:
				return landscapeZoom2Rate;
			case 3:
				return landscapeZoom3Rate;
			}
		}
		return 1.0;
	}

	/**
	 * Runs ViewReadyNotifier on the UI thread.
	 */
	private void notifyPageChanged() {
		if (activity != null) {
			activity.runOnUiThread(new ViewReadyNotifier(this));
		}
	}

	/**
	 * Links the slots in array order into a closed ring. Example with 4 slots: slot 0's prev is
	 * slot 3 and slot 3's next is slot 0. currentImage is set only while null, so relinking keeps
	 * the current slot.
	 */
	private void setupBookImages() {
		if (AppConfig.debugLog) Log.d("BookImageView", "setupBookImage: "
				+ orientation + " " + portraitZoomMode + " " + landscapeZoomMode);
		for (int i = 0; i < bookImages.length; i++) {
			if (i == 0) {
				bookImages[i].prev = bookImages[bookImages.length - 1];
			} else {
				bookImages[i].prev = bookImages[i -1];
			}
			if (i == bookImages.length - 1) {
				bookImages[i].next = bookImages[0];
			} else {
				bookImages[i].next = bookImages[i + 1];
			}
		}
		if (currentImage == null) {
			currentImage = bookImages[0];
		}
	}

	/**
	 * Removes one slot while more than 3 remain and returns whether it did. The removed slot sits
	 * half the ring away from currentImage. Example: with 5 slots and current at index 1, index 1
	 * + 2 = 3 is removed.
	 */
	final boolean decBookImage() {
		if (AppConfig.debugLog) Log.d("BookImageView", "decBookImage");
		boolean ret = false;
		if (bookImages.length > 3) {
			int pitch = 0;
			int index = 0;
			for (BookImage bookImage : bookImages) {
				if (bookImage.id == currentImage.id) {
					break;
				}
				index++;
			}
			index += bookImages.length / 2;
			if (index >= bookImages.length) {
				index -= bookImages.length;
			}
			bookImages[index].reset();
			BookImage bookImageList[] = new BookImage[bookImages.length - 1];
			for (int i = 0; i < bookImages.length; i++) {
				if (i == index) {
					continue;
				}
				bookImageList[pitch++] = bookImages[i];
			}
			bookImages = bookImageList;
			for (int i = 0; i < bookImages.length; i++) {
				if (i == 0) {
					bookImages[i].prev = bookImages[bookImages.length - 1];
				} else {
					bookImages[i].prev = bookImages[i -1];
				}
				if (i == bookImages.length - 1) {
					bookImages[i].next = bookImages[0];
				} else {
					bookImages[i].next = bookImages[i + 1];
				}
			}
			// The read windows depend on the ring length, so they are recomputed. The new length
			// is saved so initView builds the same number next time.
			calcReadPageParam();
			int len = bookImages.length;
			len = (len < 3)? 3: len;

			SharedPreferences prefs = AppPreferences.getAppPreferences(activity);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("page_cache_prefs", "" + len);
			editor.commit();
			ret = true;
		}
		return ret;
	}

	/**
	 * Shows the hint only on page 1 and removes it on any other page. It is never shown for
	 * preinstalled books or once dismissed.
	 */
	private void showNextPageHint() {
		if (hide2ndPageMessage || preinstall) {
			return;
		}
		if (currentPage == 1) {
			Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.img_nextpage);
			// The GL copy is made before the source bitmap is recycled; hideHintTask removes the
			// hint after 5000 ms.
			Bitmap mGLBitmap = BookImageRenderer.createBitmapForGL(bitmap);

			renderer.addFirstGuideImage(1, bitmap.getWidth(), bitmap.getHeight(), mGLBitmap);
			bitmap.recycle();
			activity.delayHandler.postDelayed(hideHintTask, 5000);

		} else {
			hideNextPageHint();
		}
	}

	/**
	 * Does nothing unless the hint is on screen; dismissing it cancels the timer and stops later
	 * hints.
	 */
	final void hideNextPageHint() {
		if (renderer.hasFirstGuideImage()) {
			activity.delayHandler.removeCallbacks(hideHintTask);
			hide2ndPageMessage = true;
			renderer.removeFirstGuideImage();
		}
	}

	/**
	 * Posted by showNextPageHint and removed by hideNextPageHint and endReading.
	 */
	private Runnable hideHintTask = new ViewRefreshRunner(this);


	/**
	 * Draws userId as small text into a bitmap attached to finishStampPage. It returns without
	 * drawing while the view size is unknown or userId is empty, so a later call from
	 * onSurfaceChanged or startReading can still create the bitmap.
	 */
	private void updateIdentification() {
		if (AppConfig.debugLog) Log.d("BookImageView", "updateIdentification()");
		if (identificationBitmap != null) {
			return;
		}
		// Text height is 2% of the shorter side. Example: 1080 by 1920 gives 21.6, truncated to 21
		// pixels.
		int size = (int)(Math.min(viewWidth, viewHeight) * 0.02f);
		if (AppConfig.debugLog) Log.d("BookImageView", "size[" + size + "]");
		if (size <= 0) {
			return;
		}
		if (userId == null || userId.length() <= 0) {
			return;
		}
		Paint _paint =new Paint(Paint.ANTI_ALIAS_FLAG);
		_paint.setColor(0x805C421F);
		_paint.setTextSize(size);
		_paint.setTypeface(Typeface.MONOSPACE);
		// One extra pixel of width covers the text drawn at x = 1, and the baseline at -ascent
		// puts the top of the glyphs at the top edge.
		int width = (int)_paint.measureText(userId) + 1;
		int height = (int)(_paint.descent() - _paint.ascent());
		if (AppConfig.debugLog) Log.d("BookImageView", "a/d[" + _paint.ascent() + ", " + _paint.descent() + "]" 
				+ " w/h[" + width + ", " + height + "]");
		identificationBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(identificationBitmap);
		canvas.drawText(userId, 1, -_paint.ascent(), _paint);
		
		Bitmap mGLBitmap = BookImageRenderer.createBitmapForGL(identificationBitmap);
		renderer.addIdentificationImage(finishStampPage, width, height, mGLBitmap);
	}

	/**
	 * Settles the camera when a drag ends: past the frame edge it moves a page, and past the
	 * current page edge it fits the page back. Returns true in either case.
	 */
	private boolean handleScrollEnd() {
		if (currentImage == null) {
			return false;
		}
		if (AppConfig.verboseReader) Log.i("BookImageView", "onScrollEnd");
		boolean changePage = false;
		boolean align = false;
		int direction = 0;
		// Mode 0, and mode 4 with flowMode 1, settle horizontally; there the left edge goes back
		// with left binding. Modes 2 and 3, and mode 4 otherwise, settle vertically: top goes back
		// and bottom forward.
		switch (getCurrentZoomMode()) {
		case 0:
			if (renderer.isBeyondFrameLeft()) {
				if (AppConfig.debugLog) Log.d("BookImageView", "onScrollEnd() left out");
				direction = (leftBinding)? -1: 1;
			} else if (renderer.isBeyondFrameRight()) {
				if (AppConfig.debugLog) Log.d("BookImageView", "onScrollEnd() right out");
				direction = (leftBinding)? 1: -1;
			} else {
				align |= renderer.isBeyondCurrentLeft();
				align |= renderer.isBeyondCurrentRight();
			}
			break;
		
		case 2:
		case 3:
			if (renderer.isBeyondFrameTop()) {
				if (AppConfig.debugLog) Log.d("BookImageView", "onScrollEnd() top out");
				direction = -1;
			} else if (renderer.isBeyondFrameBottom()) {
				if (AppConfig.debugLog) Log.d("BookImageView", "onScrollEnd() bottom out");
				direction = 1;
			} else {
				align |= renderer.isBeyondCurrentTop();
				align |= renderer.isBeyondCurrentBottom();
			}
			break;
		
		case 4:
			if (flowMode == 1) {
				if (AppConfig.debugLog) Log.d("BookImageView", "step4 N");
				if (renderer.isBeyondFrameLeft()) {
					if (AppConfig.debugLog) Log.d("BookImageView", "onScrollEnd() left out");
					direction = (leftBinding)? -1: 1;
				} else if (renderer.isBeyondFrameRight()) {
					if (AppConfig.debugLog) Log.d("BookImageView", "onScrollEnd() right out");
					direction = (leftBinding)? 1: -1;
				} else {
					align |= renderer.isBeyondCurrentLeft();
					align |= renderer.isBeyondCurrentRight();
				}
			} else {
				if (AppConfig.debugLog) Log.d("BookImageView", "step4 Z");
				if (renderer.isBeyondFrameTop()) {
					if (AppConfig.debugLog) Log.d("BookImageView", "onScrollEnd() top out");
					direction = -1;
				} else if (renderer.isBeyondFrameBottom()) {
					if (AppConfig.debugLog) Log.d("BookImageView", "onScrollEnd() bottom out");
					direction = 1;
				} else {
					align |= renderer.isBeyondCurrentTop();
					align |= renderer.isBeyondCurrentBottom();
				}
			}
			break;
		}
		if (direction == 0) {
			if (align) {
				changePage = true;
				renderer.fitCurrent();
			}
		} else {
			changePage = movePage(direction);
		}
		return changePage;
	}

	/**
	 * Normalizes page, then makes currentImage the first other slot, going forward, whose
	 * requested page matches; if none matches, currentImage stays. Needs currentImage set, and
	 * ignores negative pages.
	 */
	final void setCurrentPage(int page) {
		if (AppConfig.debugLog) Log.d("BookImageView", "setCurrentPage(" + page + ")");
		if (page < 0) {
			return;
		}
		int dispPage = getDispPage(page);
		if (AppConfig.debugLog) Log.d("BookImageView", "current[" + currentPage + "] -> [" + dispPage + "]");
		currentPage = dispPage;
		for (BookImage image = currentImage.next; image != currentImage; image = image.next) {
			if (image.getRequestPage() == dispPage) {
				currentImage = image;
				break;
			}
		}
		showNextPageHint();
		notifyPageChanged();
	}

	/**
	 * Mirrors getCurrentZoomRate; for a mode with no stored rate, the value is dropped.
	 */
	private void setCurrentZoomRate(double rate) {
		if (orientation == 0) {
			switch (portraitZoomMode) {
			case 0:
				portraitNormalRate = rate;
				break;
			case 4:
				portraitZoom4Rate = rate;
				break;
			}
		} else {
			switch (landscapeZoomMode) {
			case 0:
				landscapeNormalRate = rate;
				break;
			case 2:
				landscapeZoom2Rate = rate;
				break;
			case 3:
				landscapeZoom3Rate = rate;
				break;
			}
		}
	}

	/**
	 * The steps run in order: the thread is stopped, queued reads cancelled, camera animations and
	 * the hint timer dropped, slots reset, and then ebook cleared. After that the read and offset
	 * methods return early.
	 */
	public void endReading() {
		if (AppConfig.debugLog) Log.d("BookImageView", "endReading");
		if (readerThread != null) {
			Thread t = readerThread;
			readerThread = null;
			t.interrupt();
		}
		synchronized(readQueue) {
			for (ReadItem readItem : readQueue) {
				readItem.cancel();
			}
			readQueue.clear();
		}
		renderer.cancelCameraMove();
		renderer.cancelCameraZoom();

		activity.delayHandler.removeCallbacks(hideHintTask);

		for (BookImage bookImage : bookImages) {
			bookImage.reset();
		}
		
		ebook = null;
	}

	/**
	 * Records returnPage only when moving from a main page into the extra pages, then reads both
	 * windows around the new page.
	 */
	public void jumpToPage(int fromPage) {
		if (fromPage < 0) {
			return;
		}
		if (extraPages > 0 && (fromPage >= pageCount && currentPage < pageCount)) {
			returnPage = currentPage;
		}
		setCurrentPage(fromPage);
		
		readPageFull(currentImage, currentPage);
		renderer.setCurrentPage(currentPage);
	}

	/**
	 * Must run after initView has built the slots.
	 */
	public void startReading(EBook ebook, int page, String linkString, boolean initial) {
		if (AppConfig.debugLog) Log.d("BookImageView", "startReading(" + ebook + ", " + page
				+ ", " + linkString + ", " + initial + ")");
		if (AppConfig.debugLog) Log.d("BookImageView", "startReading ebook=" + (ebook.bookName + ",mPath=" + ebook.filePath));
		// Pending reads of a previous book are cancelled, and the renderer is told there is no
		// page until the new one is set.
		resetParam();

		currentPage = -1;
		pageCount = 0;
		renderer.setCurrentPage(currentPage);

		// A thread left from an earlier book is reused. One stopped by an error or endReading was
		// nulled and is replaced.
		if (readerThread == null) {
			readerThread = new ReadPageThread(this, "pageReader");
			readerThread.start();
		}
		this.ebook = ebook;
		preinstall = this.ebook.filePath.contains("/assets/preinstall/");

		pageCount = this.ebook.totalPage;

		leftBinding = (this.ebook.stitch != null
				&& this.ebook.stitch.charAt(0) == 'L');
		
		// extraPages changes only when block flag 5 is 2; otherwise it keeps its current value.
		if (ebook.getBlockFlag(5) == 2) {
			extraPages = ebook.getAddImageCount();
		}

		// -1 for left binding, 1 for right binding.
		renderer.setBinding((leftBinding)? -1: 1);

		// The slots get the book before applyDisplayMode queues the first reads.
		for (BookImage bookImage : bookImages) {
			bookImage.setBook(this.ebook, pageCount, extraPages, initial, leftBinding);
		}

		// A first open resets both zoom modes to 0 and forces a full rebuild.
		if (initial) {
			landscapeZoomMode = 0;
			portraitZoomMode = 0;
			applyDisplayMode(orientation, 0, true);
			
		}

		setupBookImages();

		setCurrentPage(page);
		readPageFull(currentImage, currentPage);
		renderer.setCurrentPage(currentPage);
		
		// Set before the decorations below, which attach to this page.
		finishStampPage = pageCount - 1;
		if (AppConfig.debugLog) Log.d("BookImageView", "Finish Stamp: " + finishStampPage);

		// A link ending in .ebipre takes the user id from activity.preBook instead of the book.
		if (activity.getLinkString() != null && activity.getLinkString().endsWith(".ebipre")) {
			userId = activity.preBook.getUserIdString();
			if (AppConfig.debugLog) Log.d("BookImageView", "lastPage: EBIPRE " + userId);

		} else {
			userId = this.ebook.getUserIdString();
			if (AppConfig.debugLog) Log.d("BookImageView", "lastPage: " + userId);
		}

		updateIdentification();
		updateBookmark();
		updateFinishStamp();
	}



	/**
	 * Cancels all pending reads, wakes anything waiting on the queue and posts a ReaderNotice for
	 * the page; ignored once ebook is null.
	 */
	@Override
	public void onReadImpossible(BookImage bookImage, int page) {
		if (ebook != null) {
			synchronized (readQueue) {
				if (!readQueue.isEmpty()) {
					for (ReadItem readItem : readQueue) {
						readItem.cancel();
					}
					readQueue.clear();
				}
				readQueue.notifyAll();
			}
			postError(new ReaderNotice(page, ebook.bookName));
		}
	}

	/**
	 * Wakes threads waiting on the queue. A finished read flagged isPrev also sends the
	 * page-changed notice.
	 */
	@Override
	public void onReadFinished(BookImage bookImage, int id, boolean isPrev) {
		if (AppConfig.verboseReader) Log.d("BookImageView", "onReadPageEnd: id=" + bookImage.id
				+ " page=" + id);

		synchronized (readQueue) {
			readQueue.notifyAll();
		}
		if (isPrev) {
			notifyPageChanged();
		}
		notifyActivity(false);
	}

	/**
	 * Clears the queue; then postReadError stops the reader thread and posts a ReaderException to
	 * the UI thread.
	 */
	@Override
	public void onReadError(BookImage bookImage, int page, boolean isPrev) {
		if (AppConfig.debugLog) Log.d("BookImageView", "onReadPageError()");

		synchronized (readQueue) {
			if (!readQueue.isEmpty()) {
				for (ReadItem readItem : readQueue) {
					readItem.cancel();
				}
				readQueue.clear();
			}
			readQueue.notifyAll();
		}
		if (ebook != null) {
			postReadError(new ReaderException(page, ebook.bookName), isPrev);
		}
	}
	

	/**
	 * Normalizes a page to one that can start the display, inside the range that holds it.
	 */
	private int getDispPage(int page) {

		if (AppConfig.debugLog) Log.d("BookImageView", "getDispPage(" + page + ")");
		if (ebook == null) {
			return page;
		}

		int firstPage = 0;
		int lastPage = pageCount;

		if (extraPages > 0 && (page >= pageCount)) {
			firstPage = pageCount;
			lastPage = pageCount + extraPages;
		}

		// In a spread, an even offset from firstPage steps back one page, so pages pair as (1, 2),
		// (3, 4) and so on. Offset 0 becomes firstPage - 1 and is clamped back, so firstPage is
		// the only even offset returned. Example: pageCount 10, extraPages 4, page 12 gives 11.
		if (orientation == 10 && landscapeZoomMode == 0) {

			if (((page - firstPage) & 1) == 0) {
				page--;
			}
		} else {
			// For single pages it skips forward over hidden pages; past the range end it walks
			// back to the last visible page.
			while (ebook.isHidePage(page)) {
				page++;
			}
			if (page >= lastPage) {
				do {
					page--;
				} while (ebook.isHidePage(page));
			}
		}

		if (page < firstPage) {
			page = firstPage;
		}
		else if (page >= lastPage) {
			page = lastPage - 1;
		}
		if (AppConfig.debugLog) Log.d("BookImageView", "page[" + page + "]");
		return page;
	}

	/**
	 * Order matters: the renderer and readQueue must exist before the slots. setRenderer comes
	 * last, once everything onSurfaceCreated and onSurfaceChanged touch is in place.
	 */
	private void initView() {
		Context context = getContext();

		if (context instanceof BookViewActivity) {
			activity = (BookViewActivity)context;
		}
		renderer = new BookImageRenderer();
		moveCallback = new BookViewCameraListener(this);
		readQueue = Collections.synchronizedList(new ArrayList<ReadItem>());

		SharedPreferences pref = AppPreferences.getAppPreferences(context);
		portraitZoomMode = pref.getInt("portrait_current_zoom", 0);
		landscapeZoomMode = pref.getInt("landscape_current_zoom", 3);
		portraitNormalRate = pref.getFloat("portrait_rate_normal_gl", 0.0f);
		portraitZoom4Rate = pref.getFloat("portrait_rate_zoom4_gl", 0);
		landscapeNormalRate = pref.getFloat("landscape_rate_normal_gl", 0.0f);
		landscapeZoom2Rate = pref.getFloat("landscape_rate_zoom2_gl", 0.0f);
		landscapeZoom3Rate = pref.getFloat("landscape_rate_zoom3_gl", 0.0f);
		hide2ndPageMessage = pref.getBoolean("hide_2ndpage_message", false);
		flowMode = pref.getInt("zoom4_flowmode", 0);
		// 0 when flowMode is 1, else 1.
		renderer.setStep4((flowMode == 1)? 0: 1);

		if (AppConfig.debugLog) Log.d("BookImageView", "mModePortrait=" + portraitZoomMode
				+ " mModeLandscape=" + landscapeZoomMode);
		if (AppConfig.debugLog) Log.d("BookImageView", "mZoomPortraitNormal= " + portraitNormalRate
				+ " mZoomPortrait4step= " + portraitZoom4Rate
				+ "\n mZoomLandscapeNormal= "
				+ landscapeNormalRate
				+ " mZoomLandscape2step= " + landscapeZoom2Rate + " mZoomLandscape3step= "
				+ landscapeZoom3Rate);

		touchHandler =  new PageGestureHandler(context, this);

		// The page cache defaults to 4 slots and is never fewer than 3. calcReadPageParam only
		// reads the array length, so it may run before the slots exist.
		final String DEFAULT_PAGE_CACHE = "4";
		SharedPreferences prefs = AppPreferences.getAppPreferences(context);
		// Integer.parseInt throws NumberFormatException on a non-numeric stored value.
		int pageCacheLength = Integer.parseInt(prefs.getString(
				"page_cache_prefs", DEFAULT_PAGE_CACHE));

		pageCacheLength = (pageCacheLength < 3)? 3: pageCacheLength;

		bookImages = new BookImage[pageCacheLength];
		calcReadPageParam();
		for (int i = 0; i < bookImages.length; i++) {
			bookImages[i] = new BookImage(activity, this, renderer);
			// Ids 1111, 2222, 3333 and so on are unique per slot and match queued requests to
			// their slots.
			bookImages[i].id = 1111 + (1111 * i);
		}

		setFocusable(true);
		setRenderer(this);

	}

	/**
	 * Camera position at the start of the current gesture, captured by onDown.
	 */
	private PointF tapDownPoint;
	
	
	/**
	 * Starts each gesture by clearing the drag flag and recording the camera position that the
	 * edge tests compare against.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		if (AppConfig.verboseReader) Log.i("BookImageView", "onTapDown");
		scrolled = false;

		tapDownPoint = renderer.getCameraPos();
		return true;
	}

	/**
	 * Handles taps at once when tapModeChange is false; a ReaderException from the move is posted
	 * to the UI.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (AppConfig.verboseReader) Log.i("BookImageView", "onSingleTapUp: " + tapModeChange);
		if (tapModeChange) {
			return false;
		}
		
		try {
			moveStep((int)e.getX(), (int) e.getY(), 0);
			
		} catch (ReaderException e1) {
			postError(e1);
		}
		return true;
	}

	/**
	 * Moves the camera by the drag, damped when zoomed, and shows the end page when the drag
	 * reaches the last edge in a gesture that began there.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if (AppConfig.verboseReader) Log.i("BookImageView", "onScroll()");
		boolean isEnd = false;

		float scale = renderer.getCameraRate();
		// Zoom above 1 counts at 80%. Example: rate 2 becomes 1.8, so a 90 pixel drag moves the
		// camera 50 units.
		if (scale > 1) {
			scale = 1 + ((scale - 1) * 0.8f);
		}
		distanceX = distanceX / scale;
		distanceY = distanceY / scale;


		scrolled = true;
		renderer.addCameraPos(distanceX, distanceY);
		
		switch (getCurrentZoomMode()) {
		// Mode 0 checks the left edge for right binding and the right edge for left binding; modes
		// 2 and 3 check the bottom. Only main pages trigger the end page.
		case 0:
			isEnd |= (!leftBinding && renderer.getLeftEnd()
					&& renderer.isCameraAtLeftLimit()
					&& renderer.isLeftLimit(tapDownPoint.x));
			isEnd |= (leftBinding && renderer.getRightEnd()
					&& renderer.isCameraAtRightLimit()
					&& renderer.isRightLimit(tapDownPoint.x));
			break;
		case 2:
		case 3:
			isEnd |= (renderer.getBottomEnd()
					&& renderer.isCameraAtBottomLimit()
					&& renderer.isBottomLimit(tapDownPoint.y));
			break;
		}
		if (isEnd && currentPage < pageCount) {
			if (AppConfig.debugLog) Log.d("BookImageView", "onScroll() isEnd[" + isEnd + "] current[" + currentPage + "/" + pageCount + "]");
			activity.showEndPage();
		}
		return true;
	}

	/**
	 * direction holds flag bits: 2 and 1 for the two horizontal senses, 0x10 and 0x20 for up and
	 * down. Modes 0, 2 and 3 turn a page only when the camera is already past the current page
	 * edge on that side and the renderer does not report that side as the end. Mode 4 flips at
	 * once through flipPage, and a zero step returns false through movePage.
	 */
	@Override
	public boolean onFling(int direction) {
		int step = 0;
		if (AppConfig.verboseReader) Log.i("BookImageView", "onFling: " + direction);

		switch (getCurrentZoomMode()) {
		case 0:
			if ((direction & 2) != 0 && !renderer.getLeftEnd() && renderer.isBeyondCurrentLeft()) {
				step = (leftBinding)? -1: 1;
			}
			else if ((direction & 1) != 0 && !renderer.getRightEnd() && renderer.isBeyondCurrentRight()) {
				step = (leftBinding)? 1: -1;
			}
			break;
			
		case 2:
		case 3:
			if ((direction & 0x10) != 0 && !renderer.getTopEnd() && renderer.isBeyondCurrentTop()) {
				step = -1;
			}
			else if ((direction & 0x20) != 0 && !renderer.getBottomEnd() && renderer.isBeyondCurrentBottom()) {
				step = 1;
			}
			break;
			
		case 4:
			if ((direction & 2) != 0) {
				flipPage((leftBinding)? -1: 1);
				return true;
			}
			else if ((direction & 1) != 0) {
				flipPage((leftBinding)? 1: -1);
				return true;
			}
			else {
				return false;
			}
		}
		return movePage(step);
	}

	@Override
	public boolean onScaleBegin(float x, float y) {
		return true;
	}

	/**
	 * Ignored while a zoom animation runs, and changes under 1% either way are dropped. The rate
	 * moves by scale - 1 and stays within 0 to 3. Example: rate 1.0 with scale 1.2 becomes 1.2;
	 * rate 0.1 with scale 0.8 reaches -0.1 and is held at 0.
	 */
	@Override
	public boolean onScale(float scale, float startX, float startY) {
		if (AppConfig.verboseReader) Log.d("BookImageView", "onScale: " + scale);
		if (renderer.isCameraZooming()) {
			return false;
		}
		if (scale > 1.01f || scale < 0.99f) {
			double currentZoom = getCurrentZoomRate();
			if (scale > 1.01f) {
				currentZoom += (scale - 1) * 1;
				if (currentZoom > 3) {
					currentZoom = 3;
				}
			} else if (scale < 0.99f) {
				currentZoom -= (1 - scale) * 1;
				if (currentZoom < 0.0) {
					currentZoom = 0.0;
				}
			}
			setCurrentZoomRate(currentZoom);

			renderer.setCameraZoom((float)getCurrentZoomRate());
			return true;
		}
		return false;
	}

	@Override
	public void onScaleEnd() {
		if (AppConfig.verboseReader) Log.d("BookImageView", "onScaleEnd");
	}


	/**
	 * A zoomed view goes back to rate 0. Otherwise, when tapModeChange is on and no preBook is
	 * open, the zoom mode cycles: portrait between 0 and 4, landscape through 0, 2, 3 and back to
	 * 0.
	 */
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		if (getCurrentZoomRate() > 0) {
			setCurrentZoomRate(0);
			renderer.scaleCameraZoom((float)getCurrentZoomRate());

		} else {

			if (activity.preBook != null) {
				return false;
			}
			if (!tapModeChange) {
				return false;
			}
			int x = (int)e.getX();

			int mode;
			if (orientation == 0) {
				
				mode = (getCurrentZoomMode() == 0)? 4: 0;
				
				
			} else {
				if (getCurrentZoomMode() == 0) {
					mode = 2;
				} else if (getCurrentZoomMode() == 2) {
					mode = 3;
				} else {
					mode = 0;
				}
				
				// Going from a spread to mode 2 keeps the tapped page: a tap on the half holding
				// the later page advances currentPage by one. This happens only when currentPage
				// lies strictly between 0 and pageCount - 1.
				if (orientation == 10
						&& (mode == 2 && currentPage > 0 && currentPage < (pageCount - 1))) {
					boolean rightPage = (leftBinding && x > viewWidth / 2)
							| (!leftBinding && x < viewWidth / 2);
					
					boolean passIfRight = (currentPage == 0 || currentPage == pageCount);
					boolean passIfLeft = (currentPage + 1 == pageCount
							|| currentPage + 1 == (pageCount + extraPages));

					if (AppConfig.debugLog) Log.d("BookImageView", "DoubleTap curX[" + x + "/"
							+ viewWidth + "]" + " toNext[" + rightPage + "]");

					if (rightPage && !passIfRight && !passIfLeft) {
						currentPage++;
					}
				}
			}
			setDisplayMode(mode);
		}
		return true;
	}

	/**
	 * Handles taps only when tapModeChange is true, after the double-tap window has passed.
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		if (AppConfig.verboseReader) Log.i("BookImageView", "onSingleTapConfirmed: " + tapModeChange);
		if (!tapModeChange) {
			return false;
		}
		
		try {
			moveStep((int)e.getX(), (int) e.getY(), 0);
			
		} catch (ReaderException e1) {
			postError(e1);
		}
		return true;
	}

	/**
	 * Direction follows moveStep: 1 or 2 moves forward and any other non-zero value moves back; 0
	 * would be taken as a tap at the top-left corner.
	 */
	public void flipPage(int direction) {
		try {
			moveStep(0, 0, direction);
		} catch (ReaderException e1) {
			postError(e1);
		}
	}


	public int getCurrentPage() {
		return currentPage;
	}

	public int getDisplayMode() {
		return (orientation == 0)? portraitZoomMode: landscapeZoomMode;
	}
	
	public int getFlowMode() {
		return flowMode;
	}
	
	
	@Override
	public void onDrawFrame(GL10 gl) {
		renderer.onDrawFrame(gl);
	}
	
	/**
	 * Cancels reads and saves the zoom modes, rates, hint flag and flow mode under the keys
	 * initView reads.
	 */
	@Override
	public void onPause() {
		resetParam();

		SharedPreferences prefs = AppPreferences.getAppPreferences(getContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("portrait_current_zoom", portraitZoomMode);
		editor.putInt("landscape_current_zoom", landscapeZoomMode);
		editor.putFloat("portrait_rate_normal_gl", (float) portraitNormalRate);
		editor.putFloat("portrait_rate_zoom4_gl", (float) portraitZoom4Rate);
		editor.putFloat("landscape_rate_normal_gl", (float) landscapeNormalRate);
		editor.putFloat("landscape_rate_zoom2_gl", (float) landscapeZoom2Rate);
		editor.putFloat("landscape_rate_zoom3_gl", (float) landscapeZoom3Rate);
		editor.putBoolean("hide_2ndpage_message", hide2ndPageMessage);
		editor.putInt("zoom4_flowmode", flowMode);
		editor.commit();
		
	}

	/**
	 * Runs on the GL thread. A surface whose height is not above its width counts as landscape.
	 * Camera animations and queued reads are dropped before applyDisplayMode rebuilds with the
	 * current mode.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		if (AppConfig.debugLog) Log.d("BookImageView", "** surfaceChanged " + width + " " + height);

		surfaceReady = true;

		renderer.onSurfaceChanged(gl, width, height);

		SharedPreferences prefs = AppPreferences.getAppPreferences(activity);
		tapModeChange = prefs.getBoolean("tap_mode_change", false);

		renderer.cancelCameraMove();
		renderer.cancelCameraZoom();

		resetParam();

		int orient = 0;

		if (height <= width) {
			orient = 10;
		}
		viewWidth = width;
		viewHeight = height;

		touchHandler.setScreenSize(width, height);

		updateIdentification();

		try {
			applyDisplayMode(orient, -1, true);
		} catch (ReaderException e1) {
			postError(e1);
		}
	}
	
	/**
	 * Only marks the surface ready and forwards to the renderer; the layout waits for
	 * onSurfaceChanged.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		if (AppConfig.debugLog) Log.d("BookImageView", "** surfaceCreated");

		surfaceReady = true;

		renderer.onSurfaceCreated(gl, config);

	}

	/**
	 * Tracks touchDown while the overlay is visible. It returns false before a page is set or
	 * while the camera moves, and true otherwise. When the gesture handler leaves an ACTION_UP
	 * unconsumed, a drag settles through handleScrollEnd.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (AppConfig.verboseReader) Log.i("BookImageView", "onTouchEvent()");
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (activity.overlay.visible) {
				activity.touchDown = false;
			}
		}
		else {
			if (activity.overlay.visible) {
				activity.touchDown = true;
			}
		}
		
		if (currentPage < 0) {
			if (AppConfig.debugLog) Log.i("BookImageView", "currentPage[" + currentPage
					+ "]");
			return false;
		}
		
		if (renderer.isCameraMoving()) {
			if (AppConfig.debugLog) Log.i("BookImageView", "mRenderer.isCameraMove()["
					+ renderer.isCameraMoving() + "]");
			return false;
		}
		
		
		
		boolean gestureResult = touchHandler.onTouchEvent(event);

		if (AppConfig.debugLog) Log.i("BookImageView", "gesture res[" + gestureResult + "] isScroll[" + scrolled + "]");
		if (!gestureResult) {
			
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (scrolled) {

					handleScrollEnd();
					scrolled = false;
				}
			}
		}

		return true;

	}

	/**
	 * Forces a rebuild even when mode is unchanged.
	 */
	public void setDisplayMode(int mode) {
		try {
			applyDisplayMode(orientation, mode, true);
		} catch (ReaderException e1) {
			postError(e1);
		}
	}
	
	/**
	 * Saved to preferences only in onPause.
	 */
	public void setFlowMode(int mode) {
		flowMode = mode;
		renderer.setStep4((flowMode == 1)? 0: 1);
	}
	
	
	
	/**
	 * Decodes the bookmark image only when the chosen resource changes, then places it on the
	 * bookmark page.
	 */
	public void updateBookmark() {
		if (AppConfig.debugLog) Log.d("BookImageView", "updateBookmark()");
		if (AppConfig.debugLog) Log.d("BookImageView", "page[" + activity.bookmarkPage + "]");

		if (activity.bookmarkPage >= 0) {

			SharedPreferences prefs = AppPreferences.getAppPreferences(getContext());

			final int default_bookmark = R.drawable.bookmark_11;
			int rid = prefs.getInt("bookmark_rsrc", default_bookmark);

			if (AppConfig.debugLog) Log.d("BookImageView", "rid[" + rid + "] already[" + bookmarkResId + "]");
			if (rid != bookmarkResId) {
				bookmarkResId = rid;
				Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), rid);
				bookmarkBitmap = BookImageRenderer.createBitmapForGL(bitmap);
				bookmarkWidth = bitmap.getWidth();
				bookmarkHeight = bitmap.getHeight();
				bitmap.recycle();
				renderer.removeBookmarkImage();
			}

			// The page's parity and the binding choose which side the bookmark is drawn on. Pages
			// below 0 clear the bookmark.
			int posNo = ((activity.bookmarkPage & 1) != 0)? 1: 0;
			if ((leftBinding && posNo == 0) || (!leftBinding && posNo != 0)) {
				posNo = 2;
			} else {
				posNo = 1;
			}
			renderer.addBookmarkImage(activity.bookmarkPage, bookmarkWidth, bookmarkHeight, posNo, bookmarkBitmap);

		} else {
			renderer.removeBookmarkImage();
		}
	}
	
	/**
	 * Draws the read date centered on the finish image, at a tenth of its height with the baseline
	 * 34% from the top, and attaches it to finishStampPage; a null date removes the stamp.
	 */
	public void updateFinishStamp() {
		if (AppConfig.debugLog) Log.d("BookImageView", "updateFinishStamp()");
		if (activity.readDate != null) {
			Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.finish);
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			Bitmap bitmap2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Paint _paint = new Paint();
			_paint.setAntiAlias(true);
			_paint.setTextSize(height / 10);
			_paint.setColor(Color.BLACK);
			float x = (width - _paint.measureText(activity.readDate)) * 0.5f;
			Canvas canvas = new Canvas(bitmap2);
			canvas.drawBitmap(bitmap, 0, 0, new Paint());
			canvas.drawText(activity.readDate, x, height * 0.34f, _paint);

			Bitmap mGLBitmap = BookImageRenderer.createBitmapForGL(bitmap2);
			bitmap.recycle();

			renderer.addFinishStampImage(finishStampPage, width, height, mGLBitmap);
		} else {
			renderer.removeFinishStampImage();
		}
	}
	
	

}
