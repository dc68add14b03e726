/*
 * Handles the OK button of the external-link dialog by asking the system to view the stored URL in
 * another app, such as a browser.
 */
package jp.zensatec.ebireader.net;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import jp.zensatec.ebireader.AppConfig;

class ExternalLinkListener implements DialogInterface.OnClickListener
{
	final UrlManager urlManager;
	final String url;
	final Activity activity;
	
	ExternalLinkListener(UrlManager urlManager, String url, Activity activity)
	{
		this.urlManager = urlManager;
		this.url = url;
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			activity.startActivity(intent);
		}
		catch (Exception e)
		{
		    if(AppConfig.debugLog)
		        e.printStackTrace();
		}
		// Sits after the try, so the dialog closes even when no app can open the URL and the
		// failure is only logged.
		dialog.dismiss();
	}
}
