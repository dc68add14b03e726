package jp.zensatec.ebireader.bookshelf;

import android.util.Log;
import android.view.View;

import jp.zensatec.ebireader.AppConfig;

/**
 * Opens book info when a row's info button is tapped, using the BookData that BookListAdapter
 * stores in the button's tag. Nothing happens when the tag is not BookData, when the book has flag
 * bit 1 set (the download marker the adapter also checks), or when the fragment has no activity.
 */
class InfoClickListener implements View.OnClickListener {

    final BookListFragment fragment;

    InfoClickListener(BookListFragment parent) {
        super();
        this.fragment = parent;
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(View view) {
        Object tag = view.getTag();
        if (tag != null && tag instanceof BookData) {
            BookData book = (BookData) tag;
            if (AppConfig.debugLog) Log.d("BookList", "ShowInfoListener: " + book.title);
            if ((book.flag & 1) != 0) {
                // do nothing on download items
            } else if (fragment.activity != null) {
                fragment.activity.showBookInfo(book);
            }
        }
    }

}
