/*
 * UI-thread task that makes the activity's debug message visible and shows the URL, a space and
 * the current count, such as "u 42".
 */
package jp.zensatec.ebireader.bookviewer;

import android.view.View;

class PartialProgressUpdate implements Runnable {
	final PartialProgressListener owner;
	final String url;
	final int cur;


	PartialProgressUpdate(PartialProgressListener owner, String url, int cur) {
		this.owner = owner;
		this.url = url;
		this.cur = cur;
	}

	@Override
	public void run() {
		owner.activity.debugMessage.setVisibility(View.VISIBLE);
		owner.activity.debugMessage.setText(url+" "+cur);
	}
}
