/*
 * Handles the answer to the device-removal confirmation: the positive button starts a
 * DeviceRegisterTask with the row's "category:pcid" string, while cancel does nothing.
 */
package jp.zensatec.ebireader.prefs;

import android.content.DialogInterface;

import jp.zensatec.ebireader.dialog.ChoiceListener;

class DeviceUnregisterDialogCallback implements ChoiceListener {

	final DeviceUnregisterListener listener;
	final DeviceViewHolder holder;
	
	DeviceUnregisterDialogCallback(DeviceUnregisterListener listener, DeviceViewHolder holder) {
		this.listener = listener;
		this.holder = holder;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// A non-null registerTask means a task is running, so another tap cannot start a
			// parallel one; the task clears the field when it finishes.
			if (listener.adapter.device.registerTask == null) { // タスク実行中は実行しない
				listener.adapter.device.registerTask = new DeviceRegisterTask(listener.adapter.device);
				listener.adapter.device.registerTask.execute(new String[] { holder.category + ":" + holder.pcid });
			}
		}
	}
}
