/*
 * Builds the rows of the bookshelf list from BookData items for the owning BookListFragment. The
 * fragment's viewMode ("scroop", "cover", otherwise the list layout), editMode, displayIcon and
 * currentBookId decide the layout and which badges appear. getView reuses a recycled view only
 * when its ViewHolder has the same view type, resets every indicator, and then sets them from the
 * book; a book whose lastPosition is above 1 is drawn as a series entry. Cover images come from
 * the fragment's image cache for http sources, or else from app files decoded into bitmapCache,
 * which is keyed by position.
 */
package jp.zensatec.ebireader.bookshelf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import id.brivavel.ebireader.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.BookRegistry;

/**
 * 本棚一覧アダプタ。
 * The class to provide views of items for book list
 */
class BookListAdapter extends ArrayAdapter<BookData> {

    /** 本棚一覧フラグメント */
    final BookListFragment fragment;

    /** 表示アイテムのビットマップキャッシュ */
    SparseArray<Bitmap> bitmapCache = new SparseArray<Bitmap>();
    /**
     * Created once from the constructor's context and used for every row that is not a
     * CheckableBookView.
     */
    private LayoutInflater inflater;

    /**
     * 本の一覧表示用のアダプタを生成します
     * @param fragment 一覧表示するフラグメント
     * @param context コンテキスト
     */
    public BookListAdapter(BookListFragment fragment, Context context) {
        super(context, R.layout.book_list_item);
        this.fragment = fragment;
        inflater = LayoutInflater.from(context);
        // Every data set change replaces bitmapCache through AdapterChangeObserver. Cached bitmaps
        // are keyed by position, so without this a shifted list would show another book's cover.
        registerDataSetObserver(new AdapterChangeObserver(this));
    }

    /**
     * 一覧の内容をすべて入れ替えます
     */
    public void replaceItems(List<BookData> newItems) {
        // Clearing first means a null list leaves the adapter empty rather than keeping the old
        // items.
        clear();
        if (newItems != null) addAll(newItems);
    }

    /** {@inheritDoc} */
    @Override
    public int getItemViewType(int position) {
        // 0: 通常表示, 1: 編集モード
        return fragment.editMode ? 1 : 0;
    }

    /** {@inheritDoc} */
    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View view, final ViewGroup parent) {
        final int addDrawableId = R.drawable.book_trial_list;
        // The trial badge for the list layout uses the same resource as addDrawableId. The cover
        // and scroop layouts swap in their own drawables further down.
        final int trialDrawableId = addDrawableId;
        final int emptyDrawableId = R.drawable.cover_gray_ebooklogo;
        final int preinstallDrawableId = R.drawable.book_preinstall_list;
        final int type = getItemViewType(position);
        // A recycled view with no tag is treated like a new view.
        ViewHolder holder = (view == null || view.getTag() == null) ? null : (ViewHolder) view.getTag();
        // The view is rebuilt when there is no holder or the view type differs. For example, a row
        // built in normal mode (type 0) and recycled after switching to edit mode (type 1) is
        // recreated, because CheckableBookView hides either the check box or the info button when
        // it is constructed.
        if (holder == null || holder.viewType != type) {
            holder = new ViewHolder(this);
            holder.viewType = type;
            if (type == 0 || type == 1) {
                // タイトル、著者
                // 表紙画像、ブックマーク、読破済など
                if ("scroop".equals(fragment.viewMode)) {
                    view = new CheckableBookView(fragment, fragment.activity, inflater, R.layout.book_scroop, type);
                } else if ("cover".equals(fragment.viewMode)) {
                    view = new CheckableBookView(fragment, fragment.activity, inflater, R.layout.book_cover, type);
                } else {
                    view = new CheckableBookView(fragment, fragment.activity, inflater, R.layout.book_list_item, type);
                }
                holder.titleView = (TextView) view.findViewById(R.id.book_title);
                holder.authorView = (TextView) view.findViewById(R.id.author);
                holder.thumbView = (ImageView) view.findViewById(R.id.thumbnail);
                holder.bookmarkView = view.findViewById(R.id.bookmark);
                holder.readDoneView = view.findViewById(R.id.read_done);
                holder.cloudView = (ImageView) view.findViewById(R.id.cloud);
                holder.infoView = view.findViewById(R.id.info);
                // The same fragment listeners are shared by every row. The info listener finds its
                // book through the tag set below.
                holder.infoView.setOnClickListener(fragment.clickListener);
                holder.checkBox = (CheckBox) view.findViewById(R.id.check);
                // Calls to setChecked on this box fire the fragment's checkListener, which calls
                // updateCancelButton. That includes the reset calls further down.
                holder.checkBox.setOnCheckedChangeListener(fragment.checkListener);
                holder.noEnterView = view.findViewById(R.id.no_enter);
                // Only the list layout has a separate no-enter view for edit mode. In the other
                // layouts both fields point at the same view.
                if ("list".equals(fragment.viewMode)) {
                    holder.noEnterEditView = view.findViewById(R.id.no_enter_edit);
                } else {
                    holder.noEnterEditView = holder.noEnterView;
                }
                holder.downloadCoverView = view.findViewById(R.id.download_cover);
                holder.coverView = (ImageView) view.findViewById(R.id.book_cover);
                holder.volumeView = (TextView) view.findViewById(R.id.volume);
            } else {
                view = inflater.inflate(R.layout.folder_list_separater, null);
                holder.titleView = (TextView) view.findViewById(R.id.book_title);
            }
            view.setTag(holder);
        }
        if (type == 0 || type == 1) {
            BookData book = getItem(position);
            // Every indicator is reset to its default before the book is examined, because a
            // recycled view still shows the previous item's state.
            holder.checkBox.setVisibility(View.GONE);
            holder.checkBox.setChecked(false);
            holder.infoView.setVisibility(View.GONE);
            holder.volumeView.setVisibility(View.GONE);
            holder.bookmarkView.setVisibility(View.INVISIBLE);
            holder.readDoneView.setVisibility(View.INVISIBLE);
            holder.cloudView.setVisibility(View.INVISIBLE);
            holder.cloudView.setImageResource(R.drawable.list_cloud_big);
            holder.coverView.setVisibility(View.INVISIBLE);
            holder.noEnterView.setVisibility(View.INVISIBLE);
            holder.noEnterEditView.setVisibility(View.INVISIBLE);
            holder.downloadCoverView.setVisibility(View.INVISIBLE);
            holder.titleView.setSelected(false);
            if (type == 1) {
                // In edit mode the check state is read from the ListView's checked positions. A
                // row scrolled out and back therefore shows the right state.
                final boolean isChecked = fragment.listView.isItemChecked(position);
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(isChecked);
            } else {
                // The tagged BookData is what InfoClickListener reads when the info button is
                // tapped.
                holder.infoView.setTag(book);
                holder.infoView.setVisibility(View.VISIBLE);
            }
            // A lastPosition above 1 makes a series row: note becomes the title, the info button
            // is hidden and lastPosition is shown as the volume figure. For example, lastPosition
            // 5 shows "5" in scroop mode, and in other modes shows series_books formatted with 5.
            if (book.lastPosition > 1) {
                holder.titleView.setText(book.note);
                holder.infoView.setVisibility(View.GONE);
                holder.volumeView.setVisibility(View.VISIBLE);
                String volumeStr;
                if ("scroop".equals(fragment.viewMode)) {
                    volumeStr = Integer.toString(book.lastPosition);
                } else {
                    volumeStr = String.format(
                            fragment.getString(R.string.series_books), book.lastPosition);
                }
                holder.volumeView.setText(volumeStr);
                // The cloud mark uses sortKey against lastPosition. With lastPosition 5, sortKey 0
                // shows the full cloud, sortKey 3 shows the half cloud, and sortKey 5 shows no
                // cloud.
                if (book.sortKey < book.lastPosition) {
                    holder.cloudView.setVisibility(View.VISIBLE);
                    if (book.sortKey != 0) {
                        holder.cloudView.setImageResource(R.drawable.list_cloudhalf_big);
                    }
                }
            } else {
                holder.titleView.setText(book.title);
                // The title is highlighted only when both IDs are non-null, match ignoring case,
                // and the book is local.
                if (book.bookId != null && fragment.currentBookId != null) {
                    if (book.bookId.equalsIgnoreCase(fragment.currentBookId)) {
                        if (book.isLocal) {
                            holder.titleView.setSelected(true);
                        }
                    }
                }
                // Badge drawables default to the list versions and are replaced for the cover and
                // scroop layouts.
                int trialDrawable = trialDrawableId;
                int preinstallDrawable = preinstallDrawableId;
                if ("cover".equals(fragment.viewMode)) {
                    trialDrawable = R.drawable.book_trial_sam;
                    preinstallDrawable = R.drawable.book_preinstall_sam;
                } else if ("scroop".equals(fragment.viewMode)) {
                    trialDrawable = R.drawable.book_trial_cover;
                    preinstallDrawable = R.drawable.book_preinstall_cover;
                }
                // Bookmark and read-done marks appear only when the fragment's displayIcon is on,
                // in every layout.
                if (fragment.displayIcon) {
                    // icon 表示ON
                    if (book.bookmark) {
                        holder.bookmarkView.setVisibility(View.VISIBLE);
                    }
                    if (book.readDone) {
                        holder.readDoneView.setVisibility(View.VISIBLE);
                    }
                }
                // Preinstall and trial badges also appear in scroop mode even with icons off.
                // folder 3 is checked first, so a preinstalled book never gets the trial badge.
                if (fragment.displayIcon || "scroop".equals(fragment.viewMode)) {
                    //  - 体験版、プリンストール済の表示
                    if (book.folder == 3) {
                        // プリインストール本
                        holder.coverView.setImageResource(preinstallDrawable);
                        holder.coverView.setVisibility(View.VISIBLE);
                    } else if (book.bookId != null && book.bookId.contains("-9-")) {
                        // 体験版作品
                        holder.coverView.setImageResource(trialDrawable);
                        holder.coverView.setVisibility(View.VISIBLE);
                    }
                }
                // Books that are not local show the full cloud mark set by the reset above.
                if (!book.isLocal) {
                    holder.cloudView.setVisibility(View.VISIBLE);
                }
                // Only one of the two no-enter views is made visible, chosen by the fragment's
                // current edit mode.
                if (book.noDownload) {
                    if (fragment.editMode) {
                        holder.noEnterEditView.setVisibility(View.VISIBLE);
                    } else {
                        holder.noEnterView.setVisibility(View.VISIBLE);
                    }
                }
                // 下位ビット 1: ダウンロード中
                if ((book.flag & 1) != 0) {
                    // Flag bit 1 puts the download cover over the row. InfoClickListener ignores
                    // taps on such books.
                    if (AppConfig.debugLog) Log.d("BookList", "DOWNLOAD: " + book.title);
                    holder.downloadCoverView.setVisibility(View.VISIBLE);
                }
            }
            holder.authorView.setText(book.author);
            // Scroop mode draws the spine image, and the other modes draw the thumbnail.
            String imageSource = "scroop".equals(fragment.viewMode) ? book.spine : book.thumbnail;
            if (imageSource != null) {
                // Sources starting with "http" go through the fragment's image cache with a
                // placeholder. Any other source is treated as a file name in the app's private
                // storage.
                if (imageSource.startsWith("http")) {
                    int emptyDrawable = emptyDrawableId;
                    if ("scroop".equals(fragment.viewMode)) {
                        emptyDrawable = R.drawable.gray_ebooklogo_se_a;
                    }
                    fragment.imageCache.displayImage(imageSource, holder.thumbView, emptyDrawable);
                } else {
                    FileInputStream input = null;
                    Bitmap bmp = null;
                    try {
                        // A bitmap is decoded once per position and then served from bitmapCache.
                        // When decodeStream returns null, the stored null makes the next call
                        // decode again.
                        if (bitmapCache.get(position) == null) {
                            input = fragment.activity.openFileInput(imageSource);
                            bmp = BitmapFactory.decodeStream(input);
                            bitmapCache.put(position, bmp);
                            // closeQuietly in the finally block also closes the stream on the
                            // exception path, so this explicit close is followed by a second
                            // close.
                            input.close();
                        } else {
                            bmp = bitmapCache.get(position);
                        }
                    } catch (IOException ex) {
                        // Read failures and running out of memory while decoding are swallowed and
                        // leave bmp null, so the placeholder below is shown instead.
                        if (AppConfig.debugLog) ex.printStackTrace();
                    } catch (OutOfMemoryError ex) {
                        if (AppConfig.debugLog) ex.printStackTrace();
                    } finally {
                        BookRegistry.closeQuietly(input);
                    }
                    if (bmp != null) {
                        holder.thumbView.setImageBitmap(bmp);
                    } else {
                        // The placeholder is gray_ebooklogo_se_a in scroop mode and
                        // emptyDrawableId in every other mode. The same choice is repeated below
                        // for books with no image source.
                        if ("cover".equals(fragment.viewMode)) {
                            holder.thumbView.setImageResource(emptyDrawableId);
                        } else if ("scroop".equals(fragment.viewMode)) {
                            holder.thumbView.setImageResource(R.drawable.gray_ebooklogo_se_a);
                        } else {
                            holder.thumbView.setImageResource(emptyDrawableId);
                        }
                    }
                }
            } else {
                if ("cover".equals(fragment.viewMode)) {
                    holder.thumbView.setImageResource(emptyDrawableId);
                } else if ("scroop".equals(fragment.viewMode)) {
                    holder.thumbView.setImageResource(R.drawable.gray_ebooklogo_se_a);
                } else {
                    holder.thumbView.setImageResource(emptyDrawableId);
                }
            }
        }
        // When a recycled view of the same type is reused, this is the same view object that was
        // passed in.
        return view;
    }

    /**
     * Rows are disabled only when their view type is 2. Types 0 and 1 stay clickable.
     */
    @Override
    public boolean isEnabled(int position) {
        // フォルダ名は無効化
        return getItemViewType(position) != 2;
    }

}
