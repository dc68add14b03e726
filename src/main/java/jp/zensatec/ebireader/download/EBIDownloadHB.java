package jp.zensatec.ebireader.download;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Download service interface over Binder. dlid is a String in requestHeader but an int in
 * readPartialPage and requestPage
 */
public interface EBIDownloadHB extends IInterface {
	public int readPartialPage(int dlid);

	 public int requestHeader(String accessToken, String urlFile,String saveFileDir,
	 String dlid)  throws RemoteException;

	public int startDownload() throws RemoteException;

	public int cancelDownload() throws RemoteException;

	public int requestPage(int dlid);


	public boolean isRunning() throws RemoteException;

	public void cancelPartial(String cancelType)  throws RemoteException;

	public void addCallback(EBIDownloadCallback callback) throws RemoteException;

	public void removeCallback(EBIDownloadCallback callback) throws RemoteException;

}
