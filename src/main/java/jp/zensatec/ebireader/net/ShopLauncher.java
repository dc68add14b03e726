/*
 * Builds the shop URLs for the store front and, optionally, for one book, then either opens the
 * store front in a browser at once or asks the user in a dialog which page to open. When the
 * "access_network" preference is true the dialog is skipped. Otherwise the dialog offers the top
 * page through TopPageClickListener and cancel. When a book query is given, it also offers the
 * book page through BookPageClickListener. The return value is the shown dialog, or null when the
 * browser was started directly.
 */
package jp.zensatec.ebireader.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.DefaultFlags;
import jp.zensatec.ebireader.BookRegistry;
import jp.zensatec.ebireader.prefs.AppPreferences;

public class ShopLauncher {

	public static AlertDialog showShopDialog(
			Activity activity,
			String apiEposure,
			String apiBook) {

		AlertDialog alertDialog = null;

		// apiEposure is appended unchanged and then followed by '&', so any '?' must come from it.
		// Without it, the query starts here. Example: base plus "?id=5" gives
		// base?id=5&deviceid=07&affil=…
		StringBuffer sb = new StringBuffer(AppConfig.getShopUrl());
		if (apiEposure != null) {
			sb.append(apiEposure);
			sb.append("&");
		} else {
			sb.append("?");
		}
		final String dealerId = AppPreferences.getAppPreferences(activity).getString("dealerid_select", "30101");
		sb.append("deviceid=07");
		sb.append("&affil=" + BookRegistry.buildAffiliateCode(activity));
		if (DefaultFlags.featureAEnabled) sb.append("&dealerid=" + dealerId);

		// The book URL always puts its own '?' before apiBook. With no apiBook it is the bare base
		// URL, plus ?dealerid= only when featureAEnabled.
		StringBuffer sbbook = new StringBuffer(AppConfig.getShopUrl());
		boolean nextbook = false;
		if (apiBook != null) {
			nextbook = true;
			sbbook.append("?").append(apiBook);
			sbbook.append("&deviceid=07");
			sbbook.append("&affil=" + BookRegistry.buildAffiliateCode(activity));
			if (DefaultFlags.featureAEnabled) sbbook.append("&dealerid=" + dealerId);
		} else if (DefaultFlags.featureAEnabled) {
			sbbook.append("?dealerid=" + dealerId);
		}

		if (AppConfig.debugLog) Log.d("ShopLauncher", "Shop url=" + sb);
		if (AppConfig.debugLog) Log.d("ShopLauncher", "Shop bookurl=" + sbbook);

		final String burl1 = sb.toString();
		final String burl2 = sbbook.toString();
		final SharedPreferences prefs = AppPreferences.getAppPreferences(activity);
		final boolean isNetworkAccessible = prefs.getBoolean("access_network", false);
		final String shopName = prefs.getString("shop_select", activity.getString(R.string.company));

		if (isNetworkAccessible) {
			try {
				if (AppConfig.debugLog) Log.d("ShopLauncher", "start Browser " + burl1);
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(burl1)));
			} catch (Exception e2) {
				if (AppConfig.debugLog) e2.printStackTrace();
			}
		} else {
			String msg = String.format(
					activity.getString(R.string.menu_shop_msg), shopName);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(
					R.string.shop_title).setIcon(
							R.drawable.ic_action_info).setMessage(msg);
			
			DialogInterface.OnClickListener ocl = null;
			builder.setNeutralButton(
					nextbook ? R.string.shop_open_top : R.string.shop_open,
					new TopPageClickListener(burl1, activity));

			// A null listener makes cancel just dismiss the dialog.
			builder.setNegativeButton(R.string.cancel, ocl);
			if (nextbook) {
				builder.setPositiveButton(R.string.shop_open_book,
							new BookPageClickListener(burl2, activity));
			}
			
			alertDialog = builder.show();
			alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(13.0f);
			alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(13.0f);
		}
		
		return alertDialog;
	}

}
