/*
 * Implements the client-facing service interface by reading and updating the DownloadService it
 * was built with. The download calls share the service's downloadThread field: startDownload
 * creates and starts a thread only when the field is null, cancelDownload nulls it before
 * interrupting it, and isRunning reports whether it is set. Page and header requests are forwarded
 * to the service's partial-download task. Callbacks are added to or removed from the service's
 * callback list.
 */
package jp.zensatec.ebireader.download;

import android.util.Log;

import jp.zensatec.ebireader.AppConfig;

/**
 * ダウンロードサービスバインダー
 * <p>
 * ダウンロードサービスへのインターフェースを提供する。
 */
class DownloadServiceBinder extends EBIDownloadHBStub {
	final DownloadService service;

	DownloadServiceBinder(DownloadService service) {
		super();
		this.service = service;
	}

	/**
	 * ダウンロードスレッドが動いていなければ開始する。
	 */
	@Override public int startDownload() {
		if (AppConfig.debugLog) {
			Log.d("EBIServiceIf", "startDownload");
		}

		// Returns 0 whether or not a new thread was started.
		if (service.downloadThread == null) {
			service.downloadThread = new DownloadThread(service, service);
			service.downloadThread.start();
		}
		return 0;
	}

	/**
	 * ダウンロード中かどうか検査
	 */
	@Override public boolean isRunning() {
		if (AppConfig.debugLog) {
			Log.d("EBIServiceIf", "inDownload=" + (service.downloadThread != null));
		}

		return service.downloadThread != null;
	}

	@Override public int readPartialPage(int regno) {
		// 0 is also the result when no download thread exists.
		int code = 0;

		if (service.downloadThread != null) {
			code = service.downloadThread.readPartialPage(regno);
		} else {
			if (AppConfig.debugLog) {
				Log.d("EBIServiceIf", "No download in progress");
			}
		}
		return code;
	}

	@Override public int requestHeader(String bookId, String cookie, String label, String url) {
		if (service.prerenderTask != null) {
			return service.prerenderTask.requestHeader(bookId, cookie, label, url);
		}
		return 0;
	}

	/**
	 * 指定したURLの部分ダウンロードを取り消す。
	 *
	 * @param urls
	 *            取り消すURL
	 */
	@Override public void cancelPartial(String urls) {
		if (AppConfig.debugLog) {
			Log.d("EBIServiceIf", "cancelPartial: " + urls);
		}

		if (service.prerenderTask != null) {
			service.prerenderTask.cancelPage(urls);
		}
	}

	/**
	 * コールバックを登録する。
	 */
	@Override public void addCallback(EBIDownloadCallback cb) {
		if (AppConfig.debugLog) {
			Log.d("EBIServiceIf", "registerCallback");
		}

		service.callbacks.register(cb);
	}

	@Override public int cancelDownload() {
		if (AppConfig.debugLog) {
			Log.d("EBIServiceIf", "cancelDownload");
		}

		if (service.downloadThread != null) {
			Thread wt = service.downloadThread;
			// The field is cleared before the interrupt, so isRunning reports false at once and a
			// later startDownload can start a fresh thread. -1 means nothing was running.
			service.downloadThread = null;
			wt.interrupt();
			return 0;
		}
		return -1;
	}

	@Override public int requestPage(int regno) {
		if (service.prerenderTask != null) {
			return service.prerenderTask.requestPage(regno);
		}
		return 0;
	}

	@Override public void removeCallback(EBIDownloadCallback cb) {
		if (AppConfig.debugLog) {
			Log.d("EBIServiceIf", "unregisterCallback");
		}

		service.callbacks.unregister(cb);
	}
}
