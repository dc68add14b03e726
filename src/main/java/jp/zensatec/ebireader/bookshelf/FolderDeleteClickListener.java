/*
 * Handles a delete tap on a folder row in edit mode. After a debounce check it reads the
 * FolderItem from the tapped view's tag. It refuses while offline or while the folder still holds
 * items. Otherwise it opens a confirmation dialog, and the DeleteConfirmListener does the actual
 * deletion.
 */
package jp.zensatec.ebireader.bookshelf;

import android.util.Log;
import android.view.View;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.dialog.AlertDialogs;
import jp.zensatec.ebireader.dialog.ChoiceListener;
import jp.zensatec.ebireader.download.TrunkHttpClient;

/**
 * 編集モードで"削除"を押したときの処理
 */
class FolderDeleteClickListener implements View.OnClickListener {
	final FolderListFragment fragment;

	FolderDeleteClickListener(FolderListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		// A tap that debounce() reports as too soon is ignored.
		if (fragment.debounce()) {
			return;
		}
		Object obj = view.getTag();
		if (obj == null  ||  ! (obj instanceof FolderItem)) {
			return;
		}
		if (! TrunkHttpClient.isNetworkConnected(fragment.activity)) {
			AlertDialogs.showInfoDialog(fragment.activity, R.string.offline_no_edit, null);
			return;
		}
		FolderItem folderItem = (FolderItem) obj;
		if (AppConfig.debugLog) {
			Log.d("FolderList", "deleteFolder: " + folderItem.itemId);
		}
		// A non-empty folder can't be deleted unless its itemId is 3. For example, count 5 with
		// itemId 7 stops here, while count 5 with itemId 3 goes on to the confirmation.
		if (folderItem.count > 0  &&  folderItem.itemId != 3) {
			// フォルダ削除不可能
			AlertDialogs.showInfoDialog(fragment.activity, R.string.cannot_delete_folder, null);
			return;
		}
		int stringId;
		// itemId 3 gets its own warning text, and every other folder gets the generic one.
		if (folderItem.itemId == 3) {
			stringId = R.string.are_you_sure_to_delete_preinstall;
		}
		else {
			stringId = R.string.are_you_sure_to_delete_folder;
		}
		String message = fragment.getString(stringId);
		ChoiceListener listener = new DeleteConfirmListener(this, folderItem);
		AlertDialogs.showConfirmWithTexts(fragment.activity, 0, folderItem.name, message, listener);
	}
}
