/*
 * Runs folder operations through FolderOperationLoader. Creating the loader in edit mode swaps the
 * list for a progress view. When it finishes, the loader under id 200 is destroyed. Then either
 * the fragment's list loader is told its content changed, or a server error is shown and the list
 * comes back.
 */
package jp.zensatec.ebireader.bookshelf;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import app.deviceinfo.LoadResult;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.dialog.AlertDialogs;
import jp.zensatec.ebireader.download.CodedException;

class FolderLoaderCallbacks implements LoaderManager.LoaderCallbacks {
	private final FolderListFragment fragment;

	FolderLoaderCallbacks(FolderListFragment fragment) {
		this.fragment = fragment;
	}

	public void onLoadFinished(Loader loader, LoadResult result) {
		if (AppConfig.debugLog) {
			Log.i("FolderOperationCallback", "onLoadFinished");
		}
		// A detached fragment gets no UI changes at all.
		if (fragment.isAdded()) {
			try {
				LoaderManager mgr = fragment.getLoaderManager();
				mgr.destroyLoader(200);
			}
			catch (Exception e) {
				if (AppConfig.debugLog) {
					e.printStackTrace();
				}
			}
			// A null result, or one with no error, counts as success. The early return leaves the
			// progress view as it is.
			if (result == null  ||  result.error == null) {
				if (fragment.loader != null) {
					if (AppConfig.debugLog) {
						Log.i("FolderOperationCallback", "tell loader content changed");
					}
					fragment.loader.onContentChanged();
					return;
				}
			}
			else {
				CodedException error = (CodedException) result.error;
				AlertDialogs.showServerError(fragment.activity, error);
			}
		}
		else {
			if (AppConfig.debugLog) {
				Log.d("FolderOperationCallback", "not attached fragment");
			}
			return;
		}
		// Reached after an error, or after success when fragment.loader is null.
		fragment.progressView.setVisibility(View.GONE);
		fragment.listView.setVisibility(View.VISIBLE);
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		if (AppConfig.debugLog) {
			Log.i("FolderOperationCallback", "onCreateLoader: id=" + id);
		}
		if (fragment.editMode) {
			fragment.progressView.setVisibility(View.VISIBLE);
			fragment.listView.setVisibility(View.GONE);
		}
		return new FolderOperationLoader(fragment.activity, args);
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		onLoadFinished(loader, (LoadResult) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		if (AppConfig.debugLog) {
			Log.i("FolderOperationCallback", "onLoaderReset");
		}
	}
}
