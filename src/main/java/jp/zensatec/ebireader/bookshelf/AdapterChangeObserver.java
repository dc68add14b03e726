package jp.zensatec.ebireader.bookshelf;

import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.util.SparseArray;

/**
 * 一覧アダプタで変化があった場合に呼ばれるリスナ
 * Listener on list adapter to observe its change.
 */
class AdapterChangeObserver extends DataSetObserver {

    /** 監視するアダプタ */
    final BookListAdapter adapter;

    /**
     * 一覧アダプタの変化を監視するリスナを生成します
     * @param adapter 監視する一覧アダプタ
     */
    AdapterChangeObserver(BookListAdapter adapter) {
        super();
        this.adapter = adapter;
    }

    /**{@inheritDoc}*/
    @Override
    public void onChanged() {
        super.onChanged();
        // 画像キャッシュを破棄
        adapter.bitmapCache = new SparseArray<Bitmap>();
    }

}
