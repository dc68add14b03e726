/*
 * Hides the progress indicator on the UI thread after book preparation throws.
 */
package jp.zensatec.ebireader.bookviewer;

class PrepareFailedRunnable  implements Runnable{

	final BookPreparer preparer;
	PrepareFailedRunnable (BookPreparer preparer)
	{
		this.preparer=preparer;
	}
	@Override
	public void run() {
		preparer.activity.hideProgress();
	}
}
