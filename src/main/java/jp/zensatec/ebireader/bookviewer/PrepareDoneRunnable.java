/*
 * Shows the progress indicator on the UI thread once the EbiPre has opened.
 */
package jp.zensatec.ebireader.bookviewer;

class PrepareDoneRunnable  implements Runnable{

	final BookPreparer preparer;
	PrepareDoneRunnable (BookPreparer preparer)
	{
		this.preparer=preparer;
	}
	@Override
	public void run() {
		preparer.activity.showProgress();		
	}
}
