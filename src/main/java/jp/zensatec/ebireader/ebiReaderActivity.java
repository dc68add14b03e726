/*
 * Splash screen that gates startup: it reads the version code to pick debug and test mode,
 * migrates stored credentials, then checks display size, runtime permissions and storage in that
 * order. Each failed check shows a dialog and returns before the handler gets message 0. When all
 * pass, message 0 is posted to the InitStepHandler, and later steps reach it again through
 * onActivityResult and the log-file dialog listener. A running backgroundTask is cancelled when
 * the activity is destroyed.
 */
package jp.zensatec.ebireader;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import lib.shared.util.crypto.CryptoUtils;

import id.brivavel.ebireader.R;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.zensatec.ebireader.db.EBookSettingsDao;
import jp.zensatec.ebireader.dialog.AlertDialogs;
import jp.zensatec.ebireader.net.Support;
import jp.zensatec.ebireader.prefs.AppPreferences;
import jp.zensatec.ebireader.prefs.StorageDevice;

public class ebiReaderActivity extends ActivityBase {
    /**
     * Only set when overrides are enabled, so every use checks it for null first.
     */
    TextView debugText;

    AlertDialog alertDialog;
    File logFile = null;
    boolean taskCancelled = false;
    public BaseAsyncTask<Void, ?, ?> backgroundTask;
    /**
     * Created together with the activity and bound to it; messages 0 and 9999 sent from this class
     * go here.
     */
    public final Handler handler = new InitStepHandler(this);

    @SuppressLint("NewApi")
	final int checkStorage(File target) {
        if (AppConfig.debugLog) Log.d(tag, "checking storage");
        if (debugText != null) debugText.setText("checking storage");

        if(Support.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) { // after lollipop
            String state = Environment.getExternalStorageState(target);
            if (!state.equals(Environment.MEDIA_MOUNTED)) {
                return -2;
            }
        } else {
            File primaryDeviceDir = Environment.getExternalStorageDirectory();
            String primaryPath = primaryDeviceDir.getAbsolutePath();
            // Before Lollipop the state call takes no path, so a secondary device is accepted only
            // when its absolute path exactly matches a listed device path.
            if(!target.getAbsolutePath().equals(primaryPath)) {
                boolean contains = false;
                List<StorageDevice> systemDevices = StorageDevice.listDevices(this);
                for(StorageDevice device : systemDevices) {
                    if(target.getAbsolutePath().equals(device.getPath())) {
                        contains = true;
                        break;
                    }
                }
                if(!contains) {
                    return -2;
                }
            } else {
                /* check external storage status */
                String state = Environment.getExternalStorageState();
                if (!state.equals(Environment.MEDIA_MOUNTED)) {
                    return -2;
                }
            }
        }

        /* check writable (external storage) */
        if (!target.canWrite()) return -1;

        /* prepare read/write dir (external) */
        File dir = new File(AppConfig.appDirectory);
        boolean result = true;
        if (!dir.exists()) result = dir.mkdirs();
        if (!result) return -3;
        if (!dir.canWrite()) return -4;

        String override = AppConfig.getOverride("test.fail.ext.storage");
        // Integer.parseInt throws NumberFormatException if the override is not a whole number.
        if (override != null) return Integer.parseInt(override);

        if (AppConfig.debugLog) Log.d(tag, "checked external storage: " + target + " " + target.getUsableSpace());
        if (AppConfig.debugLog) Log.d(tag, "checked internal storage: " + this.getFilesDir() + " " + this.getFilesDir().getUsableSpace());

        return 0;
    }

    private void setupSplashLayout() {
        setContentView(R.layout.splash);

        if (AppConfig.overridesEnabled) debugText = (TextView) findViewById(R.id.debug_text);

        Configuration config = getResources().getConfiguration();
        WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int width = w.getDefaultDisplay().getWidth();

        if(config.orientation == Configuration.ORIENTATION_PORTRAIT)  {
            ImageView logoImageView = (ImageView) findViewById(R.id.logoimage);
            // Example: a 1080-pixel-wide portrait screen gives 270 pixels on each side of the
            // logo, and the powered-by image gets 324 on each side and 162 at the bottom.
            int logoPadding = (int) (width * 0.25);
            logoImageView.setPadding(logoPadding, 0, logoPadding, 0);

            if("indonesia".equalsIgnoreCase("indonesia")) {
                ImageView poweredImageView = (ImageView) findViewById(R.id.powerdbyimage);
                int poweredPadding = (int) (width * 0.3);
                poweredImageView.setPadding(poweredPadding, 0, poweredPadding, poweredPadding/2);
            }
        } else {
            ImageView logoImageView = (ImageView) findViewById(R.id.logoimage);
            int logoPadding = (int) (width * 0.25);
            logoImageView.setPadding(logoPadding, 0, logoPadding, 0);

            if("indonesia".equalsIgnoreCase("indonesia")) {
                ImageView poweredImageView = (ImageView) findViewById(R.id.powerdbyimage);
                // Example: a 1920-pixel-wide landscape screen gives 768 on each side and 768/40 =
                // 19 at the bottom after integer division.
                int poweredPadding = (int) (width * 0.4);
                poweredImageView.setPadding(poweredPadding, 0, poweredPadding, poweredPadding/40);
            }
        }
    }

    private boolean checkPermissions() {
        // Any permission not yet granted goes into the first list, and those for which the system
        // wants an explanation also go into the second.
        ArrayList<String> permissionsNeeded = new ArrayList<String>();
        ArrayList<String> permissionsExplain = new ArrayList<String>();

        if (ContextCompat.checkSelfPermission(ebiReaderActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // アクセス権限を取得していない
            permissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);

            if (ActivityCompat.shouldShowRequestPermissionRationale(ebiReaderActivity.this, Manifest.permission.READ_PHONE_STATE)) {
                // アクセス権限に関する説明が必要な場面だった
                permissionsExplain.add(Manifest.permission.READ_PHONE_STATE);
            }
        }
        if (ContextCompat.checkSelfPermission(ebiReaderActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // アクセス権限を取得していない
            permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (ActivityCompat.shouldShowRequestPermissionRationale(ebiReaderActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // アクセス権限に関する説明が必要な場面だった
                permissionsExplain.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }

        if (permissionsNeeded.size() > 0)  {
            // One permission needing an explanation is enough to show the dialog first; its
            // callback receives the whole needed list, not only the explained ones.
            if (permissionsExplain.size() > 0)  {
                if (AppConfig.debugLog) Log.d(tag, "shouldShowRequestPermissionRationale");
                AlertDialogs.showErrorDialog(this, R.string.explain_permission, new PermissionRequestCallback(this, permissionsNeeded));
            }
            else {
                String [] arraylist = permissionsNeeded.toArray(new String[permissionsNeeded.size()]);
                ActivityCompat.requestPermissions(ebiReaderActivity.this, arraylist, 1001);
                if (AppConfig.debugLog) Log.d(tag, "requestPermissions");
            }
            // Returns false whenever anything is missing, so onCreate stops, and the result comes
            // back through onRequestPermissionsResult or the dialog callback.
            return false;
        }

        return true;
    }

    private void convertOldPassword() throws NoSuchAlgorithmException {
        if (AppConfig.debugLog) Log.d(tag, "convOldPasswd: Converting old passwd");
        SharedPreferences prefs2 = AppPreferences.getAppPreferences(this);
        String password = prefs2.getString("password", null);
        if (password != null) {
            int len = password.length();
            // The length is taken before hashing because only the hash is kept afterwards; the
            // password is lowercased with Locale.US so the hash does not change with the device
            // locale.
            String hash = CryptoUtils.hash(password.toLowerCase(Locale.US), "SHA");
            SharedPreferences.Editor editor = AppPreferences.getAppPreferences(this).edit();
            editor.putInt("pass_len", len);
            editor.putString("password", hash);
            editor.commit();
        } else {
            if (AppConfig.debugLog) Log.d(tag, "convOldPasswd: skip");
        }
    }

    private void migrateAccountPrefs()
    {
        // Move account info from the app preferences to the settings store
        SharedPreferences oldSharedPrefs = AppPreferences.getAppPreferences(this);
        String account = oldSharedPrefs.getString("account", null);
        String pwmd = oldSharedPrefs.getString("password", null);
        int lenpw = oldSharedPrefs.getInt("pass_len", 0);
        // Moves values only when both account and password exist; otherwise the preferences are
        // left untouched.
        if (account != null && pwmd != null) {
            EBookSettingsDao.saveSettings(this, account, pwmd, lenpw);

            // Remove the moved values from the preferences
            SharedPreferences.Editor oldSharedPrefsEdit = oldSharedPrefs.edit();
            oldSharedPrefsEdit.remove("account");
            oldSharedPrefsEdit.remove("password");
            oldSharedPrefsEdit.remove("pass_len");
            // Removing password and pass_len also keeps the old-password conversion in onCreate
            // from running again.
            oldSharedPrefsEdit.commit();
        }
    }

    private int checkDisplay() {
        if (AppConfig.debugLog) Log.d(tag, "checking screen size");
        if (debugText != null) debugText.setText("checking screen size");

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        if (AppConfig.debugLog) Log.v(tag, "checkDisplay: width=" + width + " height=" + height);

        // supported when the short side reaches 320 or the long side reaches 480
        if (width < height) {
            // Example: a 240x400 portrait screen has 240 < 320 and 400 < 480, so it is rejected,
            // while 320x400 passes because the short side reaches 320.
            if (width < 320 && height < 480) return -1;
        } else {
            if (width < 480 && height < 320) return -1;
        }
        if ("1".equals(AppConfig.getOverride("test.fail.display"))) return -999;
        return 0;
    }

    final void checkLogFile() {
        // Looks for log.txt in the app's private files directory.
        logFile = this.getFileStreamPath("log.txt");

        if ((logFile != null && logFile.exists()) || "1".equals(AppConfig.getOverride("test.log.send"))) {
            // ask user
            try {
                EmailDialogListener l = new EmailDialogListener(this);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(R.string.send_log_file)
                        .setPositiveButton(R.string.send, l)
                        .setNeutralButton(R.string.delete, l)
                        .setNegativeButton(R.string.cancel, l)
                        .setOnCancelListener(l);
                // Without stored credentials the dialog shows an extra view inflated from
                // logsend_alert.
                if(!EBookSettingsDao.hasCredentials(this)) {
                    builder.setView(getLayoutInflater().inflate(R.layout.logsend_alert, null));
                }
                builder.show();
            } catch (Exception e) {
                if (AppConfig.debugLog) e.printStackTrace();
            }
        } else {
            // With no log to offer, startup goes on at once.
            handler.sendEmptyMessage(0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                handler.sendEmptyMessage(0);
            } else {
                // Request 1 continues with message 0 only on RESULT_OK; any other result sends
                // 9999 instead.
                handler.sendEmptyMessage(9999);
            }
        } else if (requestCode == 2) { // EULA
            if (resultCode == RESULT_OK) {
                // 同意した
                AppPreferences.getAppPreferences(this).edit().remove("need_eula").commit();
                handler.sendEmptyMessage(0);
            } else {
                // 同意しなかった
                AppPreferences.getAppPreferences(this).edit().putBoolean("need_eula", true).commit();
                finish();
            }
        } else if (requestCode == 3) {
            // Request 3 continues whatever the result code.
            handler.sendEmptyMessage(0);
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ebiReaderApp app = (ebiReaderApp) getApplication();
        int ext = app.getVersionCode();
        // A version code from 1 to 29 becomes AppConfig.errorCount, and 99 turns on debug logging
        // and, if activateTestMode allows, overrides; any other value turns debug logging off.
        if (ext > 0 && ext < 30) {
            AppConfig.errorCount = ext;
        }

        if (ext == 99) {
            AppConfig.debugLog = true;
            AppConfig.overridesEnabled = Support.activateTestMode();
            if (AppConfig.debugLog) Log.v(tag, "pkgVersion: " + ((ebiReaderApp) getApplication()).getVersionName());
        } else {
            AppConfig.debugLog = false;
        }
        if (AppConfig.overridesEnabled) {
            Toast.makeText(this, "*** ebiReader: TEST MODE ***", Toast.LENGTH_SHORT).show();
            String orientation = AppConfig.getOverride("test.force.orientation");
            if (AppConfig.debugLog) Log.v(tag, "test.force.orientation=" + orientation);
            if("landscape".equals(orientation)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if("portrait".equals(orientation)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        setupSplashLayout();

        // Convert old password
        try {
            SharedPreferences prefs = AppPreferences.getAppPreferences(this);
            // Runs only when a password exists but no length is stored, and must come before
            // migrateAccountPrefs, which moves and deletes these keys.
            if (prefs.getInt("pass_len", 0) == 0 && prefs.getString("password", null) != null)
                convertOldPassword();
        } catch (Exception e) {
            if (AppConfig.debugLog) e.printStackTrace();
        }

        // Move old account preferences to the settings store
        migrateAccountPrefs();

        final SharedPreferences prefs = AppPreferences.getAppPreferences(this);
        // Written once, as seconds since the epoch (milliseconds divided by 1000), only while the
        // stored value is 0 or missing.
        if (prefs.getLong("sync_time", 0) == 0) {
            final Date date = new Date();
            prefs.edit().putLong("sync_time", date.getTime()/1000).commit();
        }
        if (!prefs.contains("force_cloud_sync")) {
            // Set to true only on the first run; a value already stored, even false, is kept.
            prefs.edit().putBoolean("force_cloud_sync", true).commit();
        }

        Locale locale = Locale.getDefault();
        if (AppConfig.debugLog) Log.d(tag, "locale=" + locale);

        /* check display */
        if (checkDisplay() != 0) {
            AlertDialogs.showErrorDialog(this, R.string.not_supported_display, new ActivityExitCallback(this));
            return;
        }

		/* check permissions */
		if(!checkPermissions()) {
            return;
        }

        SharedPreferences mPref = AppPreferences.getAppPreferences(this);
        String storagePath = mPref.getString("current_savedevice_path", null);
        // An empty or missing saved path falls back to StorageDevice.getStoragePath.
        if (storagePath == null || storagePath.isEmpty()) {
            storagePath = StorageDevice.getStoragePath(this);
        }
        // Must be set before checkStorage, which creates and checks this directory.
        AppConfig.appDirectory = storagePath + File.separator + "id.brivavel";

        /* check storage status */
		int res = checkStorage(new File(storagePath));
		if (res != 0) {
            // On the primary device the error code is shown and the app exits; on another device
            // the user gets the save-device dialog instead.
            boolean is_primary = StorageDevice.isPrimaryDevice(this, storagePath);
			if (is_primary) {
                String message = getString(R.string.no_external_data) + " [ " + res + " ]";
                AlertDialogs.showErrorTextDialog(this, message, new ActivityExitCallback(this));
			} else {
				SaveDeviceDialogListener mlistener = new SaveDeviceDialogListener(this);
				alertDialog = AlertDialogs.showConfirmDialog(this, R.drawable.ic_alert_warning, R.string.savedevice_ex_title, R.string.savedevice_ex_notfoundmsg, mlistener);
                alertDialog.setOnDismissListener(new ActivityDismissListener(this));
			}
        } else {
            handler.sendEmptyMessage(0);
        }

        if (AppConfig.debugLog) Log.d(tag, "onCreate END");
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
        if (backgroundTask != null) {
            // The flag is set before the task is cancelled with interruption, and the reference is
            // cleared so it is not cancelled twice.
            taskCancelled = true;
            backgroundTask.cancel(true);
            backgroundTask = null;
        }
    }

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {

		// Checks both permissions again instead of reading grantResults, and requestCode is not
		// checked, so the result decides between the restart notice and the explanation dialog
		// that closes the activity.
		if(ContextCompat.checkSelfPermission(ebiReaderActivity.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(ebiReaderActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)  {
            AlertDialogs.showInfoDialog(this, R.string.application_need_to_restart, new FinishActivityCallback(this));
		} else {
            AlertDialogs.showErrorDialog(this, R.string.explain_permission, new CloseActivityCallback(this));
		}
	}
}
