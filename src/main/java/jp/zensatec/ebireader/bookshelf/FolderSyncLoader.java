/*
 * Synchronises the bookshelf with the cloud in the background and then broadcasts a reload
 * request. syncFolder returns null without doing any work when offline mode is on, the network is
 * down or no credentials are stored. Otherwise it may wait first, then syncs the trunk, then the
 * folders unless skipped, then the books of one folder. The syncer field is shared with
 * cancelLoadInBackground, which stops a running book sync by setting its cancelled flag.
 */
package jp.zensatec.ebireader.bookshelf;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.deviceinfo.LoadResult;
import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.cloud.CloudBookSync;
import jp.zensatec.ebireader.cloud.CloudFolderSync;
import jp.zensatec.ebireader.db.EBookSettingsDao;
import jp.zensatec.ebireader.download.TrunkHttpClient;
import jp.zensatec.ebireader.download.TrunkSync;

public class FolderSyncLoader extends AsyncTaskLoader {
	CloudBookSync syncer = null;
	boolean delayStart = false;
	private Bundle args;
	
	/**
	 * delayStart is unboxed, so a null value throws.
	 */
	public FolderSyncLoader(Context context, Bundle args1, Boolean delayStart) {
        super(context);
        args = args1;
        this.delayStart = delayStart;
    }
	
	public LoadResult syncFolder() {
		LoadResult result = null;
		if (AppConfig.debugLog) {
			Log.i("CloudSync", "==> loadInBackground: " + Thread.currentThread().getName());
		}
		
		if (BookshelfPrefs.isOfflineMode(getContext())) {
			if (AppConfig.debugLog) {
				Log.v("CloudSync", "OFFLINE skip syncFolder");
			}
			return result;
		}
		
		//no network, return immediately
		if (!TrunkHttpClient.isNetworkConnected(getContext())) {
			if (AppConfig.debugLog) {
				Log.v("CloudSync", "NO NETWORK skip syncFolder");
			}
			return result;
		}
		
		//no account, return immediately
		if (!EBookSettingsDao.hasCredentials(getContext())) {
			if (AppConfig.debugLog) {
				Log.v("CloudSync", "NO ACCOUNT skip syncFolder");
			}
			return result;
		}
		
		//wait before syncing when a delayed start was requested
		if (delayStart)  {
			try {
				// Waits 10,000 ms; an interrupt ends the wait early and the sync goes on.
				Thread.sleep(10*1000);
			} catch (InterruptedException e) {
				if (AppConfig.debugLog) e.printStackTrace();
			}
		}
		
		// Trunk sync failures are logged, and the folder and book syncs still run.
		try {
			TrunkSync ts = new TrunkSync(getContext());
			ts.syncTrunk(false);
		} catch (Exception e) {
			if (AppConfig.debugLog) e.printStackTrace();
		}
		
		int targetFolder = 0;
		boolean skipFolder = false;
		boolean skipCheck = false;
		
		if (args != null) {
			targetFolder = args.getInt("folder_id");
			skipFolder = args.getBoolean("skip_folder");
			skipCheck = args.getBoolean("skip_check");
		}
		
		if (AppConfig.debugLog) {
			Log.d("CloudSync", "targetFolder="+targetFolder+" skipFolder="+skipFolder);
		}
		
		if (!skipFolder) {
			CloudFolderSync cfs = new CloudFolderSync(getContext());
			cfs.syncFolders(true);
		}
		
		syncer = new CloudBookSync(getContext());
		
		// A missing or zero folder_id syncs with arguments 1 and false; any other id is passed
		// through with true.
		if (targetFolder == 0) {
			result = syncer.syncBooks(1, false, skipCheck);
		} else {
			result = syncer.syncBooks(targetFolder, true, skipCheck);
		}
		
		// The reload broadcast goes out after every sync that gets past the checks, whatever
		// syncBooks returned.
		Intent intent = new Intent("ebireader_bookshelf");
		intent.putExtra("reload_book", "reload books");
		android.support.v4.content.LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
		
		syncer = null;
		return result;
	}
	
	@Override
	public void cancelLoadInBackground() {
		// Has an effect only while a book sync is in progress; before the syncer exists, or after
		// it is cleared, the call does nothing.
		if (syncer != null) {
			syncer.cancelled = true;
		}
	}
	
	@Override
	public Object loadInBackground() {
		return syncFolder();
	}
}
