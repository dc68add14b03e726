// Books uploaded to the cloud (UploadBooksManager, UploadLoader) and the reading condition (UploadConditionTask).
package jp.zensatec.ebireader.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import id.brivavel.ebireader.R;
import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.cloud.UploadConditionTask;
import jp.zensatec.ebireader.db.BookContract;
import jp.zensatec.ebireader.prefs.PrefsMainActivity;
import stubserver.StubServer;
import stubstart.AppHost;
import stubstart.HostRunner;

@RunWith(HostRunner.class)
public class UploadTest {
	static final String MAIL = "reader@example.com";
	AppHost host;
	File file;
	long rowId;

	@Before
	public void setUp() throws Exception {
		// The account is signed in and this device registered on the stub server before any upload
		// request is made.
		host = new AppHost().install().signedIn(MAIL, "secret");
		host.server.addDevice(MAIL, AppHost.ENV_ID, "phone");
		// a book downloaded earlier, read up to page 5
		file = new File(AppConfig.appDirectory, "B0001.ebix");
		file.getParentFile().mkdirs();
		file.createNewFile();
		ContentValues v = new ContentValues();
		v.put("bookId", "B0001");
		v.put("bookName", "Sample Book");
		v.put("fileName", "B0001.ebix");
		v.put("fileURI", file.getPath());
		v.put("folder_id", 2);
		v.put("downloadDate", System.currentTimeMillis());
		// Reading state stored as text, page 5, bookmark 3 and a read date, which the condition
		// test expects to reach the server.
		v.put("currentPage", "5");
		v.put("bookMark", "3");
		v.put("readDate", "2024/02/03");
		rowId = ContentUris.parseId(host.app.getContentResolver().insert(BookContract.booksUri, v));
	}

	String[] row(String... columns) {
		// Reads the book from setUp by its row id; asserting moveToFirst makes a missing row fail
		// here instead of returning empty values.
		try (Cursor c = host.app.getContentResolver().query(ContentUris.withAppendedId(BookContract.booksUri, rowId), columns, null, null, null)) {
			assertTrue(c.moveToFirst());
			String[] out = new String[columns.length];
			for (int i = 0; i < out.length; i++) {
				out[i] = c.getString(i);
			}
			return out;
		}
	}

	List<Map<String, String>> requests(String path) {
		List<Map<String, String>> out = new ArrayList<>();
		for (StubServer.Req r : host.server.requests()) {
			// Matches on the end of the path only, and each entry is the request's parameters, in
			// the server's recorded order.
			if (r.path.endsWith(path)) {
				out.add(r.params);
			}
		}
		return out;
	}

	/** Settings, "upload all": the person confirms, and the upload ends in a dialog with the text. */
	void uploadAllFromSettings(String text) {
		PreferenceActivity prefs = (PreferenceActivity) host.open(new Intent(host.app, PrefsMainActivity.class), -1);
		// The click listener is called directly instead of through the list view, and then the
		// confirm dialog's positive button is pressed.
		Preference upload = prefs.findPreference("upload_all");
		upload.getOnPreferenceClickListener().onPreferenceClick(upload);
		host.press(DialogInterface.BUTTON_POSITIVE);
		// The wait ends once the given text appears on screen; a false return fails the test.
		assertTrue(host.until(() -> host.texts().contains(text)));
	}

	/** The book goes to the cloud with its reading state; its local copy is dropped and the upload committed. */
	@Test
	public void uploadFromSettings() throws Exception {
		// The server has to know the book for the upload to succeed; refusedUploadKeepsTheBook
		// leaves this out.
		host.server.addBook(MAIL, "B0001", "Sample Book");
		uploadAllFromSettings(host.app.getString(R.string.success_to_upload));

		Map<String, String> up = requests("upload_book.asp").get(0);
		// folderid -1 and dltype trunk are sent, and the file name goes out with an .ebi
		// extension.
		assertEquals("B0001 Sample Book B0001.ebi -1 trunk", String.join(" ", up.get("bookid"), up.get("title"), up.get("ebi"), up.get("folderid"), up.get("dltype")));
		assertEquals(1, requests("upload_book_notify.asp").size());
		// After the commit the row stays, but it loses its file columns and downloadDate drops to
		// 0.
		assertArrayEquals(new String[] {null, null, "0"}, row("fileName", "fileURI", "downloadDate"));
		assertFalse(file.exists());
		// the reading state went with it
		ContentValues state = BookInfoXml.parseBookInfo(host.server.book("B0001").condition.getBytes(), false);
		assertEquals("5", state.getAsString("currentPage"));
	}

	/** A book the server does not take stays on the device, and its error is shown. */
	@Test
	public void refusedUploadKeepsTheBook() throws Exception {
		// Without addBook the server refuses the book, and the 1004 status text is what appears.
		uploadAllFromSettings(host.app.getString(R.string.upload_book_status_1004));

		assertEquals(0, requests("upload_book_notify.asp").size());
		// The row keeps its fileName and fileURI, and the file stays on disk.
		assertArrayEquals(new String[] {"B0001.ebix", file.getPath()}, row("fileName", "fileURI"));
		assertTrue(file.exists());
	}

	/** The reader's condition upload (update_condition), read back by get_condition as the reader does. */
	@Test
	public void conditionUploadAndBack() throws Exception {
		host.server.addBook(MAIL, "B0001", "Sample Book");
		new UploadConditionTask(host.app).execute("B0001");
		// The wait covers both the request and touchDate leaving 0, so the row's write after the
		// upload is done before the checks below.
		assertTrue(host.until(() -> !requests("update_condition.asp").isEmpty() && !"0".equals(row("touchDate")[0])));

		// readnolist joins node numbers 1, 2 and 5 with tabs, the same three nodes parsed below.
		assertEquals("1\t2\t5", requests("update_condition.asp").get(0).get("readnolist"));
		// With no moddate the whole condition comes back, which here is count 3.
		Map back = new ApiClient(host.app).getCondition("B0001", null, null);
		assertEquals("3", back.get("count"));
		ContentValues values = new ContentValues();
		BookConditionXml.parseReadInfo((String) back.get("node1"), values);
		BookConditionXml.parseBookmark((String) back.get("node2"), values);
		BookConditionXml.parseReadEnd((String) back.get("node5"), values);
		assertEquals("5 3 2024/02/03", values.getAsString("currentPage") + " " + values.getAsString("bookMark") + " " + values.getAsString("readDate"));
		// nothing new since the moddate the reader keeps
		assertEquals("0", new ApiClient(host.app).getCondition("B0001", null, (String) back.get("moddate")).get("count"));
	}
}
