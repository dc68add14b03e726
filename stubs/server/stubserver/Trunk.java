// Stands in for the trunk API (trunkif_cs/*.asp): text replies, line 1 "code\tmessage", as TrunkHttpClient parses them.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import jp.zensatec.ebireader.shadows.StandInBooks;
import stubserver.StubServer.Account;
import stubserver.StubServer.Book;
import stubserver.StubServer.Device;
import stubserver.StubServer.Session;

/**
 * Status codes: 1002 no such session, 1001 session expired, 1003 bad parameter (empty name...) or wrong login,
 * 1004 unknown or not owned (book, folder, device, procid), 1005 limit or duplicate (devices, folder name) or a
 * failed login check, 1006 this device is not registered (content and key calls).
 */
final class Trunk {
	private final StubServer s;

	Trunk(StubServer s) {
		this.s = s;
	}

	static String ok(Object... lines) {
		StringBuilder sb = new StringBuilder("0\tOK\n");
		for (Object l : lines) {
			sb.append(l == null ? "" : l).append('\n');
		}
		return sb.toString();
	}

	static String status(int code, String message) {
		return code + "\t" + message + "\n";
	}

	static boolean checkOk(String check) {
		return check != null && check.length() > 32 && StubServer.hex(StubServer.digest("MD5",
				(check.substring(0, 32) + StubServer.CHECK_KEY).getBytes(StandardCharsets.UTF_8))).equals(check.substring(32));
	}

	/** The reply to one trunk call, or null for an unknown one (404). */
	String answer(String op, Map<String, String> p) {
		Session ses = s.sessions.get(p.getOrDefault("sessionid", ""));
		switch (op) {
		case "get_readerversion.asp":
			return ok(s.latest, s.minimum, s.updateUrl != null ? s.updateUrl : s.baseUrl() + "update");
		case "get_synchronize_status.asp":
			return ok(s.syncStatus.getOrDefault(p.get("mode"), "OK"));
		case "trunk_connect.asp":
		case "weibo/trunk_connect.asp":
			return connect(p);
		case "json/get_ecbookinfo.asp":
			return ecBookInfo(p.get("bookid"), ses == null ? null : ses.account);
		}
		if (ses == null) {
			return status(1002, "session invalid");
		}
		if (ses.expired) {
			return status(1001, "session expired");
		}
		Account a = ses.account;
		String env = ses.envId;
		boolean registered = a.devices.containsKey(env);
		String name = p.get("name");
		Book b;
		switch (op) {
		case "get_devicelist.asp": {
			List<String> rows = new ArrayList<>();
			for (Device d : a.devices.values()) {
				rows.add(d.pcid + "\t" + d.name + "\t" + (d.pcid.equals(env) ? "self" : d.category));
			}
			return list(rows);
		}
		case "regist_device.asp": {
			if (name == null || name.isEmpty()) {
				return status(1003, "no device name");
			}
			if (!registered && a.devices.size() >= a.maxDevices) {
				return status(1005, "device limit reached");
			}
			s.addDevice(a.email, env, name);
			return ok();
		}
		case "regist_device_with_newid.asp": {
			Device d = a.devices.remove(p.get("pcid"));
			if (d == null) {
				return status(1004, "unknown device");
			}
			d.pcid = env;
			a.devices.put(env, d);
			return ok();
		}
		case "rename_device.asp": {
			Device d = a.devices.get(p.get("pcid"));
			if (d == null) {
				return status(1004, "unknown device");
			}
			if (name == null || name.isEmpty()) {
				return status(1003, "no device name");
			}
			d.name = name;
			return ok();
		}
		case "remove_device.asp":
			return a.devices.remove(p.get("pcid")) == null ? status(1004, "unknown device") : ok();
		case "get_connected_devicelist.asp":
			return ok(); // no connection history is kept
		case "get_folderlist.asp": {
			List<String> rows = new ArrayList<>();
			rows.add("-1\tAll books\t" + folder(a, -1).size() + "\t0");
			rows.add("0\tLibrary\t" + folder(a, 0).size() + "\t1");
			rows.add("-3\tPhotobooks\t" + photos(a).size() + "\t2");
			int order = 3;
			for (Map.Entry<Integer, String> f : a.folders.entrySet()) {
				rows.add(f.getKey() + "\t" + f.getValue() + "\t" + folder(a, f.getKey()).size() + "\t" + order++);
			}
			rows.add("9999\tTrash\t" + folder(a, 9999).size() + "\t9999");
			return list(rows);
		}
		case "create_folder.asp":
			if (name == null || name.isEmpty()) {
				return status(1003, "no folder name");
			}
			if (a.folders.containsValue(name)) {
				return status(1005, "folder name exists");
			}
			a.folders.put(a.nextFolder++, name);
			return ok();
		case "rename_folder.asp": {
			int id = num(p.get("folderid"));
			if (!a.folders.containsKey(id)) {
				return status(1004, "unknown folder");
			}
			if (name == null || name.isEmpty()) {
				return status(1003, "no folder name");
			}
			if (!name.equals(a.folders.get(id)) && a.folders.containsValue(name)) {
				return status(1005, "folder name exists");
			}
			a.folders.put(id, name);
			return ok();
		}
		case "delete_folder.asp": {
			int id = num(p.get("folderid"));
			List<Book> in = folder(a, id);
			if (a.folders.remove(id) == null) {
				return status(1004, "unknown folder");
			}
			for (Book x : in) {
				x.folder = 0;
				x.modified = new Date().getTime();
			}
			return ok();
		}
		case "move_books.asp": {
			int id = num(p.get("folderid"));
			if (id != 0 && id != 9999 && !a.folders.containsKey(id)) {
				return status(1004, "unknown folder");
			}
			List<Book> moved = new ArrayList<>();
			for (String bid : split(p.get("bookidlist"))) {
				if ((b = owned(a, bid, false)) == null) {
					return status(1004, "unknown book " + bid);
				}
				moved.add(b);
			}
			for (Book x : moved) {
				x.folder = id;
				x.modified = new Date().getTime();
			}
			return ok();
		}
		case "synchronize_folder.asp": {
			List<Book> in = folder(a, num(p.get("folderid")));
			if (in == null) {
				return status(1004, "unknown folder");
			}
			long since = since(p.get("synchronizedate"));
			return ok(in.stream().filter(x -> x.modified >= since).count() + Math.abs(in.size() - num(p.get("booknum"))));
		}
		case "get_booklist_paging_search.asp":
		case "photobook/get_booklist.asp": {
			boolean photo = op.startsWith("photobook/");
			List<Book> in = photo ? photos(a) : folder(a, num(p.get("folderid")));
			if (in == null) {
				return status(1003, "unknown folder");
			}
			long since = since(p.get("synchronizedate"));
			String word = p.get("searchword");
			List<String> rows = new ArrayList<>();
			int n = 0, first = Math.max(1, num(p.get("firstrownum"))), last = num(p.get("lastrownum"));
			for (Book x : in) {
				if (x.modified < since || word != null && !(x.title + x.kana + x.author + x.authorKana).contains(word)) {
					continue;
				}
				if (++n >= first && n <= last) {
					rows.add(photo ? String.join("\t", x.bookId, x.title, x.kana, x.author, x.authorKana, x.image, x.spine,
							x.ebiFilename, x.bookInfo, x.titleId, x.volumeTitle, x.volumeIndex, "" + x.pages)
							: String.join("\t", x.bookId, x.title, x.kana, x.author, x.authorKana, x.image, x.spine,
									x.ebiFilename, x.bbDate, x.langId, x.downloadable, "" + x.read, x.bookInfo, x.titleId,
									x.volumeTitle, x.volumeIndex, x.bodyFormat, "" + x.bookmark, "" + x.folder, "" + x.pages));
				}
			}
			rows.add(0, "" + rows.size());
			return ok(in.size(), n, String.join("\n", rows));
		}
		case "synchronize_from_integration.asp":
		case "photobook/synchronize_from_local.asp": {
			boolean photo = op.startsWith("photobook/");
			List<String> del = new ArrayList<>();
			for (String bid : split(p.get("bookidlist"))) {
				if (owned(a, bid, photo) == null && !s.issued.contains(env + "\t" + bid)) {
					Book known = s.book(bid);
					del.add(photo ? bid : bid + "\t" + (known == null ? "XX" : known.langId));
				}
			}
			return list(del);
		}
		case "get_bookinfo.asp":
		case "photobook/get_bookinfo.asp": {
			boolean photo = op.startsWith("photobook/");
			if ((b = owned(a, p.get("bookid"), photo)) == null) {
				return status(1003, "unknown book");
			}
			return photo ? ok(b.pages, b.bookInfo) : ok(b.pages, b.contents, b.bookInfo);
		}
		case "get_registbook_confirm.asp":
			return ok(owned(a, p.get("bookid"), false) == null ? "0" : "1");
		case "get_downloadkey.asp":
			if ((b = owned(a, p.get("bookid"), false)) == null) {
				return status(1004, "book not owned");
			}
			return registered ? ok(key(b, env)) : status(1006, "device not registered");
		case "download_book.asp": {
			if ((b = owned(a, p.get("bookid"), false)) == null) {
				return status(1004, "book not owned");
			}
			if (!registered) {
				return status(1006, "device not registered");
			}
			String procid = UUID.randomUUID().toString();
			s.procs.put(procid, new Object[] { a, b, null });
			return b.condModdate == null ? ok(procid, b.condition) : ok(procid, b.condition, b.condModdate);
		}
		case "download_ebix.asp":
		case "download_ebipre.asp":
		case "photobook/download_ebix.asp": {
			if (op.startsWith("photobook/")) {
				b = owned(a, p.get("bookid"), true);
			} else {
				Object[] proc = s.procs.get(p.get("procid"));
				b = proc == null || proc[0] != a || proc[2] != null ? null : (Book) proc[1];
			}
			if (b == null) {
				return status(1004, "unknown procid or book");
			}
			if (!registered) {
				return status(1006, "device not registered");
			}
			return b.url.isEmpty() ? ok("Error", "no content for " + b.bookId, "XERR://1007") : ok(b.title, key(b, env), b.url);
		}
		case "download_book_notify.asp":
		case "upload_book_notify.asp": {
			Object[] proc = s.procs.get(p.get("procid"));
			boolean upload = op.startsWith("upload");
			if (proc == null || proc[0] != a || (proc[2] != null) != upload) {
				return status(1004, "unknown procid");
			}
			String mode = p.get("mode");
			if (!upload && !"commit".equals(mode) && !"rollback".equals(mode)) {
				return status(1003, "unknown mode");
			}
			s.procs.remove(p.get("procid"));
			if (upload) {
				@SuppressWarnings("unchecked")
				Map<String, String> up = (Map<String, String>) proc[2];
				b = (Book) proc[1];
				b.owner = a.email;
				b.deleted = false;
				b.condition = up.getOrDefault("condition", b.condition);
				int fid = num(up.get("folderid"));
				b.folder = a.folders.containsKey(fid) || fid == 9999 ? fid : 0;
				b.modified = new Date().getTime();
			}
			return ok();
		}
		case "upload_book.asp": {
			b = s.book(p.get("bookid"));
			if (b == null || b.sample || !(a.email.equals(b.owner) || s.issued.contains(env + "\t" + b.bookId))) {
				return status(1004, "book not owned");
			}
			String procid = UUID.randomUUID().toString();
			s.procs.put(procid, new Object[] { a, b, p });
			return ok(procid, StubServer.utc("yyyy/MM/dd HH:mm:ss", new Date()));
		}
		case "get_condition.asp": {
			if ((b = owned(a, p.get("bookid"), false)) == null) {
				return status(1004, "book not owned");
			}
			if (b.nodes.isEmpty() || String.valueOf(b.condModdate).equals(p.get("conditionmoddate"))) {
				return ok("0");
			}
			List<String> rows = new ArrayList<>();
			b.nodes.forEach((k, v) -> rows.add(k + "\t" + v));
			return ok(rows.size(), b.condModdate, String.join("\n", rows));
		}
		case "update_condition.asp": {
			if ((b = owned(a, p.get("bookid"), false)) == null) {
				return status(1004, "book not owned");
			}
			List<String> nos = split(p.get("readnolist")), texts = split(p.get("conditionnodelist"));
			if (nos.isEmpty() || nos.size() != texts.size()) {
				return status(1003, "node lists differ");
			}
			for (int i = 0; i < nos.size(); i++) {
				b.nodes.put(nos.get(i), texts.get(i));
			}
			b.condModdate = StubServer.utc("yyyy/MM/dd HH:mm:ss", new Date());
			return ok(b.condModdate);
		}
		case "delete_books.asp":
		case "photobook/delete_books.asp": {
			boolean photo = op.startsWith("photobook/");
			if (!photo && !"1".equals(p.get("deletetype"))) {
				return status(1003, "unknown delete type");
			}
			List<Book> gone = new ArrayList<>();
			for (String bid : split(p.get("bookidlist"))) {
				if ((b = owned(a, bid, photo)) == null) {
					return status(1004, "unknown book " + bid);
				}
				gone.add(b);
			}
			for (Book x : gone) {
				x.deleted = true;
				x.modified = new Date().getTime();
			}
			return ok();
		}
		case "download_ebdl.asp":
			for (Book x : s.books) {
				if (x.sku.equals(p.get("sku")) && !x.sku.isEmpty() && (x.sample || owned(a, x.bookId, x.photo()) != null)) {
					return ok(s.ebdlLink(x.bookId));
				}
			}
			return status(1004, "unknown sku");
		case "get_btobshoplist.asp":
			return ok("0");
		}
		return null;
	}

	private String connect(Map<String, String> p) {
		String cid = p.get("cid"), env = p.get("envID");
		if (!("idn-android".equals(cid) || "androidnonapp".equals(cid)) || !checkOk(p.get("check")) || env == null
				|| env.isEmpty()) {
			return status(1005, "login failed");
		}
		Account a = s.login(p.get("email"), p.get("passwd"));
		if (a == null) {
			return status(1003, "wrong e-mail or password");
		}
		if ("logout".equals(p.get("mode"))) {
			s.sessions.values().removeIf(x -> x.account == a && x.envId.equals(env));
			return ok();
		}
		String sid = UUID.randomUUID().toString();
		s.sessions.put(sid, new Session(a, env));
		return ok(sid);
	}

	/** json/get_ecbookinfo: the title's books as bookinfo.BookInfoLoader reads them; no status line. */
	private String ecBookInfo(String bookId, Account a) {
		Book b = bookId == null ? null : s.book(bookId);
		if (b == null) {
			return "{\"titleData\":{\"status\":{\"statusCode\":\"1003\",\"statusName\":\"unknown book\"}}}";
		}
		StringBuilder sb = new StringBuilder();
		for (Book x : s.books) {
			if (x == b || !x.sample && !b.titleId.isEmpty() && b.titleId.equals(x.titleId)) {
				boolean mine = a != null && a.email.equals(x.owner);
				sb.append(sb.length() == 0 ? "" : ",").append("{\"titleBookName\":").append(StubServer.q(x.title))
						.append(",\"titleBookBookID\":").append(StubServer.q(x.bookId))
						.append(",\"titleBookTachiyomiBookID\":").append(StubServer.q(x.sampleId))
						.append(",\"titleBookSKU\":").append(StubServer.q(x.sku))
						.append(",\"titleBookTachiyomiSKU\":").append(StubServer.q(x.sampleSku))
						.append(",\"titleBookBought\":\"").append(mine && !x.deleted)
						.append("\",\"titleBookTrunkDeleteFlag\":\"").append(mine && x.deleted)
						.append("\",\"titleBookBrowserSpecialFlag\":\"false\"}");
			}
		}
		return "{\"titleData\":{\"status\":{\"statusCode\":\"0000\",\"statusName\":\"OK\"},\"thisBook\":{\"titleBookBookID\":"
				+ StubServer.q(b.bookId) + "},\"titleBooks\":{\"titleBook\":[" + sb + "]}}}";
	}

	/** Books of a folder: -1 all but the trash, -2 recently bought (newest first), 0, 9999 or a user folder; null if unknown. */
	private List<Book> folder(Account a, int id) {
		if (id > 0 && id != 9999 && !a.folders.containsKey(id) || id < -2) {
			return null;
		}
		List<Book> in = new ArrayList<>();
		for (Book x : s.books) {
			if (a.email.equals(x.owner) && !x.deleted && !x.photo() && (id < 0 ? x.folder != 9999 : x.folder == id)) {
				in.add(id == -2 ? 0 : in.size(), x);
			}
		}
		return in;
	}

	private List<Book> photos(Account a) {
		List<Book> in = new ArrayList<>();
		for (Book x : s.books) {
			if (a.email.equals(x.owner) && !x.deleted && x.photo()) {
				in.add(x);
			}
		}
		return in;
	}

	/** The book's key for this env id: made by StandInBooks for a stand-in book file, else the one set. */
	static String key(Book b, String env) {
		return b.standIn ? StandInBooks.key(b.bookId, env) : b.key;
	}

	private Book owned(Account a, String bookId, boolean photo) {
		Book b = bookId == null ? null : s.book(bookId);
		return b != null && a.email.equals(b.owner) && !b.deleted && b.photo() == photo ? b : null;
	}

	private static String list(List<String> rows) {
		return rows.isEmpty() ? ok("0") : ok(rows.size(), String.join("\n", rows));
	}

	private static List<String> split(String tabbed) {
		return tabbed == null || tabbed.isEmpty() ? new ArrayList<>() : Arrays.asList(tabbed.split("\t"));
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** synchronizedate ("yyyy/MM/dd HH:mm", UTC) in ms; 0 when absent. */
	private static long since(String date) {
		if (date == null || date.isEmpty()) {
			return 0;
		}
		SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return f.parse(date).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}
}
