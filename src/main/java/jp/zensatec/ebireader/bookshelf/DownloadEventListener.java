package jp.zensatec.ebireader.bookshelf;

import android.util.Log;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.download.EBIDownloadCallbackStub;

// ダウンロード開始・終了イベント
class DownloadEventListener extends EBIDownloadCallbackStub {
	/**
	 * Forwards download callbacks as handler messages, so UI work runs on the handler's thread
	 * rather than the caller's. Codes used: 0 start, 2000 error, 1000 progress, 1001 size, 1002
	 * failed, 1003 finish, 1004 file complete, 1005 file done, 1006 cancel.
	 */
	final BookshelfActivity bookshelf;

	DownloadEventListener(final BookshelfActivity _bookshelf) {
		this.bookshelf = _bookshelf;
	}

	@Override
	public void onStart() {
		bookshelf.uiHandler.sendEmptyMessage(0);
	}

	@Override
	public void onError(int status) {
		bookshelf.uiHandler.sendMessage(bookshelf.uiHandler.obtainMessage(2000, status, 0));
	}

	@Override
	public void onErrorDetail(int status, String bookID) {
		if (AppConfig.debugLog) Log.d("BookshelfActivity", "networkListener status=" + status);
		// Detailed errors go to refreshHandler instead, with status as what and the book ID as
		// obj.
		bookshelf.refreshHandler.sendMessage(bookshelf.refreshHandler.obtainMessage(status, bookID));
	}

	@Override
	public void onFileComplete(final String filename) {
		bookshelf.uiHandler.sendMessage(bookshelf.uiHandler.obtainMessage(1004, filename));
	}

	@Override
	public void onFileProgress(final String filename, int status) {
		bookshelf.uiHandler.sendMessage(bookshelf.uiHandler.obtainMessage(1000, status, 0, filename));
	}

	@Override
	public void onFileSizeUpdate(final String filename, int total, int size) {
		// arg1 carries total, arg2 carries size, and obj carries the file name.
		bookshelf.uiHandler.sendMessage(bookshelf.uiHandler.obtainMessage(1001, total, size, filename));
	}

	@Override
	public void onFileDone(String filename, String path, int status, int total) {
		// total goes in arg1 and status in arg2, while path is not sent.
		bookshelf.uiHandler.sendMessage(bookshelf.uiHandler.obtainMessage(1005, total, status, filename));
	}

	@Override
	public void onFinish() {
		if (AppConfig.debugLog) Log.d("BookshelfActivity", "downloadCanceled");
		bookshelf.uiHandler.sendMessage(bookshelf.uiHandler.obtainMessage(1003));
	}

	@Override
	public void onFileFailed(final String bookID, int total) {
		if (AppConfig.debugLog) Log.d("BookshelfActivity", "Download end bookID=" + bookID);
		// The failed book ID rides in obj, with total in arg1.
		bookshelf.uiHandler.sendMessage(bookshelf.uiHandler.obtainMessage(1002, total, 0, bookID));
	}

	@Override
	public void onCancel() {
		bookshelf.uiHandler.sendEmptyMessage(1006);
	}
}
