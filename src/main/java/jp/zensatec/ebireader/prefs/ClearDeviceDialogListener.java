/*
 * Resets the device screen's alertDialog field to null on dismissal, reaching that activity
 * through the listener's adapter and its device.
 */
package jp.zensatec.ebireader.prefs;

import android.content.DialogInterface;

class ClearDeviceDialogListener implements DialogInterface.OnDismissListener {

	final DeviceUnregisterListener listener;

	ClearDeviceDialogListener(DeviceUnregisterListener listener) {
		this.listener = listener;
	}

	@Override
	public void onDismiss(DialogInterface dialog) { // Activity側のnullクリア
		listener.adapter.device.alertDialog = null;
	}
}
