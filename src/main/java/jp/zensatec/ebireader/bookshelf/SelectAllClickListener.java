/*
 * Checks or unchecks every list item through the fragment for the select-all and deselect-all
 * buttons. Taps are ignored while the fragment has no activity.
 */
package jp.zensatec.ebireader.bookshelf;

import android.view.View;

import id.brivavel.ebireader.R;

/** 一覧のアイテムを全て選択状態にする、のタップイベントリスナ */
class SelectAllClickListener implements View.OnClickListener {

    /** 親とする本棚一覧フラグメント */
    final BookListFragment fragment;

    /**
     * 一覧のアイテムを全て選択状態にする、のタップイベントリスナを生成します
     * @param parent 親とする本棚一覧フラグメント
     */
    SelectAllClickListener(BookListFragment parent) {
        super();
        this.fragment = parent;
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(View view) {
        if (fragment.activity != null) {
            switch (view.getId()) {
            case R.id.select_all:
                // Any other view ID falls through the switch and does nothing.
                fragment.setAllItemsChecked(true);
                break;
            case R.id.deselect_all:
                fragment.setAllItemsChecked(false);
                break;
            }
        }
    }

}
