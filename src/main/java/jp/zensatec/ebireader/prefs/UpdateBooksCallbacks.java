/*
 * Drives BookCheckLoader through the activity's LoaderManager under the fixed loader id 3000.
 * startLoading shows progress and restarts the loader, and onCreateLoader builds it and forces the
 * load. onLoadFinished hands the LoadResult to deliverResult, which destroys the loader before
 * calling onTaskEnded.
 */
package jp.zensatec.ebireader.prefs;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.util.Log;

import id.brivavel.ebireader.R;

import app.deviceinfo.LoadResult;

import jp.zensatec.ebireader.AppConfig;

public class UpdateBooksCallbacks implements LoaderManager.LoaderCallbacks {
    PrefsMainActivity activity;
    public UpdateBooksCallbacks(PrefsMainActivity activity) {
        this.activity = activity;
    }
    public void startLoading() {
        activity.showInProgress(R.string.in_progress);
        // restartLoader drops any running loader with this id, so each call starts a fresh check.
        activity.getLoaderManager().restartLoader(3000, null, this);
    }

    public void deliverResult(Loader loader, LoadResult result) {
        if (AppConfig.debugLog) Log.i("UpdateBooks", "onLoadFinished: ");
        // Destroying the loader first means isLoading and stopLoading find no loader once the
        // result is delivered.
        activity.getLoaderManager().destroyLoader(3000);
        activity.onTaskEnded(result);
    }

    public boolean isLoading() {
        Loader loader = activity.getLoaderManager().getLoader(3000);
        // No loader, or one of another type, counts as not loading.
        if (loader != null && loader instanceof BookCheckLoader) {
            return ((BookCheckLoader)loader).loading;
        } else {
            return false;
        }
    }

    public void stopLoading() {
        Loader loader = activity.getLoaderManager().getLoader(3000);
        if (loader != null && loader instanceof BookCheckLoader) {
            ((BookCheckLoader)loader).cancelLoad();
        }
    }

    @Override
    public Loader onCreateLoader(int msgType, Bundle arg1) {
        if (AppConfig.debugLog) Log.i("UpdateBooks", "onCreateLoader: " + msgType);
        Loader loader = null;
        // Any other id yields null.
        if (msgType == 3000) {
            loader = new BookCheckLoader(activity);
            loader.forceLoad();
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object obj) {
        deliverResult(loader, (LoadResult) obj);
    }

    @Override
    public void onLoaderReset(Loader l) {
        if (AppConfig.debugLog) Log.i("UpdateBooks", "onLoaderReset: ");
    }
}
