package jp.zensatec.ebireader.download;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Download service interface over Binder. dlid is a String in startDownload but an int in
 * getStatusOf and getRetryCount
 */
public interface EBIDownloadHB extends IInterface {
	public int getStatusOf(int dlid);

	 public int startDownload(String accessToken, String urlFile,String saveFileDir,
	 String dlid)  throws RemoteException;

	public int getActiveCount() throws RemoteException;

	public int getQueuedCount() throws RemoteException;

	public int getRetryCount(int dlid);


	public boolean isRunning() throws RemoteException;

	public void cancelDownload(String cancelType)  throws RemoteException;

	public void addCallback(EBIDownloadCallback callback) throws RemoteException;

	public void removeCallback(EBIDownloadCallback callback) throws RemoteException;

}
