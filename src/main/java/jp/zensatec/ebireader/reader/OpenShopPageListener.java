/*
 * Opens the shop page for the end page's next book through an ACTION_VIEW intent, then ends
 * reading; it does this for whichever dialog button it is attached to.
 */
package jp.zensatec.ebireader.reader;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.DefaultFlags;

class OpenShopPageListener implements DialogInterface.OnClickListener {
	final ReaderEndPage endPage;
	final String shopUrlParam;

	OpenShopPageListener(ReaderEndPage f, String o){
		endPage = f;
		shopUrlParam = o;

	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			// Gives shopUrl?bookid=B for book id B, and shopUrl?bookid=B&dealerid=D when
			// featureAEnabled is set and the param is D.
			String url = AppConfig.getShopUrl() + "?bookid=" + endPage.nextBook.bookId;
			if(DefaultFlags.featureAEnabled) url += "&dealerid=" + shopUrlParam;
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			endPage.startActivity(intent);
			endPage.reader.finishReading();
		}catch(Exception e){
			if(AppConfig.debugLog) e.printStackTrace();
		}

	}
}
