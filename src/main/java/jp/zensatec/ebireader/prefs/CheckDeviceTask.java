/*
 * Runs a device check for a RegisterDevice screen. A progress indicator is shown first.
 * loadDevices then fetches the device list and a status through ApiClient off the UI thread, and
 * showDevices fills the screen's list, text field and button on the UI thread. Results pass only
 * through the shared RegisterDevice object, whose devices, checked, savedId and savedName fields
 * are written here.
 */
package jp.zensatec.ebireader.prefs;

import android.util.Log;

import id.brivavel.ebireader.R;

import java.util.List;
import java.util.Map;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.BaseAsyncTask;
import jp.zensatec.ebireader.download.ApiClient;
import jp.zensatec.ebireader.download.CodedException;

class CheckDeviceTask extends BaseAsyncTask<Void, Void, Integer> {

	final RegisterDevice dev;

	CheckDeviceTask(RegisterDevice aDev) {
		dev = aDev;
	}

	@Override
	protected void onPreExecute() {
		super.showProgress(dev, R.string.in_connection, false);
	}

	@Override
	protected Integer doInBackground(Void... params) {
		return loadDevices();
	}

	@Override
	protected void onPostExecute(Integer result) {
		showDevices(result);
	}

	/**
	 * Returns 0 on success, or the code from handleErrorCode when getDeviceList fails. A non-OK
	 * status check does not fail the task; it only leaves dev.checked unset.
	 */
	protected Integer loadDevices() {
		ApiClient api = new ApiClient(context);
		try {
			dev.devices = api.getDeviceList();
		} catch (CodedException e) {
			return handleErrorCode(e.code, e.value);
		}
		// Reached only when getDeviceList did not throw, so a failed list fetch skips the status
		// check entirely.
		String status = api.checkStatus("device");
		if (AppConfig.debugLog)
			Log.d(TAG, "checkStatus: " + status);
		if ("OK".equals(status)) {
			dev.checked = true;
		}
		return 0;
	}

	protected void showDevices(Integer result) {
		super.onPostExecute(result);
		// The saved name is cleared before the new list is read, so a name found on an earlier run
		// cannot change the button label.
		dev.confirmTask = null;
		dev.savedName = null;
		if (result != 0) {
			showDefaultError();
		} else {
			if (AppConfig.debugLog)
				Log.d(TAG, "device=" + dev.devices);
			if (dev.devices != null) {
				for (Map<String, Object> device : (List<Map<String, Object>>) dev.devices) {
					// Only the first entry whose category is self is used: its name goes into
					// savedId and its pcid into savedName.
					if ("self".equals(device.get("category"))) {
						dev.savedId = (String) device.get("name");
						dev.savedName = (String) device.get("pcid");
						break;
					}
				}
				DeviceListAdapter adapter = new DeviceListAdapter(dev, dev, dev.devices,
						R.layout.device_item, new String[] { "id", "name" },
						new int[] { R.id.text1, R.id.text2 });
				dev.setListAdapter(adapter);
			} else {
				dev.setListAdapter(null);
				dev.statusText.setText(R.string.no_device_found);
			}
			// A non-null savedName means a self entry was found, so the button offers renaming and
			// the field is prefilled. Otherwise the button finishes. The button is enabled only on
			// this success path.
			if (dev.savedName != null) {
				if (dev.savedId != null)
					dev.deviceNameEdit.setText(dev.savedId);
				dev.okButton.setText(R.string.change_device_name);
			} else {
				dev.okButton.setText(R.string.done);
			}
			dev.okButton.setEnabled(true);
		}
	}
}
