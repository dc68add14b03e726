/*
 * Reader settings popup with on/off switches for auto-forward and rotation lock, and a row that
 * opens PrefsAdvActivity. When AppConfig.debugLog is set, it also shows a library-version line and
 * a read-lock switch. onResume copies the activity's current state into the switches, and
 * onToggled writes each change straight back through the callback.
 */
package jp.zensatec.ebireader.reader;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.dialog.OnOffSelector;
import jp.zensatec.ebireader.dialog.ToggleListener;
import jp.zensatec.ebireader.prefs.PrefsAdvActivity;

public class SettingDialog extends BaseMenuDialog
														implements View.OnClickListener, ToggleListener {
	/**
	 * debugInfoSwitch is created only when AppConfig.debugLog is true and stays null otherwise.
	 */
	private OnOffSelector lockRotationSwitch, autoForwardSwitch,
												debugInfoSwitch;
	private View libVersionView;
	private View debugInfoView;
		
	@Override
	public void onToggled(int id, int selected) {
    if (callback == null) return;
    switch (id) {
    // Each switch counts as on when the selected side is on_text. The debug_info switch drives
    // setReadLocked.
    case R.id.lock_rotation:
      callback.setRotationLock(selected == R.id.on_text); break;
    case R.id.auto_forward:
      callback.setAutoForward(selected == R.id.on_text); break;
    case R.id.debug_info:
      callback.setReadLocked(selected == R.id.on_text); break;
    }
	}

	@Override
	public void onClick(View view) {
    if (callback == null) return;
    switch (view.getId()) {
    case R.id.jump_setting:
      if (AppConfig.debugLog) Log.d("ReaderPopSetting", "onClick: setting");
      // A failed dismiss is swallowed so the preferences screen still opens.
      try {
        dismiss();
      } catch (Exception e) {
    		if (AppConfig.debugLog) e.printStackTrace();
      }
      startActivity(new Intent(getActivity(), PrefsAdvActivity.class));
      break;
    }
	}

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    View v = super.createPopupView(inflater, container, savedInstanceState, R.layout.reader_pop_setting);
    
    View orientationView = v.findViewById(R.id.auto_forward);
    autoForwardSwitch = new OnOffSelector(orientationView, this);
  	
    orientationView = v.findViewById(R.id.lock_rotation);
  	lockRotationSwitch = new OnOffSelector(orientationView, this);
  
	  {
	    View menuView = v.findViewById(R.id.jump_setting);
	    // Gives the row the list selector background while keeping its layout padding.
	    restorePadding(menuView);
	    menuView.setOnClickListener(this);
	  }
	    
	  libVersionView = v.findViewById(R.id.lib_ver);
	  debugInfoView = v.findViewById(R.id.debug_info);
	  // Without the flag, both debug rows are GONE and no switch is made. onResume's debug block
	  // checks the same flag, so it never touches them.
	  if (AppConfig.debugLog) {
      libVersionView.setVisibility(View.VISIBLE);
	  	debugInfoView.setVisibility(View.VISIBLE);
	    debugInfoSwitch = new OnOffSelector(debugInfoView, this);
	  } else {
      libVersionView.setVisibility(View.GONE);
	  	debugInfoView.setVisibility(View.GONE);
	  }
    return v;
  }

	@Override
	public void onResume() {
		super.onResume();
		if (callback == null) return;
		// In vertical reading, auto-forward is disabled rather than hidden, and it still shows the
		// current setting.
		if (callback.isVerticalReading()) {
			autoForwardSwitch.setEnabledState(false);
		}	else {
			autoForwardSwitch.setEnabledState(true);
		}
		autoForwardSwitch.setOn(callback.isAutoForwarding());
		lockRotationSwitch.setOn(callback.isRotationLocked());
		// A null subtitle hides the version row. Any exception in this block is only printed.
		if (AppConfig.debugLog) try {
			String verInfo = callback.getBookSubtitle();
			if (verInfo == null) libVersionView.setVisibility(View.GONE);
			else {
			  libVersionView.setVisibility(View.VISIBLE);
		    TextView text_view = (TextView)libVersionView.findViewById(R.id.lib_ver_text);
		    text_view.setText(getString(R.string.lib_ver) + verInfo);
			}
			debugInfoSwitch.setOn(callback.isReadLocked());
	  } catch (Exception e) {
    	if (AppConfig.debugLog) e.printStackTrace();
    }
	}
}
