package jp.zensatec.ebireader.download;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Callbacks the download service uses to report progress. Each call may cross processes through
 * Binder, which is why each one can throw RemoteException
 */
public interface EBIDownloadCallback extends IInterface {
	public void onFileComplete(String dlid) throws RemoteException;

	public void onFileProgress(String dlid, int maxsize)throws RemoteException;

	public void onFileSizeUpdate(String dlid, int size, int grossPackets)throws RemoteException;
	public void onStart()throws RemoteException;

	public void onFileFailed(String dlid, int status)throws RemoteException;

	public void onFinish()throws RemoteException;
	public void onError(int httpstatus)throws RemoteException;

	public void onErrorDetail(int detailError, String errorMessage)throws RemoteException;
	public void onCancel()throws RemoteException;
	public void onFileDone(String dlid, String storeID,int before,int after)throws RemoteException;

}
