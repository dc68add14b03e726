/*
 * Base reading screen that concrete readers extend by supplying page navigation, layout and counts
 * through the abstract methods. onCreate reads one book row from a content provider into fields
 * for position, bookmark, read date, font size and dates, and picks the decryption environment
 * key. onPause writes those fields back to the same row, onStop hands them to an upload task, and
 * syncBookCondition can pull newer values from the server into the same fields. Around this it
 * manages the overlay, with an auto-hide timer driven by the last touch time, plus the system UI
 * full-screen flags and the progress dialog. It also checks book decryption keys, and it turns the
 * back key into a two-step exit: first the end page, then finishReading.
 */
package jp.zensatec.ebireader.reader;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import id.brivavel.ebireader.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.zensatec.ebireader.ActivityBase;
import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.BookRegistry;
import jp.zensatec.ebireader.DefaultFlags;
import jp.zensatec.ebireader.book.EBook;
import jp.zensatec.ebireader.book.EBookException;
import jp.zensatec.ebireader.book.EbiPre;
import jp.zensatec.ebireader.book.EnvID;
import jp.zensatec.ebireader.book.EnvID2;
import jp.zensatec.ebireader.ebiReaderApp;
import jp.zensatec.ebireader.download.ApiClient;
import jp.zensatec.ebireader.download.BookConditionXml;
import jp.zensatec.ebireader.download.DownloadService;
import jp.zensatec.ebireader.download.TrunkHttpClient;
import jp.zensatec.ebireader.prefs.AppPreferences;
import jp.zensatec.ebireader.cloud.UploadConditionTask;
import jp.zensatec.ebireader.dialog.ActionBarHelper;
import jp.zensatec.ebireader.dialog.AlertDialogs;
import jp.zensatec.ebireader.net.DeviceFunction;
import jp.zensatec.ebireader.net.DeviceIdentifier;
import jp.zensatec.ebireader.net.Support;

/**
 * Subclasses own page rendering and must keep currentPage, currentPageString, bookmarkPage and
 * bookmarkString up to date, because onPause persists exactly these fields. resumeComplete is true
 * only between the end of onResume and the next onPause.
 */
public abstract class ReaderActivity extends ActivityBase {

    /**
     * URI: content://../book/id
     */
    protected Uri bookUri = null;

    /**
     * 開いたファイル名ebx.
     */
    public String fileUri = null;

    /**
     * Server-side identifier taken from column 3 of the book row. It stays null when the row is
     * missing, and it is the key passed to ApiClient and UploadConditionTask.
     */
    private String bookId = null;

    /**
     * 現在のページ番号
     */
    public int currentPage = 0;

    /**
     * スキップしたページ番号。
     */
    public int bookmarkPage = -1;

    /**
     * スキップしたページ文字列。
     */
    public String bookmarkString = null;

    /**
     * 現在のページ文字列。
     */
    public String currentPageString = null;

    /**
     * 読了日。
     */
    public String readDate = null;

    /**
     * 書名。
     */
    private String bookName = null;

    /**
     * ダウンロードURI。
     */
    public String downloadUri = null;

    /**
     * フォントサイズ。
     */
    public String fontSize = null;

    /**
     * 最終アクセス日。
     */
    public long touchDate = 0;

    /**
     * ダウンロード日。
     */
    public long downloadDate = 0;

    /**
     * リンク戻りページ。
     */
    public String linkReturnPage = null;

    /**
     * ページのヒストリー。
     */
    public ArrayList<Integer> linkReturnHistory = new ArrayList<Integer>();

    /**
     * ボリュームキーてページ移動が可能な場合はtrue.
     */
    protected boolean volumeKeyEnabled = true;

    /**
     * ページタップ領域モード
     */
    public int pageTapMode = 0;

    /**
     * スキップ・既読・読了状態等の同期を行う場合はtrue.
     */
    public boolean syncConditionEnabled = true;

    /**
     * ロック時はtrue.
     */
    protected boolean readLocked = false;

    // メニュー
    private Menu optionsMenu = null;

    /**
     * オーバーレイ。
     */
    public ReaderOverlayFragment overlay;

    /**
     * ステータスバー非表示の場合はtrue.
     */
    public boolean statusBarHidden = false;

    /**
     * このハンドラー。
     */
    Handler mainHandler = new Handler();

    /**
     * 最終タッチ時間。
     */
    public long lastTouchTime;

    /**
     * ebook環境キー。
     */
    public String envKey;

    /**
     * スキップ位置が文字列になっている場合はtrue.
     */
    public boolean stringPositionFormat;

    /**
     * no-book alertがすでに表示済の場合はtrue.
     */
    protected boolean noBookAlerted = false;

    /**
     * 復帰済みの場合はtrue.
     */
    protected boolean resumeComplete = false;

    /**
     * ページインデックス。
     *
     * @param index index
     */
    public abstract void setPageIndex(int index);

    /**
     * Default single-page layout; subclasses that show spreads override this and isDualPage.
     */
    public boolean isTwoPageMode() {
        return false;
    }

    public boolean isDualPage() {
        return false;
    }

    /**
     * 縦書きの場合はtrue.
     *
     * @return 縦書きの場合はtrue.
     */
    public boolean isVerticalReading() {
        // Horizontal reading direction by default; vertical-text readers override it.
        return false;
    }

    /**
     * オーバーレイ自動非表示用ハンドラー。
     */
    Handler hideHandler = new Handler();
    /**
     * One Runnable instance is reused, so hideHandler can cancel it through removeCallbacks in
     * onPause. It may also repost itself while the overlay timer keeps being extended.
     */
    private Runnable hideOverlayTask = new OverlayRemoveTask(this);

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ebiReaderApp app = (ebiReaderApp) getApplication();
        int pkgVersion = app.getVersionCode();

        // Version codes from 1 to 29 are copied into AppConfig.errorCount; any other code leaves
        // that value unchanged.
        if (pkgVersion > 0 && pkgVersion < 30) {
            AppConfig.errorCount = pkgVersion;
        }

        // デバッグモード
        if (pkgVersion == 99) {
            // Version code 99 turns on debug logging and lets test overrides be activated; every
            // other version code switches debug logging off.
            AppConfig.debugLog = true;
            AppConfig.overridesEnabled = Support.activateTestMode();
            if (AppConfig.debugLog) {
                Log.v(tag, "pkgVersion: " + app.getVersionName());
            }
        } else {
            AppConfig.debugLog = false;
        }

        if (AppConfig.debugLog) {
            Log.i(tag, "===> onCreate <===");
        }

        // With overrides active, the "test.force.orientation" value can pin the screen to
        // landscape or portrait; any other value keeps the default orientation.
        if (AppConfig.overridesEnabled) {
            String orientation = AppConfig.getOverride("test.force.orientation");
            if (AppConfig.debugLog) {
                Log.d(tag, "test.force.orientation=" + orientation);
            }
            if ("landscape".equals(orientation)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if ("portrait".equals(orientation)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // Below API 16 the full-screen mode is set before the layout is inflated, and
        // applyFullScreen then uses window flags instead of system UI visibility flags.
        if (Build.VERSION.SDK_INT < 16) {
            setFullScreen(true);
        }
        setContentView(R.layout.reader_main);
        // The overlay fragment is registered under the tag "overlay" in R.id.overlay. Later
        // overlay calls go through this field rather than through a fragment lookup.
        overlay = new ReaderOverlayFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.overlay, overlay, "overlay");
        transaction.commit();

        final Intent data = getIntent();

        if (AppConfig.debugLog) {
            Log.d(tag, "intent uri=" + data.getData());
        }

        // The intent data must be the book row URI; when it is null the activity finishes at once
        // and no other field is loaded.
        bookUri = data.getData();

        if (bookUri != null) {
            // The column indexes read below follow the order of executeGetBookInfo: 1 bookName, 2
            // fileURI, 3 bookId, 4 currentPage, 5 bookMark, 6 readDate, 7 bodyFormat, 8
            // downloadURI, 9 fontSize, 10 currentP2B, 11 bmP2B, 12 linkReturn, 13 touchDate, 14
            // downloadDate. Reordering that array breaks every read here.
            final Cursor cur = getContentResolver().query(bookUri,
                    executeGetBookInfo, null, null, null);
            if (cur != null && cur.moveToFirst()) {
                fileUri = cur.getString(2); // FileURI

                bookId = cur.getString(3); // bookId

                String bodyFormat = cur.getString(7);
                // bodyFormat decides whether positions are kept as strings (stringPositionFormat
                // true) or as integer page numbers. onPause, syncBookCondition and finishReading
                // all branch on this flag.
                stringPositionFormat = EBook.isSupportedExtension(
                        bodyFormat);
                if (AppConfig.debugLog) {
                    Log.d(tag, "bodyFormat: " + bodyFormat + " "
                            + stringPositionFormat);
                }

                if (stringPositionFormat) {
                    // The "intent.arg.READ_ANEW" extra starts reading from the beginning by
                    // dropping the stored position; the bookmark is still loaded.
                    if (data.getBooleanExtra(
                            "intent.arg.READ_ANEW", false)) {
                        currentPageString = null;
                    } else {
                        currentPageString = cur.getString(4);
                    }
                    bookmarkString = cur.getString(5);
                } else {
                    // A stored negative page, for example -1, is clamped to 0 so the reader opens
                    // on the first page.
                    currentPage = cur.getInt(4); // currentPage
                    if (currentPage < 0) {
                        currentPage = 0;
                    }
                    bookmarkPage = cur.getInt(5); // bookMark

                    // Numeric books also carry string positions in currentP2B and bmP2B. onPause
                    // writes these back only for ".ebipre" files.
                    currentPageString = cur.getString(10); // currentP2B
                    bookmarkString = cur.getString(11); // bmP2B

                    if (data.getBooleanExtra(
                            "intent.arg.READ_ANEW", false)) {
                        // Here READ_ANEW is applied after loading, so both the page number and its
                        // string form are reset while bookmarkPage stays as stored.
                        currentPage = 0;
                        currentPageString = null;
                    }
                }
                readDate = cur.getString(6); // readDate
                // onPause stores 0 for an unread book, so "0" read back here means no read date.
                if ("0".equals(readDate)) {
                    readDate = null;
                }
                bookName = cur.getString(1); // name
                downloadUri = cur.getString(8); // downloadUri
                fontSize = cur.getString(9); // fontSize
                linkReturnPage = cur.getString(12); // linkReturn
                touchDate = cur.getLong(13); // touchDate
                downloadDate = cur.getLong(14); // downloadDate

                if (AppConfig.debugLog) {
                    Log.d(tag, "file_name: " + fileUri + ",page="
                            + currentPage);
                    Log.d(tag, "currentPage=" + currentPage + " PageStr="
                            + currentPageString);
                    Log.d(tag, "bookmarkPage=" + bookmarkPage
                            + " bookmarkString=" + bookmarkString);
                    Log.d(tag, "Complete date=" + readDate + " linkReturn="
                            + linkReturnPage);
                    Log.d(tag, "downloadURI: " + downloadUri);
                }
                cur.close();
            } else {
                if (cur != null) {
                    cur.close();
                }
                // A missing row is treated like a missing file: fileUri stays null and the no-book
                // alert is shown below.
                fileUri = null;
            }

            if (fileUri == null) {
                showNoBookAlert();
            } else {
                // File URIs containing "test", or ".ebix" files while the "test.ebix.fakeid"
                // override is "1", use AppConfig.dataDirectory as the environment key. Every other
                // book uses the registry's environment id.
                if (fileUri.contains("test")
                        || ("1".equals(AppConfig.getOverride(
                            "test.ebix.fakeid")) && fileUri.endsWith(
                                ".ebix"))) {
                    envKey = AppConfig.dataDirectory;
                } else {
                    envKey = BookRegistry.getEnvId(this);
                }
                // Remembers which book is open; forgetCurrentBook removes this same key.
                final SharedPreferences.Editor prefEdit = AppPreferences.getAppPreferences(
                        this).edit();
                prefEdit.putString("current_book_id",
                    getBookId());
                prefEdit.commit();
            }

        } else {
            // Without a book URI there is nothing to display, so the activity closes.
            finish();
        }
    }

    /**
     * 設定に従って、オーバーレイを表示する。
     */
    public void showOverlay() {
        if (overlay != null) {
            // The null check covers calls that arrive before the overlay fragment field is set.
            overlay.setOverlayVisible(true);
        }

        // A negative delay, from a negative "menu_display_time", means no auto-hide. Otherwise the
        // touch time is reset so OverlayRemoveTask measures the full delay from now.
        long delay = getMenuResetDelay();
        if (delay >= 0) {
            lastTouchTime = System.currentTimeMillis();
            hideHandler.postDelayed(hideOverlayTask, delay);
        }

        // Leaving full screen makes the status bar visible while the overlay is shown.
        setFullScreen(false);
    }

    /**
     * Overlay削除前に時間を確認するためのクラス.
     */
    private static class OverlayRemoveTask implements Runnable {
        /**
         * Holds a strong reference to the activity; the task is removed from hideHandler in
         * onPause and in hideOverlay.
         */
        ReaderActivity activity;

        OverlayRemoveTask(final ReaderActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            if (AppConfig.debugLog) {
                Log.v(activity.tag,
                        "OverlayRemoveTask: "
                        + activity.overlay.isMenuShowing());
            }
            // While the overlay menu is open the task stops without reposting, so the overlay
            // stays until another call hides it.
            if (activity.overlay.isMenuShowing()) {
                return;
            }
            long delay = activity.getMenuResetDelay();
            long now = System.currentTimeMillis();
            // Time left until the deadline, measured from the latest touch. Example: delay 5000,
            // last touch 2000 ms ago, so next = 3000 and the task reposts itself for 3000 ms; with
            // next at 500 or below the overlay is hidden now.
            long next = activity.lastTouchTime + delay - now;

            // A negative delay skips the repost and hides the overlay on the first run.
            if (delay >= 0 && next > 500) {
                if (AppConfig.debugLog) {
                    Log.v(activity.tag, "OverlayRemoveTask: new delay: "
                            + next);
                }
                activity.hideHandler.postDelayed(this, next);
            } else {
                if (AppConfig.debugLog) {
                    Log.v(activity.tag, "OverlayRemoveTask: done");
                }

                // hide overlay without auto-forward
                activity.hideOverlay(false);
            }
        }
    }

    /**
     * Get menu reset delay time.
     */
    public long getMenuResetDelay() {
        final SharedPreferences pref = AppPreferences.getAppPreferences(this);
        // The preference holds whole seconds as text and defaults to "5".
        String delay = pref.getString("menu_display_time", "5");

        if (AppConfig.debugLog) {
            Log.d(tag, "getMenuResetTime: delay=" + delay);
        }

        if (delay != null) {
            try {
                int t = Integer.parseInt(delay);

                // Converts seconds to milliseconds: "5" gives 5000, "-1" gives -1000, which turns
                // off auto-hide in showOverlay.
                return (t * 1000);
            } catch (Exception e) {
                if (AppConfig.debugLog) {
                    Log.e(tag, "error parse time", e);
                }
            }
        }
        // A value that cannot be parsed falls back to 0, so the overlay is hidden on the first
        // timer run.
        return 0;
    }

    @SuppressLint("NewApi")
    public int getRealScreenHeight() {
        WindowManager wnd = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display disp = wnd.getDefaultDisplay();
        Point size = new Point();
        disp.getRealSize(size);

        return size.y;
    }

    @SuppressLint("NewApi")
    public int getNavigationBarHeight() {
        WindowManager wnd = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display disp = wnd.getDefaultDisplay();
        Point real = new Point();
        Point screen = new Point();
        disp.getRealSize(real);
        disp.getSize(screen);

        if (AppConfig.verboseReader) {
            Log.v(tag, "getNavigationHeight: real=" + real + " screen="
                    + screen);
        }

        // Real height minus usable height. Example: 1920 real and 1794 usable gives 126; 0 means
        // no on-screen navigation bar, and applyFullScreen then skips the navigation-hiding flags.
        return real.y - screen.y;
    }

    /**
     * 設定に従って、オーバーレイを非表示にする。
     */
    public void hideOverlayFull() {
        // Hides the overlay and enters full screen as well.
        hideOverlay(true);
    }

    /**
     * 設定に従って、オーバーレイを非表示にする。
     */
    public void hideOverlay(Boolean force) {
        if (AppConfig.debugLog) {
            Log.d(tag, "hideOverlay: " + progressShowing);
        }

        // An open progress dialog is closed through the overlay host before the overlay
        // disappears.
        if (progressShowing) {
            overlay.host.hideProgress();
            progressShowing = false;
        }

        // Passing null removes every pending callback and message on hideHandler, including a
        // self-reposted OverlayRemoveTask.
        hideHandler.removeCallbacksAndMessages(null);

        if (overlay != null) {
            overlay.setOverlayVisible(false);
        }

        // Only a forced hide switches back to full screen; a configuration change hides without
        // touching the system UI.
        if (force) {
            setFullScreen(true);
        }
    }

    /**
     * メニュー選択時のページ移動処理。
     *
     * @param item target item
     */
    public abstract void showNavItem(ReaderChapter item);

    /**
     * ページ移動.
     */
    public void gotoPage(int page) {
        // Moves forward; gotoPageWithMode with true is the reverse variant.
        gotoPageWithMode(page, false);
    }

    public abstract void gotoPageWithMode(int page,
                                          boolean reverse);

    /**
     * ページのインデックス値を取得.
     */
    public int getCurrentPageIndex() {
        // Index and page number are the same here; subclasses with another indexing override this.
        return getCurrentPage();
    }

    /**
     * スクロール用オフセット読み込み。
     */
    public int getPageOffset() {
        // Readers that scroll within a page override this; by default there is no offset.
        return 0;
    }

    /**
     * 目次配列の取得.
     *
     * @return ReaderChapter[]
     */
    public abstract ReaderChapter[] getNavItems();

    /**
     * チャプターインデックス.
     */
    public int getChapterIndex() {
        // -1 means no chapter information; the section and volume indexes below use the same
        // convention.
        return -1;
    }

    /**
     * セクションインデックス.
     */
    public int getSectionIndex() {
        return -1;
    }

    /**
     * 巻インデックス.
     */
    public int getVolumeIndex() {
        return -1;
    }

    /**
     * 書名。
     *
     * @return 書名。
     */
    public String getBookName() {
        return bookName;
    }

    /**
     * 現在のページ番号を返す。
     *
     * @return 現在のページ番号
     */
    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * ページ数
     *
     * @return ページ数
     */
    public abstract int getPageCount();

    /**
     * ページ番号の終端値。
     */
    public abstract int getPageIndexLimit();

    public abstract int getFontCount();

    public abstract int getPageHeight();

    public abstract int getPageWidth();

    public abstract int getLayoutMode();

    /**
     * ブックマークのChapterオブジェクトを返す。
     *
     * @return ブックマークのオブジェクト。ブックマークされていない場合はnull.
     */
    public ReaderChapter getBookmarkItem() {
        // -1 is the no-bookmark value set by setBookmark(false), and the method then returns null.
        if (getBookmarkPage() != -1) {
            ReaderChapter bookmarkChapter = new ReaderChapter(
                getString(R.string.bookmark), getBookmarkPage());
            return bookmarkChapter;
        } else {
            return null;
        }
    }

    /**
     * ブックマークページを返す。
     *
     * @return ブックマークページ
     */
    public int getBookmarkPage() {
        return bookmarkPage;
    }

    /**
     * リンクのChapterオブジェクトを返す。
     *
     * @return リンクのオブジェクト。リンクがない場合はnull.
     */
    public ReaderChapter getLinkReturnItem() {
        ReaderChapter linkReturnChapter = null;
        // The return target is the last entry of linkReturnHistory, not the linkReturnPage string
        // that is loaded and saved.
        if (getLinkReturnPage() == -1) {
            linkReturnChapter = null;
        } else {
            linkReturnChapter = new ReaderChapter(
                getString(R.string.link_return), getLinkReturnPage());
            // Link return items are flagged as downloaded, unlike bookmark items.
            linkReturnChapter.downloaded = true;
        }
        return linkReturnChapter;
    }

    /**
     * リンク位置のページを返す。
     *
     * @return リンク戻りページ。ない場合は-1.
     */
    public int getLinkReturnPage() {
        if (linkReturnHistory == null || linkReturnHistory.isEmpty()) {
            // An empty or null history gives -1, which getLinkReturnItem treats as no link.
            return -1;
        } else {
            return (linkReturnHistory
                    .get(linkReturnHistory.size() - 1)).intValue();
        }
    }

    /**
     * 既読かどうか返す。
     *
     * @return 既読の場合は既読日付。
     */
    public String getReadDate() {
        return readDate;
    }

    /**
     * タップエリア表示。
     */
    public void setPageTapAreas(int tapMode) {
    }

    /**
     * 書籍を復号できる環境キーを確認する。
     *
     * @return 0:確認不要または復号可能, 1:ダウンロードキー適用, 2:復号不可, 3:別のキーで復号可能, -1:該当キーなし
     */
    public int checkEnvironment(final EBook book, final String xsrcPath) {
        // Returns 0 without any decoding check when environment checks are off, the file is still
        // a ".part" download, or it lies under "/assets/preinstall/".
        if (!DefaultFlags.envCheckEnabled) {
            return 0; // do nothing
        } else if (xsrcPath.endsWith(".part")) {
            return 0; // not available
        } else if (xsrcPath.contains("/assets/preinstall/")) {
            return 0;
        }

        // The current envKey is tried first; if it decodes, nothing else is done.
        boolean isDecodable = book.isDecodable(envKey);
        int checkDecodeCode = book.nvCheckDecode;

        if (AppConfig.debugLog) {
            Log.d(tag, "checkEnvironment: isDecodable=" + isDecodable + " " + checkDecodeCode);
        }

        if (isDecodable) {
            // OK
            return 0;
        }

        // A non-zero nvCheckDecode after a failed decode returns 2 at once, with no server or
        // older-key attempts.
        if (checkDecodeCode != 0) {
            return 2; // invalid
        }

        // The server is asked only when a network is available; any exception falls through to the
        // local key search.
        if (TrunkHttpClient.isNetworkConnected(this)) {
            try {
                // getRegisterBookStatus
                ApiClient client = new ApiClient(this);
                int bcStat = client.fetchCount(bookId, "XX");
                if (AppConfig.debugLog) {
                    Log.d(tag, "checkEnvironment: getRegistBookConfirm="
                            + bcStat);
                }
                // Status 1 means the book is registered on the server, so a download key is
                // requested and appended to the file.
                switch (bcStat) {
                    case 1: {
                        // REGIST_BOOKが登録済みの場合
                        // [getDownloadKey]
                        String downloadKey = client.verifyReceipt(bookId,
                                "XX");

                        if (AppConfig.debugLog) {
                            Log.d(tag, "getDownloadKey: " + (downloadKey != null));
                        }

                        if (downloadKey != null && xsrcPath != null) {
                            // The last argument is true only when the path contains ".ebipre".
                            // Returning 1 tells the caller that the file has changed.
                            DownloadService.appendKeyBytes(
                                xsrcPath,
                                downloadKey,
                                xsrcPath.contains(".ebipre"));
                            return 1;
                        }
                        break;
                    }
                    // Any status other than 1 is handled like 0 and falls through to the key
                    // history.
                    default:
                    case 0:
                        if (AppConfig.debugLog) {
                            Log.d(tag, "NO registBook");
                        }
                        break;
                }
            } catch (Exception e) {
                if (AppConfig.debugLog) {
                    e.printStackTrace();
                }
            }
        }

        // The first history key that decodes the book becomes envKey and 3 is returned, so later
        // opens use that key.
        String[] histIds = EnvID2.getHistoryIds(this);
        if (histIds != null) {
            for (String key : histIds) {
                if (book.isDecodable(key)) {
                    if (AppConfig.debugLog) {
                        Log.d(tag, "readable key found");
                    }
                    envKey = key;
                    return 3;
                }
            }
        } else {
            // EnvID
            if (AppConfig.debugLog) {
                Log.d(tag, "check old EnvID");
            }

            // The older device-derived id is tried only when no key history exists; with a history
            // that fails, the method returns -1 without trying it.
            final DeviceIdentifier devId = new DeviceIdentifier(this);
            String uuid = devId.getDeviceId();
            // A device id that is not a hex string is replaced by null before the id is built.
            if (!DeviceIdentifier.isHexString(uuid)) {
                uuid = null;
            }
            String macAddr = devId.getWifiMac();
            String versionName = Support.getPackageVersion(this);

            EnvID ei = new EnvID(uuid, macAddr, versionName);

            String ologEnvID = ei.getId();
            if (book.isDecodable(ologEnvID)) {
                if (AppConfig.debugLog) {
                    Log.d(tag, "readable old key found");
                }
                envKey = ologEnvID;
                return 3;
            }
        }
        // No server key and no stored key decodes the book.
        return -1;
    }

    /**
     * Same return codes as checkEnvironment, but for ".ebipre" files: there is no decodability
     * pre-check and no ".part" rule. The network check uses this activity while ApiClient uses
     * ctx.
     */
    public int checkPreEnvironment(final Context ctx,
                                   final String xsrcPath) {
        if (!DefaultFlags.envCheckEnabled) {
            return 0; // do nothing
        } else if (AppConfig.debugLog) {
            Log.d(tag, "checkPreEnvironment");
        }

        if (xsrcPath.contains("/assets/preinstall/")) {
            return 0;
        }

        if (TrunkHttpClient.isNetworkConnected(this)) {
            try {
                // getRegisterBookStatus
                ApiClient client = new ApiClient(ctx);
                int bcStat = client.fetchCount(bookId, "XX");
                if (AppConfig.debugLog) {
                    Log.d(tag, "checkEnvironment: getRegistBookConfirm="
                            + bcStat);
                }
                switch (bcStat) {
                    case 1: {
                        // REGIST_BOOKが登録済みの場合
                        // [getDownloadKey]
                        String downloadKey = client.verifyReceipt(bookId,
                            "XX");

                        if (AppConfig.debugLog) {
                            Log.d(tag, "getDownloadKey: " + (downloadKey != null));
                        }

                        if (downloadKey != null && xsrcPath != null) {
                            // The key is always appended in ".ebipre" mode here.
                            DownloadService.appendKeyBytes(xsrcPath,
                                downloadKey, true);
                            return 1;
                        }
                        break;
                    }
                    default:
                    case 0:
                        if (AppConfig.debugLog) {
                            Log.d(tag, "NO registBook");
                        }
                        break;
                }
            } catch (Exception e) {
                if (AppConfig.debugLog) {
                    e.printStackTrace();
                }
            }
        }
        String[] histIds = EnvID2.getHistoryIds(ctx);
        if (histIds != null) {
            for (String key : histIds) {
                try {
                    // A key counts as valid if an EbiPre can be opened with it; the instance is
                    // closed at once and only the key is kept.
                    new EbiPre(ctx, xsrcPath, key, AppConfig.debugLog,
                            AppConfig.traceEnabled).close();
                    envKey = key;
                    if (AppConfig.debugLog) {
                        Log.d(tag, "ebipre replace key found");
                    }
                    return 3;
                } catch (EBookException ee) {
                    // try the next key
                    continue;
                } catch (Exception e) {
                    // try the next key
                    continue;
                }
            }
        }

        // No older-device fallback exists here; -1 means no stored key opens the file.
        return -1;
    }

    /**
     * Empty notification hooks; subclasses override the ones they need.
     */
    public void onPageChanged(int pageno) {

    }

    public void onFontChanged(int fontIndex) {

    }

    public void onBookmarkSet(int mode) {

    }

    public void onSyncChanged(int mode) {

    }

    public void onPageLayoutChanged(int mode) {

    }

    public void onVolumeKeyChanged(boolean enabled) {

    }

    public void onFullScreenChanged(boolean enabled) {

    }

    /**
     * このブックに対するレコードが残っている場合はtrue.
     */
    public boolean hasBookRecord() {
        boolean exists = false;

        // Runs the same projection as onCreate; true means the row still exists, with at least one
        // result.
        final Cursor cursor = getContentResolver().query(bookUri,
                executeGetBookInfo, null, null, null);
        if (cursor != null) {
            exists = cursor.getCount() >= 1;
            cursor.close();
        }

        return exists;
    }

    public int getInitialPage() {
        // -1 means no explicit starting page; subclasses can override.
        return -1;
    }

    /**
     * データ削除。
     */
    public void forgetCurrentBook() {
        final SharedPreferences.Editor prefEdit = AppPreferences.getAppPreferences(this).edit();
        // Clears the open-book marker written in onCreate before closing the activity.
        prefEdit.remove("current_book_id");
        prefEdit.commit();

        finish();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation and similar changes hide the overlay without forcing full screen.
        hideOverlay(false);
    }

    /**
     * Show Progress Dialog if not displayed
     */
    public void showProgress() {
        if (AppConfig.debugLog) {
            Log.d(tag, "showProgress");
        }

        // The dialog is only created between onResume and onPause, and only when none exists, so
        // repeated calls show a single dialog.
        if (resumeComplete) {
            if (progressDialog == null) {
                int theme = android.R.style.Theme_Translucent_NoTitleBar;

                progressDialog = new Dialog(this, theme);
                progressDialog.setContentView(R.layout.progress_dialog);
                progressDialog.setOnDismissListener(progressDismissListener);
                progressDialog.show();

                progressShowing = true;
            }
        }
    }

    /**
     * Hide Progress Dialog if displayed
     */
    public void hideProgress() {
        if (AppConfig.debugLog) {
            Log.d(tag, "hideProgress");
        }

        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            if (AppConfig.debugLog) {
                e.printStackTrace();
            }
        } finally {
            // The reference is dropped even if dismiss throws, so the next showProgress can create
            // a new dialog.
            progressDialog = null;
        }

        progressShowing = false;
    }

    /**
     * Listener attached to each progress dialog created in showProgress.
     */
    public DialogInterface.OnDismissListener progressDismissListener =
            new OverlayDismissListener(this);

    /**
     * Non-null only while a dialog created by showProgress has not been hidden.
     */
    Dialog progressDialog = null;

    /**
     * Set by setAutoForward and cleared by stopAutoForward; the back key and stopForwardAndEnd
     * clear it before showing the end page.
     */
    public boolean autoForwarding = false;

    /**
     * Checked by hideOverlay and showEndPage to close the progress dialog through the overlay
     * host.
     */
    public boolean progressShowing = false;

    /**
     * no-book alertを表示する.
     */
    public final void showNoBookAlert() {
        if (AppConfig.debugLog) {
            Log.d(tag, "noBookFound: " + noBookAlerted);
        }

        // The alert is shown at most once per activity instance, even if no-book is detected
        // repeatedly.
        if (!noBookAlerted) {
            AlertDialogs.showAlertWithCallback(this,
                R.drawable.ic_alert_warning,
                R.string.bookview_abort_title,
                R.string.bookview_abort_reboot,
                new ReaderStateListener(this));
            noBookAlerted = true;
        }
    }

    /**
     * 最終ページが表示中の場合はtrue.
     */
    public final boolean isEndPageShowing() {
        // Matches the tag used by showEndPage when it replaces R.id.entire_page.
        Fragment fragment = getFragmentManager().findFragmentByTag("entire_page");
        return fragment != null && fragment instanceof ReaderEndPage;
    }

    /**
     * 最終ページを表示する。
     */
    public final void showEndPage() {
        // The progress dialog and any pending overlay hide are cleared so neither appears over the
        // end page.
        if (progressShowing) {
            overlay.host.hideProgress();
            progressShowing = false;
        }
        hideHandler.removeCallbacksAndMessages(null);
        ReaderEndPage endPage = new ReaderEndPage();
        // Uses commitAllowingStateLoss because this may run after the state is saved, for example
        // from a delayed auto-forward.
        getFragmentManager().beginTransaction()
                .replace(R.id.entire_page, endPage, "entire_page")
                .commitAllowingStateLoss();
        // With forceEnabled true, applyFullScreen leaves the system UI flags as they are.
        applyFullScreen(false, true);
        // Disables the overlay while the end page is up.
        overlay.enabled = false;
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // Only BACK key-down is intercepted and always consumed: the first press shows the end
        // page, and a press while it is shown calls finishReading.
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (isEndPageShowing()) {
                if (AppConfig.debugLog) {
                    Log.d(tag, "dispatchKeyEvent: BACK key @ ReaderEndPage");
                }
                finishReading();
            } else {
                stopAutoForward();
                showEndPage();
            }
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        if (AppConfig.touchDebugLog) {
            Log.d(tag, "dispatchTouchEvent:");
        }
        // Every touch refreshes lastTouchTime, which OverlayRemoveTask reads to extend the overlay
        // timeout.
        lastTouchTime = System.currentTimeMillis();
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        if (AppConfig.verboseReader) {
            Log.d(tag, "onKeyUp: " + keyCode);
        }
        // The hardware menu key toggles the overlay instead of opening an options menu.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleOverlay();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * オーバーレイトグル。
     */
    public void toggleOverlay() {
        if (AppConfig.verboseReader) {
            Log.d(tag, "toggleOverlay");
        }

        // Showing restarts the auto-hide timer; hiding also re-enters full screen.
        if (overlay.isVisible()) {
            hideOverlayFull();
        } else {
            showOverlay();
        }
    }

    public boolean isSwipeEnabled() {
        return false;
    }

    public boolean isPageTurnEnabled() {
        return true;
    }

    public boolean isTapEnabled() {
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops showProgress from creating dialogs until onResume completes.
        resumeComplete = false;
        // Cancels the pending auto-hide so it cannot run while paused.
        hideHandler.removeCallbacks(hideOverlayTask);
        progressShowing = true;

        // The position is written back on every pause; exceptions are logged only, so a failed
        // update leaves the stored row unchanged.
        if (bookUri != null) {
            try {
                // アプリ終了時にDBを更新.
                ContentValues values = new ContentValues();

                // save current_page
                if (stringPositionFormat) {
                    // String-format books store their positions in the same currentPage and
                    // bookMark columns as text.
                    values.put("currentPage", currentPageString);
                    values.put("bookMark", bookmarkString);
                } else {
                    values.put("currentPage", Integer.valueOf(currentPage));
                    values.put("bookMark", Integer.valueOf(bookmarkPage));
                    // Numeric books write string positions only for ".ebipre" files, and
                    // currentP2B only when it is known.
                    if (fileUri.endsWith(".ebipre")) {
                        if (currentPageString != null) {
                            values.put("currentP2B", currentPageString);
                        }
                        values.put("bmP2B", bookmarkString);
                    }
                }

                values.put("linkReturn", linkReturnPage);

                // If not completed, insert 0
                if (readDate == null) {
                    // 0 marks an unread book; onCreate turns the stored "0" back into null.
                    values.put("readDate", Integer.valueOf(0));
                } else {
                    values.put("readDate", readDate);
                }

                // An empty or null font size keeps the stored value.
                if (fontSize != null && fontSize.length() > 0) {
                    values.put("fontSize", fontSize);
                }

                // After finishReading marks the book finished, the position columns are written as
                // null, overriding the values put above.
                if (bookFinished) {
                    values.putNull("currentPage");
                    values.putNull("currentP2B");
                }

                // The new touch time is also the timestamp that syncBookCondition sends to the
                // server.
                touchDate = (new Date()).getTime();
                values.put("touchDate", Long.valueOf(touchDate));
                getContentResolver().update(bookUri, values, null, null);
            } catch (Exception e) {
                if (AppConfig.debugLog) {
                    Log.e(tag, "error update db", e);
                }
            }
        }
    }

    /**
     * Column order is part of the contract: onCreate reads these by index, for example index 4 is
     * currentPage and 14 is downloadDate.
     */
    private static final String[] executeGetBookInfo = new String[]{
            "_id", "bookName", "fileURI", "bookId", "currentPage",
            "bookMark", "readDate", "bodyFormat", "downloadURI",
            "fontSize", "currentP2B", "bmP2B", "linkReturn",
            "touchDate", "downloadDate"
    };

    @Override
    protected void onResume() {
        super.onResume();

        // Rotation lock is reapplied from the "rotate_lock" preference on every resume.
        DeviceFunction.applyRotationLock(this);

        final SharedPreferences prefs = AppPreferences.getAppPreferences(this);

        // Keeps the screen on while reading unless "viewer_wakelock" is false.
        if (prefs.getBoolean("viewer_wakelock", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        volumeKeyEnabled = prefs.getBoolean(
            "volume_key", true);
        progressShowing = false;
        syncConditionEnabled = prefs.getBoolean(
            "sync_condition", true);

        // Tablets default to tap areas and phones to flick; "flick" gives pageTapMode 1 and any
        // other value gives 0.
        String defaultArea = Support.isTablet(this) ? "tap" : "flick";
        String tapAreas = prefs.getString(
                "tap_area", defaultArea);
        if ("flick".equals(tapAreas)) {
            pageTapMode = 1;
        } else {
            pageTapMode = 0;
        }

        if (AppConfig.debugLog) {
            Log.d(tag, "mEnableVolumeKey=" + volumeKeyEnabled
                    + " isSyncCondition=" + syncConditionEnabled
                    + " pageTapMode=" + pageTapMode);
        }

        // 最終ページ以外ではオーバーレイを隠す
        if (!isEndPageShowing()) {
            // The overlay is hidden on resume except on the end page, where it stays as it was.
            hideOverlayFull();
        }

        // FLAG_SECURE keeps the window out of screenshots and non-secure displays when enabled.
        if (DefaultFlags.secureScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        if (AppConfig.debugLog) {
            Log.d(tag, "window flags=0x" + Integer.toHexString(
                getWindow().getAttributes().flags));
        }

        // Set last so showProgress only works once resume handling is complete.
        resumeComplete = true;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Sends the saved position once the activity is no longer visible, after onPause has
        // updated the row and touchDate.
        uploadBookCondition();
    }

    /**
     * サーバーから読書状態を取得して反映する。
     */
    public void syncBookCondition() {
        if (AppConfig.debugLog) {
            Log.d(tag, "getBookCondition START");
        }

        boolean canSyncBookmarks = syncConditionEnabled;

        // Book ids with this prefix are never synced, whatever the preference says.
        if (getBookId().startsWith(
                "JPN-PHB-")) {
            canSyncBookmarks = false;
        }

        if (canSyncBookmarks == false) {
            return;
        }

        try {
            if (TrunkHttpClient.isNetworkConnected(this) == false) {
                if (AppConfig.debugLog) {
                    Log.d(tag, "getBookCondition: no network connection!");
                }
                return;
            }
            String timeStamp = null;

            // Without a touch time the timestamp stays null; otherwise it is formatted as
            // "yyyy/MM/dd HH:mm:ss".
            if (touchDate > 0) {
                SimpleDateFormat df = new SimpleDateFormat(
                    "yyyy/MM/dd HH:mm:ss", Locale.US);
                if (!"indonesia"
                        .equalsIgnoreCase("original")) {
                    df.setTimeZone(TimeZone.getTimeZone("UTC"));
                }

                timeStamp = df.format(new Date(touchDate));
            }

            ApiClient client = new ApiClient(this);
            // The response map gives "count" plus XML strings under "node1" to "node6"; only node1
            // (read info), node2 (bookmark) and node5 (read end) are parsed into values.
            Map userInfo = client.getCondition(getBookId(), null, timeStamp);
            ContentValues values = new ContentValues();
            if (userInfo != null) {
                String countStr = (String) userInfo.get("count");
                // A missing count is treated as 0, so no node is parsed and the fields below stay
                // unchanged.
                int count = countStr != null ? Integer.parseInt(countStr) : 0;
                if (count > 0) {
                    for (int n = 1; n <= 6; n++) {
                        String tag = "node" + n;
                        String xml = (String) userInfo.get(tag);
                        if (xml != null && xml.length() > 0) {
                            if (n == 1) {
                                BookConditionXml.parseReadInfo(xml, values);
                            }
                            if (n == 2) {
                                BookConditionXml.parseBookmark(xml, values);
                            }
                            if (n == 5) {
                                BookConditionXml.parseReadEnd(xml, values);
                            }
                        }
                    }
                }
            }

            // 最初から読む場合は現在位置を上書きしない。
            boolean skipped = getIntent().getBooleanExtra(
                    "intent.arg.READ_ANEW", false);

            if (stringPositionFormat) {
                if (!skipped && values.containsKey("currentPage")) {
                    currentPageString = values.getAsString("currentPage");
                }
                if (values.containsKey("bookMark")) {
                    bookmarkString = values.getAsString("bookMark");
                }
            } else {
                if (!skipped) {
                    if (values.containsKey("currentPage")) {
                        currentPage = values.getAsInteger("currentPage");
                    }
                    if (values.containsKey("currentP2B")) {
                        currentPageString = values.getAsString("currentP2B");
                    }
                }
                if (values.containsKey("bookMark")) {
                    bookmarkPage = values.getAsInteger("bookMark");
                }
                if (values.containsKey("bmP2B")) {
                    bookmarkString = values.getAsString("bmP2B");
                }

                // A negative page from the server is clamped to 0, as in onCreate.
                if (currentPage < 0) {
                    currentPage = 0;
                }
            }
        } catch (Exception e) {
            // Parse or network errors are logged only; fields updated before the failure keep
            // their new values.
            if (AppConfig.debugLog) {
                e.printStackTrace();
            }
        }
    }

    public String getBookId() {
        return bookId;
    }

    public void finishReading() {
        // The end test differs by format. For numeric books with 100 pages, index 99 counts as
        // finished; string-format books need currentPage at least equal to the page count.
        if ((stringPositionFormat && getCurrentPage() >= getPageCount()) ||
                (!stringPositionFormat && getCurrentPage() >= getPageCount() - 1)) {
            try {
                // 読了時は現在位置をクリアする.
                ContentValues values = new ContentValues();
                values.putNull("currentPage");
                values.putNull("currentP2B");
                getContentResolver().update(bookUri, values, null, null);
            } catch (final Exception e) {
                if (AppConfig.debugLog) {
                    e.printStackTrace();
                }
            }
            // Makes the following onPause write null positions too, since onPause also puts
            // currentPage and so must override it again.
            bookFinished = true;
        }
        finish();
    }

    /**
     * 位置情報をUPLOAD.
     */
    public void uploadBookCondition() {
        // Uploads only with a known book id, without the excluded prefix, and with sync enabled.
        if (getBookId() != null && !getBookId().startsWith(
                "JPN-PHB-")
                && syncConditionEnabled) {
            // Books with no download date are not uploaded.
            if (downloadDate > 0) {
                new UploadConditionTask(this).execute(bookId);
            } else {
                if (AppConfig.debugLog) {
                    Log.d(tag, "skip update condition");
                }
            }
        }
    }

    public void setReadLocked(boolean locked) {
        // Only the flag is stored; isReadLocked reports it back.
        readLocked = locked;
    }

    /**
     * 回転ロックを設定する。
     *
     * @param value trueの場合はロックする。
     */
    public void setRotationLock(boolean value) {
        SharedPreferences.Editor prefEdit = AppPreferences.getAppPreferences(this).edit();
        // The preference is saved first because applyRotationLock reads it.
        prefEdit.putBoolean("rotate_lock", value);
        prefEdit.commit();

        DeviceFunction.applyRotationLock(this);
    }

    public boolean isRotationLocked() {
        final SharedPreferences prefs = AppPreferences
                .getAppPreferences(this);
        // Reads the same "rotate_lock" preference, defaulting to unlocked.
        return prefs.getBoolean("rotate_lock", false);
    }

    /**
     * ロック中の場合はtrue.
     *
     * @return lock status
     */
    public boolean isReadLocked() {
        return readLocked;
    }

    /**
     * EPUB言語を返す。
     *
     * @return language
     */
    public abstract String getBookLanguage();

    /**
     * オートフォワード停止。
     */
    public void stopAutoForward() {
        if (AppConfig.debugLog) {
            Log.d(tag, "stopAutoForward");
        }

        autoForwarding = false;
    }

    /**
     * オートフォワード設定。
     */
    public void setAutoForward(boolean enabled) {
        if (AppConfig.debugLog) {
            Log.d(tag, "setAutoForward: " + enabled);
        }

        autoForwarding = enabled;
        // Redraws the overlay's page display only if the overlay is visible.
        refreshOverlay();
    }

    /**
     * 現在オートフォワード中の場合はtrue.
     */
    public boolean isAutoForwarding() {
        return autoForwarding;
    }

    /**
     * オートフォワード時間。
     */
    public int getAutoForwardDelay() {
        final SharedPreferences pref = AppPreferences.getAppPreferences(this);

        // The preference value is returned without scaling, unlike the millisecond conversion in
        // getMenuResetDelay.
        String delay = pref.getString("auto_forward_time", "5");

        if (AppConfig.debugLog) {
            Log.d(tag, "Auto Forward: " + delay);
        }

        if (delay != null) {
            try {
                int t = Integer.parseInt(delay);

                // -1, a missing value or an unparsable value all give the default 5.
                if (t != -1) {
                    return t;
                }
            } catch (Exception e) {
                if (AppConfig.debugLog) {
                    e.printStackTrace();
                }
            }
        }
        return 5;
    }

    public String getBookSubtitle() {
        return null;
    }

    /**
     * 既読マーク設定。
     */
    public void setReadMark(boolean markReadDate) {
        if (AppConfig.debugLog) {
            Log.d(tag, "setReadMark: " + markReadDate);
        }

        if (markReadDate) {
            // The read date is today's date as "yyyy/MM/dd"; onPause stores it, or 0 when it is
            // cleared.
            SimpleDateFormat df = new SimpleDateFormat(
                "yyyy/MM/dd", Locale.US);
            if (!"indonesia".equalsIgnoreCase("original")) {
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
            }

            readDate = df.format(new Date());
        } else {
            readDate = null;
        }
    }

    /**
     * スキップ設定。
     */
    public void setBookmark(boolean bookmark) {
        if (AppConfig.debugLog) {
            Log.d(tag, "setBookMark: " + bookmark);
        }
        if (bookmark) {
            // The last page is never bookmarked. Example: with 10 pages, page 9 leaves the
            // previous bookmark unchanged.
            if (getCurrentPage() < getPageCount() - 1) {
                bookmarkPage = getCurrentPage();
            } else {
                if (AppConfig.debugLog) {
                    Log.d(tag, "Skip bookmark on last page: " + getCurrentPage()
                            + " " + getPageCount());
                }
            }
        } else {
            // -1 clears the bookmark and makes getBookmarkItem return null.
            bookmarkPage = -1;
        }

        refreshOverlay();
    }

    public void setFullScreen(Boolean force) {
        // Normal path that actually changes the system UI flags.
        applyFullScreen(force, false);
    }

    /**
     * フルスクリーンモードフラグを設定する。
     *
     * @param force trueの場合はフルスクリーンにする。falseの場合はステータスバーを表示する。
     * @param forceEnabled trueの場合はフラグを変更しない。
     */
    public void applyFullScreen(Boolean force, Boolean forceEnabled) {
        // Base flags let the layout extend under the status bar while keeping it visible.
        int systemFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        final SharedPreferences prefs = AppPreferences
                .getAppPreferences(this);
        // The "hide_status_bar" preference, default true, decides whether full screen hides
        // anything at all.
        statusBarHidden = prefs.getBoolean(
                "hide_status_bar", true);

        if (AppConfig.debugLog) {
            Log.d(tag, "hideStatusBar: " + statusBarHidden + " onFullScreen: "
                + force + " onForceActionBar: " + forceEnabled);
        }

        // With forceEnabled true this branch is entered and then skipped inside, so no flags
        // change on any API level.
        if (forceEnabled || Build.VERSION.SDK_INT >= 16) {
            if (!forceEnabled) {
                int navHeight = getNavigationBarHeight();
                if (statusBarHidden) {
                    if (force) {
                        // Forced full screen hides the status bar; on API 19 or later with a
                        // navigation bar, sticky immersive mode hides that too.
                        systemFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN;
                        if (navHeight > 0 && Support.getSdkVersion() >= 19) {
                            systemFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                        }
                    } else if (navHeight > 0 && Support.getSdkVersion() >= 19) {
                        // When not forced, and on API 19 or later with a navigation bar, content
                        // is laid out behind both bars while they stay visible.
                        systemFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                    }
                } else {
                    // With the status bar preference off, all flags are cleared and system bars
                    // show normally.
                    systemFlags = 0;
                }

                if (!statusBarHidden) {
                    // The overlay's action bar and menu offsets are reset since no bar is hidden.
                    overlay.setActionBarTopMargin(0);
                    overlay.changeMenuPosition(0, 0);
                }

                final View rootView = getWindow().getDecorView();
                rootView.setSystemUiVisibility(systemFlags);
                // A fresh listener is installed on every call so system UI visibility changes are
                // reported back to this activity.
                rootView.setOnSystemUiVisibilityChangeListener(
                    new SystemUiVisibilityListener(this));
            }
        } else {
            // Before API 16 the status bar is controlled through window flags instead of system UI
            // visibility.
            int windowFlags = WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

            if (statusBarHidden) {
                // ステータスバー非表示
                getWindow().addFlags(windowFlags);
            } else {
                // ステータスバー表示
                getWindow().clearFlags(windowFlags);
            }

            ActionBarHelper actLayout = new ActionBarHelper();
            // On old API levels the action bar is hidden, and the overlay's top margin equals the
            // status bar height only when that bar is hidden.
            actLayout.hideActionBar(this, getActionBar());

            if (overlay != null) {
                if (statusBarHidden) {
                    overlay.setActionBarTopMargin(actLayout.getStatusBarHeight(
                            this));
                } else {
                    overlay.setActionBarTopMargin(0);
                }
            }
        }
    }

    /**
     * 設定が変更された場合に更新。
     */
    public void refreshOverlay() {
        // Updates are skipped while the overlay is hidden; showing it later presents the current
        // state.
        if (overlay != null && overlay.isVisible()) {
            overlay.updatePageDisplay();
        }
    }

    /**
     * オートフォワードを止めて最終ページを表示する。
     */
    public void stopForwardAndEnd() {
        // Auto-forward is stopped first so no further page turns occur behind the end page.
        stopAutoForward();
        showEndPage();
    }

    /**
     * Set only by finishReading when the last page was reached; onPause then writes null
     * positions.
     */
    private boolean bookFinished = false;
}
