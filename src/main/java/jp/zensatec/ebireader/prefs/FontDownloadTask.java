package jp.zensatec.ebireader.prefs;

import android.util.Log;
import android.widget.TextView;

import id.brivavel.ebireader.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import lib.shared.util.crypto.CryptoUtils;
import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.BaseAsyncTask;
import jp.zensatec.ebireader.BookRegistry;
import jp.zensatec.ebireader.book.EBook;
import jp.zensatec.ebireader.dialog.AlertDialogs;

/**
 * Download and install font files.
 */
class FontDownloadTask extends BaseAsyncTask {
	@SuppressWarnings("hiding")
	final FontDownload fontDownload;
	/** Class name of the exception that stopped the download. */
	private String errorMessage2 = null;
	/** Processed steps. */
	private int step = 0;

	/**
	 * Constructor.
	 * 
	 * @param f
	 *            Controller.
	 */
	FontDownloadTask(FontDownload f) {
		super();
		fontDownload = f;
	}

	/**
	 * Download a file to the specified path.
	 * 
	 * @param href
	 *            URL of a file to download.
	 * @param path
	 *            Path to destination.
	 * @return Error code. 0 means no error.
	 * @throws IOException
	 *             General I/O error.
	 */
	private int downloadFile(String href, File path) throws IOException {
		BufferedInputStream input = null;
		FileOutputStream output = null;
		int resultCode = -1;
		long totalSize = 0;

		if (AppConfig.debugLog)
			Log.d("FontDownload#DownloadTask", "downloadFont: " + href + " => "
					+ path);
		final URL url = new URL(href);
		final URLConnection conn = url.openConnection();
		conn.connect();
		final int fileLength = conn.getContentLength();
		if (AppConfig.debugLog)
			Log.d("FontDownload#DownloadTask", "downloadFont: fileLength="
					+ fileLength);
		step++;

		try {
			input = new BufferedInputStream(url.openStream());
			output = new FileOutputStream(path);
			byte data[] = new byte[4096];
			int bytesRead;
			while ((bytesRead = input.read(data)) != -1) {
				totalSize += bytesRead;
				output.write(data, 0, bytesRead);
			}
			if (AppConfig.debugLog)
				Log.d("FontDownload#DownloadTask", "end download : "
						+ totalSize + " of " + fileLength);
			step++;
			output.flush();
		} finally {
			BookRegistry.closeQuietly(output);
			BookRegistry.closeQuietly(input);
		}

		step++;
		if (totalSize >= 1024)
			resultCode = 0;
		return resultCode;
	}

	/**
	 * Calculate md5 hash value for the specified file.
	 * 
	 * @param path
	 *            Path to the file.
	 * @return Array of raw bytes.
	 * @throws IOException
	 *             General I/O error.
	 * @throws NoSuchAlgorithmException
	 *             Requested algorithm is not available.
	 */
	private byte[] computeMd5(File path) throws IOException,
			NoSuchAlgorithmException {
		int BUFFER_SIZE = 32768;
		byte[] buf = new byte[BUFFER_SIZE];
		final InputStream istream = new FileInputStream(path);
		try {
			final MessageDigest md = MessageDigest.getInstance("MD5");
			while (true) {
				final int read = istream.read(buf);
				if (read == -1)
					break;
				md.update(buf, 0, read);
			}
			return md.digest();
		} finally {
			BookRegistry.closeQuietly(istream);
		}
	}

	/**
	 * @param src
	 *            Source file.
	 * @param dest
	 *            Destination file.
	 * @return Computed md5 value.
	 * @throws IOException
	 *             Io ops
	 * @throws NoSuchAlgorithmException
	 *             Error at computing md5.
	 */
	private byte[] decodeFile(File src, File dest) throws IOException,
			NoSuchAlgorithmException {
		byte[] KEY = "5f666f725f4d49445f323030395f4542490000486962691f696e74656c5f4d6f626c696e5f4c696e75785f44656d6f1f4c696e75782d65626930390000000000000000312e30301f6562692e7578426f6f6b52656164657200f0f0f0f0f0f01f"
				.getBytes();
		final EBook book = new EBook(AppConfig.traceEnabled);
		final byte[] key = MessageDigest.getInstance("MD5").digest(KEY);
		final byte[] k2 = new byte[key.length];
		int BUFFER_SIZE = 32768;
		for (int i = 0; i < key.length; ++i)
			k2[k2.length - i - 1] = key[i];

		// decode source and write decoded data to destination.
		InputStream istream = null;
		OutputStream ostream = null;
		long totalNumRead = 0;
		try {
			istream = new FileInputStream(src);
			final int size = istream.available();
			ostream = new FileOutputStream(dest);
			final MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[BUFFER_SIZE];
			while (true) {
				final int read = istream.read(buf);
				if (read == -1)
					break;
				byte[] p = book.decodeBuffer(k2, buf, read);
				if (p == null) {
					continue;
				}
				ostream.write(p, 0, read);
				md.update(p, 0, read);
				totalNumRead += read;
			}
			ostream.flush();

			if (totalNumRead != size) {
				return null;
			}
			return md.digest();
		} finally {
			BookRegistry.closeQuietly(ostream);
			BookRegistry.closeQuietly(istream);
		}
	}

	/**
	 * Fetch a font from server and install them IF the download is not
	 * completed yet.
	 * 
	 * @param href
	 *            URL of a file to download.
	 * @param ebifxFile
	 *            Path to an encoded file.
	 * @param fontFile
	 *            Path to an actual fontfile.
	 * @param expectedMd5sum
	 *            Expected number of hash value.
	 * @return 0 for success.
	 * @throws IOException
	 *             General I/O error.
	 * @throws NoSuchAlgorithmException
	 *             Requested algorithm is not available.
	 */
	private int fetchFont(String href, File ebifxFile, File fontFile,
			String expectedMd5sum) throws IOException, NoSuchAlgorithmException {

		int result = 0;
		if (AppConfig.debugLog)
			Log.d("FontDownload#DownloadTask", href + " => "
					+ ebifxFile.getPath());
		step++;
		if (fontFile.exists()) {
			if (!CryptoUtils.toHex(computeMd5(fontFile))
					.equalsIgnoreCase(expectedMd5sum))
				return -1;
			// The target file already exists, nothing to do.
			return result;
		}
		step++;
		// otherwise, download ebifx package and decode it.
		int code = 0;
		if (!ebifxFile.exists()) {
			code = downloadFile(href, ebifxFile);
		}
		step++;
		if (code == 0 && ebifxFile.exists()) {
			if (AppConfig.debugLog)
				Log.d("FontDownload#DownloadTask", "decoding: "
						+ ebifxFile.getPath() + " => " + fontFile.getPath()
						+ " : " + expectedMd5sum);
			final byte[] md = decodeFile(ebifxFile, fontFile);
			if (AppConfig.debugLog)
				Log.d("FontDownload#DownloadTask",
						"md5: " + CryptoUtils.toHex(md));
			if (!CryptoUtils.toHex(md).equalsIgnoreCase(expectedMd5sum))
				return -1;
		} else {
			return -1;
		}
		return result;
	}

	/**
	 * Download fonts and install them to storage.
	 */
	protected Integer downloadFonts(Void... params) {
		File ebifxFile = null;
		File fontFile = null;
		HashMap<String, String> md5sums = new HashMap<String, String>();
		try {
			// download md5 sums.
			ebifxFile = new File(fontDownload.filesDir + "/dlfont.digest");
			downloadFile("https://download.example/ebifx/dlfont.digest",
					ebifxFile);
			BufferedReader reader = new BufferedReader(
					new FileReader(ebifxFile));
			try {
				reader.readLine(); // skip first line
				while (true) {
					String line = reader.readLine();
					if (line == null)
						break;
					String[] fields = line.split(",");
					// filename -> md5sum
					md5sums.put(fields[0], fields[1]);
				}
			} finally {
				reader.close();
			}

			step = 1;
			if (AppConfig.debugLog)
				Log.d("FontDownload#DownloadTask", "sum:" + md5sums);
			if (md5sums.size() != 4)
				return -1;

			// download 4 fonts.
			step = 10;
			publishProgress(new Integer[] { R.string.YuMin });
			ebifxFile = new File(fontDownload.filesDir + "/YuMinPr6N-M-otf.ebifx");
			fontFile = new File(fontDownload.honbunFontPath);
			int err = fetchFont("https://download.example/ebifx/YuMinPr6N-M-otf.ebifx",
					ebifxFile, fontFile, md5sums.get("YuMinPr6N-M.otf"));
			if (err != 0) {
				if (ebifxFile != null)
					BookRegistry.deleteFile(ebifxFile);
				if (fontFile != null)
					BookRegistry.deleteFile(fontFile);
				return err;
			}
			if (ebifxFile != null)
				BookRegistry.deleteFile(ebifxFile);

			step = 20;
			publishProgress(new Integer[] { R.string.IPAGothic });
			ebifxFile = new File(fontDownload.filesDir + "/IPA_EX_GOTHIC-ttf.ebifx");
			fontFile = new File(fontDownload.midashiFontPath);
			err = fetchFont("https://download.example/ebifx/IPA_EX_GOTHIC-ttf.ebifx",
					ebifxFile, fontFile, md5sums.get("IPA_EX_GOTHIC.ttf"));
			if (err != 0) {
				if (ebifxFile != null)
					BookRegistry.deleteFile(ebifxFile);
				if (fontFile != null)
					BookRegistry.deleteFile(fontFile);
				return err;
			}
			if (ebifxFile != null)
				BookRegistry.deleteFile(ebifxFile);

			step = 30;
			publishProgress(new Integer[] { R.string.other_font });
			ebifxFile = new File(fontDownload.filesDir + "/YUMINCHO_EXTERNAL-ttf.ebifx");
			fontFile = new File(fontDownload.yuminchoFontPath);
			err = fetchFont("https://download.example/ebifx/YUMINCHO_EXTERNAL-ttf.ebifx",
					ebifxFile, fontFile, md5sums.get("YUMINCHO_EXTERNAL.ttf"));
			if (err != 0) {
				if (ebifxFile != null)
					BookRegistry.deleteFile(ebifxFile);
				if (fontFile != null)
					BookRegistry.deleteFile(fontFile);
				return err;
			}
			if (ebifxFile != null)
				BookRegistry.deleteFile(ebifxFile);

			step = 40;
			ebifxFile = new File(fontDownload.filesDir + "/HANAZONO_EXTERNAL-ttf.ebifx");
			fontFile = new File(fontDownload.hanazonoFontPath);
			err = fetchFont("https://download.example/ebifx/HANAZONO_EXTERNAL-ttf.ebifx",
					ebifxFile, fontFile, md5sums.get("HANAZONO_EXTERNAL.ttf"));
			if (err != 0) {
				if (ebifxFile != null)
					BookRegistry.deleteFile(ebifxFile);
				if (fontFile != null)
					BookRegistry.deleteFile(fontFile);
				return err;
			}
			if (ebifxFile != null)
				BookRegistry.deleteFile(ebifxFile);

			return err; // no error
		} catch (Exception e) {
			// something bad has happened now. Clean up obtained files.
			errorMessage2 = e.getClass().getName();
			if (AppConfig.debugLog)
				e.printStackTrace();
			if (ebifxFile != null)
				BookRegistry.deleteFile(ebifxFile);
			if (fontFile != null)
				BookRegistry.deleteFile(fontFile);
		}
		return -1;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Object doInBackground(Object[] params) {
		return downloadFonts((Void[]) params);
	}

	/**
	 * Show the result of the download.
	 * 
	 * @param result
	 *            The result of the operation.
	 */
	protected void showResult(Integer result) {
		try {
			super.onPostExecute(result);
			if (AppConfig.debugLog)
				Log.d("FontDownload#DownloadTask", "result: " + result);
			if (result.intValue() == 0) {
				// download successful.
				AlertDialogs.showInfoDialog(context, R.string.font_downloaded,
						null);
			} else {
				// failed to download
				String msg = fontDownload.getString(R.string.failed_to_download_font);
				if (errorMessage2 != null)
					msg += "\n\nSTEP: " + step + "\n\n" + errorMessage2;
				AlertDialogs.showErrorTextDialog(context, msg, null);
			}
			fontDownload.refreshFontStatus();
		} catch (Exception e) {
			// Errors here are ignored.
			if (AppConfig.debugLog)
				e.printStackTrace();
		}
		fontDownload.downloadTask = null;
	}

	/**
	 * Update the message shown in the progress dialog.
	 * 
	 * @param values
	 *            ID of string to display.
	 */
	protected void updateProgress(Integer... values) {
		try {
			String msg = fontDownload.getString(R.string.downloading_font) + "  " + fontDownload.getString(values[0]);
			if (progressDialog != null) {
				final TextView text = (TextView) progressDialog
						.findViewById(R.id.message);
				text.setText(msg);
			}
		} catch (Exception e) {
			// Errors here are ignored.
			if (AppConfig.debugLog)
				e.printStackTrace();
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		fontDownload.downloadTask = null;
	}

	@Override
	protected void onPostExecute(Object result) {
		showResult((Integer) result);
	}

	@Override
	protected void onPreExecute() {
		super.showProgress(fontDownload, R.string.downloading_font, true);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onProgressUpdate(Object[] values) {
		updateProgress((Integer[]) values);
	}

}
