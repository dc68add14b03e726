// The content provider (EBookProviderHB) as the app's classes and the host call it, and its database upgrade.
package jp.zensatec.ebireader.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import jp.zensatec.ebireader.db.BookContract;
import jp.zensatec.ebireader.db.EBookSettingsDao;
import jp.zensatec.ebireader.db.EBookShopListDao;
import jp.zensatec.ebireader.db.EcBookContract;
import jp.zensatec.ebireader.db.FolderContract;
import jp.zensatec.ebireader.prefs.AppPreferences;
import stubstart.AppHost;
import stubstart.HostRunner;

@RunWith(HostRunner.class)
public class ProviderTest {
	/**
	 * Path of a preinstalled book; book() stores it whole as fileName, and the delete and upgrade
	 * tests treat rows carrying it as preinstalled.
	 */
	static final String PRE = "/assets/preinstall/P0001.ebix";
	AppHost host;
	ContentResolver cr;

	@Before
	public void setUp() throws Exception {
		// Each test starts from a fresh install, so the counts asserted below start from the
		// provider's own default rows.
		host = new AppHost().install();
		cr = host.app.getContentResolver();
	}

	/**
	 * Inserts a book through the provider and returns the row id parsed from the returned URI;
	 * more holds column and value pairs in turn, so its length must be even.
	 */
	long book(String bookId, String fileUri, int folder, String... more) {
		ContentValues v = new ContentValues();
		v.put("bookId", bookId);
		v.put("bookName", "Book " + bookId);
		v.put("fileURI", fileUri);
		// fileName follows fileURI: null stays null, an /assets/ path is kept whole, and any other
		// path gives its last segment, so /card/L1.ebix gives L1.ebix.
		v.put("fileName", fileUri == null || fileUri.startsWith("/assets/") ? fileUri : new File(fileUri).getName());
		v.put("folder_id", folder);
		for (int i = 0; i < more.length; i += 2) {
			v.put(more[i], more[i + 1]);
		}
		return ContentUris.parseId(cr.insert(BookContract.booksUri, v));
	}

	/** Each row's columns joined by a space. */
	List<String> rows(Uri uri, String[] columns, String where, String... args) {
		List<String> out = new ArrayList<>();
		// An empty args array is passed as null selection args; rows come in the provider's own
		// order, which the list assertions depend on.
		try (Cursor c = cr.query(uri, columns, where, args.length == 0 ? null : args, null)) {
			while (c.moveToNext()) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < columns.length; i++) {
					// Columns are read as strings, so a NULL column is joined in as the text null.
					sb.append(i == 0 ? "" : " ").append(c.getString(i));
				}
				out.add(sb.toString());
			}
		}
		return out;
	}

	List<String> schema(String type) {
		List<String> out = new ArrayList<>();
		// Opens the database file directly and read-only to list indexes or tables by type; names
		// come sorted, so subList picks are stable.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(host.app.getDatabasePath("ebook.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type=? ORDER BY name", new String[] {type})) {
			while (c.moveToNext()) {
				out.add(c.getString(0));
			}
		} finally {
			db.close();
		}
		return out;
	}

	static String[] cols(String... names) {
		return names;
	}

	/** Books, folders and their counts, the eight filter rows, bulk_upsert, settings, ecbooks, shoplist, book_index and the reset. */
	@Test
	public void providerTables() {
		// One timestamp serves as downloadDate for L1 and as recentBuy for X-9-1.
		long now = System.currentTimeMillis();
		book("Q1", null, 2, "flags", "1");
		book("L1", "/card/L1.ebix", 2, "downloadDate", "" + now);
		book("P1", PRE, 3);
		book("X-9-1", null, 2, "recentBuy", "" + now, "readDate", "2024/01/01");

		// Five default folders: folder 1 counts all four books, folder 2 counts Q1, L1 and X-9-1,
		// folder 3 counts P1, and folders 4 and 5 count none.
		assertEquals(List.of("1 -1 1 4", "2 0 1 3", "3 0 1 1", "4 0 1 0", "5 9999 1 0"),
				rows(FolderContract.foldersUri, cols("_id", "trunkID", "attrib", "bookCount"), null));
		// The eight filter rows come in this fixed order, with -1 second to last; only -2 counts
		// two books here.
		assertEquals(List.of("-2 2", "-3 1", "-4 0", "-5 1", "-6 1", "-7 1", "-1 1", "-8 1"),
				rows(FolderContract.filtersUri, cols("_id", "count"), null));
		// A selection narrows the filter counts: with bookId Q1, the first filter counts one book.
		assertEquals(List.of("-2 1"), rows(FolderContract.filtersUri, cols("_id", "count"), "bookId=?", "Q1").subList(0, 1));

		// cloud sync: new books are inserted, a book with no file is overwritten, one with a file only moves
		long mine = ContentUris.parseId(cr.insert(FolderContract.foldersUri, folder("Mine")));
		ContentValues[] sync = {upsert("Q1", "Cloud Q1", mine), upsert("L1", "Cloud L1", mine), upsert("N1", "Cloud N1", 2)};
		// Three values go in and 1 comes back, matching N1, the only book not already stored.
		assertEquals(1, cr.bulkInsert(BookContract.bulkUpsertUri, sync));
		// L1 has a file, so it keeps its name and only moves to the new folder; Q1 has none and
		// takes the cloud name; rows come sorted by bookId.
		assertEquals(List.of("L1 Book L1 " + mine, "N1 Cloud N1 2", "P1 Book P1 3", "Q1 Cloud Q1 " + mine, "X-9-1 Book X-9-1 2"),
				rows(BookContract.booksUri, cols("bookId", "bookName", "folder_id"), null));
		// a deleted folder gives its books to the library
		cr.delete(ContentUris.withAppendedId(FolderContract.foldersUri, mine), null, null);
		// Both books that sat in the deleted folder now report folder 2.
		assertEquals(List.of("L1", "Q1"), rows(BookContract.booksUri, cols("bookId"), "folder_id=2 AND bookId IN ('L1','Q1')"));

		// A second saveSettings replaces the first, leaving one row with the later account and
		// secret.
		EBookSettingsDao.saveSettings(host.app, "a@example.com", "s1", 6);
		EBookSettingsDao.saveSettings(host.app, "b@example.com", "s2", 6);
		assertEquals(List.of("b@example.com s2"), rows(EBookSettingsDao.settingsUri, cols("account", "secret"), null));
		// Before any saveShop, the shop list already holds a first shop with dealer 30101.
		assertEquals("30101", EBookShopListDao.getShops(host.app)[0].dealerId);
		// Two saves with the same dealer ID leave one row carrying the later name.
		EBookShopListDao.saveShop(host.app, "Shop A", "777");
		EBookShopListDao.saveShop(host.app, "Shop A2", "777");
		assertEquals(List.of("Shop A2 777"), rows(EBookShopListDao.shopListUri, cols("shops", "dealerID"), null));
		ContentValues ec = new ContentValues();
		ec.put("bookID", "L1");
		ec.put("contents", "{}");
		cr.insert(EcBookContract.ecBooksUri, ec);
		assertEquals(List.of("{}"), rows(EcBookContract.ecBooksUri, cols("contents"), "bookID=?", "L1"));

		// Inserting no values at bookIndexUri creates the indexes and deleting there drops them;
		// sqlite_master is read to see the change.
		cr.insert(BookContract.bookIndexUri, null);
		assertEquals(List.of("index_bookID", "index_folderID"), schema("index").subList(0, 2));
		cr.delete(BookContract.bookIndexUri, null, null);
		assertFalse(schema("index").contains("index_bookID"));

		// Deleting databaseUri empties books yet leaves the five default folders.
		cr.delete(BookContract.databaseUri, null, null);
		assertEquals(List.of(), rows(BookContract.booksUri, cols("bookId"), null));
		assertEquals(5, rows(FolderContract.foldersUri, cols("_id"), null).size());
	}

	/**
	 * Values for a new folder, the name only; its id is parsed from the returned URI.
	 */
	static ContentValues folder(String name) {
		ContentValues v = new ContentValues();
		v.put("folderName", name);
		return v;
	}

	/**
	 * One cloud record for bulk_upsert: the id, the cloud's name and the target folder, with no
	 * file columns.
	 */
	static ContentValues upsert(String bookId, String name, long folder) {
		ContentValues v = new ContentValues();
		v.put("bookId", bookId);
		v.put("bookName", name);
		v.put("folder_id", folder);
		return v;
	}

	/** Deleting books spares the preinstalled ones: they are marked deleted (hidden, still listed for preinstall) and the delete ends. */
	@Test
	public void deletingAPreinstalledBookMarksIt() throws Exception {
		book("P1", PRE, 3);
		book("L1", "/card/L1.ebix", 2);
		// A one-slot array carries the delete's result out of the lambda; -1 stays there if the
		// delete never returns.
		int[] count = {-1};
		// The delete runs on its own thread, so a hang is caught by the five-second join instead
		// of stalling the test.
		Thread t = new Thread(() -> count[0] = cr.delete(BookContract.booksUri, "bookId IN (?, ?)", new String[] {"P1", "L1"}));
		t.start();
		t.join(5000);
		assertFalse("the delete never ends", t.isAlive());
		assertEquals(List.of(), rows(BookContract.booksUri, cols("bookId"), null));
		// P1 has left the books listing, but the preinstall view still lists it, with download 1.
		assertEquals(List.of("P1 1"), rows(BookContract.preinstallUri, cols("bookId", "download"), null));
	}

	/** An older database is brought to version 20: books kept (preinstalled ones in folder 3, the rest in 2), default folders, downloads dropped, the stored session forgotten. */
	@Test
	public void upgradeToVersion20() {
		// The old schema is written straight into the provider's database file, so the queries
		// below find a version-19 database.
		File f = host.app.getDatabasePath("ebook.db");
		f.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(f, null);
		old.execSQL("CREATE TABLE books (_id INTEGER PRIMARY KEY AUTOINCREMENT, fileName TEXT, bookName TEXT, bookId TEXT UNIQUE, fileURI TEXT, folder_id INTEGER, gone TEXT)");
		old.execSQL("CREATE TABLE folders (_id INTEGER PRIMARY KEY, folderName TEXT)");
		old.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY, url TEXT)");
		old.execSQL("CREATE TABLE settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT, secret TEXT)");
		old.execSQL("INSERT INTO books (fileName, bookName, bookId, fileURI, folder_id) VALUES (?, ?, ?, ?, ?)", new Object[] {"L1.ebix", "Old L1", "L1", "/card/L1.ebix", 7});
		old.execSQL("INSERT INTO books (fileName, bookName, bookId, fileURI, folder_id) VALUES (?, ?, ?, ?, ?)", new Object[] {PRE, "Old P1", "P1", PRE, 7});
		old.execSQL("INSERT INTO folders VALUES (7, 'Mine')");
		old.execSQL("INSERT INTO settings (account, secret) VALUES ('a@example.com', 's')");
		// Version 19 is below 20, so opening through the provider has to upgrade it.
		old.setVersion(19);
		old.close();
		SharedPreferences prefs = AppPreferences.getAppPreferences(host.app);
		// A session id is stored first so that its removal by the upgrade can be checked.
		prefs.edit().putString("sessionID", "OLD-SESSION").commit();

		// Folder 7 does not survive: the book with a card file lands in 2, the /assets/ one in 3,
		// and dbVer reads 0 for both.
		assertEquals(List.of("L1 Old L1 2 0", "P1 Old P1 3 0"), rows(BookContract.booksUri, cols("bookId", "bookName", "folder_id", "dbVer"), null));
		assertEquals(List.of("1", "2", "3", "4", "5"), rows(FolderContract.foldersUri, cols("_id"), null));
		assertEquals("a@example.com", EBookSettingsDao.getSettings(host.app).account);
		assertFalse(schema("table").contains("downloads"));
		assertNull(prefs.getString("sessionID", null));
		assertTrue(prefs.getBoolean("db_updated", false));
	}
}
