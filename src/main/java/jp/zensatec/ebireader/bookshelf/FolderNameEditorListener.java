/*
 * Lets the keyboard's action key or Enter submit the folder name dialog. It does the same as the
 * OK button's FolderNameListener and then dismisses the dialog.
 */
package jp.zensatec.ebireader.bookshelf;

import android.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import jp.zensatec.ebireader.AppConfig;

class FolderNameEditorListener implements TextView.OnEditorActionListener {

	final FolderListFragment folderList;
	final EditText nameInput;
	final int folderId;
	final AlertDialog dialog;

	FolderNameEditorListener(FolderListFragment folderList, EditText nameInput, int folderId, AlertDialog dialog) {
		this.folderList = folderList;
		this.nameInput = nameInput;
		this.folderId = folderId;
		this.dialog = dialog;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean ret = false;
		boolean done = false;
		try {
			// Accepts the Done or Search action, or a raw Enter key-down; event is null for IME
			// actions, hence the null check. Any other action returns false, so the default
			// handling runs.
			if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
					|| event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				done = true;
			}
			if (done) {
				String name = nameInput.getText().toString();
				if (folderId < 0) {
					folderList.createFolder(name);
				} else {
					folderList.renameFolder(folderId, name);
				}
				// The dialog closes even when validation rejects the name, since
				// validateFolderName shows its own error. Exceptions are only logged, and false is
				// returned.
				dialog.dismiss();
				ret = true;
			}
		} catch (Exception e) {
			if (AppConfig.debugLog) {
				Log.e("FolderList", "ERROR ON INPUT TEXT", e);
			}
		}
		return ret;
	}
}
