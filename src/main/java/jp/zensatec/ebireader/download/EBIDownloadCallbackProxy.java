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
        return binder;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onFileComplete(String dlid) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("jp.zensatec.ebireader.net.IEBIDownloadCallback");
            data.writeString(dlid);
            binder.transact(EBIDownloadCallbackStub.TRANSACTION_onFileComplete, data, reply, 0);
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
    public void onFileProgress(String dlid, int maxsize) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("jp.zensatec.ebireader.net.IEBIDownloadCallback");
            data.writeString(dlid);
            data.writeInt(maxsize);
            binder.transact(EBIDownloadCallbackStub.TRANSACTION_onFileProgress, data, reply, 0);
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
    public void onFileSizeUpdate(String dlid, int size, int grossPackets) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("jp.zensatec.ebireader.net.IEBIDownloadCallback");
            data.writeString(dlid);
            data.writeInt(size);
            data.writeInt(grossPackets);
            binder.transact(EBIDownloadCallbackStub.TRANSACTION_onFileSizeUpdate, data, reply, 0);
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
    public void onStart() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("jp.zensatec.ebireader.net.IEBIDownloadCallback");
            binder.transact(EBIDownloadCallbackStub.TRANSACTION_onStart, data, reply, 0);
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
    public void onFileFailed(String dlid, int status) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("jp.zensatec.ebireader.net.IEBIDownloadCallback");
            data.writeString(dlid);
            data.writeInt(status);
            binder.transact(EBIDownloadCallbackStub.TRANSACTION_onFileFailed, data, reply, 0);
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
    public void onFinish() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("jp.zensatec.ebireader.net.IEBIDownloadCallback");
            binder.transact(EBIDownloadCallbackStub.TRANSACTION_onFinish, data, reply, 0);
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
    public void onFileDone(String dlid, String storeID, int before, int after) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("jp.zensatec.ebireader.net.IEBIDownloadCallback");
            data.writeString(dlid);
            data.writeString(storeID);
            data.writeInt(before);
            data.writeInt(after);
            binder.transact(EBIDownloadCallbackStub.TRANSACTION_onFileDone, data, reply, 0);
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
    public void onCancel() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("jp.zensatec.ebireader.net.IEBIDownloadCallback");
            binder.transact(EBIDownloadCallbackStub.TRANSACTION_onCancel, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

}
