package jp.zensatec.ebireader.bookshelf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/** 表示アイテム保持用クラス */
class ViewHolder {

    /**
     * Child views are looked up once, when a row is built. getView reuses them only while viewType
     * matches. Outside list mode, noEnterEditView and noEnterView are the same view.
     */
    final BookListAdapter adapter;

    /** 表示タイプ */
    int viewType;
    /** タイトル表示部分 */
    TextView titleView;
    /** 著者表示部分 */
    TextView authorView;
    /** 表紙サムネイル表示部分 */
    ImageView thumbView;
    /** 巻数表示 */
    TextView volumeView;
    /** 表紙表示部分 */
    ImageView coverView;
    /** しおり済表示部分 */
    View bookmarkView;
    /** 読破済表示部分 */
    View readDoneView;
    /** 書籍情報詳細を表示するボタン表示部分 */
    View infoView;
    /** クラウドマークの表示部分 */
    ImageView cloudView;
    /** チェックボックス部分 */
    CheckBox checkBox;
    /** 編集モード時の DL 不可ボタン表示部分 */
    View noEnterEditView;
    /** 通常モード時の DL 不可ボタン表示部分 */
    View noEnterView;
    /** DL中カバー表示部分*/
    View downloadCoverView;

    ViewHolder(BookListAdapter parent) {
        this.adapter = parent;
    }

}
