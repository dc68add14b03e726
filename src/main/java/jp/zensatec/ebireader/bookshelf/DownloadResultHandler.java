/*
 * Handles download request outcomes. prepareProgress is hidden for every message. Code 0 starts
 * the download. Code 1 replaces any alert with a failure dialog and marks the status loader's
 * content changed. Code 2 passes the String in obj to runEbdlAction. Other codes only hide the
 * progress.
 */
package jp.zensatec.ebireader.bookshelf;

import android.os.Handler;
import android.os.Message;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.dialog.AlertDialogs;

// 各種状態<br>Handler
class DownloadResultHandler extends Handler {
	final BookshelfActivity bookshelf;

	DownloadResultHandler(final BookshelfActivity _bookshelf) {
		this.bookshelf = _bookshelf;
	}

	@Override public void handleMessage(final Message msg) {
		bookshelf.prepareProgress.hide();
		switch (msg.what) {
		case 0: // ダウンロード開始
			bookshelf.startDownload();
			break;
		case 1: // ダウンロードエラー
			if (bookshelf.alertDialog != null) bookshelf.alertDialog.dismiss();
			bookshelf.alertDialog = AlertDialogs.showErrorDialog(bookshelf, R.string.failed_to_download_book, null);
			if (bookshelf.mainLoader != null) bookshelf.mainLoader.onContentChanged();
			break;
		case 2:
			final String action = (String) msg.obj;
			bookshelf.runEbdlAction(action);
			break;
		}
	}
}
