/*
 * Receiving side of the EBIDownloadHB download service over Binder. asInterface returns the local
 * object in the owning process and a DownloadServiceProxy otherwise. onTransact checks the
 * interface token, reads the arguments from the Parcel in order, calls the abstract service method
 * and writes any result back. Callbacks arrive as binders and become EBIDownloadCallback objects
 * through EBIDownloadCallbackStub.asInterface, which links the two Binder interfaces.
 */
package jp.zensatec.ebireader.download;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class EBIDownloadHBStub extends Binder implements EBIDownloadHB {
    /**
     * Token checked by enforceInterface on every call; it must equal the token
     * DownloadServiceProxy writes.
     */
    private static final String DESCRIPTOR = "jp.zensatec.ebireader.net.IEBIDownloadHB";

    public EBIDownloadHBStub() {
        this.attachInterface(this, DESCRIPTOR);
    }
    public static EBIDownloadHB asInterface(IBinder obj) {
        if ((obj == null)) {
            return null;
        }
        // Returns the local object only within the owning process. Otherwise a new
        // DownloadServiceProxy wraps the binder, and a null binder gives null.
        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
        if (((iin != null) && (iin instanceof EBIDownloadHB))) {
            return ((EBIDownloadHB) iin);
        }
        return new DownloadServiceProxy(obj);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
        case INTERFACE_TRANSACTION: {
            reply.writeString(DESCRIPTOR);
            return true;
        }
        // Methods with a result write the no-exception marker first and the int result after it,
        // which is the order the proxy must read them in.
        case TRANSACTION_startDownload: {
            data.enforceInterface(DESCRIPTOR);
            int result = this.startDownload();
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }
        case TRANSACTION_cancelDownload: {
            data.enforceInterface(DESCRIPTOR);
            int result = this.cancelDownload();
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }
        case TRANSACTION_isRunning: {
            data.enforceInterface(DESCRIPTOR);
            boolean result = this.isRunning();
            reply.writeNoException();
            // The boolean travels as int 1 or 0.
            reply.writeInt(((result) ? (1) : (0)));
            return true;
        }
        case TRANSACTION_readPartialPage: {
            data.enforceInterface(DESCRIPTOR);
            int dlid;
            dlid = data.readInt();
            int result = this.readPartialPage(dlid);
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }
        case TRANSACTION_requestHeader: {
            data.enforceInterface(DESCRIPTOR);
            String accessToken;
            // Four strings in fixed order: accessToken, urlFile, saveFileDir, dlid.
            accessToken = data.readString();
            String urlFile;
            urlFile = data.readString();
            String saveFileDir;
            saveFileDir = data.readString();
            String dlid;
            dlid = data.readString();
            int result = this.requestHeader(accessToken, urlFile, saveFileDir, dlid);
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }
        case TRANSACTION_requestPage: {
            data.enforceInterface(DESCRIPTOR);
            int dlid;
            dlid = data.readInt();
            int result = this.requestPage(dlid);
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }
        case TRANSACTION_cancelPartial: {
            data.enforceInterface(DESCRIPTOR);
            String cancelType;
            cancelType = data.readString();
            // cancelPartial returns nothing, so only the no-exception marker is written.
            this.cancelPartial(cancelType);
            reply.writeNoException();
            return true;
        }
        case TRANSACTION_addCallback: {
            data.enforceInterface(DESCRIPTOR);
            EBIDownloadCallback callback;
            // A binder from another process becomes a new EBIDownloadCallbackProxy on each call.
            // addCallback and removeCallback for one client therefore receive different wrapper
            // objects over the same binder. A binder from this process comes back as the original
            // callback, and a null binder gives a null callback.
            callback = EBIDownloadCallbackStub.asInterface(data.readStrongBinder());
            this.addCallback(callback);
            reply.writeNoException();
            return true;
        }
        case TRANSACTION_removeCallback: {
            data.enforceInterface(DESCRIPTOR);
            EBIDownloadCallback callback;
            callback = EBIDownloadCallbackStub.asInterface(data.readStrongBinder());
            this.removeCallback(callback);
            reply.writeNoException();
            return true;
        }
    }
        // Codes not handled above go to Binder's default handling.
        return super.onTransact(code, data, reply, flags);
    }
    /**
     * Offsets from FIRST_CALL_TRANSACTION that must match the codes DownloadServiceProxy sends.
     * Changing one breaks calls from an existing proxy.
     */
    static final int TRANSACTION_startDownload = (IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_cancelDownload = (IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_isRunning = (IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_readPartialPage = (IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_requestHeader = (IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_requestPage = (IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_cancelPartial = (IBinder.FIRST_CALL_TRANSACTION + 6);
    static final int TRANSACTION_addCallback = (IBinder.FIRST_CALL_TRANSACTION + 7);
    static final int TRANSACTION_removeCallback = (IBinder.FIRST_CALL_TRANSACTION + 8);
}
