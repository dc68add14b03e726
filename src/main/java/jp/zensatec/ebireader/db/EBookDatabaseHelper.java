/*
 * Creates, upgrades and resets the SQLite database "ebook.db" at schema version 20, which holds
 * the books, folders, settings, ecbooks and shoplist tables. onCreate builds every table and seeds
 * the built-in folders. onUpgrade rebuilds books and settings through migrateTable, which copies
 * over only the columns the old and new schemas share. It also replaces the folders table,
 * re-seeds it and files every book into a default folder, then drops downloads. Upgrades also
 * clear the saved "sessionID" preference and set a "db_updated" flag. resetDatabase drops every
 * table and runs onCreate again.
 */
package jp.zensatec.ebireader.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import id.brivavel.ebireader.R;

import java.util.ArrayList;
import java.util.List;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.prefs.AppPreferences;

class EBookDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Supplies the Context used for folder-name string resources and for the preferences changed
	 * during an upgrade.
	 */
	final EBookProviderHB provider;

	public EBookDatabaseHelper(EBookProviderHB provider, Context context) {
		super(context, "ebook.db", null, 20);
		this.provider = provider;
	}

	/**
	 * Inserts one folder row with bookCount 0 and returns the new row id, or -1 if SQLite rejects
	 * the insert; "folderName" is the null-column hack argument for db.insert.
	 */
	private long insertFolder(SQLiteDatabase db, String name, int attrib,
			int trunkID, int dispOrder) {
		ContentValues v = new ContentValues();

		v.put("folderName", name);
		v.put("bookCount", 0);
		v.put("attrib", attrib);
		v.put("trunkID", trunkID);
		v.put("dispOrder", dispOrder);
		long id = db.insert("folders", "folderName", v);
		return id;
	}

	/**
	 * Joins the strings with the delimiter between them, for example ["_id","fileName"] with ","
	 * gives "_id,fileName"; an empty list gives "".
	 */
	private String join(final List<String> cols, final String delim) {
		StringBuilder sb = new StringBuilder();
		final int he = cols.size();
		boolean notFirst = false;
		for (int i = 0; i < he; ++i) {
			if (notFirst) {
				sb.append(delim);
			}
			sb.append(cols.get(i));
			notFirst = true;
		}
		return sb.toString();
	}

	private List<String> queryColumnNames(SQLiteDatabase db, String tableName) {
		List<String> cols = null;
		Cursor c = null;
		try {
			c = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
			if (c != null) {
				if (c.moveToFirst()) {
					cols = new ArrayList<String>();
					do {
						String column = c.getString(1);
						cols.add(column);
					} while (c.moveToNext());
				}
			}
		} catch (Exception e) {
			if (AppConfig.debugLog)
				e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
		return cols;
	}

	// insert the default folders
	private void insertDefaultFolders(SQLiteDatabase db) {
		// Seeds the five built-in folders, all with attrib 1. dispOrder runs from -5 to -1 so they
		// sort in insertion order ahead of folders with non-negative order. trunkID is -1 for
		// "all", 9999 for trash and 0 for the rest. On a freshly created table they receive ids 1
		// to 5 in this order.
		long id = insertFolder(db, this.provider.getContext().getString(
				R.string.all), 1, -1, -5);
		if (AppConfig.debugLog)
			Log.d("EBookProvider", "insert folder: all=" + id);
		id = insertFolder(db, this.provider.getContext().getString(
				R.string.library), 1, 0, -4);
		if (AppConfig.debugLog)
			Log.d("EBookProvider", "insert folder: library=" + id);
		id = insertFolder(db, this.provider.getContext().getString(
				R.string.preinstall), 1, 0, -3);
		if (AppConfig.debugLog)
			Log.d("EBookProvider", "insert folder: preinstall=" + id);
		id = insertFolder(db, this.provider.getContext().getString(
				R.string.hontsuku), 1, 0, -2);
		if (AppConfig.debugLog)
			Log.d("EBookProvider", "insert folder: hontsuku=" + id);
		id = insertFolder(db, this.provider.getContext().getString(
				R.string.trash), 1, 9999, -1);
		if (AppConfig.debugLog)
			Log.d("EBookProvider", "insert folder: trash=" + id);
	}

	// rebuild the table with the new schema, keeping the common columns
	private void migrateTable(SQLiteDatabase db, final String tableName,
			final String createSQL) {
		if (AppConfig.debugLog)
			Log.d("EBookProvider", "convertOldTable: table=" + tableName);

		// Steps (1) to (8) run inside one transaction, so a failure before
		// setTransactionSuccessful rolls back the rename and the copy.
		db.beginTransaction();

		// (1) テーブルがなければ新しい構造で作成
		db.execSQL(createSQL);

		// (2) 旧テーブルの列数・列名を取得する。
		List<String> pass1 = queryColumnNames(db, tableName);
		if (AppConfig.debugLog)
			Log.d("EBookProvider", "old: " + join(pass1, ","));

		// Removes any temp table left from an earlier run so the rename below cannot collide with
		// it.
		db.execSQL("DROP TABLE IF EXISTS 'temp_" + tableName + "'");

		// (3) 旧テーブルの名前を変える。
		db.execSQL("ALTER TABLE " + tableName + " RENAME TO 'temp_" + tableName
				+ "'");

		// (4) 新しい構造のテーブルを旧テーブル名で作り直す。
		db.execSQL(createSQL);

		// (5) 新テーブルの列数・列名を取得する。
		List<String> pass2 = queryColumnNames(db, tableName);

		// (6) 双方に存在する列名の共通集合を求める。
		pass2.retainAll(pass1);
		// After retainAll, pass2 keeps the new table's column order but only names that also exist
		// in the old table. For example, old (_id,fileName,x) and new (_id,fileName,rsrv1) give
		// "_id,fileName", and rsrv1 takes its default. OR IGNORE skips rows that break a
		// constraint such as UNIQUE bookId.
		String csv = join(pass2, ",");
		if (AppConfig.debugLog)
			Log.d("EBookProvider", "moves: " + csv);

		// (7)共通する列をもとにデータ変換
		db.execSQL(String.format(
				"INSERT OR IGNORE INTO %s (%s) SELECT %s from temp_%s",
				tableName, csv, csv, tableName));

		// (8)変換元の一時テーブルは捨てる
		db.execSQL("DROP TABLE 'temp_" + tableName + "'");

		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Checks sqlite_master for a table of this name and reports whether at least one row matched.
	 */
	private boolean tableExists(SQLiteDatabase db, final String tableName) {
		final Cursor c = db
				.rawQuery(
						"select DISTINCT tbl_name from sqlite_master where tbl_name = '"
								+ tableName + "'", null);
		if (c != null) {
			if (c.getCount() > 0) {
				c.close();
				return true;
			}
			c.close();
		}
		return false;
	}

	/**
	 * Drops all six tables, including the retired downloads table, then rebuilds the five current
	 * tables and the default folders through onCreate.
	 */
	public void resetDatabase() {
		if (AppConfig.debugLog)
			Log.d("EBookProvider", "database force reset requested");

		SQLiteDatabase db = getWritableDatabase();

		db.execSQL("DROP TABLE IF EXISTS books");
		db.execSQL("DROP TABLE IF EXISTS folders");
		db.execSQL("DROP TABLE IF EXISTS downloads");
		db.execSQL("DROP TABLE IF EXISTS settings");
		db.execSQL("DROP TABLE IF EXISTS ecbooks");
		db.execSQL("DROP TABLE IF EXISTS shoplist");
		onCreate(db);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		if (AppConfig.debugLog)
			Log.d("EBookProvider", "create database");

		// The books schema is repeated verbatim in onUpgrade, so any change here must also be made
		// there, or fresh installs and upgraded installs will end up with different columns.
		db.execSQL("CREATE TABLE IF NOT EXISTS books (_id INTEGER PRIMARY KEY AUTOINCREMENT,fileName TEXT,bodyFormat TEXT,bookName TEXT,bookNameK TEXT,writer TEXT,writerK TEXT,publisher TEXT,publisherK TEXT,bookId TEXT UNIQUE,totalPage INTEGER DEFAULT 0,stich STRING,bookInfo TEXT,volumeTitle TEXT,volume TEXT,titleID INTEGER DEFAULT 0,volumeIndex INTEGER DEFAULT 0,currentPage TEXT,bookMark TEXT,readMark INTEGER DEFAULT 0,readDate TEXT,linkReturn TEXT,fontSize TEXT,currentP2B TEXT,bmP2B TEXT,fileURI TEXT,folder_id INTEGER DEFAULT 0,download INTEGER DEFAULT 0,flags INTEGER DEFAULT 0,langId TEXT,image TEXT,spineURL TEXT,condition TEXT,bbDate TEXT,downloadDate INTEGER DEFAULT 0,touchDate INTEGER DEFAULT 0,updateDate INTEGER DEFAULT 0,downloadURI TEXT, ebiFilename TEXT, downloadStatus INTEGER DEFAULT 0, downloadData TEXT, launchReader INTEGER DEFAULT 0, downloadable TEXT, recentBuy INTEGER DEFAULT 0, downloadOrder INTEGER DEFAULT 0, trashFolder INTEGER DEFAULT 0, dbVer INTEGER DEFAULT 0, rsrv1 TEXT );");

		db.execSQL("CREATE TABLE IF NOT EXISTS folders(_id INTEGER PRIMARY KEY AUTOINCREMENT, folderName TEXT, bookCount INTEGER DEFAULT 0, trunkID INTEGER DEFAULT 0, trunkCount INTEGER DEFAULT 0, dispOrder INTEGER DEFAULT 0, attrib INTEGER DEFAULT 0, updateDate INTEGER DEFAULT 0 )");

		db.execSQL("CREATE TABLE IF NOT EXISTS settings(_id INTEGER PRIMARY KEY AUTOINCREMENT,account TEXT,secret TEXT, secret_len INTEGER DEFAULT 0)");

		db.execSQL("CREATE TABLE IF NOT EXISTS ecbooks(_id INTEGER PRIMARY KEY AUTOINCREMENT,bookID TEXT,contents TEXT,time INTEGER DEFAULT 0)");

		db.execSQL("CREATE TABLE IF NOT EXISTS shoplist(_id INTEGER PRIMARY KEY AUTOINCREMENT,shops TEXT,dealerID TEXT)");

		insertDefaultFolders(db);
	}

	/**
	 * Runs the same steps no matter which old version is given. It relies on CREATE IF NOT EXISTS
	 * and DROP IF EXISTS so that it works on whatever tables are already present.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
		if (AppConfig.debugLog)
			Log.d("EBookProvider", "database upgrade requested: " + oldVer
					+ " => " + newVer);

		// Drops these two indexes if they exist; nothing in this class creates them again.
		db.execSQL("DROP INDEX  IF EXISTS index_bookID");
		db.execSQL("DROP INDEX  IF EXISTS index_folderID");

		// （1）books table
		migrateTable(
				db,
				"books",
				// new schema in string
				"CREATE TABLE IF NOT EXISTS books (_id INTEGER PRIMARY KEY AUTOINCREMENT,fileName TEXT,bodyFormat TEXT,bookName TEXT,bookNameK TEXT,writer TEXT,writerK TEXT,publisher TEXT,publisherK TEXT,bookId TEXT UNIQUE,totalPage INTEGER DEFAULT 0,stich STRING,bookInfo TEXT,volumeTitle TEXT,volume TEXT,titleID INTEGER DEFAULT 0,volumeIndex INTEGER DEFAULT 0,currentPage TEXT,bookMark TEXT,readMark INTEGER DEFAULT 0,readDate TEXT,linkReturn TEXT,fontSize TEXT,currentP2B TEXT,bmP2B TEXT,fileURI TEXT,folder_id INTEGER DEFAULT 0,download INTEGER DEFAULT 0,flags INTEGER DEFAULT 0,langId TEXT,image TEXT,spineURL TEXT,condition TEXT,bbDate TEXT,downloadDate INTEGER DEFAULT 0,touchDate INTEGER DEFAULT 0,updateDate INTEGER DEFAULT 0,downloadURI TEXT, ebiFilename TEXT, downloadStatus INTEGER DEFAULT 0, downloadData TEXT, launchReader INTEGER DEFAULT 0, downloadable TEXT, recentBuy INTEGER DEFAULT 0, downloadOrder INTEGER DEFAULT 0, trashFolder INTEGER DEFAULT 0, dbVer INTEGER DEFAULT 0, rsrv1 TEXT );");

		// （2）folders table
		db.beginTransaction();
		// When an old folders table exists, it is dropped and every book is moved to folder 2, or
		// to folder 3 if its fileURI contains "preinstall". These ids match the second and third
		// seeded folders (library and preinstall), because the recreated table numbers its rows
		// from 1.
		if (tableExists(db, "folders")) {
			// 古いフォルダテーブルは廃止
			db.execSQL("DROP TABLE folders");
			db.execSQL("UPDATE books SET folder_id = 2");
			db.execSQL("UPDATE books SET folder_id = 3 WHERE fileURI like '%preinstall%'");
		}

		db.execSQL("CREATE TABLE IF NOT EXISTS folders(_id INTEGER PRIMARY KEY AUTOINCREMENT, folderName TEXT, bookCount INTEGER DEFAULT 0, trunkID INTEGER DEFAULT 0, trunkCount INTEGER DEFAULT 0, dispOrder INTEGER DEFAULT 0, attrib INTEGER DEFAULT 0, updateDate INTEGER DEFAULT 0 )");

		insertDefaultFolders(db);

		db.setTransactionSuccessful();
		db.endTransaction();

		// (3)ダウンロードテーブルを廃止
		db.beginTransaction();
		db.execSQL("DROP TABLE IF EXISTS downloads");
		db.setTransactionSuccessful();
		db.endTransaction();

		migrateTable(db, "settings",
				"CREATE TABLE IF NOT EXISTS settings(_id INTEGER PRIMARY KEY AUTOINCREMENT,account TEXT,secret TEXT, secret_len INTEGER DEFAULT 0)");

		// 保存済みセッションキーを捨てる
		try {
			// Preference failures are logged and swallowed so the database upgrade still finishes.
			// Each commit writes the editor's pending changes at once.
			SharedPreferences.Editor e = AppPreferences.getAppPreferences(
					provider.getContext()).edit();
			e.remove("sessionID").commit();
			e.putBoolean("db_updated", true).commit();
			if (AppConfig.debugLog) {
				Log.d("EBookProvider", "UPGRADE: removed session info");
			}
		} catch (Exception e) {
			if (AppConfig.debugLog) {
				e.printStackTrace();
			}
		}

		db.execSQL("CREATE TABLE IF NOT EXISTS ecbooks(_id INTEGER PRIMARY KEY AUTOINCREMENT,bookID TEXT,contents TEXT,time INTEGER DEFAULT 0)");

		db.execSQL("CREATE TABLE IF NOT EXISTS shoplist(_id INTEGER PRIMARY KEY AUTOINCREMENT,shops TEXT,dealerID TEXT)");

	}
}
