/*
 * Shows each ReaderChapter as a row with its title and a page label. Recycled rows are reused
 * through a ViewHolder kept in the row's tag.
 */
package jp.zensatec.ebireader.reader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import id.brivavel.ebireader.R;

class JumpItemAdapter extends ArrayAdapter {
  private LayoutInflater inflater;
  private int layoutId;
  private String pageLabel;

  public JumpItemAdapter(Context context, int layout) {
    super(context, layout);
    layoutId = layout;
    inflater = LayoutInflater.from(context);
    // A format string that getView fills with the chapter's page number.
    pageLabel = context.getString(R.string.page);
  }

  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;

    if (convertView == null) {
      convertView = inflater.inflate(layoutId, parent, false);
      holder = new ViewHolder(this);
      holder.chapterView = (TextView)convertView.findViewById(R.id.chapter);
      holder.pageView = (TextView)convertView.findViewById(R.id.page);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder)convertView.getTag();
    }

    ReaderChapter item = (ReaderChapter)getItem(position);
    holder.chapterView.setText(item.getTitle());
    // Reset first because a recycled row may have been hidden for an earlier item.
    holder.pageView.setVisibility(View.VISIBLE);
    int position2 = item.position;
    // A negative position hides the page label but keeps its space (INVISIBLE rather than GONE),
    // so titles stay aligned.
    if (position2 < 0) holder.pageView.setVisibility(View.INVISIBLE);
    else holder.pageView.setText(String.format(pageLabel, position2));

    return convertView;
  }
}
