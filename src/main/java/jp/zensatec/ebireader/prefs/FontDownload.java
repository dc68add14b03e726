/*
 * Shows whether optional font files are present in the app data directory, and starts a background
 * download of them. onCreate builds the four expected file paths, and onStart marks each font that
 * is present as downloaded. The download button launches a FontDownloadTask that is given this
 * activity.
 */
package jp.zensatec.ebireader.prefs;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import id.brivavel.ebireader.R;

import java.io.File;

import jp.zensatec.ebireader.ActivityBase;
import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.dialog.ActionBarHelper;

public class FontDownload
extends ActivityBase
implements View.OnClickListener {

	String filesDir;
	String honbunFontPath, midashiFontPath;
	String yuminchoFontPath, hanazonoFontPath;

	FontDownloadTask downloadTask = null;

	/**
	 * Labels only ever change to downloaded here, so a missing file leaves the layout's text as it
	 * is. The third entry needs both of its files to be present.
	 */
	final void refreshFontStatus() {
		final File f1 = new File(honbunFontPath);
		if (f1.exists()) {
			final TextView fv = (TextView) findViewById(R.id.font1);
			fv.setText(R.string.downloaded);
		}

		final File f2 = new File(midashiFontPath);
		if (f2.exists()) {
			final TextView fv = (TextView) findViewById(R.id.font2);
			fv.setText(R.string.downloaded);
		}

		final File f3 = new File(yuminchoFontPath);
		final File f4 = new File(hanazonoFontPath);
		if (f3.exists() && f4.exists()) {
			final TextView fv = (TextView) findViewById(R.id.font3);
			fv.setText(R.string.downloaded);
		}
	}

	private void startDownload() {
		// While a task is held in downloadTask, further taps are ignored, so this screen starts at
		// most one download.
		if (downloadTask != null) {
			return;
		}
		downloadTask = new FontDownloadTask(this);
		downloadTask.execute(new Void[0]);
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.download: {
				startDownload();
			}
			break;

			case R.id.close: {
				finish();
			}
			break;
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prefs_font);
		findViewById(R.id.download).setOnClickListener(this);

		// app data directory: the parent of getFilesDir()
		filesDir = getFilesDir().getAbsolutePath();
		// This assumes the path ends in "/files": for example, ".../app/files" loses its last six
		// characters and becomes ".../app".
		final int cutLength = filesDir.length() - "/files".length();
		filesDir = filesDir.substring(0, cutLength);
		if (AppConfig.debugLog) Log.d("FontDownload", "FONT filesDir=" + filesDir);

		honbunFontPath = filesDir + "/YuMinPr6N-M.otf";

		midashiFontPath = filesDir + "/IPA_EX_GOTHIC.ttf";

		yuminchoFontPath = filesDir + "/YUMINCHO_EXTERNAL.ttf";

		hanazonoFontPath = filesDir + "/HANAZONO_EXTERNAL.ttf";

			if (AppConfig.debugLog) Log.d("FontDownload", "Honbun: " + honbunFontPath + ", Midashi: " + midashiFontPath);

		final ActionBarHelper actionbar = new ActionBarHelper();
		actionbar.setTitle(this, R.string.font_download);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Fonts are rechecked each time the screen becomes visible, so fonts fetched while it was
		// hidden show as downloaded on return.
		refreshFontStatus();
	}
}
