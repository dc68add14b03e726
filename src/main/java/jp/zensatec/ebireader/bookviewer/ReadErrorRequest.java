package jp.zensatec.ebireader.bookviewer;

import jp.zensatec.ebireader.AppConfig;

/**
 * Posted through BookImage's Handler. Passes the failed page and the recoverable flag to
 * onReadError, and does nothing when no listener is set.
 */
class ReadErrorRequest implements Runnable {
	
	final BookImage bookImage;
	final int pageIndex;
	final boolean recoverable;
	
	
	ReadErrorRequest(BookImage bookImage, int pageIndex, boolean recoverable) {
	
		this.bookImage = bookImage;
		this.pageIndex = pageIndex;
		this.recoverable = recoverable;
	}

	@Override
	public void run() {
	
		if (bookImage.listener != null) {
			if (AppConfig.debugLog) {
				android.util.Log.e("BookImage", "readErrorRequest: page="+pageIndex);
			}

			bookImage.listener.onReadError(bookImage, pageIndex, recoverable);
		}
	}
}
