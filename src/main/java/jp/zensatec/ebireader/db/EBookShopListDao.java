/*
 * Stores shop name and dealer ID pairs in the shoplist content URI, with upserts keyed by
 * dealerID. queryShops backs both saveShop and getShops and substitutes a single default shop in
 * some empty cases. deleteShops clears the whole table.
 */
package jp.zensatec.ebireader.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.AppConfig;

public class EBookShopListDao implements BaseColumns {
	public static final Uri shopListUri = Uri
			.parse("content://id.brivavel.ebireader/shoplist");

	private final static String projection[] = { "shops", "dealerID" };

	/**
	 * Looks for existing rows with the same dealerID and updates them if any are found, otherwise
	 * inserts a new row.
	 */
	public static void saveShop(Context context, String shopName,
			String dealerID) {

		ContentValues values = new ContentValues();
		values.put("shops", shopName);
		values.put("dealerID", dealerID);

		EBookShopRecord[] shops = queryShops(context, shopName, dealerID);

		if (shops != null) {
			context.getContentResolver().update(shopListUri, values,
					"dealerID=?", new String[] { dealerID });
		} else {
			context.getContentResolver().insert(shopListUri, values);
		}
	}

	/**
	 * Never returns null: it returns the rows ordered by _id, or a one-element default shop when
	 * there is no cursor or no row.
	 */
	public static EBookShopRecord[] getShops(Context context) {
		return queryShops(context, null, null);
	}

	public static void deleteShops(Context context) {
		ContentValues values = new ContentValues();
		context.getContentResolver().delete(shopListUri, null, null);
	}

	/**
	 * A null dealerID reads every row; otherwise only rows matching it are read. With no cursor,
	 * it returns the default shop (company string, dealer "30101"). With no rows, it returns that
	 * default only when shopName is null, else null; this null is what makes saveShop insert.
	 */
	private static EBookShopRecord[] queryShops(final Context context,
			String shopName, String dealerID) {
		EBookShopRecord[] shops = null;

		Cursor c = null;
		if (dealerID == null) {
			c = context.getContentResolver().query(shopListUri, projection,
					null, null, "_id");
		} else {
			c = context.getContentResolver().query(shopListUri, projection,
					"dealerID=?", new String[] { dealerID }, null);
		}
		if (c == null) {
			// fall back to the default shop
			shops = new EBookShopRecord[1];
			shops[0] = new EBookShopRecord();
			shops[0].shopName = context.getString(R.string.company);
			shops[0].dealerId = "30101";
		} else if (!c.moveToFirst()) {
			if (AppConfig.debugLog)
				Log.d("EBookShopList", "Cursor contains no record");
			c.close();
			if (shopName == null) {
				// fall back to the default shop
				shops = new EBookShopRecord[1];
				shops[0] = new EBookShopRecord();
				shops[0].shopName = context.getString(R.string.company);
				shops[0].dealerId = "30101";
			}
		} else {
			if (AppConfig.verboseLog)
				Log.d("EBookShopList", "Cursor count=" + c.getCount());
			int i = 0;
			// The array is sized from getCount so that each row from moveToFirst onward fills the
			// next slot.
			shops = new EBookShopRecord[c.getCount()];
			do {
				shops[i] = new EBookShopRecord();
				shops[i].shopName = c.getString(0);
				shops[i].dealerId = c.getString(1);
				if (AppConfig.verboseLog)
					Log.d("EBookShopList", "shops=" + shops[i].shopName
							+ " dealerID=" + shops[i].dealerId);
				i++;
			} while (c.moveToNext());

			c.close();
		}
		return shops;
	}
}
