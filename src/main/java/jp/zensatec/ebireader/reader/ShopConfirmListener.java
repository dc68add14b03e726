/*
 * Handles confirmation of the shop selection dialog opened by the overlay's shop action. It saves
 * the chosen shop name, dealer id and default-shop checkbox to the app preferences, then opens the
 * shop dialog in the book's language. It reads the owner's shopSelector field, so that field must
 * still hold the dialog that was shown.
 */
package jp.zensatec.ebireader.reader;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import jp.zensatec.ebireader.net.ShopLauncher;
import jp.zensatec.ebireader.prefs.AppPreferences;

class ShopConfirmListener implements DialogInterface.OnClickListener {
    final ReaderOverlayFragment owner;

    ShopConfirmListener(ReaderOverlayFragment reader){
        owner = reader;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences prefs = AppPreferences.getAppPreferences(owner.getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("shop_select", owner.shopSelector.selectedShopName);
        editor.putString("dealerid_select", owner.shopSelector.dealerId);
        editor.putBoolean("default_shop", owner.shopSelector.defaultShopCheckBox.isChecked());
        // apply writes in the background, so showShopDialog runs without waiting for the write to
        // finish; the button pressed (which) is not checked.
        editor.apply();
        ShopLauncher.showShopDialog(owner.getActivity(), null, owner.host.getBookLanguage());
    }
}
