/*
 * Runs a settings screen whose entries open confirmation dialogs, and the listener classes behind
 * those dialogs start the actual work: book sync, upload, book update, log sending, network status
 * and changing the save device. onCreate looks up the preferences, binds the background download
 * service and prepares an uploading dialog. onResume shows the sync and maintenance group only
 * when a stored account is non-empty, and it may start an automatic sync. Most show methods store
 * their dialog in the shared dialog field, which onPause dismisses. A save-device change runs a
 * confirmation dialog, then a copy thread and a post-copy thread that report through copyState and
 * copyProgress, and applyCopyState turns the flags those steps leave into file and database work.
 */
package jp.zensatec.ebireader.prefs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import id.brivavel.ebireader.R;

import java.io.File;
import java.util.ArrayList;

import app.deviceinfo.LoadResult;
import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.BaseAsyncTask;
import jp.zensatec.ebireader.DefaultFlags;
import jp.zensatec.ebireader.ebiReaderApp;
import jp.zensatec.ebireader.campaign.CampaignUtil;
import jp.zensatec.ebireader.cloud.LogSendTask;
import jp.zensatec.ebireader.cloud.UploadBooksManager;
import jp.zensatec.ebireader.db.BookContract;
import jp.zensatec.ebireader.db.EBookSettingsDao;
import jp.zensatec.ebireader.db.EBookSettingsRecord;
import jp.zensatec.ebireader.dialog.AlertDialogs;
import jp.zensatec.ebireader.dialog.ShopSelectDialog;
import jp.zensatec.ebireader.download.CodedException;
import jp.zensatec.ebireader.download.EBIDownloadHB;

public class PrefsMainActivity extends PrefsBaseActivity implements Preference.OnPreferenceClickListener {
	private Preference syncTrunkTitlePreference;
	private Preference shopSelectPreference;
	private Preference syncTrunkPreference;
	private Preference confirmAccountTitlePreference;
	private Preference uploadAllPreference;
	private Preference updateBooksPreference;
	private Preference campaignInfoPreference;
	Preference selectSaveDevicePreference;
	private Preference downloadLogPreference;
	private Preference networkStatusPreference;
	/**
	 * Volatile so that a value set on another thread becomes visible to the polling loop in
	 * waitForDownloadService, which would otherwise be free to keep reading a stale null.
	 */
	volatile EBIDownloadHB downloadService = null;
	private DownloadServiceConnection downloadServiceConnection = null;
	private SharedPreferences.Editor prefsEditor = null;
	/**
	 * Holds the most recently opened dialog. Each show method overwrites it, and onPause dismisses
	 * whatever it holds at that moment.
	 */
	AlertDialog dialog = null;
	UpdateBooksCallbacks activeTask;
	BaseAsyncTask networkStatusTask;
	BookSyncTask trunkSyncTask;
	BaseAsyncTask trunkStatusTask;
	private ProgressDialog inProgressDialog;
	Dialog uploadingDialog;
	UploadBooksManager uploadManager = null;
	LogSendTask logSendTask;
	ArrayList<StorageDevice> saveDevices;
	StorageDevice currentSaveDevice;
	StorageDevice otherSaveDevice;
	ProgressDialog copyProgressDialog = null;
	AlertDialog postCopyDialog = null;
	private File saveDeviceDir = null;
	private File copyTempDir = null;
	/**
	 * Shared between the UI thread and the copy runnables. applyCopyState consumes its finished,
	 * skipped, stopped and cancelled flags, while the back key and onUserLeaveHint set done while
	 * running is true.
	 */
	CopyInfo copyState = null;
	/**
	 * Reset to 0 before each copy or post-copy thread starts; the copy dialog's maximum is 100.
	 */
	int copyProgress = 0;

	/**
	 * Starting the service before binding keeps it alive after onDestroy unbinds, because a
	 * started service is not destroyed when its last client unbinds. The bind result is only
	 * logged, and the connection object is kept so that onDestroy can unbind it.
	 */
	private void bindDownloadService() {
		downloadServiceConnection = new DownloadServiceConnection(this);
		final Intent intent = new Intent();
		intent.setComponent(new ComponentName("id.brivavel.ebireader",
				"id.brivavel.ebireader.net.EBIDownloadServiceHB"));
		startService(intent);
		final boolean bindResult = bindService(intent,
				downloadServiceConnection, BIND_AUTO_CREATE);
		if (AppConfig.debugLog)
			Log.d(logTag, "Binding background downloader: " + bindResult);
	}

	/**
	 * Blocks the calling thread until downloadService is set, polling every AppConfig.WAIT_INTERVAL
	 * milliseconds. It returns at once if already connected. An interrupt is only logged and the
	 * loop goes on, so it returns only once the service is set.
	 */
	private void waitForDownloadService() {
		if (downloadService == null) {
			if (AppConfig.debugLog)
				Log.d(logTag, "waiting mEBIDownload... ");
			while (downloadService == null) {
				try {
					Thread.sleep(AppConfig.WAIT_INTERVAL);
				} catch (InterruptedException e) {
					if (AppConfig.debugLog)
						e.printStackTrace();
				}
			}
			if (AppConfig.debugLog)
				Log.d(logTag, "sEBIDownload connected");
		}
	}

	/**
	 * Each confirmation method pairs a listener that acts on the positive button with its own
	 * dismiss listener, and stores the dialog in the dialog field.
	 */
	private void showUpdateBooksDialog() {
		dialog = AlertDialogs.showConfirmDialog(this, R.drawable.ic_action_info,
				R.string.update_books, R.string.update_books_msg,
				new MainResetDialogListener(this));
		dialog.setOnDismissListener(new ClearTaskOnDismissListener(this));
	}

	private void showUploadAllDialog() {
		dialog = AlertDialogs.showConfirmDialog(this, R.drawable.ic_action_info,
				R.string.upload_all, R.string.upload_all_msg,
				new ClientOkListener(this));
		dialog.setOnDismissListener(new ClearTaskOnDismissListenerB(this));
	}

	private void showSyncTrunkDialog() {
		if (AppConfig.debugLog)
			Log.d(logTag, "SyncTrunk clicked");
		dialog = AlertDialogs.showConfirmDialog(this,
				R.drawable.ic_action_info, R.string.sync_with_trunk,
				R.string.sync_with_trunk_msg, new StartTaskOnOkListener(this));
		dialog.setOnDismissListener(new ClearTaskOnDismissListenerC(this));
	}

	private void showDownloadLogDialog() {
		// Opens a new dialog only while the dialog field is null. While the field still refers to
		// an earlier dialog, a tap here does nothing.
		if (dialog == null) {
			dialog = AlertDialogs.showConfirmDialog(this,
					R.drawable.ic_action_info, R.string.send_download_log,
					R.string.confirm_send_log, new SendLogConfirmListener(this));
			dialog.setOnDismissListener(new ClearTaskOnDismissListenerD(this));
		}
	}

	private void showNetworkStatusDialog() {
		dialog = AlertDialogs.showConfirmDialog(this,
				R.drawable.ic_action_info, R.string.maintainance_info,
				R.string.get_network_status, new NetStatCommitListener(this));
		dialog.setOnDismissListener(new PrefsDismissClearListener(this));
	}

	/**
	 * When any downloaded book exists, only a warning is shown and the device list is not built.
	 * Otherwise the primary device is marked first, and then every device's selection is
	 * recomputed. For example, with no saved path, primary A without a marker file and B with one,
	 * the first pass selects A; the second sets A false and B true, and currentSaveDevice and
	 * currentPath become B. A later device with a marker is selected only if its path equals B's.
	 */
	private void showSaveDeviceDialog() {
		if (hasDownloadedBooks()) {
			AlertDialogs.showAlertWithCallback(this, R.drawable.ic_alert_warning,
					R.string.select_savedevice, R.string.savedevice_hasdownload, null);
		} else {
			final SharedPreferences sp = AppPreferences.getAppPreferences(this);
			String currentPath = sp.getString("current_savedevice_path", null);
			saveDevices = StorageDevice.listDevices(this);
			currentSaveDevice = null;
			for (StorageDevice device : saveDevices) {
				if (device.isPrimary()) {
					device.setSelected(true);
					currentSaveDevice = device;
					break;
				}
			}
			for (StorageDevice device : saveDevices) {
				final String path = device.getPath();
				final boolean hasMarker = device.hasMarkerFile() && (currentPath == null || currentPath.equals(path));
				device.setSelected(hasMarker);
				if (hasMarker) {
					currentSaveDevice = device;
					currentPath = path;
				}
			}
			dialog = AlertDialogs.showSaveDeviceDialog(this, R.drawable.ic_action_info,
					R.string.select_savedevice, 0, saveDevices, new SelectSaveDeviceListener(this));
			dialog.setOnDismissListener(new PrefsDismissResetListener(this));
		}
	}

	/**
	 * A null cursor counts as no books. The cursor is closed before returning, and only the row
	 * count is used.
	 */
	private boolean hasDownloadedBooks() {
		final String[] mProjection = { "_id" };
		final Cursor cursor = getContentResolver().query(BookContract.booksUri, mProjection,
				"(flags & 1) = 1 AND folder_id != 5", null, "_id");
		boolean hasDownloadedBooks = false;
		if (cursor != null) {
			hasDownloadedBooks = cursor.getCount() > 0;
			cursor.close();
		}
		return hasDownloadedBooks;
	}

	final void showChangeSaveDeviceDialog() {
		dialog = AlertDialogs.showConfirmDialog(this, R.drawable.ic_action_info,
				R.string.change_savedevice, R.string.change_savedevice_summary,
				new SaveDeviceDialogListener(this));
		dialog.setOnDismissListener(new ResetTitleOnDismissListener(this));
	}

	/**
	 * Requires copyState to be non-null, because markCopy is called on it. A null number format
	 * hides the numeric count so that only the percentage bar shows. The copy runs on a new thread
	 * that is never joined, so this method returns at once and the UI stays responsive.
	 */
	final void startSaveDeviceCopy() {
		copyProgressDialog = new ProgressDialog(this);
		copyProgressDialog.setTitle(R.string.change_savedevice_copytitle);
		copyProgressDialog.setMessage(getString(R.string.change_savedevice_copymsg));
		copyProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		copyProgressDialog.setCanceledOnTouchOutside(false);
		copyProgressDialog.setMax(100);
		copyProgressDialog.setProgressNumberFormat(null);
		copyProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(R.string.cancel), new SetFlagOnClickListener(this));
		copyProgressDialog.show();
		copyProgressDialog.setOnDismissListener(new AfterDismissListener(this));
		copyProgress = 0;
		copyState.markCopy();
		final Thread runner = new Thread(new SaveDeviceMoveRunnable(this));
		runner.start();
	}

	/**
	 * The dialog cannot be closed by touching outside it, so it closes only through its buttons or
	 * its dismiss path. Like the copy step, the follow-up work runs on its own thread.
	 */
	final void showChangeSaveDevicePostDialog() {
		postCopyDialog = AlertDialogs.showInfoConfirmDialog(this, R.drawable.ic_action_info,
				R.string.change_savedevice, R.string.change_savedevice_post,
				new CancelOnNegativeListener(this));
		postCopyDialog.setCanceledOnTouchOutside(false);
		postCopyDialog.setOnDismissListener(new SaveDeviceDismissListener(this));
		copyProgress = 0;
		final Thread runner = new Thread(new ChangeSaveDeviceRunnable(this));
		runner.start();
	}

	/**
	 * Each flag is cleared before its action runs, so an action is attempted at most once per flag
	 * even if it throws. The first exception stops the remaining steps and is only logged. For
	 * example, if finished and cancelled are both set and restoreFiles throws, finished is now
	 * false but cancelled stays true for a later call.
	 */
	final void applyCopyState() {
		try {
			if (copyState.finished) {
				copyState.finished = false;
				StorageDevice.restoreFiles(this, copyState);
			}
			if (copyState.skipped) {
				copyState.skipped = false;
				currentSaveDevice.saveAsCurrent();
			}
			if (copyState.stopped) {
				copyState.stopped = false;
				StorageDevice.updateDatabaseReverse(this, copyState);
			}
			if (copyState.cancelled) {
				copyState.cancelled = false;
				StorageDevice.removeEmptyDirs(this, copyState);
			}
		} catch (Exception e) {
			if (AppConfig.debugLog)
				e.printStackTrace();
		}
	}

	/**
	 * The dialog is kept in inProgressDialog so that onTaskEnded and onResume can dismiss it, and
	 * cancelling it is handed to CancelTaskOnCancelListener.
	 */
	public void showInProgress(int title) {
		inProgressDialog = new ProgressDialog(this);
		inProgressDialog.setMessage(getString(R.string.in_progress));
		inProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		inProgressDialog.setOnCancelListener(new CancelTaskOnCancelListener(this));
		inProgressDialog.show();
	}

	/**
	 * Clears activeTask and closes the spinner before reporting. A negative code is shown as an
	 * HTTP status with its sign flipped, so code -404 shows 404. Codes 1001 and 1002 leave message
	 * null, and so do errors that are not CodedException; both therefore show the generic
	 * update_error text. Any exception while showing the dialogs is only logged.
	 */
	public void onTaskEnded(LoadResult result) {
		if (AppConfig.debugLog)
			Log.d(logTag, "endTask");
		activeTask = null;
		try {
			if (inProgressDialog != null && inProgressDialog.isShowing()) {
				inProgressDialog.dismiss();
			}
			inProgressDialog = null;
			if (result != null) {
				if (result.error != null) {
					String message = null;
					if (result.error instanceof CodedException) {
						CodedException coded = (CodedException) result.error;
						if (coded.code < 0) {
							message = String.format(getString(R.string.HTTP_status_error), -coded.code);
						} else if (coded.code == 1001 || coded.code == 1002) {
						} else {
							// extras maps the code to a string resource id. A code without an entry
							// or an id of 0 falls back to the entry for 9999.
							if (coded.extras != null) {
								int id = coded.extras.get(coded.code) == null ? 0 : ((Integer) coded.extras.get(coded.code)).intValue();
								if (id == 0)
									id = ((Integer) coded.extras.get(9999));
								message = getString(id);
							} else {
								message = getString(R.string.trunk_error_status_9999);
							}
						}
					}
					AlertDialogs.showErrorTextDialog(this, message == null ? getString(R.string.update_error)
							: message, null);
				}

				// Checked apart from the error branch, so a result that carries both an error and
				// a non-negative Integer shows both dialogs.
				if (result.value != null
						&& result.value instanceof Integer
						&& ((Integer) result.value).intValue() >= 0) {
					AlertDialogs.showInfoDialog(this, R.string.after_update_books, null);
				}
			}
		} catch (Exception e) {
			if (AppConfig.debugLog)
				Log.e(logTag, "error dismiss dialog", e);
		}
	}

	/**
	 * Returns only after the service is connected, because waitForDownloadService does not give
	 * up. A RemoteException from the cancel call is logged and otherwise ignored.
	 */
	public void stopDownload() {
		if (AppConfig.debugLog)
			Log.d(logTag, "stopDownload");
		try {
			waitForDownloadService();
			if (downloadService != null)
				downloadService.cancelDownload();
		} catch (RemoteException e) {
			if (AppConfig.debugLog)
				e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs_main);
		setupTitleBar();

		syncTrunkTitlePreference = findPreference("sync_trunk_title");
		shopSelectPreference = findPreference("shop_select");
		syncTrunkPreference = findPreference("sync_trunk");
		confirmAccountTitlePreference = findPreference("confirm_account_title");
		uploadAllPreference = findPreference("upload_all");
		updateBooksPreference = findPreference("update_books");
		campaignInfoPreference = findPreference("campaign_info");
		selectSaveDevicePreference = findPreference("select_savedevice");
		downloadLogPreference = findPreference("download_log");
		networkStatusPreference = findPreference("network_status");
		if (shopSelectPreference != null) {
			shopSelectPreference.setOnPreferenceClickListener(this);
		}
		// Only shopSelectPreference is null-checked; every other key is dereferenced directly, so
		// prefs_main must define them all or onCreate throws.
		syncTrunkPreference.setOnPreferenceClickListener(this);
		uploadAllPreference.setOnPreferenceClickListener(this);
		updateBooksPreference.setOnPreferenceClickListener(this);
		campaignInfoPreference.setOnPreferenceClickListener(this);
		selectSaveDevicePreference.setOnPreferenceClickListener(this);
		downloadLogPreference.setOnPreferenceClickListener(this);
		networkStatusPreference.setOnPreferenceClickListener(this);
		bindDownloadService();
		uploadingDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		uploadingDialog.setContentView(R.layout.progress_dialog);
		final TextView message = (TextView) uploadingDialog.findViewById(R.id.message);
		message.setText(R.string.uploading);
		// The editor is obtained once and kept for the activity's lifetime.
		prefsEditor = AppPreferences.getAppPreferences(this).edit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds whenever a binding was requested in onCreate.
		if (uploadManager != null)
			uploadManager.clearActivity();
		if (downloadServiceConnection != null)
			unbindService(downloadServiceConnection);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Only marks copyState.done while a copy is running. The key still goes to the superclass,
		// so the normal back handling still takes place.
		case KeyEvent.KEYCODE_BACK:
			if (copyState != null) {
				if (copyState.running) {
					copyState.done = true;
				}
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (trunkSyncTask != null) {
			// cancel(false) asks the sync task to stop without interrupting its thread.
			// trunkSyncTask is not cleared here, so onResume's null check will not start a second
			// automatic sync.
			trunkSyncTask.cancel(false);
		}

		if (dialog != null) {
			// Wrapped in try because dismissing can throw once the dialog's window is no longer
			// attached.
			try {
				dialog.dismiss();
			} catch (Exception e) {
				if (AppConfig.debugLog)
					e.printStackTrace();
			}
		}
	}

	/**
	 * Returns true for the items handled here by opening a dialog or selector. It returns false
	 * for campaign info, download log, network status and any unknown preference.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean result = true;
		if (preference == shopSelectPreference) {
			if (AppConfig.debugLog)
				Log.d(logTag, "onPreferenceClick: ShopSelect");
			ShopSelectDialog selector = new ShopSelectDialog(this);
			selector.showWithDefaultListener();
		} else if (preference == syncTrunkPreference) {
			if (AppConfig.debugLog)
				Log.d(logTag, "onPreferenceClick: SyncTrunk");
			showSyncTrunkDialog();
		} else if (preference == uploadAllPreference) {
			if (AppConfig.debugLog)
				Log.d(logTag, "onPreferenceClick: uploadBooks");
			showUploadAllDialog();
		} else if (preference == updateBooksPreference) {
			if (AppConfig.debugLog)
				Log.d(logTag, "onPreferenceClick: updateBooks");
			showUpdateBooksDialog();
		} else if (preference == campaignInfoPreference) {
			CampaignUtil.resetSkipCouponTime(this);
			AlertDialogs.showInfoDialog(this, R.string.campaign_info_summary, null);
			result = false;
		} else if (preference == selectSaveDevicePreference) {
			if (AppConfig.debugLog)
				Log.d(logTag, "onPreferenceClick: selactSaveDevice");
			showSaveDeviceDialog();
		} else if (preference == downloadLogPreference) {
			if (AppConfig.debugLog)
				Log.d(logTag, "onPreferenceClick: download_log");
			showDownloadLogDialog();
			result = false;
		} else if (preference == networkStatusPreference) {
			if (AppConfig.debugLog)
				Log.d(logTag, "onPreferenceClick: NetStatus");
			showNetworkStatusDialog();
			result = false;
		} else {
			result = false;
		}
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
		boolean allowSync = false;
		final EBookSettingsRecord mSettings = EBookSettingsDao.getSettings(this);
		final PreferenceScreen mPreferenceScreen = getPreferenceScreen();
		if ((mSettings != null && mSettings.account != null
				&& mSettings.account.length() != 0)) {
			allowSync = true;
		}
		// The whole group is removed on every resume and then re-added only when an account
		// exists, so repeated resumes always start from the same state.
		mPreferenceScreen.removePreference(syncTrunkTitlePreference);
		if (shopSelectPreference != null || DefaultFlags.shopSelectEnabled == false)
			mPreferenceScreen.removePreference(shopSelectPreference);
		mPreferenceScreen.removePreference(syncTrunkPreference);
		mPreferenceScreen.removePreference(confirmAccountTitlePreference);
		mPreferenceScreen.removePreference(uploadAllPreference);
		mPreferenceScreen.removePreference(updateBooksPreference);
		mPreferenceScreen.removePreference(downloadLogPreference);
		mPreferenceScreen.removePreference(networkStatusPreference);
		if (allowSync) {
			mPreferenceScreen.addPreference(syncTrunkTitlePreference);
			if (shopSelectPreference != null && DefaultFlags.shopSelectEnabled)
				mPreferenceScreen.addPreference(shopSelectPreference);
			mPreferenceScreen.addPreference(syncTrunkPreference);
			mPreferenceScreen.addPreference(confirmAccountTitlePreference);
			mPreferenceScreen.addPreference(uploadAllPreference);
			mPreferenceScreen.addPreference(updateBooksPreference);
			mPreferenceScreen.addPreference(downloadLogPreference);
			mPreferenceScreen.addPreference(networkStatusPreference);
		}

		// With no task loading, any leftover spinner from an earlier task is closed and the task
		// reference is dropped.
		if (activeTask == null || !activeTask.isLoading()) {
			if (inProgressDialog != null) {
				inProgressDialog.dismiss();
				inProgressDialog = null;
			}
			activeTask = null;
		}

		if (uploadManager != null) {
			uploadManager.onResume();
		}

		final Intent mIntent = getIntent();
		final String AUTO_SYNC = "intent.arg.AUTO_SYNC";
		// The extra is removed after it is handled, even when a sync task already exists, so the
		// same intent triggers at most one automatic sync.
		if (allowSync && mIntent != null && mIntent.hasExtra(AUTO_SYNC)) { // 書籍取込
			if (trunkSyncTask == null) {
				trunkSyncTask = new BookSyncTask(this, null, 0);
				trunkSyncTask.execute();
			}
			getIntent().removeExtra(AUTO_SYNC);
		}

		// 本番ではキャンペーンの設定を隠す
		if (!((ebiReaderApp) this.getApplication()).debugEnabled) {
			mPreferenceScreen.removePreference(campaignInfoPreference);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		final EBookSettingsRecord settings = EBookSettingsDao
				.getSettings(this);
		final String defaultAccount = getString(R.string.summary_trunk_login_parameter);
		// An empty or missing account falls back to the default summary text, and the device name
		// does the same.
		String account = (settings != null && settings.account != null && settings.account.length() > 0 ? settings.account
				: defaultAccount);
		findPreference("register_account").setSummary(account);

		final String deviceDefaultValue = getString(R.string.summary_device_entry);
		final SharedPreferences mAppPreferences = AppPreferences.getAppPreferences(this);
		String device = mAppPreferences.getString("my_device", null);
		String deviceName = (device == null || device.length() == 0 ? deviceDefaultValue
				: device);
		findPreference("register_device").setSummary(deviceName);

		// Started once per activity instance, since trunkStatusTask is never reset here.
		if (trunkStatusTask == null) {
			trunkStatusTask = new TrunkStatusChecker(this);
			trunkStatusTask.execute(new Void[0]);
		}

		// When no device name has been saved, the first listed device that has a marker file is
		// saved as current and its name is shown. If none has one, the summary is set to null.
		String savedDevice = mAppPreferences.getString("current_savedevice_name", null);
		if (savedDevice == null) {
			saveDevices = StorageDevice.listDevices(this);
			for (StorageDevice device2 : saveDevices) {
				if (device2.hasMarkerFile()) {
					savedDevice = device2.getName();
					device2.saveAsCurrent();
					break;
				}
			}
		}
		selectSaveDevicePreference.setSummary(savedDevice);
	}

	@Override
	public void onUserLeaveHint() {
		if (copyState != null) {
			if (copyState.running) {
				copyState.done = true;
			}
		}
	}
}
