/*
 * Closes the end page from its close button: if reader and overlay exist, flags the overlay hide,
 * removes the page, then hides the overlay.
 */
package jp.zensatec.ebireader.reader;

import android.view.View;

class CloseClickListener implements View.OnClickListener {
	final ReaderEndPage endPage;

	CloseClickListener(ReaderEndPage f){
		endPage = f;
	}

	@Override
	public void onClick(View v) {
		if(endPage.reader != null && endPage.reader.overlay != null){
			endPage.reader.overlay.hideRequested = true;
			endPage.close();
			endPage.reader.hideOverlayFull();
		}
	}
}
