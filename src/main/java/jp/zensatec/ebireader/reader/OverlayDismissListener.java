/*
 * When a reader dialog is dismissed, returns the reader to full screen if it has resumed and
 * neither the overlay nor the end page is showing.
 */
package jp.zensatec.ebireader.reader;

import android.content.DialogInterface;
import android.util.Log;

import jp.zensatec.ebireader.AppConfig;

class OverlayDismissListener implements DialogInterface.OnDismissListener
{
	final ReaderActivity host;
	
	OverlayDismissListener(ReaderActivity host)
	{
		this.host = host;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog)
	{
	    if(AppConfig.verboseReader)
	        Log.d(host.tag, "onDismissDialog: " + host.resumeComplete);
		
		if (host.resumeComplete && !host.overlay.visible && !host.isEndPageShowing())
			host.setFullScreen(true);

		// Always cleared, so OverlayRemoveTask stops treating a dialog as open and starts counting
		// idle time again.
		host.progressDialog = null;

	}
}
