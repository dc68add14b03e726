/*
 * Caches one save-device row's name, size and radio views; SaveDeviceAdapter stores it as the row
 * tag, and both click listeners read it back.
 */
package jp.zensatec.ebireader.dialog;

import android.widget.RadioButton;
import android.widget.TextView;

/**
 * ViewHolder for SaveDeviceAdapter.
 *
 */
class DeviceItemViewHolder {
	public TextView nameView;
	public TextView freeSizeView;
	public RadioButton radioButton;
}
