/*
 * Receiving side of EBIDownloadCallback over Binder. The constructor registers the object under
 * DESCRIPTOR. asInterface returns that same object when caller and stub share a process, and
 * otherwise wraps the remote binder in EBIDownloadCallbackProxy. onTransact unpacks each incoming
 * Parcel and calls the matching abstract method. Because a Parcel is read positionally,
 * transaction codes and argument order must match what the proxy writes.
 */
package jp.zensatec.ebireader.download;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class EBIDownloadCallbackStub extends Binder implements EBIDownloadCallback {
    /**
     * Interface token every transaction must carry. enforceInterface rejects a Parcel written
     * under a different token, so the proxy must use this exact string.
     */
    private static final String DESCRIPTOR = "jp.zensatec.ebireader.net.IEBIDownloadCallback";

    public EBIDownloadCallbackStub() {
        
       // attachInterface makes queryLocalInterface return this object within the same process,
       // which lets asInterface skip the proxy.
       this.attachInterface(this, DESCRIPTOR);
    }
    public static EBIDownloadCallback asInterface(IBinder obj) {
        if ((obj == null)) {
        	
            return null;
        }
        // queryLocalInterface yields the local object only in the owning process. Elsewhere it
        // returns null, and a new proxy is created on each call.
        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
        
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
    	// Each case checks the token, reads the arguments in the order they were written, calls
    	// the method and writes an empty success reply.
    	switch (code) {
        case INTERFACE_TRANSACTION: {
            reply.writeString(DESCRIPTOR);
            return true;
        }
        case TRANSACTION_onDone: {
            data.enforceInterface(DESCRIPTOR);
            this.onDone();
            reply.writeNoException();
            return true;
        }
        case TRANSACTION_onDownloadStart: {
            data.enforceInterface(DESCRIPTOR);
            // The string read first is passed on as dlid and the int as maxsize.
            String filename = data.readString();
            int info = data.readInt();
            this.onDownloadStart(filename,info);
            reply.writeNoException();
            return true;
        }
        case TRANSACTION_onDownloadProgress: {
            data.enforceInterface(DESCRIPTOR);
            String filename = data.readString();
            int size = data.readInt();
            // Two ints follow the id, size and then grossPackets, and must be read in that order.
            int basesize = data.readInt();
            this.onDownloadProgress(filename,size,basesize);
            reply.writeNoException();
            return true;
        }
        case TRANSACTION_onDownloadEnd: {
            data.enforceInterface(DESCRIPTOR);
            String filename = data.readString();
            int size = data.readInt();
            this.onDownloadEnd(filename,size);
            reply.writeNoException();
            return true;
        }
    case TRANSACTION_onPrepareDownload: {
        data.enforceInterface(DESCRIPTOR);
        String filename = data.readString();
        this.onPrepareDownload(filename);
        reply.writeNoException();
        return true;
    }
    case TRANSACTION_onDownloadCancel: {
        data.enforceInterface(DESCRIPTOR);
        this.onDownloadCancel();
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
    case TRANSACTION_onPartialComplete: {
        data.enforceInterface(DESCRIPTOR);
        
        this.onPartialComplete();
        reply.writeNoException();
        return true;
    }
    case TRANSACTION_onPartialProgress: {
        data.enforceInterface(DESCRIPTOR);
        // Reads two strings, then two ints: dlid, storeID, before, after.
        String dlId = data.readString();
        String storeID = data.readString();
        int before = data.readInt();
        int after = data.readInt();
    	this.onPartialProgress(dlId, storeID, before, after);
        reply.writeNoException();
        return true;
    }
    }
        // Codes not handled above go to Binder's default handling.
        return super.onTransact(code, data, reply, flags);
    }
    /**
     * Offsets from FIRST_CALL_TRANSACTION. Each must equal the code the proxy sends for the same
     * method, so changing a value breaks calls from an existing proxy.
     */
    static final int TRANSACTION_onPrepareDownload = (IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_onDownloadStart = (IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_onDownloadProgress = (IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_onDone = (IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_onDownloadEnd = (IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_onDownloadCancel = (IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_onError = (IBinder.FIRST_CALL_TRANSACTION + 6);
    static final int TRANSACTION_onErrorDetail = (IBinder.FIRST_CALL_TRANSACTION + 7);
    static final int TRANSACTION_onPartialProgress = (IBinder.FIRST_CALL_TRANSACTION + 8);
    static final int TRANSACTION_onPartialComplete = (IBinder.FIRST_CALL_TRANSACTION + 9);
}
