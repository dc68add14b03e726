/*
 * Client side of a Binder interface for download callbacks. Each method writes the interface token
 * and its arguments into a Parcel and sends it with transact, using the matching code from
 * EBIDownloadCallbackStub. It then rethrows any exception the remote side wrote into the reply.
 * The argument order and types in each method must match what the receiving side reads. Both
 * parcels come from Parcel.obtain and are recycled in finally, so they go back to the pool even
 * when transact or readException throws.
 */
package jp.zensatec.ebireader.download;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * ダウンロードコールバックへの代理クラス。
 */
class EBIDownloadCallbackProxy implements EBIDownloadCallback {
    
    /**
     * コンストラクタ。
     */
    EBIDownloadCallbackProxy(IBinder binder){
        // Binder of the remote callback; every call below is sent through it with transact, and
        // EBIDownloadCallbackStub reads the arguments in the same order.
        this.binder = binder;
    }
    
    /** binderイメージ */
    private IBinder binder;
    
    /**
     * {@inheritDoc}
     */
    @Override
    public IBinder asBinder() {
        // Returns the same binder the proxy wraps, so the callback can be passed across processes
        // again unchanged.
        return binder;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onPrepareDownload(String dlid) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The token must be the same descriptor string the receiving side expects. Every
            // method here writes this exact text first.
            data.writeInterfaceToken("jp.zensatec.ebireader.net.IEBIDownloadCallback");
            data.writeString(dlid);
            // Flags of 0 make this a blocking two-way call: the caller waits until the remote
            // method has returned.
            binder.transact(EBIDownloadCallbackStub.TRANSACTION_onPrepareDownload, data, reply, 0);
            // Rethrows an exception that the remote side wrote into the reply. When there was
            // none, it only reads past the reply header.
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onDownloadStart(String dlid, int maxsize) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("jp.zensatec.ebireader.net.IEBIDownloadCallback");
            data.writeString(dlid);
            // The size is written after the id, and the reader has to take them in that order.
            data.writeInt(maxsize);
            binder.transact(EBIDownloadCallbackStub.TRANSACTION_onDownloadStart, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onDownloadProgress(String dlid, int size, int grossPackets) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("jp.zensatec.ebireader.net.IEBIDownloadCallback");
            data.writeString(dlid);
            data.writeInt(size);
            // The order is id, size, then grossPackets: two ints that could be read in swapped
            // order without any error being raised.
            data.writeInt(grossPackets);
            binder.transact(EBIDownloadCallbackStub.TRANSACTION_onDownloadProgress, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onDone() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("jp.zensatec.ebireader.net.IEBIDownloadCallback");
            // Only the token is written, because this callback takes no arguments.
            binder.transact(EBIDownloadCallbackStub.TRANSACTION_onDone, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onDownloadEnd(String dlid, int status) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("jp.zensatec.ebireader.net.IEBIDownloadCallback");
            data.writeString(dlid);
            // The status int comes after the id string.
            data.writeInt(status);
            binder.transact(EBIDownloadCallbackStub.TRANSACTION_onDownloadEnd, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onDownloadCancel() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("jp.zensatec.ebireader.net.IEBIDownloadCallback");
            // No arguments; the transaction code alone tells the receiver it is a cancel.
            binder.transact(EBIDownloadCallbackStub.TRANSACTION_onDownloadCancel, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onError(int httpstatus) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("jp.zensatec.ebireader.net.IEBIDownloadCallback");
            // The HTTP status is the only value sent.
            data.writeInt(httpstatus);
            binder.transact(EBIDownloadCallbackStub.TRANSACTION_onError, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onErrorDetail(int detailError, String errorMessage) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("jp.zensatec.ebireader.net.IEBIDownloadCallback");
            // Here the int comes before the string, the reverse of the id-first methods above.
            data.writeInt(detailError);
            data.writeString(errorMessage);
            binder.transact(EBIDownloadCallbackStub.TRANSACTION_onErrorDetail, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onPartialProgress(String dlid, String storeID, int before, int after) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("jp.zensatec.ebireader.net.IEBIDownloadCallback");
            // The order is two strings (download id, then store id), then the before and after
            // ints.
            data.writeString(dlid);
            data.writeString(storeID);
            data.writeInt(before);
            data.writeInt(after);
            binder.transact(EBIDownloadCallbackStub.TRANSACTION_onPartialProgress, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onPartialComplete() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("jp.zensatec.ebireader.net.IEBIDownloadCallback");
            // Only the token is written; this callback has no payload.
            binder.transact(EBIDownloadCallbackStub.TRANSACTION_onPartialComplete, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

}
