/*
 * Caches one book-info row's views, so BookInfoAdapter.getView can rebind recycled rows without
 * looking them up again.
 */
package jp.zensatec.ebireader.bookshelf;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

class BookInfoViewHolder {

	final BookInfoAdapter adapter;

	TextView titleView;
	Button downloadButton;
	View storeView;
	Button sampleButton;
	Button buyButton;
	Button readButton;

	BookInfoViewHolder(BookInfoAdapter adapter) {
		this.adapter = adapter;
	}
}
