/*
 * Opens a fixed URL in whatever app handles ACTION_VIEW when a dialog button is pressed;
 * ShopLauncher attaches it as the book-page button. Any launch failure, such as no app to handle
 * the URL, is caught and only printed when debug logging is on.
 */
package jp.zensatec.ebireader.net;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import jp.zensatec.ebireader.AppConfig;

final class BookPageClickListener implements DialogInterface.OnClickListener {
	final String url;
	final Activity activity;
	BookPageClickListener(String url,
			Activity activity) {
		this.url = url;
		this.activity = activity;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			if (AppConfig.debugLog) Log.d("ShopLauncher", "start Browser " + url);
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}catch(Exception e){
			if (AppConfig.debugLog) e.printStackTrace();
		}
	}
}
