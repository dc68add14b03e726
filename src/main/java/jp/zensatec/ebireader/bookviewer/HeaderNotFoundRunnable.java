/*
 * Hides the progress indicator on the UI thread when no page-file header could be obtained.
 */
package jp.zensatec.ebireader.bookviewer;

class HeaderNotFoundRunnable implements Runnable{

	final BookPreparer preparer;
	HeaderNotFoundRunnable (BookPreparer preparer)
	{
		this.preparer=preparer;
	}
	@Override
	public void run() {
		preparer.activity.hideProgress();		
	}
}
