/*
 * Runs one book-upload loader with id 10002 through the activity's LoaderManager, kept as a single
 * shared instance. start binds the activity and callback and restarts the loader only when no
 * upload is in progress. onCreateLoader signals onUploadStart and forces an UploadLoader to load.
 * onLoadFinished passes the result to handleLoadResult, which ends the progress display, shows a
 * dialog for the outcome and destroys the loader. onLoaderReset drops the activity and callback.
 */
package jp.zensatec.ebireader.cloud;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.util.Log;

import app.deviceinfo.LoadResult;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.dialog.AlertDialogs;
import jp.zensatec.ebireader.download.CodedException;

/**
 * ローダーを使った本のデータアップロード 
 */
public class UploadBooksManager extends ActivityHolder implements LoaderManager.LoaderCallbacks {

	private static UploadBooksManager instance = null;

	private UploadBooksManager() {
	}

	/**
	 * Maps error codes to messages: -9001 asks for an account, -9002 reports no network, and any
	 * other code asks to try again.
	 */
	private void showErrorMessage(int phase) {
		int id;
		switch (phase) {
		case -9001:
			id = R.string.need_account;
			break;
		case -9002:
			id = R.string.no_network_connection;
			break;
		default:
			id = R.string.try_again;
			break;
		}
		try {
			AlertDialogs.showErrorDialog(activity, id, null);
		} catch (Exception e) {
			if (AppConfig.debugLog) e.printStackTrace();
		}
		
	}
	
	
	public static UploadBooksManager getInstance() {
		if (instance == null) {
			instance = new UploadBooksManager();
		}
		return instance;
	}

	/**
	 * An upload counts as running only when the activity is set, loader 10002 is an UploadLoader,
	 * and its uploading flag is true.
	 */
	private boolean isLoaderRunning() {
		if (activity == null)
			return false; // UploadBookLoaderは終了している
		Loader loader = activity.getLoaderManager().getLoader(10002);
		if (loader == null || !(loader instanceof UploadLoader)) {
			return false; // UploadBookLoaderは終了している
		}
		if (!((UploadLoader)loader).uploading) {
			return false;
		}
		return true;
	}

	private UploadCallback callback = null;
	
	@Override
	public void clearActivity() {
		super.clearActivity();
		callback = null;
	}

	/**
	 * A call made while an upload is running is ignored and keeps the first activity and callback.
	 */
	public void start(Activity activity, Bundle params, UploadCallback callback) {
		if (!isLoaderRunning()) {
			super.setActivity(activity);
			this.callback = callback;
			LoaderManager lm = activity.getLoaderManager();
			lm.restartLoader(10002, params, this);
		}
	}

	public void handleLoadResult(Loader loader, LoadResult result) {
		if (AppConfig.debugLog) Log.i("UploadBooks", "onLoadFinished");
		// onUploadEnd fires before the result is examined, even when the loader is not an
		// UploadLoader.
		if (callback != null) {
			callback.onUploadEnd();
		}
		if (loader instanceof UploadLoader) {
			try {
				if (result != null) {
					if (result.error != null) {
						if (result.error instanceof CodedException) {
							AlertDialogs.showServerError(activity, (CodedException)result.error);
						} else {
							showErrorMessage(-9999);
						}
					} else if (result.value != null) {
						// The value is cast to Integer. Code 0 (full success) and code 1 (partial
						// upload) report true, and code 2 (no book to upload) reports false. Any
						// other code goes to showErrorMessage, so -9002, for example, shows the
						// no-network message.
						int code = (Integer) (result.value);
						if (code == 0) {
							AlertDialogs.showInfoDialog(activity, R.string.success_to_upload, null);
							if (callback != null) {
								callback.onUploadResult(true);
							}
						} else if(code == 1) {
							AlertDialogs.showInfoDialog(activity, R.string.partial_upload, null);
							if (callback != null) {
								callback.onUploadResult(true);
							}
						} else if(code == 2) {
							AlertDialogs.showInfoDialog(activity, R.string.no_book_for_upload, null);
							if (callback != null) {
								callback.onUploadResult(false);
							}
						} else {
							showErrorMessage(code);
						}
					} 
				}
				// After destroying, getLoader returns null, so isLoaderRunning lets the next start
				// proceed.
				activity.getLoaderManager().destroyLoader(loader.getId());
			} catch (Exception e) {
				if (AppConfig.debugLog) e.printStackTrace();
			}
		}
	}

	/**
	 * アプリに戻ってきたのでローディングを非表示にするかチェック
	 */
	public void onResume() {
		// On return to the app, progress is hidden if the upload loader has finished.
		if (!isLoaderRunning()) {
			if (AppConfig.debugLog) Log.d("UploadBooks", "onResume: hide progress");
			if (callback != null) {
				callback.onUploadEnd();
			}
		}
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		if (AppConfig.debugLog) Log.i("UploadBooks", "onCreateLoader: " + id);
		if (id == 10002) {
			if (callback != null) {
				callback.onUploadStart();
			}
			UploadLoader loader = new UploadLoader(activity, args);
			loader.forceLoad();
			return loader;
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		LoadResult result = (LoadResult) data;
		handleLoadResult(loader, result);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		clearActivity();
	}

}
