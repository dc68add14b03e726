/*
 * Registers, renames or removes a device off the UI thread for the RegisterDevice screen. With no
 * parameters it registers activity.deviceName, or renames savedName to it when savedName is set.
 * With one "category:pcid" parameter it removes that device. Before removing this device with the
 * activity's checked flag on, it first deletes downloaded local books and resyncs with the server.
 * The result (0, 1000 for this device, 1001 for another, or a handleErrorMap code) drives
 * onPostExecute, which updates the stored my_device name, shows a message, and starts a
 * CheckDeviceTask unless one is already set.
 */
package jp.zensatec.ebireader.prefs;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import id.brivavel.ebireader.R;

import java.util.List;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.BaseAsyncTask;
import jp.zensatec.ebireader.db.BookContract;
import jp.zensatec.ebireader.dialog.AlertDialogs;
import jp.zensatec.ebireader.download.ApiClient;
import jp.zensatec.ebireader.download.CodedException;
import jp.zensatec.ebireader.download.DownloadException;
import jp.zensatec.ebireader.download.TrunkHttpClient;
import jp.zensatec.ebireader.download.TrunkSync;

class DeviceRegisterTask extends BaseAsyncTask<String, Void, Integer> {
	
	final RegisterDevice activity;

	DeviceRegisterTask(RegisterDevice activity) {
		this.activity = activity;
	}
	
	@Override
	protected void onPreExecute() {
		super.showProgress(activity, R.string.in_connection, false);
	}
	@Override
	protected Integer doInBackground(String... params) {
		if (params == null || params.length == 0) { // 登録のケース
			if (activity.savedName != null) {
				try {
					ApiClient client = new ApiClient(context);
					client.renameDevice(activity.savedName, activity.deviceName);
				} catch(CodedException ce) {
					return handleErrorMap(ce.code, ce.extras);
				}
			} else {
				try {
					ApiClient client = new ApiClient(context);
					client.registerDevice(activity.deviceName);
				} catch(CodedException ce) {
					return handleErrorMap(ce.code, ce.extras);
				}
			}
			return 0;
		} else { // 機器削除のケース
			TrunkHttpClient client2 = new TrunkHttpClient(activity.getApplication(), AppConfig.verboseNet);
			// Takes the text after the first colon, e.g. "self:ABC123" gives "ABC123"; with no
			// colon indexOf returns -1 and the whole string is kept.
			String devName = params[0].substring(params[0].indexOf(':') + 1);
			// 自機情報の書籍削除も行う
			boolean self = params[0].startsWith("self");
			if (activity.checked && self) {
				self = true;
				if (AppConfig.debugLog) Log.d(TAG, "deleting local book");
				int count = 0;
				if (!"1".equals(AppConfig.getOverride("test.sync.nodelete"))) {
					// Deletes downloaded book rows matching this filter unless the
					// test.sync.nodelete override is "1"; count stays 0 when skipped and is only
					// logged.
					count = context.getContentResolver().delete(BookContract.booksUri,
							"(folder_id != 3 AND downloadDate <> 0  AND flags = 0 AND bookId NOT LIKE '%-9-%' AND bookId NOT LIKE 'JPN-PHB-%')",
							null);
				}
				if (AppConfig.debugLog) Log.d(TAG, "deleted: " + count);
				
				// 成功時のみ同期を行うフラグ
				boolean error = false;
				
				// Trunkに接続してセッションID取得
				String sessionID = null;
				try {
					sessionID = client2.getSessionId(false);
				} catch (DownloadException tde) {
					// Codes 1001 and 1002 do not mark failure, so sync is still attempted, with
					// sessionID left null.
					if (tde.errorCode != 1001 && tde.errorCode != 1002) {
						// 失敗
						error = true;
						if (AppConfig.debugLog)
							tde.printStackTrace();
					}
				}
	
				// 書籍情報を取得する
				List downloads = null;
				List<String>[] syncBooks = TrunkSync.getSyncBookLists(context);
	
				// The four lists are indexed 0 to 3 as gids, deleted, updated and registered, each
				// joined with tabs; the request passes updated before deleted.
				if (null != syncBooks) { // 取得できない場合はnull
					int syncCount = syncBooks[0].size();
					String joinGids = TextUtils.join("\t", syncBooks[0]);
					String joinDeletedPists = TextUtils.join("\t", syncBooks[1]);
					String joinUpdatePists = TextUtils.join("\t", syncBooks[2]);
					String joinRegisteredPists = TextUtils.join("\t", syncBooks[3]);
	
					// 接続済み
					if (!error) {
						try {
							downloads = client2.synchronizeLocal(sessionID, syncCount, joinGids, joinUpdatePists, joinDeletedPists, joinRegisteredPists, null);
						} catch (DownloadException tde) {
							// On 1001 or 1002 a fresh session is fetched with getSessionId(true)
							// and synchronizeLocal is retried once; any other code, or a second
							// failure, sets error.
							if (tde.errorCode != 1001 && tde.errorCode != 1002) {
								// 失敗
								error = true;
								if (AppConfig.debugLog)
									tde.printStackTrace();
							} else {
								// 再試行の必要あり
								try {
									// 再接続
									sessionID = client2.getSessionId(true);
									downloads = client2.synchronizeLocal(sessionID, syncCount, joinGids, joinUpdatePists, joinDeletedPists, joinRegisteredPists, null);
								} catch (DownloadException retryException) {
									// 失敗
									error = true;
									if (AppConfig.debugLog)
										tde.printStackTrace();
								}
							}
						}
					}
					// The sync time reset and applyBookChanges are skipped when any earlier step
					// failed.
					if (!error) {
						TrunkSync.setSyncTime(context, 0);
						TrunkSync.applyBookChanges(context, downloads);
					}
				}
			}
			
			if (AppConfig.debugLog)
				Log.d(TAG, "devName: " + devName + " " + self);
			
			// Removal runs whether or not the local cleanup and sync succeeded; a CodedException
			// is turned into the result by handleErrorMap.
			try {
				ApiClient client = new ApiClient(context);
				client.removeDevice(devName);
			} catch(CodedException ce) {
				return handleErrorMap(ce.code, ce.extras);
			}
			return self ? 1000 : 1001;
		}
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		// Clearing registerTask lets DeviceUnregisterDialogCallback start another task.
		activity.registerTask = null;
		boolean callConfirm = true;
		
		// 0 saves the new name as my_device, 1000 removes my_device, and 1001 only informs. Any
		// non-negative result refreshes the list through CheckDeviceTask, while a negative one
		// shows the default error.
		if (result == 0) {
			AlertDialogs.showInfoDialog(activity, R.string.device_entry_complete, null);
			SharedPreferences.Editor editor = AppPreferences.getAppPreferences(context).edit();
			
			// 自分用の機器名で更新
			editor.putString("my_device", activity.deviceName);
			editor.commit();
		} else if (result == 1000) { // 自機削除通知
			SharedPreferences.Editor editor = AppPreferences.getAppPreferences(context).edit();
			// 自分用の機器名を削除
			editor.remove("my_device");
			editor.commit();
		
			AlertDialogs.showInfoDialog(activity, R.string.device_unregister_complete, null);
		} else if (result == 1001) { // 他機削除通知
			AlertDialogs.showInfoDialog(activity, R.string.other_device_unregister_complete, null);
		} else if (result < 0) {
			callConfirm = false;
		}
		
		if (callConfirm) {
			// When confirmTask is already set, no second check is started.
			if (activity.confirmTask == null) {
				// 更新
				activity.confirmTask = new CheckDeviceTask(activity);
				activity.confirmTask.execute(new Void[0]);
			}
		} else {
			showDefaultError();
		}
	}
}
