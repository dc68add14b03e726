/*
 * Posted to the UI thread when the environment check returns -1; hides progress first, then aborts
 * preparation.
 */
package jp.zensatec.ebireader.bookviewer;

class CheckEnvironmentFailedRunnable  implements Runnable{

	final BookPreparer preparer;
	CheckEnvironmentFailedRunnable (BookPreparer preparer)
	{
		this.preparer=preparer;
	}
	@Override
	public void run() {
		preparer.activity.hideProgress();
		preparer.activity.abortPrepare();	
	}
}
