/*
 * List adapter for the save-location dialog. It shows each StorageDevice as a name, a "used /
 * total" size line and a radio button set from isSelected. Rows are recycled through
 * DeviceItemViewHolder tags, and each bind attaches a fresh DeviceItemClickListener for that
 * position. showSaveDeviceDialog fills the public listener and dialog fields, setting dialog only
 * after the dialog is shown.
 */
package jp.zensatec.ebireader.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import id.brivavel.ebireader.R;

import java.math.BigDecimal;
import java.util.ArrayList;

import jp.zensatec.ebireader.prefs.StorageDevice;

/**
 * 保存先選択ダイアログアダプター.
 * 
 * @see {@link DeviceItemViewHolder}.
 */
class SaveDeviceAdapter extends ArrayAdapter<StorageDevice> {
	public ChoiceListener listener;
	private LayoutInflater inflater;
	public AlertDialog dialog;

	public SaveDeviceAdapter(Context context, ChoiceListener listener, ArrayList list) {
		super(context, R.layout.prefs_select_savedevice_item, list);
		this.listener = listener;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * バイト数を表示用の文字列(KB/MB/GB)に変換する.
	 */
	private String formatSize(long bytes) {
		// Divides by 1024 while the value is above 1024, up to GB, then rounds half up to one
		// decimal. 1536 gives "1.5KB", 3221225472 gives "3.0GB", and exactly 1024 stays "1024.0"
		// with no suffix because the test is strictly greater.
		String suffix = "";
		double dispSize = bytes;

		if (dispSize > 1024) {
			suffix = "KB";
			dispSize = dispSize / 1024.0;
		}
		if (dispSize > 1024) {
			suffix = "MB";
			dispSize = dispSize / 1024.0;
		}
		if (dispSize > 1024) {
			suffix = "GB";
			dispSize = dispSize / 1024.0;
		}

		// BigDecimal(double) holds the exact binary value, and setScale then fixes the output at
		// one decimal place.
		BigDecimal big = new BigDecimal(dispSize);
		big = big.setScale(1, BigDecimal.ROUND_HALF_UP);
		return big.toString() + suffix;
	}

	/**
	 * DeviceItemViewを取得(ViewHolder使用).
	 * 
	 * @see {@link DeviceItemClickListener}
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		DeviceItemViewHolder holder;

		if (row == null) {
			row = inflater.inflate(R.layout.prefs_select_savedevice_item, null);
			holder = new DeviceItemViewHolder();
			holder.nameView = (TextView) row.findViewById(R.id.savedevice_name);
			holder.freeSizeView = (TextView) row.findViewById(R.id.savedevice_freesize);
			holder.radioButton = (RadioButton) row.findViewById(R.id.radiobutton);
			row.setTag(holder);
		} else {
			holder = (DeviceItemViewHolder) row.getTag();
		}

		StorageDevice device = getItem(position);
		if (device != null) {
			holder.nameView.setText(device.getName());

			// Used space is total minus usable, shown against the total capacity.
			long usedSize = device.getTotalSpace() - device.getUsableSpace();
			holder.freeSizeView.setText(formatSize(usedSize) + " / " + 
										formatSize(device.getTotalSpace()));

			holder.radioButton.setChecked(device.isSelected());
		}

		// The click listener is replaced on every bind, so a recycled row reports its current
		// position rather than the one it was first built for.
		holder.radioButton.setOnClickListener(
									new DeviceItemClickListener(this, position));
		return (row);
	}
}
