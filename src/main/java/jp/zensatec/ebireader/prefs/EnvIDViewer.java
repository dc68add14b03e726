/*
 * Shows a screen of device and app diagnostics and can save that text to a file. onStart builds
 * the report each time the screen becomes visible. The report covers device identifiers, build and
 * library versions, server settings, one of two ID formats chosen by a feature flag, screen
 * metrics and a storage report. It is stored in envInfoText and also shown in the text view. The
 * Save button writes that same string to external storage, while Cancel and OK close the screen
 * with a matching result code.
 */
package jp.zensatec.ebireader.prefs;

import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import app.deviceinfo.BuildInfo;
import app.deviceinfo.DisplayInfo;

import id.brivavel.ebireader.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import jp.zensatec.ebireader.ActivityBase;
import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.DefaultFlags;
import jp.zensatec.ebireader.BookRegistry;
import jp.zensatec.ebireader.book.EBook;
import jp.zensatec.ebireader.book.EbiPre;
import jp.zensatec.ebireader.book.EnvID;
import jp.zensatec.ebireader.book.EnvID2;
import jp.zensatec.ebireader.dialog.AlertDialogs;
import jp.zensatec.ebireader.net.DeviceIdentifier;
import jp.zensatec.ebireader.net.Support;

public class EnvIDViewer extends ActivityBase implements View.OnClickListener {

	/**
	 * Holds the last report built in onStart; saveEnvInfo writes exactly this string, so a save
	 * matches what is on screen.
	 */
	private String envInfoText;

	private void saveEnvInfo() {
		PrintWriter pw = null;
		try {
			// The file goes to the root of external storage under a fixed name, so each save
			// replaces the previous one.
			final String p = Environment.getExternalStorageDirectory().getPath() + File.separator + "ebiReader_env.txt";
			final File f = new File(p);
			pw = new PrintWriter(new FileOutputStream(f));
			pw.write(envInfoText);
			pw.close();
			// PrintWriter hides IO errors, so checkError after close is how a failed write
			// surfaces; throwing here skips the success dialog.
			if (pw.checkError()) throw new IOException("Write failed: " + p);

			final String msg = getString(R.string.envid_save_done) + "\n" + p;
			AlertDialogs.showInfoTextDialog(this, msg, null);

		} catch (Exception e) {
			// Any failure is only printed to the stack trace, and the user sees no dialog in that
			// case.
			e.printStackTrace();
		} finally {
			BookRegistry.closeQuietly(pw);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.cancel: {
				setResult(RESULT_CANCELED);
				finish();
			}
			break;

			case R.id.save: {
				saveEnvInfo();
			}
			break;

			case R.id.ok: {
				setResult(RESULT_OK);
				finish();
			}
			break;
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.envid_main);

		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.ok).setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();

		final DeviceIdentifier di = new DeviceIdentifier(this);
		String serial = di.getDeviceId();
		// A device id that is not hex is dropped to null for the serial argument, while the
		// unchecked id is still passed separately below.
		if (DeviceIdentifier.isHexString(serial) == false) serial = null;
		final String androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

		final String envData;
		// The flag picks the format: EnvID2 adds a stored UUID and the Android ID, and each of its
		// four parts is printed with its length.
		if (DefaultFlags.featureFEnabled) {
			final String uuid = EnvID2.getOrCreateUuid(this);
			final EnvID2 envID2 = new EnvID2(uuid, serial, di.getDeviceId(), androidId, Support.getPackageVersion(this));
			final String[] parts = envID2.getParts();
			envData = "UID:[" + uuid + "] " + uuid.length()
					+ "\n\nEnvID2#1[" + parts[0] + "] " + parts[0].length()
					+ "\nEnvID2#2[" + parts[1] + "] " + parts[1].length()
					+ "\nEnvID2#3[" + parts[2] + "] " + parts[2].length()
					+ "\nEnvID2#4[" + parts[3] + "] " + parts[3].length();

		} else {
			final String[] ids = (new EnvID(serial, di.getDeviceId(), Support.getPackageVersion(this))).getParts();
			envData = "EnvID#1[" + ids[0] + "] " + ids[0].length()
					+ "\nEnvID#2[" + ids[1] + "] " + ids[1].length()
					+ "\nEnvID#3[" + ids[2] + "] " + ids[2].length()
					+ "\nEnvID#4[" + ids[3] + "] " + ids[3].length();
		}

		final TextView tv = (TextView) findViewById(R.id.TextView);
		final int[] size = DisplayInfo.getScreenSize(this, false);
		final float[] dpi = DisplayInfo.getScreenDpi(this, false);
		final float[] siz = DisplayInfo.getScreenSizeMm(this, false);
		envInfoText = di.toString()
				+ "\n" + BuildInfo.describe()
				+ "\n\nVersion:[" + Support.getPackageVersion(this) + "]"
				+ "\nCEbookBookJA：[" + EBook.getLibraryVersion() + "]"
				+ "\nCEbookBookEbiPre：[" + EbiPre.getLibraryVersion() + "]"
				+ "\n\nBook Storage:[" + AppConfig.appDirectory + "]"
				+ "\nServer:[" + AppConfig.getTrunkServerUrl() + "]"
				+ "\nECShop:[" + AppConfig.getShopUrl() + "]"
				+ "\n\n" + envData
				+ "\n\nScreenResolution:[" + size[0] + "x" + size[1] + "]"
				+ "\nScreenDPI:[" + dpi[0] + "x" + dpi[1] + "]"
				+ "\nScreenSize(mm):[" + siz[0] + "x" + siz[1] + "]"
				+ "\n\nCPU:[" + Build.CPU_ABI + "]"
				+ "\nBOARD:[" + Build.BOARD + "]";

		// The storage report is appended straight after the BOARD line, with no separator added
		// here.
		envInfoText += StorageDevice.buildDebugReport(this);

		tv.setText(envInfoText);
	}
}
