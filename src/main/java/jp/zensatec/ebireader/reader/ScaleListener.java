/*
 * Forwards pinch events from ScaleGestureDetector to PageGestureHandler's callback and keeps its
 * scaling flag, which stops tap and fling detection during a pinch.
 */
package jp.zensatec.ebireader.reader;

import android.view.ScaleGestureDetector;

class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
{
	final PageGestureHandler gestureOwner;
	
	ScaleListener(PageGestureHandler owner)
	{
		this.gestureOwner = owner;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector)
	{
		// Returning true makes the detector measure the next factor from this event, so the
		// callback receives step-wise factors; with no callback the result is false.
		return gestureOwner.callback != null ? gestureOwner.callback.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY()) : false;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector)
	{
		gestureOwner.scaling = true;
		return gestureOwner.callback != null ? gestureOwner.callback.onScaleBegin(detector.getFocusX(), detector.getFocusY()) : false;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector)
	{
		gestureOwner.scaling = false;
		if (gestureOwner.callback != null)
		{
			gestureOwner.callback.onScaleEnd();
		}
	}
}
