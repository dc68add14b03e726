/*
 * Reacts to a row's delete button by reading that row's DeviceViewHolder, choosing the
 * confirmation text and showing a confirm dialog whose choice goes to
 * DeviceUnregisterDialogCallback. The dialog is kept in the activity's alertDialog field until
 * ClearDeviceDialogListener nulls it on dismissal.
 */
package jp.zensatec.ebireader.prefs;

import android.util.Log;
import android.view.View;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.dialog.AlertDialogs;

class DeviceUnregisterListener implements View.OnClickListener {
	
	final DeviceListAdapter adapter;

	DeviceUnregisterListener(DeviceListAdapter adapter) {
		this.adapter = adapter;
	}
	
	@Override
	public void onClick(View v) {
		if (AppConfig.debugLog) Log.d(adapter.device.logTag, "onClick");
		
		// Relies on the button's direct parent being the row view whose tag DeviceListAdapter set
		// to the holder.
		DeviceViewHolder parentRow = (DeviceViewHolder) ((View)v.getParent()).getTag();
		String pcid = parentRow.pcid;
		String name = parentRow.detailView.getText().toString();
		String category = parentRow.category;
		if (AppConfig.debugLog) Log.d(adapter.device.logTag, "removing:pcid=" + pcid + ",name=" + name);
		
		String message = adapter.device.getString(R.string.confirm_device_unregister);
		
		// Removing this device with the checked option on uses the message that mentions sync,
		// matching the book deletion and resync DeviceRegisterTask then performs.
		if (adapter.device.checked && "self".equals(category)) {
			message = adapter.device.getString(R.string.confirm_device_unregister_and_sync);
		}
		adapter.device.alertDialog = AlertDialogs.showConfirmWithMessage(adapter.device,
				R.drawable.ic_action_info, R.string.info, message,
				new DeviceUnregisterDialogCallback(this, parentRow));
		
		// リスナーで使用しているのでnullクリアする
		adapter.device.alertDialog.setOnDismissListener(new ClearDeviceDialogListener(this));
	}
}
