/*
 * Loader callbacks for the download status loader, which onCreateLoader also stores as the
 * activity's mainLoader for the handlers that call onContentChanged. When a DownloadStatusInfo
 * arrives, the download bar shows the book name and a message for its status. It then shows either
 * the pause button and progress panel or the resume and cancel-all buttons. A null result or value
 * hides the bar, and so does a loader reset.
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

class DownloadStatusCallbacks implements LoaderManager.LoaderCallbacks {
	final BookshelfActivity bookshelf;
	DownloadStatusCallbacks(final BookshelfActivity _bookshelf) {
		this.bookshelf = _bookshelf;
	}

	public void onDownloadStatusLoaded(final Loader loader, final LoadResult result) {
		if (AppConfig.debugLog) Log.i("DownloadStatusCallback", "onLoadFinished");
		// needsRefresh is set on every finished load, even when there is nothing to show.
		bookshelf.needsRefresh = true;
		if (result != null && result.value != null) {
			if (result.value != null) {
				final DownloadStatusInfo data = (DownloadStatusInfo) result.value;
				bookshelf.downloadTitle.setText(data.bookName);
				bookshelf.downloadMsg.setVisibility(View.VISIBLE);
				// Statuses 0 to 3 map to waiting, in-progress, error and canceled messages. Any
				// other value hides only the message line, while the bar itself stays visible.
				switch (data.downloadStatus) {
				case 0:
					bookshelf.downloadMsg.setText(R.string.wait_for_download);
					break;
				case 1:
					bookshelf.downloadMsg.setText(R.string.download_progress);
					break;
				case 2:
					bookshelf.downloadMsg.setText(R.string.error_on_download);
					break;
				case 3:
					bookshelf.downloadMsg.setText(R.string.download_canceled);
					break;
				default:
					bookshelf.downloadMsg.setVisibility(View.GONE);
					break;
				}
				// The buttons follow downloadRunning, which the progress handler keeps current,
				// and not the status code carried in data.
				if (bookshelf.downloadRunning) {
					bookshelf.downloadBar.findViewById(R.id.progress_panel).setVisibility(View.VISIBLE);
					bookshelf.pauseButton.setVisibility(View.VISIBLE);
					bookshelf.resumeButton.setVisibility(View.GONE);
					bookshelf.cancelAllButton.setVisibility(View.GONE);
				} else {
					bookshelf.downloadBar.findViewById(R.id.progress_panel).setVisibility(View.GONE);
					bookshelf.pauseButton.setVisibility(View.GONE);
					bookshelf.resumeButton.setVisibility(View.VISIBLE);
					bookshelf.cancelAllButton.setVisibility(View.VISIBLE);
				}
				bookshelf.downloadBar.setVisibility(View.VISIBLE);
			}
		}
		else {
			bookshelf.downloadBar.setVisibility(View.GONE);
		}
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		if (AppConfig.debugLog) Log.i("DownloadStatusCallback", "onCreateLoader: id=" + id);
		bookshelf.mainLoader = new DownloadStatusLoader(bookshelf);
		return bookshelf.mainLoader;
	}

	@Override
	public void onLoadFinished(final Loader loader, Object data) {
		onDownloadStatusLoaded(loader, (LoadResult) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		if (AppConfig.debugLog) Log.i("DownloadStatusCallback", "onLoaderReset");
		bookshelf.downloadBar.setVisibility(View.GONE);
	}
}
