/*
 * Loader callbacks for a CloudSyncLoader. onCreateLoader builds the loader and also stores it in
 * the activity's bookLoader field. When a load finishes, the bookshelf content is refreshed no
 * matter what value or error the result holds.
 */
package jp.zensatec.ebireader.bookshelf;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.util.Log;

import app.deviceinfo.LoadResult;

import jp.zensatec.ebireader.AppConfig;

class CloudSyncLoaderCallbacks implements LoaderManager.LoaderCallbacks {
	final BookshelfActivity bookshelf;
	CloudSyncLoaderCallbacks(final BookshelfActivity _bookshelf) {
		this.bookshelf = _bookshelf;
	}

	public void onCloudSyncFinished(Loader loader, LoadResult result) {
		if (AppConfig.debugLog) Log.i("CloudSyncCallback", "onLoadFinished");
		bookshelf.refreshContent();
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		if (AppConfig.debugLog) Log.i("CloudSyncCallback", "onCreateLoader: id=" + id);
		// The same instance is both kept as bookLoader and returned to the LoaderManager.
		bookshelf.bookLoader = new CloudSyncLoader(bookshelf, true);
		return bookshelf.bookLoader;
	}

	@Override
	public void onLoadFinished(final Loader loader, Object data) {
		// data is cast to LoadResult, so a loader returning another type would throw here.
		onCloudSyncFinished(loader, (LoadResult) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		if (AppConfig.debugLog) Log.i("CloudSyncCallback", "onLoaderReset");
	}
}
