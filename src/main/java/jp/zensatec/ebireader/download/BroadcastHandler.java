package jp.zensatec.ebireader.download;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import java.lang.ref.WeakReference;

import jp.zensatec.ebireader.AppConfig;

/**
 * Turns message codes from the download service into calls on every registered client callback.
 * Codes 0 and 1003 end a download. Codes 2000 to 2002 report an error and also end it. The other
 * codes only notify.
 */
class BroadcastHandler extends Handler {
	
	/**
	 * Held weakly so queued messages do not keep the service alive; once it is collected, messages
	 * are dropped.
	 */
	private final WeakReference ownerRef;
	
	public BroadcastHandler(DownloadService target){
		ownerRef = new WeakReference(target);
	}

	@Override
	public void handleMessage(Message msg) {
		DownloadService owner = (DownloadService) ownerRef.get();
		if (owner == null) return;
		RemoteCallbackList<EBIDownloadCallback> callbacks = owner.callbacks;
		// Without a callback list nothing runs, including the owner hooks below.
		if (callbacks == null) return;
		switch (msg.what) {
		case 0:
			// done
			if (AppConfig.debugLog) Log.i("MessageBroadcaster", "**** DOWNLOAD COMPLETE ****");
			// The lock keeps broadcasts one at a time, because a RemoteCallbackList allows only
			// one active beginBroadcast until finishBroadcast is called.
			synchronized (callbacks) {
				// Broadcast to the registered clients.
				final int N = callbacks.beginBroadcast();
				for (int i=0; i<N; i++) {
					try {
						callbacks.getBroadcastItem(i).onDone();
					} catch (RemoteException e) {
						// The RemoteCallbackList will take care of removing
						// the dead object for us.
						continue;
					}
				}
				// Must pair with every beginBroadcast, or the next broadcast on this list fails.
				callbacks.finishBroadcast();
			}
			// Clients are told first; only then does the service's own completion hook run.
			owner.releaseAndStop();
			break;
		case 1000: // download start
			// arg1 carries the total size and obj the file path; a non-String obj arrives as null.
			int totalSize = msg.arg1;
			String _filePath = null;
			if (msg.obj != null && msg.obj instanceof String) {
				_filePath = (String)msg.obj;
			}
			if (AppConfig.debugLog) Log.i("MessageBroadcaster", "DOWNLOAD_START: title="+_filePath+" ,size="+totalSize);
			synchronized (callbacks) {
				// Broadcast to the registered clients.
				final int N = callbacks.beginBroadcast();
				for (int i=0; i<N; i++) {
					try {
						callbacks.getBroadcastItem(i).onDownloadStart(_filePath, totalSize);
					} catch (RemoteException e) {
						// The RemoteCallbackList will take care of removing
						// the dead object for us.
						continue;
					}
				}
				callbacks.finishBroadcast();
			}
			break;
		case 1001: // book download start
			// arg1 is the total page count, arg2 the chapter page and obj the chapter name.
			int totalPage = msg.arg1;
			int chapterPage = msg.arg2;
			String _chapterName = null;
			if (msg.obj != null && msg.obj instanceof String) {
				_chapterName = (String)msg.obj;
			}
			synchronized (callbacks) {
				// Broadcast to the registered clients.
				final int N = callbacks.beginBroadcast();
				for (int i=0; i<N; i++) {
					try {
						callbacks.getBroadcastItem(i).onDownloadProgress(_chapterName, totalPage, chapterPage);
					} catch (RemoteException e) {
						// The RemoteCallbackList will take care of removing
						// the dead object for us.
						continue;
					}
				}
				callbacks.finishBroadcast();
			}
			break;
		case 1002: // download end
			if (AppConfig.debugLog) Log.i("MessageBroadcaster", "**** DOWNLOAD_END ****");
			// A message without a DownloadItem payload notifies nobody.
			if (msg.obj instanceof DownloadItem) {
				DownloadItem status = (DownloadItem)msg.obj;
				if (AppConfig.debugLog) Log.d("MessageBroadcaster", "end download:bookID="+status.url);
				synchronized (callbacks) {
					// Broadcast to the registered clients.
					final int N = callbacks.beginBroadcast();
					for (int i=0; i<N; i++) {
						try {
							callbacks.getBroadcastItem(i).onDownloadEnd(status.url, status.status);
						} catch (RemoteException e) {
							// The RemoteCallbackList will take care of removing
							// the dead object for us.
							continue;
						}
					}
					callbacks.finishBroadcast();
				}
			}
			break;
		case 1003: // download cancel
			if (AppConfig.debugLog) Log.i("MessageBroadcaster", "**** DOWNLOAD CANCEL ****");
			synchronized (callbacks) {
				// Broadcast to the registered clients.
				final int N = callbacks.beginBroadcast();
				for (int i=0; i<N; i++) {
					try {
						callbacks.getBroadcastItem(i).onDownloadCancel();
					} catch (RemoteException e) {
						// The RemoteCallbackList will take care of removing
						// the dead object for us.
						continue;
					}
				}
				callbacks.finishBroadcast();
			}
			owner.releaseAndStop();
			break;
		case 1004: // prepare download
			String filePath = null;
			if (msg.obj != null && msg.obj instanceof String) {
				filePath = (String)msg.obj;
			}
			if (AppConfig.debugLog) Log.i("MessageBroadcaster", "PREPARE_DOWNLOAD: title="+filePath);
			synchronized (callbacks) {
				// Broadcast to the registered clients.
				final int N = callbacks.beginBroadcast();
				for (int i=0; i<N; i++) {
					try {
						callbacks.getBroadcastItem(i).onPrepareDownload(filePath);
					} catch (RemoteException e) {
						// The RemoteCallbackList will take care of removing
						// the dead object for us.
						continue;
					}
				}
				callbacks.finishBroadcast();
			}
			break;
		case 1005: // partial download progress
			// A message without a PageProgress payload notifies nobody.
			if (msg.obj instanceof PageProgress) {
				PageProgress progress = (PageProgress)msg.obj;
				synchronized (callbacks) {
					// Broadcast to the registered clients.
					final int N = callbacks.beginBroadcast();
					for (int i=0; i<N; i++) {
						try {
							callbacks.getBroadcastItem(i).onPartialProgress(progress.bookId, progress.filePath, progress.size, progress.offset);
						} catch (RemoteException e) {
							// The RemoteCallbackList will take care of removing
							// the dead object for us.
							continue;
						}
					}
					callbacks.finishBroadcast();
				}
			}
			break;
			
		case 1006: // partial download complete
			synchronized (callbacks) {
				// Broadcast to the registered clients.
				final int N = callbacks.beginBroadcast();
				for (int i=0; i<N; i++) {
					try {
						callbacks.getBroadcastItem(i).onPartialComplete();
					} catch (RemoteException e) {
						// The RemoteCallbackList will take care of removing
						// the dead object for us.
						continue;
					}
				}
				callbacks.finishBroadcast();
			}
			break;

		// Codes not handled below are ignored.
		default:
			// it's an error
			switch (msg.what) {
			case 2000: // download error
				if (AppConfig.debugLog) Log.i("MessageBroadcaster", "**** DOWNLOAD ERROR ****");
				synchronized (callbacks) {
					// Broadcast to the registered clients.
					final int N = callbacks.beginBroadcast();
					for (int i=0; i<N; i++) {
						try {
							// Error codes passed to clients: 0 general failure, 1 no free space, 2
							// no download directory.
							callbacks.getBroadcastItem(i).onError(0);
						} catch (RemoteException e) {
							// The RemoteCallbackList will take care of removing
							// the dead object for us.
							continue;
						}
					}
					callbacks.finishBroadcast();
				}
				// In every error case checkDownloadNotice runs before releaseAndStop.
				owner.checkDownloadNotice();
				owner.releaseAndStop();
				break;
			case 2001: // no free space
				if (AppConfig.debugLog) Log.i("MessageBroadcaster", "**** NO FREE SPACE ****");
				synchronized (callbacks) {
					// Broadcast to the registered clients.
					final int N = callbacks.beginBroadcast();
					for (int i=0; i<N; i++) {
						try {
							callbacks.getBroadcastItem(i).onError(1);
						} catch (RemoteException e) {
							// The RemoteCallbackList will take care of removing
							// the dead object for us.
							continue;
						}
					}
					callbacks.finishBroadcast();
				}
				owner.checkDownloadNotice();
				owner.releaseAndStop();
				break;
			case 2002: // no download dir
				if (AppConfig.debugLog) Log.i("MessageBroadcaster", "**** NO DOWNLOAD DIR ****");
				synchronized (callbacks) {
					// Broadcast to the registered clients.
					final int N = callbacks.beginBroadcast();
					for (int i=0; i<N; i++) {
						try {
							callbacks.getBroadcastItem(i).onError(2);
						} catch (RemoteException e) {
							// The RemoteCallbackList will take care of removing
							// the dead object for us.
							continue;
						}
					}
					callbacks.finishBroadcast();
				}
				owner.checkDownloadNotice();
				owner.releaseAndStop();
				break;
			}
		}
	}
}
