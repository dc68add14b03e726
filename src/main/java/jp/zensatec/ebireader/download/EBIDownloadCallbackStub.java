package jp.zensatec.ebireader.download;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Receiving side of EBIDownloadCallback: it unpacks each transaction and calls the matching method
 * on this object
 */
public abstract class EBIDownloadCallbackStub extends Binder implements EBIDownloadCallback {
    /**
     * Must equal the descriptor the sending side writes. On a mismatch, enforceInterface throws a
     * SecurityException
     */
    private static final String DESCRIPTOR = "jp.zensatec.ebireader.net.IEBIDownloadCallback";

    public EBIDownloadCallbackStub() {
        
       this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Within one process, the local object is returned and calls skip the Parcel. Across
     * processes, a new proxy is made on every call
     */
    public static EBIDownloadCallback asInterface(IBinder obj) {
        if ((obj == null)) {
        	
            return null;
        }
        IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
        
        if (((iin != null) && (iin instanceof EBIDownloadCallback))) {
            return ((EBIDownloadCallback) iin);
        }
        return new EBIDownloadCallbackProxy(obj);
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
        case TRANSACTION_onStart: {
            data.enforceInterface(DESCRIPTOR);
            this.onStart();
            reply.writeNoException();
            return true;
        }
        case TRANSACTION_onFileProgress: {
            data.enforceInterface(DESCRIPTOR);
            String filename = data.readString();
            int info = data.readInt();
            this.onFileProgress(filename,info);
            reply.writeNoException();
            return true;
        }
        case TRANSACTION_onFileSizeUpdate: {
            data.enforceInterface(DESCRIPTOR);
            String filename = data.readString();
            int size = data.readInt();
            // The second int reaches the callback as grossPackets
            int basesize = data.readInt();
            this.onFileSizeUpdate(filename,size,basesize);
            reply.writeNoException();
            return true;
        }
        case TRANSACTION_onFileFailed: {
            data.enforceInterface(DESCRIPTOR);
            String filename = data.readString();
            int size = data.readInt();
            this.onFileFailed(filename,size);
            reply.writeNoException();
            return true;
        }
    case TRANSACTION_onFileComplete: {
        data.enforceInterface(DESCRIPTOR);
        String filename = data.readString();
        this.onFileComplete(filename);
        reply.writeNoException();
        return true;
    }
    case TRANSACTION_onFinish: {
        data.enforceInterface(DESCRIPTOR);
        this.onFinish();
        reply.writeNoException();
        return true;
    }
    case TRANSACTION_onError: {
        data.enforceInterface(DESCRIPTOR);
        int httpstatus = data.readInt();
    	this.onError(httpstatus);
        reply.writeNoException();
        return true;
    }
    case TRANSACTION_onErrorDetail: {
        data.enforceInterface(DESCRIPTOR);
        int detailerror = data.readInt();
        String errorMessage = data.readString();
    	this.onErrorDetail(detailerror, errorMessage);
        reply.writeNoException();
        return true;
    }
    case TRANSACTION_onCancel: {
        data.enforceInterface(DESCRIPTOR);
        
        this.onCancel();
        reply.writeNoException();
        return true;
    }
    case TRANSACTION_onFileDone: {
        data.enforceInterface(DESCRIPTOR);
        String dlId = data.readString();
        String storeID = data.readString();
        int before = data.readInt();
        int after = data.readInt();
    	this.onFileDone(dlId, storeID, before, after);
        reply.writeNoException();
        return true;
    }
    }
        // Unknown codes go to Binder's default handling, which returns false
        return super.onTransact(code, data, reply, flags);
    }
    /**
     * Codes are fixed by position, not by switch order; both sides must use the same offsets, and
     * renumbering breaks callers built against the old numbers
     */
    static final int TRANSACTION_onFileComplete = (IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_onFileProgress = (IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_onFileSizeUpdate = (IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_onStart = (IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_onFileFailed = (IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_onFinish = (IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_onError = (IBinder.FIRST_CALL_TRANSACTION + 6);
    static final int TRANSACTION_onErrorDetail = (IBinder.FIRST_CALL_TRANSACTION + 7);
    static final int TRANSACTION_onFileDone = (IBinder.FIRST_CALL_TRANSACTION + 8);
    static final int TRANSACTION_onCancel = (IBinder.FIRST_CALL_TRANSACTION + 9);
}
