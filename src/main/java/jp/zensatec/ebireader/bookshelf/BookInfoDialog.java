/*
 * Shows one book's details in a dialog and offers read, upload, download and series actions for
 * it. onActivityCreated rebuilds the book from the "book" argument bundle, picks the local or the
 * remote panel, and then starts loader 102 with the same arguments. onLoadFinished hands the
 * result to bindBookInfo, which may replace the book and then fills the texts and the thumbnail. A
 * private HandlerThread created in onCreate fetches remote thumbnails, and onDestroy stops it.
 * rootView must already be inflated before onActivityCreated runs, because that method and
 * bindBookInfo both write through it.
 */
package jp.zensatec.ebireader.bookshelf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import id.brivavel.ebireader.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

import app.deviceinfo.LoadResult;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.BookRegistry;
import jp.zensatec.ebireader.db.EBookSettingsDao;
import jp.zensatec.ebireader.download.CodedException;

/**
 * 書籍情報ダイアログ
 */
public class BookInfoDialog extends DialogFragment 
implements LoaderManager.LoaderCallbacks<LoadResult>, View.OnClickListener {

    /**
     * Host activity, cast in onActivityCreated; it receives the open, upload and download requests
     * and the dismissal notice.
     */
    private BookshelfActivity activity;

    /**
     * Worker thread started in onCreate and quit in onDestroy; its looper drives
     * backgroundHandler.
     */
    private HandlerThread backgroundThread;

    /**
     * Queues ThumbnailLoadTask jobs on backgroundThread so that network reads stay off the UI
     * thread.
     */
    private Handler backgroundHandler;

    private View rootView;
    
    private ImageView thumbnailView;

    /**
     * The series_title view of whichever panel onActivityCreated made visible; bindBookInfo
     * disables it when no credentials are stored.
     */
    private View seriesTitleView;

    /**
     * Built from the arguments first, then replaced by the loader's BookData result when one
     * arrives.
     */
    private BookData book;

    /**
     * サムネイルを表示する.
     * 
     * @param iconUrl
     *            画像URL
     */
    private void loadThumbnail(String iconUrl, ImageView iconView) {
        // Only queues the fetch; ThumbnailUpdateTask sets the image later on the UI thread.
        backgroundHandler.post(new ThumbnailLoadTask(this, iconUrl, iconView));
    }

    /**
     * A null result, a null value or a CodedException error leaves the dialog as it is; a value
     * that isn't BookData keeps the book built from the arguments.
     */
    public void bindBookInfo(Loader<LoadResult> loader, LoadResult result) {
        if (AppConfig.debugLog) Log.i("BookshelfInfoDialog", "onLoadFinished");
        if (result != null && result.value != null && (!(result.error instanceof CodedException))) {
            if (result.value instanceof BookData) {
                book = (BookData) result.value;
            }

            // With currentPage at 0 there is nothing to continue from, so only the start-reading
            // button stays usable.
            if (book.currentPage == 0) {
                rootView.findViewById(R.id.read_continue).setEnabled(false);
            }

            // タイトル
            if (book.title != null) {
                TextView titleView = (TextView) rootView
                        .findViewById(R.id.title_text);
                titleView.setText(book.title);
            }

            // 書籍基本情報
            StringBuffer sb = new StringBuffer();
            // Author, publisher and page total go into one block, and each name entry ends with a
            // blank line; the view is set only when at least one entry was added.
            if (book.author != null) {
                sb.append(getString(R.string.author_name) + "\n " + book.author + "\n\n");
            }
            // Books whose id has this prefix show no publisher.
            if (!book.bookId.startsWith("JPN-PHB-")) {
                if (book.publisher != null) {
                    sb.append(getString(R.string.publisher_name) + "\n " + book.publisher + "\n\n");
                }
            }
            // The page total appears only when it is positive and is formatted with the
            // total_pages string resource.
            if (book.totalPage > 0) {
                sb.append(String.format(getString(R.string.total_pages), book.totalPage));
            }
            if (sb.length() > 0) {
                TextView bookInfoView = (TextView) rootView
                        .findViewById(R.id.book_info);
                bookInfoView.setText(sb);
            }

            // あらすじ
            if (book.bookInfo != null) {
                TextView info = (TextView) rootView
                        .findViewById(R.id.description);
                info.setText(book.bookInfo);
            }

            // サムネイル
            if (book.thumbnail != null) {
                // A value without an "http" prefix is opened as a file in the app's private
                // storage and decoded right here on the calling thread; an http value is fetched
                // on the background thread.
                if (!book.thumbnail.startsWith("http")) {
                    Bitmap bmp = null;
                    FileInputStream fis = null;
                    try {
                        fis = getActivity().openFileInput(
                                book.thumbnail);
                        bmp = BitmapFactory.decodeStream(fis);
                    } catch (FileNotFoundException e) {
                        if (AppConfig.debugLog) Log.e("BookshelfInfoDialog",
                                "Error on thumbnail load:" + e.toString());
                    } finally {
                        // Runs in finally, so the stream is closed both after decoding and when
                        // the file is missing.
                        BookRegistry.closeQuietly(fis);
                    }
                    // A missing file or an undecodable stream leaves bmp null and the thumbnail
                    // view unchanged.
                    if (bmp != null) {
                        if (AppConfig.debugLog) Log.d("BookshelfInfoDialog", "bmp: " + bmp.getWidth() + " "
                                + bmp.getHeight());
                        thumbnailView.setImageBitmap(bmp);
                    }
                } else {
                    loadThumbnail(book.thumbnail, 
                            thumbnailView);
                }
            }
            
            // Without stored credentials the series link stays visible but is disabled.
            if(!EBookSettingsDao.hasCredentials(getActivity())) {
                seriesTitleView.setEnabled(false);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (AppConfig.debugLog) Log.i("BookshelfInfoDialog", "==> onActivityCreated: "+getArguments());
        super.onActivityCreated(savedInstanceState);
        activity = (BookshelfActivity) getActivity();
        Bundle args = getArguments();
        // Without a "book" entry no panel is chosen and no loader starts.
        if (args.containsKey("book")) {

            book = new BookData(args.getBundle("book"));

            if (book != null && book.bookId != null) {

                // Local books show local_panel; all others show trunk_panel, with either the
                // download pane or the not_supported notice.
                if (book.isLocal) {
                    rootView.findViewById(R.id.local_panel)
                            .setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.trunk_panel).setVisibility(
                            View.GONE);
                    // For ids containing "-9-" or books in folder 3, upload is made INVISIBLE, so
                    // the button still takes up its space.
                    if ((book.bookId != null && book.bookId.contains("-9-"))
                            || book.folder == 3) {
                        rootView.findViewById(R.id.upload).setVisibility(
                                View.INVISIBLE);
                    }
                    // series_title is looked up inside the visible panel, because each panel holds
                    // its own view with that id.
                    seriesTitleView = ((ViewGroup) rootView
                            .findViewById(R.id.local_panel))
                            .findViewById(R.id.series_title);
                    seriesTitleView.setOnClickListener(this);
                    // For this prefix the series link and the upload button are removed from the
                    // layout entirely.
                    if (book.bookId.startsWith("JPN-PHB-")) {
                        seriesTitleView.setVisibility(View.GONE);
                        rootView.findViewById(R.id.upload).setVisibility(
                                View.GONE);
                    }
                } else {
                    rootView.findViewById(R.id.local_panel).setVisibility(
                            View.GONE);
                    rootView.findViewById(R.id.trunk_panel).setVisibility(
                            View.VISIBLE);

                    // ダウンロードサポートチェック
                    if (book.noDownload) {
                        rootView.findViewById(R.id.not_supported)
                                .setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.download_pane).setVisibility(View.GONE);
                    } else {
                        rootView.findViewById(R.id.not_supported).setVisibility(
                                View.GONE);
                        rootView.findViewById(R.id.download_pane).setVisibility(
                                View.VISIBLE);
                    }

                    seriesTitleView = ((ViewGroup) rootView
                            .findViewById(R.id.trunk_panel))
                            .findViewById(R.id.series_title);
                    seriesTitleView.setOnClickListener(this);
                    // On the remote panel the series link for this prefix is only made invisible
                    // and keeps its space.
                    if (book.bookId.startsWith("JPN-PHB-")) {
                        seriesTitleView.setVisibility(View.INVISIBLE);
                    }
                }
                // initLoader is tried only while the fragment is attached; if loader 102 already
                // exists it is reused, and a result it already holds is delivered again to
                // onLoadFinished.
                if (isAdded()) {
                    try {
                        getLoaderManager().initLoader(102, args, this);
                    } catch (Exception e) {
                        if (AppConfig.debugLog) e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Each action passes its request to the activity and dismisses the dialog; download does
     * nothing for noDownload books, and the dialog stays open.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (AppConfig.debugLog) Log.d("BookshelfInfoDialog", "onClick: " + id);
        switch (id) {
        
        case R.id.close:
            dismiss();
            break;

        case R.id.read_continue:
            if (activity != null) {
                activity.openBook(book.bookId, false);
            }
            dismiss();
            break;

        case R.id.read_start:
            if (activity != null) {
                activity.openBook(book.bookId, true);
            }
            dismiss();
            break;

        case R.id.series_title: {
            dismiss();
            Intent intent = new Intent(
                    getActivity(), ECBookInfoActivity.class);
            intent.putExtra("intent.arg.BOOK_ID", book.bookId);
            startActivity(intent);
        }
            break;

        case R.id.upload:
            activity.uploadBooks(new String[] { book.bookId },
                    true);
            dismiss();
            break;

        case R.id.download:
            if(!book.noDownload) {
                activity.downloadBooks(new String[] { book.bookId },
                        true);
                dismiss();
            }
            break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppConfig.debugLog) Log.i("BookshelfInfoDialog", "==> onCreate");
        // Started in onCreate, before any view exists, so thumbnails queued by bindBookInfo always
        // find a running looper.
        backgroundThread = new HandlerThread("bgLoader");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (AppConfig.debugLog) Log.i("BookshelfInfoDialog", "==> onCreateDialog");
        Dialog dialog = new Dialog(getActivity(), R.style.dialog_notitle);
        // A touch outside cancels the dialog, and that still ends in onDismiss, which notifies the
        // activity.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public Loader<LoadResult> onCreateLoader(int id, Bundle args) {
        if (AppConfig.debugLog) Log.i("BookshelfInfoDialog", "onCreateLoader: id=" + id);
        // The loader gets the same argument bundle that onActivityCreated read the book from.
        return new BookInfoLoader(activity, args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (AppConfig.debugLog) Log.i("BookshelfInfoDialog", "==> onCreateView");
        // The upload and download listeners are attached whichever panel ends up shown;
        // series_title gets its listener later, once the panel is known.
        rootView = inflater.inflate(R.layout.bookshelf_book_info, container, false);
        rootView.findViewById(R.id.close).setOnClickListener(this);
        rootView.findViewById(R.id.read_continue).setOnClickListener(this);
        rootView.findViewById(R.id.read_start).setOnClickListener(this);
        rootView.findViewById(R.id.upload).setOnClickListener(this);
        rootView.findViewById(R.id.download).setOnClickListener(this);
        thumbnailView = (ImageView) rootView.findViewById(R.id.thumbnail);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Pending thumbnail jobs are removed before the looper quits, so no queued fetch
            // starts after the fragment is destroyed; a fetch already running still finishes.
            if (backgroundHandler != null) {
                backgroundHandler.removeCallbacksAndMessages(null);
            }
            if (backgroundThread != null) {
                backgroundThread.quit();
            }
        } catch (Exception e) {
            if (AppConfig.debugLog) e.printStackTrace();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (AppConfig.debugLog) Log.i("BookshelfInfoDialog", "==> onDismiss");
        // The activity is notified however the dialog closed, whether by a button or by a touch
        // outside.
        if (activity != null) {
            activity.onInfoDismissed();
        }
    }

    @Override
    public void onLoaderReset(Loader<LoadResult> loader) {
    }

    @Override
    public void onLoadFinished(Loader<LoadResult> loader, LoadResult result) {
        bindBookInfo(loader, result);
    }
}
