/*
 * Copies a coupon ID to the clipboard. The clicked view's tag must hold the ID as a String, which
 * becomes a plain-text clip labelled "coupon"; a tag of another type makes the cast throw.
 */
package jp.zensatec.ebireader.campaign;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;
import android.view.View;

import jp.zensatec.ebireader.AppConfig;

/**
 * タグのIDをクリップボードへコピー
 *
 */
class CouponCopyListener implements View.OnClickListener{
	final CouponActivity activity;
	CouponCopyListener(CouponActivity activity){
		this.activity = activity;
	}
	public void onClick(View arg0) {
		String id = (String)arg0.getTag();
		if(AppConfig.debugLog)Log.d(activity.tag, "copy: id=" + id);
		ClipboardManager cbm = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
		cbm.setPrimaryClip(ClipData.newPlainText("coupon", id));
	}
}
