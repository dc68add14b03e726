/*
 * Click handler for a popup's close view. It dismisses the owning dialog and swallows any
 * exception that dismiss throws, printing it only when debug logging is on.
 */
package jp.zensatec.ebireader.reader;

import android.util.Log;
import android.view.View;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.AppConfig;

class MenuCloseClickListener  implements View.OnClickListener {
  final BaseMenuDialog owner;

  MenuCloseClickListener(BaseMenuDialog o) {
	owner = o;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.close:
      if (AppConfig.debugLog) Log.d(BaseMenuDialog.tag, "onClick: R.id.close");
      try {
        owner.dismiss();
      } catch (Exception e) {
    		if (AppConfig.debugLog) e.printStackTrace();
      }
      break;
    }
  }
}
