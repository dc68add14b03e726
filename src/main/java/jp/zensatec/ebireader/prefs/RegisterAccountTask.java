/*
 * Logs the user in and registers this device for the RegisterAccount screen. onPreExecute reads
 * the name and password on the UI thread; when the password field only holds the mask of a stored
 * secret, password becomes null so the stored hash is reused. doInBackground checks the existing
 * server status, connects with the SHA hash, saves the credentials and session, and registers the
 * device. It then deletes cached book rows and, if a login was already active, resyncs books. The
 * loginType field records whether login finished before a failure. That picks the error table and
 * decides whether onPostExecute shows the device error dialog or the plain error handling.
 */
package jp.zensatec.ebireader.prefs;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;

import id.brivavel.ebireader.R;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.BaseAsyncTask;
import jp.zensatec.ebireader.BookRegistry;
import jp.zensatec.ebireader.DefaultFlags;
import jp.zensatec.ebireader.cloud.DeviceRegistrationTask;
import jp.zensatec.ebireader.db.BookContract;
import jp.zensatec.ebireader.db.EBookSettingsDao;
import jp.zensatec.ebireader.db.EBookSettingsRecord;
import jp.zensatec.ebireader.dialog.AlertDialogs;
import jp.zensatec.ebireader.download.ApiClient;
import jp.zensatec.ebireader.download.DownloadException;
import jp.zensatec.ebireader.download.TrunkHttpClient;
import jp.zensatec.ebireader.download.TrunkSync;
import jp.zensatec.ebireader.net.Support;
import lib.shared.util.crypto.CryptoUtils;

class RegisterAccountTask extends BaseAsyncTask<Void, Void, Integer> {
	final RegisterAccount activity;

	RegisterAccountTask(RegisterAccount activity) {
		this.activity = activity;
	}

	/**
	 * Set in onPreExecute on the UI thread and read in doInBackground; passwordLength is the
	 * trimmed typed length saved with the hash.
	 */
	String userName, password;
	int passwordLength;

	/**
	 * 処理の進捗<br />
	 * 0:アカウント登録前<br />
	 * 1:アカウント登録済み
	 */
	private int loginType = 0;
	/**
	 * Set when checkStatus answers "OK" before the new login, meaning an earlier login was still
	 * active; it gates the book resync and the book cleanup done on failure.
	 */
	boolean loginSucceeded = false;

	@Override
	protected void onPreExecute() {
		super.showProgress(activity, R.string.in_connection, true);
		// With login type -1 no fields are read, so both stay null, passwordLength stays 0 and the
		// background step uses the stored secret hash.
		if (activity.loginType == -1) {
			userName = null;
			password = null;
		} else {
			// Login type 2 takes fixed placeholder strings; other types read both edit fields,
			// lowercasing the password with Locale.US before it is hashed.
			if (activity.loginType == 2) {
				userName = "Weibo Account";
				password = "**********";
			} else {
				userName = ((EditText) activity.findViewById(R.id.pref_account_name)).getText().toString();
				password = ((EditText) activity.findViewById(R.id.pref_account_passwd)).getText().toString()
						.toLowerCase(Locale.US);
			}

			// 1度でもパスワードを登録していればDB上に残っているのでそちらを優先する
			EBookSettingsRecord record = EBookSettingsDao.getSettings(activity);
			userName = userName.trim();
			password = password.trim();
			passwordLength = password.length();
			// Input equal to the first secretLength asterisks counts as the untouched mask, e.g. a
			// stored length of 8 and "********" make password null, while passwordLength still
			// records 8.
			if (record != null && record.secretLength > 0 && password.equals(
					"****************************************************************".substring(0, record.secretLength))) {
				// password未入力、サービス呼びたくないのでnullにする
				password = null;
			}
		}
	}

	/**
	 * 起動時処理<br />
	 * 現状のサーバー側にログイン済みかどうか確認する
	 *
	 * @return 成功/失敗
	 */
	@Override
	protected Integer doInBackground(Void... params) {
		ApiClient client = new ApiClient(context);
		// Queried before the new login, so "OK" reflects a session left from an earlier login.
		String loggedIn = client.checkStatus("account");

		SharedPreferences.Editor editor = AppPreferences.getAppPreferences(activity).edit();

		if (AppConfig.debugLog)
			Log.d("AccountChecker", "checkStatus: " + loggedIn);

		if ("OK".equals(loggedIn)) {
			loginSucceeded = true;
		}

		TrunkHttpClient client2 = null;
		try {
			client2 = new TrunkHttpClient(activity.getApplication(), AppConfig.verboseNet);
			// A null password reuses the hash stored in the settings; otherwise the lowercased
			// password is hashed with SHA.
			String secretHash = (password == null ? EBookSettingsDao.getSettings(context).secret : CryptoUtils.hash(
					password, "SHA"));
			String envId = BookRegistry.getEnvId(context);
			String apkVersion = Support.getPackageVersion(context);
			int apkVersionExt = Support.getExtensionNumber(apkVersion);
			if ("indonesia".equals("china") && activity.loginType == -1) {
				client2.trunkConnect("logout", userName, secretHash, envId, apkVersion, apkVersionExt,
						activity.loginType);
				editor.putString("sns_deviceid", null).commit();
				editor.putInt("login_type", 0).commit();
				EBookSettingsDao.saveSettings(context, null, null, 0);
				return 0;
			}

			// A DownloadException from this call is mapped through trunkConnectStatus because
			// loginType is still 0.
			String sessionID = client2.trunkConnect("login", userName, secretHash, envId, apkVersion, apkVersionExt,
					activity.loginType);

			if ("indonesia".equals("china") && activity.loginType == 2) {
				editor.putInt("login_type", 2).commit();
				userName = client2.nickname; // WEIBOの場合はサーバーから返された名前を使う
			} else {
				editor.putInt("login_type", 1).commit();
			}
			// Saving passwordLength lets a later visit recognise the mask; each editor change is
			// committed at once.
			EBookSettingsDao.saveSettings(context, userName, secretHash, passwordLength);
			editor.putString("sessionID", sessionID).commit();
			// The plain password is written only when one was typed, so the mask case leaves the
			// earlier value in place.
			if (password != null) editor.putString("plain_password", password).commit();

			if (AppConfig.debugLog)
				Log.d("AccountChecker", "account register ok");

			// From here a failure means login succeeded but the device step did not, so errors use
			// RegisterAccount.statusMessages and onPostExecute builds the device error dialog.
			loginType = 1;
			// featureFEnabled chooses DeviceRegistrationTask or the client's registDevice; either
			// way my_device is saved only if that call returns without throwing.
			if (DefaultFlags.featureFEnabled) {
				DeviceRegistrationTask.registerDevice(context, client2, sessionID, activity.deviceName);

			} else {
				client2.registDevice(sessionID, activity.deviceName);
			}

			// 自分用の機器名で更新
			editor.putString("my_device", activity.deviceName).commit();

			if (AppConfig.debugLog)
				Log.d("AccountChecker", "device register ok");

			if (AppConfig.debugLog)
				Log.d("AccountChecker", "Login Type Basic");

			// Book rows with a null or empty fileURI are removed after each successful device
			// registration.
			deleteCachedFiles(); // キャッシュ済みファイルを削除する

			// 書籍情報を取得する
			if (loginSucceeded) { // ログイン済みだった場合
				List<String>[] syncBooks = TrunkSync.getSyncBookLists(context);
				// Without sync lists the task ends as a success with no resync.
				if (null == syncBooks) {
					return 0;
				}
				int syncCount = syncBooks[0].size();
				String joinGids = TextUtils.join("\t", syncBooks[0]);
				String joinDeletedPists = TextUtils.join("\t", syncBooks[1]);
				// The updated list (index 2) is passed before the deleted list (index 1) in both
				// synchronizeLocal calls.
				String joinUpdatePists = TextUtils.join("\t", syncBooks[2]);
				String joinRegisteredPists = TextUtils.join("\t", syncBooks[3]);
				try {
					List downloads = client2.synchronizeLocal(sessionID, syncCount,
							joinGids, joinUpdatePists, joinDeletedPists, joinRegisteredPists, null);
					TrunkSync.setSyncTime(context, 0);
					TrunkSync.applyBookChanges(context, downloads);
				} catch (DownloadException tde) {
					// Codes 1001 and 1002 get one retry with a fresh session from
					// getSessionId(true); other codes and retry failures are only logged, and the
					// task still returns 0.
					if (tde.errorCode == 1001 || tde.errorCode == 1002) {
						try {
							// 再接続
							sessionID = client2.getSessionId(true);
							List downloads = client2.synchronizeLocal(sessionID, syncCount,
									joinGids, joinUpdatePists, joinDeletedPists, joinRegisteredPists, null);
							TrunkSync.setSyncTime(context, 0);
							TrunkSync.applyBookChanges(context, downloads);
						} catch (DownloadException retryException) {
							// 失敗
							if (AppConfig.debugLog)
								retryException.printStackTrace();
						}
					} else {
						// 失敗
						if (AppConfig.debugLog)
							tde.printStackTrace();
					}
				}

			}
		} catch (DownloadException de) {
			if (AppConfig.debugLog)
				Log.e("AccountChecker", de.toString());
			// ステータスコード毎のエラーハンドリング
			Map myMap = loginType == 0 ? TrunkHttpClient.trunkConnectStatus : RegisterAccount.statusMessages;
			return handleErrorMap(de.errorCode, myMap);
		} catch (Exception e) {
			if (AppConfig.debugLog)
				e.printStackTrace();
			// Any other exception is reported as code -9001 against the login status table.
			return handleErrorMap(-9001, TrunkHttpClient.trunkConnectStatus);
		}
		return 0;
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		if (AppConfig.debugLog)
			Log.d("AccountChecker", "onPostExecute: " + result);
		// The activity's reference to this task is cleared on completion, as onCancelled also
		// does.
		activity.loginTask = null;
		// 中国版時のみのハンドリング
		if ("indonesia".equals("china")) {
			if (activity.loginType == -1
					&& EBookSettingsDao.getSettings(activity).account == null) {
				activity.weiboButton.setText(R.string.weibologin);
				activity.okButton.setEnabled(true);
				activity.accountNameEdit.setEnabled(true);
				activity.accountNameEdit.setText("");
				activity.passwordEdit.setEnabled(true);
				activity.passwordEdit.setText("");
			}
		}
		// 0 covers success and the early exit with no sync lists; RegisterCompleteCallback then
		// shows the guide layout or closes the screen.
		if (result == 0) {
			if ("indonesia".equals("china") && activity.loginType == -1) {
				AlertDialogs.showInfoDialog(activity, R.string.account_register_logout,
						new RegisterCompleteCallback(activity));
			} else {
				AlertDialogs.showInfoDialog(activity, R.string.account_register_complete,
						new RegisterCompleteCallback(activity));
				if ("indonesia".equals("china") && activity.loginType == 2) {
					activity.weiboButton.setText(R.string.logout);
					activity.okButton.setEnabled(false);
					activity.accountNameEdit.setEnabled(false);
					activity.passwordEdit.setEnabled(false);
				}
			}
		} else {
			String msg;
			if (loginType == 1) { // アカウント登録済み
				try {
					// errorMessage is used as a format pattern with the device name as its
					// argument, so a %s in it names the device.
					msg = String.format(errorMessage, activity.deviceName);
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);

					builder.setIcon(R.drawable.ic_alert_warning).setTitle(R.string.error).setMessage(msg);
					// On first setup OK opens the device registration screen through
					// RegisterDeviceRedirectListener; otherwise OK only closes the dialog.
					if (activity.firstTime) {
						builder.setPositiveButton(R.string.ok, new RegisterDeviceRedirectListener(this))
								.setNegativeButton(R.string.cancel, null);
					} else {
						// With an earlier active login, matching downloaded books are deleted
						// unless test.sync.nodelete is "1", and a positive count replaces the
						// message with deleted_books.
						if (loginSucceeded) {
							int count = 0;
							if (!"1".equals(AppConfig.getOverride("test.sync.nodelete"))) {
								count = context.getContentResolver().delete(BookContract.booksUri,
										"(folder_id != 3 AND downloadDate <> 0  AND flags = 0 AND bookId NOT LIKE '%-9-%' AND bookId NOT LIKE 'JPN-PHB-%')",
										null);
							}
							if (count > 0) {
								builder.setMessage(R.string.deleted_books);
							}
							builder.setPositiveButton(R.string.ok, null);
						} else {
							builder.setPositiveButton(R.string.ok, null);
						}
					}

					activity.alertDialog = builder.show();
					// The dialog stays in activity.alertDialog until ClearAccountDialogListener
					// nulls it on dismissal.
					activity.alertDialog.setOnDismissListener(new ClearAccountDialogListener(this));
				} catch (Exception e) {
					if (AppConfig.debugLog)
						e.printStackTrace();
				}
			} else {
				if (loginSucceeded) {
					// Login failed with an earlier active session: a positive count from
					// checkAndDeleteAll shows delete_old_books instead of the default error.
					int count = TrunkSync.checkAndDeleteAll(context);
					if (count > 0) {
						// 古い書籍はクリアした旨表示する
						AlertDialogs.showInfoDialog(context, R.string.delete_old_books, null);
					} else {
						// シンプルにエラーを表示する
						showDefaultError();
					}
				} else {
					showDefaultError();
				}
			}
		}
	}

	@Override
	protected void onCancelled(Integer result) {
		if (AppConfig.debugLog)
			Log.d("AccountChecker", "onCancelled: " + result);
		// Cancellation clears loginTask without showing any dialog.
		activity.loginTask = null;
	}

	private void deleteCachedFiles() {
		ContentResolver cr = this.activity.getContentResolver();
		// IFNULL maps a null fileURI to an empty string, so this matches rows whose fileURI is
		// null or empty.
		int count = cr.delete(BookContract.booksUri, "LENGTH(IFNULL(fileURI, '')) = 0", null);
		if (AppConfig.debugLog) {
			Log.d("AccountChecker", "account changed and delete all cached files: " + count);
		}
	}
}
