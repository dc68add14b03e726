/*
 * Loader callbacks for a DownloadOperationLoader built from the request Bundle. On completion the
 * loader is destroyed, and the Integer status in the result picks the next step. Status 0 or 1
 * starts the download, and 2 shows an already-downloaded notice. Status 3 and 4 mark the status
 * loader's content as changed and refresh the shelf, and 4 also hides the download bar. A null
 * result or value, or any other status, does nothing more.
 */
package jp.zensatec.ebireader.bookshelf;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import id.brivavel.ebireader.R;

import app.deviceinfo.LoadResult;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.dialog.AlertDialogs;

class DownloadOperationCallbacks implements LoaderManager.LoaderCallbacks {
	final BookshelfActivity bookshelf;
	DownloadOperationCallbacks(final BookshelfActivity _bookshelf) {
		this.bookshelf = _bookshelf;
	}

	public void onDownloadOperationFinished(Loader loader, LoadResult result) {
		if (AppConfig.debugLog) Log.i("DownloadOperation", "onLoadFinished");
		// The download operation loader is destroyed first, so the next request with new arguments
		// builds a fresh loader instead of reusing this one.
		bookshelf.getLoaderManager().destroyLoader(BookshelfActivity.DOWNLOAD_OPERATION);
		if (result != null && result.value != null) {
			// value must be an Integer, or this cast throws ClassCastException.
			final int status = (Integer) result.value;
			if (AppConfig.debugLog) Log.i("DownloadOperation", "result=" + status);
			if (status == 0 || status == 1) {
				bookshelf.startDownload();
			}
			else if (status == 2) {
				AlertDialogs.showInfoDialog(bookshelf, R.string.book_was_already_downloaded, null);
			}
			else if (status == 4) {
				bookshelf.downloadBar.setVisibility(View.GONE);
				// mainLoader is set only once DownloadStatusCallbacks creates the status loader,
				// so it can still be null here.
				if (bookshelf.mainLoader != null) bookshelf.mainLoader.onContentChanged();
				bookshelf.refreshContent();
			}
			else if (status == 3) {
				if (bookshelf.mainLoader != null) bookshelf.mainLoader.onContentChanged();
				bookshelf.refreshContent();
			}
		}
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		if (AppConfig.debugLog) Log.i("DownloadOperation", "onCreateLoader: id=" + id);
		return new DownloadOperationLoader(bookshelf, args);
	}

	@Override
	public void onLoadFinished(final Loader loader, Object data) {
		onDownloadOperationFinished(loader, (LoadResult) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		if (AppConfig.debugLog) Log.i("DownloadOperation", "onLoaderReset");
	}
}
