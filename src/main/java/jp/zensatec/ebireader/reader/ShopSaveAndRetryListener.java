/*
 * Saves the shop picked in the end page's shopDialog, its dealer id and the default-shop checkbox
 * to app preferences, then opens the shop launcher dialog with the current book's language. It
 * needs endPage.shopDialog to have been set before this dialog was shown; a null reader leaves the
 * language null.
 */
package jp.zensatec.ebireader.reader;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.net.ShopLauncher;
import jp.zensatec.ebireader.prefs.AppPreferences;

class ShopSaveAndRetryListener implements DialogInterface.OnClickListener {
	final ReaderEndPage endPage;

	ShopSaveAndRetryListener(ReaderEndPage f){
		endPage = f;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		SharedPreferences.Editor editor = AppPreferences.getAppPreferences(endPage.getActivity()).edit();
		editor.putString("shop_select",endPage.shopDialog.selectedShopName);
		editor.putString("dealerid_select", endPage.shopDialog.dealerId);
		editor.putBoolean("default_shop", endPage.shopDialog.defaultShopCheckBox.isChecked());
		editor.apply();
		// Errors from the launcher are logged only when debugLog is set.
		try{
			String language = null;
			if(endPage.reader != null) language = endPage.reader.getBookLanguage();
			if(ShopLauncher.showShopDialog(endPage.getActivity(), null, language) != null
					&& endPage.getActivity() instanceof ReaderActivity){
				ReaderActivity activity = (ReaderActivity)endPage.getActivity();
			}
		}catch(Exception e){
			if(AppConfig.debugLog) e.printStackTrace();
		}
	}
}
