/*
 * Reacts to system bar visibility changes by hiding the action bar again and moving the reader
 * overlay so its action bar and menu clear the visible bars; failures are only logged.
 */
package jp.zensatec.ebireader.reader;

import android.util.Log;
import android.view.View;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.dialog.ActionBarHelper;
import jp.zensatec.ebireader.net.Support;

class SystemUiVisibilityListener implements android.view.View.OnSystemUiVisibilityChangeListener
{
	final ReaderActivity host;
	
	SystemUiVisibilityListener(ReaderActivity host)
	{
		this.host = host;
	}
	
	@Override
	public void onSystemUiVisibilityChange(int visibility)
	{
		try
		{
			if (host.overlay != null)
			{
			    if(AppConfig.debugLog)
			        Log.d(host.tag, "SystemUiVisibility: visibility=" + visibility);

				ActionBarHelper helper = new ActionBarHelper();
				helper.hideActionBar(host, host.getActionBar());
				
				// The top margin equals the status bar height only while the status bar shows
				// (FULLSCREEN flag clear) and the reader has marked it hidden; otherwise the
				// margin is zero.
				if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 && host.statusBarHidden)
				{
					host.overlay.setActionBarTopMargin(helper.getStatusBarHeight(host));
				}
				else
				{
					host.overlay.setActionBarTopMargin(0);
				}
				// The navigation bar adjustment applies only on SDK 19 and later, and passing
				// zeros resets the menu position.
				if (Support.getSdkVersion() >= 19)
				{
					if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0 && host.statusBarHidden)
					{
						int realHeight = host.getRealScreenHeight();
						int navBarHeight = host.getNavigationBarHeight();
						host.overlay.changeMenuPosition(navBarHeight, realHeight);
					}
					else
					{
						host.overlay.changeMenuPosition(0, 0);
					}
				}
			}
		}
		catch (Exception e)
		{
		    if(AppConfig.debugLog)
		        e.printStackTrace();
		}
	}
}
