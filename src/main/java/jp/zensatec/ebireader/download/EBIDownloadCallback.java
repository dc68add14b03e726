/*
 * Declares the calls a download service makes back to its client through Binder: preparation,
 * start with a maximum size, progress, end with a status, cancel, HTTP and detailed errors, and
 * partial progress and completion. EBIDownloadCallbackStub dispatches these on the receiving side.
 */
package jp.zensatec.ebireader.download;

import android.os.IInterface;
import android.os.RemoteException;

public interface EBIDownloadCallback extends IInterface {
	public void onPrepareDownload(String dlid) throws RemoteException;

	public void onDownloadStart(String dlid, int maxsize)throws RemoteException;

	public void onDownloadProgress(String dlid, int size, int grossPackets)throws RemoteException;
	public void onDone()throws RemoteException;

	public void onDownloadEnd(String dlid, int status)throws RemoteException;

	public void onDownloadCancel()throws RemoteException;
	public void onError(int httpstatus)throws RemoteException;

	public void onErrorDetail(int detailError, String errorMessage)throws RemoteException;
	public void onPartialComplete()throws RemoteException;
	public void onPartialProgress(String dlid, String storeID,int before,int after)throws RemoteException;

}
