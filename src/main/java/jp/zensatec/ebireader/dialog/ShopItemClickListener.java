/*
 * When a row is tapped, copies the shop name and dealer id at that position into the dialog's
 * fields; nothing is saved until ShopSelectionSaver runs. Both lists are indexed by the same
 * position because show() fills them together in one loop.
 */
package jp.zensatec.ebireader.dialog;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import jp.zensatec.ebireader.AppConfig;

class ShopItemClickListener implements AdapterView.OnItemClickListener {
  private final ShopSelectDialog owner;

  ShopItemClickListener(ShopSelectDialog owner) {
    this.owner = owner;
  }

  @Override
  public void onItemClick(AdapterView parent, View view, int position, long id) {
    owner.selectedShopName = (String) owner.shopNames.get(position);
    owner.dealerId = (String) owner.dealerIds.get(position);
    if (AppConfig.debugLog) {
      Log.d(owner.logTag,
          "Checked position: " + position + " "
              + owner.selectedShopName);
    }
  }
}
