/*
 * Runs when the user confirms opening the shop. It builds the store URL from the saved dealer id
 * and passes it to UrlManager, which confirms before the external link is opened.
 */
package jp.zensatec.ebireader.bookshelf;

import android.content.DialogInterface;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.net.UrlManager;
import jp.zensatec.ebireader.prefs.AppPreferences;

class ShopCartListener implements DialogInterface.OnClickListener {

	final BookInfoAdapter adapter;
	final String productPath;
	final String bookId;

	ShopCartListener(BookInfoAdapter adapter, String productPath, String bookId) {
		this.adapter = adapter;
		this.productPath = productPath;
		this.bookId = bookId;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			String id = AppPreferences.getAppPreferences(adapter.getContext()).getString("dealerid_select", "30101");
			String url;
			// For dealer "30101", which is also used when none is saved, the URL is the buy URL
			// plus the product path. Any other dealer uses the shop URL with dealerid and, if
			// present, bookid. Exceptions are swallowed.
			if ("30101".equals(id)) {
				url = AppConfig.getBuyUrl() + productPath;
			} else {
				url = AppConfig.getShopUrl() + "?dealerid=" + id;
				if (bookId != null) {
					url += "&bookid=" + bookId;
				}
			}
			UrlManager.getInstance().confirmExternalLink(adapter.fragment.getActivity(), url);
		} catch (Exception e) {
			if (AppConfig.debugLog) {
				e.printStackTrace();
			}
		}
	}
}
