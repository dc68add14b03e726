/*
 * Registers this device with the server in the background and records its name under "my_device".
 * runRegistration checks the version suffix of the stored secret, requires a network, drops the
 * stored session ID, picks a device name and passes a fresh session to registerDevice.
 * registerDevice looks for a "self" entry in the server's device list. When there is none, it
 * re-registers from decoded connection history or by name, unless "maintenance_history" is "4.0".
 * checkHistory refreshes the locally saved history IDs. When the task ends, finishRegistration
 * sends message 0 to the activity's handler.
 */
package jp.zensatec.ebireader.cloud;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import id.brivavel.ebireader.R;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import lib.shared.util.crypto.CryptoUtils;
import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.ReaderTask;
import jp.zensatec.ebireader.BookRegistry;
import jp.zensatec.ebireader.ebiReaderActivity;
import jp.zensatec.ebireader.book.EnvID2;
import jp.zensatec.ebireader.download.ApiClient;
import jp.zensatec.ebireader.download.CodedException;
import jp.zensatec.ebireader.download.DownloadException;
import jp.zensatec.ebireader.download.TrunkHttpClient;
import jp.zensatec.ebireader.net.DeviceIdentifier;
import jp.zensatec.ebireader.prefs.AppPreferences;

public class DeviceRegistrationTask extends ReaderTask {
	public DeviceRegistrationTask(final ebiReaderActivity activity) {
		super(activity);
	}

	/**
	 * Returns 1 when the server already lists a "self" device and 0 otherwise, including after a
	 * new registration; the deviceName argument may be replaced by a name taken from history.
	 */
	public static int registerDevice(final Context context,
			final TrunkHttpClient client, final String sessionID,
			String deviceName) throws UnsupportedEncodingException,
			InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException, DownloadException {
		if (AppConfig.debugLog) {
			Log.d(TAG, "registerDevice: checking self device");
		}
		final List devList = client.getDeviceList(sessionID);
		// A null list gives an empty iterator here, so the loop is skipped and the method goes on
		// to the registration branch.
		final Iterator iter = devList == null ? Collections.emptyIterator() : devList.iterator();
		while (iter.hasNext()) {
			final Map<String, String> dev = (Map) iter.next();
			final String category = dev.get("category");
			if (!"self".equalsIgnoreCase(category)) {
				continue;
			}
			if (AppConfig.debugLog) {
				Log.d(TAG, "self device fonud: " + dev);
			}
			// History failures are only logged so that the found device is still recorded and 1 is
			// returned.
			try {
				checkHistory(context);
			} catch (final Exception e) {
				if (AppConfig.debugLog) {
					e.printStackTrace();
				}
			}
			// The server's name for the device overrides the name passed in.
			deviceName = dev.get("name");
			AppPreferences.getAppPreferences(context).edit()
					.putString("my_device", deviceName).commit();

			return 1;
		}
		// With no self device, the cached name is dropped before any new registration is tried.
		AppPreferences.getAppPreferences(context).edit().remove("my_device")
				.commit();
		final String maintVersion = AppPreferences.getAppPreferences(context)
				.getString("maintenance_history", null);
		// Once history maintenance is marked "4.0", no registration is attempted and the method
		// returns 0 with "my_device" removed.
		if ("4.0".equalsIgnoreCase(maintVersion)) {
			if (AppConfig.debugLog) {
				Log.d(TAG, "maintenance history found: " + maintVersion);
			}
		} else {
			if (AppConfig.debugLog) {
				Log.d(TAG, "no self device. start finding match");
			}
			final String[] history = client.getConnectedDeviceList(sessionID);
			String[] firstMatch = null;
			// Each decoded entry is expected to hold three tab-separated fields: field 0 is
			// compared with a device's pcid and reused as its ID, and field 2 is used as the
			// device name.
			final List<String> historyEnvIDs = decodeHistory(history);
			// Look for a history entry whose pcid is already a registered device
			final Iterator<String> hitr1 = historyEnvIDs.iterator();
			while (hitr1.hasNext()) {
				final String he = hitr1.next();
				try {
					final String[] sp = he.split("\t");
					if (sp != null && sp.length == 3) {
						// The break below only leaves this device loop, so later history entries
						// are still checked and a later match replaces an earlier one in
						// firstMatch.
						for (final Iterator<Map> diter = devList.iterator(); diter
								.hasNext();) {
							final Map devInfo = diter.next();
							final String pcid = (String) devInfo.get("pcid");
							if (pcid != null && pcid.equalsIgnoreCase(sp[0])) {
								if (AppConfig.debugLog) {
									Log.d(TAG, "found matched pcid: " + pcid);
								}
								firstMatch = sp;
								break;
							}
						}
					}
				} catch (final Exception e) {
					if (AppConfig.debugLog) {
						e.printStackTrace();
					}
				}
			}
			// If no history ID matches a listed pcid, the first entry with exactly three fields is
			// used; if there is none, the device is registered by name alone.
			if (firstMatch == null) {
				// Otherwise reuse the first well-formed history entry
				String[] fallback = null;
				final Iterator<String> hitr2 = historyEnvIDs.iterator();
				while (hitr2.hasNext()) {
					final String he = hitr2.next();
					try {
						final String[] sp = he.split("\t");
						if (sp == null || sp.length != 3) {
							continue;
						}
						fallback = sp;
						break;
					} catch (final Exception e) {
						if (AppConfig.debugLog) {
							e.printStackTrace();
						}
					}
				}
				if (fallback != null) {
					if (AppConfig.debugLog) {
						Log.d(TAG, "Replace EnvID: " + fallback[0]);
					}
					client.registDeviceWithNewId(sessionID, fallback[0]);
					// The name stored in the history entry replaces the name passed in, so it is
					// the one saved under "my_device" below.
					deviceName = fallback[2];
				} else {
					client.registDevice(sessionID, deviceName);
				}
			} else {
				// A matched entry keeps the caller's device name; only its ID is reused.
				client.registDeviceWithNewId(sessionID, firstMatch[0]);
			}
			boolean regDeviceOK = false;
			if (AppConfig.debugLog) {
				Log.d(TAG, "registerDevice: confirm self device");
			}
			// The list is fetched again to confirm that the registration produced a "self" entry;
			// if none appears, registration by name is tried once more.
			final List devList2 = client.getDeviceList(sessionID);
			final Iterator iter2 = devList2.iterator();
			while (iter2.hasNext()) {
				final Map<String, String> dev = (Map) iter2.next();
				final String category = dev.get("category");
				if (!"self".equalsIgnoreCase(category)) {
					continue;
				}
				if (AppConfig.debugLog) {
					Log.d(TAG, "self device fonud: " + dev);
				}
				regDeviceOK = true;
			}
			if (!regDeviceOK) {
				client.registDevice(sessionID, deviceName);
			}
			AppPreferences.getAppPreferences(context).edit()
					.putString("my_device", deviceName).commit();
			// This runs after registration so the local history reflects the newly registered
			// device; failures are only logged.
			try {
				checkHistory(context);
			} catch (final Exception e2) {
				if (AppConfig.debugLog) {
					e2.printStackTrace();
				}
			}
		}
		return 0;
	}

	/**
	 * The first element decrypts to a decimal count N, and elements 1..N decrypt to entries, so
	 * the array must hold at least N+1 elements. Null or empty entries are dropped, and any drop
	 * empties the whole result: with N=3 and one blank entry, 2 != 3 returns an empty list.
	 */
	public static List decodeHistory(final String[] history)
			throws UnsupportedEncodingException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		if (history == null || history.length == 0) {
			if (AppConfig.debugLog) {
				Log.d(TAG, "No history envID");
			}
			return Collections.emptyList();
		}
		final ArrayList<String> list = new ArrayList<String>();
		// The first entry holds the number of entries that follow
		final byte[] cr1 = CryptoUtils.fromHex(history[0]);
		String s = DeviceIdentifier.decryptRc4(cr1, "YOUR_HISTORY_KEY");
		int count = 0;
		if (s != null) {
			count = Integer.parseInt(s);
		}
		for (int i = 1; i <= count; ++i) {
			final byte[] cr2 = CryptoUtils.fromHex(history[i]);
			s = DeviceIdentifier.decryptRc4(cr2, "YOUR_HISTORY_KEY");
			if (AppConfig.debugLog) {
				Log.d(TAG, s);
			}
			if (s != null && s.length() > 0) {
				list.add(s);
			}
		}
		if (AppConfig.debugLog) {
			Log.d(TAG, "decodeHistroy: count=" + count + " " + list.size());
		}
		if (list.size() <= 0 || count != list.size()) {
			return Collections.emptyList();
		}
		return list;
	}

	/**
	 * Does nothing when the "4.0" marker is set and saved history IDs exist. Otherwise it fetches
	 * device IDs from ApiClient, saves them and sets the marker. An empty or null response leaves
	 * the marker unset, so the next call tries again.
	 */
	private static void checkHistory(final Context context)
			throws CodedException {
		final String maintenanceHistory = AppPreferences
				.getAppPreferences(context).getString("maintenance_history",
						null);
		if (AppConfig.debugLog) {
			Log.d(TAG, "checkHistory: MAINTENANCE_HISTORY="
					+ maintenanceHistory);
		}
		if ("4.0".equalsIgnoreCase(maintenanceHistory)) {
			if (EnvID2.getHistoryIds(context) != null) {
				return;
			}
		} else if (AppConfig.debugLog) {
			Log.d(TAG, "checkHistory: need history maintenance");
		}
		final String[] envIds = new ApiClient(context).listDeviceIds();
		if (envIds != null && envIds.length != 0) {
			EnvID2.saveHistory(context, envIds, "");
			AppPreferences.getAppPreferences(context).edit()
					.putString("maintenance_history", "4.0").commit();
		}
	}

	/**
	 * Always returns 0: the result of registerDevice is ignored, and any exception inside the try
	 * is only logged.
	 */
	protected Integer runRegistration(final Void... params) {
		final String ss = EnvID2.loadUuid(this.activity);
		if (AppConfig.debugLog) {
			Log.d(TAG, "secret: " + (ss != null ? "set" : "none"));
		}
		if (ss != null) {
			// The stored value ends with its format version
			final String envVer = ss.substring(ss.length() - 4);
			if (!envVer.startsWith("4.0")) {
				EnvID2.deleteStore(this.activity);
				if (AppConfig.debugLog) {
					Log.d(TAG, "envVer cleared: " + envVer + " " + "4.0");
				}
			} else if (AppConfig.debugLog) {
				Log.d(TAG, "envVer match: " + envVer);
			}
		}
		BookRegistry.getEnvId(this.activity);
		try {
			if (!TrunkHttpClient.isNetworkConnected(this.activity)) {
				if (AppConfig.debugLog) {
					Log.v(TAG, "No network connection");
				}
				return 0;
			}
			// Removing the stored session ID here comes before the client asks for a session
			// below.
			AppPreferences.getAppPreferences(this.activity).edit()
					.remove("sessionID").commit();
			// Build.DEVICE is the default when no name was saved; an empty saved name falls back
			// to the default_dev_name resource.
			String deviceName = AppPreferences.getAppPreferences(
					this.activity).getString("my_device", Build.DEVICE);
			if (deviceName == null || deviceName.length() == 0) {
				deviceName = this.activity
						.getString(R.string.default_dev_name);
			}
			final TrunkHttpClient client = new TrunkHttpClient(this.activity,
					AppConfig.verboseNet);
			final String sessionID = client.getSessionId(true);
			registerDevice(this.activity, client, sessionID, deviceName);
		} catch (final Exception e) {
			if (AppConfig.debugLog) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * The handler receives message 0 whatever the result was.
	 */
	protected void finishRegistration(final Integer result) {
		super.onPostExecute(result);
		this.activity.handler.sendEmptyMessage(0);
	}

	@Override
	protected Integer doInBackground(final Void[] params) {
		// Runs on the background thread and delegates to runRegistration.
		return this.runRegistration(params);
	}

	@Override
	protected void onPostExecute(final Integer result) {
		this.finishRegistration(result);
	}
}
