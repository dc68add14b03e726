/*
 * Binds the bookshelf activity to the download service. On connect it stores the service interface
 * in the activity, registers the activity's download listener, and starts downloading if the
 * activity has marked a download as running. On disconnect it clears the reference.
 */
package jp.zensatec.ebireader.bookshelf;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.download.EBIDownloadHBStub;

class DownloadServiceConnection implements ServiceConnection {
    
    final private BookshelfActivity activity;
    
    DownloadServiceConnection(BookshelfActivity the) {
        activity = the;
    }
    
    @Override
    public void onServiceConnected(ComponentName arg0, IBinder binder) {
        activity.downloadService  = EBIDownloadHBStub.asInterface(binder);
        try {
            activity.downloadService.addCallback(activity.downloadListener);
            // If downloadRunning was set before the binding completed, the download starts as soon
            // as the service becomes available.
            if (activity.downloadRunning) {
                activity.downloadService.startDownload();
            }
            if (AppConfig.debugLog) Log.d("BookshelfActivity", "sEBIDownload onServiceConnected: "+activity.downloadRunning);
        } catch (RemoteException e) {
            if (AppConfig.debugLog) e.printStackTrace();
        }
    }
    
    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        activity.downloadService = null;
    }
}
