/*
 * Delayed task posted by FontSizeDialog.applyFontSize. It records its index as fontIndex and
 * passes the font name at that index to the activity's setFontSize, doing nothing when the dialog
 * has no callback.
 */
package jp.zensatec.ebireader.reader;

import android.util.Log;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.bookviewer.BookViewActivity;

class FontSizeRunnable implements Runnable {
private final FontSizeDialog owner;

final int index;

FontSizeRunnable(FontSizeDialog o, int i) {
  owner = o;
  index = i;
}

public void run() {
  if (owner.callback != null) {
    if (AppConfig.debugLog) Log.d(BaseMenuDialog.tag, "setFontSize: " + index);
    owner.fontIndex = index;
    ((BookViewActivity)owner.callback).setFontSize(owner.fontNames[index]);
  }
}
}
