/*
 * Opens the folder-name dialog for the FolderItem in the tapped view's tag, after a debounce
 * check.
 */
package jp.zensatec.ebireader.bookshelf;

import android.util.Log;
import android.view.View;

import jp.zensatec.ebireader.AppConfig;

class RenameClickListener implements View.OnClickListener {
	final FolderListFragment fragment;

	RenameClickListener(FolderListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		if (fragment.debounce()) {
			return;
		}
		Object obj = view.getTag();
		// instanceof also rejects a null tag.
		if (! (obj instanceof FolderItem)) {
			return;
		}
		FolderItem folderItem = (FolderItem) obj;
		if (AppConfig.debugLog) {
			Log.d("FolderList", "renameFolder: id=" + folderItem.trunkId);
		}
		// Only a positive trunkId opens the dialog, so 0 or below does nothing.
		if (folderItem.trunkId > 0) {
			fragment.showFolderNameDialog(folderItem.trunkId, folderItem.name);
		}
	}
}
