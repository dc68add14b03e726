/*
 * Shows the bookshelf folder list, keeps one folder highlighted and tells BookshelfActivity which
 * folder to display. Loader id 100, with this fragment as callbacks and a FolderLoader given an
 * is_edit_mode flag, reloads the list. Loader id 200, with folderActionCallbacks, carries create,
 * rename and delete requests as Bundle keys. handleFolderList chooses the selection from the
 * launch intent, from saved preferences or from the previous highlight. onItemClick saves a tapped
 * folder to preferences. Names pass through validateFolderName before any request is sent, and the
 * busy flag with debounce throttles the button panel.
 */
package jp.zensatec.ebireader.bookshelf;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import id.brivavel.ebireader.R;

import java.util.List;

import app.deviceinfo.LoadResult;
import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.BookRegistry;
import jp.zensatec.ebireader.db.EBookSettingsDao;
import jp.zensatec.ebireader.dialog.AlertDialogs;
import jp.zensatec.ebireader.download.TrunkHttpClient;
import jp.zensatec.ebireader.prefs.AppPreferences;

public class FolderListFragment extends Fragment implements LoaderManager.LoaderCallbacks<LoadResult>,
		View.OnClickListener, AdapterView.OnItemClickListener {
	ListView listView;
	View progressView;
	private TextView emptyView;
	private View editFolderButton;
	private View editFinishButton;
	/**
	 * While true, reloads keep the current highlight and shown folder, and taps on list items are
	 * ignored.
	 */
	public boolean editMode = false;
	BookshelfActivity activity;
	/**
	 * Most recent FolderLoader. onResume calls onContentChanged on it to refresh the list after
	 * the first load.
	 */
	public Loader<LoadResult> loader = null;
	private FolderListAdapter folderAdapter;
	/**
	 * Stays false until the first non-empty result. Until then the selection comes from the intent
	 * or preferences, and the chosen folder is shown.
	 */
	private boolean initialLoadDone = false;
	/**
	 * Refreshed in onResume from stored credentials. When false, the folder name dialog is
	 * refused.
	 */
	private boolean loggedIn = true;
	private Handler handler = new Handler();
	boolean busy = false;
	/**
	 * itemId of the folder to reselect after a reload. It is captured in onCreateLoader or set on
	 * tap; 0 means none.
	 */
	private int selectedFolderId = 0;

	FilterCheckListener dataObserver = new FilterCheckListener(this);

	public FolderListFragment() {
	}

	void deleteFolder(int folderId) {
		if (AppConfig.debugLog) {
			Log.d("FolderList", "deleteFolder: folderID=" + folderId);
		}
		// All folder actions share loader id 200, so restartLoader replaces any earlier loader
		// with that id.
		Bundle extra = new Bundle();
		extra.putInt("delete_folder", folderId);
		// Nothing is sent while the fragment is detached, because getLoaderManager needs an
		// attached fragment. Errors are only logged in debug builds.
		if (isAdded()) {
			try {
				getLoaderManager().restartLoader(200, extra,
						folderActionCallbacks);
			} catch (Exception e) {
				if (AppConfig.debugLog) {
					e.printStackTrace();
				}
			}
		}
	}

	void renameFolder(int folderId, String folder_name) {
		// validateFolderName shows its own error and returns null, so null simply ends the request
		// here.
		folder_name = validateFolderName(folder_name);
		if (folder_name != null) {
			if (AppConfig.debugLog) {
				Log.d("FolderList", "renameFolder: folder_name=[" + folder_name + "]");
			}
			Bundle extra = new Bundle();
			extra.putString("rename_folder", folder_name);
			extra.putInt("rename_id", folderId);
			if (isAdded()) {
				try {
					getLoaderManager().restartLoader(200, extra,
							folderActionCallbacks);
				} catch (Exception e) {
					if (AppConfig.debugLog) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	void createFolder(String folder_name) {
		folder_name = validateFolderName(folder_name);
		if (folder_name != null) {
			if (AppConfig.debugLog) {
				Log.d("FolderList", "createFolder: folder_name=[" + folder_name + "]");
			}
			Bundle extra = new Bundle();
			extra.putString("new_folder", folder_name);
			if (isAdded()) {
				try {
					getLoaderManager().restartLoader(200, extra,
							folderActionCallbacks);
				} catch (Exception e) {
					if (AppConfig.debugLog) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private void setEditMode(boolean set) {
		activity.expandFolderView(set);
	}

	private String validateFolderName(String folder_name) {
		String name = folder_name;
		// An apostrophe or a percent sign anywhere in the name rejects it outright.
		if (name.indexOf('\'') != -1 || name.indexOf('%')!=-1) {
			name = null;
			AlertDialogs.showErrorDialog(activity, R.string.invalid_folder_name, null);
		} else {
			// Leading and trailing whitespace is trimmed before the emptiness check. For example,
			// "  Comics  " becomes "Comics", while "   " becomes empty and is rejected.
			name = name.replaceAll("\\s+$", "");
			name = name.replaceAll("^\\s+", "");
			if (name.length() < 1) {
				AlertDialogs.showErrorDialog(activity, R.string.folder_name_is_not_valid, null);
				name = null;
			} else {
				// The name is cut to 30 characters before the duplicate check, so a 35-character
				// name clashes if its first 30 characters match an existing folder.
				if (name.length() > 30) {
					name = name.substring(0, 30);
				}
				if (folderAdapter != null) {
					if (folderAdapter.getCount() > 0) {
						for (int i = 0; i < folderAdapter.getCount(); i++) {
							FolderItem item = folderAdapter.getItem(i);
							// Entries of type 2 are never compared. A rename to a folder's own
							// current name also matches here and is rejected.
							if (item.type != 2 && item.name.equals(name)) {
								String msg = activity.getString(R.string.failed_to_create_folder)
										+ "\n\n" + activity.getString(R.string.same_folder);
								AlertDialogs.showErrorTextDialog(activity, msg, null);
								name = null;
								break;
							}
						}
					}
				}
			}
		}
		return name;
	}

	@SuppressLint("InflateParams")
	final void showFolderNameDialog(final int folderId, final String oldName) {
		if (AppConfig.debugLog) {
			Log.d("FolderList", "askFolderName: " + oldName);
		}
		// Login is checked first and network second. Either failure shows an info message and no
		// dialog.
		if (!loggedIn) {
			AlertDialogs.showInfoDialog(activity, R.string.need_login_to_create_folder, null);
			return;
		} else if (!TrunkHttpClient.isNetworkConnected(activity)) {
			AlertDialogs.showInfoDialog(activity, R.string.offline_no_edit, null);
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialog_input_text, null, false);
		final TextView msg = (TextView) layout.findViewById(R.id.message);
		final EditText editText = (EditText) layout.findViewById(R.id.input_text);
		editText.setFilters(BookRegistry.singleLineFilters);
		editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// A negative folderId (onClick passes -1) means create. Otherwise the dialog renames, with
		// the old name filled in and the cursor at its end.
		if (folderId < 0) {
			builder.setTitle(R.string.create_new_folder);
			msg.setText(R.string.create_folder_warning);
		} else {
			builder.setTitle(R.string.rename_folder);
			msg.setText(R.string.rename_folder_warning);
			if (oldName != null) {
				editText.setText(oldName);
				editText.setSelection(oldName.length());
			}
		}
		builder.setView(layout);
		// The OK button and the IME Done key both lead to createFolder or renameFolder with the
		// same folderId. The editor listener needs the created dialog so it can dismiss it.
		builder.setPositiveButton(R.string.ok, new FolderNameListener(this, editText, folderId))
				.setNegativeButton(R.string.cancel, null);
		final AlertDialog dialog = builder.create();
		editText.setOnEditorActionListener(new FolderNameEditorListener(this, editText, folderId, dialog));
		dialog.show();
	}

	/**
	 * チャタリングガード
	 * 
	 * @return true: 処理を継续しない
	 */
	final boolean debounce() {
		// The first tap sets busy and schedules ClearEditModeTask 500 ms later; onResume also
		// clears busy.
		boolean bust = busy;
		if (!bust) {
			busy = true;
			handler.postDelayed(new ClearEditModeTask(this), 500);
		}
		return bust;
	}

	public void handleFolderList(Loader<LoadResult> loader, final LoadResult result) {
		if (AppConfig.debugLog) {
			Log.i("FolderList", "==> onLoadFinished: isEditMode=" + editMode + " " + loader.getId());
		}
		progressView.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);

		// A null result or null value shows the empty view and clears the adapter.
		if ((result != null) && (result.value != null)) {
			List<FolderItem> folders = null;
			if ((result.value != null) && (result.value instanceof List<?>)) {
				folders = (List<FolderItem>) result.value;
			}
			folderAdapter.replaceItems(folders);
			// In edit mode the list is replaced, but the highlight and the shown folder are left
			// alone.
			if (!editMode) {
				Intent intent = activity.getIntent();

				boolean trySelectLast = false;
				// On the first load only, the selection comes from the VIEW_FOLDER extra, which is
				// removed so it isn't applied again, or from the saved bookshelf_local_folder;
				// both default to 2.
				if (!initialLoadDone) {
					if ((intent != null) && intent.hasExtra("intent.arg.VIEW_FOLDER")) {
						selectedFolderId = intent.getIntExtra("intent.arg.VIEW_FOLDER", 2);
						activity.getIntent().removeExtra("intent.arg.VIEW_FOLDER");
					} else {
						selectedFolderId = AppPreferences.getAppPreferences(activity).getInt("bookshelf_local_folder", 2);
					}
					trySelectLast = true;
				}

				int pos = 0;
				// Finds the position of selectedFolderId among the entries that are not of type 2.
				// If there is no match, the loop ends at folders.size().
				for (pos = 0; pos < folders.size(); pos++) {
					FolderItem item = folders.get(pos);
					if ((item.type != 2) && (item.itemId == selectedFolderId)) {
						break;
					}
				}
				// the last folder is gone: fall back to the first entry
				if (pos >= folders.size()) {
					pos = 0;
				}
				boolean force = false;
				// A VIEW_TRUNK_FOLDER extra matches on trunkId rather than itemId, overrides the
				// position when it is found, and is removed after use.
				if ((intent != null) && intent.hasExtra("intent.arg.VIEW_TRUNK_FOLDER")) {
					int id = intent.getIntExtra("intent.arg.VIEW_TRUNK_FOLDER", -2);
					if (AppConfig.debugLog) {
						Log.d("FolderList", "selectTrunkFolder=" + id);
					}
					activity.getIntent().removeExtra("intent.arg.VIEW_TRUNK_FOLDER");
					// a trunk folder request marks the shown folder for sync even when it is not found
					force = true;
					for (int i = 0; i < folders.size(); i++) {
						FolderItem item = folders.get(i);
						if ((item.type != 2) && (item.trunkId == id)) {
							pos = i;
							break;
						}
					}
				}

				// A position of 0, whether matched or fallen back to, is moved to the entry whose
				// itemId is 2, and that folder is shown even after the first load. For example,
				// pos 0 with itemId 2 at index 3 selects and shows index 3.
				if (pos == 0) {
					for (int i = 0; i < folders.size(); i++) {
						FolderItem item = folders.get(i);
						if ((item.type != 2) && (item.itemId == 2)) {
							trySelectLast = true;
							pos = i;
							break;
						}
					}
				}

				if (AppConfig.debugLog) {
					Log.d("FolderList", "last selected folderid=" + selectedFolderId + " pos=" + pos);
				}

				folderAdapter.setSelectedPosition(pos);
				// The folder is shown only on the first load or through the itemId-2 fallback;
				// other reloads only move the highlight.
				if (trySelectLast) {
					listView.setSelection(pos - 1);
					FolderItem folder = folders.get(pos);
					if (force) {
						folder.needSync = true;
					}
					activity.showFolder(folder, false);
				}
			}
			// Set only when a result arrived, so an empty first load keeps the intent and
			// preference logic for the next one.
			initialLoadDone = true;
		} else {
			emptyView.setVisibility(View.VISIBLE);
			folderAdapter.replaceItems(null);
		}
	}

	boolean handleBackPressed() {
		// Returns true to consume the back press only while in edit mode; otherwise the activity
		// handles it.
		boolean r = false;
		if (AppConfig.debugLog) {
			Log.v("FolderList", "onBackPressed: back from key");
		}
		if (editMode) {
			setEditMode(false);
			r = true;
		}
		return r;
	}

	public void reloadFolders() {
		if (AppConfig.debugLog) {
			Log.d("FolderList", "reload folders");
		}
		Bundle extra = new Bundle();
		// Passed to FolderLoader through the args Bundle.
		extra.putBoolean("is_edit_mode", editMode);
		if (isAdded()) {
			try {
				getLoaderManager().restartLoader(100, extra, this);
			} catch (Exception e) {
				if (AppConfig.debugLog) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (AppConfig.debugLog) {
			Log.i("FolderList", "==> onActivityCreated");
		}
		activity = (BookshelfActivity) getActivity();
		// The adapter and its binding to the list are created only when missing. The adapter must
		// exist before reloadFolders, because onCreateLoader reads it.
		if (folderAdapter == null) {
			folderAdapter = new FolderListAdapter(this, activity);
		}
		if (listView.getAdapter() == null) {
			listView.setAdapter(folderAdapter);
		}
		if (editMode) {
			editFolderButton.setVisibility(View.GONE);
			editFinishButton.setVisibility(View.VISIBLE);
		} else {
			editFolderButton.setVisibility(View.VISIBLE);
			editFinishButton.setVisibility(View.GONE);
		}
		reloadFolders();
	}

	@Override
	public void onClick(View v) {
		// Taps that arrive while busy is set are dropped.
		if (debounce()) {
			return;
		}
		int id = v.getId();
		if (AppConfig.debugLog) {
			Log.d("FolderList", "onClick: id=" + id);
		}
		switch (id) {
			case R.id.create_new_folder:
				showFolderNameDialog(-1, null);
				break;
			case R.id.edit_folder:
				setEditMode(true);
				break;
			case R.id.edit_finish:
				setEditMode(false);
				break;
		}
	}

	@Override
	public Loader<LoadResult> onCreateLoader(int id, Bundle args) {
		if (AppConfig.debugLog) {
			Log.i("FolderList", "==> onCreateLoader id=" + id + " args=" + args.toString());
		}
		// Outside edit mode, this remembers the itemId at the highlighted position so
		// handleFolderList can reselect it. Position 0 leaves it at 0. For example, a highlight at
		// 4 with itemId 17 gives selectedFolderId 17.
		if (!editMode) {
			selectedFolderId = 0;
			int last = folderAdapter.getSelectedPosition();
			if (last > 0) {
				FolderItem item = folderAdapter.getItem(last);
				if (item != null) {
					selectedFolderId = item.itemId;
				}
			}
			if (AppConfig.debugLog) {
				Log.d("FolderList", "lastSelectedFolder=" + selectedFolderId);
			}
		}
		emptyView.setVisibility(View.GONE);
		loader = new FolderLoader(activity, args);
		return loader;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (AppConfig.debugLog) {
			Log.i("FolderList", "==> onCreateView");
		}
		View layout = inflater.inflate(R.layout.bookshelf_folder_list, container, false);
		listView = (ListView) layout.findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		listView.setVerticalFadingEdgeEnabled(false);
		emptyView = (TextView) layout.findViewById(R.id.empty);
		progressView = layout.findViewById(R.id.progress);
		View panel = layout.findViewById(R.id.op_panel);
		View newFolderButton = panel.findViewById(R.id.create_new_folder);
		editFolderButton = panel.findViewById(R.id.edit_folder);
		editFinishButton = panel.findViewById(R.id.edit_finish);

		newFolderButton.setOnClickListener(this);
		editFolderButton.setOnClickListener(this);
		editFinishButton.setOnClickListener(this);

		emptyView.setVisibility(View.GONE);
		// The progress view stays until handleFolderList receives the first result.
		progressView.setVisibility(View.VISIBLE);
		editFinishButton.setVisibility(View.GONE);
		return layout;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (AppConfig.debugLog) {
			Log.d("FolderList", "onItemClick: pos=" + position);
		}
		// Taps are ignored in edit mode. commit writes the choice synchronously so the next start
		// restores this folder.
		if (!editMode) {
			Object obj = parent.getItemAtPosition(position);
			if (obj instanceof FolderItem) {
				FolderItem item = (FolderItem) obj;
				folderAdapter.setSelectedPosition(position);
				SharedPreferences.Editor editor = AppPreferences.getAppPreferences(activity).edit();
				editor.putInt("bookshelf_local_folder", item.itemId);
				editor.commit();
				if (activity != null) {
					selectedFolderId = item.itemId;
					activity.showFolder(item, false);
				}
			}
		}
	}

	@Override
	public void onLoadFinished(Loader<LoadResult> loader, LoadResult result) {
		handleFolderList(loader, result);
	}

	@Override
	public void onLoaderReset(Loader<LoadResult> arg0) {
		if (AppConfig.debugLog) {
			Log.i("FolderList", "==> onLoaderReset");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (AppConfig.debugLog) {
			Log.i("FolderList", "==> onResume: mEditMode=" + editMode);
		}
		// Login state is re-read on every resume, busy is cleared, and the existing loader is
		// asked to reload only after the first load has finished.
		loggedIn = EBookSettingsDao.hasCredentials(activity);
		busy = false;
		if ((loader != null) && initialLoadDone) {
			loader.onContentChanged();
		}
	}

	/**
	 * Receives the loader-200 results for create, rename and delete.
	 */
	private FolderLoaderCallbacks folderActionCallbacks = new FolderLoaderCallbacks(this);
	View.OnClickListener cancelClickListener = new FolderDeleteClickListener(this);
	View.OnClickListener selectClickListener = new RenameClickListener(this);
}
