/*
 * Saves the shop picked in the end page's shopDialog, its dealer id and the default-shop choice to
 * app preferences, then calls share, which reads those preferences to build the shared text and
 * decide whether the share includes the shop tag.
 */
package jp.zensatec.ebireader.reader;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import jp.zensatec.ebireader.prefs.AppPreferences;

class ShopSaveAndShareListener implements DialogInterface.OnClickListener {
	final ReaderEndPage endPage;

	ShopSaveAndShareListener(ReaderEndPage f){
		endPage = f;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		SharedPreferences.Editor editor = AppPreferences.getAppPreferences(endPage.getActivity()).edit();
		editor.putString("shop_select",endPage.shopDialog.selectedShopName);
		editor.putString("dealerid_select", endPage.shopDialog.dealerId);
		editor.putBoolean("default_shop", endPage.shopDialog.defaultShopCheckBox.isChecked());
		editor.apply();
		endPage.share();
	}
}
