/*
 * Applies download progress messages to the activity's download views and flags on the handler's
 * thread. The cases set or clear downloadRunning, hide prepareProgress and adjust the progress bar
 * and title. Most then either call onContentChanged on mainLoader or call refreshContent. Cancel
 * and error alerts appear only while folderReady is false, and each replaces any earlier
 * alertDialog. Unknown codes are ignored. Any exception is caught and printed only in debug mode,
 * so a failing update is dropped instead of propagating.
 */
package jp.zensatec.ebireader.bookshelf;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.dialog.AlertDialogs;

// ダウンロード<br>Handler
@SuppressLint("HandlerLeak")
class DownloadProgressHandler extends Handler {
	final BookshelfActivity bookshelf;

	DownloadProgressHandler(final BookshelfActivity _bookshelf) {
		this.bookshelf = _bookshelf;
	}

	@Override public void handleMessage(final Message msg) {
		try {
			switch (msg.what) {
			case 0:
				if (AppConfig.debugLog) Log.w("BookshelfActivity", "**** DOWNLOAD COMPLETE ****");
				// Completion ends the running state and leaves the list update to the status
				// loader's content change, not to refreshContent.
				bookshelf.downloadRunning = false;
				bookshelf.prepareProgress.hide();
				if (bookshelf.mainLoader != null) bookshelf.mainLoader.onContentChanged();
				break;

			case 1000:
				bookshelf.downloadRunning = true;
				final int max = msg.arg1;
				// The title changes only when obj is a String; otherwise the previous title stays.
				if (msg.obj != null && msg.obj instanceof String) {
					final String text = (String) msg.obj;
					bookshelf.downloadTitle.setText(text);
				}
				// A positive arg1 gives a determinate bar at 0 of max, so arg1 40 shows 0 of 40.
				// Zero or a negative value gives an indeterminate bar.
				if (max > 0) {
					bookshelf.downloadProgress.setIndeterminate(false);
					bookshelf.downloadProgress.setProgress(0);
					bookshelf.downloadProgress.setMax(max);
				}
				else {
					bookshelf.downloadProgress.setIndeterminate(true);
				}
				bookshelf.prepareProgress.hide();
				bookshelf.refreshContent();
				break;
			case 1001:
				bookshelf.downloadRunning = true;
				final int total = msg.arg1;
				final int progress = msg.arg2;
				if (msg.obj != null && msg.obj instanceof String) {
					final String text = (String) msg.obj;
					bookshelf.downloadTitle.setText(text);
				}
				if (AppConfig.verboseLog) Log.d("BookshelfActivity", "PROGRESS: " + progress + " " + total);
				// With total 500 and progress 120, the label reads "120 / 500" and the bar shows
				// 120 of 500. A total of 0 or less shows just "120" and an indeterminate bar.
				if (total > 0) {
					bookshelf.downloadSize.setText(progress + " / " + total);
					bookshelf.downloadProgress.setIndeterminate(false);
					bookshelf.downloadProgress.setMax(total);
					bookshelf.downloadProgress.setProgress(progress);
				}
				else {
					bookshelf.downloadSize.setText(Integer.toString(progress));
					bookshelf.downloadProgress.setIndeterminate(true);
				}
				break;

			case 1002:
				final int total2 = msg.arg1;
				if (AppConfig.debugLog) Log.w("BookshelfActivity", "**** DOWNLOAD DONE **** " + total2);
				bookshelf.prepareProgress.hide();
				// The book is opened only when arg1 is exactly 1 and a book ID is present; for any
				// other total, such as 3, only the refresh runs.
				if (total2 == 1 && msg.obj != null) {
					final String filename = (String) msg.obj;
					bookshelf.openBook(filename, false);
				}
				bookshelf.refreshContent();
				break;
			case 1003:
				if (AppConfig.debugLog) Log.w("BookshelfActivity", "**** DOWNLOAD CANCEL ****");
				bookshelf.downloadRunning = false;
				bookshelf.prepareProgress.hide();
				bookshelf.downloadProgress.setProgress(0);
				// folderReady is set to true by NetworkErrorHandler and back to false by
				// NetworkErrorDismissListener, so this notice is held back in between.
				if (!bookshelf.folderReady) {
					// The earlier alert is dismissed first, so alertDialog refers only to the
					// newest one.
					if (bookshelf.alertDialog != null) bookshelf.alertDialog.dismiss();
					bookshelf.alertDialog = AlertDialogs.showInfoDialog(bookshelf,
						R.string.terminated_download, null);
				}
				bookshelf.refreshContent();
				break;
			case 1004:
				bookshelf.downloadRunning = true;
				if (msg.obj != null && msg.obj instanceof String) {
					final String text3 = (String) msg.obj;
					bookshelf.downloadTitle.setText(text3);
				}
				// Preparing a file resets the bar to 0 but keeps its max and indeterminate state.
				bookshelf.downloadProgress.setProgress(0);
				if (bookshelf.mainLoader != null) bookshelf.mainLoader.onContentChanged();
				break;
			case 1006:
				bookshelf.downloadRunning = false;
				bookshelf.prepareProgress.hide();
				if (bookshelf.mainLoader != null) bookshelf.mainLoader.onContentChanged();
				break;

			case 2000:
				if (AppConfig.debugLog) Log.w("BookshelfActivity", "**** DOWNLOAD ERROR ****");
				bookshelf.downloadRunning = false;
				// arg1 is the error code. Codes 0, 1 and 2 show a download failure, a low-space
				// message or a missing-folder message. Any other code shows no dialog but still
				// resets the bar and refreshes.
				final int errorCode = msg.arg1;
				bookshelf.prepareProgress.hide();
				bookshelf.downloadProgress.setProgress(0);
				if (!bookshelf.folderReady) {
					if (bookshelf.alertDialog != null) bookshelf.alertDialog.dismiss();
					if (errorCode == 0) {
						bookshelf.alertDialog = AlertDialogs.showErrorDialog(bookshelf,
							R.string.failed_to_download_book, null);
					}
					else if (errorCode == 1) {
						bookshelf.alertDialog = AlertDialogs.showErrorDialog(bookshelf,
							R.string.not_enough_space_to_download_pre, null);
					}
					else if (errorCode == 2) {
						bookshelf.alertDialog = AlertDialogs.showErrorDialog(bookshelf,
							R.string.data_folder_not_exists, null);
					}
				}
				bookshelf.refreshContent();
				break;
			}
		} catch (Exception e) {
			if (AppConfig.debugLog) e.printStackTrace();
		}
	}

}
