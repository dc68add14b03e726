/*
 * Shows a network error alert for every message, using the what code only for logging. It hides
 * prepareProgress and sets folderReady to true, which holds back DownloadProgressHandler's cancel
 * and error dialogs. It then shows a warning with the String in obj as the text.
 * NetworkErrorDismissListener clears the flag again.
 */
package jp.zensatec.ebireader.bookshelf;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.dialog.AlertDialogs;

// ネットワークエラーの場合<br>Handler
class NetworkErrorHandler extends Handler {
	final BookshelfActivity bookshelf;

	NetworkErrorHandler(final BookshelfActivity _bookshelf) {
		this.bookshelf = _bookshelf;
	}

	@Override public void handleMessage(final Message msg) {
		if (AppConfig.debugLog) Log.d("BookshelfActivity", "handler=" + msg.what);
		try {
			bookshelf.prepareProgress.hide();
			bookshelf.folderReady = true;
			// The previous dialog is dismissed first so alertDialog holds only one alert.
			if (bookshelf.alertDialog != null) bookshelf.alertDialog.dismiss();
			bookshelf.alertDialog = AlertDialogs.showAlertWithMessageCallback(bookshelf,
				R.drawable.ic_alert_warning, R.string.network_error, (String) msg.obj,
				new NetworkErrorDismissListener(this));
		} catch (Exception e) {
			if (AppConfig.debugLog) e.printStackTrace();
		}
	}
}
