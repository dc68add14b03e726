/*
 * Handles the buttons of the trash dialog. The dialog is always dismissed first; the local button
 * then deletes the pending books at once, and the cloud button asks for confirmation before
 * DeleteConfirmClickListener performs the delete.
 */
package jp.zensatec.ebireader.bookshelf;

import android.app.AlertDialog;
import android.view.View;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.AppConfig;

/** メニュー「削除」のタップリスナ */
class DeleteMenuClickListener implements View.OnClickListener {

    /** 親のフラグメント */
    final BookListFragment fragment;

    DeleteMenuClickListener(BookListFragment parent) {
        super();
        this.fragment = parent;
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        try {
            // The field is cleared after dismissing, so later code sees no open trash dialog. This
            // happens before either button is handled.
            if (fragment.trashDialog != null) {
                fragment.trashDialog.dismiss();
                fragment.trashDialog = null;
            }
            if (id == R.id.delete_local) {
                fragment.deleteBooks(fragment.pendingBookIds, false);
            } else if (id == R.id.delete_cloud) {
                AlertDialog.Builder alert = new AlertDialog.Builder(fragment.getActivity());
                alert.setIcon(R.drawable.ic_alert_warning)
                        .setTitle(R.string.delete_books);
                // 4: 本つくフォルダ
                if (fragment.args.itemId == 4) {
                    // The confirmation text depends on args.itemId: 4 gets select_delete_hontsuku
                    // and any other value gets select_delete.
                    alert.setMessage(R.string.select_delete_hontsuku);
                } else {
                    alert.setMessage(R.string.select_delete);
                }
                // The negative button has no listener, so cancelling only closes the alert and
                // leaves pendingBookIds unchanged.
                alert.setPositiveButton(R.string.delete, new DeleteConfirmClickListener(this));
                alert.setNegativeButton(R.string.cancel, null);
                alert.show();
            }
        } catch (Exception ex) {
            // Any failure while dismissing or building the dialogs is swallowed and only printed
            // when debug logging is on.
            if (AppConfig.debugLog) ex.printStackTrace();
        }
    }

}
