/*
 * Sets up and toggles the activity's action bar. setupBackButton swaps the title for the
 * prefs_action_bar custom layout. It sizes the back button's icon and margin from the theme's
 * action bar height, wires the button to BackButtonListener and then shows the bar. hideActionBar
 * and showActionBar look up the platform's action bar container by resource name and change its
 * visibility directly, or fall back to ActionBar.hide/show when no id is found. setupBackButton
 * stores the activity in a field that BackButtonListener reads on click, so it must run before any
 * click arrives.
 */
package jp.zensatec.ebireader.dialog;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.net.Support;
import jp.zensatec.ebireader.prefs.AppPreferences;

public class ActionBarHelper {
	/**
	 * Assigned only by setupBackButton and read by BackButtonListener; it stays null until
	 * setupBackButton has run.
	 */
	Activity activity = null;

	/**
	 * Returns 0 below SDK 11 or when the name is not found; callers treat 0 as "use
	 * ActionBar.hide/show instead".
	 */
	private int getActionBarContainerId(Activity activity, ActionBar actionBar) {
		int resId = 0;
		if (Support.getSdkVersion() >= 11) {
			resId = activity.getResources().getIdentifier("action_bar_container", "id", "android");
		}
		if (AppConfig.verboseReader) {
			Log.d("MenuActionBar", "resId : " + resId);
		}
		return resId;
	}

	/**
	 * Returns 0 on SDK 19+ when the "hide_status_bar" preference (default true) is false, and 0
	 * when SYSTEM_UI_FLAG_FULLSCREEN is set. Otherwise it returns the top of the window's visible
	 * display frame, which is the height taken by the status bar.
	 */
	public int getStatusBarHeight(Activity activity) {
		int top = 0;

		Rect rectgle = new Rect();
		Window window = activity.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectgle);

		final Boolean hideStatusBar = AppPreferences.getAppPreferences(activity).getBoolean("hide_status_bar", true);
		int systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
		if ((!hideStatusBar)
				&& (Support.getSdkVersion() >= 19)) {
			if (AppConfig.verboseReader) {
				Log.d("MenuActionBar", "getFragmentPosition : " + 0);
			}
		} else {
			if ((systemUiVisibility & View.SYSTEM_UI_FLAG_FULLSCREEN ) == 0) {
				top = rectgle.top;
				if (AppConfig.verboseReader) {
					Log.d("MenuActionBar", "getFragmentPosition : " + top);
				}
			} else {
				if (AppConfig.verboseReader) {
					Log.d("MenuActionBar", "getFragmentPosition : " + 0);
				}
			}
		}
		return top;
	}

	public void setTitle(Activity activity, int labelResId) {
		this.setupBackButton(activity, activity.getString(labelResId));
	}

	public void hideActionBar(Activity activity, ActionBar actionBar) {
		if (actionBar != null) {
			int containerId = this.getActionBarContainerId(activity, actionBar);
			View decorView = activity.getWindow().getDecorView();

			View hideView;
			// When the container is found, the container view is also set GONE besides calling
			// hide(); showActionBar undoes that GONE.
			if (containerId > 0) {
				hideView = decorView.findViewById(containerId);
				actionBar.hide();
				hideView.setVisibility(View.GONE);
			} else {
				actionBar.hide();
			}
		}
	}

	public void setupBackButton(Activity activity, String labelText) {
		this.activity = activity;
		ActionBar actionBar = this.activity.getActionBar();

		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setCustomView(R.layout.prefs_action_bar);

		int actionBarHeight = 0;
		TypedValue actionbarSizeTv = new TypedValue( );
		if (this.activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, actionbarSizeTv, true)) {
			actionBarHeight = TypedValue.complexToDimensionPixelSize(actionbarSizeTv.data, this.activity.getResources().getDisplayMetrics());
		}

		// This lookup finds the button only because setCustomView above has already inflated
		// prefs_action_bar into the bar, so keep that order.
		Button backButton = (Button)this.activity.findViewById(R.id.actionbarBack);
		backButton.setText(labelText);

		Drawable backImage = this.activity.getResources().getDrawable(
				R.drawable.action_bar_back);
		// The icon is a square 60% of the bar height; a 56-pixel bar gives 33 pixels (33.6
		// truncated). If actionBarSize did not resolve, the height stays 0 and the icon has no
		// size.
		backImage.setBounds(0, 0, (int)(actionBarHeight * 0.6), (int)(actionBarHeight * 0.6));
		backButton.setCompoundDrawables(backImage, null, null, null);
		ViewGroup.MarginLayoutParams backMarginParam = (ViewGroup.MarginLayoutParams) backButton.getLayoutParams();

		// The left margin is 20% of the bar height, so a 56-pixel bar gives 11 pixels.
		backMarginParam.leftMargin = (int)(actionBarHeight * 0.2);
		backMarginParam.setMargins(
				backMarginParam.leftMargin,
				backMarginParam.topMargin,
				backMarginParam.rightMargin,
				backMarginParam.bottomMargin);

		backButton.setOnClickListener(new BackButtonListener(this));
		this.showActionBar(activity, actionBar);
	}

	public void showActionBar(Activity activity, ActionBar actionBar) {
		if (actionBar != null) {
			View decorView = activity.getWindow().getDecorView();
			int containerId = this.getActionBarContainerId(activity, actionBar);

			View showView;
			// With the container present, this resets its translation and makes it visible instead
			// of calling show(), reversing what hideActionBar did.
			if (containerId > 0) {
				showView = decorView.findViewById(containerId);
				showView.setTranslationY(0);
				showView.setVisibility(View.VISIBLE);
			} else {
				actionBar.show();
			}
		}
	}
}
