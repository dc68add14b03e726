// The start from the launcher through InitStepHandler's steps, against the stand-in server.
package jp.zensatec.ebireader.start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import id.brivavel.ebireader.R;
import jp.zensatec.ebireader.bookshelf.BookshelfActivity;
import jp.zensatec.ebireader.db.BookContract;
import jp.zensatec.ebireader.ebiReaderActivity;
import jp.zensatec.ebireader.net.ExceptionCatcher;
import jp.zensatec.ebireader.prefs.AppPreferences;
import jp.zensatec.ebireader.prefs.StorageDevice;
import jp.zensatec.ebireader.prefs.ViewEULA;
import jp.zensatec.ebireader.shadows.StandInBooks;
import lib.shared.util.crypto.AesCipher;
import lib.shared.util.crypto.Base64Codec;
import stubstart.AppHost;
import stubstart.HostRunner;

@RunWith(HostRunner.class)
public class StartTest {
	/**
	 * The account that the signed-in tests create on the server and sign in with; s6 and s8 look
	 * it up again through host.server.
	 */
	static final String MAIL = "reader@example.com";
	/**
	 * Replaced with a fresh AppHost in setUp before each test. Tests reach the app, its screens
	 * and dialogs, and the server through this field.
	 */
	AppHost host;
	/** The app's book folder on the device's storage. */
	File books;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		// The book folder sits under the path StorageDevice reports, in the "id.brivavel" folder.
		// s7 and s10 write book files here before launch, so the app finds them as books left by
		// an earlier run.
		books = new File(StorageDevice.getStoragePath(host.app), "id.brivavel");
	}

	/** The test build installed with the settings, the app started from its icon. */
	ebiReaderActivity start(String... settings) throws Exception {
		// The settings are passed as key, value pairs, as in start("test.fail.display", "1").
		return host.install(settings).launch();
	}

	boolean reaches(Class<?> screen) {
		// The result is whatever host.until returns, so a test asserts on it instead of failing
		// inside the wait.
		return host.until(() -> screen.isInstance(host.current()));
	}

	/** Waits for a dialog showing the text of res. */
	boolean shows(int res) {
		String text = host.app.getString(res);
		// The text is matched with contains, so a dialog whose message adds more, such as the "[
		// -2 ]" code in s1_missingStorageEndsTheApp, still counts. The limit of 40000 covers the
		// Wi-Fi failure dialog, which comes only after the app's own wait.
		return host.until(() -> host.dialog() != null && host.texts().stream().anyMatch(t -> t.contains(text)), 40000);
	}

	List<String> calls() {
		List<String> out = new ArrayList<>();
		// Keeps the part after the last '/', so "/x/get_readerversion.asp" becomes
		// "get_readerversion.asp". A path with no '/' gives -1 + 1 = 0 and is kept whole. The
		// order is the order of host.server.requests().
		host.server.requests().forEach(r -> out.add(r.path.substring(r.path.lastIndexOf('/') + 1)));
		return out;
	}

	/** A row the provider kept from an earlier run. */
	void row(String bookId, Object... columns) {
		ContentValues v = new ContentValues();
		v.put("bookId", bookId);
		// The columns come as name, value pairs, so an odd count fails at columns[i + 1]. Each
		// value is stored as String.valueOf, so 10 becomes "10".
		for (int i = 0; i < columns.length; i += 2) {
			v.put((String) columns[i], String.valueOf(columns[i + 1]));
		}
		host.app.getContentResolver().insert(BookContract.booksUri, v);
	}

	/** The row's values of the columns, or null when it is gone. */
	String[] book(String bookId, String... columns) {
		try (Cursor c = host.app.getContentResolver().query(BookContract.booksUri, columns, "bookId=?",
				new String[] { bookId }, null)) {
			// No matching row gives null. Tests use that to check that a book was removed.
			if (!c.moveToFirst()) {
				return null;
			}
			String[] out = new String[columns.length];
			for (int i = 0; i < out.length; i++) {
				// Values come back as strings in the order the columns were asked for, which is
				// how the tests' assertArrayEquals compare them.
				out[i] = c.getString(i);
			}
			return out;
		}
	}

	@Test
	public void s1_launchRunsEveryStepToTheBookshelf() throws Exception {
		host.install();
		assertNotNull(host.launchToShelf(false));
		// Equality fixes both the order of the three calls and that no other request was made on a
		// first launch with no one signed in.
		assertEquals(Arrays.asList("get_readerversion.asp", "get_synchronize_status.asp", "trunk_service_info.asp"), calls());
	}

	@Test
	public void s1_unsupportedDisplayEndsTheApp() throws Exception {
		ebiReaderActivity a = start("test.fail.display", "1");
		assertTrue(shows(R.string.not_supported_display));
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing() || a.isDestroyed());
		// The display check ends the start before any request reaches the server.
		assertTrue(calls().isEmpty());
	}

	@Test
	public void s1_missingStorageEndsTheApp() throws Exception {
		host.install();
		for (File f : host.app.getExternalFilesDirs(null)) {
			// Each external files directory is marked removed, so no storage is left to choose
			// from.
			ShadowEnvironment.setExternalStorageState(f, Environment.MEDIA_REMOVED);
		}
		ebiReaderActivity a = host.launch();
		assertTrue(shows(R.string.no_external_data));
		assertTrue(host.screen().contains("[ -2 ]"));
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing() || a.isDestroyed());
	}

	@Test
	public void s1_serverDownTheStartGoesOnOffline() throws Exception {
		host.server.setDown(true);
		start();
		assertTrue(reaches(ViewEULA.class));
		// containsAll is used, not equality, because the test only needs both calls to have been
		// tried. The start still reaches the licence screen without the server.
		assertTrue(calls().containsAll(Arrays.asList("get_readerversion.asp", "trunk_service_info.asp")));
	}

	/** The device reports no Wi-Fi address (after the app's 10 s wait): the failure dialog shows. */
	WifiInfo startWithoutWifiId() throws Exception {
		host.install();
		WifiInfo info = ShadowWifiInfo.newInstance();
		// An all-zero MAC is what the app treats as no Wi-Fi address here. The same WifiInfo is
		// returned so a test can later give it a real address.
		shadowOf(info).setMacAddress("00:00:00:00:00:00");
		shadowOf((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		host.launch();
		assertTrue(shows(R.string.unable_to_get_environment));
		return info;
	}

	@Test
	public void s2_wifiFailureOffersRetryAndRetryCapturesTheId() throws Exception {
		WifiInfo info = startWithoutWifiId();
		assertTrue(host.screen().contains(host.app.getString(R.string.abort)));
		shadowOf(info).setMacAddress("0a:1b:2c:3d:4e:5f");
		// The positive button retries and reads the address again. By then the shadow reports
		// "0a:1b:2c:3d:4e:5f", which is then saved under wifi_mac.
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(reaches(ViewEULA.class));
		assertEquals("0a:1b:2c:3d:4e:5f", AppPreferences.getAppPreferences(host.app).getString("wifi_mac", null));
	}

	@Test
	public void s2_quitAfterAWifiFailureGoesOnInTheTestBuild() throws Exception {
		startWithoutWifiId();
		// The negative button quits, but the test build goes on to the licence, with no address
		// stored.
		host.press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(reaches(ViewEULA.class));
		assertNull(AppPreferences.getAppPreferences(host.app).getString("wifi_mac", null));
	}

	@Test
	public void s3_preinstalledBookIsRegisteredInFolder3() throws Exception {
		start();
		assertTrue(reaches(ViewEULA.class));
		// The preinstalled book's row: its asset path, folder 3, its title and 3 pages. Its
		// thumbnail "welcome.png" must be written to the app's files with some content.
		assertArrayEquals(new String[] { "/assets/preinstall/welcome.ebix.png", "3", "Welcome Guide", "3" },
				book("PRE-0001", "fileName", "folder_id", "bookName", "totalPage"));
		assertTrue(host.app.getFileStreamPath("welcome.png").length() > 0);
	}

	@Test
	public void s4_newerVersionOffersTheUpdateAndGoesOn() throws Exception {
		// The server offers a newer version with "0" as the second value. The app only offers the
		// update, and the negative button lets the start go on.
		host.server.setReaderVersion("1.0.1.00", "0", null);
		start();
		assertTrue(shows(R.string.new_version_exists));
		host.press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(reaches(ViewEULA.class));
	}

	@Test
	public void s4_higherMinimumStopsTheStart() throws Exception {
		host.server.setReaderVersion("1.0.2.00", "1.0.1.00", "http://update.example/reader");
		ebiReaderActivity a = start();
		assertTrue(shows(R.string.require_new_version));
		host.press(DialogInterface.BUTTON_POSITIVE);
		// The activity ends before the sync status is asked for. The next press answers the dialog
		// offering the link, and host.outside records the intent that opens it.
		assertTrue(host.until(() -> a.isDestroyed()));
		assertFalse(calls().contains("get_synchronize_status.asp"));
		host.press(DialogInterface.BUTTON_POSITIVE); // the link dialog: open in the browser
		assertTrue(host.outside.get(0).getDataString().startsWith("http://update.example/reader"));
	}

	/** The test build, with the log ExceptionCatcher leaves after a crash of an earlier run. */
	void installAfterCrash() throws Exception {
		host.install();
		Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
		// While the crash is reported the default handler does nothing. The finally restores the
		// previous one even if the report throws, so later code sees the usual handler.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
		try {
			new ExceptionCatcher("Version: 1.0.0.99", host.app).uncaughtException(Thread.currentThread(),
					new IllegalStateException("page 7 failed"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(system);
		}
		host.launch();
		assertTrue(shows(R.string.send_log_file));
	}

	@Test
	public void s5_crashLogIsOfferedAndSent() throws Exception {
		installAfterCrash();
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(reaches(ViewEULA.class));
		assertEquals(1, host.server.logs().size());
		// The enclogs bytes are read as ISO-8859-1, one char per byte, then Base64-decoded,
		// AES-decrypted with the send key and read as UTF-8. The result must hold the cryptlogs
		// element and the crash message.
		String xml = new String(AesCipher.decrypt(Base64Codec.decode(new String(host.server.logs().get(0).get("enclogs"),
				StandardCharsets.ISO_8859_1)), "SEND_KEY_PLACEHOLDER"), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("<cryptlogs>") && xml.contains("page 7 failed"));
		// Once sent, the log file is deleted, so the offer does not return on the next start.
		assertFalse(host.app.getFileStreamPath("log.txt").exists());
	}

	@Test
	public void s5_deleteDropsTheLogUnsent() throws Exception {
		installAfterCrash();
		// The neutral button deletes the log: nothing is sent, and the file is gone as after
		// sending.
		host.press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(reaches(ViewEULA.class));
		assertTrue(host.server.logs().isEmpty());
		assertFalse(host.app.getFileStreamPath("log.txt").exists());
	}

	@Test
	public void s6_thisDeviceIsRegistered() throws Exception {
		host.install().signedIn(MAIL, "secret");
		host.launch();
		assertTrue(reaches(ViewEULA.class));
		// A device the server did not know is registered under AppHost.ENV_ID with Build.DEVICE as
		// its name, and that name is also saved as my_device.
		assertEquals(Build.DEVICE, host.server.account(MAIL).devices.get(AppHost.ENV_ID).name);
		assertEquals(Build.DEVICE, AppPreferences.getAppPreferences(host.app).getString("my_device", null));
	}

	@Test
	public void s6_aDeviceTheServerKnowsKeepsItsName() throws Exception {
		host.install().signedIn(MAIL, "secret");
		host.server.addDevice(MAIL, AppHost.ENV_ID, "Tablet in the kitchen");
		host.launch();
		assertTrue(reaches(ViewEULA.class));
		// A device already known to the server is not registered again. The app keeps the server's
		// name for it.
		assertFalse(calls().contains("regist_device.asp"));
		assertEquals("Tablet in the kitchen", AppPreferences.getAppPreferences(host.app).getString("my_device", null));
	}

	@Test
	public void s7_oldRowsAreRegisteredAgain() throws Exception {
		host.install();
		books.mkdirs();
		Files.write(new File(books, "B0001.ebix").toPath(), StandInBooks.ebix(new StandInBooks.Book(), AppHost.ENV_ID));
		// The row's dbVer of 10 is below the 20 the launch writes back. Title and image name are
		// filled in from the book file itself.
		row("B0001", "fileName", "B0001.ebix", "fileURI", books + "/B0001.ebix", "dbVer", 10, "folder_id", 2);
		host.launch();
		assertTrue(reaches(BookshelfActivity.class));
		assertArrayEquals(new String[] { "Sample Book", "20", "B0001.png" }, book("B0001", "bookName", "dbVer", "image"));
	}

	@Test
	public void s8_syncRemovesBooksTheAccountNoLongerHas() throws Exception {
		host.install().signedIn(MAIL, "secret");
		host.server.addBook(MAIL, "OWN-1", "Mine");
		// Both rows look downloaded. After the sync only OWN-1, which the server lists for the
		// account, is left.
		row("OWN-1", "downloadDate", 1, "folder_id", 2);
		row("GONE-1", "downloadDate", 1, "folder_id", 2);
		host.launch();
		assertTrue(reaches(BookshelfActivity.class));
		assertTrue(calls().contains("synchronize_from_integration.asp"));
		assertNotNull(book("OWN-1", "bookId"));
		assertNull(book("GONE-1", "bookId"));
	}

	@Test
	public void s8_booksSyncedLongerThan90DaysAgoAreRemoved() throws Exception {
		host.install();
		row("OLD-1", "downloadDate", 1, "folder_id", 2);
		// sync_time is kept in seconds. 89 days is 89 * 86400 = 7,689,600 s before now, and the
		// book stays. At 91 days (7,862,400 s) the delete dialog shows and the row goes. The limit
		// lies between the two.
		long now = System.currentTimeMillis() / 1000;
		AppPreferences.getAppPreferences(host.app).edit().putLong("sync_time", now - 89 * 86400).commit();
		host.launch();
		assertTrue(reaches(BookshelfActivity.class));
		assertNotNull(book("OLD-1", "bookId"));
		AppPreferences.getAppPreferences(host.app).edit().putLong("sync_time", now - 91 * 86400).commit();
		host.launch();
		assertTrue(shows(R.string.delete_old_books));
		assertNull(book("OLD-1", "bookId"));
	}

	@Test
	public void s9_maintenanceNoticeShowsThenGoesOn() throws Exception {
		host.server.setMaintenance(2000, "Back at 10:00");
		start();
		assertTrue(shows(R.string.trunkroom_in_maintainance));
		assertTrue(host.server.requests().stream().anyMatch(r -> "www.bookservice.example".equals(r.host)));
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(reaches(ViewEULA.class));
	}

	/**
	 * A book an earlier run downloaded partly: its header in x.ebix.part, the pages in x.ebix.page and
	 * the pages loaded marked in x.pmag.pmag (as PartialDownloadThread leaves them). Returns the whole book.
	 */
	byte[] partBook(String bookId, int loaded) throws Exception {
		StandInBooks.Book book = new StandInBooks.Book();
		book.bookId = bookId;
		byte[] full = StandInBooks.ebix(book, AppHost.ENV_ID);
		ByteBuffer b = ByteBuffer.wrap(full).order(ByteOrder.LITTLE_ENDIAN);
		// Three little-endian ints read from the full file give where its header ends. The .part
		// file keeps bytes 0 to header.
		int h = b.getInt(0x64), chapters = b.getInt(h + 32), header = h + 32 + chapters + 8 + b.getInt(h + 32 + chapters + 4);
		byte[] pages = full.clone();
		// The .page copy keeps each page at its offset in the full file, with the header bytes
		// zeroed.
		Arrays.fill(pages, 0, header, (byte) 0);
		books.mkdirs();
		Files.write(new File(books, bookId + ".ebix.part").toPath(), Arrays.copyOf(full, header));
		Files.write(new File(books, bookId + ".ebix.page").toPath(), pages);
		byte[] pmag = new byte[book.pages];
		// One byte per page, the first `loaded` set to 1. For an 8-page book, loaded 8 marks every
		// page and 7 leaves the last one out.
		Arrays.fill(pmag, 0, loaded, (byte) 1);
		Files.write(new File(books, bookId + ".pmag.pmag").toPath(), pmag);
		row(bookId, "fileName", bookId + ".ebix.part", "fileURI", books + "/" + bookId + ".ebix.part", "dbVer", 20, "folder_id", 2);
		return full;
	}

	@Test
	public void s10_partlyDownloadedBooksAreFinishedOnceAllPagesAreIn() throws Exception {
		host.install();
		byte[] full = partBook("B0001", 8);
		partBook("B0002", 7);
		host.launch();
		assertTrue(reaches(BookshelfActivity.class));
		assertArrayEquals(new String[] { "B0001.ebix", books + "/B0001.ebix" }, book("B0001", "fileName", "fileURI"));
		assertArrayEquals(full, Files.readAllBytes(new File(books, "B0001.ebix").toPath()));
		// With every page in, B0001 is joined into B0001.ebix, equal to the full file, and the
		// .part, .page and .pmag files are removed. B0002, one page short, keeps its three files
		// and its .part row.
		assertArrayEquals(new String[] { "B0001.ebix" }, books.list((d, n) -> n.startsWith("B0001")));
		assertArrayEquals(new String[] { "B0002.ebix.part" }, book("B0002", "fileName"));
		assertEquals(3, books.list((d, n) -> n.startsWith("B0002")).length);
	}

	@Test
	public void s11_licenceOnFirstRunAcceptedOpensThePreinstallFolder() throws Exception {
		host.install();
		assertNotNull(host.launchToShelf(false));
		assertTrue(host.screen(), host.texts().get(0).equals(host.app.getString(R.string.preinstall))
				&& host.texts().contains("Welcome Guide"));
		// Accepting the licence removes need_eula, so the licence is not shown on the next start.
		assertFalse(AppPreferences.getAppPreferences(host.app).contains("need_eula"));
	}

	@Test
	public void s11_refusingTheLicenceEndsTheApp() throws Exception {
		ebiReaderActivity a = start();
		assertTrue(reaches(ViewEULA.class));
		assertTrue(host.screen().contains("[page file:///android_asset/eula.html]"));
		host.current().findViewById(R.id.close).performClick();
		// Closing the licence ends the activity with need_eula still true, so the next start asks
		// again. The bookshelf never opens.
		assertTrue(host.until(() -> a.isDestroyed()));
		assertTrue(AppPreferences.getAppPreferences(host.app).getBoolean("need_eula", false));
		assertFalse(host.current() instanceof BookshelfActivity);
	}
}
