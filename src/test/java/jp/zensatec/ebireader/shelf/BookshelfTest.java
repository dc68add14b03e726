// The bookshelf, reached from the program's start, against the stand-in server.
package jp.zensatec.ebireader.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

import id.brivavel.ebireader.R;
import jp.zensatec.ebireader.bookshelf.BookshelfActivity;
import jp.zensatec.ebireader.bookviewer.BookViewActivity;
import jp.zensatec.ebireader.db.BookContract;
import jp.zensatec.ebireader.db.EBookSettingsDao;
import jp.zensatec.ebireader.prefs.AppPreferences;
import jp.zensatec.ebireader.prefs.InfoActivity;
import jp.zensatec.ebireader.prefs.PrefsMainActivity;
import jp.zensatec.ebireader.prefs.RegisterAccount;
import jp.zensatec.ebireader.shadows.StandInBooks;
import stubserver.StubServer;
import stubstart.AppHost;
import stubstart.HostRunner;

@RunWith(HostRunner.class)
public class BookshelfTest {
	static final String MAIL = "reader@example.com";
	AppHost host;
	StubServer server;
	int manga;
	final Map<String, Integer> sizes = new HashMap<>();

	@Before
	public void setUp() throws Exception {
		host = new AppHost().install().signedIn(MAIL, "secret");
		server = host.server;
		server.addDevice(MAIL, AppHost.ENV_ID, "phone");
		manga = server.addFolder(MAIL, "Manga");
		book("JPN-A-0001", "Alpha", "Zed");
		book("JPN-B-0002", "Beta", "Bob").folder = manga;
		book("JPN-C-0003", "Gamma", "Ann");
	}

	/** A book of the account, its content a stand-in book file. */
	StubServer.Book book(String id, String title, String author) {
		StandInBooks.Book file = new StandInBooks.Book();
		file.bookId = id;
		file.bookName = title;
		file.bookNameK = title.toLowerCase();
		file.writerName = author;
		file.writerNameK = author.toLowerCase();
		byte[] content = StandInBooks.ebix(file, null);
		sizes.put(id, content.length);
		StubServer.Book b = server.addStandInBook(MAIL, id, title, id + ".ebix", content);
		b.kana = title.toLowerCase();
		b.author = author;
		b.authorKana = author.toLowerCase();
		return b;
	}

	/** The start up to the bookshelf, the guidance skipped, the library chosen and synced with the cloud. */
	BookshelfActivity shelf() {
		BookshelfActivity a = host.launchToShelf(false);
		tap("Skip");
		folder("Library");
		tap("Refresh");
		sees("Gamma");
		SwipeRefreshLayout pull = a.findViewById(R.id.content_frame).findViewById(R.id.swipe_refresh);
		assertTrue(host.until(() -> !pull.isRefreshing()));
		return a;
	}

	/** The view showing this text, in the dialog on top or on the screen, its lists scrolled through. */
	View find(String text) {
		return find(null, text);
	}

	/** The view showing this text within the view (the screen if null). */
	View find(View root, String text) {
		List<View> out = new ArrayList<>();
		if (root == null && host.dialog() != null) {
			find(host.dialog().getWindow().getDecorView(), text, out);
			if (!out.isEmpty()) {
				return out.get(0);
			}
		}
		View screen = root != null ? root : host.current().getWindow().getDecorView();
		find(screen, text, out);
		List<View> lists = new ArrayList<>();
		find(screen, AbsListView.class, lists);
		for (int i = 0; out.isEmpty() && i < lists.size(); i++) {
			// the person scrolls the lists looking for it
			AbsListView list = (AbsListView) lists.get(i);
			for (int pos = 0; out.isEmpty() && pos < list.getCount(); pos += Math.max(1, list.getChildCount() - 1)) {
				list.setSelection(pos);
				host.later(20);
				find(list, text, out);
			}
		}
		assertTrue(text + " not in " + host.screen(), !out.isEmpty());
		return out.get(0);
	}

	static void find(View v, String text, List<View> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && (text == null ? ((TextView) v).length() > 0 : text.equals(String.valueOf(((TextView) v).getText())))) {
			out.add(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				find(((ViewGroup) v).getChildAt(i), text, out);
			}
		}
	}

	/** The person taps the text: a row of a list, or the button or view it is in. */
	void tap(String text) {
		host.later(600);
		View v = find(text);
		while (!(v.getParent() instanceof AdapterView) && !v.isClickable() && v.getParent() instanceof View) {
			v = (View) v.getParent();
		}
		if (v.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			int pos = list.getPositionForView(v);
			list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
		} else {
			v.performClick();
		}
		host.step();
	}

	/** The person swipes the folder list in from the left edge. */
	DrawerLayout drawer() {
		DrawerLayout d = (DrawerLayout) host.current().findViewById(R.id.drawer_layout);
		d.openDrawer(Gravity.START, false);
		host.step();
		ListView folders = d.findViewById(R.id.navigation_drawer).findViewById(R.id.list);
		folders.setSelection(folders.getCount() - 1);
		host.later(20);
		return d;
	}

	/** The folder chosen in the folder list, which then slides away. */
	void folder(String name) {
		DrawerLayout d = drawer();
		assertTrue(host.until(() -> present(name)));
		tap(name);
		d.closeDrawer(Gravity.START, false);
		host.step();
	}

	void menu(int id) {
		shadowOf(host.current()).clickMenuItem(id);
		host.step();
	}

	void sees(String text) {
		assertTrue(text + " not in " + host.screen(), host.until(() -> host.texts().contains(text)));
	}

	/** The drawer lists filters and folders with their counts; the folder tapped is shown and kept for the next start. */
	@Test
	public void folderListInTheDrawer() {
		shelf();
		drawer();
		assertTrue(host.until(() -> present("Manga")));
		List<String> t = host.texts();
		assertEquals("( 2 )  2", t.get(t.lastIndexOf("Library") + 1));
		assertTrue(t.contains("Recently bought"));
		tap("Manga");
		sees("Beta");
		assertEquals("Manga", host.texts().get(0));
		assertEquals(6, AppPreferences.getAppPreferences(host.app).getInt("bookshelf_local_folder", 0));
	}

	/** The list as covers, list or spines, sorted by title or author either way, volumes of a series as one row, offline only what is on the device. */
	@Test
	public void booksListedSortedBySeriesAndOffline() {
		saga();
		BookshelfActivity a = shelf();
		View list = a.findViewById(R.id.content_frame).findViewById(R.id.list);
		assertEquals(View.GONE, list.getVisibility());
		menu(R.id.list_view);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(Arrays.asList("Alpha", "Gamma"), titles());
		menu(R.id.sort_author);
		assertEquals(Arrays.asList("Gamma", "Alpha"), titles());
		menu(R.id.sort_descend);
		assertEquals(Arrays.asList("Alpha", "Gamma"), titles());
		menu(R.id.series_mode);
		sees("2 volumes");
		tap("Saga");
		sees("Back");
		assertEquals(Arrays.asList("Saga", "Alpha", "Gamma"), titles());
		menu(R.id.offline_mode);
		sees("There are no books in this folder.");
		assertEquals("Saga (on this device only)", host.texts().get(1));
	}

	/** A word searched finds books by title or author, also after Back from a series; closing the search shows the folder again. */
	@Test
	public void searchByTitleOrAuthor() {
		saga();
		BookshelfActivity a = shelf();
		MenuItem item = shadowOf(a).getOptionsMenu().findItem(R.id.search);
		item.expandActionView();
		SearchView search = (SearchView) item.getActionView();
		search.setQuery("ZED", true);
		assertEquals(Arrays.asList("Alpha"), titles());
		search.setQuery("gam", true);
		assertEquals(Arrays.asList("Gamma"), titles());
		item.collapseActionView();
		assertEquals(Arrays.asList("Alpha", "Gamma"), titles());
		menu(R.id.series_mode);
		tap("Saga");
		tap("Back");
		item.expandActionView();
		search.setQuery("gam", true);
		assertEquals(Arrays.asList("Gamma"), titles());
	}

	/** A downloaded book opens in the viewer, by a tap on it and, as the book last read, from the menu. */
	@Test
	public void downloadedBookOpensInTheViewer() {
		shelf();
		download("Alpha", "JPN-A-0001");
		Uri alpha = ContentUris.withAppendedId(BookContract.booksUri, Long.parseLong(row("JPN-A-0001", "_id")));
		tap("Alpha");
		assertEquals(BookViewActivity.class, host.current().getClass());
		assertEquals(alpha, host.current().getIntent().getData());
		host.back();
		menu(R.id.action_read);
		assertEquals(BookViewActivity.class, host.current().getClass());
		assertEquals(alpha, host.current().getIntent().getData());
	}

	/** The download bar follows the service; stop asks first and stops, resume starts again, cancel all empties the queue. */
	@Test
	public void downloadBar() {
		String gamma = "/books/JPN-C-0003.ebix";
		server.hold(gamma, true);
		shelf();
		tap("Edit");
		tap("Select all");
		tap("Download");
		host.press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(host.until(() -> "0".equals(row("JPN-A-0001", "flags")) && requests(gamma) > 0));
		sees("Gamma");
		sees(sizes.get("JPN-A-0001") + " / " + sizes.get("JPN-A-0001"));
		stop(gamma);
		assertEquals(Arrays.asList("Gamma", "Cancelled", "Resume", "Cancel all"), bar());
		assertEquals("1", row("JPN-C-0003", "flags"));
		server.hold(gamma, true);
		tap("Resume");
		sees("Stop download");
		assertTrue(host.until(() -> requests(gamma) == 2));
		tap("Stop download");
		host.press(DialogInterface.BUTTON_POSITIVE);
		server.hold(gamma, false);
		assertTrue(host.until(() -> bar().contains("Cancel all")));
		if (host.dialog() != null) {
			host.press(DialogInterface.BUTTON_POSITIVE);
		}
		tap("Cancel all");
		assertTrue(host.until(() -> bar().isEmpty()));
		assertEquals("0", row("JPN-C-0003", "flags"));
	}

	/** The person stops the download (asked first) while the file at the path is on its way. */
	void stop(String path) {
		tap("Stop download");
		sees("Stop the download?");
		host.press(DialogInterface.BUTTON_POSITIVE);
		server.hold(path, false);
		sees("The download was stopped.");
		host.press(DialogInterface.BUTTON_POSITIVE);
	}

	/** A book deleted from the device keeps its place in the cloud; one deleted from the cloud too (asked twice) is gone. */
	@Test
	public void deleteBooks() {
		shelf();
		download("Alpha", "JPN-A-0001");
		File file = new File(row("JPN-A-0001", "fileURI"));
		tap("Edit");
		tap("Alpha");
		tap("Delete");
		tap("Delete from this device");
		assertTrue(host.until(() -> cloudMark("Alpha")));
		assertEquals(null, row("JPN-A-0001", "fileURI"));
		assertTrue(!file.exists());
		tap("Gamma");
		tap("Delete");
		tap("Delete from the cloud");
		sees("Also delete the selected books from the cloud?");
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("Alpha"), titles());
		assertEquals("(none)", row("JPN-C-0003", "_id"));
		assertTrue(server.book("JPN-C-0003").deleted && !server.book("JPN-A-0001").deleted);
		assertEquals("1", last("delete_books.asp").get("booknum"));
	}

	/** Books moved to another folder, on the device and in the cloud. */
	@Test
	public void moveBooksToAFolder() {
		shelf();
		tap("Edit");
		tap("Alpha");
		tap("Move");
		Spinner folders = (Spinner) find(host.dialog().getWindow().getDecorView(), Spinner.class);
		assertEquals(2, folders.getCount());
		folders.setSelection(1);
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("Gamma"), titles());
		assertEquals("6", row("JPN-A-0001", "folder_id"));
		assertEquals(Arrays.asList("" + manga, "1", "JPN-A-0001"), Arrays.asList(last("move_books.asp").get("folderid"),
				last("move_books.asp").get("booknum"), last("move_books.asp").get("bookidlist")));
		folder("Manga");
		tap("Refresh");
		assertTrue(host.until(() -> titles().equals(Arrays.asList("Alpha", "Beta"))));
	}

	/** Books on the device uploaded to the cloud after a question; their local copy goes. */
	@Test
	public void uploadBooks() {
		shelf();
		download("Alpha", "JPN-A-0001");
		tap("Edit");
		tap("Alpha");
		tap("Upload");
		host.press(DialogInterface.BUTTON_POSITIVE);
		sees("The books were uploaded to the cloud.");
		assertEquals("Alpha", last("upload_book.asp").get("title"));
		assertTrue(last("upload_book_notify.asp") != null);
		assertEquals(null, row("JPN-A-0001", "fileURI"));
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.until(() -> cloudMark("Alpha")));
	}

	/** The info of a book in the cloud, fetched from the server. */
	@Test
	public void bookInfo() {
		server.book("JPN-C-0003").bookInfo = "A tale of three.";
		server.book("JPN-C-0003").pages = 42;
		shelf();
		menu(R.id.list_view);
		info("Gamma");
		sees("A tale of three.");
		assertEquals("Author\n Ann [0]\n\n42 pages", host.texts().get(host.texts().indexOf("A tale of three.") - 1));
		assertEquals("JPN-C-0003", last("get_bookinfo.asp").get("bookid"));
	}

	/** The volumes of a title: one on the device to read, those bought to download, others to try (a sample link) or buy at the store. */
	@Test
	public void titleVolumes() {
		for (String id : new String[] {"JPN-A-0001", "JPN-C-0003"}) {
			server.book(id).titleId = "7";
		}
		StubServer.Book theta = book("JPN-T-0006", "Theta", "Ann");
		theta.owner = null;
		theta.titleId = "7";
		theta.sku = "SKU-T";
		theta.sampleId = "JPN-T-S";
		theta.sampleSku = "SKU-TS";
		StubServer.Book sample = book("JPN-T-S", "Theta sample", "Ann");
		sample.owner = null;
		sample.sample = true;
		sample.sku = "SKU-TS";
		shelf();
		menu(R.id.list_view);
		volumes();
		assertEquals(Arrays.asList("Close", "Alpha", "Download", "Gamma", "Download", "Theta", "Sample", "Buy"), host.texts());
		tap("Buy");
		sees("Buy this book at Bookstore?");
		tap("Go to store");
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(server.buyUrl() + "SKU-T", host.outside.get(0).getDataString());
		tap("Download");
		assertEquals(1, host.stack.size());
		host.press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(host.until(() -> !cloudMark("Alpha")));
		volumes();
		tap("Read");
		assertEquals(BookViewActivity.class, host.current().getClass());
		assertEquals(row("JPN-A-0001", "_id"), host.current().getIntent().getData().getLastPathSegment());
		host.back();
		volumes();
		tap("Sample");
		// the sample arrives by its EBDL link and opens in the viewer
		assertTrue(host.until(() -> host.current() instanceof BookViewActivity, 30000));
		assertEquals("SKU-TS", last("download_ebdl.asp").get("sku"));
		assertEquals(row("JPN-T-S", "_id"), host.current().getIntent().getData().getLastPathSegment());
	}

	/** From the shelf, the info of Gamma, then its title's other volumes. */
	void volumes() {
		info("Gamma");
		tap("Other volumes");
		sees("Theta");
	}

	/** The person taps the info button of the book's row. */
	void info(String title) {
		View v = find(title);
		while (v.findViewById(R.id.info) == null) {
			v = (View) v.getParent();
		}
		v.findViewById(R.id.info).performClick();
		host.step();
	}

	/** A plain (version 0) ebdlid link from the browser puts the books of its list on the shelf and starts their download. */
	@Test
	public void ebdlLinkQueuesItsBooks() {
		catalogue("JPN-D-0004", "Delta");
		catalogue("JPN-E-0005", "Epsilon");
		server.hold("/books/JPN-D-0004.ebix", true);
		shelf();
		link(server.ebdlLink("JPN-D-0004", "JPN-E-0005"));
		assertTrue(host.until(() -> requests("/books/JPN-D-0004.ebix") > 0));
		assertEquals(AppHost.ENV_ID, last("list").get("id"));
		sees("Delta");
		assertEquals(Arrays.asList("Epsilon", "1", "1", "2", server.book("JPN-E-0005").url), Arrays.asList(row("JPN-E-0005", "bookName"),
				row("JPN-E-0005", "flags"), row("JPN-E-0005", "launchReader"), row("JPN-E-0005", "folder_id"), row("JPN-E-0005", "downloadURI")));
		assertTrue(row("JPN-E-0005", "downloadData").endsWith(StandInBooks.key("JPN-E-0005", AppHost.ENV_ID)));
		assertEquals("1", row("JPN-D-0004", "flags"));
		server.hold("/books/JPN-D-0004.ebix", false);
		// both arrive with the key the list gave and register from their files
		assertTrue(host.until(() -> "0".equals(row("JPN-D-0004", "flags")) && "0".equals(row("JPN-E-0005", "flags")), 30000));
		assertTrue(row("JPN-E-0005", "fileURI").endsWith("JPN-E-0005.ebix"));
	}

	/** Action links: download books, open a book at a page, sync in the settings, show a cloud folder. */
	@Test
	public void actionLinks() {
		shelf();
		link(action("trunk_download?bookid=JPN-A-0001%09JPN-C-0003&open=no&title=Two"));
		assertTrue(host.until(() -> "0".equals(row("JPN-C-0003", "flags")) && row("JPN-C-0003", "fileURI") != null, 30000));
		assertTrue(row("JPN-A-0001", "fileURI") != null);
		link(action("reader_start?bookid=JPN-C-0003&page=5&mode=0"));
		assertTrue(host.until(() -> host.current() instanceof BookViewActivity));
		assertEquals("5", row("JPN-C-0003", "currentPage"));
		host.back();
		link(action("trunk_sync"));
		assertTrue(host.until(() -> host.current() instanceof PrefsMainActivity));
		host.back();
		link(action("trunk_folder?id=" + manga));
		sees("Beta");
		assertEquals("Manga", host.texts().get(0));
		assertEquals(1, host.stack.size());
	}

	static String action(String command) {
		return "ebdlid://STUB00240101000000action://" + command;
	}

	/** The cloud sync some seconds after the start brings the books of every folder; a pull on the list brings what changed since. */
	@Test
	public void cloudSyncAndPullToRefresh() {
		host.launchToShelf(false);
		tap("Skip");
		assertTrue(host.until(() -> !"(none)".equals(row("JPN-B-0002", "_id")), 20000));
		folder("Library");
		assertEquals(Arrays.asList("Alpha", "Gamma"), titles());
		server.book("JPN-C-0003").deleted = true;
		book("JPN-Z-0007", "Zeta", "Zoe");
		SwipeRefreshLayout pull = host.current().findViewById(R.id.content_frame).findViewById(R.id.swipe_refresh);
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
		assertTrue(host.until(() -> titles().equals(Arrays.asList("Alpha", "Zeta"))));
	}

	/** The folder editor: a folder created, renamed and deleted, here and in the cloud; a filter unticked leaves the list. */
	@Test
	public void folderEditor() {
		shelf();
		editFolders();
		tap("New folder");
		name("Comics");
		assertTrue(host.until(() -> present("Comics")));
		assertTrue(server.account(MAIL).folders.containsValue("Comics"));
		rowButton("Manga", R.id.rename);
		name("Mangas");
		assertTrue(host.until(() -> present("Mangas")));
		rowButton("Comics", R.id.delete);
		sees("Delete this folder?");
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.until(() -> present("Mangas") && !present("Comics")));
		assertEquals("{" + manga + "=Mangas}", server.account(MAIL).folders.toString());
		rowButton("Recently bought", R.id.check);
		tap("Done");
		drawer();
		assertTrue(present("Mangas") && !present("Recently bought"));
	}

	/** A folder asked for while the shelf is left (Home) is made once; the shelf shows it on coming back. */
	@Test
	public void folderMadeOnceWhileTheShelfIsLeft() {
		shelf();
		editFolders();
		String create = "/trunkif_cs/create_folder.asp";
		server.hold(create, true);
		tap("New folder");
		name("Comics");
		assertTrue(host.until(() -> requests(create) == 1));
		host.top().pause().stop();
		server.hold(create, false);
		assertTrue(host.until(() -> server.account(MAIL).folders.containsValue("Comics")));
		host.run(500);
		host.top().restart().start().resume();
		assertTrue(host.until(() -> present("Comics")));
		assertEquals(1, requests(create));
	}

	/** The folder editor, opened from the drawer. */
	void editFolders() {
		DrawerLayout d = drawer();
		d.findViewById(R.id.edit_folder).performClick();
		d.closeDrawer(Gravity.START, false);
		host.step();
	}

	/** Whether the text is on the screen, the lists scrolled through. */
	boolean present(String text) {
		try {
			find(text);
			return true;
		} catch (AssertionError e) {
			return false;
		}
	}

	/** The person types the name into the dialog and presses OK. */
	void name(String name) {
		((EditText) find(host.dialog().getWindow().getDecorView(), EditText.class)).setText(name);
		host.press(DialogInterface.BUTTON_POSITIVE);
	}

	/** The person taps a button in the folder editor's row showing the text. */
	void rowButton(String text, int button) {
		host.later(600);
		View v = find(host.current().findViewById(R.id.entire_view), text);
		while (v.findViewById(button) == null) {
			v = (View) v.getParent();
		}
		v.findViewById(button).performClick();
		host.step();
	}

	/** The guidance pages at the first start: next page by page, and not shown again when so ticked. */
	@Test
	public void guidance() {
		host.launchToShelf(false);
		sees("Tap a book to read it. Books in the cloud are downloaded first.");
		tap("Next");
		sees("Open the folder list with the icon at the top left.");
		tap("Next");
		sees("Pull the book list down to sync with the cloud.");
		tap("Start reading");
		assertEquals(null, host.dialog());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("skip_guidance", false));
	}

	/** Without an account the shelf asks for one and leads to the account screen. */
	@Test
	public void accountPrompt() throws Exception {
		host.app.getContentResolver().delete(EBookSettingsDao.settingsUri, null, null);
		host.launchToShelf(false);
		tap("Skip");
		tap("An account is needed. Set one up now?");
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(RegisterAccount.class, host.current().getClass());
	}

	/** The menu: the store in the browser, the settings, the information. */
	@Test
	public void menu() {
		shelf();
		menu(R.id.action_shop);
		sees("Open Bookstore in the browser?");
		host.press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(host.outside.get(0).getDataString().startsWith(server.shopUrl() + "?deviceid=07&affil="));
		menu(R.id.action_setting);
		assertEquals(PrefsMainActivity.class, host.current().getClass());
		host.back();
		menu(R.id.action_info);
		assertEquals(InfoActivity.class, host.current().getClass());
	}

	/** A book whose file is gone is reset after a question, to be downloaded again; it stays in the cloud. */
	@Test
	public void missingFileResetsTheBook() {
		shelf();
		download("Alpha", "JPN-A-0001");
		assertTrue(new File(row("JPN-A-0001", "fileURI")).delete());
		tap("Alpha");
		sees("The book file is missing. Reset this book so it can be downloaded again?");
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.until(() -> cloudMark("Alpha")));
		assertEquals(Arrays.asList(null, "0"), Arrays.asList(row("JPN-A-0001", "fileURI"), row("JPN-A-0001", "flags")));
		assertTrue(!server.book("JPN-A-0001").deleted);
		tap("Alpha");
		sees("Download and read");
	}

	/** Rules: a folder name may not be empty, hold ' or %, or repeat one; a folder holding books is not deleted. None reaches the server. */
	@Test
	public void folderNameRules() {
		shelf();
		folder("Manga");
		tap("Refresh");
		sees("Beta");
		editFolders();
		String[][] cases = {{"  ", "Enter a folder name."}, {"Tom's", "Folder names cannot contain apostrophes or percent signs."},
				{"Manga", "Could not create the folder.\n\nA folder with this name already exists."}};
		for (String[] c : cases) {
			tap("New folder");
			name(c[0]);
			sees(c[1]);
			host.press(DialogInterface.BUTTON_POSITIVE);
		}
		rowButton("Manga", R.id.delete);
		sees("Only empty folders can be deleted.");
		assertEquals(null, last("create_folder.asp"));
		assertEquals(null, last("delete_folder.asp"));
	}

	/** Rules: nothing selected is refused; a book not for this device is not queued; a book on the device is not fetched again; a missing file is not uploaded. */
	@Test
	public void downloadAndUploadRules() {
		server.book("JPN-C-0003").downloadable = "NG";
		shelf();
		tap("Edit");
		tap("Download");
		sees("No book is selected.");
		host.press(DialogInterface.BUTTON_POSITIVE);
		tap("Done");
		tap("Gamma");
		sees("This book cannot be used on this device.");
		host.press(DialogInterface.BUTTON_POSITIVE);
		download("Alpha", "JPN-A-0001");
		link(action("trunk_download?bookid=JPN-A-0001&open=no&title=A"));
		sees("This book has already been downloaded.");
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(new File(row("JPN-A-0001", "fileURI")).delete());
		tap("Edit");
		tap("Alpha");
		tap("Upload");
		sees("The book file is missing, so it cannot be uploaded.");
		assertEquals(1, requests("download_book.asp", "JPN-A-0001"));
		assertEquals(0, requests("download_book.asp", "JPN-C-0003"));
		assertEquals(null, last("upload_book.asp"));
	}

	/** Rules: a link to a list the server refuses or cannot be reached gives an error; an action link for another account is refused and the shelf closes. */
	@Test
	public void linkErrors() {
		shelf();
		link(server.ebdlLink("JPN-X-9999"));
		sees("The book could not be downloaded.");
		host.press(DialogInterface.BUTTON_POSITIVE);
		server.setDown(true);
		link(server.ebdlLink("JPN-D-0004"));
		sees("The book could not be downloaded.");
		host.press(DialogInterface.BUTTON_POSITIVE);
		server.setDown(false);
		link(action("trunk_sync&email=someone@example.com"));
		sees("This link is for another account.");
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.stack.isEmpty());
	}

	/** The person follows a link in the browser: it is handed to the app that takes it. */
	void link(String url) {
		host.app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		host.step();
	}

	/** A book of the store, not of the account, its content a stand-in book file. */
	void catalogue(String id, String title) {
		book(id, title, "Kim").owner = null;
	}

	static View find(View v, Class<?> type) {
		List<View> out = new ArrayList<>();
		find(v, type, out);
		return out.isEmpty() ? null : out.get(0);
	}

	static void find(View v, Class<?> type, List<View> out) {
		if (v.getVisibility() == View.VISIBLE && type.isInstance(v)) {
			out.add(v);
		}
		for (int i = 0; v.getVisibility() == View.VISIBLE && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			find(((ViewGroup) v).getChildAt(i), type, out);
		}
	}

	/** The parameters of the last request the server received at this call. */
	Map<String, String> last(String call) {
		Map<String, String> p = null;
		for (StubServer.Req r : server.requests()) {
			p = r.path.endsWith("/" + call) ? r.params : p;
		}
		return p;
	}

	/** The download bar's texts. */
	List<String> bar() {
		List<View> out = new ArrayList<>();
		find(host.current().findViewById(R.id.download_bar), (String) null, out);
		List<String> texts = new ArrayList<>();
		for (View v : out) {
			texts.add(String.valueOf(((TextView) v).getText()));
		}
		return texts;
	}

	/** The requests the server received at this path. */
	int requests(String path) {
		int n = 0;
		for (StubServer.Req r : server.requests()) {
			n += r.path.equals(path) ? 1 : 0;
		}
		return n;
	}

	/** The requests the server received at this call naming the book. */
	int requests(String call, String bookId) {
		int n = 0;
		for (StubServer.Req r : server.requests()) {
			n += r.path.endsWith("/" + call) && bookId.equals(r.params.get("bookid")) ? 1 : 0;
		}
		return n;
	}

	/** The cloud book tapped and downloaded. */
	void download(String title, String bookId) {
		tap(title);
		assertTrue(host.screen(), host.dialog() != null);
		host.press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(host.until(() -> "0".equals(row(bookId, "flags")) && !cloudMark(title), 30000));
	}

	/** Whether the book's row shows the cloud mark (the book is not on the device). */
	boolean cloudMark(String title) {
		View v = find(title);
		while (v.findViewById(R.id.cloud) == null) {
			v = (View) v.getParent();
		}
		return v.findViewById(R.id.cloud).getVisibility() == View.VISIBLE;
	}

	/** A column of the book's row on the device. */
	String row(String bookId, String column) {
		try (Cursor c = host.app.getContentResolver().query(BookContract.booksUri, new String[] {column}, "bookId=?", new String[] {bookId}, null)) {
			return c.moveToFirst() ? c.getString(0) : "(none)";
		}
	}

	/** Alpha and Gamma as the two volumes of the series Saga on the server. */
	void saga() {
		for (String id : new String[] {"JPN-A-0001", "JPN-C-0003"}) {
			server.book(id).titleId = "7";
			server.book(id).volumeTitle = "Saga";
		}
	}

	/** The book titles and series rows shown, in their order. */
	List<String> titles() {
		host.run(300);
		List<String> out = new ArrayList<>(host.texts());
		out.retainAll(Arrays.asList("Alpha", "Beta", "Gamma", "Saga", "Zeta"));
		return out;
	}
}
