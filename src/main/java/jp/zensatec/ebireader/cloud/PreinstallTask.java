/*
 * Prepares the book database and the preinstalled books in the background and returns a status
 * code that finishInit passes to the activity's handler. initDatabase makes sure the app directory
 * exists and reads the row count from the preinstall URI. It then calls syncPreinstalls, which
 * matches the files under assets/preinstall against registered rows. Unregistered assets are
 * registered and rows whose asset is gone are deleted. On an empty database it also sets
 * "need_eula", deletes .png files and can scan directories for books. Codes are 0 for success,
 * 2001 when the count query fails and 2002 when rows exist but the app directory is missing.
 */
package jp.zensatec.ebireader.cloud;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.File;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.BookRegistry;
import jp.zensatec.ebireader.ReaderTask;
import jp.zensatec.ebireader.db.BookContract;
import jp.zensatec.ebireader.ebiReaderActivity;
import jp.zensatec.ebireader.prefs.AppPreferences;

public class PreinstallTask extends ReaderTask {
	/**
	 * Column order matters: index 0 is read as the row id and index 1 as the stored file name.
	 */
	private static final String[] FILE_COLUMNS = { "_id", "fileName" };

	public PreinstallTask(final ebiReaderActivity activity) {
		super(activity);
	}

	/**
	 * All exceptions are caught and logged, so a failed sync never stops initDatabase.
	 */
	private void syncPreinstalls() {
		try {
			final AssetManager asman = this.activity.getResources().getAssets();
			final String[] prein = asman.list("preinstall");
			if (prein != null && prein.length != 0) {
				// One query is reused for every asset by rewinding the cursor, so rows registered
				// during this loop are not seen until the second query.
				Cursor c = this.activity.getContentResolver().query(
						BookContract.preinstallUri, FILE_COLUMNS,
						"fileName LIKE '%preinstall%' ", (String[]) null, "");
				for (final String file : prein) {
					c.moveToFirst();
					// Registered rows store asset paths in this form, compared case-insensitively,
					// for example "x.epub" becomes "/assets/preinstall/x.epub".
					final String relFile = "/assets/preinstall/" + file;
					boolean need = true;
					if (c != null && c.getCount() > 0) {
						do {
							final String origFile = c.getString(1);
							if (AppConfig.debugLog) {
								Log.d(PreinstallTask.TAG, "origFile: "
										+ origFile);
							}
							if (!relFile.equalsIgnoreCase(origFile)) {
								continue;
							}
							need = false;
							break;
						} while (c.moveToNext());
					}
					if (AppConfig.debugLog) {
						Log.d(PreinstallTask.TAG, "prein: " + relFile + " "
								+ need + " " + c.getCount());
					}
					if (need) {
						// An asset whose name contains "ANDROID" is registered under the id of the
						// first existing preinstall row with a final argument of 2. Any other
						// missing asset gets id 0 and a final argument of 0.
						if (relFile.contains("ANDROID") && c != null
								&& c.getCount() > 0) {
							c.moveToFirst();
							final int id = c.getInt(0);
							if (AppConfig.debugLog) {
								Log.d(PreinstallTask.TAG,
										"replacing old preinstall: " + id + " "
												+ relFile);
							}
							BookRegistry.registerBook(this.activity, id, null,
									null, relFile, 3, null, null, null, false,
									null, null, 2);
						} else {
							if (AppConfig.debugLog) {
								Log.d(PreinstallTask.TAG,
										"register new preinstall: " + relFile);
							}
							BookRegistry.registerBook(this.activity, 0, null,
									null, relFile, 3, null, null, null, false,
									null, null, 0);
						}
					}
				}
				if (c != null) {
					c.close();
				}
				// Remove registered preinstalls that are no longer in the assets
				c = this.activity.getContentResolver().query(
						BookContract.preinstallUri, PreinstallTask.FILE_COLUMNS,
						"fileName LIKE '%preinstall%' ",
						(String[]) null, (String) null);
				if (c != null && c.getCount() > 0) {
					while (c.moveToNext()) {
						final int id = c.getInt(0);
						final String fileName = c.getString(1);
						boolean found = false;
						for (final String name : prein) {
							final String file2 = "/assets/preinstall/" + name;
							if (file2.equalsIgnoreCase(fileName)) {
								found = true;
								break;
							}
						}
						if (!found) {
							// The delete goes through booksUri with the row id, although the rows
							// come from preinstallUri.
							final Uri uri = ContentUris.withAppendedId(
									BookContract.booksUri, id);
							if (AppConfig.debugLog) {
								Log.d(PreinstallTask.TAG,
										"deleting unneed preinstall:" + uri
												+ " <= " + fileName);
							}
							this.activity.getContentResolver().delete(uri,
									(String) null, (String[]) null);
						}
					}
				}
				if (c != null) {
					c.close();
				}
				final String filesDir = this.activity.getFilesDir()
						.getAbsolutePath();
				// The parent of the files directory is derived by cutting the trailing "/files",
				// for example "/data/data/app/files" becomes "/data/data/app".
				final String databaseDir = filesDir.substring(0,
						filesDir.length() - "/files".length());
				if (AppConfig.debugLog) {
					Log.d(PreinstallTask.TAG, "FONT filesDir=" + databaseDir);
				}
				BookRegistry.deleteFilesMatching(this.activity, databaseDir
						+ "/preinstall", "", AppConfig.debugLog);
				final File ff = new File(databaseDir + "/preinstall");
				// File.delete only removes the directory if deleteFilesMatching left it empty.
				ff.delete();
			}
		} catch (final Exception e) {
			if (AppConfig.debugLog) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns one of the status codes 0, 2001 or 2002 that finishInit forwards to the handler as
	 * the message code.
	 */
	protected Integer initDatabase(final Void... params) {
		try {
			final File dirFile = new File(AppConfig.appDirectory);
			if (!dirFile.exists()) {
				// mkdir creates only the last path element, and a failure is only logged.
				dirFile.mkdir();
			}
		} catch (final Exception e) {
			if (AppConfig.debugLog) {
				e.printStackTrace();
			}
		}
		final ContentResolver cr = this.activity.getContentResolver();
		Cursor c = null;
		int count = 0;
		try {
			c = cr.query(BookContract.preinstallUri,
					new String[] { "count" }, (String) null, (String[])
							null, (String) null);
			if (c != null && c.moveToNext()) {
				count = c.getInt(0);
				if (AppConfig.debugLog) {
					Log.d(PreinstallTask.TAG, "DB count=" + count);
				}
			}
		} catch (final Exception e) {
			if (AppConfig.debugLog) {
				Log.e(PreinstallTask.TAG, "error reading database", e);
			}
			// The finally block still closes the cursor before 2001 is returned.
			final Integer n = 2001;
			return n;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		// The sync runs after the count was read, so count reflects the database as it was before
		// any preinstall rows were added.
		this.syncPreinstalls();
		if (count == 0) {
			AppPreferences.getAppPreferences(this.activity).edit()
					.putBoolean("need_eula", true).commit();
			final String filesDir = this.activity.getFilesDir()
					.getAbsolutePath();
			final String databaseDir = filesDir.substring(0, filesDir.length()
					- "/files".length());
			BookRegistry.deleteFilesMatching(this.activity, databaseDir,
					".png", AppConfig.debugLog);
			final String scanLib = AppConfig.getOverride("test.scan.book");
			// The book scan only runs when the "test.scan.book" override is "1"; the test
			// directory is scanned only when overrides are enabled.
			if ("1".equals(scanLib)) {
				final String defaultEnvID = BookRegistry
						.getEnvId(this.activity);
				BookRegistry.registerBooks(this.activity,
						AppConfig.appDirectory, defaultEnvID, 2, true);
				if (AppConfig.overridesEnabled) {
					BookRegistry.registerBooks(this.activity,
							AppConfig.testDirectory, AppConfig.dataDirectory,
							2, false);
				}
				if (AppConfig.debugLog) {
					Log.d(PreinstallTask.TAG, "Registed existing books");
				}
			}
		} else if (!new File(AppConfig.appDirectory).exists()) {
			return 2002;
		}
		// Leftover .tmp files in the app directory are removed on every successful start.
		BookRegistry.deleteFilesMatching(this.activity, AppConfig.appDirectory,
				".tmp", AppConfig.debugLog);
		return 0;
	}

	protected void finishInit(final Integer result) {
		super.onPostExecute(result);
		// The status code becomes the message's what value.
		this.activity.handler.sendEmptyMessage(result);
	}

	@Override
	protected Integer doInBackground(final Void[] params) {
		return this.initDatabase(params);
	}

	@Override
	protected void onPostExecute(final Integer result) {
		this.finishInit(result);
	}
}
