/*
 * On any dialog button, saves the shop name, dealer ID and default-shop checkbox state from the
 * activity's shopHelper to the app preferences, then opens the shop dialog.
 */
package jp.zensatec.ebireader.bookshelf;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import jp.zensatec.ebireader.net.ShopLauncher;
import jp.zensatec.ebireader.prefs.AppPreferences;

class ShopSelectSaveListener implements DialogInterface.OnClickListener {
	final BookshelfActivity bookshelf;
	ShopSelectSaveListener(final BookshelfActivity _bookshelf) {
		this.bookshelf = _bookshelf;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		final SharedPreferences.Editor edit = AppPreferences.getAppPreferences(bookshelf).edit();
		edit.putString("shop_select", bookshelf.shopHelper.selectedShopName);
		edit.putString("dealerid_select", bookshelf.shopHelper.dealerId);
		edit.putBoolean("default_shop", bookshelf.shopHelper.defaultShopCheckBox.isChecked());
		// apply updates the in-memory preferences at once and writes to disk later, so the shop
		// dialog already sees the new values.
		edit.apply();
		
		ShopLauncher.showShopDialog(bookshelf, null, null);
	}
}
