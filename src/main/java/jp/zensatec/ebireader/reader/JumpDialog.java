/*
 * Table-of-contents popup. onResume refills a JumpItemAdapter list with the activity's navigation
 * chapters, and a tap on a row asks the activity to show that chapter, then closes the dialog.
 * Outside a Japanese locale, chapter display names are replaced by translations that onCreateView
 * reads from a string array.
 */
package jp.zensatec.ebireader.reader;

import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import id.brivavel.ebireader.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.net.Support;

public class JumpDialog extends BaseMenuDialog implements AdapterView.OnItemClickListener {
  private JumpItemAdapter adapter;
  /**
   * Maps a chapter title, with its spaces removed, to a translated display name.
   */
  private Map translations;

  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    Dialog dia = getDialog();
    WindowManager.LayoutParams lp = dia.getWindow().getAttributes();
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    boolean isTablet = Support.isTablet(getActivity());
    int new_width, new_height;
    // Portrait: tablets get 60% width and 80% height, phones 90% and 60%. Landscape: 65% or 85%
    // width and 65% height.
    if (metrics.widthPixels < metrics.heightPixels) {
    	new_width = (int)(metrics.widthPixels * (isTablet ? 0.6f : 0.9f) );
    	new_height = (int)(metrics.heightPixels * (isTablet ? 0.8f: 0.6f));
    } else {
      new_width = (int)(metrics.widthPixels * (isTablet ? 0.65f : 0.85f) );
      new_height = (int)(metrics.heightPixels * 0.65f);
     }
    // The width is applied only when it is at least 432 px; for example, a 1280 px landscape phone
    // gives 1088. Only the width is set on lp.
    if (new_width >= 432) lp.width = new_width;
    if (AppConfig.debugLog) Log.d(tag, "onActivityCreated: " + new_width + " " + new_height + " " + lp.width + " " + lp.height);
    dia.getWindow().setAttributes(lp);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = super.createPopupView(inflater, container, savedInstanceState, R.layout.reader_pop_jump);

    ListView list = (ListView)v.findViewById(R.id.jump); 
    adapter = new JumpItemAdapter(getActivity(), R.layout.reader_pop_jump_item);
    list.setAdapter(adapter);
    list.setOnItemClickListener(this);
    
    String[] translation = getResources().getStringArray(R.array.jumpTranslation);
    translations = new HashMap();
    for (String pair: translation) {
    	// Each entry is "title|translation", split at the first bar only, so a translation may
    	// contain bars. An entry without a bar throws here, and a later duplicate title overwrites
    	// an earlier one.
    	String[] list2 = pair.split("\\|", 2);
    	translations.put(list2[0], list2[1]);
    }
    
    return v;
  }

  /* 
   * 選択された目次を通知(ListView)
   */
  @Override
  public void onItemClick(AdapterView parent, View view, int position, long id) {
    if (callback == null) return;
    // ArrayAdapter ids equal positions, so id indexes the adapter directly.
    Object object = adapter.getItem((int)id);
    if (object == null) return;
    ReaderChapter item = (ReaderChapter)object;
    callback.showNavItem(item);
    dismiss();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (callback == null) return;
    ReaderChapter[] items = callback.getNavItems();
    // Rebuilt on every resume, so the list follows the activity's current chapters.
    adapter.clear();
    if (items != null) {
      for (ReaderChapter item: items) {
        // Chapters whose title equals this marker string are left out of the list.
        if (!"非表示".equals(item.getTitle())) {
        	if (!Locale.getDefault().getLanguage().contains("ja")) {
	    				// Both full-width and ASCII spaces are removed before the lookup. A found
	    				// translation overwrites displayName on the chapter object itself.
	    				String translation = (String)translations.get(item.getTitle().replaceAll("[　 ]", ""));
	    				if (translation != null) item.displayName = translation;
        	}
        	adapter.add(item);
        }
      }
    }
    adapter.notifyDataSetChanged();
  }
}
