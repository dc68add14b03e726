/*
 * Adapts GestureDetector events to PageGestureHandler's callback. It turns flings into direction
 * bit codes, checked against the handler's distance and velocity thresholds.
 */
package jp.zensatec.ebireader.reader;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import jp.zensatec.ebireader.AppConfig;

class TapAndFlingListener extends GestureDetector.SimpleOnGestureListener
{
	final PageGestureHandler gestureOwner;
	
	TapAndFlingListener(PageGestureHandler owner)
	{
		this.gestureOwner = owner;
	}

	@Override
    public boolean onDoubleTap(MotionEvent e)
    {
        if(AppConfig.verboseReader)
            Log.i("PageGesture", "onDoubleTap");

        return gestureOwner.callback != null ? gestureOwner.callback.onDoubleTap(e) : false;
    }

	@Override
    public boolean onDown(MotionEvent e)
    {
        // True when there is no callback. This result becomes PageGestureHandler.onTouchEvent's
        // return for the down event, and returning true there keeps a view receiving the rest of
        // the gesture.
        return gestureOwner.callback != null ? gestureOwner.callback.onDown(e) : true;
    }

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
	    if(AppConfig.debugLog)
	        Log.i("PageGesture", "onFling()");

	    // swipe direction
	    float dx = e2.getX() - e1.getX();
	    float dy = e2.getY() - e1.getY();

	    if(AppConfig.debugLog)
	        Log.i("PageGesture", "dx/dy(" + dx + ", " + dy + ") vx/vy(" + velocityX + ", "+ velocityY + ")");

	    // determine min distance & min velocity
	    if(AppConfig.debugLog)
	        Log.i("PageGesture", "min d(" + gestureOwner.minSwipeX + ", " + gestureOwner.minSwipeY + ") v(" + gestureOwner.minFlingX + ", " + gestureOwner.minFlingY + ")");


        // コールバックに引数を渡す
        int ret = 0;
        boolean r = false;

        // 横方向 (1: left, 2: right)
        if(Math.abs(dx) > gestureOwner.minSwipeX && Math.abs(velocityX) > gestureOwner.minFlingX)
        {
            // Both the distance and the speed must pass on an axis. With a 1080 px shorter side,
            // dx -200 at velocity -1500 passes 64.8 and 864 and sets 1.
            ret |= dx < 0 ? 1 : 2;
        }
        // 縦方向 (32: up, 16: down)
        if(Math.abs(dy) > gestureOwner.minSwipeY && Math.abs(velocityY) > gestureOwner.minFlingY)
        {
            // The axes are checked separately, so a diagonal fling can combine codes, for example
            // 2 | 32 = 34.
            ret |= dy < 0 ? 32 : 16;
        }

        // コールバックを呼び出す
        if(ret != 0)
        {
            if(AppConfig.debugLog)
                Log.i("PageGesture", "ret[" + ret + "]");
            // The callback runs only for a recognised direction; otherwise the fling reports
            // false.
            r = gestureOwner.callback.onFling(ret);
        }

        return r;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
	    return gestureOwner.callback.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
    public boolean onSingleTapConfirmed(MotionEvent e)
    {
        if(AppConfig.verboseReader)
            Log.i("PageGesture", "onSingleTapConfirmed");

        return gestureOwner.callback != null ? gestureOwner.callback.onSingleTapConfirmed(e) : false;
    }

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
	    if(AppConfig.verboseReader)
	        Log.i("PageGesture", "onSingleTapUp");
		return gestureOwner.callback != null ? gestureOwner.callback.onSingleTapUp(e) : false;
	}
}
