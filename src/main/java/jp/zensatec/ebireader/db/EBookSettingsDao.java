/*
 * Reads and writes the single credentials row (account, secret and secret length) through the
 * settings content URI. getSettings turns the first row into a record, saveSettings either updates
 * or inserts, and hasCredentials checks both fields.
 */
package jp.zensatec.ebireader.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import jp.zensatec.ebireader.AppConfig;

public class EBookSettingsDao implements BaseColumns {
	public static final Uri settingsUri = Uri
			.parse("content://id.brivavel.ebireader/settings");

	private final static String projection[] = { "account", "secret",
			"secret_len" };

	/**
	 * Returns null when the query yields no cursor or no rows; only the first row is read.
	 */
	public static EBookSettingsRecord getSettings(Context context) {
		EBookSettingsRecord settings = null;

		Cursor c = context.getContentResolver().query(settingsUri, projection,
				null, null, null);
		if (c != null) {
			if (!c.moveToFirst()) {
				if (AppConfig.debugLog)
					Log.d("EBookSetting", "Cursor contains no record");
				c.close();
			} else {
				if (AppConfig.verboseLog)
					Log.d("EBookSetting", "Cursor count=" + c.getCount());
				settings = new EBookSettingsRecord();
				settings.account = c.getString(0);
				settings.secret = c.getString(1);
				settings.secretLength = c.getInt(2);
				c.close();

				if (AppConfig.verboseLog)
					Log.d("EBookSetting", "acc=" + settings.account + ", len="
							+ settings.secretLength);
			}
		}
		return settings;
	}

	/**
	 * Updates when a row already exists, otherwise inserts. The update has no selection, so it
	 * applies to every settings row.
	 */
	public static void saveSettings(Context context, String account,
			String secret, int secretLen) {
		ContentValues values = new ContentValues();
		values.put("account", account);
		values.put("secret", secret);
		values.put("secret_len", secretLen);

		EBookSettingsRecord settings = getSettings(context);
		if (settings != null) {
			context.getContentResolver().update(settingsUri, values, null,
					null);
		} else {
			context.getContentResolver().insert(settingsUri, values);
		}
	}

	/**
	 * True only when a row exists and both account and secret are non-null and non-empty.
	 */
	public static boolean hasCredentials(Context ctx) {
		EBookSettingsRecord r = EBookSettingsDao.getSettings(ctx);
		return r != null && r.account != null && r.secret != null
				&& r.account.length() != 0 && r.secret.length() != 0;
	}
}
