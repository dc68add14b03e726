/*
 * Turns download callbacks into messages on the activity's handlers. Every event except detailed
 * errors goes to uiHandler with a fixed what code, and its values are packed into arg1, arg2 and
 * obj. Detailed errors go to refreshHandler instead, and use the raw status as the what code.
 */
package jp.zensatec.ebireader.bookshelf;

import android.util.Log;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.download.EBIDownloadCallbackStub;

// ダウンロード開始・終了イベント
class DownloadEventListener extends EBIDownloadCallbackStub {
	/**
	 * Forwards download callbacks as handler messages, so UI work runs on the handler's thread
	 * rather than the caller's. Codes used: 0 done, 2000 error, 1000 download start, 1001 progress,
	 * 1002 download end, 1003 cancel, 1004 prepare, 1005 partial progress, 1006 partial complete.
	 */
	final BookshelfActivity bookshelf;

	DownloadEventListener(final BookshelfActivity _bookshelf) {
		this.bookshelf = _bookshelf;
	}

	@Override
	public void onDone() {
		bookshelf.uiHandler.sendEmptyMessage(0);
	}

	@Override
	public void onError(int status) {
		// The error status rides in arg1, and arg2 is always 0.
		bookshelf.uiHandler.sendMessage(bookshelf.uiHandler.obtainMessage(2000, status, 0));
	}

	@Override
	public void onErrorDetail(int status, String bookID) {
		if (AppConfig.debugLog) Log.d("BookshelfActivity", "networkListener status=" + status);
		// Unlike the other events, the status is the message's what code and the book ID rides in
		// obj.
		bookshelf.refreshHandler.sendMessage(bookshelf.refreshHandler.obtainMessage(status, bookID));
	}

	@Override
	public void onPrepareDownload(final String filename) {
		bookshelf.uiHandler.sendMessage(bookshelf.uiHandler.obtainMessage(1004, filename));
	}

	@Override
	public void onDownloadStart(final String filename, int status) {
		// arg1 carries the status and obj the file name.
		bookshelf.uiHandler.sendMessage(bookshelf.uiHandler.obtainMessage(1000, status, 0, filename));
	}

	@Override
	public void onDownloadProgress(final String filename, int total, int size) {
		// arg1 is the total and arg2 the size so far; for example, total 500 and size 120 give
		// arg1=500 and arg2=120.
		bookshelf.uiHandler.sendMessage(bookshelf.uiHandler.obtainMessage(1001, total, size, filename));
	}

	@Override
	public void onPartialProgress(String filename, String path, int status, int total) {
		// The order is swapped against the parameters: total goes to arg1 and status to arg2, and
		// path is not forwarded.
		bookshelf.uiHandler.sendMessage(bookshelf.uiHandler.obtainMessage(1005, total, status, filename));
	}

	@Override
	public void onDownloadCancel() {
		if (AppConfig.debugLog) Log.d("BookshelfActivity", "downloadCanceled");
		bookshelf.uiHandler.sendMessage(bookshelf.uiHandler.obtainMessage(1003));
	}

	@Override
	public void onDownloadEnd(final String bookID, int total) {
		if (AppConfig.debugLog) Log.d("BookshelfActivity", "Download end bookID=" + bookID);
		// The book ID rides in obj, with total in arg1.
		bookshelf.uiHandler.sendMessage(bookshelf.uiHandler.obtainMessage(1002, total, 0, bookID));
	}

	@Override
	public void onPartialComplete() {
		bookshelf.uiHandler.sendEmptyMessage(1006);
	}
}
