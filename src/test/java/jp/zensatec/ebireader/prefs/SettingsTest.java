// The settings screens, opened from the bookshelf menu or by the intents the app's code and preference XML use.
package jp.zensatec.ebireader.prefs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import id.brivavel.ebireader.R;
import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.db.BookContract;
import jp.zensatec.ebireader.db.EBookSettingsDao;
import jp.zensatec.ebireader.db.EBookShopListDao;
import jp.zensatec.ebireader.download.TrunkSync;
import jp.zensatec.ebireader.shadows.StandInBooks;
import stubserver.StubServer;
import stubstart.AppHost;
import stubstart.HostRunner;
import stubstart.ShadowSdCard;

@RunWith(HostRunner.class)
public class SettingsTest {
	static final String MAIL = "reader@example.com";
	AppHost host;

	/** A device signed in and registered in an earlier run. */
	AppHost device(String... settings) throws Exception {
		host = new AppHost().install(settings).signedIn(MAIL, "secret1");
		host.server.addDevice(MAIL, AppHost.ENV_ID, "My phone");
		return host;
	}

	/** The bookshelf menu's entry, from the start. */
	void fromShelf(int menuId) {
		assertNotNull(host.launchToShelf(false));
		View skip = host.dialog() == null ? null : host.dialog().findViewById(R.id.skip);
		if (skip != null) {
			skip.performClick();
		}
		shadowOf(host.current()).clickMenuItem(menuId);
		assertTrue(host.until(() -> host.current() instanceof PreferenceActivity));
	}

	void open(Class<? extends Activity> screen) {
		host.open(new Intent(host.app, screen), -1);
		host.step();
	}

	/** The person taps the entry of the preference list with the key. */
	void tap(String key) {
		ListView list = ((PreferenceActivity) host.current()).getListView();
		int i = position(list, key);
		assertTrue("no entry " + key + ": " + host.screen(), i >= 0);
		list.performItemClick(null, i, i);
		host.step();
	}

	static int position(ListView list, String key) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				return i;
			}
		}
		return -1;
	}

	String summary(String key) {
		CharSequence s = ((PreferenceActivity) host.current()).findPreference(key).getSummary();
		return String.valueOf(s);
	}

	/** Lets the app run until the screen (with any dialog) shows the text. */
	void see(String text) {
		assertTrue(host.screen(), host.until(() -> host.screen().contains(text)));
	}

	void ok() {
		host.press(DialogInterface.BUTTON_POSITIVE);
	}

	/** The row of the dialog's list is tapped. */
	void pick(int row) {
		ListView list = ((AlertDialog) host.dialog()).getListView();
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		host.step();
	}

	List<StubServer.Req> requests(String path) {
		List<StubServer.Req> out = new ArrayList<>();
		for (StubServer.Req r : host.server.requests()) {
			if (r.path.endsWith(path)) {
				out.add(r);
			}
		}
		return out;
	}

	/** A book downloaded in an earlier run: its row and its file in the app's directory. */
	long downloaded(String bookId, byte[] file) throws Exception {
		File f = new File(AppConfig.appDirectory, bookId + ".ebix");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), file);
		ContentValues v = new ContentValues();
		v.put("bookId", bookId);
		v.put("bookName", "Book " + bookId);
		v.put("fileName", f.getName());
		v.put("fileURI", f.getPath());
		v.put("downloadDate", 1700000000);
		return ContentUris.parseId(host.app.getContentResolver().insert(BookContract.booksUri, v));
	}

	/** A column of the book's row, or "gone". */
	String row(long id, String column) {
		try (Cursor c = host.app.getContentResolver().query(ContentUris.withAppendedId(BookContract.booksUri, id),
				new String[] { column }, null, null, null)) {
			return c.moveToFirst() ? c.getString(0) : "gone";
		}
	}

	String pref(String key) {
		return String.valueOf(AppPreferences.getAppPreferences(host.app).getAll().get(key));
	}

	/** The settings screen from the bookshelf menu, with the account, device, storage and server status. */
	@Test
	public void settingsScreenShowsItsSummaries() throws Exception {
		device();
		fromShelf(R.id.action_setting);
		assertTrue(host.until(() -> "In service".equals(summary("network_status"))));
		assertEquals(MAIL, summary("register_account"));
		assertEquals("My phone", summary("register_device"));
		assertEquals("Built-in storage", summary("select_savedevice"));
		ListView list = ((PreferenceActivity) host.current()).getListView();
		assertTrue(position(list, "sync_trunk") > 0 && position(list, "update_books") > 0);
		assertEquals(-1, position(list, "campaign_info"));
		assertEquals("www.bookservice.example", requests("trunk_service_info.asp").get(0).host);
	}

	/** Gating: without an account the cloud entries are left out. */
	@Test
	public void cloudEntriesNeedAnAccount() throws Exception {
		host = new AppHost().install();
		open(PrefsMainActivity.class);
		ListView list = ((PreferenceActivity) host.current()).getListView();
		for (String key : new String[] { "sync_trunk", "upload_all", "update_books", "download_log", "network_status" }) {
			assertEquals(key, -1, position(list, key));
		}
		assertEquals("Not registered", summary("register_account"));
	}

	/** Sync now takes a book the cloud no longer holds off the device. */
	@Test
	public void syncNow() throws Exception {
		device();
		host.server.addBook(MAIL, "B0001", "Mine");
		long kept = downloaded("B0001", new byte[10]);
		long gone = downloaded("B0002", new byte[10]);
		open(PrefsMainActivity.class);
		tap("sync_trunk");
		ok();
		see("Sync finished.");
		assertEquals("gone", row(gone, "bookId"));
		assertEquals("B0001", row(kept, "bookId"));
		assertEquals("B0001\tB0002", requests("synchronize_from_integration.asp").get(0).params.get("bookidlist"));
	}

	/** Upload all puts a book bought on this device into the cloud and drops the local copy. */
	@Test
	public void uploadAll() throws Exception {
		device();
		host.server.addBook(null, "B0003", "Bought here");
		host.server.issue(AppHost.ENV_ID, "B0003");
		long id = downloaded("B0003", new byte[10]);
		open(PrefsMainActivity.class);
		tap("upload_all");
		ok();
		see("The books were uploaded to the cloud.");
		assertEquals(MAIL, host.server.book("B0003").owner);
		assertNull(row(id, "fileURI"));
		assertFalse(new File(AppConfig.appDirectory, "B0003.ebix").exists());
	}

	/** Repair books: a book whose key does not open it gets the key again from the server. */
	@Test
	public void repairBooks() throws Exception {
		device();
		StandInBooks.Book book = new StandInBooks.Book();
		byte[] file = StandInBooks.ebix(book, null);
		host.server.addStandInBook(MAIL, book.bookId, book.bookName, "B0001.ebix", file);
		downloaded(book.bookId, file);
		open(PrefsMainActivity.class);
		tap("update_books");
		ok();
		see("The check has finished.");
		assertEquals(1, requests("get_downloadkey.asp").size());
		assertArrayEquals(StandInBooks.withKey(file, StandInBooks.key(book.bookId, AppHost.ENV_ID), false),
				Files.readAllBytes(new File(AppConfig.appDirectory, "B0001.ebix").toPath()));
	}

	/** Error path: the server refuses the key (this device not registered, 1006): the person is told. */
	@Test
	public void repairRefused() throws Exception {
		host = new AppHost().install().signedIn(MAIL, "secret1");
		StandInBooks.Book book = new StandInBooks.Book();
		byte[] file = StandInBooks.ebix(book, null);
		host.server.addStandInBook(MAIL, book.bookId, book.bookName, "B0001.ebix", file);
		downloaded(book.bookId, file);
		open(PrefsMainActivity.class);
		tap("update_books");
		ok();
		see("An unknown server error occurred.");
		assertArrayEquals(file, Files.readAllBytes(new File(AppConfig.appDirectory, "B0001.ebix").toPath()));
	}

	/** The download log goes to the support server and is then removed. */
	@Test
	public void sendDownloadLog() throws Exception {
		device("test.log.noencypt", "1");
		File log = host.app.getFileStreamPath("download.txt");
		Files.write(log.toPath(), "start download trunk bookid=B0001\n".getBytes());
		open(PrefsMainActivity.class);
		tap("download_log");
		ok();
		assertTrue(host.until(() -> host.server.logs().size() == 1));
		assertEquals("04", new String(host.server.logs().get(0).get("logver")));
		assertTrue(host.until(() -> !log.exists()));
	}

	/** The server status from the maintenance information (the fixed https host). */
	@Test
	public void serverStatus() throws Exception {
		device();
		host.server.setMaintenance(0, "2030/01/01 03:00");
		open(PrefsMainActivity.class);
		tap("network_status");
		ok();
		assertTrue(host.until(() -> "Next maintenance: 2030/01/01 03:00".equals(summary("network_status"))));
	}

	/** Error paths: maintenance (2000) is shown as such; a check the person cancels does not block the next one. */
	@Test
	public void maintenanceAndCancelledChecks() throws Exception {
		device();
		host.server.setMaintenance(0, "2030/01/01 03:00");
		host.server.delay("/trunk_mobile/trunk_service_info.asp", 300);
		open(PrefsMainActivity.class);
		PrefsMainActivity main = (PrefsMainActivity) host.current();
		checkAfterCancel(() -> main.networkStatusTask == null);
		host.server.setMaintenance(2000, "");
		tap("network_status");
		ok();
		assertTrue(host.until(() -> "Under maintenance".equals(summary("network_status"))));
		host.server.setMaintenance(0, "2030/01/01 03:00");
		tap("account_settings");
		PrefsAccountActivity account = (PrefsAccountActivity) host.current();
		checkAfterCancel(() -> account.deviceTask == null);
	}

	/** The person cancels a status check and, once it has ended in the background, checks again. */
	void checkAfterCancel(BooleanSupplier ended) {
		tap("network_status");
		ok();
		host.dialog().cancel();
		assertTrue(host.until(ended));
		tap("network_status");
		ok();
		assertTrue(host.until(() -> "Next maintenance: 2030/01/01 03:00".equals(summary("network_status"))));
	}

	/** The storage changed to the SD card, the books copied there and the library pointed at them. */
	@Test
	@Config(shadows = ShadowSdCard.class)
	public void storageChangeWithCopy() throws Exception {
		device();
		File card = ShadowSdCard.insert(host.app);
		fromShelf(R.id.action_setting);
		long id = downloaded("B0001", new byte[5000]);
		String old = row(id, "fileURI");
		tap("select_savedevice");
		pick(1);
		ok();
		ok();
		assertTrue(host.until(() -> "SD card".equals(summary("select_savedevice"))));
		File moved = new File(card, "id.brivavel/B0001.ebix");
		assertEquals(moved.getPath(), row(id, "fileURI"));
		assertEquals(5000, moved.length());
		assertFalse(new File(old).exists());
		assertEquals(moved.getParent(), AppConfig.appDirectory);
		AppConfig.appDirectory = new File(old).getParent(); // the next run starts on the built-in storage
	}

	/** Rules: no change while downloads wait; a card with less free space than the books need is refused. */
	@Test
	@Config(shadows = ShadowSdCard.class)
	public void storageChangeRefused() throws Exception {
		device();
		File card = ShadowSdCard.insert(host.app);
		downloaded("B0001", new byte[0]);
		File big = new File(AppConfig.appDirectory, "B0001.ebix");
		try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
			f.setLength(card.getUsableSpace());
		}
		ContentValues v = new ContentValues();
		v.put("bookId", "B0002");
		v.put("flags", 1);
		Uri queued = host.app.getContentResolver().insert(BookContract.booksUri, v);
		open(PrefsMainActivity.class);
		tap("select_savedevice");
		see("The storage cannot be changed while downloads are waiting.");
		ok();
		host.app.getContentResolver().delete(queued, null, null);
		tap("select_savedevice");
		pick(1);
		ok();
		ok();
		see("There is not enough free space on the new storage.");
		assertFalse(new File(card, "id.brivavel/B0001.ebix").exists());
		big.delete();
	}

	/** The shop choice, among the shops the cloud listed. */
	@Test
	public void shopChoice() throws Exception {
		device();
		EBookShopListDao.saveShop(host.app, host.app.getString(R.string.company), "30101");
		EBookShopListDao.saveShop(host.app, "Second shop", "40001");
		open(PrefsMainActivity.class);
		tap("shop_select");
		ListView shops = host.dialog().findViewById(R.id.shoplistView);
		shops.performItemClick(null, 1, 1);
		ok();
		assertEquals("Second shop", pref("shop_select"));
		assertEquals("40001", pref("dealerid_select"));
	}

	/** Log in with the right password: the account is stored, this device registered. */
	@Test
	public void logIn() throws Exception {
		host = new AppHost().install();
		host.server.addAccount(MAIL, "secret1");
		open(PrefsMainActivity.class);
		tap("register_account");
		assertTrue(host.current() instanceof RegisterAccount);
		logIn("Secret1");
		see("Your account has been registered.");
		ok();
		assertTrue(host.current() instanceof PrefsMainActivity);
		assertEquals(MAIL, summary("register_account"));
		assertTrue(host.server.account(MAIL).devices.containsKey(AppHost.ENV_ID));
	}

	/** Error paths: a wrong password (1003) stores nothing; a full device list (1005) signs in but removes the downloaded books. */
	@Test
	public void loginRefused() throws Exception {
		host = new AppHost().install();
		host.server.addAccount(MAIL, "secret1").maxDevices = 1;
		host.server.addDevice(MAIL, "PC-0001", "Desk PC");
		long book = downloaded("B0001", new byte[10]);
		TrunkSync.setSyncTime(host.app, 0); // synced lately
		open(RegisterAccount.class);
		logIn("wrong");
		see("The e-mail address or password is wrong.");
		ok();
		assertNull(EBookSettingsDao.getSettings(host.app));
		logIn("secret1");
		see("Downloaded books were removed from this device.");
		assertEquals("gone", row(book, "bookId"));
		assertEquals(MAIL, EBookSettingsDao.getSettings(host.app).account);
	}

	void logIn(String password) {
		((EditText) host.current().findViewById(R.id.pref_account_name)).setText(MAIL);
		((EditText) host.current().findViewById(R.id.pref_account_passwd)).setText(password);
		host.current().findViewById(R.id.button_ok).performClick();
	}

	/** The devices: this one marked, renamed, another and then this one unregistered. */
	@Test
	public void devices() throws Exception {
		device();
		host.server.addDevice(MAIL, "PC-0001", "Desk PC");
		long book = downloaded("B0001", new byte[10]);
		open(PrefsMainActivity.class);
		tap("register_device");
		assertTrue(host.current() instanceof RegisterDevice);
		see("My phone (this device)");
		see("Desk PC");
		EditText name = host.current().findViewById(R.id.edittext01);
		name.setText("Tablet");
		host.current().findViewById(R.id.button_ok).performClick();
		see("The device has been registered.");
		ok();
		assertEquals("Tablet", host.server.account(MAIL).devices.get(AppHost.ENV_ID).name);
		see("Tablet (this device)");
		unregister(1);
		see("Unregister this device?");
		ok();
		see("The device has been unregistered.");
		ok();
		assertFalse(host.server.account(MAIL).devices.containsKey("PC-0001"));
		unregister(0);
		see("Unregister this device? Books downloaded to it will be removed.");
		ok();
		see("This device has been unregistered.");
		assertTrue(host.server.account(MAIL).devices.isEmpty());
		assertEquals("gone", row(book, "bookId"));
		assertEquals("null", pref("my_device"));
		ok();
		see("Done");
		name.setText("Tablet");
		host.current().findViewById(R.id.button_ok).performClick();
		see("The device has been registered.");
		assertEquals("Tablet", host.server.account(MAIL).devices.get(AppHost.ENV_ID).name);
	}

	/** Rule: this device unregistered while the device sync is off is told as this device, and its name is forgotten. */
	@Test
	public void thisDeviceUnregisteredWithoutSync() throws Exception {
		device();
		host.server.setSyncStatus("device", "NG");
		open(RegisterDevice.class);
		see("My phone (this device)");
		unregister(0);
		see("Unregister this device?");
		ok();
		see("This device has been unregistered.");
		assertEquals("null", pref("my_device"));
	}

	/** The delete button of a row of the device list is tapped. */
	void unregister(int row) {
		ListView list = ((ListActivity) host.current()).getListView();
		list.getChildAt(row).findViewById(R.id.button1).performClick();
		host.step();
	}

	/** Rules: a device name empty or over 30 bytes is refused before any request. */
	@Test
	public void deviceNameRules() throws Exception {
		device();
		open(RegisterDevice.class);
		see("My phone (this device)");
		EditText name = host.current().findViewById(R.id.edittext01);
		name.setText("");
		host.current().findViewById(R.id.button_ok).performClick();
		see("Enter a device name.");
		ok();
		name.setText("ああああああああああa");
		host.current().findViewById(R.id.button_ok).performClick();
		see("The device name is too long (30 bytes at most).");
		assertEquals(0, requests("rename_device.asp").size());
	}

	static final String[][] FONTS = { { "YuMinPr6N-M.otf", "YuMinPr6N-M-otf.ebifx" }, { "IPA_EX_GOTHIC.ttf", "IPA_EX_GOTHIC-ttf.ebifx" },
			{ "YUMINCHO_EXTERNAL.ttf", "YUMINCHO_EXTERNAL-ttf.ebifx" }, { "HANAZONO_EXTERNAL.ttf", "HANAZONO_EXTERNAL-ttf.ebifx" } };

	/** The font server's digest and files; the last file broken (its font not the one of the digest) if asked. */
	void fonts(boolean lastBroken) throws Exception {
		for (String[] f : FONTS) {
			byte[] font = Arrays.copyOf(f[0].getBytes(), 3000);
			host.server.addFont(f[0], f[1], font, encoded(f == FONTS[3] && lastBroken ? new byte[3000] : font));
		}
	}

	/** A font as the font server keeps it: what the app's own decoding turns into the font. */
	static byte[] encoded(byte[] font) throws Exception {
		File in = File.createTempFile("font", null), out = File.createTempFile("font", null);
		Files.write(in.toPath(), font);
		Method decode = FontDownloadTask.class.getDeclaredMethod("decodeFile", File.class, File.class);
		decode.setAccessible(true);
		decode.invoke(new FontDownloadTask(null), in, out);
		return Files.readAllBytes(out.toPath());
	}

	/** The fonts fetched over TLS, decoded and checked against the digest. */
	@Test
	public void fontDownload() throws Exception {
		device();
		fonts(false);
		open(PrefsAdvActivity.class);
		tap("font_download");
		assertTrue(host.current() instanceof FontDownload);
		host.current().findViewById(R.id.download).performClick();
		see("The fonts have been installed.");
		assertEquals(3, host.texts().stream().filter("Downloaded"::equals).count());
		assertTrue(host.server.requests().stream().filter(r -> r.path.startsWith("/ebifx/")).allMatch(r -> r.secure));
		for (String[] f : FONTS) {
			assertArrayEquals(Arrays.copyOf(f[0].getBytes(), 3000),
					Files.readAllBytes(new File(host.app.getFilesDir().getParentFile(), f[0]).toPath()));
		}
	}

	/** Error paths: a download the person cancels does not block the next; a font unlike its digest is refused. */
	@Test
	public void fontErrors() throws Exception {
		device();
		fonts(true);
		open(FontDownload.class);
		FontDownload screen = (FontDownload) host.current();
		InetAddress.getByName("download.example"); // looked up before, so the cancel cannot land in the lookup
		screen.findViewById(R.id.download).performClick();
		host.dialog().cancel();
		// the cancelled download ends in the background, then the person taps again
		assertTrue(host.until(() -> screen.downloadTask == null));
		screen.findViewById(R.id.download).performClick();
		see("The fonts could not be downloaded.");
		assertEquals(2, host.texts().stream().filter("Downloaded"::equals).count());
		assertFalse(new File(host.app.getFilesDir().getParentFile(), "HANAZONO_EXTERNAL.ttf").exists());
	}

	/** The bookmark style, from the reader's advanced settings. */
	@Test
	public void bookmarkStyle() throws Exception {
		device();
		open(PrefsAdvActivity.class);
		tap("select_bookmark");
		assertTrue(host.current() instanceof SelectBookmark);
		GridView grid = host.current().findViewById(R.id.image_grid);
		grid.performItemClick(null, 2, 2);
		host.step();
		assertEquals(String.valueOf(R.drawable.bookmark_03), pref("bookmark_rsrc"));
		assertTrue(host.current() instanceof PrefsAdvActivity);
	}

	/** The tap area and the page cache, from the reader's advanced settings. */
	@Test
	public void tapAreaAndPageCache() throws Exception {
		device();
		AppPreferences.getAppPreferences(host.app).edit().putString("page_cache_prefs", "8").commit();
		open(PrefsAdvActivity.class);
		assertEquals("6", pref("page_cache_prefs"));
		tap("tap_area");
		host.dialog().findViewById(R.id.flickLinearLayout).performClick();
		host.later(300);
		assertEquals("flick", pref("tap_area"));
		assertNull(host.dialog());
		tap("page_cache_prefs");
		pick(0);
		assertEquals("3", pref("page_cache_prefs"));
	}

	/** Bookshelf settings: the thumbnails cleared, the view mode chosen. */
	@Test
	public void bookshelfSettings() throws Exception {
		device();
		File thumbs = new File(host.app.getCacheDir(), "remote_thumbnail");
		thumbs.mkdirs();
		Files.write(new File(thumbs, "B0001.png").toPath(), new byte[10]);
		open(PrefsMainActivity.class);
		tap("bookshelf_settings");
		assertTrue(host.current() instanceof PrefsBookshelfActivity);
		tap("clear_cache");
		ok();
		assertTrue(host.until(() -> thumbs.list().length == 0));
		tap("bookshelf_view_mode");
		pick(2);
		assertEquals("list", pref("bookshelf_view_mode"));
	}

	/** The info screen from the bookshelf menu: the version, the support page, the user guide. */
	@Test
	public void infoScreen() throws Exception {
		device();
		fromShelf(R.id.action_info);
		assertEquals("1.0.0.99", summary("app_version"));
		tap("info_support");
		ok();
		assertEquals(host.server.shopUrl() + "?jump=6002", host.outside.get(0).getDataString());
		tap("user_guide");
		assertTrue(host.current() instanceof UserGuide);
		see("[page file:///android_asset/user_guide.html]");
	}
}
