/*
 * Static helpers for the reader. They find which book to open and build the intent for it, check
 * that a book's file is present, and read the package version with a stored affiliate suffix. They
 * also turn on a file-driven test mode that fills AppConfig.overrides, and measure storage and
 * screen size. getReaderIntent and isLocalBookAvailable use the same lookup and fall back to the
 * "current_book_id" preference when no id is passed.
 */
package jp.zensatec.ebireader.net;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.Properties;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.BookRegistry;
import jp.zensatec.ebireader.bookviewer.BookViewActivity;
import jp.zensatec.ebireader.db.BookContract;
import jp.zensatec.ebireader.prefs.AppPreferences;
import jp.zensatec.ebireader.base.BaseActivity;

public class Support {
	
	/**
	 * Returns the text after the last '.' as an int, or 0 when there is no dot or that text isn't
	 * a number. "book.12" gives 12. "book.txt" and "book." give 0, and so does "dir.1/file",
	 * because the dot it finds is in the directory.
	 */
	public static int getExtensionNumber(String path) {
		int format = 0;
		if (path != null && path.contains(".")) {
			try {
				String ext = path.substring(path.lastIndexOf('.') + 1);
				format = Integer.parseInt(ext);
			} catch (Exception ex) {
				if (AppConfig.debugLog) ex.printStackTrace();
			}
		}
		return format;
	}

	/**
	 * Looks up one book row and returns an intent for it, or null when no row or no fileURI
	 * exists. An empty bookId is replaced by the stored current book, and if that matches nothing
	 * the row with _id 1 is used. Formats starting with zbf, lvf or book yield an intent carrying
	 * the book name under intent.arg.WARN_FORMAT; every other format opens BookViewActivity on the
	 * row's content URI.
	 */
	public static Intent getReaderIntent(Context context, String bookId) {
		Cursor cursor = null;
		String[] columns = new String[] { "_id", "fileURI", "bodyFormat", "flags", "bookName" };
		if (AppConfig.debugLog) Log.d("Support", "getReaderIntent: " + bookId);
		try {
			if (bookId == null || bookId.length() < 1) {
				SharedPreferences prefs = AppPreferences.getAppPreferences(context);
				bookId = prefs.getString("current_book_id", null);
			}
			if (bookId != null && bookId.length() > 0) {
				cursor = context.getContentResolver().query(BookContract.booksUri, 
						columns, "bookId =?", new String[]{bookId}, null);
			}
			if (AppConfig.debugLog) Log.v("Support", "query: " + bookId);
			// Covers both a missing id and an id with no match; the empty cursor is closed before
			// it is replaced.
			if (cursor == null || cursor.getCount() == 0) {
				if (cursor != null) cursor.close();
				cursor = context.getContentResolver().query(
						ContentUris.withAppendedId(BookContract.booksUri, 1), columns, null, null, null);
			}
			if (cursor == null || cursor.getCount() == 0) {
				if (AppConfig.debugLog) Log.d("Support", "no book in db");
				return null;
			}
			cursor.moveToFirst();
			int id = cursor.getInt(cursor.getColumnIndex("_id"));
			Uri itemUri = ContentUris.withAppendedId(BookContract.booksUri, id);
			String format = cursor.getString(cursor.getColumnIndex("bodyFormat"));
			int flags = cursor.getInt(cursor.getColumnIndex("flags"));
			if (AppConfig.debugLog) Log.d("Support", "format: " + format + " flags=" + flags);
			String path = cursor.getString(cursor.getColumnIndex("fileURI"));
			// A row that exists but has no fileURI still gives null.
			if (path == null) {
				if (AppConfig.debugLog) Log.d("Support", "no local book");
				return null;
			}
			String bookName = cursor.getString(cursor.getColumnIndex("bookName"));
			Intent intent;
			if (format != null && (format.startsWith("zbf") ||
					format.startsWith("lvf"))) {
				intent = new Intent(context, BaseActivity.class);
				if (!"indonesia".equalsIgnoreCase("original")) {
					if (AppConfig.debugLog) Log.w("Support", "WARN_FORMAT: XMDF not supported");
					intent.putExtra("intent.arg.WARN_FORMAT", bookName);
					return intent;
				} else {
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
							Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setData(itemUri);
					if (AppConfig.debugLog) Log.d("Support", "launching XMDF: " + path + " " + itemUri);
				}
			} else if (format != null && format.startsWith("book")) {
				if (AppConfig.debugLog) Log.w("Support", "WARN_FORMAT: DOTBOOK not supported");
				// This intent has neither component nor action, so only its WARN_FORMAT extra
				// carries information.
				intent = new Intent();
				intent.putExtra("intent.arg.WARN_FORMAT", bookName);
			} else {
				intent = new Intent(context, BookViewActivity.class);
				// NEW_TASK allows starting from a non-activity context; CLEAR_TOP reuses a running
				// reader by removing activities above it.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
						Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setData(itemUri);
				if (AppConfig.debugLog) Log.d("Support", "launching EBI: " + path + " " + itemUri);
			}
			return intent;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * Returns versionName, replacing a last component of 0 with the affiliate number saved by an
	 * earlier build. Example: "2.1.7" stores 7 and returns "2.1.7", and a later "2.1.0" returns
	 * "2.1.07". Values of 30 or more are neither stored nor applied. A non-numeric last part
	 * returns versionName unchanged, because it was assigned before the parse threw.
	 */
	public static String getPackageVersion(Context context) {
		String pkgVer = null;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			pkgVer = info.versionName;

			int num = Integer.parseInt(pkgVer.substring(pkgVer.lastIndexOf('.') + 1));
			SharedPreferences prefs = AppPreferences.getAppPreferences(context);
			if (num == 0) {
				num = prefs.getInt("affil_id", 0);
				if (AppConfig.debugLog) Log.d("Support", "stored affil=" + num);
				if (num != 0) {
					pkgVer = pkgVer.substring(0, pkgVer.lastIndexOf('.') + 1)
							+ String.format("%02d", num);
				}
			} else if (num > 0 && num < 30) {
				SharedPreferences.Editor edit = prefs.edit();
				edit.putInt("affil_id", num);
				edit.commit();
			}
			if (AppConfig.debugLog) Log.d("Support", "getPackageVersion: " + pkgVer);
		} catch (Exception e) {
			if (AppConfig.debugLog) e.printStackTrace();
		}
		return pkgVer;
	}

	/**
	 * Turns on test mode when envID.txt in AppConfig.testDirectory matches a fixed string. It then
	 * loads test.properties from that directory into AppConfig.overrides and sets each verbose or
	 * trace flag whose key equals "1". Returns true once the id matches, even if loading the
	 * properties fails; in every other case it sets dataDirectory to null and returns false.
	 */
	public static boolean activateTestMode() {
		File file = new File(AppConfig.testDirectory + File.separator + "envID.txt");
		if (AppConfig.verboseLog) Log.d("Support", "checkTestMode: file=" + file.getPath());
		try {
			if (file.exists()) {
				FileReader reader = new FileReader(file);
				char[] buf = new char[512];
				// One read of at most 512 chars. An empty file returns -1, which makes the String
				// constructor throw and the outer catch return false.
				int len = reader.read(buf);
				if (AppConfig.verboseLog) Log.d("Support", "envID read=" + len);
				reader.close();
				// The content is compared exactly, so a trailing newline in the file fails the
				// match.
				AppConfig.dataDirectory = new String(buf, 0, len);
				if ("5f666f725f4d49445f323030395f4542490000486962691f696e74656c5f4d6f626c696e5f4c696e75785f44656d6f1f4c696e75782d65626930390000000000000000312e30301f6562692e7578426f6f6b52656164657200f0f0f0f0f0f01f".equals(AppConfig.dataDirectory)) {
					if (AppConfig.debugLog) Log.d("Support", "*** TEST MODE ACTIVATED ***");
					AppConfig.overrides = new Properties();
					FileInputStream in = null;
					try {
						in = new FileInputStream(
								AppConfig.testDirectory + File.separator + "test.properties");
						AppConfig.overrides.load(in);
						Log.d("Support", "loaded test.properties: " + AppConfig.overrides.size());
						AppConfig.overrides.list(System.err);
						if ("1".equals(AppConfig.overrides.get("verbose.net"))) {
							AppConfig.verboseNet = true;
						}
						if ("1".equals(AppConfig.overrides.get("verbose.reader"))) {
							AppConfig.verboseReader = true;
						}
						if ("1".equals(AppConfig.overrides.get("verbose.jni"))) {
							AppConfig.traceEnabled = true;
						}
						if ("1".equals(AppConfig.overrides.get("debug"))) {
							Log.e("Support", "Set DEBUG mode");
							AppConfig.verboseLog = true;
						}
					} catch (Exception e) {
						if (AppConfig.debugLog) e.printStackTrace();
					} finally {
						BookRegistry.closeQuietly(in);
					}
					return true;						
				} else {
					if (AppConfig.verboseLog) Log.d("Support", "*** TEST CEHCK FAILURE ***");
				}
			} else {
				if (AppConfig.verboseLog) Log.d("Support", "NO TEST FILE FOUND");
			}
		} catch (Exception e) {
			if (AppConfig.debugLog) e.printStackTrace();
		}
		AppConfig.dataDirectory = null;
		return false;
	}

	/**
	 * True only when the provider reports at least one changed row; a provider exception gives
	 * false. With no selection, the uri alone picks the rows.
	 */
	public static boolean updateRecord(Context context, Uri uri, ContentValues values) {
		boolean updated = false;
		try {
			if (context.getContentResolver().update(uri, values, null, null) > 0) {
				updated = true;
			}
		} catch (Exception e) {
			if (AppConfig.debugLog) e.printStackTrace();
		}
		return updated;
	}

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Free bytes as block size times available blocks, with both held as long so the product
	 * doesn't overflow int: 4096-byte blocks × 1,000,000 gives 4,096,000,000. A bad path leaves 0,
	 * and a test.free_space override replaces the measured value.
	 */
	public static long getFreeSpace(String path) {
		long memoryLevelStorage = 0;
		try {
			StatFs stat = new StatFs(path);
			long blocksize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			memoryLevelStorage = blocksize * availableBlocks;
			if (AppConfig.debugLog) Log.d("Support", "path=" + path + ",free space=" + (memoryLevelStorage/1024) + "kb");
		} catch (Exception e) {
			if (AppConfig.debugLog) e.printStackTrace();
		}
		if (AppConfig.getOverride("test.free_space") != null) {
			memoryLevelStorage = Long.parseLong(AppConfig.getOverride("test.free_space"));
			Log.d("Support", "test to set free space=" + (memoryLevelStorage/1024) + "kb");
		}
		return memoryLevelStorage;
	}

	/**
	 * Checks whether the device should be treated as a tablet.
	 */
	public static boolean isTablet(Context context) {
		boolean isTablet = false;
		// Below API 11 this is always false. Otherwise any one of these makes it true: an xlarge
		// layout, API 11 to 13, or a diagonal of at least 6.4 inches.
		if (getSdkVersion() >= 11) {
			isTablet |= isLargeScreen(context);
			isTablet |= Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT <= 13;
			isTablet |= getScreenDiagonal(context) >= 6.4;
			if (AppConfig.debugLog) Log.d("Support", "isTablet: " + isTablet);
		}
		return isTablet;
	}

	public static boolean isLargeScreen(Context context) {
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK)
				== Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * Physical diagonal in inches, from pixel counts over the reported densities. 1280 px at 213
	 * xdpi is 6.0 in wide and 800 px at 213 ydpi is 3.76 in high, so the diagonal is sqrt(36.1 +
	 * 14.1) ≈ 7.1.
	 */
	public static double getScreenDiagonal(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display screen = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		screen.getMetrics(metrics);
		float x = metrics.widthPixels / metrics.xdpi;
		float y = metrics.heightPixels / metrics.ydpi;
		return Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
	}

	/**
	 * Uses the same id fallback as getReaderIntent but has no _id 1 fallback row. Gives false when
	 * nothing matches or on error; otherwise it reports whether fileURI names an existing regular
	 * file, so a directory at that path counts as missing.
	 */
	public static boolean isLocalBookAvailable(Context context, String bookId) {
		Cursor cursor = null;
		boolean result = false;
		String[] columns = new String[] { "fileURI" };
		try {
			if (bookId == null || bookId.length() < 1) {
				SharedPreferences prefs = AppPreferences.getAppPreferences(context);
				bookId = prefs.getString("current_book_id", null);
			}
			if (bookId != null && bookId.length() > 0) {
				cursor = context.getContentResolver().query(BookContract.booksUri,
						columns, "bookId =?", new String[]{bookId}, null);
			}
			if (AppConfig.debugLog) Log.v("Support", "query: " + bookId);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				String path = cursor.getString(cursor.getColumnIndex("fileURI"));
				// preinstalled books and entries without a path count as available
				if (path == null || path.contains("/assets/preinstall/")) return true;
				File file = new File(path);
				if (file.exists() && file.isFile()) {
					result = true;
				} else {
					result = false;
				}
			}
		} catch (Exception ex) {
			if (AppConfig.debugLog) ex.printStackTrace();
		} finally {
			if (cursor != null) cursor.close();
		}
		return result;
	}


}
