/*
 * Dialog click handler that saves the downloader's selected shop name, dealer id and default-shop
 * checkbox state to the app preferences. It then opens the shop dialog with the text held in the
 * StringBuffer.
 */
package jp.zensatec.ebireader.bookviewer;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import jp.zensatec.ebireader.net.ShopLauncher;
import jp.zensatec.ebireader.prefs.AppPreferences;

/**
 * 選択されたショップ設定を保存してからショップ画面を表示する。
 */
class SaveShopSettingsListener implements DialogInterface.OnClickListener {

    /**
     * コンストラクタ
     *
     * @param a
     * @param url
     */
    SaveShopSettingsListener(BookViewActivity a, StringBuffer url) {
        activity = a;
        // The buffer is kept by reference and read only when the click happens, so text added to
        // it after construction is included.
        shopInfo = url;
    }

    /**
     * 選択肢選択
     *
     * @param dlg
     * @param id
     */
    @Override
    public void onClick(DialogInterface dlg, int id) {
        SharedPreferences prefs = AppPreferences.getAppPreferences(activity);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("shop_select", activity.downloader.selectedShopName);
        ed.putString("dealerid_select", activity.downloader.dealerId);
        ed.putBoolean("default_shop", activity.downloader.defaultShopCheckBox.isChecked());
        // apply updates the in-memory preferences at once and writes them to disk asynchronously,
        // so the shop dialog may open before the write completes.
        ed.apply();

        ShopLauncher.showShopDialog(activity, shopInfo.toString(), null);
    }

    /** 処理対象アクティビティ */
    final BookViewActivity activity;

    /** ショップ設定情報(url) */
    final StringBuffer shopInfo;
}
