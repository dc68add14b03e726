/*
 * Hosts a page-image book reader built on ReaderActivity. onCreate places a BookImageView in the
 * page frame, starts and binds the download service, and starts a background HandlerThread.
 * onResume and setFontSize post a BookPreparer to that thread. Position and navigation queries are
 * answered from the EBook and the page view, with a vertical-reading mode in which the current
 * page is at or past pageCount and positions are counted from there. The reading position is
 * written to bookUri on every overlay refresh and turned into strings on pause; automatic page
 * turning runs on autoTurnHandler.
 */
package jp.zensatec.ebireader.bookviewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import id.brivavel.ebireader.R;
import jp.zensatec.ebireader.book.EBook;
import jp.zensatec.ebireader.book.EBookChapter;
import jp.zensatec.ebireader.book.EbiPre;
import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.dialog.AlertDialogs;
import jp.zensatec.ebireader.dialog.BooleanCallback;
import jp.zensatec.ebireader.dialog.ShopSelectDialog;
import jp.zensatec.ebireader.download.EBIDownloadHB;
import jp.zensatec.ebireader.prefs.AppPreferences;
import jp.zensatec.ebireader.reader.ReaderActivity;
import jp.zensatec.ebireader.reader.ReaderChapter;
import jp.zensatec.ebireader.net.ShopLauncher;

public class BookViewActivity extends ReaderActivity {
	/**
	 * Created in onCreate; most methods below dereference it directly, so they assume onCreate has
	 * already run.
	 */
	BookImageView pageView = null;
	LinearLayout pageGuide = null;
	ProgressBar pageGuideProgress = null;
	TextView pageGuideText = null;
	View bookViewDummy = null;
	TextView debugMessage;
	/**
	 * Read in onResume from the "toggle_page_guide" preference, which defaults to true.
	 */
	boolean pageGuideEnabled=true;
	/**
	 * Created with the activity and used for the delayed configChangeRunnable; all its pending
	 * callbacks are dropped in onPause.
	 */
	Handler delayHandler = new Handler();

	EBook book = null;
	EbiPre preBook = null;

	/**
	 * Number of the book's own pages; a current page index at or past this value means vertical
	 * reading (see isVerticalReading).
	 */
	int pageCount = 0;

	/**
	 * Bound to the looper of "bgThread", started in onCreate and quit in onDestroy; BookPreparer
	 * tasks run here.
	 */
	Handler backgroundHandler;


	/**
	 * In setFontSize it decides whether the previous font size is kept in pendingFontSize.
	 */
	Boolean downloadComplete = false;
	/**
	 * Polled by waitForEbiDownload until it becomes non-null; volatile so a write made on another
	 * thread is seen by that loop.
	 */
	volatile EBIDownloadHB ebiDownload = null;

	/**
	 * Non-null once connectDownloadService has run, and that alone triggers unbindService in
	 * onDestroy.
	 */
	private DownloadServiceConnection downloadConnection = null;

	/**
	 * Removed from ebiDownload again in onStop.
	 */
	PartialProgressListener downloadCallback = null;

	ShopSelectDialog downloader;

	/**
	 * When true, onPause leaves the reading position and link-return strings untouched.
	 */
	boolean skipSave = false;

	/** 自動送りのためのハンドラ */
	Handler autoTurnHandler = new Handler();
	/**
	 * Posted with a delay by setAutoForward and removed by cancelAutoTurn and
	 * setAutoForward(false).
	 */
	private Runnable autoTurnRunnable = new AutoPagerRunnable(this);

	Runnable tickRunnable = new HideControlsRunner(this);

	/**
	 * Posted 1000 ms after a configuration change.
	 */
	private Runnable configChangeRunnable = new HidePanelRunner(this);

	/** 中断ダイアログ表示済みフラグ */
	boolean abortShown = false;

	/** オーバーレイ表示中のページタッチ中フラグ */
	boolean touchDown = false;

	/** フォントサイズ更新時の退避フラグ */
	String pendingFontSize = null;
	/**
	 * Records whether vertical reading was active at the moment setFontSize started a reload.
	 */
	boolean fontSizeChanging = false;

	private void connectDownloadService() {
		// ダウンロードサービスとの接続
		downloadConnection = new DownloadServiceConnection(this);
		downloadCallback = new PartialProgressListener(this);

		Intent intent = new Intent();
		// The service is started before it is bound, so its life as a started service does not end
		// when the binding is released in onDestroy.
		intent.setComponent(new ComponentName("id.brivavel.ebireader", "id.brivavel.ebireader.net.EBIDownloadServiceHB"));
		startService(intent);

		// BIND_AUTO_CREATE creates the service if needed; the bind result is only logged.
		boolean bindResult = bindService(intent, downloadConnection, Context.BIND_AUTO_CREATE);
		if (AppConfig.debugLog) { Log.d(tag, "Binding background downloader: " + bindResult); }
	}

	/**
	 * EBookとpageIndexをもとにbookmarkを更新する。
	 */
	private void saveBookmarkState(){

		int pageID = pageView.getCurrentPage();//パネルのID
		int pi = pageID;
		// In vertical reading the view's returnPage is recorded instead, the page
		// stopForwardAndEnd jumps back to.
		if (isVerticalReading()) {
			// vertical
			pi = pageView.returnPage;
		}

		currentPageString = toBookmarkString(pi);
		if (AppConfig.debugLog) { Log.d(tag, "saveP2B mCurrentPageString: " + currentPageString); }
		// A bookmarkPage of -1 means no bookmark, so the stored string is cleared.
		if(bookmarkPage != -1) {
			bookmarkString = toBookmarkString(bookmarkPage);
		} else {
			bookmarkString = null;
		}
		if (AppConfig.debugLog) { Log.d(tag, "saveP2B mBookmarkPage: " + bookmarkPage); }

		//リンクから戻るリストなどを保存
		if(linkReturnHistory != null && !linkReturnHistory.isEmpty()){
			// Each history page is converted with toBookmarkString and followed by ":", e.g. a
			// page mapping to {1,2,0} adds "1,2,0:".
			StringBuffer lr = new StringBuffer();
			for (int rpage : linkReturnHistory) {
				String bookmark = toBookmarkString(rpage);
				if (AppConfig.debugLog) { Log.d(tag, "saveP2B linkReturn: " + bookmark); }
				lr.append(bookmark + ":");
			}
			if(lr.length() == 0){
				linkReturnPage = null;
			} else {
				linkReturnPage = lr.toString();
			}
		} else {
			linkReturnPage = null;
		}
	}


	/** 現在の表示位置で記録。 */
	private void saveCurrentPage(){

		int pageID = currentPage;//パネルのID
		// Out-of-range pages, including vertical pages at or past pageCount, are not saved at all.
		if(pageID < 0 || pageID >= getPageCount())return;
		try{
			ContentValues v = new ContentValues();
			// currentP2B is written only for preview books whose page converts; currentPage and
			// touchDate are written in every case.
			if(preBook != null){
				String str = toBookmarkString(pageID);
				if (AppConfig.verboseLog) { Log.d(tag, "saveCurrentPage: " + str); }
				if (str != null) {
					currentPageString = str;
					v.put("currentP2B", currentPageString);
				}
			}
			v.put("currentPage", pageID);
			touchDate = new Date().getTime();
			v.put("touchDate", touchDate);

			// Any failure of the update is swallowed and printed only when debug logging is on.
			getContentResolver().update(bookUri, v, null, null);
		}catch(Exception e){
			if(AppConfig.debugLog) e.printStackTrace();
		}
	}




	final void updatePageGuide(){
		if (book == null || pageGuideText == null) {
			return;
		}

		int currentPage = getCurrentPage();
		if (AppConfig.verboseLog) { Log.d(tag, "pageGuideTextUpdate: " + currentPage); }

		// A page whose index offset is 0 gets an empty guide; otherwise the text is its offset
		// over the last page's offset, e.g. offsets 5 and 120 give "5 / 120".
		if (currentPage >= 0 && currentPage < getPageCount() && book.getIndexOffset(currentPage) != 0) {
			// ページ数を表示
			int pageIndex = book.getIndexOffset(currentPage);
			int totalPages = book.getIndexOffset(getPageCount() - 1);

			pageGuideText.setText((pageIndex == 0 ? " " : pageIndex)
				+ " / " + totalPages);
		} else {
			pageGuideText.setText("");
		}
	}


	private String toBookmarkString(int p) {
		String ret = null;
		// Returns null without a preview or book, and for any p outside 0 to totalPage - 1.
		if (preBook == null || book == null) {
			return ret;
		}
		if (p < 0 || p >= book.totalPage) {
			return ret;
		}

		int[] a = book.getPageToBookmark(p);
		// Locale.US keeps the digits ASCII; a bookmark triple {2,0,15} becomes "2,0,15".
		return String.format(Locale.US, "%d,%d,%d", a[0], a[1], a[2]);
	}

	public String getPosition() {
		return fontSize;
	}

	public boolean hasPreview() {
		return (preBook != null);
	}

	public String[] getPreLines() {
		if (preBook == null) {
			return null;
		}

		return preBook.getFontNames();
	}

	/**
	 * sEBIDownloadのonCreate待ち合わせ。
	 */
	void waitForEbiDownload() {
		// Returns at once when the service object is already present; otherwise the calling thread
		// blocks here.
		if (ebiDownload != null) {
			// 取得済み
			return;
		}

		if (AppConfig.debugLog) { Log.d(tag, "waiting mEBIDownload... "); }
		// Sleeps AppConfig.WAIT_INTERVAL between checks; an interrupt is only logged and the loop
		// keeps waiting.
		while (ebiDownload == null) {
			try {
				Thread.sleep(AppConfig.WAIT_INTERVAL);
			} catch (InterruptedException e) {
				if (AppConfig.debugLog)
					e.printStackTrace();
			}
		}
		if (AppConfig.debugLog) { Log.d(tag, "sEBIDownload connected"); }
	}


	@Override
	public void gotoPage(int position) {
		if (AppConfig.debugLog) { Log.d(tag, "scrollToPage: " + position); }
		if (pageView == null) {
			return;
		}

		// vertical
		if (isVerticalReading()) {
			// Vertical positions count from 1 after the book pages: with pageCount 40, position 1
			// maps to page 40 and position 3 to page 42.
			int toPage = getPageCount() + position - 1;
			gotoPageWithMode(toPage, false);
			return;
		}

		if (book == null) {
			return;
		}
		int pageIndex = book.findPageIndex(position);
		if (AppConfig.debugLog) { Log.d(tag, "toPage: " + pageIndex); }

		// A negative findPageIndex result falls back to using position itself as the page index.
		int page = pageIndex >= 0 ? pageIndex : position;
		gotoPageWithMode(page, false);
	}


	public String getLinkString() {
		return fileUri;
	}



	@Override
	public void gotoPageWithMode(int gotoPosition, boolean historyBack) {
		int pageID = gotoPosition;//パネルのID
		//リンク飛びからの戻り処理の場合は、最終ページを削除する
		if(historyBack){
			linkReturnHistory.remove(linkReturnHistory.size()-1);
		}
		pageView.jumpToPage(pageID);
	}


	@Override
	public int getLayoutMode() {
		// Returns 2 when the book's stitch string starts with 'L', and 1 otherwise, including when
		// no book is loaded.
		return book != null && book.stitch != null && book.stitch.charAt(0) == 'L'
			? 2 : 1;
	}


	@Override
	public String getBookLanguage() {
		// Builds a URL-encoded query such as "bookid=b1&lang=ja&page=7"; without a book it starts
		// with "&page=".
		StringBuffer buf = new StringBuffer();
		if (book != null) {
			buf.append("bookid=" + URLEncoder.encode(book.bookId));
			buf.append("&lang=" + URLEncoder.encode(book.language));
		}
		if (buf != null) {
			buf.append("&page=" + getCurrentPage());
		}

		return buf.length() > 0 ? buf.toString() : null;
	}


	@Override
	public int getPageCount() {
		return pageCount;
	}


	@Override
	public int getPageIndexLimit() {
		if (book == null) {
			return pageCount;
		}

		boolean vertical = isVerticalReading();

		// Vertical reading with a view reports extraPages; otherwise the index offset of the last
		// book page is used.
		int result = vertical & pageView != null
			? pageView.extraPages
			: book.getIndexOffset(pageCount - 1);

		return result;
	}


	@Override
	public int getFontCount() {
		// Vertical reading always reports 1, no book reports 0, otherwise the index offset of page
		// 0.
		if (isVerticalReading()) {
			return 1;
		}

		if (book == null) {
			return 0;
		}

		return book.getIndexOffset(0);
	}


	@Override
	public int getCurrentPageIndex() {
		int current = getCurrentPage();
		// In vertical reading the value is 1-based among the extra pages: page 42 with pageCount
		// 40 gives 42 - 40 + 1 = 3.
		if (isVerticalReading()) {
			current = current - pageCount + 1;
		} else if (book != null) {
			current = book.getIndexOffset(current);
		}

		return current;
	}


	@Override
	public int getPageHeight() {
		return pageView.getDisplayMode();
	}


	@Override
	public int getPageWidth() {
		return pageView != null && pageView.orientation == 10
			? 1
			: 0;
	}


	@Override
	public boolean isVerticalReading() {
		// True only when the view has extra pages and the current page lies at or past the book's
		// own pages.
		return pageView != null && pageView.extraPages > 0 && getCurrentPage() >= getPageCount();
	}


	public int getFlowMode(){
		 return pageView.getFlowMode();
	}

	public void setFlowMode(int mode){
		 pageView.setFlowMode(mode);
	}


	/**
	 * 縦読み中は戻り先ページへ戻り、それ以外は自動送りを止めて終了する。
	 */
	@Override
	public void stopForwardAndEnd() {
		if (isVerticalReading()) {
			if (pageView != null) {
				pageView.jumpToPage(pageView.returnPage);
			}
		} else {
			stopAutoForward();
			showEndPage();
		}
	}


	/**
	 * ボリュームボタンで手動でページ送りする。
	 * トーン音が出ないよう、イベントで捨てる。
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back in vertical reading returns to returnPage and is consumed; back outside it goes to
		// the default handling.
		if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (isVerticalReading()) {
				stopForwardAndEnd();
				return true;
			}
		} else if (volumeKeyEnabled && event != null) {
			int code = 0;
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				code = event.getKeyCode();
				if (code == KeyEvent.KEYCODE_VOLUME_UP) {
					if (AppConfig.verboseLog) Log.d(tag, "KEYCODE_VOLUME_UP");
					// While the end page or the overlay menu is showing, the key is swallowed
					// without turning a page.
					if (consumeVolumeKey()) {
						return true;
					}
					if (pageView != null) {
						// Volume up turns one page back and volume down one page forward.
						pageView.flipPage(-1);
						return true;
					}
				} else if (code == KeyEvent.KEYCODE_VOLUME_DOWN){
					if (AppConfig.verboseLog) Log.d(tag, "KEYCODE_VOLUME_DOWN");
					if (consumeVolumeKey()) {
						return true;
					}
					if (pageView != null) {
						pageView.flipPage(1);
						return true;
					}
				}
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				code = event.getKeyCode();
				// Key-up of either volume key is consumed as well, so neither half of the press
				// reaches the default volume handling.
				if (code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN) {
					return true;
				}
			}
		}

		// All other keys, and volume keys when volumeKeyEnabled is false, get the default
		// handling.
		return super.dispatchKeyEvent(event);
	}

	/**
	 * 終了ページやメニュー表示中はボリュームキーを消費するだけにする。
	 */
	boolean consumeVolumeKey() {
		return isEndPageShowing() || (overlay != null && overlay.isMenuShowing());
	}

	/**
	 * 本の準備を中断し、UIスレッドで中断ダイアログを表示する。
	 */
	void abortPrepare() {
		runOnUiThread(new ReadErrorNotifier(pageView, new Exception("book preparation aborted")));
	}

	/**
	 * 自動送り終了。
	 */
	public void cancelAutoTurn() {
		autoTurnHandler.removeCallbacks(autoTurnRunnable);
	}



	public void setFontSize(String size) {
		// Nothing happens without both a book and a preview, or when the size is unchanged.
		if (preBook != null && book != null && !size.equals(fontSize)) {
			fontSizeChanging = isVerticalReading();
			// The position strings are saved before endReading so they describe the layout being
			// left.
			saveBookmarkState();
			pageView.endReading();

			if (downloadComplete) {
				if (AppConfig.debugLog) { Log.d(tag, "setFontSize: mDownloadComplete=" + downloadComplete
					+ ", pre=" + fontSize + " => " + pendingFontSize); }
				// After a finished download the old size is retained in pendingFontSize; otherwise
				// nothing is retained.
				pendingFontSize = fontSize;
			} else {
				pendingFontSize = null;
			}
			fontSize = size;

			// The reload runs on the background thread with the new fontSize, as in onResume.
			backgroundHandler.post(new BookPreparer(this));
		}
	}


	@Override
	public void refreshOverlay() {
		// currentPage is synced from the view before the base refresh, then the guide and the
		// stored position follow it.
		currentPage = pageView.getCurrentPage();
		super.refreshOverlay();

		if (AppConfig.debugLog) { Log.d(tag, "updateDisplay: " + currentPage); }
		updatePageGuide();
		saveCurrentPage();
	}

	protected void resetAndFinish() {
		// "0" is the same default size onCreate assigns when none is set.
		fontSize = "0";
		finish();
	}

	@Override
	public void setAutoForward(boolean enabled) {
		super.setAutoForward(enabled);

		// autoForwarding is read after the base class has updated it; a delay of 5 seconds posts
		// the runnable after 5000 ms, and a delay of 0 or less schedules nothing.
		if (autoForwarding) {
			int delay = getAutoForwardDelay();
			if (delay > 0) {
				autoTurnHandler.postDelayed(autoTurnRunnable, delay * 1000);
			}
		} else {
			// Turning off clears progressShowing and drops any pending turn.
			progressShowing = false;
			autoTurnHandler.removeCallbacks(autoTurnRunnable);
		}
	}


	@Override
	public void setPageIndex(int pageIndex) {
		pageView.setDisplayMode(pageIndex);
	}


	@Override
	public boolean isDualPage() {
		// Requires block flag 5 to equal 2 and at least one added image; it also decides whether
		// getNavItems adds its navigation entry.
		return book != null && book.getBlockFlag(5) == 2 && book.getAddImageCount() > 0;
	}


	@Override
	public void setReadMark(boolean value) {
		super.setReadMark(value);

		pageView.updateFinishStamp();
	}


	@Override
	public void setBookmark(boolean value) {
		super.setBookmark(value);
		if (AppConfig.debugLog) { Log.d(tag, "setBookMark: " + bookmarkPage); }
		pageView.updateBookmark();
	}


	public void showReadProgress(final boolean show) {
		if (AppConfig.verboseLog) { Log.d(tag, "showReadProgress:  " + show); }
		runOnUiThread(new ToolbarVisibilityRunner(this, show));
	}


	public void showNoPreDialog(int errorCode) {
		if (AppConfig.debugLog) {
			Log.d(tag, "noPreFound: " + noBookAlerted + " " + errorCode);
		}
		// Shown at most once per activity, and also suppressed after showRevertSizeDialog.
		if (noBookAlerted) {
			return;
		}

		AlertDialog dialog = AlertDialogs.showAlertWithCallback(
			this,
			R.drawable.ic_alert_warning,
			R.string.bookview_abort_title,
			errorCode == -2 ? R.string.try_later : R.string.error_and_contact_support,
			new BookViewCallback(this));
		if (dialog != null) {
			dialog.setOnDismissListener(progressDismissListener);
		}
		noBookAlerted = true;
	}




	public void showPartialAbortDialog(Exception cause, boolean written) {
		if (AppConfig.debugLog) { cause.printStackTrace(); }

		// abortShown is shared with showAbortDialog, so only the first of the two dialogs ever
		// appears.
		if (abortShown) {
			return;
		}

		hideOverlayFull();

		// メッセージ表示
		int message = R.string.bookview_abort_message;
		try {
			// A ReaderException picks the network or read message depending on written; a
			// ReaderNotice picks the download-error message for partial or preview books and the
			// read-error message otherwise.
			if (cause instanceof ReaderException) {
				message = written ?
					R.string.parital_network_err
					: R.string.parital_read_err;
			}
			if (cause instanceof ReaderNotice) {
				if ((book != null && book.isPartial()) || preBook != null) {
					message = R.string.bookview_page_download_error;
				} else {
					message = R.string.bookview_page_read_error;
				}
			}
		} catch (Exception e) {
			if (AppConfig.debugLog) e.printStackTrace();
		}

		AlertDialog dialog = AlertDialogs.showAlertWithCallback(
			this,
			R.drawable.ic_alert_warning,
			R.string.bookview_abort_title,
			message,
			new BookViewReloadListener(this));
		if (dialog != null) {
			dialog.setOnDismissListener(progressDismissListener);
		}
		abortShown = true;
	}


	public void showAbortDialog(Exception cause) {
		if (AppConfig.debugLog) cause.printStackTrace();

		if (abortShown) {
			return;
		}

		// メッセージ表示
		hideOverlayFull();
		int message = R.string.bookview_abort_message;
		try {
			// Unlike the partial variant, a ReaderException here picks try_later when a preview
			// exists and the no-book message otherwise, and the dialog uses the refresh listener.
			if (cause instanceof ReaderException) {
				message = preBook != null ?
					R.string.try_later:
					R.string.bookview_abort_nobook;
			}
			if (cause instanceof ReaderNotice) {
				if ((book != null && book.isPartial()) || preBook != null) {
					message = R.string.bookview_page_download_error;
				} else {
					message = R.string.bookview_page_read_error;
				}
			}
		} catch (Exception e) {
			if (AppConfig.debugLog) e.printStackTrace();
		}

		AlertDialog dialog = AlertDialogs.showAlertWithCallback(
			this,
			R.drawable.ic_alert_warning,
			R.string.bookview_abort_title,
			message,
			new BookViewRefreshListener(this));
		if (dialog != null) {
			dialog.setOnDismissListener(progressDismissListener);
		}
		abortShown = true;
	}


	void showRevertSizeDialog() {
		// With a null callback the dialog can only be dismissed; noBookAlerted then blocks a later
		// showNoPreDialog.
		AlertDialog dialog = AlertDialogs.showAlertWithCallback(
			(Context) this,
			R.drawable.ic_alert_warning,
			R.string.bookview_abort_title,
			R.string.revert_size_change,
			(BooleanCallback) null);
		if (dialog != null) {
			dialog.setOnDismissListener(progressDismissListener);
		}
		hideOverlayFull();
		noBookAlerted = true;
	}



	public void jumpToPageNumber(int[] pageInfo) {
		if (book == null) {
			return;
		}

		// Targets past the book go to the store: values 3000 to 5999 are passed as is, values
		// 53000 to 55999 lose 50000 (53010 becomes 3010), and anything else is ignored.
		if (pageInfo[0] > book.totalPage) {
			if (2999 < pageInfo[0] && pageInfo[0] < 6000) {
				int target = pageInfo[0];
				requestPageJump(target);
			} else if (52999 < pageInfo[0] && pageInfo[0] < 56000) {
				int target = pageInfo[0] - 50000;
				requestPageJump(target);
			}
		} else {
			try{
				// In-range targets ask for confirmation showing the page's index offset, and
				// PageJumpListener receives pageInfo on OK.
				int targetPageOffset = book.getIndexOffset(pageInfo[0]);
				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setMessage(String.format(getResources().getString(R.string.pagejumpmsg), targetPageOffset)).
					setPositiveButton(R.string.ok, new PageJumpListener(this, pageInfo)).
					setNegativeButton(R.string.cancel, null);
				AlertDialog ad = b.show();
				ad.setOnDismissListener(progressDismissListener);
			} catch (Exception e) {
				if (AppConfig.debugLog) e.printStackTrace();
			}
		}
	}

	/**
	 * ショップ選択を経由してジャンプ先を開く。
	 */
	public void requestPageJump(int targetPage) {
		Dialog ad = null;
		StringBuffer sb = new StringBuffer();
		// Unlike getBookLanguage this query starts with "?" and adds the target, e.g.
		// "?bookid=b1&lang=ja&page=12&jump=3010"; book must be non-null.
		sb.append("?bookid=" + URLEncoder.encode(book.bookId));
		sb.append("&lang=" + URLEncoder.encode(book.language));
		sb.append("&page=" + getCurrentPage());
		sb.append("&jump=" + targetPage);

		// ジャンプと連動して自動スクロールしないように
		autoTurnHandler.removeCallbacksAndMessages(null);
		stopAutoForward();

		downloader = new ShopSelectDialog(this);
		// Without a default shop the selection dialog carries the query to
		// SaveShopSettingsListener, and ad stays null, so no dismiss listener is set in that
		// branch.
		if (!downloader.isDefaultShop()) {
			SaveShopSettingsListener callback = new SaveShopSettingsListener(this, sb);
			downloader.show(callback, 1);
		} else {
			// デフォルト店舗が設定済みの場合
			ad = ShopLauncher.showShopDialog(this, sb.toString(), null);
		}
		if (ad != null) {
			ad.setOnDismissListener(progressDismissListener);
		}
	}


	@Override
	public void showNavItem(ReaderChapter navItem) {
		if (navItem == null) {
			return;
		}

		if (navItem.selected) {
			// The selected entry jumps to page pageCount, the first page past the book's own
			// pages.
			gotoPageWithMode(getPageCount(), false);
		} else {
			// Items marked downloaded pass historyBack true, which removes the newest link-return
			// entry before the jump.
			if (navItem.downloaded) {
				gotoPageWithMode(navItem.index, true);
			} else {
				gotoPageWithMode(navItem.index, false);
			}
		}
	}


	@Override
	public ReaderChapter[] getNavItems() {
		// Entries come in order: chapters, the navigation entry with index -1 for dual-page books,
		// the bookmark, then the link-return item; position holds the index offset.
		ArrayList<ReaderChapter> navItems = new ArrayList<ReaderChapter>();
		if (book != null && book.getChapters() != null) {
			for (EBookChapter ch : book.getChapters()) {
				ReaderChapter rci = new ReaderChapter(ch.getText(), ch.index);
				rci.position = book.getIndexOffset(ch.index);
				navItems.add(rci);
			}
		}

		if (isDualPage()) {
			ReaderChapter rci = new ReaderChapter(getString(R.string.navigation), -1);
			rci.selected = true;
			rci.position = -1;
			navItems.add(rci);
		}

		// ブックマーク
		ReaderChapter bookmark = getBookmarkItem();
		if (bookmark != null) {
			bookmark.position = book.getIndexOffset(bookmark.index);
			navItems.add(bookmark);
		}

		// リンクから戻り
		ReaderChapter linkBack = getLinkReturnItem();
		if (linkBack != null) {
			linkBack.position = book.getIndexOffset(linkBack.index);
			navItems.add(linkBack);
		}

		// An empty list is returned as null, not as an empty array.
		return navItems.size() > 0
			? navItems.toArray(new ReaderChapter[navItems.size()])
			: null;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		debugMessage = (TextView) findViewById(R.id.debug_message);

		pageView = new BookImageView(this);

		FrameLayout pageFrame = (FrameLayout) findViewById(R.id.page_frame);
		pageFrame.addView(pageView);

		// インターフェース
		pageGuide = (LinearLayout) findViewById(R.id.pageguide);
		pageGuide.setVisibility(View.VISIBLE);
		pageGuideProgress = (ProgressBar) findViewById(R.id.pageguide_progress);
		pageGuideText = (TextView) findViewById(R.id.pageguide_text);

		bookViewDummy = findViewById(R.id.bookviewdummy);

		// A missing or empty font size defaults to "0".
		if (fontSize == null || fontSize.length() == 0) {
			fontSize = "0";
		}

		connectDownloadService();

		// The thread gives backgroundHandler its own looper, so BookPreparer work stays off the UI
		// thread.
		HandlerThread backgroundThread = new HandlerThread("bgThread");
		backgroundThread.start();
		backgroundHandler = new Handler(backgroundThread.getLooper());
	}


	@Override
	protected void onStart() {
		super.onStart();

		// With no matching database record the viewer finishes at once.
		if (!hasBookRecord()) {
			if (AppConfig.debugLog) { Log.d(tag, "checkDatabse failed. finish viewer"); }
			finish();
		}
	}


	@Override
	protected void onResume() {
		super.onResume();

		pageGuideEnabled = AppPreferences.getAppPreferences(BookViewActivity.this).getBoolean("toggle_page_guide", true);
		if(AppConfig.verboseLog){
			Log.d(tag,"isPageGuideEnabled=" + pageGuideEnabled);
		}
		// The guide starts hidden and blank on every resume.
		pageGuide.setVisibility(View.GONE);
		pageGuideText.setText("");

		pageView.updateBookmark();

		// A BookPreparer is posted on every resume, so the book is prepared again after each
		// pause.
		backgroundHandler.post(new BookPreparer(this));
	}


	@Override
	protected void onPause() {
		// Pending turns and the delayed configuration task are cancelled first, so none of them
		// fires after pausing.
		autoTurnHandler.removeCallbacksAndMessages(null);
		stopAutoForward();
		delayHandler.removeCallbacksAndMessages(null);

		pageView.onPause();

		if (!skipSave && book != null) {
			// Preview books store bookmark strings; other books store raw page numbers.
			if (preBook != null) {
				saveBookmarkState();
			} else {
				if (isVerticalReading()) {
					// vertical
					currentPage = pageView.returnPage;
				}

				//リンクから戻るリストなどを保存
				if(linkReturnHistory != null && !linkReturnHistory.isEmpty()){
					StringBuffer lr = new StringBuffer();
					for (int rpage : linkReturnHistory) {
						// Raw pages are joined with ":", e.g. history [3, 10] becomes "3:10:".
						lr.append(Integer.toString(rpage) + ":");
					}
					if(lr.length() == 0){
						linkReturnPage = null;
					} else {
						linkReturnPage = lr.toString();
					}
				} else {
					linkReturnPage = null;
				}
			}
		}

		if (AppConfig.debugLog) { Log.d(tag, "onPause mLinkReturnStr: " + linkReturnPage); }
		super.onPause();
	}


	@Override
	protected void onStop() {
		super.onStop();

		// The progress callback is unregistered from the service; a RemoteException is only
		// logged.
		if (ebiDownload != null && downloadCallback != null) {
			try {
				ebiDownload.removeCallback(downloadCallback);
			} catch (RemoteException e) {
				if(AppConfig.debugLog) e.printStackTrace();
			}
		}

		// Reading is ended only when a book was loaded.
		if (book != null) {
			pageView.endReading();
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The service is unbound whenever a connection was created, even before it delivered ebiDownload.
		if (downloadConnection != null) {
			unbindService(downloadConnection);
		}

		// Quitting the looper stops "bgThread" and drops any BookPreparer still queued.
		backgroundHandler.getLooper().quit();
	}






	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// 画像描画領域を隠す
		bookViewDummy.setVisibility(View.VISIBLE);

		// 指定時間後にオーバーレイの表示状態を更新
		delayHandler.postDelayed(configChangeRunnable, 1000);

		// Automatic turning is stopped so no page turns while the layout changes.
		autoTurnHandler.removeCallbacksAndMessages(null);
		stopAutoForward();
	}


}
