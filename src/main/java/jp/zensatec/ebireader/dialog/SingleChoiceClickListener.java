package jp.zensatec.ebireader.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

/**
 * radioボタン選択表示用.
 *
 */
final class SingleChoiceClickListener implements DialogInterface.OnClickListener {
	/**
	 * radioボタンを押下.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Checks the radio of the row at position which, unchecks the other visible rows, then forwards
		// which to the listener. The list adapter must be a SaveDeviceAdapter.
		ListView lv = ((AlertDialog) dialog).getListView();
		if (lv != null) {
			for (int i = 0; i < lv.getChildCount(); ++i) {
				DeviceItemViewHolder holder =
						(DeviceItemViewHolder) (lv.getChildAt(i).getTag());

				if (holder != null) {
					holder.radioButton.setChecked(lv.getFirstVisiblePosition() + i == which);
				}
			}

			SaveDeviceAdapter lstAdapter = (SaveDeviceAdapter) lv.getAdapter();
			if (lstAdapter != null && lstAdapter.listener != null) {
				lstAdapter.listener.onClick(dialog, which);
			}
		}
	}

}
