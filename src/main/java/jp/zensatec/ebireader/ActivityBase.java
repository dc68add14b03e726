/*
 * Base for the app's activities. Each lifecycle callback logs when debugLog is on, and onCreate
 * installs a crash handler and applies screen options. resumed records whether the activity is
 * between onResume and onPause. Subclasses that override these callbacks must call super to keep
 * this behaviour.
 */
package jp.zensatec.ebireader;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import app.deviceinfo.MemoryInfo;
import jp.zensatec.ebireader.net.ExceptionCatcher;

public class ActivityBase extends Activity {
    public String tag;
    protected boolean resumed;

    public ActivityBase() {
        this.tag = "ActivityBase";
        this.resumed = false;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Installed before super.onCreate so that uncaught exceptions on this thread during
        // creation already reach ExceptionCatcher. The cast requires the application object to be
        // an ebiReaderApp.
        Thread.currentThread().setUncaughtExceptionHandler(new ExceptionCatcher("Version: " + ((ebiReaderApp) getApplication()).getVersionName(), getApplicationContext()));
        super.onCreate(bundle);
        // Until this line tag holds the constructor default, and from here on it holds the
        // concrete subclass's simple name.
        this.tag = getClass().getSimpleName();
        if (AppConfig.debugLog) {
            Log.i(this.tag, "===== onCreate " + this.tag + " =====");
        }
        if (AppConfig.debugLog) {
            Log.v(this.tag, MemoryInfo.getMemoryInfo());
        }
        if (DefaultFlags.secureScreen.booleanValue()) {
            // 8192 is WindowManager.LayoutParams.FLAG_SECURE, which keeps the window's content out
            // of screenshots and non-secure displays.
            getWindow().addFlags(8192);
        }
        String override = AppConfig.getOverride("test.force.orientation");
        if (override == null) {
            return;
        }
        // Only the exact strings "landscape" and "portrait" force an orientation, through the
        // platform constants 0 and 1. Any other override value leaves the orientation unchanged.
        if ("landscape".equals(override)) {
            setRequestedOrientation(0);
        } else if ("portrait".equals(override)) {
            setRequestedOrientation(1);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (AppConfig.debugLog) {
            Log.v(this.tag, MemoryInfo.getMemoryInfo());
        }
        if (AppConfig.debugLog) {
            Log.i(this.tag, "=====  " + this.tag + " onDestroy =====");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (AppConfig.debugLog) {
            Log.i(this.tag, "===> onPause");
        }
        this.resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AppConfig.debugLog) {
            Log.i(this.tag, "===> onResume");
        }
        this.resumed = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (AppConfig.debugLog) {
            Log.i(this.tag, "===> onStart");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (AppConfig.debugLog) {
            Log.i(this.tag, "===> onStop");
        }
    }
}
