/*
 * Popup for reader display settings, with a font-size slider and minus and plus buttons. Its
 * landscape layout has a three-way zoom selector, and its portrait layout has zoom and flow on/off
 * switches. onCreateView picks the layout from callback.getPageWidth(). onResume copies the page
 * height, flow mode, layout mode and font list from the activity into the controls, and the
 * selector callbacks write choices back. The 0 to 100 slider snaps to multiples of fontStep, and
 * font changes go through applyFontSize, which posts a delayed FontSizeRunnable so only the last
 * change within 500 ms lands. The host must be a BookViewActivity, because callback is cast to it.
 */
package jp.zensatec.ebireader.reader;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.bookviewer.BookViewActivity;
import jp.zensatec.ebireader.dialog.OnOffSelector;
import jp.zensatec.ebireader.dialog.SelectionListener;
import jp.zensatec.ebireader.dialog.ThreeWaySelector;
import jp.zensatec.ebireader.dialog.ToggleListener;
import jp.zensatec.ebireader.net.Support;

public class FontSizeDialog extends BaseMenuDialog
		 implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
      SelectionListener, ToggleListener {
  private OnOffSelector zoomModeSwitch, flowModeSwitch;
  private View fontSizeView, noFontSizeView, displayModeView;
  private TextView modeText;
  private ThreeWaySelector landZoomSwitch;
  private SeekBar sizeSlider;
  /**
   * Font names from getPreLines(); a slider step number is an index into this array.
   */
  String[] fontNames;
  /**
   * Index of the font currently applied. onResume sets it from the activity's position, and
   * FontSizeRunnable sets it when a change is applied.
   */
  int fontIndex;
  Handler handler;
  private View flowView, flowModeView;
  /**
   * Slider units per font: 100 / (fontNames.length - 1) in integer division. For example, 4 fonts
   * give 33, so the steps sit at 0, 33, 66 and 99.
   */
  private int fontStep;
  
  public FontSizeDialog() {
  	// Bound to the constructing thread's Looper; used only to delay and collapse font-size
  	// changes.
  	handler = new Handler();
  }

  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    Dialog dia = getDialog();
    WindowManager.LayoutParams lp = dia.getWindow().getAttributes();
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    // 60% of the screen width on tablets, 90% otherwise.
    int new_width =  (int)(metrics.widthPixels * (Support.isTablet(getActivity()) ? 0.6f : 0.9f) );
    if (AppConfig.debugLog) Log.d(tag, "onActivityCreated: " + new_width);
    // Applied only in portrait and only when the result is at least 480 px. A 720 px wide phone
    // gets 648, while a 480 px one (432) keeps the default width.
    if (metrics.widthPixels < metrics.heightPixels && new_width >= 480) {
    	lp.width = new_width;
    	dia.getWindow().setAttributes(lp);
    }
  }

  @Override
  public void onClick(View view) {
    if (AppConfig.verboseLog) Log.d(tag, "onClick");
    if (callback == null) return;
    switch (view.getId()) {
    case R.id.small_font: {
      int index = sizeSlider.getProgress();
      if (AppConfig.debugLog) Log.d(tag, "small_font: current=" + index + " " + fontStep);
      // With step 33, a progress of 66 drops to 33, rounds to step 1 and sets the slider to 33.
      // Below 33 nothing happens.
      if (index >= fontStep) {
        index -= fontStep;
        int step = Math.round((float)index / fontStep);
        sizeSlider.setProgress(step * fontStep);
        if (AppConfig.debugLog) Log.d(tag, "small_font: " + index + " " + step);
        applyFontSize(step);
      }
      break;
    }
    case R.id.big_font: {
      int index = sizeSlider.getProgress();
      if (AppConfig.debugLog) Log.d(tag, "big_font: current=" + index + " " + fontStep);
      // The bound is 100 - fontStep: with step 33, 66 moves to 99 (step 3), but 99 stays put
      // because 99 > 67.
      if (index <= 100 - fontStep) {
        index += fontStep;
        int step = Math.round((float)index / fontStep);
        sizeSlider.setProgress(step * fontStep);
        if (AppConfig.debugLog) Log.d(tag, "big_font: " + index + " " + step);
        applyFontSize(step);
      }
      break;
    }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View v;
    // 1 selects the landscape layout and any other value the portrait one. In landscape,
    // zoomModeSwitch, flowView and flowModeSwitch stay null; they are used only in the portrait
    // branch of onResume and from the portrait switches.
    int layout = callback.getPageWidth();
    if (layout == 1) {
	    v = super.createPopupView(inflater, container, savedInstanceState, R.layout.reader_pop_ebi_l);
	    View landZoomView = v.findViewById(R.id.land_zoom_mode);
	    landZoomSwitch = new ThreeWaySelector(landZoomView, this);
	    modeText = (TextView)v.findViewById(R.id.mode_text);
    } else {
    	v = super.createPopupView(inflater, container, savedInstanceState, R.layout.reader_pop_ebi_p);
      View zoomModeView = v.findViewById(R.id.zoom_mode);
      zoomModeSwitch = new OnOffSelector(zoomModeView, this);
      flowView = v.findViewById(R.id.flow_view);
      flowModeView = v.findViewById(R.id.flow_mode);
  		flowModeSwitch = new OnOffSelector(flowModeView, this);
      modeText = (TextView)v.findViewById(R.id.mode_text);
    }
	  displayModeView = v.findViewById(R.id.display_mode);
    fontSizeView = v.findViewById(R.id.font_size);
    sizeSlider = (SeekBar) v.findViewById(R.id.size_slider);
    v.findViewById(R.id.small_font).setOnClickListener(this);
    v.findViewById(R.id.big_font).setOnClickListener(this);
    noFontSizeView = v.findViewById(R.id.no_font_size);

    return v;
  }
  
  /**
   * Empty: snapping and applying happen only when a drag ends (onStopTrackingTouch) or from the
   * buttons.
   */
  @Override
  public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
  }

  @Override
  public void onResume() {
    super.onResume();
    if (callback == null) return;
    // Page height maps to the selector state as 3 → 2, 2 → 1 and anything else → 0. This is the
    // reverse of the mapping in onSelected.
    int layout = callback.getPageWidth();
    if (layout == 1) {
    	int h = callback.getPageHeight();
    	if (h == 3) {
    		modeText.setText(R.string.display_land_3step_help);
    		landZoomSwitch.setState(2);
      } else if (h == 2){  
    		modeText.setText(R.string.display_land_2step_help);
    		landZoomSwitch.setState(1);
      } else {
    		modeText.setText(R.string.display_land_normal_help);
      	landZoomSwitch.setState(0);
      }
    } else {
      // Page height 0 means the zoom switch shows on and the flow row is hidden. Any other height
      // shows the flow row.
      if (callback.getPageHeight() == 0) {
        if (zoomModeSwitch != null) zoomModeSwitch.setOn(true);
      } else {
        if (zoomModeSwitch != null) zoomModeSwitch.setOn(false);
      }
      // The flow switch shows on for flow mode 0.
      flowModeSwitch.setOn(((BookViewActivity)callback).getFlowMode() == 0);
      if (callback.getPageHeight() == 0) {
      	flowView.setVisibility(View.GONE);
      	modeText.setText(R.string.display_normal_help);
      } else {
      	flowView.setVisibility(View.VISIBLE);
        modeText.setText(R.string.display_4step_help);
        if (AppConfig.debugLog) Log.d(tag, "change icon: " + callback.getLayoutMode());
        // For any layout mode other than 1, both flow buttons get the step_l icons in place of the
        // layout's defaults.
        if (callback.getLayoutMode() != 1) {
        	Button left = (Button)flowModeView.findViewById(R.id.on_text);
        	left.setCompoundDrawablesWithIntrinsicBounds(R.drawable.step_l_z_icn, 0, 0, 0);
        	Button right = (Button)flowModeView.findViewById(R.id.off_text);
        	right.setCompoundDrawablesWithIntrinsicBounds(R.drawable.step_l_n_icn, 0, 0, 0);
         
        }
      }
    } 
    // The slider shows only when a preview exists and there is more than one font. With a single
    // font, the no-font-size view shows instead.
    fontNames = ((BookViewActivity)callback).getPreLines();
    if (((BookViewActivity)callback).hasPreview()) {
      if (fontNames != null && fontNames.length != 1) {
        fontSizeView.setVisibility(View.VISIBLE);
        noFontSizeView.setVisibility(View.GONE);
        // For example, 3 fonts give 50 (steps 0, 50, 100), and 2 fonts give 100.
        fontStep = 100/(fontNames.length - 1);
        if (sizeSlider != null) { 
          sizeSlider.setOnSeekBarChangeListener(this);
          fontIndex = 0;
          // Finds the font equal to the activity's current position. With no match, fontIndex ends
          // equal to fontNames.length.
          while (fontIndex < fontNames.length &&
              !fontNames[fontIndex].equals(((BookViewActivity)callback).getPosition()))
            ++fontIndex;
          // 最大値を100とし4段階なら0,33,66,99のように調整
          sizeSlider.setMax(100);
          // For example, fontIndex 2 with fontStep 33 puts the thumb at 66.
          int pos = fontIndex * fontStep;
          if (AppConfig.debugLog) Log.d(tag, "font: " + fontIndex + " " + fontStep + " => " + pos);
          sizeSlider.setProgress(pos);
        }
      } else {
        fontSizeView.setVisibility(View.GONE);
        noFontSizeView.setVisibility(View.VISIBLE);
      }
      // The display-mode controls are hidden whenever a preview exists.
      displayModeView.setVisibility(View.GONE);
    } else {
      // Without a preview, the font row is hidden and noFontSizeView keeps the visibility the
      // layout gave it.
      fontSizeView.setVisibility(View.GONE);
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seek) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seek) {
    int index = seek.getProgress();
    int oldindex =  index;
    // Snaps to the nearest step. With step 33, a release at 50 gives round(1.52) = 2 and the thumb
    // moves to 66; a release at 100 gives 3 and moves to 99.
    index = Math.round((float)index / fontStep);
    seek.setProgress(index * fontStep);
    if (AppConfig.debugLog) Log.d(tag, "onStopTrackingTouch: " + oldindex + " " + index);
    applyFontSize(index);
  }

  private void applyFontSize(int newindex) {
    if (callback == null) return;
    // An index equal to the applied one is ignored. Otherwise any pending change is dropped and
    // this one is scheduled 500 ms later, so rapid taps apply only the last.
    if (newindex != fontIndex) {
      // A null token removes every callback and message on this handler, which carries only
      // FontSizeRunnable posts.
      handler.removeCallbacksAndMessages(null);
      handler.postDelayed(new FontSizeRunnable(this, newindex), 500);
    }
  }

	@Override
	public void onSelected(int id, int selected) {
		if (callback == null) return;
		switch (id) {
		case R.id.land_zoom_mode:
			// Selector state 0 → page index 0, 1 → 2, any other → 3; the help text follows the
			// same choice.
			if (selected == 0) {
				callback.setPageIndex(0);
				if (modeText != null) modeText.setText(R.string.display_land_normal_help);
			} else if (selected == 1) {
				callback.setPageIndex(2);
				if (modeText != null) modeText.setText(R.string.display_land_2step_help);
			} else { // 万一0、1以外の場合も3段に
				callback.setPageIndex(3);
				if (modeText != null) modeText.setText(R.string.display_land_3step_help);
			}
    	break;
		}
	}

	@Override
	public void onToggled(int id, int selected) {
		if (callback == null) return;
		switch (id) {
		case R.id.zoom_mode:
			// The on side sets page index 0 and hides the flow row. The other side sets index 4
			// and shows it.
			if (selected == R.id.on_text) {
				callback.setPageIndex(0);
				flowView.setVisibility(View.GONE);
				if (modeText != null) modeText.setText(R.string.display_normal_help);
			} else {
				callback.setPageIndex(4);
				flowView.setVisibility(View.VISIBLE);
				if (modeText != null) modeText.setText(R.string.display_4step_help);
			}
			break;
		case R.id.flow_mode:
			// On maps to flow mode 0 and off to 1, matching how onResume reads it.
			if (selected == R.id.on_text) {
				((BookViewActivity)callback).setFlowMode(0);
			} else {
				((BookViewActivity)callback).setFlowMode(1);
			}
			break;
		}
	}
}
