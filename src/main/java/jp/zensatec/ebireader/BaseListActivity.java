/*
 * Base list screen that installs an uncaught-exception handler on the current thread and, when
 * AppConfig.debugLog is set, logs every lifecycle step and memory figures. It also applies the
 * secure-window flag and the orientation forced by the test override. The handler is installed
 * before super.onCreate, so a failure there is already reported with the application's version
 * name, read from ebiReaderApp.
 */
package jp.zensatec.ebireader;

import android.app.ListActivity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import app.deviceinfo.MemoryInfo;

import jp.zensatec.ebireader.net.ExceptionCatcher;

public class BaseListActivity extends ListActivity {
	 /**
	  * Holds a placeholder until onCreate replaces it with the runtime subclass's simple name, so
	  * each subclass logs under its own tag.
	  */
	 public String logTag = "ListActivityBase";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

	        Thread currentThread = Thread.currentThread();
	        ExceptionCatcher catcher = new ExceptionCatcher("Version: " + ((ebiReaderApp)getApplication()).getVersionName(), getApplicationContext());
	        currentThread.setUncaughtExceptionHandler(catcher);

		super.onCreate(savedInstanceState);
		logTag = getClass().getSimpleName();
		if (AppConfig.debugLog) Log.i(logTag, "=====  " + logTag + " onCreate =====");
        if (AppConfig.debugLog) Log.v(logTag, MemoryInfo.getMemoryInfo());
        if (DefaultFlags.secureScreen) this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        // A null override leaves the manifest orientation alone, and any value other than the two
        // checked below is ignored.
        String orientation = AppConfig.getOverride("test.force.orientation");
        if (orientation != null) {
            if ("landscape".equals(orientation)) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if ("portrait".equals(orientation)) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        if (AppConfig.debugLog) Log.d(logTag, MemoryInfo.getMemoryInfo());
		if (AppConfig.debugLog) Log.i(logTag, "=====  " + logTag + " onDestroy =====");
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (AppConfig.debugLog) Log.i(logTag, "===> onPause");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (AppConfig.debugLog) Log.i(logTag, "===> onResume");
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (AppConfig.debugLog) Log.i(logTag, "===> onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (AppConfig.debugLog) Log.i(logTag, "===> onStop");
	}

}
