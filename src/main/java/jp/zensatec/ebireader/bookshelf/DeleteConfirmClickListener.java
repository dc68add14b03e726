/*
 * OK button of the cloud-delete confirmation. It deletes the fragment's pendingBookIds with the
 * second argument true, while the local-delete button in DeleteMenuClickListener passes false.
 */
package jp.zensatec.ebireader.bookshelf;

import android.content.DialogInterface;

/** 削除確認（アラートダイアログ）部分の OK ボタンタップリスナ */
class DeleteConfirmClickListener implements DialogInterface.OnClickListener {

    /** 親のメニューリスナ */
    final DeleteMenuClickListener parent;

    DeleteConfirmClickListener(DeleteMenuClickListener parent) {
        super();
        this.parent = parent;
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        parent.fragment.deleteBooks(parent.fragment.pendingBookIds, true);
    }

}
