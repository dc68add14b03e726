/*
 * Runs a FolderSyncLoader for the bookshelf activity and shows its progress in the folder list's
 * refresh indicator. onCreateLoader turns the indicator on and starts the load at once. When the
 * load finishes, the indicator is turned off and the FOLDER_SYNC loader is destroyed. A later
 * request with that id therefore creates and runs a new sync. The LoadResult is never looked at.
 */
package jp.zensatec.ebireader.bookshelf;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.util.Log;

import app.deviceinfo.LoadResult;

import jp.zensatec.ebireader.AppConfig;

/**
 * Shows the refresh indicator from loader creation until a result arrives.
 */
class FolderSyncLoaderCallbacks implements LoaderManager.LoaderCallbacks<LoadResult> {

    final BookshelfActivity activity;

    FolderSyncLoaderCallbacks(BookshelfActivity the) {
        super();
        activity = the;
    }

    /**
     * 同期完了
     **/
    public void handleLoadFinished(Loader<LoadResult> loader, LoadResult result) {
        if (AppConfig.debugLog) Log.i("CloudSyncCallback", "onLoadFinished");
        // The fragment may not exist yet, so it is checked before use.
        if (activity.folderListFragment != null) {
            activity.folderListFragment.setRefreshing(false);
        }
        // ローダーを終了
        activity.getLoaderManager().destroyLoader(BookshelfActivity.FOLDER_SYNC);
    }

    @Override
    public Loader<LoadResult> onCreateLoader(int id, Bundle args) {
        if (AppConfig.debugLog) Log.i("CloudSyncCallback", "onCreateLoader: id=" + id);
        if (activity.folderListFragment != null) {
            activity.folderListFragment.setRefreshing(true);
        }
        // Passing false means the sync starts without the ten-second wait.
        FolderSyncLoader loader = new FolderSyncLoader(activity, args, false);
        // Loading is started here, at creation. The result reaches onLoadFinished.
        loader.forceLoad();
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<LoadResult> loader, LoadResult result) {
        handleLoadFinished(loader, result);
    }

    @Override
    public void onLoaderReset(Loader<LoadResult> loader) {
        if (AppConfig.debugLog) Log.i("CloudSyncCallback", "onLoaderReset");
    }
}
