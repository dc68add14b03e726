package jp.zensatec.ebireader.bookshelf;

import android.widget.CompoundButton;

/** アイテムのチェックが On/Off 切り替わった際のイベントリスナ */
class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    /** 親とする本棚一覧フラグメント */
    final BookListFragment fragment;

    /**
     * アイテムのチェックが On/Off 切り替わった際のイベントリスナを生成します
     * @param parent 親とする本棚一覧フラグメント
     */
    CheckedChangeListener(BookListFragment parent) {
        super();
        fragment = parent;
    }

    /**
     * 該当アイテムのチェックボックスが On/Off 切り替わった際のイベントリスナ
     * @param button 該当するチェックボックス
     * @param isChecked On/Off 状態
     */
    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Every check change triggers this, including the resets the adapter does on recycled
        // rows.
        fragment.updateCancelButton();
    }

}
