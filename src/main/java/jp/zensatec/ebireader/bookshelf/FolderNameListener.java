/*
 * OK handler for the folder name dialog: a negative folderId creates a folder, any other id
 * renames that folder, and FolderListFragment does the validation.
 */
package jp.zensatec.ebireader.bookshelf;

import android.content.DialogInterface;
import android.widget.EditText;

class FolderNameListener implements DialogInterface.OnClickListener {

	final FolderListFragment folderList;
	final EditText nameInput;
	final int folderId;

	FolderNameListener(FolderListFragment folderList, EditText nameInput, int folderId) {
		this.folderList = folderList;
		this.nameInput = nameInput;
		this.folderId = folderId;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String name = nameInput.getText().toString();
		if (folderId < 0) {
			folderList.createFolder(name);
		} else {
			folderList.renameFolder(folderId, name);
		}
	}
}
