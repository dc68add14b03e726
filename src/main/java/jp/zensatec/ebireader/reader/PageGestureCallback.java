/*
 * Receives gesture results from PageGestureHandler's listeners; onFling gets a bitmask direction
 * code built in TapAndFlingListener, not raw velocities.
 */
package jp.zensatec.ebireader.reader;

import android.view.MotionEvent;

public interface PageGestureCallback
{
	boolean onScaleBegin(float focusX, float focusY);
	boolean onScale(float factor, float focusX, float focusY);
	boolean onDown(MotionEvent e);
	boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
	boolean onFling(int direction);
	boolean onSingleTapUp(MotionEvent e);
	boolean onSingleTapConfirmed(MotionEvent e);
	void onScaleEnd();
	boolean onDoubleTap(MotionEvent e);
}
