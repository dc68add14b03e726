/*
 * Runs on the UI thread once the book is open: hides progress and, while a font size change is
 * under way, calls gotoPageWithMode with pageCount and false.
 */
package jp.zensatec.ebireader.bookviewer;

import jp.zensatec.ebireader.AppConfig;

class NavigationRefreshRunnable implements Runnable{

	final BookPreparer preparer;
	NavigationRefreshRunnable (BookPreparer preparer)
	{
		this.preparer=preparer;
	}
	@Override
	public void run() {
		preparer.activity.hideProgress();
		if(preparer.activity.fontSizeChanging) {
			if (AppConfig.verboseReader) {
				android.util.Log.d("BookViewActivity#PrepareBook", "isChangeInNav");
			}
			preparer.activity.gotoPageWithMode(preparer.activity.pageCount, false);
		}
	}
}
