/*
 * Handles the positive button by saving the dialog's current shop name, dealer id and checkbox
 * state to preferences. apply() returns before the values reach disk. The dialog and which
 * arguments are ignored, so a call with a null dialog works the same.
 */
package jp.zensatec.ebireader.dialog;

import android.content.DialogInterface;
import android.content.SharedPreferences;

class ShopSelectionSaver implements DialogInterface.OnClickListener {
  private final ShopSelectDialog owner;

  ShopSelectionSaver(ShopSelectDialog owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    SharedPreferences.Editor editor = owner.prefsEditor;
    editor.putString("shop_select", owner.selectedShopName);
    editor.putString("dealerid_select", owner.dealerId);
    editor.putBoolean("default_shop", owner.defaultShopCheckBox.isChecked());
    editor.apply();
  }
}
