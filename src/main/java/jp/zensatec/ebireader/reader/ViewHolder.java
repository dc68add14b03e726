/*
 * Holds a jump row's chapter and page text views for reuse by JumpItemAdapter.
 */
package jp.zensatec.ebireader.reader;

import android.widget.TextView;

class ViewHolder {
final JumpItemAdapter owner;

ViewHolder(JumpItemAdapter o) {
	owner = o;
}

TextView chapterView, pageView;
}
