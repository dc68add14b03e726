/*
 * Dialog callback for a folder-delete confirmation: it keeps the folder chosen when the dialog
 * opened and asks the fragment to delete it by trunkId, but only on the positive button.
 */
package jp.zensatec.ebireader.bookshelf;

import android.content.DialogInterface;

import jp.zensatec.ebireader.dialog.ChoiceListener;

class DeleteConfirmListener implements ChoiceListener {
	private final FolderDeleteClickListener parent;
	private final FolderItem folder;

	DeleteConfirmListener(FolderDeleteClickListener parent, FolderItem folder) {
		this.parent = parent;
		this.folder = folder;
	}

	@Override
	public void onClick(DialogInterface base, int which) {
		// Other buttons, like cancel below, do nothing, so the folder is kept.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			parent.fragment.deleteFolder(folder.trunkId);
		}
	}

	@Override
	public void onCancel(DialogInterface base) {
	}
}
