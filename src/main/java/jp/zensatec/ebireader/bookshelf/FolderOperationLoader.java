/*
 * Runs one folder change through ApiClient, picked by which key is in the arguments (create,
 * rename or delete), then syncs folders with the cloud and returns the sync's LoadResult. The
 * loader starts its work once and caches whatever it delivers. Later starts re-deliver that result
 * instead of repeating the call.
 */
package jp.zensatec.ebireader.bookshelf;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import app.deviceinfo.LoadResult;
import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.cloud.CloudFolderSync;
import jp.zensatec.ebireader.download.ApiClient;
import jp.zensatec.ebireader.download.CodedException;

/**
 * フォルダの処理完了後にフォルダの同期を行う。
 */
public class FolderOperationLoader extends AsyncTaskLoader{
	private Bundle args;
	private Object cachedResult;
	private boolean loadStarted;
	
	public FolderOperationLoader(Context context, Bundle extras) {
		super(context);
		args = extras;
	}

	private void createNewFolder() throws CodedException {
		String folderName = args.getString("new_folder");
		if (AppConfig.debugLog) {
			Log.d("FolderOperation", "newFolder: " + folderName);
		}

		ApiClient api = new ApiClient(getContext());
    	api.createFolderIfNamed(folderName);
	}
	
	private void renameFolder() throws CodedException {
		String folderName = args.getString("rename_folder");
		int id = args.getInt("rename_id");
		
		// getInt returns 0 when "rename_id" is absent, so the rename is skipped for a missing or
		// non-positive id while the sync below still runs.
		if (id > 0) {
			if (AppConfig.debugLog) {
				Log.d("FolderOperation", "renameFolder: trunk id=" + id + " " + folderName);
			}

			ApiClient api = new ApiClient(getContext());
			api.renameFolder(id, folderName);
		}
	}
	
	private void deleteFolder() throws CodedException {
		int id = args.getInt("delete_folder");
		
		if (id > 0) {
			if (AppConfig.debugLog) {
				Log.d("FolderOperation", "deleteFolder: " + id);
			}
			
			ApiClient api = new ApiClient(getContext());
			api.deleteFolder(id);
		}
	}
	
	public LoadResult runOperation() {
		LoadResult result;
		
		try {
			// Only the first matching key is acted on: a Bundle with both "new_folder" and
			// "delete_folder" only creates.
			if (args.containsKey("new_folder")) {
				createNewFolder();
			} else if (args.containsKey("rename_folder")) {
				renameFolder();
			} else if (args.containsKey("delete_folder")) {
				deleteFolder();
			}

			// The sync runs after any operation, and also when none of the three keys is present.
			CloudFolderSync cs = new CloudFolderSync(getContext());
			result = cs.syncFolders(false);
		} catch (CodedException e) {
			// バックグラウンド処理で発生した CodedException はここで捕捉する
			result = new LoadResult(null, e);
		}

		return result;
	}
	
	@Override
	public Object loadInBackground() {
		return runOperation();
	}

	@Override
	public void onStartLoading() {
		if (AppConfig.debugLog) {
			Log.i("FolderOperation", "onStartLoading: " + args);
		}

		// Loads only once: a finished result is delivered again when the loader is restarted, and
		// a load still running delivers when it ends.
		if (cachedResult != null) {
			deliverResult(cachedResult);
		} else if (!loadStarted) {
			loadStarted = true;
			this.forceLoad();
		}
	}

	@Override
	public void deliverResult(Object data) {
		// Caching before super.deliverResult lets onStartLoading re-deliver the value later. This
		// includes an error result, since any non-null result is kept.
		cachedResult = data;
		super.deliverResult(data);
	}
}
