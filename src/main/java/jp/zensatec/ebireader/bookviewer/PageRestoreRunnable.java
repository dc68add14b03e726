/*
 * Posted once the fallback font size succeeds: hides progress, then calls getNavigationBarHeight
 * on the UI thread.
 */
package jp.zensatec.ebireader.bookviewer;

class PageRestoreRunnable  implements Runnable{

	final BookPreparer preparer;
	PageRestoreRunnable (BookPreparer preparer)
	{
		this.preparer=preparer;
	}
	@Override
	public void run() {
		preparer.activity.hideProgress();
		preparer.activity.getNavigationBarHeight();
	}
}
