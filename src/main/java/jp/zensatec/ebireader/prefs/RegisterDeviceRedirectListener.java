/*
 * On the error dialog's button, opens the RegisterDevice screen and finishes the account screen,
 * taking the user from a failed device registration to retry it.
 */
package jp.zensatec.ebireader.prefs;

import android.content.DialogInterface;
import android.content.Intent;

class RegisterDeviceRedirectListener implements DialogInterface.OnClickListener {
	final RegisterAccountTask task;

	RegisterDeviceRedirectListener(RegisterAccountTask task) {
		this.task = task;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// 機器登録へ画面遷移
		Intent intent = new Intent(task.activity, RegisterDevice.class);
		task.activity.startActivity(intent);
		task.activity.finish();
	}
}
