/*
 * Keeps one nullable Activity reference that subclasses or same-package code can set and clear.
 */
package jp.zensatec.ebireader.cloud;

import android.app.Activity;

public class ActivityHolder {
	protected Activity activity = null;

	protected void clearActivity() {
		activity = null;
	}

	protected void setActivity(final Activity activity) {
		this.activity = activity;
	}
}
