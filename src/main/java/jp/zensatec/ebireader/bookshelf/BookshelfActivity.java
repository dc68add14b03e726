/*
 * Runs the main bookshelf screen. A folder list sits in a navigation drawer, the chosen folder's
 * book list sits in a content frame, and a download status bar is driven by a bound background
 * download service. Incoming intents carry upload, download or read extras or a data URI, and
 * handleIntent routes each one. Action URIs are parsed by runEbdlAction into download, folder,
 * sync or reader commands. Database, sync and download work runs through LoaderManager loaders
 * keyed by the integer IDs declared here, so restarting an ID replaces any earlier request with
 * that ID. The service callback and the local broadcast receiver are attached in onResume and
 * detached in onPause.
 */
package jp.zensatec.ebireader.bookshelf;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import id.brivavel.ebireader.R;
import jp.zensatec.ebireader.ActivityBase;
import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.DefaultFlags;
import jp.zensatec.ebireader.cloud.UploadBooksManager;
import jp.zensatec.ebireader.db.EBookSettingsDao;
import jp.zensatec.ebireader.db.EBookSettingsRecord;
import jp.zensatec.ebireader.dialog.AlertDialogs;
import jp.zensatec.ebireader.dialog.BooleanCallback;
import jp.zensatec.ebireader.dialog.ShopSelectDialog;
import jp.zensatec.ebireader.download.EBIDownloadHB;
import jp.zensatec.ebireader.net.ShopLauncher;
import jp.zensatec.ebireader.net.Support;
import jp.zensatec.ebireader.prefs.AppPreferences;
import jp.zensatec.ebireader.prefs.InfoActivity;
import jp.zensatec.ebireader.prefs.PrefsMainActivity;

public class BookshelfActivity extends ActivityBase implements 
    View.OnClickListener, BookListCallbacks {

    private static final String TAG = "BookshelfActivity";
    /**
     * Decided once in onCreate: true only when Support.isTablet reports a tablet and the SDK level
     * is at least 11.
     */
    boolean useFolderDrawer = false;
    private DrawerLayout drawerLayout;
    private android.support.v4.app.ActionBarDrawerToggle drawerToggle;
    /**
     * Folder list placed in the navigation drawer by onCreate. refreshAll and refreshContent
     * reload it, and closing the expanded editor resets its editMode.
     */
    FolderListFragment navigationFragment = null;
    /**
     * Non-null only while expandFolderView(true) has placed an editing folder list over the whole
     * view. While it is set, the search item is disabled and back presses go to it first.
     */
    private FolderListFragment expandedFragment = null;
    /**
     * Book list of the folder currently shown, replaced on every showFolder call. Search text, the
     * refresh spinner and the default folder for requestBookList all go to it.
     */
    BookListFragment folderListFragment = null;
    /**
     * Non-cancelable spinner built in onCreate and dismissed in every onPause.
     */
    ProgressDialog prepareProgress;
    public String appName;
    /**
     * Read in onResume: only when this is true and mainLoader exists is the main loader told its
     * content changed.
     */
    boolean needsRefresh = false;
    boolean mainListDirty = false;
    /**
     * Current search text, kept so that a rebuilt options menu puts it back into the SearchView.
     */
    private String queryString;
    private SearchView.OnQueryTextListener searchListener = new SearchQueryListener(this);
    Dialog guidanceDialog;
    ViewFlipper guidanceFlipper;
    /**
     * Index of the guidance page on display. onConfigurationChanged saves it so showGuidance can
     * rebuild the dialog on the same page.
     */
    int guidancePage = 0;
    CheckBox noMoreCheck;
    /**
     * Checkbox state carried across a rebuild of the guidance dialog; it starts checked.
     */
    boolean noMoreChecked = true;
    /**
     * Number of pages in the guidance flipper, used to detect the last page.
     */
    int guidanceCount = 0;
    /**
     * Thread started by handleIntent for a data URI whose scheme has the expected prefix.
     */
    BookDownloadThread deepLinkTask;
    
    /**
     * Registered for the local "ebireader_bookshelf" broadcast in onResume and unregistered in
     * onPause.
     */
    private BroadcastReceiver downloadReceiver = new ReloadReceiver(this);
    
    /**
     * Guards against stacking info dialogs: showBookInfo returns early while this is set, and
     * onInfoDismissed clears it.
     */
    DialogFragment infoDialog = null;
    /**
     * showAccountDialog builds a new dialog only while this is null.
     */
    AlertDialog accountDialog = null;
    /**
     * Set by startUpload from UploadBooksManager.getInstance. onResume forwards to it and
     * onDestroy detaches this activity from it.
     */
    private UploadBooksManager uploadManager = null;
    
    /**
     * Loader behind BOOK_SYNC. refreshLists asks it to reload and onPause cancels its background
     * load.
     */
    CloudSyncLoader bookLoader = null;
    private CloudSyncLoaderCallbacks bookLoaderCallbacks = new CloudSyncLoaderCallbacks(this);
    private FolderSyncLoaderCallbacks folderSyncCallbacks = new FolderSyncLoaderCallbacks(this);
    
    View downloadBar;
    TextView downloadTitle;
    TextView downloadMsg;
    View pauseButton;
    View resumeButton;
    View cancelAllButton;
    
    ProgressBar downloadProgress = null;
    TextView downloadSize = null;
    /**
     * Main loader that refreshAll, refreshContent and onResume (when needsRefresh is set) notify
     * of content changes.
     */
    public Loader mainLoader = null;
    boolean folderReady;
    
    private DownloadStatusCallbacks startupLoaderCallbacks = new DownloadStatusCallbacks(this);
    private DownloadOperationCallbacks downloadLoaderCallbacks = new DownloadOperationCallbacks(this);
    
    /**
     * Stays null until the service connection delivers the binder, so every call on it is
     * null-checked. Its calls can throw RemoteException, which is caught and only logged.
     */
    EBIDownloadHB downloadService = null;
    
    private DownloadServiceConnection downloadConnection = null;
    
    DownloadEventListener downloadListener = null;
    
    /**
     * Set true by startDownload, and refreshed from the service's isRunning in onResume.
     */
    boolean downloadRunning = false;
    
    Dialog alertDialog = null;
    
    ShopSelectDialog shopHelper;
    
    /**
     * uiHandler and refreshHandler have all pending messages dropped in onPause.
     */
    Handler uiHandler = new DownloadProgressHandler(this);
    Handler refreshHandler = new NetworkErrorHandler(this);
    Handler folderHandler = new DownloadResultHandler(this);
            
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The service is bound first. Binding is asynchronous, so downloadService stays null until
        // the connection callback runs.
        super.onCreate(savedInstanceState);
        bindDownloadService();

        // Any SDK level below 11 turns the folder drawer off even on a tablet.
        useFolderDrawer = Support.isTablet(this);
        if (Support.getSdkVersion() < 11) {
            useFolderDrawer = false;
        }
        // The layout must be set before setupDrawer and setupDownloadBar, because both look up
        // views by ID.
        setContentView(R.layout.bookshelf_main);
        setupDrawer();
        setupDownloadBar();

        // The drawer's folder list is installed with replace, so any fragment already in that
        // container is swapped out.
        navigationFragment = new FolderListFragment();
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.navigation_drawer, navigationFragment, null);
        ft.commit();

        // A single spinner is reused for the activity's lifetime. It cannot be cancelled by the
        // user and closes only through dismiss.
        prepareProgress = new ProgressDialog(this);
        prepareProgress.setMessage(getString(R.string.prepare_for_download));
        prepareProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        prepareProgress.setCancelable(false);

        // The launch intent is handled after the views and dialogs exist, because its handlers may
        // open dialogs or start loaders.
        Intent intent = getIntent();
        if (intent != null) {
            handleIntent(intent);
        }
        
        // restartLoader rather than initLoader, so the startup and sync loaders run afresh on each
        // creation and any earlier instance with the same ID is dropped.
        LoaderManager lm = getLoaderManager();
        lm.restartLoader(DB_STARTUP, null, startupLoaderCallbacks);
        lm.restartLoader(BOOK_SYNC, null, bookLoaderCallbacks);
    }
    

    @Override
    @SuppressLint("NewApi")
    public boolean onCreateOptionsMenu(Menu menu) {
        if (AppConfig.debugLog) {
            Log.d(TAG, "onCreateOptionsMenu");
        }
        // main bookshelf
        getMenuInflater().inflate(R.menu.bookshelf, menu);
        // Search is disabled while the expanded folder editor is up. expandFolderView calls
        // invalidateOptionsMenu, so this check runs again after every expand or collapse.
        MenuItem item = menu.findItem(R.id.search);
        if (expandedFragment != null) {
            item.setEnabled(false);
        } else {
            item.setEnabled(true);
        }
        
        SearchView searchView = (SearchView) item.getActionView();

        searchView.setIconifiedByDefault(true);
        searchView.setSubmitButtonEnabled(false);

        searchView.setOnQueryTextListener(searchListener);
        searchView.setOnQueryTextFocusChangeListener(new SearchFocusListener(this, item));

        // Above SDK level 14 the menu item's expand listener tracks the search view; on older
        // levels the SearchView close listener is used instead.
        if (Support.getSdkVersion() > 14) {
            item.setOnActionExpandListener(new SearchExpandListener(this));
        } else {
            searchView.setOnCloseListener(new SearchCloseListener(this));
        }

        // A saved query is restored without submitting it. The hint is set only when there is no
        // saved text.
        if (queryString != null && queryString.length() > 0) {
            searchView.setQuery(queryString, false);
        } else {
            searchView.setQueryHint(getString(R.string.search_hint));
        }
        
        return super.onCreateOptionsMenu(menu);
    }
    
    
    @Override
    protected void onDestroy() {
        if (AppConfig.debugLog) {
            Log.d(TAG, "onDestroy");
        }
        super.onDestroy();
        // The manager comes from UploadBooksManager.getInstance rather than from this activity, so
        // this activity is detached from it here.
        if (uploadManager != null) {
            uploadManager.clearActivity();
        }
        
        // Releases the binding made by bindDownloadService in onCreate.
        if (downloadConnection != null) {
            unbindService(downloadConnection);
        }
    }


    private void bindDownloadService() {
        // The connection and the event listener are created before binding. The listener is
        // attached to the service later, in onResume.
        downloadConnection = new DownloadServiceConnection(this);
        downloadListener = new DownloadEventListener(this);
        Intent service = new Intent();
        service.setComponent(new ComponentName("id.brivavel.ebireader", "id.brivavel.ebireader.net.EBIDownloadServiceHB"));
        // The service is started explicitly before binding. A started service keeps running when
        // unbound, so unbinding in onDestroy does not stop it.
        startService(service);
        // A false result means the bind failed and downloadService will stay null; it is only
        // logged.
        boolean result = bindService(service, downloadConnection, Context.BIND_AUTO_CREATE);
        if (AppConfig.debugLog) {
            Log.d(TAG, "Binding background downloader: " + result);
        }
    }




    @Override
    protected void onNewIntent(Intent intent) {
        if (AppConfig.debugLog) {
            Log.i(TAG, "onNewIntent: " + intent);
        }
        handleIntent(intent);
    }
    
    
    private void showEmailError(int status) {
        if (AppConfig.debugLog) {
            Log.e(TAG, "alertEmail:status=" + status);
        }
        // Status -3 comes from reader_start when no reader intent can be built, and its dialog's
        // callback is FinishOnCloseCallback. Every other status, including -1 (no account) and -2
        // (account mismatch), uses the account dialog with ExitOnCloseCallback.
        if (status == -3) {
            AlertDialogs.showAlertWithCallback(this, R.drawable.ic_alert_warning, R.string.book,
                    R.string.unable_to_launch_now, new FinishOnCloseCallback(this));
        } else {
            AlertDialogs.showAlertWithCallback(this, R.drawable.ic_alert_warning, R.string.account,
                    R.string.account_no_match, new ExitOnCloseCallback(this));
        }
    }


    /**
     * The extras are tested in the order UPLOAD, DOWNLOAD_BOOK, READ_BOOK, then a data URI, and
     * only the first match is acted on. Both onCreate and onNewIntent call this.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            if (AppConfig.debugLog) {
                Log.i(TAG, "handleIntent:" + intent);
            }
            if (intent.hasExtra("intent.arg.UPLOAD")) {
                String fileName = intent.getStringExtra("intent.arg.UPLOAD");
                if (AppConfig.debugLog) {
                    Log.d(TAG, "intent.arg.UPLOAD=" + fileName);
                }
                if (fileName != null) {
                    // A single file becomes a one-element array. Because checkSkip is false, the
                    // confirmation dialog opens even when the activity is not resumed.
                    uploadBooks(new String[]{fileName}, false);
                }
                // The extra is removed from the activity's stored intent, not necessarily from the
                // argument; the two differ when this is reached through onNewIntent.
                getIntent().removeExtra("intent.arg.UPLOAD");
            } else if (intent.hasExtra("intent.arg.DOWNLOAD_BOOK")) {
                String bookID = intent.getStringExtra("intent.arg.DOWNLOAD_BOOK");
                if (AppConfig.debugLog) {
                    Log.d(TAG, "intent.arg.DOWNLOAD_BOOK=" + bookID);
                }
                if (bookID != null) {
                    downloadBooks(new String[]{bookID}, false);
                }
                getIntent().removeExtra("intent.arg.DOWNLOAD_BOOK");
            } else if (intent.hasExtra("intent.arg.READ_BOOK")) {
                String bookID = intent.getStringExtra("intent.arg.READ_BOOK");
                if (AppConfig.debugLog) {
                    Log.d(TAG, "intent.arg.READ_BOOK=" + bookID);
                }
                // A null book ID is passed through, and openBook ignores it.
                openBook(bookID, false);
                getIntent().removeExtra("intent.arg.READ_BOOK");
            } else if ((intent != null) && (intent.getData() != null)) {
                // The intent's data is cleared before acting on it, so a later pass over the same
                // intent finds no URI.
                Uri uri = intent.getData();
                if (AppConfig.verboseReader) {
                    Log.d(TAG, "intent:url=" + uri);
                }
                // clear data
                intent.setData(null);
                // do the action
                String scheme = uri.getScheme();
                // Only schemes starting with "ebdlid" start the download thread; any other scheme
                // is dropped with nothing done.
                if (scheme != null && scheme.startsWith("ebdlid")) {
                    deepLinkTask = new BookDownloadThread(this, uri);
                    deepLinkTask.start();
                }
            }
        }
    }
    
    
    /**
     * Stored for the options menu and pushed to the current book list when one exists.
     */
    void setQueryString(String queryString) {
        if (AppConfig.debugLog) {
            Log.d(TAG, "setQueryString: " + queryString);
        }
        this.queryString = queryString;
        if (folderListFragment != null) {
            folderListFragment.setSearchText(this.queryString);
        }
    }

    
    /**
     * Packs the IDs, the launch flag and the cache flag into loader arguments. The flag is 1 for
     * "open after download" and 0 otherwise, as runEbdlAction sets it. cancelDownloads uses the
     * same loader ID, so a restart here replaces a pending cancel request and the reverse.
     */
    void restartDownloadLoader(String[] bookID, int flag, boolean updateCache) {
        Bundle args = new Bundle();
        args.putStringArray("download_book", bookID);
        args.putInt("launch_reader", flag);
        args.putBoolean("update_cache", updateCache);
        getLoaderManager().restartLoader(DOWNLOAD_OPERATION, args, downloadLoaderCallbacks);
    }

    
    void runEbdlAction(String uri) {
        if (AppConfig.debugLog) {
            Log.d(TAG, "doEBDLAction=" + uri);
        }

        String command = uri.substring("action://".length());
        // An optional trailing "&email=" value must match the stored account, ignoring case. If no
        // account is stored the status is -1, a mismatch gives -2, and both stop the action. An
        // empty value skips the check.
        Pattern p = Pattern.compile(".*&email=(.*)$");
        Matcher m = p.matcher(command);
        if (m.matches()) {
            String email = m.group(1);
            if (email != null && email.length() > 0) {
                EBookSettingsRecord r = EBookSettingsDao.getSettings(this);
                if (r == null || r.account == null || r.account.length() == 0) {
                    showEmailError(-1);
                    return;
                }
                if (!r.account.equalsIgnoreCase(email)) {
                    showEmailError(-2);
                    return;
                }
            }
        }
        // Subcommands are chosen with startsWith on the stripped command, tested in the order
        // download, folder, sync, reader.
        if (command.startsWith(URL_TRUNK_DOWNLOAD)) {
            // action://trunk_download?bookid=<bookid>&open=yes|no&title=<title>
            p = Pattern.compile(".*bookid=(.*)&open=(.*)&title=.*");
            // The greedy groups split on the last "&open=" and "&title=". For
            // "trunk_download?bookid=A%09B&open=yes&title=T", bookID is "A%09B" and open is "yes".
            // That splits into {"A","B"}, with flag 1 and updateCache true.
            m = p.matcher(command);
            if (m.matches()) {
                String bookID = m.group(1);
                String open = m.group(2);
                restartDownloadLoader(bookID.split("%09"), "yes".equalsIgnoreCase(open)? 1: 0, true);
            } else {
                if (AppConfig.debugLog) {
                    Log.e(TAG, "Unable to match action");
                }
            }
        } else if (command.startsWith(URL_TRUNK_FOLDER)) {
            // action://trunk_folder?id=<id>
            if (command.indexOf("&") != -1) {
                // The command is cut at the first '&' and the ID taken after the first '='.
                // "trunk_folder?id=12&x=1" gives "12". A non-numeric ID makes Integer.parseInt
                // throw NumberFormatException, which is not caught here.
                command = command.substring(0, command.indexOf("&"));
            }
            String folderID = command.substring(command.indexOf("=") + 1);
            if (AppConfig.debugLog) {
                Log.d(TAG, "action: trunk_folder=" + folderID);
            }
            // reopen the bookshelf on folder <id>
                Intent i = new Intent(this, BookshelfActivity.class);
                i.putExtra("intent.arg.VIEW_TRUNK_FOLDER", Integer.parseInt(folderID));
                // This activity finishes and a fresh bookshelf starts with the folder ID as an int
                // extra.
                finish();
                startActivity(i);
        } else if (command.startsWith(URL_TRUNK_SYNC)) {
            // action://trunk_sync
            // launch PrefsMainActivity with auto sync
                Intent i = new Intent(this, PrefsMainActivity.class);
                // Only launches the settings screen with AUTO_SYNC set; no sync runs in this
                // activity.
                i.putExtra("intent.arg.AUTO_SYNC", true);
                startActivity(i);
        } else if (command.startsWith(URL_READER_START)) {
            // action://reader_start?bookid=<bookid>&page=<page>&mode=<mode>
            p = Pattern.compile(".*bookid=(.*)&page=(.*)&mode=.*");
            // For "reader_start?bookid=X&page=5&mode=m" this gives bookID "X" and page "5". The
            // page is written to the book URI's currentPage through the ContentResolver before the
            // reader starts.
            m = p.matcher(command);
            if (m.matches()) {
                String bookID = m.group(1);
                String page = m.group(2);
                if (AppConfig.debugLog) {
                    Log.d(TAG, "reader_start:book=" + bookID + ",page=" + page);
                }
                Intent intent = Support.getReaderIntent(this, bookID);
                if (intent != null) {
                    // A WARN_FORMAT extra marks a format the reader cannot open. Its text becomes
                    // the alert title and the reader is not started.
                    String warn = intent.getStringExtra("intent.arg.WARN_FORMAT");
                    if (warn != null) {
                        AlertDialogs.showAlertWithTitleCallback(this, R.drawable.ic_alert_warning, intent.getStringExtra("intent.arg.WARN_FORMAT"),
                                        R.string.cannot_read_unsupported_format, null);
                    } else {
                        ContentValues values = new ContentValues();
                        values.put("currentPage", page);
                        Uri bookUri = intent.getData();
                        getContentResolver().update(bookUri, values, null, null);
                        startActivity(intent);
                    }
                } else {
                    // No reader intent for the book ID leads to the -3 dialog.
                    showEmailError(-3);
                }
            } else {
                if (AppConfig.debugLog) {
                    Log.e(TAG, "Unable to match action");
                }
            }
        }
    }


    private static final String URL_TRUNK_DOWNLOAD = "trunk_download";
    private static final String URL_TRUNK_SYNC = "trunk_sync";
    private static final String URL_TRUNK_FOLDER = "trunk_folder";
    private static final String URL_READER_START = "reader_start";
    /**
     * Loader IDs. Each one keys a separate loader in this activity's LoaderManager, so they must
     * stay distinct.
     */
    private static final int DB_STARTUP = 103;
    static final int DOWNLOAD_OPERATION = 202;

    private static final int BOOK_SYNC = 300;
    static final int FOLDER_SYNC = 301;
    
    /**
     * The paths go to the upload manager under the "uploads" key, with a sync listener bound to
     * this activity.
     */
    void startUpload(String[] bookFilePaths) {
        Bundle activeDownloads = new Bundle();
        activeDownloads.putStringArray("uploads", bookFilePaths);
        uploadManager = UploadBooksManager.getInstance();
        uploadManager.start(this, activeDownloads, new BookshelfSyncListener(this));
    }


    private void setupDrawer() {
        appName = getString(R.string.ebiReader);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        
        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        drawerToggle = new BookshelfDrawerToggle(this, this, 
                drawerLayout, R.drawable.ic_drawer, R.string.open_folder_list,
                R.string.close_folder_list);

        // The toggle listens to drawer events, and home-as-up makes the app icon reach it through
        // onOptionsItemSelected.
        drawerLayout.setDrawerListener(drawerToggle);
        
        getActionBar().setDisplayHomeAsUpEnabled(true);

    }

    /**
     * Asks each fragment to reload itself. refreshContent instead pokes each fragment's loader
     * directly and skips fragments that have no loader yet.
     */
    public void refreshAll() {
        if (mainLoader != null) {
            mainLoader.onContentChanged();
        }
        if (navigationFragment != null) {
            navigationFragment.reloadFolders();
        }
        if (folderListFragment != null) {
            folderListFragment.reloadBooks();
        }
    }

    private void showGuidance() {
        SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(this);
        // Guidance shows when the override "test.show.notice" is "1", or when the user has not
        // chosen to skip it and DefaultFlags.showGuidance is set.
        boolean skip = pm.getBoolean("skip_guidance", false);
        if (AppConfig.debugLog) {
            Log.d(TAG, "isSkipNotice=" + skip + " BuildConfig.SHOW_GUIDANCE=" + DefaultFlags.showGuidance);
        }
        if ("1".equals(AppConfig.getOverride("test.show.notice")) || ((!skip) && DefaultFlags.showGuidance)) {
            GuidanceClickListener clicker = new GuidanceClickListener(this);
            LayoutInflater flater = LayoutInflater.from(this);
            View view = flater.inflate(R.layout.guidance_main, null);
            guidanceFlipper = (ViewFlipper) view.findViewById(R.id.view_flipper);
            // The page count is taken from the inflated flipper's children, so adding pages to the
            // layout needs no code change.
            guidanceCount = guidanceFlipper.getChildCount();
            if (AppConfig.debugLog) {
                Log.v(TAG, "guidanceCount=" + guidanceCount);
            }
            View next = view.findViewById(R.id.next);
            next.setOnClickListener(clicker);
            view.findViewById(R.id.skip).setOnClickListener(clicker);

            noMoreCheck = (CheckBox) view.findViewById(R.id.no_more);
            noMoreCheck.setChecked(noMoreChecked);
            // The saved page is restored after a rotation. With 4 pages and guidancePage 3, the
            // next button shows the start-reading label.
            if (guidancePage > 0) {
                guidanceFlipper.setDisplayedChild(guidancePage);
            }
            if (guidancePage == guidanceCount -1) {
                ((TextView) next).setText(R.string.start_reading);
            }
            
            // A fresh dialog is built on every call, so onConfigurationChanged dismisses the old
            // one before calling back in.
            guidanceDialog = new Dialog(this, R.style.Theme_Translucent);
            guidanceDialog.setContentView(view);
            guidanceDialog.show();
        }
    }
    
    
    private void setupDownloadBar() {
        downloadBar = findViewById(R.id.download_bar);
        
        downloadTitle = (TextView) downloadBar.findViewById(R.id.download_title);
        downloadMsg = (TextView) downloadBar.findViewById(R.id.download_msg);
        pauseButton = downloadBar.findViewById(R.id.download_pause);
        // This activity handles the pause, resume and cancel-all clicks in onClick.
        pauseButton.setOnClickListener(this);
        resumeButton = downloadBar.findViewById(R.id.download_resume);
        resumeButton.setOnClickListener(this);
        cancelAllButton = downloadBar.findViewById(R.id.cancel_all);
        cancelAllButton.setOnClickListener(this);
        downloadProgress = (ProgressBar) downloadBar.findViewById(R.id.download_progress);
        downloadSize = (TextView) downloadBar.findViewById(R.id.download_size);
        
        // The bar and its three buttons all start hidden.
        pauseButton.setVisibility(View.GONE);
        resumeButton.setVisibility(View.GONE);
        cancelAllButton.setVisibility(View.GONE);
        downloadBar.setVisibility(View.GONE);
    }

    

    public void refreshContent() {
        if (mainLoader != null) {
            mainLoader.onContentChanged();
        }
        if (navigationFragment != null && navigationFragment.loader != null) {
            navigationFragment.loader.onContentChanged();
        }
        if (folderListFragment != null && folderListFragment.loader != null) {
            folderListFragment.loader.onContentChanged();
        }
    }


    /**
     * The spinner goes on the book list only when asked and only if a list exists. The sync loader
     * is then told to reload.
     */
    public void refreshLists(boolean showProgress) {
        if (showProgress && folderListFragment != null) {
            folderListFragment.setRefreshing(true);
        }
        if (bookLoader != null) {
            bookLoader.onContentChanged();
        }
    }


    /**
     * A negative folder means the folder of the current book list. With -1 and a list showing
     * folder 7, the sync runs for 7. With no list, or a list without args, nothing happens.
     * skipNew is stored as "skip_folder" and skipDelete as "skip_check".
     */
    public void requestBookList(int folder, boolean skipNew, boolean skipDelete) {
        if (AppConfig.debugLog) {
            Log.d(TAG, "startSyncFolder: folderID=" + folder + " " + skipNew);
        }
        Bundle args = new Bundle();
        args.putBoolean("skip_folder", skipNew);
        args.putBoolean("skip_check", skipDelete);
        if (folder < 0) {
            if (folderListFragment != null && folderListFragment.args != null) {
                folder = folderListFragment.args.itemId;
            } else {
                return;
            }
        }
        args.putInt("folder_id", folder);
        getLoaderManager().restartLoader(FOLDER_SYNC, args, folderSyncCallbacks);
    }

    /**
     * A null path does nothing. With no reader intent the unsupported-format alert shows, and
     * restart adds READ_ANEW so the book opens from the start.
     */
    public void openBook(String filePath, boolean restart) {
        if (filePath != null) {
            if (AppConfig.debugLog) {
                Log.d(TAG, "onBookSelected: " + filePath + " " + restart);
            }
            // open book directly
            Intent intent = Support.getReaderIntent(this, filePath);
            if (intent != null) {
                String warn = intent.getStringExtra("intent.arg.WARN_FORMAT");
                if (warn != null) {
                    AlertDialogs.showAlertWithTitleCallback(this, R.drawable.ic_alert_warning, intent.getStringExtra("intent.arg.WARN_FORMAT"),
                                    R.string.cannot_read_unsupported_format, null);
                } else {
                    // start reading anew
                    if (restart) {
                        intent.putExtra("intent.arg.READ_ANEW", true);
                    }
                    if (AppConfig.debugLog) {
                        Log.d(TAG, "intent uri=" + intent.getData());
                    }
                    startActivity(intent);
                }
            } else {
                AlertDialogs.showAlertWithCallback((Context) this, R.drawable.ic_alert_warning, R.string.bookview_abort_title,
                        R.string.unsupported_format, (BooleanCallback) null);
            }
        }
    }



    public void showBookInfo(BookData info) {
        if (AppConfig.debugLog) {
            Log.d(TAG, "onShowInfo: book=" + info.title);
        }
        // Only one info dialog at a time; onInfoDismissed resets the guard.
        if (infoDialog != null) {
            if (AppConfig.debugLog) {
                Log.d(TAG, "SKIP multiple dialog");
            }
            return;
        }
        try {
            Bundle args = new Bundle();
            args.putBundle("book", info.toBundle());
            // Every exception from building or showing the dialog is caught and only logged.
            infoDialog = new BookInfoDialog();
            infoDialog.setArguments(args);
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            infoDialog.show(ft, null);
        } catch (Exception e) {
            if (AppConfig.debugLog) {
                e.printStackTrace();
            }
        }
    }


    /**
     * A new book list is built from the folder's bundle on every call. With replace, the whole
     * back stack is popped first and the new transaction is added to the back stack; without it,
     * the content is swapped with no back-stack entry.
     */
    public void showFolder(FolderItem folderData, boolean replace) {
        if (AppConfig.debugLog) {
            Log.d(TAG, "onFolderSelected: " + " folder=" + folderData.itemId + " [" + folderData.name + "]");
        }
        try {
            folderListFragment = new BookListFragment();
            Bundle args = folderData.toBundle();
            folderListFragment.setArguments(args);
            FragmentManager fm = getFragmentManager();
            if (replace) {
                fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame, folderListFragment, null);
            if (replace) {
                ft.addToBackStack(null);
            }
            // commitAllowingStateLoss lets the swap go ahead even after the activity state has
            // been saved.
            ft.commitAllowingStateLoss();
            drawerLayout.closeDrawers();
        } catch (Exception e) {
            if (AppConfig.debugLog) {
                e.printStackTrace();
            }
        }
    }


    public void expandFolderView(boolean expand) {
        if (AppConfig.debugLog) {
            Log.d(TAG, "expandFolderView: " + expand);
        }
        try {
            FragmentManager fm = getFragmentManager();
            // Expand places an edit-mode folder list over entire_view. Collapse removes whatever
            // fragment is there, takes the drawer list out of edit mode, refreshes the loaders and
            // reopens the drawer.
            if (expand) {
                expandedFragment = new FolderListFragment();
                expandedFragment.editMode = true;
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.entire_view, expandedFragment, null);
                ft.commit();
            } else {
                FragmentTransaction ft = fm.beginTransaction();
                Fragment current = fm.findFragmentById(R.id.entire_view);
                if (current != null) {
                    ft.remove(current);
                }
                ft.commit();
                expandedFragment = null;
                navigationFragment.editMode = false;
                refreshContent();
                drawerLayout.openDrawer(Gravity.START);
            }
            // The transactions run at once, before the menu is rebuilt to follow the new
            // expandedFragment value.
            fm.executePendingTransactions();
            invalidateOptionsMenu();
        } catch (Exception e) {
            if (AppConfig.debugLog) {
                Log.e(TAG, "ERROR REPLACE", e);
            }
        }
    }


    /**
     * The service's current download is stopped first, then the loader processes the given files
     * under "cancel_download".
     */
    public void cancelDownloads(String[] files) {
        stopDownload();
        Bundle cancelDownloads = new Bundle();
        cancelDownloads.putStringArray("cancel_download", files);
        getLoaderManager().restartLoader(DOWNLOAD_OPERATION, cancelDownloads, downloadLoaderCallbacks);
    }


    public void downloadBooks(String[] bookId, boolean checkSkip) {
        // An empty or null list is ignored. With checkSkip set, the request is also dropped while
        // the activity is not resumed.
        if (bookId == null || bookId.length == 0) {
            Log.d(TAG, "downloadBook: skip caz no input books");
            return;
        }
        if (checkSkip && !resumed) {
            return;
        }

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.download);
            // The positive button downloads and then reads, the neutral button only downloads, and
            // the negative button does nothing.
            builder.setPositiveButton(R.string.download_and_read, new BookshelfDialogClickListener(this, bookId));
            builder.setNeutralButton(R.string.download, new BookshelfItemsClickListener(this, bookId));
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        } catch (Exception e) {
            if (AppConfig.debugLog) {
                e.printStackTrace();
            }
        }
    }


    public void uploadBooks(final String[] paths, boolean checkSkip) {
        if (paths == null || paths.length == 0) {
            Log.d(TAG, "uploadBook: skip caz no input books");
            return;
        }
        if (checkSkip && !resumed) {
            return;
        }
        
        // check that the book files are available
        for (String path : paths) {
            if (!Support.isLocalBookAvailable(this, path)) {
                AlertDialogs.showErrorDialog(this, R.string.bookfile_not_found_uploadmsg, null);
                return;
            }
        }
        
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.upload);
            builder.setPositiveButton(R.string.upload, new BookshelfItemsConfirmListener(this, paths));
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        } catch (Exception e) {
            if (AppConfig.debugLog) {
                e.printStackTrace();
            }
        }
    }


    public void onInfoDismissed() {
        if (AppConfig.debugLog) {
            Log.d(TAG, "infoDialogDismissed");
        }
        infoDialog = null;
    }

    public void showAccountDialog() {
        // Reuses the guard field so that repeated calls do not stack account dialogs.
        if (accountDialog == null) {
            try {
                AlertDialog.Builder bldr = new AlertDialog.Builder(this);
                bldr.setMessage(R.string.need_account);
                bldr.setPositiveButton(R.string.setting, new RegisterAccountClickListener(this));
                bldr.setNegativeButton(R.string.later, new NoOpClickListener(this));
                accountDialog = bldr.show();
                accountDialog.setOnDismissListener(new ClearDialogOnDismissListener(this));
            } catch (Exception e) {
                if (AppConfig.debugLog) {
                    e.printStackTrace();
                }
            }
        }
    }


    public void startDownload() {
        if (AppConfig.debugLog) {
            Log.d(TAG, "startDownload");
        }
        try {
            // The running flag is set before the service check, so it becomes true even while the
            // service is unbound.
            downloadRunning = true;
            if (downloadService != null) {
                downloadService.startDownload();
            }
        } catch (RemoteException e) {
            if (AppConfig.debugLog) {
                e.printStackTrace();
            }
        }
    }


    public void stopDownload() {
        if (AppConfig.debugLog) {
            Log.d(TAG, "stopDownload");
        }
        try {
            if (downloadService != null) {
                // Only asks the service to cancel; the download queue itself is cleared through
                // the loader in the cancel methods.
                downloadService.cancelDownload();
            }
        } catch (RemoteException e) {
            if (AppConfig.debugLog) {
                e.printStackTrace();
            }
        }
    }

        
    public void cancelAllDownloads() {
        stopDownload();

        Bundle cancelDownloads = new Bundle();
        // The single entry "all" is what the loader receives in place of a file list.
        cancelDownloads.putStringArray("cancel_download", new String[]{"all"});
        getLoaderManager().restartLoader(DOWNLOAD_OPERATION, cancelDownloads, downloadLoaderCallbacks);
    }


    /**
     * The pause button leads here, so pausing asks for confirmation before cancelling.
     */
    public void confirmCancelDownload() {
        AlertDialogs.showConfirmDialog(this, R.drawable.ic_action_info,
                R.string.cancel_download, R.string.cancel_downloading,
                new DialogConfirmCallback(this));
    }

    
    @Override
    public void onBackPressed() {
        // Back goes to the expanded editor first, then closes an open drawer, then lets the book
        // list handle it, and only then falls to the default behavior.
        if (expandedFragment == null || !expandedFragment.handleBackPressed()) {
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawers();
            } else if (folderListFragment == null || !folderListFragment.handleBack()) {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Download bar clicks are ignored unless the activity is resumed.
        if (resumed) {
            switch (v.getId()) {
                case R.id.download_pause:
                    confirmCancelDownload();
                    break;
                case R.id.download_resume:
                    startDownload();
                    break;
                case R.id.cancel_all:
                    cancelAllDownloads();
                    break;
            }
        }
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (AppConfig.debugLog) {
            Log.d(TAG, "onOptionsItemSelected: " + item.getItemId());
        }
        // The drawer toggle consumes the home icon before any menu ID is checked.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        int id = item.getItemId();
        if (id == R.id.action_read) {
            if (AppConfig.debugLog) {
                Log.d(TAG, "onOptionsItemSelected: reader");
            }
            // A null book ID asks Support for a reader intent with no specific book. A null result
            // does nothing.
            Intent intent = Support.getReaderIntent(this, null);
            if (intent != null) {
                String warn = intent.getStringExtra("intent.arg.WARN_FORMAT");
                if (warn != null) {
                    AlertDialogs.showAlertWithTitleCallback(this, R.drawable.ic_alert_warning,
                            intent.getStringExtra("intent.arg.WARN_FORMAT"),
                            R.string.cannot_read_unsupported_format, null);
                } else {
                    startActivity(intent);
                }
            }
        } else if (id == R.id.action_shop) {
            if (AppConfig.debugLog) {
                Log.d(TAG, "onOptionsItemSelected: shop");
            }
            shopHelper = new ShopSelectDialog(this);
            // Without a default shop the selection dialog opens first; otherwise the shop dialog
            // opens directly.
            if (!shopHelper.isDefaultShop()) {
                shopHelper.show(new ShopSelectSaveListener(this), 1);
            } else {
                ShopLauncher.showShopDialog(this, null, null);
            }
        } else if (id == R.id.action_setting) {
            if (AppConfig.debugLog) {
                Log.d(TAG, "onOptionsItemSelected: setting");
            }
            Intent settingsIntent = new Intent(this, PrefsMainActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing settings screen forward instead of
            // stacking another one.
            settingsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(settingsIntent);
        } else if (id == R.id.action_info) {
            if (AppConfig.debugLog) {
                Log.d(TAG, "onClick: info");
            }
            Intent infoIntent = new Intent(this, InfoActivity.class);
            infoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(infoIntent);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume: the spinner is closed, the service callback removed, pending handler
        // work dropped, the receiver unregistered and the sync load cancelled.
        prepareProgress.dismiss();
        if (downloadService != null && downloadListener != null) {
            try {
                downloadService.removeCallback(downloadListener);
            } catch (RemoteException e) {
                if (AppConfig.debugLog) {
                    e.printStackTrace();
                }
            }
        }
        // clear pending messages
        uiHandler.removeCallbacksAndMessages(null);
        // folderHandler is left untouched here; only these two handlers are cleared.
        refreshHandler.removeCallbacksAndMessages(null);
        // disconnect state receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
        if (bookLoader != null) {
            bookLoader.cancelLoadInBackground();
        }
    }
    
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (drawerToggle != null) {
            // Syncs the drawer toggle icon after onRestoreInstanceState has run.
            drawerToggle.syncState();
        }
    }

    
	@Override
    protected void onResume() {
        super.onResume();
        if (uploadManager != null) {
            uploadManager.onResume();
        }
        
        // The listener is attached here, and the running flag is read back, only if the service is
        // already bound; otherwise only a log line is written.
        if (downloadService != null && downloadListener != null) {
            try {
                downloadService.addCallback(downloadListener);
                downloadRunning = downloadService.isRunning();
            } catch (RemoteException e) {
                if (AppConfig.debugLog) {
                    e.printStackTrace();
                }
            }
        } else {
            if (AppConfig.debugLog) {
                Log.e(TAG, "NO service launched");
            }
        }
        
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver,
                new IntentFilter("ebireader_bookshelf"));

        if (mainLoader != null && needsRefresh) {
            mainLoader.onContentChanged();
        }
        // The sync list is reloaded on every resume without the refresh spinner.
        refreshLists(false);

        Intent intent = getIntent();
        // A CALLER extra shows the guidance once; the extra is then removed so later resumes skip
        // it.
        if (intent.hasExtra("intent.arg.CALLER")) {
            String caller = intent.getStringExtra("intent.arg.CALLER");
            if (AppConfig.debugLog) {
                Log.d(TAG, "intent.arg.CALLER=" + caller);
            }
            showGuidance();
            intent.removeExtra("intent.arg.CALLER");
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // A set db_updated flag is cleared on resume.
        if (pref.getBoolean("db_updated", false)) {
            AppPreferences.getAppPreferences(this).edit().remove("db_updated").commit();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (AppConfig.debugLog) {
            Log.d(TAG, "onConfigurationChanged");
        }
        super.onConfigurationChanged(newConfig);
        // rotate guidance
        if (guidanceDialog != null) {
            // The page and checkbox state are saved before the dialog is dismissed and rebuilt
            // with the layout for the new configuration.
            guidancePage = guidanceFlipper.getDisplayedChild();
            noMoreChecked = noMoreCheck.isChecked();
            guidanceDialog.dismiss();
            showGuidance();
        }
    }
    
}
