package jp.zensatec.ebireader.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import id.brivavel.ebireader.R;
import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.BookRegistry;
import jp.zensatec.ebireader.bookshelf.BookshelfActivity;
import jp.zensatec.ebireader.bookshelf.ECBookInfoFragment;
import jp.zensatec.ebireader.bookviewer.BookImageRenderer;
import jp.zensatec.ebireader.bookviewer.BookViewActivity;
import jp.zensatec.ebireader.db.BookContract;
import jp.zensatec.ebireader.download.BookConditionXml;
import jp.zensatec.ebireader.download.EBIDownloadHBStub;
import jp.zensatec.ebireader.net.Support;
import jp.zensatec.ebireader.prefs.AppPreferences;
import jp.zensatec.ebireader.prefs.PrefsAdvActivity;
import jp.zensatec.ebireader.shadows.StandInBooks;
import stubserver.StubServer;
import stubstart.AppHost;
import stubstart.HostRunner;

/**
 * The reader: each book is opened as the bookshelf opens it (Support.getReaderIntent), read
 * through BookPreparer, the engine stand-in, BookImage and BookImageView, and followed to the pages and
 * camera of the renderer (the host's GL thread draws the frames).
 */
@RunWith(HostRunner.class)
public class ViewerTest {
	static final String MAIL = "reader@example.com";
	/** The device id a book file was keyed for when it was downloaded, before this device's id. */
	static final String OLD_ENV = "STUBENV0000000000000000000000009";
	AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost().install();
		clear(new File(AppConfig.appDirectory)); // the card keeps the books of earlier tests
	}

	static void clear(File dir) {
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			clear(files[i]);
			files[i].delete();
		}
	}

	static StandInBooks.Book book(String id) {
		StandInBooks.Book b = new StandInBooks.Book();
		b.bookId = id;
		return b;
	}

	static File write(String name, byte[] data) throws Exception {
		File file = new File(AppConfig.appDirectory, name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file;
	}

	/** A book file put in the app's book folder and registered as the download service registers one. */
	Uri place(String name, byte[] data, String uri) throws Exception {
		write(name, data);
		return BookRegistry.registerBook(host.app, 0, AppConfig.appDirectory, null, name, 0, null, null, null, true, uri, null, 0);
	}

	Uri place(StandInBooks.Book b) throws Exception {
		return place(b.bookId + ".ebix", StandInBooks.ebix(b, AppHost.ENV_ID), null);
	}

	/** An .ebipre on the device; the page files of its first font sizes on the server, beside its download URI. */
	Uri preview(String id, int served) throws Exception {
		StandInBooks.Book b = book(id);
		for (String size : Arrays.copyOf(b.fontSizes, served)) {
			host.server.putFile("/content/" + StandInBooks.pageFileName(b, size), StandInBooks.pageFile(b, size, null));
		}
		return place(id + ".ebipre", StandInBooks.ebipre(b, AppHost.ENV_ID), host.server.baseUrl() + "content/" + id + ".ebipre?t=1");
	}

	/** The person signed in on this device, which the server has registered. */
	void signedIn() throws Exception {
		if (host.server.account(MAIL) == null) {
			host.signedIn(MAIL, "secret1");
			host.server.addDevice(MAIL, AppHost.ENV_ID, "phone");
		}
	}

	/** The book is the signed-in person's, with this key. */
	StubServer.Book owned(String bookId, String key) throws Exception {
		signedIn();
		StubServer.Book b = host.server.addBook(MAIL, bookId, "Sample Book");
		b.key = key;
		return b;
	}

	/** A .part book being downloaded (queued as the bookshelf queues it, pages served slowly); its row once the header is in. */
	Uri downloading(String id, int pages) throws Exception {
		signedIn();
		StandInBooks.Book b = book(id);
		b.pages = pages;
		host.server.addStandInBook(MAIL, id, "Part Book", id + ".ebix", StandInBooks.ebix(b, null));
		host.server.delay("/books/" + id + ".ebix", 300);
		ContentValues v = new ContentValues();
		v.put("bookId", id);
		v.put("ebiFilename", id + ".ebix");
		v.put("flags", 1);
		v.put("launchReader", 1);
		Uri row = host.app.getContentResolver().insert(BookContract.booksUri, v);
		EBIDownloadHBStub.asInterface(host.downloadService().onBind(null)).startDownload();
		assertTrue(host.until(() -> (id + ".ebix.part").equals(column(row, "fileName"))));
		return row;
	}

	boolean asked(String call) {
		return host.server.requests().stream().anyMatch(r -> r.path.endsWith(call));
	}

	long requests(String path) {
		return host.server.requests().stream().filter(r -> r.path.equals(path)).count();
	}

	String column(Uri row, String name) {
		try (Cursor c = host.app.getContentResolver().query(row, new String[] {name}, null, null, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	BookViewActivity open(String bookId) {
		return (BookViewActivity) host.open(Support.getReaderIntent(host.app, bookId), -1);
	}

	/** The bookshelf opens the book; the reader starts and shows its first page. */
	BookViewActivity read(String bookId) {
		BookViewActivity a = open(bookId);
		assertTrue(host.until(() -> shown(a) >= 0 && loaded(a, shown(a))));
		return a;
	}

	static Object field(Object o, String name) {
		return ReflectionHelpers.getField(o, name);
	}

	static View view(BookViewActivity a) {
		return (View) field(a, "pageView");
	}

	static BookImageRenderer renderer(BookViewActivity a) {
		return (BookImageRenderer) field(view(a), "renderer");
	}

	/** The page the renderer shows. */
	static int shown(BookViewActivity a) {
		return (Integer) field(renderer(a), "currentPage");
	}

	/** The renderer holds the page's image. */
	static boolean loaded(BookViewActivity a, int page) {
		Object img = ((Map<?, ?>) field(renderer(a), "pageImages")).get(page);
		return img != null && field(img, "bitmap") != null;
	}

	boolean turnedTo(BookViewActivity a, int page) {
		return host.until(() -> shown(a) == page && loaded(a, page));
	}

	/** A finger on the page: down at the first point, through the others, up at the last; a second after the last touch. */
	void touch(BookViewActivity a, float... xy) {
		SystemClock.sleep(1000);
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view(a).dispatchTouchEvent(MotionEvent.obtain(t, t + i * 5, action, xy[i], xy[i + 1], 0));
		}
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS); // a tap is confirmed once no second one follows
		host.until(() -> !renderer(a).isCameraMoving());
	}

	void doubleTap(BookViewActivity a) {
		SystemClock.sleep(1000);
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < 4; i++) {
			view(a).dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 160, 200, 0));
		}
		host.until(() -> !renderer(a).isCameraMoving() && !renderer(a).isCameraZooming());
	}

	/** Two fingers on the page moving apart, from one span to another. */
	void pinch(BookViewActivity a, float from, float to) {
		SystemClock.sleep(1000);
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		pp[1].id = 1;
		MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | second, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | second};
		for (int i = 0; i < actions.length; i++) {
			float span = from + (to - from) * Math.max(0, Math.min(3, i - 1)) / 3;
			pc[0].x = 160 - span / 2;
			pc[1].x = 160 + span / 2;
			pc[0].y = pc[1].y = 235;
			view(a).dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], i == 0 ? 1 : 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		view(a).dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 1, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		host.step();
	}

	void key(BookViewActivity a, int code) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		host.until(() -> !renderer(a).isCameraMoving());
	}

	/** A tap in the middle of the page opens the overlay (unless it is up); then the overlay's item is tapped. */
	void menu(BookViewActivity a, int item) {
		if (!a.overlay.visible) {
			touch(a, 160, 200, 160, 200);
		}
		a.findViewById(item).performClick();
		host.step();
	}

	/** A view of the menu popover the overlay opened. */
	static View popover(BookViewActivity a, int id) {
		return ((DialogFragment) a.getFragmentManager().findFragmentByTag("ReaderPopover")).getDialog().findViewById(id);
	}

	void closePopover(BookViewActivity a) {
		popover(a, R.id.close).performClick();
		host.step();
	}

	/** A tap on the left end of the overlay's page slider (right-bound books: the last page). */
	void seekToEnd(BookViewActivity a) {
		menu(a, R.id.jump_menu);
		closePopover(a);
		SeekBar seek = a.findViewById(R.id.page_seek_rev);
		long t = SystemClock.uptimeMillis();
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 5, 0));
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 5, 0));
		host.step();
	}

	boolean says(int text) {
		return host.texts().contains(host.app.getString(text));
	}

	/** A full book opens at its saved page; tap, volume keys, fling and auto-forward turn it. */
	@Test
	public void fullBookOpensAtSavedPageAndTurns() throws Exception {
		AppPreferences.getAppPreferences(host.app).edit().putString("menu_display_time", "1").commit();
		Uri row = place(book("B0001"));
		ContentValues v = new ContentValues();
		v.put("currentPage", 3);
		host.app.getContentResolver().update(row, v, null, null);
		BookViewActivity a = read("B0001");
		assertEquals(3, shown(a));
		touch(a, 10, 200, 10, 200);
		assertTrue(turnedTo(a, 4));
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertTrue(turnedTo(a, 5));
		key(a, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(turnedTo(a, 4));
		touch(a, 40, 200, 100, 200, 160, 200, 220, 200, 280, 200, 280, 200);
		assertTrue(turnedTo(a, 5));
		menu(a, R.id.auto_forward);
		assertTrue(a.overlay.visible && a.isAutoForwarding());
		host.run(600); // the overlay hides itself once its display time (1 s) has passed
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(a.overlay.visible);
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertTrue(turnedTo(a, 6));
		assertEquals("6", column(row, "currentPage"));
	}

	/** A .part book opens while it downloads; a page asked for far ahead is fetched before the others. */
	@Test
	public void partBookFetchesPagesOnDemand() throws Exception {
		downloading("B0003", 24);
		// the reader opens once the download fetches pages (before that it would find no page to wait for)
		assertTrue(host.until(() -> requests("/books/B0003.ebix") > 1));
		BookViewActivity a = read("B0003");
		seekToEnd(a);
		assertTrue(turnedTo(a, 23));
		assertTrue(requests("/books/B0003.ebix") < 1 + 24);
		host.server.delay("/books/B0003.ebix", 0);
		assertTrue(host.until(() -> requests("/books/B0003.ebix") == 1 + 24)); // the download ends
	}

	/** The network is lost while a .part book downloads: its pages cannot be read, and the reader says so. */
	@Test
	public void partBookWithoutNetworkShowsTheReadError() throws Exception {
		downloading("B0003", 8);
		host.server.redirect("/books/B0003.ebix", "http://127.0.0.1:1/books/B0003.ebix");
		assertTrue(host.until(() -> field(host.downloadService(), "downloadThread") == null)); // the download gave up
		BookViewActivity a = open("B0003");
		assertTrue(host.until(() -> host.dialog() != null));
		assertTrue(says(R.string.bookview_page_download_error));
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isDestroyed());
	}

	/** An .ebipre fetches the page file of its font size; a new size fetches that size's file, keeping the position. */
	@Test
	public void previewFetchesThePageFileOfItsFontSize() throws Exception {
		Uri row = preview("P0001", 3);
		BookViewActivity a = read("P0001");
		assertTrue(asked("/content/P0001_0.ebix"));
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertTrue(turnedTo(a, 2));
		menu(a, R.id.char_menu);
		popover(a, R.id.big_font).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(turnedTo(a, 3)); // the same place: page 3 of 12 in size 1 is page 2 of 8 in size 0
		assertTrue(asked("/content/P0001_1.ebix"));
		assertEquals(12, a.getPageCount());
		assertEquals("1", a.fontSize);
		assertEquals("0,0,24", column(row, "currentP2B"));
	}

	/** A size whose page file the server lacks falls back to the last size, in a release build too. */
	@Test
	public void fontSizeWithoutPageFileFallsBackToTheLastSize() throws Exception {
		preview("P0001", 2);
		BookViewActivity a = read("P0001");
		AppConfig.debugLog = false; // a release build from here on
		menu(a, R.id.char_menu);
		popover(a, R.id.big_font).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(host.until(() -> new File(AppConfig.appDirectory, "P0001/P0001_1.pmag").exists()));
		host.run(200);
		popover(a, R.id.big_font).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(host.until(() -> asked("/content/P0001_2.ebix")));
		assertTrue(host.until(() -> "1".equals(a.fontSize) && shown(a) >= 0 && loaded(a, shown(a))));
		assertFalse(says(R.string.error_and_contact_support));
	}

	/** Pinch zoom, double tap (zoom reset, then 4 steps), a step within the page; spread and steps in landscape, a link on the spread. */
	@Test
	public void zoomAndDisplayModes() throws Exception {
		AppPreferences.getAppPreferences(host.app).edit().putBoolean("tap_mode_change", true).commit();
		place(book("B0001"));
		BookViewActivity a = read("B0001");
		pinch(a, 180, 300);
		float zoomed = renderer(a).getCameraRate();
		assertTrue(zoomed > 1.2f && zoomed < 1.6f);
		doubleTap(a);
		assertEquals(1.0f, renderer(a).getCameraRate(), 0.01f);
		doubleTap(a);
		assertEquals(4, field(renderer(a), "layoutMode"));
		float x = renderer(a).getCameraPos().x;
		touch(a, 10, 200, 10, 200);
		assertEquals(0, shown(a));
		assertTrue(renderer(a).getCameraPos().x < x);
		key(a, KeyEvent.KEYCODE_BACK);
		key(a, KeyEvent.KEYCODE_BACK);
		RuntimeEnvironment.setQualifiers("+land");
		BookViewActivity b = read("B0001");
		assertEquals(3, field(renderer(b), "layoutMode"));
		menu(b, R.id.char_menu);
		popover(b, R.id.first_button).performClick();
		closePopover(b);
		key(b, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertTrue(turnedTo(b, 1) && host.until(() -> loaded(b, 2)));
		assertEquals(1, field(renderer(b), "layoutMode"));
		touch(b, 313, 52, 313, 52); // the link (10,10)-(70,40) of page 1 to page 5, as it is drawn on the spread's right
		assertTrue(host.texts().contains(String.format(host.app.getString(R.string.pagejumpmsg), 6)));
	}

	/** The page guide shows the printed page while pages load, then hides; the slider jumps to a page. */
	@Test
	public void seekBarAndPageGuide() throws Exception {
		place(book("B0001"));
		BookViewActivity a = read("B0001");
		View guide = a.findViewById(R.id.pageguide);
		assertTrue(guide.isShown() && host.texts().contains("1 / 8"));
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertFalse(guide.isShown());
		seekToEnd(a);
		assertTrue(turnedTo(a, 7));
		assertTrue(host.texts().contains("8 / 8"));
	}

	/** The contents list the chapters and the navigation pages; BACK leaves the navigation pages. */
	@Test
	public void tableOfContentsAndNavigationPages() throws Exception {
		StandInBooks.Book b = book("B0001");
		b.addPages = 2;
		place(b);
		BookViewActivity a = read("B0001");
		menu(a, R.id.jump_menu);
		ListView list = (ListView) popover(a, R.id.jump);
		shadowOf(list).populateItems();
		assertTrue(host.texts().containsAll(Arrays.asList("Chapter 1", "Chapter 2", host.app.getString(R.string.navigation))));
		list.performItemClick(null, 1, 1);
		assertTrue(turnedTo(a, 4));
		menu(a, R.id.jump_menu);
		((ListView) popover(a, R.id.jump)).performItemClick(null, 2, 2);
		assertTrue(turnedTo(a, 8));
		assertTrue(a.isVerticalReading());
		key(a, KeyEvent.KEYCODE_BACK);
		assertTrue(turnedTo(a, 4));
	}

	/** Books the engine reads too: pages of any width (one whose low byte reads 'B'), no chapters; a preinstalled asset book. */
	@Test
	public void pageOfAnyWidthBookWithoutChaptersAndAssetBook() throws Exception {
		StandInBooks.Book b = book("B0005");
		b.width = 322;
		b.chapterTitles = new String[0];
		b.chapterPages = new int[0];
		place(b);
		BookViewActivity a = read("B0005");
		menu(a, R.id.jump_menu);
		assertEquals(0, ((ListView) popover(a, R.id.jump)).getCount());
		BookRegistry.registerBook(host.app, 0, null, null, "/assets/preinstall/welcome.ebix.png", 3, null, null, null, false, null, null, 0);
		assertEquals(0, shown(read("PRE-0001")));
	}

	/** A bookmark (also on page 0) is drawn in the style chosen in the settings; the popover moves it and jumps to it. */
	@Test
	public void bookmarks() throws Exception {
		AppPreferences.getAppPreferences(host.app).edit().putInt("bookmark_rsrc", R.drawable.bookmark_03).commit();
		Uri row = place(book("B0001"));
		BookViewActivity a = read("B0001");
		menu(a, R.id.add_bookmark);
		Object mark = field(renderer(a), "imageBookmark");
		assertEquals(0, field(mark, "page"));
		assertEquals(R.drawable.bookmark_03, field(view(a), "bookmarkResId"));
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		menu(a, R.id.bookmark_menu);
		popover(a, R.id.bookmark_switch).findViewById(R.id.on_text).performClick();
		closePopover(a);
		assertEquals(2, field(mark, "page"));
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertTrue(turnedTo(a, 4));
		menu(a, R.id.bookmark_menu);
		popover(a, R.id.bookmark_page).performClick();
		assertTrue(turnedTo(a, 2));
		key(a, KeyEvent.KEYCODE_BACK);
		key(a, KeyEvent.KEYCODE_BACK);
		assertEquals("2", column(row, "bookMark"));
	}

	/** A tap on a link asks, then jumps; the overlay's link-back returns. */
	@Test
	public void linkJumpAndBack() throws Exception {
		place(book("B0001"));
		BookViewActivity a = read("B0001");
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertTrue(turnedTo(a, 1));
		touch(a, 107, 88, 107, 88); // the link (10,10)-(70,40) of page 1 to page 5, as it is drawn
		assertTrue(host.texts().contains(String.format(host.app.getString(R.string.pagejumpmsg), 6)));
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(turnedTo(a, 5));
		assertEquals(Arrays.asList(1), a.linkReturnHistory);
		menu(a, R.id.link_return);
		assertTrue(turnedTo(a, 1));
		assertTrue(a.linkReturnHistory.isEmpty());
	}

	/** A shop link opens the shop at the link's target; the overlay's shop button opens the book's page. */
	@Test
	public void shopLinkAndShopPage() throws Exception {
		StandInBooks.Book b = book("B0001");
		b.links = new int[][] {{1, 10, 10, 60, 30, 3500}};
		place(b);
		BookViewActivity a = read("B0001");
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		touch(a, 107, 88, 107, 88);
		host.press(DialogInterface.BUTTON_NEUTRAL);
		Intent shop = host.outside.get(0);
		assertEquals(Intent.ACTION_VIEW, shop.getAction());
		assertTrue(shop.getDataString().startsWith(host.server.shopUrl() + "?bookid=B0001&lang=ja&page=1&jump=3500&"));
		menu(a, R.id.action_shop);
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.outside.get(1).getDataString().startsWith(host.server.shopUrl() + "?bookid=B0001&lang=ja&page=1&"));
	}

	/** The settings popover switches auto-forward and the rotation lock, and opens the advanced settings. */
	@Test
	public void settingsDialog() throws Exception {
		place(book("B0001"));
		BookViewActivity a = read("B0001");
		menu(a, R.id.setting_menu);
		popover(a, R.id.lock_rotation).findViewById(R.id.on_text).performClick();
		popover(a, R.id.auto_forward).findViewById(R.id.on_text).performClick();
		assertTrue(AppPreferences.getAppPreferences(host.app).getBoolean("rotate_lock", false));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, a.getRequestedOrientation());
		assertTrue(a.isAutoForwarding());
		popover(a, R.id.jump_setting).performClick();
		host.step();
		assertTrue(host.current() instanceof PrefsAdvActivity);
	}

	/** Past the last page the end page: read mark (stamp and row), start over, series, next volume. */
	@Test
	public void endPageReadMarkStartOverSeriesNextVolume() throws Exception {
		owned("B0001", "").titleId = "7";
		host.server.addBook(MAIL, "B0002", "Sample Book 2").titleId = "7";
		StandInBooks.Book second = book("B0002");
		second.volumeIndex = 2;
		Uri row = place(book("B0001"));
		place(second);
		BookViewActivity a = read("B0001");
		seekToEnd(a);
		assertTrue(turnedTo(a, 7));
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertTrue(a.isEndPageShowing());
		a.findViewById(R.id.readmark_switch).findViewById(R.id.on_text).performClick();
		assertTrue(a.readDate != null && field(renderer(a), "imageFinish") != null);
		a.findViewById(R.id.start_over).performClick();
		assertTrue(turnedTo(a, 0));
		assertFalse(a.isEndPageShowing());
		key(a, KeyEvent.KEYCODE_BACK);
		assertTrue(host.until(() -> a.findViewById(R.id.next_book_pane).isShown()));
		assertTrue(host.texts().contains("Sample Book 2"));
		a.findViewById(R.id.series_title_pane).performClick();
		host.step();
		assertTrue(a.getFragmentManager().findFragmentById(R.id.entire_page2) instanceof ECBookInfoFragment);
		a.findViewById(R.id.next_book_pane).performClick();
		host.step();
		assertEquals(a.readDate, column(row, "readDate"));
		BookViewActivity next = (BookViewActivity) host.current();
		assertTrue(a.isDestroyed() && "B0002".equals(next.getBookId()));
	}

	/** From the end page the book is shared, its shop page opened and it is handed to the bookshelf for upload. */
	@Test
	public void endPageShareShopUpload() throws Exception {
		ResolveInfo share = new ResolveInfo();
		share.activityInfo = new ActivityInfo();
		share.activityInfo.packageName = "com.example.share";
		share.activityInfo.name = "com.example.share.Send";
		shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), share);
		place(book("B0001"));
		BookViewActivity a = read("B0001");
		key(a, KeyEvent.KEYCODE_BACK);
		a.findViewById(R.id.share).performClick();
		host.step();
		Intent chosen = host.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.example.share", chosen.getPackage());
		assertTrue(chosen.getStringExtra(Intent.EXTRA_TEXT).startsWith("Sample Book " + host.server.shopUrl() + "?bookid=B0001"));
		a.findViewById(R.id.visit_shop).performClick();
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.outside.get(1).getDataString().startsWith(host.server.shopUrl() + "?bookid=B0001&lang=ja&page=0&"));
		a.findViewById(R.id.upload_book_pane).performClick();
		assertEquals("B0001", shadowOf(host.app).peekNextStartedActivity().getStringExtra("intent.arg.UPLOAD"));
		host.step();
		assertTrue(host.current() instanceof BookshelfActivity && a.isDestroyed());
	}

	/** The position is saved on leaving into the books row and sent with update_condition; another device's is read back. */
	@Test
	public void positionIsSavedAndSynced() throws Exception {
		StubServer.Book sold = owned("B0001", StandInBooks.key("B0001", AppHost.ENV_ID));
		Uri row = place(book("B0001"));
		BookViewActivity a = read("B0001");
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertTrue(turnedTo(a, 2));
		key(a, KeyEvent.KEYCODE_BACK); // the end page
		key(a, KeyEvent.KEYCODE_BACK); // leaves the reader
		assertTrue(host.until(() -> asked("update_condition.asp")));
		assertEquals("2", column(row, "currentPage"));
		ContentValues sent = new ContentValues();
		BookConditionXml.parseReadInfo(sold.nodes.get("1"), sent);
		assertEquals("2", sent.getAsString("currentPage"));
		// another device of the account read on to page 5
		sold.nodes.put("1", BookConditionXml.createReadInfo("5", null, null));
		sold.condModdate = "2030/01/01 00:00:00";
		BookViewActivity b = read("B0001");
		assertTrue(asked("get_condition.asp"));
		assertEquals(5, shown(b));
	}

	/** Books keyed for the device id they were downloaded with get the server's key for this one, then open. */
	@Test
	public void keyMismatchTakesTheServersKey() throws Exception {
		owned("B0001", StandInBooks.key("B0001", AppHost.ENV_ID));
		owned("P0001", StandInBooks.key("P0001", AppHost.ENV_ID));
		place(book("B0001"));
		preview("P0001", 1);
		File full = write("B0001.ebix", StandInBooks.ebix(book("B0001"), OLD_ENV));
		File pre = write("P0001.ebipre", StandInBooks.ebipre(book("P0001"), OLD_ENV));
		read("B0001");
		assertTrue(asked("get_registbook_confirm.asp") && asked("get_downloadkey.asp"));
		assertArrayEquals(StandInBooks.ebix(book("B0001"), AppHost.ENV_ID), Files.readAllBytes(full.toPath()));
		read("P0001");
		assertArrayEquals(StandInBooks.ebipre(book("P0001"), AppHost.ENV_ID), Files.readAllBytes(pre.toPath()));
	}

	/** With no key from the server the book is refused; a key from the server that does not fit opens no page. */
	@Test
	public void keyMismatchWithoutAFittingKeyShowsTheError() throws Exception {
		owned("B0001", StandInBooks.key("B0001", OLD_ENV));
		for (String id : new String[] {"B0001", "B0002"}) {
			place(book(id));
			write(id + ".ebix", StandInBooks.ebix(book(id), "STUBENV0000000000000000000000007"));
		}
		BookViewActivity a = open("B0002");
		assertTrue(host.until(() -> host.dialog() != null));
		assertTrue(says(R.string.bookview_abort_message));
		assertEquals(-1, shown(a));
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isDestroyed());
		BookViewActivity b = open("B0001");
		assertTrue(host.until(() -> host.dialog() != null));
		assertTrue(says(R.string.bookview_page_read_error));
		assertFalse(loaded(b, 0));
	}
}
