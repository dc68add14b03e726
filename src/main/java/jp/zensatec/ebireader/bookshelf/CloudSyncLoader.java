/*
 * Runs the cloud sync on a loader worker thread and returns a LoadResult that tells the caller
 * what happened. Three preconditions are checked in order: offline mode gives 1, no network gives
 * 2, no stored credentials gives 3, and in those cases nothing is synced. Otherwise folders sync
 * first, then books, the one-shot force flag is cleared, and a local "ebireader_bookshelf"
 * broadcast asks receivers to reload books. cancelLoadInBackground reaches the running book sync
 * through the syncTask field.
 */
package jp.zensatec.ebireader.bookshelf;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import app.deviceinfo.LoadResult;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.cloud.CloudBookSync;
import jp.zensatec.ebireader.cloud.CloudFolderSync;
import jp.zensatec.ebireader.db.EBookSettingsDao;
import jp.zensatec.ebireader.download.TrunkHttpClient;
import jp.zensatec.ebireader.prefs.AppPreferences;

/**
 * 同期処理
 */
public class CloudSyncLoader extends AsyncTaskLoader<LoadResult> {
    
    /**
     * Set only while syncBooks runs, so a cancel request affects only a sync in progress.
     */
    CloudBookSync syncTask = null;
    
    boolean delay = false;

    public CloudSyncLoader(Context context, Boolean delay) {
        super(context);
        this.delay = delay;
    }

    public LoadResult performSync() {
        if (AppConfig.debugLog) Log.i("CloudLoader", "==> loadInBackground: " + Thread.currentThread().getName());
        LoadResult result;
        if (BookshelfPrefs.isOfflineMode(getContext())) {
            if (AppConfig.debugLog) Log.v("CloudLoader", "OFFLINE skip syncFolder");
            result = new LoadResult(Integer.valueOf(1));
        } else if (!TrunkHttpClient.isNetworkConnected(getContext())) {
            if (AppConfig.debugLog) Log.v("CloudLoader", "NO NETWORK skip syncFolder");
            result = new LoadResult(Integer.valueOf(2));
        } else if (!EBookSettingsDao.hasCredentials(getContext())) {
            if (AppConfig.debugLog) Log.v("CloudLoader", "NO ACCOUNT skip syncFolder");
            result = new LoadResult(Integer.valueOf(3));
        } else {
            // 遅延指定時は同期前に待機
            if(delay) {
                try {
                    // Waits 10 s (10000 ms); an interrupt ends the wait early and the sync still
                    // goes ahead.
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    if (AppConfig.debugLog) e.printStackTrace();
                }
            }
            new CloudFolderSync(getContext()).syncFolders(true);
            syncTask = new CloudBookSync(getContext());
            SharedPreferences prefs = AppPreferences
                    .getAppPreferences(getContext());
            boolean forceUpdate = prefs.getBoolean("force_cloud_sync", false);
            if (AppConfig.debugLog) Log.d("CloudLoader", "cloud sync forceUpdate: " + forceUpdate);
            result = syncTask.syncBooks(1, forceUpdate,
                    false);
            // Cleared whatever syncBooks returned, so a forced update applies to one run only.
            prefs.edit().putBoolean("force_cloud_sync", false).commit();
            
            Intent intent = new Intent("ebireader_bookshelf");
            intent.putExtra("reload_book", "reload books");
            android.support.v4.content.LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            // Cleared after the broadcast, so a late cancel no longer reaches a finished sync.
            syncTask = null;
        }
        return result;
    }
    
    @Override
    public void cancelLoadInBackground() {
        if (syncTask != null) syncTask.cancelled = true;
    }

    @Override
    public LoadResult loadInBackground() {
        return performSync();
    }
}
