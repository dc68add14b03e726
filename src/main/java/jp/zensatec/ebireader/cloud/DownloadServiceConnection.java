/*
 * Links an UploadLoader to the background download service: the loader's downloadService field
 * gets the service interface when the binding connects and is cleared when it disconnects.
 */
package jp.zensatec.ebireader.cloud;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import jp.zensatec.ebireader.download.EBIDownloadHBStub;
import jp.zensatec.ebireader.AppConfig;

class DownloadServiceConnection implements ServiceConnection {
	final UploadLoader loader;
	
	DownloadServiceConnection(UploadLoader loader)
	{
		super();
		this.loader = loader;
	}
	
	@Override
	public void onServiceConnected(ComponentName cname, IBinder service)
	{
		// Setting this field ends the polling loop in the loader's waitForDownloadService.
		loader.downloadService = EBIDownloadHBStub.asInterface(service);
		if(AppConfig.debugLog) {
			Log.d("UploadTask", "sEBIDownload onServiceConnected");
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0)
	{
		loader.downloadService = null;	
	}
};
