/*
 * A dialog that writes the current time into its owner's callback lastTouchTime before normal
 * dispatch of every touch, so touches inside the dialog count as recent activity.
 */
package jp.zensatec.ebireader.reader;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;

class TouchTrackingDialog extends Dialog
{
	final BaseMenuDialog owner;
	
	public TouchTrackingDialog(BaseMenuDialog owner, Context context, int theme)
	{
		super(context, theme);
		this.owner = owner;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		if (owner.callback != null)
			owner.callback.lastTouchTime = System.currentTimeMillis();
		return super.dispatchTouchEvent(ev);
	}
}
