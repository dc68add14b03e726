/*
 * Shows the books of one folder, or of one series inside a folder, as a list or a cover grid, and
 * lets the user open, download, move, trash or delete them. onCreateView binds the views.
 * onActivityCreated builds the FolderItem from the fragment arguments, reads the sort settings,
 * builds the adapter and the operation panel for the folder type, and starts the book-list loader.
 * onResume applies the saved view mode and may start a sync. Each loader result goes through
 * handleLoadResult, which fills the adapter and shows the toolbar controls that fit the folder and
 * edit state. Selection-based actions collect ids with getSelectedBookIds and restart a second
 * loader, LOADER_BOOK_OPERATION, whose callbacks live in BookLoaderCallbacks.
 */
package jp.zensatec.ebireader.bookshelf;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.deviceinfo.LoadResult;
import app.imageloader.ImageLoader;
import id.brivavel.ebireader.R;
import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.db.EBookSettingsDao;
import jp.zensatec.ebireader.db.FolderContract;
import jp.zensatec.ebireader.dialog.AlertDialogs;
import jp.zensatec.ebireader.net.Support;
import jp.zensatec.ebireader.prefs.AppPreferences;

/**
 * Acts as the click listener for the toolbar buttons, as the loader callbacks for the book list,
 * and as the item-click listener for both the list and the grid.
 */
public class BookListFragment extends Fragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<LoadResult>,
	AdapterView.OnItemClickListener {
	
	@SuppressWarnings("unused")
	private static final String logTag = "BookList";

	/**
	 * Every reloadBooks call restarts this id, so a new query replaces any load still running
	 * under it.
	 */
	private static final int LOADER_BOOK_LIST = 101;
		
	/**
	 * Move and delete share this id, so starting one operation replaces a pending one whose loader
	 * has not yet delivered.
	 */
	static final int LOADER_BOOK_OPERATION = 201;

	/**
	 * Only this exact value selects the ListView in setViewMode; every other stored mode,
	 * including "scroop", uses the GridView.
	 */
	private static final String VIEW_MODE_LIST = "list";

	private static final String VIEW_MODE_GRID = "cover";

	private static final String VIEW_MODE_SCROOP = "scroop";

	/**
	 * Folder ids compared against args.itemId; the download, cloud and trash folders each get
	 * their own operation panel or button rules.
	 */
	private static final int LIB_FOLDER_DOWNLOAD = -1;

	private static final int LIB_FOLDER_CLOUD = 4;

	private static final int LIB_FOLDER_TRASH = 5;

	private static final String KEY_SORT_KEY = "bookshelf_sort_key";

	private static final String KEY_SORT_ORDER = "bookshelf_sort_order";

	private static final String KEY_CURRENT_ID = "current_book_id";

	private static final String KEY_BOOKSHELF_DISPLAY_ICON = "bookshelf_display_icon";
	
	/**
	 * Indexed by sortKey in onPrepareOptionsMenu, so sortKey must stay in 0..2, matching the
	 * values onOptionsItemSelected passes to setSortKey.
	 */
	private static final int[] SORT_TITLES = new int[]{
			R.string.sort_book, R.string.sort_author, R.string.sort_date};
	
	private TextView titleText;
    
    private TextView progressText;
    
    private TextView emptyText;
    
	ListView listView;
	
	private GridView gridView = null;
	
    BookshelfActivity activity;
    
    private BookListAdapter adapter;
    
    Boolean editMode = false;
    
    SwipeRefreshLayout refreshLayout;
    
    private View editButton;
    
    private View finishEditButton;
    
    private FrameLayout opPanel;
    
    private boolean sortDescending = false;
    
    private int sortKey;
    
    private String searchText = null;
    
    /**
     * The default equals VIEW_MODE_GRID; onResume overwrites it with the value stored in
     * BookshelfPrefs.
     */
    String viewMode = "cover";
    
    /**
     * Read from preferences in onResume and forced to false while the cloud folder is shown.
     */
    boolean displayIcon = true;
    
    private View backButton;
    
    private View loginWarningView;
    
    private View onlineButton;
    
    /**
     * Mirrors BookshelfPrefs; it is refreshed in onActivityCreated and onResume and decides
     * whether the title gets the local-only suffix.
     */
    private boolean offline = false;

    /**
     * Becomes true on the first delivered result; onResume only calls onContentChanged after this,
     * so the first load is not triggered twice.
     */
    private boolean loaded = false;
    
    private View downloadPopup;
        
    /**
     * Folder being shown, built from the fragment arguments in onActivityCreated; most methods
     * dereference it and expect it to be set by then.
     */
    FolderItem args;
    
    /**
     * Last book-list loader returned by onCreateLoader; onResume signals it when content may have
     * changed.
     */
    Loader loader = null;
    
    String currentBookId;
    
    ImageLoader imageCache;
    
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new RefreshListener(this);
    
    private AbsListView.OnScrollListener scrollListener = new ScrollListener(this);
    
    /**
     * Scroll states saved in onSaveInstanceState and applied by setViewMode when the matching view
     * gets the adapter back.
     */
    private Parcelable listState = null;
    
    private Parcelable gridState = null;
    
    /**
     * Posts ResetFlagRunnable 500 ms after acquireClickLock sets clickLocked.
     */
    private Handler handler = new Handler();
    
	/**
	 * Row background colours, chosen in setViewMode for list or cover mode.
	 */
	int normalBgColor;
	
	int selectedBgColor;
	
    /**
     * While true, onClick and onItemClick ignore input; acquireClickLock sets it.
     */
    boolean clickLocked = false;
	
	CompoundButton.OnCheckedChangeListener checkListener = new CheckedChangeListener(this);
	
	View.OnClickListener clickListener = new InfoClickListener(this);
	
	private SelectAllClickListener selectListener = new SelectAllClickListener(this);
	
	private ActionClickListener editActionListener = new ActionClickListener(this);
	
	private OperationClickListener downloadActionListener = new OperationClickListener(this);

	private BookLoaderCallbacks operationCallbacks = new BookLoaderCallbacks(this);
	
    AlertDialog trashDialog = null;

    AlertDialog bookNotFoundDialog;
    
    /**
     * Ids held for the two delete buttons in the trash dialog, set just before their shared
     * listener is attached.
     */
    String[] pendingBookIds = null;

    /**
     * Book from the latest tap; openSelectedBook and the not-found dialog listeners read it
     * afterwards.
     */
    BookData selectedBook;

	private View.OnClickListener trashOptionListener = new DeleteMenuClickListener(this);

    /**
     * Persists the key with commit, a synchronous write, and then reloads, so the new loader
     * receives the new sort_key.
     */
    private void setSortKey(int key) {
		if (AppConfig.debugLog) {
			Log.d(logTag, "changeSortKey: " + key);
		}
		sortKey = key;
		SharedPreferences shared = AppPreferences.getAppPreferences(activity);
		shared.edit().putInt(KEY_SORT_KEY, sortKey)
			.commit();
		reloadBooks();
	}

    void moveBooks(String[] books, int targetFolder) {
		// Unchecks every row first, so ids already passed in are not left highlighted while the
		// operation runs.
		setAllItemsChecked(false);
    	
		Bundle args = new Bundle();
		args.putStringArray("move_book", books);
		args.putInt("folder_id", targetFolder);
		
		// Skipped when the fragment is detached, because getLoaderManager needs an attached
		// fragment; failures are only printed in debug builds.
		if (isAdded()) {
			try {
				getLoaderManager().restartLoader(LOADER_BOOK_OPERATION, args, operationCallbacks);
			} catch (Exception e) {
				if (AppConfig.debugLog) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Same flow as moveBooks, but the bundle carries "delete_book". "delete_trunk" is added only
	 * when true, so a missing key means false to the loader.
	 */
	void deleteBooks(String[] books, boolean deleteTrunk) {
		setAllItemsChecked(false);
    	
		Bundle args = new Bundle();
		args.putStringArray("delete_book", books);
		if (deleteTrunk) {
			args.putBoolean("delete_trunk", true);
		}
		
		if (isAdded()) {
			try {
				getLoaderManager().restartLoader(LOADER_BOOK_OPERATION, args, operationCallbacks);
			} catch (Exception e) {
				if (AppConfig.debugLog) {
					e.printStackTrace();
				}
			}
		}
	}

    // returns true (after showing a message) when the selection cannot be processed
    boolean isInvalidSelection(String[] books) {
        // Counts ids, not rows, so a few series rows can go over the limit. Example: null or
        // length 0 shows no_book_selected, 991 shows too_many_books, and 990 passes.
        if (books == null || books.length == 0) {
            AlertDialogs.showInfoDialog(activity, R.string.no_book_selected, null);
            return true;
        } else if (books.length > 990) {
            AlertDialogs.showInfoDialog(activity, R.string.too_many_books, null);
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Same pattern as setSortKey: store the flag, commit it, then restart the list loader with the
     * new sort_order.
     */
    private void setSortOrder(boolean descending) {
		if (AppConfig.debugLog) {
			Log.d(logTag, "changeSortOrder: " + descending);
		}
		sortDescending = descending;
		SharedPreferences shared = AppPreferences.getAppPreferences(activity);
		shared.edit().putBoolean(KEY_SORT_ORDER, sortDescending)
			.commit();
		reloadBooks();
	}

	void showMoveToFolderDialog(final String[] books) {
		if (AppConfig.debugLog) {
			Log.d(logTag, "moveToFolder");
		}
		
	    ContentResolver resolver = activity.getContentResolver();
	    // Offers folders whose attrib is 0 plus the folder with _id 2. The cursor stays open while
	    // the spinner adapter uses it and goes to CloseCursorListener when the dialog is
	    // dismissed.
	    Cursor cursor = resolver.query(FolderContract.foldersUri,
	    		new String[]{"_id", "folderName"},
	    		"folders.attrib = 0 OR folders._id = 2", null, null);
	    
		SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(activity,
				android.R.layout.simple_spinner_item, cursor, 
				new String[] {"folderName"}, 
				new int[] {android.R.id.text1});
		
        cursorAdapter.setDropDownViewResource(R.layout.dropdown_item);
		
		Spinner folderList = new Spinner(activity);
		folderList.setAdapter(cursorAdapter);
		
		// These values are raw pixels, not density-scaled units.
		folderList.setPadding(20, 50, 20, 20);
		folderList.setMinimumWidth(400);
		
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle(R.string.destination_folder)
            .setView(folderList);
        // The listener gets the spinner itself, so the folder is read when Done is pressed rather
        // than when the dialog is built.
        dialog.setPositiveButton(R.string.done, new MoveToFolderListener(this, folderList, books));
        dialog.setNegativeButton(R.string.cancel, null);

        AlertDialog d = dialog.create();
        d.setOnDismissListener(new CloseCursorListener(this, cursor));
        d.show();
	}

	/**
	 * Only the visible view holds the adapter; the hidden one is detached so both never bind rows
	 * at once. Because onResume calls this every time, the trash folder is forced back into edit
	 * mode on each resume.
	 */
	private void setViewMode(String mode) {	
    	viewMode = mode;
        if (VIEW_MODE_LIST.equals(viewMode)) {
        	normalBgColor = activity.getResources().getColor(R.color.book_list_normal_bg);
        	selectedBgColor = activity.getResources().getColor(R.color.book_list_selected_bg);
            emptyText.setTextColor(Color.BLACK);
            progressText.setTextColor(Color.BLACK);
            gridView.setVisibility(View.GONE);
            gridView.setAdapter(null);
            listView.setVisibility(View.VISIBLE);
            listView.setAdapter(adapter);
            // Restores the scroll state last saved for this view, if any, after the adapter is
            // attached.
            if (listState != null) {
            	listView.onRestoreInstanceState(listState);
            }
        } else {
        	normalBgColor = activity.getResources().getColor(R.color.book_cover_normal_bg);
        	selectedBgColor = activity.getResources().getColor(R.color.book_cover_selected_bg);
            emptyText.setTextColor(Color.WHITE);
            progressText.setTextColor(Color.WHITE);
            listView.setVisibility(View.GONE);
        	listView.setAdapter(null);
            gridView.setVisibility(View.VISIBLE);
            gridView.setAdapter(adapter);

            if (gridState != null) {
            	gridView.onRestoreInstanceState(gridState);
            }

            // Cover and "scroop" modes differ only in column sizing, which is applied here after
            // the grid becomes visible.
            updateColumnWidth();
        }
        if (args.itemId == LIB_FOLDER_TRASH) {
        	setEditMode(true);
        }
	}

    /**
     * Both views are cleared and switched, not just the visible one, so changing view mode never
     * carries old checks across. In the trash folder the buttons stay as they are, and in the
     * download folder the panel stays visible when edit mode ends.
     */
    void setEditMode(boolean mode) {
        editMode = mode;
        if (editMode) {
        	listView.clearChoices();
        	listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            gridView.clearChoices();
            gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            if (args.itemId != LIB_FOLDER_TRASH) {
                editButton.setVisibility(View.GONE);
                finishEditButton.setVisibility(View.VISIBLE);
                opPanel.setVisibility(View.VISIBLE);
            }
        } else {
        	listView.clearChoices();
        	listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        	gridView.clearChoices();
        	gridView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
            if (args.itemId != LIB_FOLDER_TRASH) {
                if (args.itemId != LIB_FOLDER_DOWNLOAD) {
                    opPanel.setVisibility(View.GONE);
                }
                editButton.setVisibility(View.VISIBLE);
                finishEditButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the ids in pendingBookIds before wiring the local and cloud buttons to
     * trashOptionListener, so both act on the same selection. The shown dialog is kept in
     * trashDialog. Any failure while building it, such as a detached fragment, is swallowed.
     */
    void showTrashDialog(final String[] books) {
        if (AppConfig.debugLog) {
            Log.d(logTag, "moveToTrash");
        }

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(R.drawable.ic_alert_warning)
                .setTitle(R.string.delete_books);
            LayoutInflater factory = getActivity().getLayoutInflater();
            View view = factory.inflate(R.layout.dialog_delete_book, null);

            pendingBookIds = books;
            // set a click listener for the local delete button
            view.findViewById(R.id.delete_local).setOnClickListener(trashOptionListener);
            // set a click listener for the cloud delete button
            view.findViewById(R.id.delete_cloud).setOnClickListener(trashOptionListener);

            builder.setView(view);
            builder.setNegativeButton(R.string.cancel, null);

            trashDialog = builder.show();
        } catch (Exception e) {
            if (AppConfig.debugLog) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true when a click should be ignored. Otherwise it locks and posts ResetFlagRunnable
     * 500 ms later. Example: of two taps 200 ms apart, the second sees the lock and is dropped.
     */
    private boolean acquireClickLock() {
    	if (clickLocked) {
    		return true;
    	} else {
    		clickLocked = true;
    		handler.postDelayed(new ResetFlagRunnable(this), 500);
    		return false;
    	}
    }
    
    private void openSelectedBook() {
		// If the book file is missing locally, a confirm dialog is shown instead of opening it;
		// its dismiss listener is attached after creation so the dialog reference can be handled
		// there.
		if (!Support.isLocalBookAvailable(activity, selectedBook.bookId)) {
			bookNotFoundDialog = AlertDialogs.showConfirmDialog(getActivity(),
					R.drawable.ic_alert_warning, R.string.bookfile_not_found_title, R.string.bookfile_not_found_msg,
			        	new ResetUriListener(this));
			bookNotFoundDialog.setOnDismissListener(new ClearDialogListener(this));
		} else {
			activity.openBook(selectedBook.bookId, false);
		}
	}
    
	/**
	 * Parses the "index,top" string from captureScrollPosition and applies it to whichever view
	 * the new mode shows. Example: "12,-34" calls setSelectionFromTop(12, -34) on Lollipop and
	 * later, but only setSelection(12) before that. Null does nothing; a malformed string throws
	 * and is caught.
	 */
	@SuppressLint("NewApi")
	private void restoreScrollPosition(String position) {
		try {
			if (position != null) {
				String[] split = position.split(",");
				int index = Integer.parseInt(split[0]);
				int top = Integer.parseInt(split[1]);
				if (AppConfig.debugLog) {
					Log.d(logTag, "setCurrentPosition: " + index + " " + top);
				}
				AbsListView target = VIEW_MODE_LIST.equals(viewMode) ? listView : gridView;
				if (Support.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
					target.setSelectionFromTop(index, top);
				} else {
					target.setSelection(index);
				}
			}
		} catch (Exception e) {
			if (AppConfig.debugLog) {
				e.printStackTrace();
			}
		}
	}

	private void setOfflineMode(boolean offlineMode) {
		if (AppConfig.debugLog) {
			Log.v(logTag, "changeOffline: " + offlineMode);
		}
		// Stores what BookshelfPrefs returns, not the requested value, so the button state follows
		// the saved setting.
		offline = BookshelfPrefs.setOfflineMode(activity, offlineMode);
		onlineButton.setSelected(offline);
		if (activity != null) {
			activity.refreshAll();
		}
		// Going back online also asks the activity to refresh its lists with the flag set to true;
		// going offline only calls refreshAll.
		if ((!offlineMode) && (activity != null)) {
			activity.refreshLists(true);
		}
	}
	
	/**
	 * Converts dp to pixels with rounding. Example: scroop at density 2.0 gives 32 × 2 + 0.5 =
	 * 64.5, so 64 px; cover with the folder drawer at density 1.5 gives 138 × 1.5 + 0.5 = 207.5,
	 * so 207 px. List mode changes nothing.
	 */
	private void updateColumnWidth() {
        if (gridView != null) {
        	int size;
            float density = activity.getResources().getDisplayMetrics().density;
            
            if (AppConfig.debugLog) {
            	Log.d(logTag, "setColumnWidth: " + activity.useFolderDrawer + " " + density);	
            }
            
            if (VIEW_MODE_SCROOP.equals(viewMode)) {
            	size = (int)(32 * density + 0.5f);
            	gridView.setColumnWidth(size);
            	if (AppConfig.debugLog) {
                	Log.d(logTag, "setColumnWidth: " + size);	
                }
            	gridView.setHorizontalSpacing(0);
            	gridView.setVerticalSpacing(20);
            } else if (VIEW_MODE_GRID.equals(viewMode)) {
	            // Only the drawer layout switches the grid to STRETCH_COLUMN_WIDTH and adds 10 px
	            // spacing; without the drawer, spacing is 0 and the stretch mode is left as it
	            // was.
	            if (activity.useFolderDrawer) {
	            	gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
	            	size = (int)(138 * density + 0.5f);
	            	gridView.setHorizontalSpacing(10);
	            	gridView.setVerticalSpacing(10);
	            } else {
	            	size = (int)(118 * density + 0.5f);
	            	gridView.setHorizontalSpacing(0);
	            	gridView.setVerticalSpacing(0);
	            }
	            gridView.setColumnWidth(size);
	            if (AppConfig.debugLog) {
	            	Log.d(logTag, "setColumnWidth: " + size);	
	            }	
            }
        }
	}
	
	/**
	 * Does nothing until the adapter and both views exist. It checks or unchecks each adapter
	 * position in the visible view; on false it also clears the choices, so no false entries stay
	 * behind. It always ends by refreshing the download Cancel button.
	 */
	final void setAllItemsChecked(boolean state) {
        if ((adapter == null) || (listView == null) || (gridView == null)) {
    		return;
    	}
    	int count = adapter.getCount();
    	if (VIEW_MODE_LIST.equals(viewMode)) {
	    	for (int i = 0; i < count; i++) {
	    		listView.setItemChecked(i, state);
	    	}
	    	if (!state) {
	    		listView.clearChoices();
	    	}
    	} else {
        	for (int i = 0; i < count; i++) {
        		gridView.setItemChecked(i, state);
        	}
        	if (!state) {
        		gridView.clearChoices();
        	}
    	}
        updateCancelButton();
    }

    /**
     * Encodes the first visible position and its child's top offset relative to the padding as
     * "pos,top"; top is 0 when no child is laid out. Example: position 12 with child top 10 and
     * padding 44 gives "12,-34".
     */
    private String captureScrollPosition() {
    	String position;
    	if (VIEW_MODE_LIST.equals(viewMode)) {
    		int pos = listView.getFirstVisiblePosition();
    		View v = listView.getChildAt(0);
    		int top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());
    		position = pos + "," + top;
    		if (AppConfig.debugLog) {
    			Log.d(logTag, "change to series from list position: " + position);
    		}
        } else {
        	int pos = gridView.getFirstVisiblePosition();
    		View v = gridView.getChildAt(0);
            int top = (v == null) ? 0 : (v.getTop() - gridView.getPaddingTop());
            position = pos + "," + top;
            if (AppConfig.debugLog) {
                Log.d(logTag, "change to series from list position: " + position);
            }
        }
    	return position;
    }

	/**
	 * Inflated against opPanel for its layout params but not attached; onActivityCreated adds it.
	 * In the cloud folder, Upload and Move are disabled.
	 */
	private View createListEditPopup() {
		LayoutInflater factory = LayoutInflater.from(activity);
		View popup = factory.inflate(R.layout.bookshelf_list_edit_pop, opPanel, false);
		popup.findViewById(R.id.select_all).setOnClickListener(selectListener);
		popup.findViewById(R.id.deselect_all).setOnClickListener(selectListener);
		popup.findViewById(R.id.move_folder).setOnClickListener(editActionListener);
	    popup.findViewById(R.id.move_trash).setOnClickListener(editActionListener);
	    popup.findViewById(R.id.upload).setOnClickListener(editActionListener);
	    popup.findViewById(R.id.download).setOnClickListener(editActionListener);
	    if (args.itemId == LIB_FOLDER_CLOUD) {
	    	popup.findViewById(R.id.upload).setEnabled(false);
	    	popup.findViewById(R.id.move_folder).setEnabled(false);
	    } else {
	    	popup.findViewById(R.id.upload).setEnabled(true);
	    	popup.findViewById(R.id.move_folder).setEnabled(true);
	    }
		return popup;
	}
	
	/**
	 * The trash panel offers only Move and Delete, both routed to editActionListener.
	 */
	private View createTrashPopup() {
		LayoutInflater factory = LayoutInflater.from(activity);
		View popup = factory.inflate(R.layout.bookshelf_trash_pop, opPanel, false);
		popup.findViewById(R.id.move_folder).setOnClickListener(editActionListener);
	    popup.findViewById(R.id.delete).setOnClickListener(editActionListener);
		return popup;
	}

    /**
     * Applies only in the download folder and enables Cancel only when at least one row is
     * checked. Below Honeycomb the count is fixed at 1, so Cancel stays enabled there, as
     * createDownloadPopup also leaves it.
     */
    final void updateCancelButton() {
		if (args.itemId == LIB_FOLDER_DOWNLOAD) {
	    	int count;
	    	if (Support.getSdkVersion() < Build.VERSION_CODES.HONEYCOMB) {
	    		count = 1;
	    	} else if (VIEW_MODE_LIST.equals(viewMode)) {
	    		count = listView.getCheckedItemCount();
	    	} else if (gridView != null) {
	    		count = gridView.getCheckedItemCount();
	    	} else {
	    		count = 0;
	    	}
			if (AppConfig.debugLog) {
	    		Log.d(logTag, "EditCheckListener: " + count);
	    	}
			if (count > 0) {
				downloadPopup.findViewById(R.id.cancel).setEnabled(true);
			} else {
				downloadPopup.findViewById(R.id.cancel).setEnabled(false);
			}
		}
	}

	/**
	 * Cancel starts disabled on Honeycomb and later and is enabled later by updateCancelButton as
	 * rows get checked.
	 */
	private View createDownloadPopup() {
		LayoutInflater factory = LayoutInflater.from(activity);
		View popup = factory.inflate(R.layout.bookshelf_download_edit_pop, opPanel, false);
		popup.findViewById(R.id.resume).setOnClickListener(downloadActionListener);
		popup.findViewById(R.id.cancel_all).setOnClickListener(downloadActionListener);
		popup.findViewById(R.id.cancel).setOnClickListener(downloadActionListener);
		if (Support.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
			popup.findViewById(R.id.cancel).setEnabled(false);
		}
		return popup;
	}
	
	/**
	 * Reads the checked positions of the visible view and keeps only true entries, because the
	 * array can keep unchecked positions with false values. A row whose hash is "a,b,c" adds three
	 * ids; otherwise its bookId is added. Rows that fail lookup are skipped. Returns null, not an
	 * empty array, when nothing is selected.
	 */
	final String[] getSelectedBookIds() {
    	String[] books = null;
        SparseBooleanArray items;
        if (!VIEW_MODE_LIST.equals(viewMode)) {
        	items = gridView.getCheckedItemPositions();
        } else {
        	items = listView.getCheckedItemPositions();
        }

        if ((items != null) && (items.size() != 0)) {
			if (AppConfig.debugLog) {
				Log.v(logTag, "getSelectedBooks: size=" + items.size());
			}

        	ArrayList<String> selections = new ArrayList<String>();

        	for (int i = 0; i < items.size(); i++) {
        		if (items.valueAt(i)) {
        			try {
        				int index = items.keyAt(i);
        				BookData info = adapter.getItem(index);
        				if (info.hash != null) {
        					selections.addAll(Arrays.asList(info.hash.split(",")));
        				} else {
        					selections.add(info.bookId);	
        				}
        			} catch (Exception e) {
        				if (AppConfig.debugLog) {
        					e.printStackTrace();
        				}
        			}
        		}
        	}

        	if (selections.size() == 0) {
        		if (AppConfig.debugLog) {
        			Log.d(logTag, "no selected books");
        		}
        	} else {
        	    books = selections.toArray(new String[selections.size()]);
        	}
        } else {
        	if (AppConfig.debugLog) {
        		Log.d(logTag, "no checked item");
        	}
        }
        
        return books;
    }

	/**
	 * A non-null value hides the empty message. The adapter gets the list only when the value is a
	 * List; otherwise it gets null while the empty text stays hidden. A null result shows the HTML
	 * empty message, clears the adapter, hides the panel and re-enables pull-to-refresh.
	 */
	public void handleLoadResult(Loader<LoadResult> loader, LoadResult data) {
    	if (AppConfig.debugLog) {
			Log.i(logTag, "==> onLoadFinished");
		}
    	loaded = true;
    	setRefreshing(false);

        progressText.setVisibility(View.GONE);
        
		if ((data != null) && (data.value != null)) {
			emptyText.setVisibility(View.GONE);
			List<BookData> books = null;
			if (data.value instanceof List) {
				@SuppressWarnings("unchecked")
				List<BookData> items = (List<BookData>)data.value;
				books = items;
				if (AppConfig.debugLog) {
					Log.d(logTag, "loaded " + items.size() + " books");
				}
			}
			adapter.replaceItems(books);
			// The panel shows in edit mode and always in the trash and download folders; it is
			// never hidden here, only in setEditMode and the empty branch.
			if (editMode || (args.itemId == LIB_FOLDER_TRASH) || (args.itemId == LIB_FOLDER_DOWNLOAD)) {
				opPanel.setVisibility(View.VISIBLE);
			} 
	    	if (args.itemId != LIB_FOLDER_TRASH) {
				if (editMode) {
					finishEditButton.setVisibility(View.VISIBLE);
				} else {
					editButton.setVisibility(View.VISIBLE);
				}
			}
	    	
	    	// A volumeCount above 1 means a series is shown: the series title is used and Back
	    	// returns to the folder.
	    	if (args.volumeCount > 1) {
	    		if (offline) {
		            titleText.setText(args.volumeTitle + getString(R.string.title_local_only));
		        } else {
		        	titleText.setText(args.volumeTitle);
		        }
	            backButton.setVisibility(View.VISIBLE);
	    	} else {
	    		if (offline) {
		        	titleText.setText(args.name + getString(R.string.title_local_only));
		        } else {
		        	titleText.setText(args.name);
		        }
	            backButton.setVisibility(View.GONE);
	    	}
	    	
	    	// Everything in the trash starts selected after each load, so its actions apply to all
	    	// rows unless the user unchecks some.
	    	if (args.itemId == LIB_FOLDER_TRASH) {
	    		setAllItemsChecked(true);
	    	}
	    	if (args.itemId == LIB_FOLDER_DOWNLOAD) {
	    		updateCancelButton();
	    	}
		} else {
			Spanned msg = Html.fromHtml(getString(R.string.no_book_in_the_folder));
			
            emptyText.setText(msg);
			emptyText.setVisibility(View.VISIBLE);
			adapter.replaceItems(null);
			opPanel.setVisibility(View.GONE);
			refreshLayout.setEnabled(true);
		}
	}

	/**
	 * Stored for the next query and passed as "search_text"; null is passed through as is.
	 */
	public void setSearchText(String text) {
		searchText = text;
		reloadBooks();
	}
	
	void setRefreshing(boolean state) {
		if (refreshLayout != null) {
			refreshLayout.setRefreshing(state);
		}
	}
	
	/**
	 * Returns true only when it leaves edit mode, so any other back press is left to the activity.
	 */
	boolean handleBack() {
		boolean handled = false;
		if (AppConfig.debugLog) {
			Log.v(logTag, "onBackPressed: back from key");
		}
		if ((args != null) && editMode) {
			setEditMode(false);
			adapter.notifyDataSetChanged();
			handled = true;
		}
		return handled;
	}
    
    /**
     * Builds the loader bundle from the folder, sort and search state. series_id is added only for
     * a series and query_string only when set. restartLoader drops any running load with this id
     * and calls onCreateLoader again. Nothing happens before args exists or while detached.
     */
    public void reloadBooks() {
    	if (AppConfig.debugLog) {
    		Log.d(logTag, "reloadBook: start background loader");
    	}
    	
    	if (args != null) {
    		int id = LOADER_BOOK_LIST;
	    	Bundle bundle = new Bundle();
	    	bundle.putInt("folder_id", args.itemId);
	    	bundle.putInt("sort_key", sortKey);
	    	bundle.putBoolean("sort_order", sortDescending);
	    	bundle.putString("search_text", searchText);
	    	if (args.volumeCount > 1) {
	    		bundle.putInt("series_id", args.titleId);
	    	}
	    	if (args.query != null) {
	    		bundle.putString("query_string", args.query);
	    	}
	        if (isAdded()) {
            	try {
            		getLoaderManager().restartLoader(id, bundle, this);
	            } catch (Exception e) {
	            	if (AppConfig.debugLog) {
	            		e.printStackTrace();
	            	}
	            }
        	}
    	}
    }
    
    /**
     * Only a plain folder, with volumeCount 0, takes the new name; series titles are kept.
     */
    public void setFolderTitle(String title) {
    	if ((args.volumeCount == 0) && (title != null)) {
	    	args.name = title;
	    }
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
    	if (AppConfig.debugLog) {
    		Log.i(logTag, "==> onActivityCreated");
    	}
    	
    	super.onActivityCreated(savedInstanceState);
    	
    	// The host must be a BookshelfActivity; the cast fails with another activity.
    	activity = (BookshelfActivity)getActivity();
    	if (AppConfig.debugLog) {
    		Log.d(logTag, "isTablet=" + activity.useFolderDrawer);
    	}
    	Bundle arg = getArguments();
        if (arg != null) {
        	if (AppConfig.debugLog) {
        		Log.d(logTag, arg.toString());
        	}
        	args = new FolderItem(arg);
        }
        
    	SharedPreferences shared = AppPreferences.getAppPreferences(activity);
    	sortDescending = shared.getBoolean(KEY_SORT_ORDER, false);
    	sortKey = shared.getInt(KEY_SORT_KEY, 0);

    	// The adapter is kept across view recreation, while the panel contents below are rebuilt
    	// for the new view each time.
    	if (adapter == null) {
        	adapter = new BookListAdapter(this, activity);
    	}
    	
    	// Clears the panel first so a recreated view never gets a second popup; downloadPopup is
    	// reset because only the download folder uses it.
    	opPanel.removeAllViews();
    	downloadPopup = null;
    	if (args.itemId == LIB_FOLDER_DOWNLOAD) {
    		downloadPopup = createDownloadPopup();
    		opPanel.addView(downloadPopup);
    	} else if (args.itemId == LIB_FOLDER_TRASH) {
	    	View trashPopup = createTrashPopup();
	    	opPanel.addView(trashPopup);
	    } else {
	    	View listPopup = createListEditPopup();
	    	opPanel.addView(listPopup);
	    }
    	opPanel.setVisibility(View.GONE);
		
        offline = BookshelfPrefs.isOfflineMode(activity);

        imageCache = new ImageLoader(activity);
        
        // Started before the saved scroll states are read; those are applied later, when onResume
        // calls setViewMode.
        reloadBooks();
        
        if (savedInstanceState != null) {
        	// restore saved scroll state
        	listState = savedInstanceState.getParcelable("listState");
        	gridState = savedInstanceState.getParcelable("gridState");
        }
	}
	
	@Override
	public void onClick(View view) {
		// Every button shares the 500 ms click lock, so a double tap cannot pop the back stack
		// twice or toggle offline mode back.
		if (!acquireClickLock()) {
			switch (view.getId()) {
			case R.id.back:
				if (AppConfig.debugLog) {
					Log.d(logTag, "onClick: back from series");
				}
				getFragmentManager().popBackStack();
				break;
			case R.id.refresh:
				activity.requestBookList(args.itemId, false, true);
				break;
			case R.id.online:
				setOfflineMode(!offline);
				break;
			case R.id.edit:
				setEditMode(true);
				adapter.notifyDataSetChanged();
				break;
			case R.id.finish_edit:
				setEditMode(false);
				adapter.notifyDataSetChanged();
				break;
			case R.id.login_warning:
				activity.showAccountDialog();
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
    	if (AppConfig.debugLog) {
    		Log.i(logTag, "==> onCreate");
    	}
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
	}
    
    /**
     * The parameter args, the loader bundle, shadows the field, so this.args is used for the
     * title. Starting a load shows the refresh spinner, clears all checks and hides the empty text
     * before the BookLoader is built.
     */
    @Override
    public Loader<LoadResult> onCreateLoader(int id, Bundle args) {
    	if (AppConfig.debugLog) {
    		Log.i(logTag, "==> onCreateLoader: " + args.toString());
    	}
    	
        setRefreshing(true);
    	
    	setAllItemsChecked(false);
        
    	if (this.args.volumeCount > 1) {
    		if (offline) {
	            titleText.setText(this.args.volumeTitle + getString(R.string.title_local_only));
	        } else {
	        	titleText.setText(this.args.volumeTitle);
	        }
            backButton.setVisibility(View.VISIBLE);
    	} else {
    		if (offline) {
	        	titleText.setText(this.args.name + getString(R.string.title_local_only));
	        } else {
	        	titleText.setText(this.args.name);
	        }
            backButton.setVisibility(View.GONE);
    	}
    	
        emptyText.setVisibility(View.GONE);
    	
        loader = new BookLoader(activity, this, args);
        return loader;
    }
    
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	if (AppConfig.debugLog) {
    		Log.i(logTag, "onCreateOptionsMenu");
    	}
    	
        inflater.inflate(R.menu.bookshelf_book, menu);
	}

	/**
	 * Every control starts hidden; handleLoadResult and setEditMode show the ones that fit the
	 * folder once data arrives.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (AppConfig.debugLog) {
			Log.i(logTag, "==> onCreateView");
		}
		
		View view = inflater.inflate(R.layout.bookshelf_book_list, container, false);
        
        refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh);
		// Pull distance is given in raw pixels.
		refreshLayout.setDistanceToTriggerSync(240);
		refreshLayout.setOnRefreshListener(refreshListener);
		refreshLayout.setColorSchemeColors(Color.RED, Color.BLUE, Color.GREEN);

        listView = (ListView)view.findViewById(R.id.list);
        listView.setItemsCanFocus(false);
        listView.setOnItemClickListener(this);
        listView.setVerticalFadingEdgeEnabled(false);
        listView.setOnScrollListener(scrollListener);
        
		gridView = (GridView)view.findViewById(R.id.grid);
        gridView.setVerticalFadingEdgeEnabled(false);
        gridView.setOnItemClickListener(this);
        gridView.setOnScrollListener(scrollListener);
        
        progressText = (TextView)view.findViewById(R.id.progress_text);
        
        emptyText = (TextView)view.findViewById(R.id.empty);
        
        loginWarningView = view.findViewById(R.id.login_warning);
        loginWarningView.setOnClickListener(this);
        
        titleText = (TextView)view.findViewById(R.id.title_text);
        backButton = view.findViewById(R.id.back);
        backButton.setOnClickListener(this);
        view.findViewById(R.id.refresh).setOnClickListener(this);
        onlineButton = view.findViewById(R.id.online);
        onlineButton.setOnClickListener(this);
        editButton = view.findViewById(R.id.edit);
        editButton.setOnClickListener(this);
        finishEditButton = view.findViewById(R.id.finish_edit);
        finishEditButton.setOnClickListener(this);
        opPanel = (FrameLayout)view.findViewById(R.id.op_panel);
        
    	emptyText.setVisibility(View.GONE);
    	backButton.setVisibility(View.GONE);
    	loginWarningView.setVisibility(View.GONE);
    	editButton.setVisibility(View.GONE);
    	finishEditButton.setVisibility(View.GONE);
    	opPanel.setVisibility(View.GONE);
        
        return view;
	}

	/**
	 * The adapter outlives the view, so its cached bitmaps are recycled and the map cleared; a
	 * recycled bitmap cannot be drawn again. The image cache is cleared too, and any failure is
	 * only printed in debug builds.
	 */
	@Override
	public void onDestroyView() {
		if (AppConfig.debugLog) {
			Log.i(logTag, "==> onDestroyView");
		}
		super.onDestroyView();
		
		try {
			if (adapter != null) {
				if (adapter.bitmapCache != null) {
					for (int i = 0; i < adapter.bitmapCache.size(); i++) {
						Bitmap bitmap = adapter.bitmapCache.valueAt(i);
						bitmap.recycle();
					}
					adapter.bitmapCache.clear();
				}
			}
			if (imageCache != null) {
				imageCache.clearCache();
			}
			
		} catch (Exception e) {
			if (AppConfig.debugLog) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps open nothing in edit mode, where they only toggle the row's check through the
		// choice mode.
		if (!editMode) {
			if (!acquireClickLock()) {
		    	if (AppConfig.debugLog) {
		    		Log.d(logTag, "onListItemClick: id=" + id + " pos=" + position);
		    	}
		    	
		    	Object item = adapter.getItem(position);
		    	if (item != null) {
		    		selectedBook = (BookData)item;
		    		
		    		// A row with lastPosition 0 and a nonzero flag is ignored.
		    		if ((selectedBook.lastPosition == 0) && (selectedBook.flag != 0)) {
		    			return;
		    		}
		    		
		    		// A lastPosition above 1 marks a series row. A copy of the current folder gets
		    		// the note as volumeTitle, downloadState as titleId and lastPosition as
		    		// volumeCount, and the activity shows it.
		    		if ((selectedBook.lastPosition > 1)) {
		    			if (AppConfig.debugLog) {
		    				Log.d(logTag, "volumeCount=" + selectedBook.lastPosition);
		    			}
		    			FolderItem folder = new FolderItem(args);
		    			folder.volumeTitle = selectedBook.note;
		    			folder.titleId = selectedBook.downloadState;
		    			folder.volumeCount = selectedBook.lastPosition;
		    			activity.showFolder(folder, true);
		    			
		    		} else {
		        		// Taps in the trash do nothing. Elsewhere a local book opens, a book
		        		// marked noDownload shows a notice, and any other book starts a one-item
		        		// download.
		        		if (args.itemId != LIB_FOLDER_TRASH) {
		        			if (selectedBook.isLocal) {
		        		    	if (activity != null) {
		        		    		openSelectedBook();
		        	    		}
		        			} else if (selectedBook.noDownload) {
	                            AlertDialogs.showInfoDialog(activity, R.string.non_supported_os,
	                            		null);
	                        } else if (activity != null) {
				        		String[] books = new String[]{selectedBook.bookId};
				        		activity.downloadBooks(books, true);
		        		    }
		        		}
		    		}
		    	}
			}
        }
	}

	@Override
	public void onLoadFinished(Loader<LoadResult> loader, LoadResult data) {
		handleLoadResult(loader, data);
	}

	/**
	 * The adapter keeps its last items, since nothing here clears them.
	 */
	@Override
	public void onLoaderReset(Loader<LoadResult> loader) {
		if (AppConfig.debugLog) {
			Log.i(logTag, "==> onLoaderReset");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = true;
		switch (item.getItemId()) {
		case R.id.series_mode:
			if (AppConfig.debugLog) {
				Log.d(logTag, "onOptionsItemSelected: series_mode");
			}
			item.setChecked(!item.isChecked());
			BookshelfPrefs.setSeriesMode(activity, item.isChecked());
			reloadBooks();
			break;
		case R.id.offline_mode:
			if (AppConfig.debugLog) {
				Log.d(logTag, "onOptionsItemSelected: offline_mode");
			}
			item.setChecked(!item.isChecked());
			setOfflineMode(item.isChecked());
			break;
		case R.id.cover_view:
			// The position is taken before the switch and applied after notifyDataSetChanged, so
			// the new view shows roughly the same first item.
			String position = captureScrollPosition();
			setViewMode(VIEW_MODE_GRID);
			BookshelfPrefs.setViewMode(activity, viewMode);
			adapter.notifyDataSetChanged();
			restoreScrollPosition(position);
			break;
		case R.id.list_view:
			String pos = captureScrollPosition();
			setViewMode(VIEW_MODE_LIST);
			BookshelfPrefs.setViewMode(activity, viewMode);
			adapter.notifyDataSetChanged();
			restoreScrollPosition(pos);
			break;
	    case R.id.scroop_view:
	        String p = captureScrollPosition();
	    	setViewMode(VIEW_MODE_SCROOP);
	    	BookshelfPrefs.setViewMode(activity, viewMode);
			adapter.notifyDataSetChanged();
	        restoreScrollPosition(p);
	        break;
		// Keys 0, 1 and 2 follow the order of SORT_TITLES.
		case R.id.sort_book:
			setSortKey(0);
			break;
		case R.id.sort_author:
			setSortKey(1);
			break;
		case R.id.sort_date:
			setSortKey(2);
			break;
		case R.id.sort_ascend:
			setSortOrder(false);
			break;
		case R.id.sort_descend:
			setSortOrder(true);
			break;
		default:
	        // Unhandled items go to the superclass, whose result is returned.
	        handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
    
	/**
	 * Marks the series, offline, view-mode, sort-key and sort-order items to match the current
	 * state and writes the current view and sort into the group titles. Nothing changes until
	 * onActivityCreated has set activity.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (AppConfig.debugLog) {
			Log.i(logTag, "onPrepareOptionsMenu: " + viewMode + " " + sortKey);
		}
		
		if (activity != null) {
			String title, viewItem, sortOrder;
			
			boolean series = BookshelfPrefs.isSeriesMode(activity);
			menu.findItem(R.id.series_mode).setChecked(series);
			menu.findItem(R.id.offline_mode).setChecked(offline);
			
			if (viewMode.equals(VIEW_MODE_GRID)) {
				viewItem = getString(R.string.cover_view);
				title = String.format(getString(R.string.view_title), viewItem);
				menu.findItem(R.id.cover_view).setChecked(true);
			} else if (viewMode.equals(VIEW_MODE_SCROOP)) {
				viewItem = getString(R.string.scroop_view);
				title = String.format(getString(R.string.view_title), viewItem);
				menu.findItem(R.id.scroop_view).setChecked(true);
			} else {
				viewItem = getString(R.string.list_view);
				title = String.format(getString(R.string.view_title), viewItem);
				menu.findItem(R.id.list_view).setChecked(true);
			}
	    	menu.findItem(R.id.display_mode).setTitle(title);
	    	
	    	String key = String.format(getString(R.string.sort_title), getString(SORT_TITLES[sortKey]));
	    	menu.findItem(R.id.sort_key).setTitle(key);
	    	if (sortKey == 0) {
	    		menu.findItem(R.id.sort_book).setChecked(true);
	    	} else if (sortKey == 1) {
	    		menu.findItem(R.id.sort_author).setChecked(true);
	    	} else if (sortKey == 2) {
	    		menu.findItem(R.id.sort_date).setChecked(true);
	    	}
	    	
	    	sortOrder = String.format(getString(R.string.order_title), getString(R.string.sort_ascend));
	    	if (sortDescending) {
	    		sortOrder = String.format(getString(R.string.order_title), getString(R.string.sort_descend));
	    	} else {
	    		sortOrder = String.format(getString(R.string.order_title), getString(R.string.sort_ascend));
	    	}
	    	menu.findItem(R.id.sort_order).setTitle(sortOrder);
	    	if (sortDescending) {
	    		menu.findItem(R.id.sort_descend).setChecked(true);
	    	} else {
	    		menu.findItem(R.id.sort_ascend).setChecked(true);
	    	}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The list shown again after Back from a series is the one that search and reloads reach.
		activity.folderListFragment = this;
		
    	if (AppConfig.debugLog) {
    		Log.i(logTag, "==> onResume: " + editMode);
    	}
    	
    	// The warning stays visible while no credentials are stored and hides once they are.
    	if (!EBookSettingsDao.hasCredentials(getActivity())) {
            loginWarningView.setVisibility(View.VISIBLE);
        } else {
            loginWarningView.setVisibility(View.GONE);
        }
    	
        offline = BookshelfPrefs.isOfflineMode(activity);
        onlineButton.setSelected(offline);
        
        SharedPreferences shared = AppPreferences.getAppPreferences(activity);
        currentBookId = shared.getString(KEY_CURRENT_ID, null);
        displayIcon = shared.getBoolean(KEY_BOOKSHELF_DISPLAY_ICON, true);
        if (args.itemId == LIB_FOLDER_CLOUD) {
        	displayIcon = false;
        }
        if (AppConfig.debugLog) {
        	Log.d(logTag, "mCurrentBookID=" + currentBookId + " isDisplayIcon=" + displayIcon);
        }

        // The mode is reread each resume, so a change made elsewhere is applied when this fragment
        // returns.
        viewMode = BookshelfPrefs.getViewMode(activity);
        setViewMode(viewMode);
        
        // After the first result, onContentChanged asks the existing loader to load again rather
        // than starting a new one.
        if (loader != null) {
        	if (loaded) {
        		loader.onContentChanged();
        	}
        }
        // needSync is cleared before the request, so the sync runs once per flag; the trash folder
        // instead requests a plain reload on every resume.
        if (args.needSync) {
        	args.needSync = false;
        	setRefreshing(true);
        	if (AppConfig.debugLog) {
        		Log.d(logTag, "onResume: startSyncFolder now");
        	}
        	activity.requestBookList(args.itemId, true, false);
        } else if (args.itemId == LIB_FOLDER_TRASH) {
        	// sync trash whenever onResume is called
        	activity.requestBookList(args.itemId, false, false);
        }
	}

	/**
	 * Saves both views' scroll states into the bundle and keeps them in the fields too, so a later
	 * setViewMode in this instance also restores them.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
    	if (AppConfig.debugLog) {
    		Log.i(logTag, "==> onSaveInstanceState");
    	}
		super.onSaveInstanceState(outState);
		
    	if (listView != null) {
    		listState = listView.onSaveInstanceState();
    		outState.putParcelable("listState", listState);
    	}
    	if (gridView != null) {
    		gridState = gridView.onSaveInstanceState();
    		outState.putParcelable("gridState", gridState);
    	}
	}

}
