/*
 * Enables the fragment's pull-to-refresh layout only while the list is scrolled to its very top,
 * and disables it everywhere else.
 */
package jp.zensatec.ebireader.bookshelf;

import android.widget.AbsListView;

/** 一覧のスクロールイベントリスナ */
class ScrollListener implements AbsListView.OnScrollListener {

    /** 親とする本棚一覧フラグメント */
    final BookListFragment fragment;

    ScrollListener(BookListFragment parent) {
        super();
        this.fragment = parent;
    }

    /** {@inheritDoc} */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // With an empty list the refresh layout keeps whatever enabled state it had before.
        if (totalItemCount != 0) {
            boolean enabled = false;
            // A null view or a list with no child views yet leaves enabled false.
            if (view != null && view.getChildCount() > 0) {
                boolean firstItemVisible = view.getFirstVisiblePosition() == 0;
                boolean topOfFirstItemVisible = view.getChildAt(0).getTop() == 0;
                // Both the first position and its top edge must be at 0. For example, item 0
                // shifted up by 10 pixels has top -10, so refresh is disabled.
                enabled = firstItemVisible && topOfFirstItemVisible;
            }
            if (fragment.refreshLayout != null) {
                fragment.refreshLayout.setEnabled(enabled);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // do nothing
    }

}
