/*
 * Shared base for the reader's popup dialogs. It builds a TouchTrackingDialog in the popover
 * style, inflates a subclass layout whose close view dismisses the dialog, and keeps the hosting
 * ReaderActivity in callback. onPause and a configuration change clear dismissAllowed, and
 * onResume sets it again. onDismiss passes that flag, with the fragment tag, to a
 * PopoverDismissListener: the target fragment if it is one, else the activity.
 */
package jp.zensatec.ebireader.reader;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.AppConfig;

/**
 * Base for reader popups. It holds the ReaderActivity callback and reports each dismissal to a
 * PopoverDismissListener.
 */
public class BaseMenuDialog extends DialogFragment {
	/**
	 * Static, so every dialog shares one value. onAttach overwrites it with the attaching
	 * subclass's simple name, and FontSizeRunnable and MenuCloseClickListener log with it too.
	 */
	protected static String tag = "SubMenuDialog";
	/**
	 * Stays null when the host activity is not a ReaderActivity, which is why subclass handlers
	 * return early on null.
	 */
	ReaderActivity callback;
	boolean dismissAllowed = true;
	
	/**
	 * Prefers the target fragment over the activity. It returns null when neither implements
	 * PopoverDismissListener, and then no one is told of the dismissal.
	 */
	private PopoverDismissListener findCallbackTarget() {
		PopoverDismissListener selectTarget = null;
		if (getTargetFragment() != null && getTargetFragment() instanceof PopoverDismissListener) {
			selectTarget = (PopoverDismissListener)(getTargetFragment()); 
		} else if (getActivity() instanceof PopoverDismissListener) {
			selectTarget = (PopoverDismissListener)(getActivity());
		}
		return selectTarget;
	}
  public View createPopupView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState, int layout) {
		if (AppConfig.debugLog) Log.i(tag, "==> onCreateView");
  	// Precondition: the layout must contain a view with id close, or the next call throws.
  	View v = inflater.inflate(layout, null);
  	View closeButton = v.findViewById(R.id.close);
  	closeButton.setOnClickListener(new MenuCloseClickListener(this));
  	return v;
  }
	
	protected void restorePadding(View view) {
		// Setting a background can replace a view's padding with the drawable's, so the four
		// values are read first and put back afterwards.
		int pb = view.getPaddingBottom();
    int pt = view.getPaddingTop();
    int pr = view.getPaddingRight();
    int pl = view.getPaddingLeft();
    // The background is the default list selector, taken from a throwaway ListView.
    view.setBackgroundDrawable(new ListView(getActivity()).getSelector());
    view.setPadding(pl, pt, pr, pb);
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		tag = getClass().getSimpleName();
		if (AppConfig.debugLog) Log.i(tag, "==> onAttach " + tag);
		super.onAttach(activity);
		if (activity instanceof ReaderActivity) {
			callback = (ReaderActivity)activity;
		}
	}
	
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
  	if (AppConfig.debugLog) Log.i(tag, "==> onConfigurationChanged");
  	super.onConfigurationChanged(newConfig);
  	// Cleared before dismiss so that onDismiss reports false for a dismissal caused by the
  	// configuration change.
  	dismissAllowed = false;
  	// dismiss commits a fragment transaction and can throw IllegalStateException after state is
  	// saved. The exception is swallowed so the configuration change carries on.
  	try {
  		dismiss();
  	} catch (IllegalStateException e) {
  		if (AppConfig.debugLog) e.printStackTrace();
  	}
  }
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState ) {
  	if (AppConfig.debugLog) Log.i(tag, "==> onCreateDialog");
  	Dialog diag = new TouchTrackingDialog(this, getActivity(), R.style.dialog_popover);
    // A touch outside cancels the dialog, and a cancel also ends in onDismiss.
    diag.setCanceledOnTouchOutside(true);
  	return diag;
  }
  
  @Override
  public void onDismiss(DialogInterface dialog) {
  	if (AppConfig.debugLog) Log.i(tag, "==> onDismiss");
  	super.onDismiss(dialog);
  	PopoverDismissListener t = findCallbackTarget();
  	// The flag is true when dismissed while resumed, false after onPause or a configuration
  	// change.
  	if (t != null)
  	  t.onDismissDialog(getTag(), dismissAllowed);
  }
  
  @Override
  public void onPause() {
  	if (AppConfig.debugLog) Log.i(tag, "==> onPause");
    super.onPause();
    dismissAllowed = false;

  }
  
  @Override
  public void onResume()
  {
  	if (AppConfig.debugLog) Log.i(tag, "==> onResume: " + callback);

    super.onResume();
    dismissAllowed = true;
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
  	// Only logs; nothing is written to outState.
  	if (AppConfig.debugLog) Log.i(tag, "==> onSaveInstanceState");
  }

}
