/*
 * OK handler for ShopSelectDialog when buying. It saves the chosen shop name, the dealer id and
 * the default-shop checkbox from fragment.infoHolder to preferences, then opens the shop for the
 * item.
 */
package jp.zensatec.ebireader.bookshelf;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import jp.zensatec.ebireader.bookinfo.TitleBook;
import jp.zensatec.ebireader.prefs.AppPreferences;

class ShopSelectListener implements DialogInterface.OnClickListener {

	final BookInfoAdapter adapter;
	final TitleBook item;

	ShopSelectListener(BookInfoAdapter adapter, TitleBook item) {
		this.adapter = adapter;
		this.item = item;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		SharedPreferences pref = AppPreferences.getAppPreferences(adapter.fragment.getActivity());
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("shop_select", adapter.fragment.infoHolder.selectedShopName);
		editor.putString("dealerid_select", adapter.fragment.infoHolder.dealerId);
		editor.putBoolean("default_shop", adapter.fragment.infoHolder.defaultShopCheckBox.isChecked());
		// apply writes to disk later, but the in-memory preferences change at once, so openShop
		// and ShopCartListener already read the new shop name and dealer id.
		editor.apply();
		adapter.openShop(item.bookSku, item.bookId);
	}
}
