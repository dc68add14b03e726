/*
 * Receives the callbacks of the fragment's book operation loader. Creating the loader turns on the
 * refresh indicator and builds a BookOperationLoader from the given arguments. When the loader
 * finishes, it is destroyed, and the callback then either shows the server error or asks the
 * activity to refresh its content.
 */
package jp.zensatec.ebireader.bookshelf;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.util.Log;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.dialog.AlertDialogs;
import jp.zensatec.ebireader.download.CodedException;

import app.deviceinfo.LoadResult;

/**
 * 本の操作を行うローダの完了を待つリスナ
 */
class BookLoaderCallbacks implements LoaderManager.LoaderCallbacks {

    /** 本棚一覧フラグメント */
    final BookListFragment fragment;

    /**
     * ローダの完了を待つリスナを生成します
     * @param fragment 本棚一覧フラグメント
     */
    BookLoaderCallbacks(BookListFragment fragment) {
        super();
        this.fragment = fragment;
    }

    public void handleLoadFinished(Loader loader, LoadResult data) {
        if (AppConfig.debugLog) Log.i("BookOperationCallback", "onLoadFinished");
        // Results that arrive after the fragment is detached are ignored entirely, including
        // destroying the loader.
        if (fragment.isAdded()) {
            try {
                // The operation loader is destroyed after it finishes so the next operation creates a
                // new loader with new args. A failure here is only logged.
                fragment.getLoaderManager().destroyLoader(BookListFragment.LOADER_BOOK_OPERATION);
            } catch (Exception ignore) {
                if (AppConfig.debugLog) ignore.printStackTrace();
            }
            // The error is shown as a server error dialog, and control then falls through to turn
            // the refresh indicator off.
            if (data != null && data.error != null) {
                AlertDialogs.showServerError(fragment.activity, (CodedException) data.error);
            } else if (fragment.loader != null) {
                if (AppConfig.debugLog) Log.i("BookOperationCallback", "tell loader content changed");
                if (fragment.activity != null) fragment.activity.refreshContent();
                return;
            }
            // Reached after an error, or after success when the fragment has no content loader.
            fragment.setRefreshing(false);
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        if (AppConfig.debugLog) Log.i("BookOperationCallback", "onCreateLoader: id=" + id);
        // Paired with the setRefreshing(false) in handleLoadFinished.
        fragment.setRefreshing(true);
        return new BookOperationLoader(fragment.activity, args);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw LoaderCallbacks interface passes the result as Object, so it is cast to
        // LoadResult here.
        handleLoadFinished(loader, (LoadResult) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (AppConfig.debugLog) Log.i("BookOperationCallback", "onLoaderReset");
    }

}
