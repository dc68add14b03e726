/*
 * Saves the shop picked in the end page's shopDialog, its dealer id and the default-shop choice,
 * then shows the end page's shop confirmation, whose message and URL are built from those saved
 * values.
 */
package jp.zensatec.ebireader.reader;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import jp.zensatec.ebireader.prefs.AppPreferences;

class ShopSaveAndShowDialogListener implements DialogInterface.OnClickListener {
	final ReaderEndPage endPage;

	ShopSaveAndShowDialogListener(ReaderEndPage f){
		endPage = f;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		SharedPreferences.Editor editor = AppPreferences.getAppPreferences(endPage.getActivity()).edit();
		editor.putString("shop_select",endPage.shopDialog.selectedShopName);
		editor.putString("dealerid_select", endPage.shopDialog.dealerId);
		editor.putBoolean("default_shop", endPage.shopDialog.defaultShopCheckBox.isChecked());
		editor.apply();
		endPage.showShopDialog();
	}
}
