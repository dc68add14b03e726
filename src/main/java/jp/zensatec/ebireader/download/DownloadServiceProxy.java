/*
 * Client-side Binder stub that turns each call on the download-service interface into one
 * synchronous transaction on the IBinder given at construction. Every method obtains a request and
 * a reply Parcel, writes the interface token and then any arguments in a fixed order, and calls
 * transact with a per-method code and flag 0, a two-way call that waits for the reply. It then
 * calls readException, which rethrows any error the service wrote, before reading an int result
 * where there is one. The codes, token and argument order must match the receiving side exactly,
 * and both parcels are recycled in finally on every path.
 */
package jp.zensatec.ebireader.download;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * ダウンロードサービスへの代理クラス。
 */
class DownloadServiceProxy implements EBIDownloadHB {
    
    /**
     * コンストラクタ。
     */
    DownloadServiceProxy(IBinder binder){
        // Every call goes through this binder, so a dead remote process surfaces as a
        // RemoteException from transact.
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
    public int cancelDownload() throws RemoteException {
        // Code 1 carries no arguments; only the token is written before the call.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("jp.zensatec.ebireader.net.IEBIDownloadHB");
            binder.transact(1, data, reply, 0);
            // Must come before readInt: the reply starts with an exception header, which this
            // either rethrows or consumes so that the int that follows lines up.
            reply.readException();
            return reply.readInt();
        } finally {
            // Recycling returns both parcels to the shared pool and neither may be touched
            // afterwards, which is why the result is read inside try.
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int startDownload() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("jp.zensatec.ebireader.net.IEBIDownloadHB");
            binder.transact(2, data, reply, 0);
            reply.readException();
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isRunning() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        boolean _result = false;
        try {
            data.writeInterfaceToken("jp.zensatec.ebireader.net.IEBIDownloadHB");
            binder.transact(3, data, reply, 0);
            reply.readException();
            // The boolean travels as an int: any nonzero value means running, 0 means not.
            _result = (reply.readInt() != 0) ? true : false;
        } finally {
            reply.recycle();
            data.recycle();
        }
        return _result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int readPartialPage(int transaction_id) {
        // Unlike the methods above, this one declares no checked exception, so the RemoteException
        // is caught outside and rethrown unchanged through sneakyThrow.
        try {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("jp.zensatec.ebireader.net.IEBIDownloadHB");
                data.writeInt(transaction_id);
                binder.transact(4, data, reply, 0);
                reply.readException();
                return reply.readInt();
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (RemoteException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int requestPage(int transaction_id) {
        try {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("jp.zensatec.ebireader.net.IEBIDownloadHB");
                data.writeInt(transaction_id);
                // Codes follow the service's numbering, not the order of methods here: this call
                // uses 6 while requestHeader uses 5.
                binder.transact(6, data, reply, 0);
                reply.readException();
                return reply.readInt();
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (RemoteException e) {
            throw sneakyThrow(e);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int requestHeader(
            String server_url, String local_filepath, String trans_id,
            String trans_pkey) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("jp.zensatec.ebireader.net.IEBIDownloadHB");
            // The four strings are written in parameter order and read back by position, so
            // reordering them breaks the call; writeString also accepts null.
            data.writeString(server_url);
            data.writeString(local_filepath);
            data.writeString(trans_id);
            data.writeString(trans_pkey);
            binder.transact(5, data, reply, 0);
            reply.readException();
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancelPartial(String trans_id) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("jp.zensatec.ebireader.net.IEBIDownloadHB");
            data.writeString(trans_id);
            // No result is read for code 7, but readException still runs so that a failure on the
            // service side reaches the caller.
            binder.transact(7, data, reply, 0);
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
    public void addCallback(EBIDownloadCallback cb)
            throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("jp.zensatec.ebireader.net.IEBIDownloadHB");
            // The callback goes across as its binder so the service can call back into this
            // process; a null callback is sent as a null binder instead of failing here.
            data.writeStrongBinder(cb != null ? cb.asBinder() : null);
            binder.transact(8, data, reply, 0);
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
    public void removeCallback(EBIDownloadCallback cb)
            throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("jp.zensatec.ebireader.net.IEBIDownloadHB");
            // Uses the same encoding as addCallback, differing only in the transaction code.
            data.writeStrongBinder(cb != null ? cb.asBinder() : null);
            binder.transact(9, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * 検査例外をラップせずにそのままスローする。
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so the compiler demands no throws
        // clause while the original checked exception propagates as is; the return type lets
        // callers write throw sneakyThrow(e) so the compiler sees the branch end.
        throw (T) thrown;
    }

}
