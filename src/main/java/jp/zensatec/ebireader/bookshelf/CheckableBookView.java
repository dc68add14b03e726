/*
 * One book row: it inflates the row layout into a FrameLayout and implements Checkable, so the
 * list's choice mode can set the row's checked state. The row mirrors that state in its inner
 * check box and, in edit mode, in the background color of its frame view.
 */
package jp.zensatec.ebireader.bookshelf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.FrameLayout;

import id.brivavel.ebireader.R;

/**
 * 本棚一覧での1本分の表示用の View。
 * Checkable を実装してチェックボックスとして振る舞う。
 */
class CheckableBookView extends FrameLayout implements Checkable {

    /** 該当する本棚一覧フラグメント */
    final BookListFragment fragment;

    /** チェックボックスの On/Off 状態を表す */
    private boolean checked;
    /** チェックボックスの外枠 */
    private View frame;
    /** チェックボックス本体 */
    private CheckBox checkBox;

    /**
     * 本1冊分の表示用の View を生成します。
     * @param parent 該当する本棚一覧フラグメント
     * @param context コンテキスト
     * @param inflater レイアウトからビューを生成する inflater
     * @param template レイアウトテンプレート
     * @param type 一覧アイテム表示タイプ（0: 通常, それ以外: 編集）
     */
    public CheckableBookView(BookListFragment parent, Context context,
                             LayoutInflater inflater, int template, int type) {
        super(context);
        fragment = parent;
        // Inflating with the parent but without attaching applies this layout's parameters. The
        // view is then added explicitly at the end of the constructor.
        View view = inflater.inflate(template, this, false);
        frame = view.findViewById(R.id.frame);
        checkBox = (CheckBox) view.findViewById(R.id.check);
        // Type 0 hides the check box, and any other type hides the info button. This choice is
        // fixed for the life of the view.
        if (type == 0) {
            view.findViewById(R.id.check).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.info).setVisibility(View.GONE);
        }
        addView(view);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isChecked() {
        return checked;
    }

    /** {@inheritDoc} */
    @Override
    public void setChecked(boolean value) {
        checked = value;
        if (fragment.editMode) {
            if (value) {
                // In scroop mode a selected row keeps its background. Deselecting restores
                // normalBgColor in every mode, and outside edit mode the color is not touched.
                if (!"scroop".equals(fragment.viewMode)) {
                    frame.setBackgroundColor(fragment.selectedBgColor);
                }
            } else {
                frame.setBackgroundColor(fragment.normalBgColor);
            }
        }
        // The inner check box follows the row state. BookListAdapter gives it the fragment's
        // checkListener, so this also triggers updateCancelButton.
        checkBox.setChecked(value);
        // Refreshing the drawable state updates any state-based drawables for the new checked
        // value.
        refreshDrawableState();
    }

    /** {@inheritDoc} */
    @Override
    public void toggle() {
        setChecked(!isChecked());
    }

}
