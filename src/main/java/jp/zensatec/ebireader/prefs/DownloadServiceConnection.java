/*
 * Connects the activity to the download service: on connect it wraps the binder with
 * EBIDownloadHBStub.asInterface and stores it as downloadService, and on disconnect sets it back
 * to null, so users of downloadService must expect null.
 */
package jp.zensatec.ebireader.prefs;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.download.EBIDownloadHBStub;

/**
 * {@link PrefsMainActivity}のダウンロードサービスの接続を行う
 */
class DownloadServiceConnection implements ServiceConnection {
	DownloadServiceConnection(PrefsMainActivity activity) {
		this.activity = activity;
	}
	public void onServiceConnected(ComponentName className, IBinder service) {
		activity.downloadService = EBIDownloadHBStub.asInterface(service);
		if (AppConfig.debugLog) { Log.d(activity.logTag, "sEBIDownload onServiceConnected"); }
	}
	public void onServiceDisconnected(ComponentName className) {
		activity.downloadService = null;
	}
	final PrefsMainActivity activity;
}
