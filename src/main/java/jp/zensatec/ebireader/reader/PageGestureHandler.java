/*
 * Routes touch events for a page through a scale detector and a tap and fling detector, whose
 * listeners report to the shared callback. The scale detector sees every event. The gesture
 * detector sees an event only while no pinch runs, judged by the scaling flag that ScaleListener
 * keeps. Call setScreenSize before taps and flings are judged, because tap areas and fling
 * thresholds come from the stored size and stay zero until then.
 */
package jp.zensatec.ebireader.reader;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import jp.zensatec.ebireader.AppConfig;

public class PageGestureHandler
{
	private GestureDetector gestureDetector = null;
	private ScaleGestureDetector scaleDetector = null;
	boolean scaling = false;
	PageGestureCallback callback = null;
	
	float minSwipeX;
	float minFlingX;
	float minSwipeY;
	float minFlingY;
	
	private int screenWidth;
	private int screenHeight;
	
	public PageGestureHandler(Context context, PageGestureCallback callback)
	{
		gestureDetector = new GestureDetector(context, new TapAndFlingListener(this), null, true);
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener(this));
		this.callback = callback;
	}
	
	// 領域判定の処理について
	// 縦・横画面の対応
	// Returns 0 for the center area, 1 for the right side, 2 for the left side
	public int findTapArea(int orientation, int x, int y)
	{
		int ret = 2;
		
		// With width 1000 and height 2000: above y 1400, x below 300 gives 2, x above 700 gives 1,
		// and anything else gives 0. In the bottom band, the left area widens to x below 500.
		if (orientation == 0)
		{
			if (y < (int)(screenHeight * 0.7f))
			{
				if (x < (int)(screenWidth * 0.3f))
				{
					ret = 2;
				}
				else if (x > (int)(screenWidth * 0.7f))
				{
					ret = 1;
				}
				else
				{
					ret = 0;
				}
			}
			else
			{
				if (x < (int)(screenWidth * 0.5f))
				{
					ret = 2;
				}
				else if (x > (int)(screenWidth * 0.7f))
				{
					ret = 1;
				}
				else
				{
					ret = 0;
				}
			}
		}
		else if (orientation == 1)
		{
			if (x < (int)(screenWidth * 0.3f))
			{
				ret = 2;
			}
			else if (x > (int)(screenWidth * 0.7f))
			{
				ret = 1;
			}
			else
			{
				ret = 0;
			}
		}
		else if (orientation == 2)
		{
			if (y < (int)(screenHeight * 0.3f))
			{
				ret = 1;
			}
			else if (y > (int)(screenHeight * 0.7f))
			{
				ret = 2;
			}
			else
			{
				if (x < (int)(screenWidth * 0.3f))
				{
					ret = 2;
				}
				else if (x > (int)(screenWidth * 0.7f))
				{
					ret = 1;
				}
				else
				{
					ret = 0;
				}
			}
		}
		else
		{
			// Any other orientation value treats the whole screen as the center.
			ret = 0;
		}

        if(AppConfig.debugLog)
            Log.d("PageGesture", "findTapArea: " + ret);
		return ret;
	}

	public void setScreenSize(int width, int height)
	{
		this.screenWidth = width;
		this.screenHeight = height;

		// Thresholds scale with the shorter side. For 1080x1920, the minimum swipe is 64.8 px on
		// both axes and the minimum fling velocities are 864 and 1296.
		float screenSize = Math.min(width, height);
		this.minSwipeX = screenSize * 0.06f;
		this.minFlingX = screenSize * 0.80f;
		this.minSwipeY = screenSize * 0.06f;
		this.minFlingY = screenSize * 1.20f;
	}
	
	public boolean onTouchEvent(MotionEvent event)
	{
	    if(AppConfig.verboseLog)
	        Log.d("PageGesture", "event: " + event.getAction());
		boolean processed = true;
		try
		{
			scaleDetector.onTouchEvent(event);
		}
		catch (Exception e)
		{
		    if(AppConfig.debugLog)
		        e.printStackTrace();
		    // If the scale detector fails, the whole event is dropped and the gesture detector
		    // never sees it.
		    return false;
		}
		
		if (!scaling && !scaleDetector.isInProgress())
			processed = gestureDetector.onTouchEvent(event);
		
		return processed;
	}
	
	
}
