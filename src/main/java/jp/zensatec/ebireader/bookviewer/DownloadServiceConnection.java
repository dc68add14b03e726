/*
 * Keeps the activity's ebiDownload field in step with the download service's binding. On connect
 * the binder is wrapped through asInterface and the activity's downloadCallback is registered. On
 * disconnect the field becomes null, which BookImage and BookPreparer test before calling it.
 */
package jp.zensatec.ebireader.bookviewer;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.download.EBIDownloadHBStub;

class DownloadServiceConnection implements ServiceConnection {
	
	final BookViewActivity activity;

	DownloadServiceConnection(BookViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName ClassName, IBinder service) {
	
		activity.ebiDownload = EBIDownloadHBStub.asInterface(service);
		try {
			// A RemoteException here is only logged, leaving ebiDownload set with no callback
			// registered.
			activity.ebiDownload.addCallback(activity.downloadCallback);
		} catch (RemoteException e) {
			if (AppConfig.debugLog) {
				e.printStackTrace();
			}
		}
		if (AppConfig.debugLog) {
			android.util.Log.d(activity.tag, "sEBIDownload onServiceConnected");
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName ClassName) {
	
		// Only the field is cleared; the callback is not removed.
		activity.ebiDownload = null;
	}
}
