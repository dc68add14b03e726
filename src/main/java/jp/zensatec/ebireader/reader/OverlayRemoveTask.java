/*
 * A self-rescheduling runnable that hides the reader overlay once no touch has been recorded for
 * the menu reset delay.
 */
package jp.zensatec.ebireader.reader;

import android.util.Log;

import jp.zensatec.ebireader.AppConfig;

class OverlayRemoveTask implements Runnable
{
	final ReaderActivity host;
	
	OverlayRemoveTask(ReaderActivity host)
	{
		this.host = host;
	}
	
	public void run()
	{
		if (!host.resumeComplete)
			return;
		final long now = System.currentTimeMillis();
		long hideDelay = host.getMenuResetDelay();
		if (hideDelay >= 0)
		{
			// An open progress dialog counts as fresh activity, so the overlay stays up while the
			// dialog shows.
			if (host.progressDialog != null)
				host.lastTouchTime = System.currentTimeMillis();
			if(AppConfig.debugLog)
			    Log.d(host.tag, "overlayRemove: now=" + now + " last=" + host.lastTouchTime);
			// With a delay of 3000 ms and a last touch 1200 ms ago, remain is 1800 and the task
			// reposts itself for 1800 ms. A negative delay skips this and disables hiding.
			long remain = hideDelay - (now - host.lastTouchTime);
			if (remain < 0)
			{
				host.hideOverlayFull();
			}
			else
			{
                if(AppConfig.debugLog)
                    Log.d(host.tag, "overlayRemove: remain=" + remain);
				host.hideHandler.postDelayed(this, remain);
			}
		}
	}
}
