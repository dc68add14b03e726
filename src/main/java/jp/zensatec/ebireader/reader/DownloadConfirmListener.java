/*
 * Answers the download confirmation for the next book: the positive button sends the bookshelf the
 * next book's id to download and then ends reading, while other buttons and cancel do nothing.
 */
package jp.zensatec.ebireader.reader;

import android.content.DialogInterface;
import android.content.Intent;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.bookshelf.BookshelfActivity;
import jp.zensatec.ebireader.dialog.ChoiceListener;

class DownloadConfirmListener implements ChoiceListener {
	final ReaderEndPage endPage;

	DownloadConfirmListener(ReaderEndPage f){
		endPage = f;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			try{
				Intent i = new Intent(endPage.getActivity(), BookshelfActivity.class);
				// If a bookshelf activity is already in the task, CLEAR_TOP removes the activities
				// above it, the reader included, instead of stacking a new one.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra("intent.arg.DOWNLOAD_BOOK", endPage.nextBook.bookId);
				endPage.startActivity(i);
				endPage.reader.finishReading();
			}catch(Exception e){
				if(AppConfig.debugLog) e.printStackTrace();
			}
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Nothing to do.
	}

}
