/*
 * Handles a click on a row's radio button in the save-device dialog. It checks that row, unchecks
 * every other visible row, and forwards position to the adapter's listener. Nothing happens until
 * SaveDeviceAdapter.dialog has been set.
 */
package jp.zensatec.ebireader.dialog;

import android.view.View;
import android.widget.ListView;

/**
 * DeviceItem与えられたインデックス以外はOffにする.
 *
 */
class DeviceItemClickListener implements View.OnClickListener {
		final SaveDeviceAdapter adapter;
		final int position;

		DeviceItemClickListener(SaveDeviceAdapter adapter, int position) {
			super();
			this.adapter = adapter;
			this.position = position;
		}

		/**
		 * 指定インデックス以外のradioをOffにする.
		 */
		@Override
		public void onClick(View v) {
			if (adapter.dialog != null) {
				ListView lv = adapter.dialog.getListView();
				if (lv != null) {
					for (int i = 0; i < lv.getChildCount(); ++i) {
						DeviceItemViewHolder holder =
								(DeviceItemViewHolder) (lv.getChildAt(i).getTag());

						if (holder != null) {
							// Child index i is shifted by the first visible position to match
							// adapter positions: with rows from 3 visible, child 1 is position 4.
							holder.radioButton.setChecked(lv.getFirstVisiblePosition() + i == position);
						}
					}
				}

				if (adapter.listener != null) {
					adapter.listener.onClick(adapter.dialog, position);
				}
			}
		}

}
