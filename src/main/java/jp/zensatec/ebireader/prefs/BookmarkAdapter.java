/*
 * Backs a list of bookmark images. Each row index maps to one entry of the static
 * SelectBookmark.bookmarkResources array and shows the bitmap at the same index of the owner's
 * bitmaps array, so that array must be at least as long. The row whose resource equals the owner's
 * selectedResource is highlighted, and the position doubles as the item id.
 */
package jp.zensatec.ebireader.prefs;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.AppConfig;

class BookmarkAdapter extends BaseAdapter {
	final SelectBookmark bookmark;
	private Context context;
	private LayoutInflater inflater;

	public BookmarkAdapter(SelectBookmark aBookmark, Activity aContext) {
		bookmark = aBookmark;
		context = aContext;
		inflater = LayoutInflater.from(aContext);
	}

	@Override
	public int getCount() {
		return SelectBookmark.bookmarkResources.length;
	}

	@Override
	public Object getItem(int position) {
		return SelectBookmark.bookmarkResources[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated with a null parent, so the list's layout parameters are not applied at
			// inflation time.
			convertView = inflater.inflate(R.layout.prefs_bookmark_item, null);
		}
		ImageView image = (ImageView) convertView
				.findViewById(R.id.imageView);
		image.setImageBitmap(bookmark.bitmaps[position]);
		if (SelectBookmark.bookmarkResources[position] == bookmark.selectedResource) {
			if (AppConfig.debugLog)
				Log.d(bookmark.tag, "selected=" + position);
			convertView.setBackgroundColor(0x8033b5e5);
		} else {
			// The row gets a fully transparent background here, so a recycled view that once
			// showed the selected row does not keep its highlight.
			convertView.setBackgroundColor(0x00000000);
		}
		return convertView;
	}
}
