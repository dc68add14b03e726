// Books fetched by the app's own download service, bound and started by its explicit component.
package jp.zensatec.ebireader.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowStatFs;

import id.brivavel.ebireader.R;
import id.brivavel.ebireader.net.EBIDownloadServiceHB;
import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.book.EbiPre;
import jp.zensatec.ebireader.db.BookContract;
import jp.zensatec.ebireader.prefs.PrefsMainActivity;
import jp.zensatec.ebireader.shadows.StandInBooks;
import lib.shared.util.crypto.AesCipher;
import lib.shared.util.crypto.Base64Codec;
import stubserver.StubServer;
import stubstart.AppHost;
import stubstart.HostRunner;

@RunWith(HostRunner.class)
public class DownloadServiceTest {
	static final String MAIL = "reader@example.com";
	final StandInBooks.Book book = new StandInBooks.Book();
	final List<String> events = new ArrayList<>();
	AppHost host;
	EBIDownloadHB service;

	@Before
	public void setUp() throws Exception {
		host = new AppHost().install().signedIn(MAIL, "secret");
		clear(new File(AppConfig.appDirectory)); // the card keeps books of earlier runs
		host.server.addDevice(MAIL, AppHost.ENV_ID, "phone");
		Intent intent = new Intent().setComponent(new ComponentName("id.brivavel.ebireader", EBIDownloadServiceHB.class.getName()));
		host.app.startService(intent);
		host.app.bindService(intent, new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = EBIDownloadHBStub.asInterface(binder);
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		assertTrue(host.until(() -> service != null));
		service.addCallback(new EBIDownloadCallbackStub() {
			public void onPrepareDownload(String title) { events.add("prepare " + title); }
			public void onDownloadStart(String title, int size) { events.add("start " + title); }
			public void onDownloadProgress(String title, int total, int done) { }
			public void onDone() { events.add("done"); }
			public void onDownloadEnd(String bookId, int launch) { events.add("book " + bookId + " " + launch); }
			public void onDownloadCancel() { events.add("cancelled"); }
			public void onError(int code) { events.add("error " + code); }
			public void onErrorDetail(int code, String message) { events.add("server error " + code + " " + message); }
			public void onPartialComplete() { }
			public void onPartialProgress(String title, String url, int size, int offset) { }
		});
	}

	/** A row queued for download as the bookshelf queues one (flags 1). */
	long queue(String bookId, String ebiFilename, int launchReader, String downloadUri, String downloadData) {
		ContentValues v = new ContentValues();
		v.put("bookId", bookId);
		v.put("bookName", "Queued " + bookId);
		v.put("ebiFilename", ebiFilename);
		v.put("folder_id", 2);
		v.put("flags", 1);
		v.put("launchReader", launchReader);
		v.put("downloadURI", downloadUri);
		v.put("downloadData", downloadData);
		return ContentUris.parseId(host.app.getContentResolver().insert(BookContract.booksUri, v));
	}

	/** Starts the queue as the bookshelf does and lets it run to its end (all done, cancelled or an error). */
	void download() throws Exception {
		events.clear();
		service.startDownload();
		assertTrue(host.until(() -> events.contains("done") || events.contains("cancelled") || events.stream().anyMatch(e -> e.startsWith("error ")), 30000));
	}

	String[] row(long id, String... columns) {
		try (Cursor c = host.app.getContentResolver().query(ContentUris.withAppendedId(BookContract.booksUri, id), columns, null, null, null)) {
			assertTrue(c.moveToFirst());
			String[] out = new String[columns.length];
			for (int i = 0; i < out.length; i++) {
				out[i] = c.getString(i);
			}
			return out;
		}
	}

	List<String> requests(String path) {
		List<String> out = new ArrayList<>();
		for (StubServer.Req r : host.server.requests()) {
			if (r.path.endsWith(path)) {
				out.add(r.method + " " + r.params);
			}
		}
		return out;
	}

	static void clear(File dir) {
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			clear(files[i]);
			files[i].delete();
		}
	}

	static File inApp(String name) {
		return new File(AppConfig.appDirectory, name);
	}

	static byte[] bytes(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}

	String key() {
		return StandInBooks.key(book.bookId, AppHost.ENV_ID);
	}

	/** The whole book saved, keyed, registered with its metadata and thumbnails, the purchase committed, the run logged. */
	@Test
	public void fullDownloadRegistersTheBook() throws Exception {
		byte[] file = StandInBooks.ebix(book, null);
		host.server.addStandInBook(MAIL, book.bookId, book.bookName, "B0001.ebix", file);
		long id = queue(book.bookId, "B0001.ebix", 0, null, null);
		download();

		assertEquals(Arrays.asList("prepare Queued B0001", "start Queued B0001", "book B0001 0", "done"), events);
		assertArrayEquals(new String[] {"B0001.ebix", "Sample Book", "Sample Writer", "Sample Publisher", "8", "B0001.png", "B0001_s.png", "0"},
				row(id, "fileName", "bookName", "writer", "publisher", "totalPage", "image", "spineURL", "flags"));
		assertArrayEquals(StandInBooks.withKey(file, key(), false), bytes(inApp("B0001.ebix")));
		assertFalse(inApp("B0001.tmp").exists());
		assertTrue(host.app.getFileStreamPath("B0001.png").length() > 0);
		assertTrue(requests("download_book_notify.asp").get(0).contains("mode=commit"));
		// The run is kept in download.txt, encrypted under the app's log key
		String log = new String(AesCipher.decrypt(bytes(host.app.getFileStreamPath("download.txt")), "LOG_KEY_PLACEHOLDER"));
		assertTrue(log, log.contains("file renamed: B0001.ebix"));
	}

	/** A key the server made for another env id does not open here: the book is refused and the purchase rolled back. */
	@Test
	public void bookKeyedForAnotherDeviceIsRefused() throws Exception {
		StubServer.Book b = host.server.addStandInBook(MAIL, book.bookId, book.bookName, "B0001.ebix", StandInBooks.ebix(book, null));
		b.standIn = false;
		b.key = StandInBooks.key(book.bookId, "STUBENV-OF-ANOTHER-DEVICE");
		long id = queue(book.bookId, "B0001.ebix", 0, null, null);
		download();

		assertEquals("error 0", events.get(events.size() - 1));
		assertArrayEquals(new String[] {null, "2", "1"}, row(id, "fileName", "downloadStatus", "flags"));
		assertFalse(inApp("B0001.ebix").exists());
		assertTrue(requests("download_book_notify.asp").get(0).contains("mode=rollback"));
	}

	/** Error paths: a server error skips the book and is reported; a full card stops the run before saving. */
	@Test
	public void serverErrorAndFullCard() throws Exception {
		long unknown = queue("B9999", "B9999.ebix", 0, null, null);
		download();
		// the server error comes straight from the download thread, the others through the service's handler
		assertEquals(new HashSet<>(Arrays.asList("prepare Queued B9999", "server error 1004 " + host.app.getString(R.string.download_book_status_1004), "done")), new HashSet<>(events));
		assertArrayEquals(new String[] {"1", "0"}, row(unknown, "flags", "downloadStatus"));

		host.app.getContentResolver().delete(ContentUris.withAppendedId(BookContract.booksUri, unknown), null, null);
		host.server.addStandInBook(MAIL, book.bookId, book.bookName, "B0001.ebix", StandInBooks.ebix(book, null));
		long id = queue(book.bookId, "B0001.ebix", 0, null, null);
		ShadowStatFs.registerStats(AppConfig.appDirectory, 262144, 10, 10);
		download();
		assertEquals("error 1", events.get(events.size() - 1));
		assertArrayEquals(new String[] {null, "2"}, row(id, "fileName", "downloadStatus"));
		assertTrue(requests("download_book_notify.asp").get(0).contains("mode=rollback"));
	}

	/** File name rules: a row with its own URL and key (as an EBDL link leaves it) takes the name of the redirect's target. */
	@Test
	public void redirectNamesTheFile() throws Exception {
		host.server.putFile("/books/B0001.ebix", StandInBooks.ebix(book, null));
		host.server.redirect("/dl", "/books/B0001.ebix");
		long id = queue(book.bookId, null, 0, host.server.baseUrl() + "dl?id=B0001", key());
		download();
		assertArrayEquals(new String[] {"B0001.ebix", "Sample Book", "0"}, row(id, "fileName", "bookName", "flags"));
		assertEquals(Arrays.asList(), requests("download_book.asp"));
	}

	/** The header first (.ebix.part), the pages by Range while the reader waits for one, .pmag marking them; the next start finishes the book. */
	@Test
	public void partialBookThenFinishedAtNextStart() throws Exception {
		byte[] file = StandInBooks.ebix(book, null);
		host.server.addStandInBook(MAIL, book.bookId, book.bookName, "B0001.ebix", file);
		long id = queue(book.bookId, "B0001.ebix", 1, null, null);
		service.startDownload();
		// the bookshelf opens the reader on the first "book" callback of a book to read
		assertTrue(host.until(() -> events.contains("book B0001 1")));
		assertEquals("B0001.ebix.part", row(id, "fileName")[0]);
		assertEquals(0, service.readPartialPage(book.pages - 1));
		assertTrue(host.until(() -> events.contains("done")));

		assertEquals(Arrays.asList("book B0001 1", "book B0001 0", "done"), events.subList(events.size() - 3, events.size()));
		assertArrayEquals(new String[] {"0", null}, row(id, "flags", "downloadURI"));
		assertEquals(1 + book.pages, requests("/books/B0001.ebix").size());
		assertArrayEquals(new byte[] {1, 1, 1, 1, 1, 1, 1, 1}, bytes(inApp("B0001.pmag.pmag")));
		assertTrue(requests("download_book_notify.asp").get(0).contains("mode=commit"));

		File part = inApp("B0001.ebix.part"), whole = inApp("B0001.ebix");
		host.launch();
		assertTrue(host.until(() -> !part.exists()));
		assertArrayEquals(StandInBooks.withKey(file, key(), false), bytes(whole));
		assertArrayEquals(new String[] {"B0001.ebix", whole.getPath()}, row(id, "fileName", "fileURI"));
	}

	/** A reader waiting for a page of a .part book is let go (-1) when the download is stopped. */
	@Test
	public void stopLetsTheWaitingReaderGo() throws Exception {
		host.server.addStandInBook(MAIL, book.bookId, book.bookName, "B0001.ebix", StandInBooks.ebix(book, null));
		host.server.delay("/books/B0001.ebix", 500);
		queue(book.bookId, "B0001.ebix", 1, null, null);
		service.startDownload();
		assertTrue(host.until(() -> requests("/books/B0001.ebix").size() > 1));
		int[] read = {1};
		Thread reader = new Thread(() -> read[0] = service.readPartialPage(book.pages - 1));
		reader.start();
		assertTrue(host.until(() -> reader.getState() == Thread.State.TIMED_WAITING));
		service.cancelDownload();
		assertTrue(host.until(() -> !reader.isAlive(), 5000));
		assertEquals(-1, read[0]);
	}

	/** The .ebipre, then the page file of its font size (from the alternate URL when the first fails); another size the reader asks for comes by requestHeader and requestPage. */
	@Test
	public void ebipreWithPageFiles() throws Exception {
		book.contentUrl = host.server.baseUrl() + "alt/";
		byte[] pre = StandInBooks.ebipre(book, null);
		host.server.addStandInBook(MAIL, book.bookId, book.bookName, "B0001.ebipre", pre);
		host.server.putFile("/alt/B0001_0.ebix", StandInBooks.pageFile(book, "0", null));
		host.server.putFile("/books/B0001_1.ebix", StandInBooks.pageFile(book, "1", null));
		long id = queue(book.bookId, "B0001.ebipre", 0, null, null);
		download();

		assertArrayEquals(new String[] {"B0001.ebipre", "ebipre", "Sample Book", "0"}, row(id, "fileName", "bodyFormat", "bookName", "flags"));
		assertArrayEquals(StandInBooks.withKey(pre, key(), true), bytes(inApp("B0001.ebipre")));
		File pages = new File(inApp("B0001"), "B0001_0.ebix");
		assertArrayEquals(StandInBooks.withKey(StandInBooks.pageFile(book, "0", null), key(), false), bytes(pages));
		assertArrayEquals(new byte[] {1, 1, 1, 1, 1, 1, 1, 1}, bytes(new File(inApp("B0001"), "B0001_0.pmag")));
		assertEquals(1, requests("/alt/B0001_0.ebix").size());

		// the reader changes the font size (BookPreparer, BookImage)
		String header = new EbiPre(host.app, inApp("B0001.ebipre").getPath(), AppHost.ENV_ID, false, false).readEncodedHeader();
		File size1 = new File(inApp("B0001"), "B0001_1.ebix");
		byte[] expected = StandInBooks.withKey(StandInBooks.pageFile(book, "1", null), key(), false);
		assertEquals(0, service.requestHeader(host.server.baseUrl() + "books/B0001_1.ebix", size1.getPath(), header, book.contentUrl + "B0001_1.ebix"));
		assertEquals(0, service.requestPage(11));
		assertTrue(host.until(() -> size1.length() == expected.length && new File(inApp("B0001"), "B0001_1.pmag").exists()));
		assertArrayEquals(expected, bytes(size1));

		// a size asked for and given up while its header loads lets the reader go
		File size2 = new File(inApp("B0001"), "B0001_2.ebix");
		host.server.putFile("/books/B0001_2.ebix", StandInBooks.pageFile(book, "2", null));
		host.server.hold("/books/B0001_2.ebix", true);
		int[] started = {1};
		Thread reader = new Thread(() -> {
			try {
				started[0] = service.requestHeader(host.server.baseUrl() + "books/B0001_2.ebix", size2.getPath(), header, book.contentUrl + "B0001_2.ebix");
			} catch (RemoteException e) {
				throw new RuntimeException(e);
			}
		});
		reader.start();
		assertTrue(host.until(() -> requests("/books/B0001_2.ebix").size() == 1));
		service.cancelPartial("B0001_2");
		host.server.hold("/books/B0001_2.ebix", false);
		assertTrue(host.until(() -> !reader.isAlive(), 5000));
		assertEquals(0, started[0]);

		// a page file the server cuts short fails the reader's page, and is not kept as loaded
		book.fontSizes = new String[] {"0", "1", "2", "3"};
		byte[] whole = StandInBooks.pageFile(book, "3", null);
		host.server.putFile("/books/B0001_3.ebix", Arrays.copyOf(whole, whole.length - 1));
		File size3 = new File(inApp("B0001"), "B0001_3.ebix");
		assertEquals(0, service.requestHeader(host.server.baseUrl() + "books/B0001_3.ebix", size3.getPath(), header, book.contentUrl + "B0001_3.ebix"));
		assertTrue(host.until(() -> service.requestPage(book.pages - 1) == -1));
		assertFalse(new File(inApp("B0001"), "B0001_3.pmag").exists());
	}

	/** download.txt keeps every run and is sent from the settings screen (receive_log, encrypted, version 04). */
	@Test
	public void downloadLogSentFromSettings() throws Exception {
		for (String id : new String[] {"B0001", "B0002"}) {
			book.bookId = id;
			host.server.addStandInBook(MAIL, id, id, id + ".ebix", StandInBooks.ebix(book, null));
			queue(id, id + ".ebix", 0, null, null);
			download();
		}
		PreferenceActivity prefs = (PreferenceActivity) host.open(new Intent(host.app, PrefsMainActivity.class), -1);
		Preference send = prefs.findPreference("download_log");
		send.getOnPreferenceClickListener().onPreferenceClick(send);
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.until(() -> !host.server.logs().isEmpty()));

		assertEquals("04", new String(host.server.logs().get(0).get("logver")));
		String sent = new String(AesCipher.decrypt(Base64Codec.decode(new String(host.server.logs().get(0).get("enclogs"))), "SEND_KEY_PLACEHOLDER"));
		assertTrue(sent, sent.contains("file renamed: B0001.ebix") && sent.contains("file renamed: B0002.ebix"));
		assertFalse(host.app.getFileStreamPath("download.txt").exists());
	}

	/** The service's page worker ends with the service. */
	@Test
	public void pageWorkerEndsWithTheService() throws Exception {
		// the newest worker thread is the one of the service the host has just created
		Thread worker = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("preren"))
				.max((a, b) -> Long.compare(a.getId(), b.getId())).get();
		host.downloadService().onDestroy();
		assertTrue(host.until(() -> !worker.isAlive(), 3000));
	}
}
