// Stands in for the app's servers (trunk API, maintenance info, log receiver, book content, EBDL lists, fonts, campaign/coupon API, shop login).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
	/** The app's own placeholder for its check key, used as the app uses it. */
	static final String CHECK_KEY = "YOUR_CHECK_KEY";
	/** The app's own placeholder for its coupon key (CampaignUtil), used as the app uses it. */
	static final String COUPON_KEY = "COUPON_KEY_PLACEHOLDER";
	static final Charset SJIS = Charset.forName("Shift_JIS");

	public static final class Account {
		public final String email, passHash;
		public int maxDevices = 3;
		public final Map<String, Device> devices = new LinkedHashMap<>();
		/** User folders, id to name; the system folders -1 (all), 0 (library) and 9999 (trash) are implied. */
		public final Map<Integer, String> folders = new LinkedHashMap<>();
		int nextFolder = 1;

		Account(String email, String password) {
			this.email = email;
			this.passHash = sha1(password.trim().toLowerCase(Locale.US));
		}
	}

	public static final class Device {
		public String pcid, name, category = "android";
	}

	public static final class Book {
		public String bookId, title, kana = "", author = "", authorKana = "", image = "", spine = "", ebiFilename,
				bbDate = "2020/01/01", langId = "XX", downloadable = "OK", bookInfo = "", titleId = "", volumeTitle = "",
				volumeIndex = "1", bodyFormat = "0", contents = "", condition = "", key = "", url = "", sku = "",
				sampleId = "", sampleSku = "", owner, condModdate;
		public boolean read, bookmark, deleted, sample;
		/** The content is a stand-in book file: its key is made for the env id of each session (StandInBooks.key). */
		public boolean standIn;
		public int folder, pages = 1;
		public long modified = new Date().getTime();
		/** Condition nodes ("1", "2", "5") as the app sent them. */
		public final Map<String, String> nodes = new LinkedHashMap<>();

		boolean photo() {
			return bookId.startsWith("JPN-PHB-");
		}
	}

	public static final class Req {
		public final String method, host, path;
		public final Map<String, String> params;
		/** Over TLS (the https port). */
		public final boolean secure;

		Req(String method, String host, String path, Map<String, String> params, boolean secure) {
			this.method = method;
			this.host = host;
			this.path = path;
			this.params = params;
			this.secure = secure;
		}

		@Override
		public String toString() {
			return method + " " + host + path + " " + params;
		}
	}

	static final class Session {
		final Account account;
		final String envId;
		boolean expired;

		Session(Account account, String envId) {
			this.account = account;
			this.envId = envId;
		}
	}

	static final class Reply {
		int code;
		final String type;
		byte[] body;
		final Map<String, String> headers = new LinkedHashMap<>();

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	private static StubServer instance;

	// state
	final Map<String, Account> accounts = new LinkedHashMap<>();
	final Map<String, Session> sessions = new HashMap<>();
	final List<Book> books = new ArrayList<>();
	final Map<String, Object[]> procs = new HashMap<>(); // procid -> {Account, Book, upload params or null}
	final Set<String> issued = new HashSet<>(); // envId + "\t" + bookId served in an EBDL list
	final Map<String, String> syncStatus = new HashMap<>();
	final Map<String, byte[]> files = new HashMap<>();
	final Map<String, String> redirects = new HashMap<>();
	final Map<String, String> fonts = new LinkedHashMap<>(); // font name -> md5 of the decoded font
	final List<String[]> coupons = new ArrayList<>();
	final Map<String, String> couponSessions = new HashMap<>(); // session -> e-mail
	final List<Req> requests = new ArrayList<>();
	final List<Map<String, byte[]>> logs = new ArrayList<>();
	final Map<String, Long> delays = new HashMap<>(); // path -> ms before the answer
	final Set<String> held = new HashSet<>(); // paths whose answers wait until released
	String latest, minimum, updateUrl, maintInfo, campaignId, campaignUrl;
	int maintCode;
	/** The servers are down: each connection is dropped unanswered. */
	volatile boolean down;

	private final Trunk trunk = new Trunk(this);
	private int port;
	private Thread guard;

	private StubServer() {
		reset();
	}

	/**
	 * The one running server. Each Robolectric sandbox loads its own copy of this class; the copy that asks
	 * last takes the fixed ports (80, 443) over and keeps its own ephemeral port across such hand-overs.
	 */
	public static synchronized StubServer get() {
		if (instance == null) {
			instance = new StubServer();
		}
		if (instance.guard == null || !instance.guard.isAlive()) {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if ("stubserver".equals(t.getName())) {
					t.interrupt();
					try {
						t.join(5000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}
			instance.start();
		}
		return instance;
	}

	private void start() {
		List<HttpServer> servers = new ArrayList<>();
		ExecutorService pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stubserver-worker");
			t.setDaemon(true);
			return t;
		});
		InetAddress local = InetAddress.getLoopbackAddress();
		try {
			servers.add(HttpServer.create(new InetSocketAddress(local, port), 0));
			port = servers.get(0).getAddress().getPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		try {
			servers.add(HttpServer.create(new InetSocketAddress(local, 80), 0));
			String ks = System.getProperty("javax.net.ssl.trustStore");
			if (ks != null && new File(ks).isFile()) {
				char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
				KeyStore store = KeyStore.getInstance(new File(ks), pass);
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(store, pass);
				SSLContext ssl = SSLContext.getInstance("TLS");
				ssl.init(kmf.getKeyManagers(), null, null);
				HttpsServer https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
				https.setHttpsConfigurator(new HttpsConfigurator(ssl));
				servers.add(https);
			}
		} catch (Exception e) {
			System.err.println("stubserver: fixed ports not served: " + e);
		}
		CountDownLatch started = new CountDownLatch(1);
		guard = new Thread(() -> { // a daemon, so the servers' own threads are daemons too and the JVM may end
			for (HttpServer s : servers) {
				s.createContext("/", this::handle);
				s.setExecutor(pool);
				s.start();
			}
			started.countDown();
			try {
				new CountDownLatch(1).await();
			} catch (InterruptedException e) {
				for (HttpServer s : servers) {
					s.stop(0);
				}
				pool.shutdownNow();
			}
		}, "stubserver");
		guard.setDaemon(true);
		guard.start();
		try {
			started.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// ---- control API (tests, start) ----

	/** Back to the initial state: no accounts, books, files, logs or requests; no maintenance; version "0". */
	public synchronized void reset() {
		accounts.clear();
		sessions.clear();
		books.clear();
		procs.clear();
		issued.clear();
		syncStatus.clear();
		files.clear();
		redirects.clear();
		fonts.clear();
		coupons.clear();
		couponSessions.clear();
		requests.clear();
		logs.clear();
		delays.clear();
		held.clear();
		notifyAll();
		down = false;
		latest = "0";
		minimum = "0";
		updateUrl = null;
		maintCode = 0;
		maintInfo = "";
		campaignId = null;
		campaignUrl = null;
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + port + "/";
	}

	/** For test.trunk.server. */
	public String trunkUrl() {
		return baseUrl() + "trunkif_cs/";
	}

	/** For test.log.server (the app appends support/receive_log.asp). */
	public String logUrl() {
		return baseUrl();
	}

	/** For test.shop.url. */
	public String shopUrl() {
		return baseUrl() + "reader/index.asp";
	}

	/** For test.buy.url. */
	public String buyUrl() {
		return baseUrl() + "additem.asp?sku=";
	}

	public synchronized Account addAccount(String email, String password) {
		Account a = new Account(email, password);
		accounts.put(email, a);
		return a;
	}

	public synchronized Account account(String email) {
		return accounts.get(email);
	}

	public synchronized Device addDevice(String email, String pcid, String name) {
		Device d = new Device();
		d.pcid = pcid;
		d.name = name;
		accounts.get(email).devices.put(pcid, d);
		return d;
	}

	/** A user folder of the account, as create_folder.asp makes one; returns its folder id. */
	public synchronized int addFolder(String email, String name) {
		Account a = accounts.get(email);
		a.folders.put(a.nextFolder, name);
		return a.nextFolder++;
	}

	/** A book in the catalogue, owned by the account of the e-mail (none if null). */
	public synchronized Book addBook(String email, String bookId, String title) {
		Book b = new Book();
		b.bookId = bookId;
		b.title = title;
		b.ebiFilename = bookId + ".ebix";
		b.owner = email;
		books.add(b);
		return b;
	}

	public synchronized Book book(String bookId) {
		for (Book b : books) {
			if (b.bookId.equals(bookId)) {
				return b;
			}
		}
		return null;
	}

	/**
	 * A catalogue book of the account whose content is a stand-in book file (StandInBooks), served unkeyed
	 * at /books/fileName; the content calls give the key made for the env id the session logged in with.
	 */
	public synchronized Book addStandInBook(String email, String bookId, String title, String fileName, byte[] file) {
		Book b = addBook(email, bookId, title);
		b.ebiFilename = fileName;
		b.url = baseUrl() + "books/" + fileName;
		b.standIn = true;
		files.put("/books/" + fileName, file);
		return b;
	}

	/** A slow network: the answers at this path come only after the given time. */
	public synchronized void delay(String path, long ms) {
		delays.put(path, ms);
	}

	private synchronized Long delay(String path) {
		return delays.get(path);
	}

	/** A stalled network: the answers at this path wait (each once asked) until it is released. */
	public synchronized void hold(String path, boolean on) {
		if (on) {
			held.add(path);
		} else {
			held.remove(path);
			notifyAll();
		}
	}

	private synchronized void awaitRelease(String path) throws InterruptedException {
		while (held.contains(path)) {
			wait();
		}
	}

	/** A catalogue book this device got through an EBDL list in an earlier run (so it may upload it to the account). */
	public synchronized void issue(String envId, String bookId) {
		issued.add(envId + "\t" + bookId);
	}

	/** Content served by GET at this path (any host), with Range support. */
	public synchronized void putFile(String path, byte[] data) {
		files.put(path, data);
	}

	/** GET at this path answers 302 to the location. */
	public synchronized void redirect(String path, String location) {
		redirects.put(path, location);
	}

	public synchronized void setReaderVersion(String latest, String minimum, String updateUrl) {
		this.latest = latest;
		this.minimum = minimum;
		this.updateUrl = updateUrl;
	}

	/** Takes the servers down (connections dropped unanswered) or brings them back. */
	public void setDown(boolean down) {
		this.down = down;
	}

	/** trunk_service_info.asp: code 0 (in service), 2000 or 2001 (maintenance), and the info line. */
	public synchronized void setMaintenance(int code, String info) {
		maintCode = code;
		maintInfo = info;
	}

	/** get_synchronize_status.asp answer for a mode (run, account, device); "OK" when not set. */
	public synchronized void setSyncStatus(String mode, String value) {
		syncStatus.put(mode, value);
	}

	/** Every session answers 1001 (expired) from now on, so the app logs in again. */
	public synchronized void expireSessions() {
		for (Session s : sessions.values()) {
			s.expired = true;
		}
	}

	/** A font for FontDownloadTask: the encoded file at /ebifx/ebifxName, the md5 of the decoded font in the digest. */
	public synchronized void addFont(String name, String ebifxName, byte[] decoded, byte[] encoded) {
		fonts.put(name, hex(digest("MD5", decoded)));
		files.put("/ebifx/" + ebifxName, encoded);
	}

	/** The running bundle campaign (check_bundle_campaign); a null id means none (status 1005). */
	public synchronized void setCampaign(String id, String url) {
		campaignId = id;
		campaignUrl = url;
	}

	/** A coupon of the campaign; status "0" is unused. */
	public synchronized void addCoupon(String id, String price, String status, String validEnd) {
		coupons.add(new String[] { id, price, status, validEnd });
	}

	/** An ebdlid:// link (version 0, plain) to the EBDL list of these catalogue books. */
	public String ebdlLink(String... bookIds) {
		String time = new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date());
		return "ebdlid://STUB00" + time + baseUrl() + "ebdl/list?books=" + String.join(",", bookIds);
	}

	public synchronized List<Req> requests() {
		return new ArrayList<>(requests);
	}

	/** The logs received by receive_log.asp, each its multipart fields (cid, mdate, digest, logver, enclogs). */
	public synchronized List<Map<String, byte[]>> logs() {
		return new ArrayList<>(logs);
	}

	// ---- HTTP ----

	private void handle(HttpExchange x) throws IOException {
		Reply r;
		try {
			String path = x.getRequestURI().getPath();
			byte[] body = x.getRequestBody().readAllBytes();
			String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
			Map<String, String> p = new LinkedHashMap<>();
			form(x.getRequestURI().getRawQuery(), p);
			Map<String, byte[]> parts = new LinkedHashMap<>();
			if (type.startsWith("application/x-www-form-urlencoded")) {
				form(new String(body, StandardCharsets.ISO_8859_1), p);
			} else if (type.startsWith("multipart/form-data")) {
				multipart(body, type.substring(type.indexOf("boundary=") + 9), parts);
				for (Map.Entry<String, byte[]> e : parts.entrySet()) {
					p.put(e.getKey(), new String(e.getValue(), StandardCharsets.UTF_8));
				}
			} else if (type.startsWith("application/json")) {
				Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))")
						.matcher(new String(body, StandardCharsets.UTF_8));
				while (m.find()) {
					p.put(m.group(1), m.group(2) != null ? unescape(m.group(2)) : m.group(3));
				}
			}
			synchronized (this) {
				requests.add(new Req(x.getRequestMethod(), x.getRequestHeaders().getFirst("Host"), path, p, x instanceof HttpsExchange));
				if (down) {
					x.close();
					return;
				}
				r = route(x, path, p, parts);
			}
			Long delay = delay(path);
			if (delay != null) {
				Thread.sleep(delay);
			}
			awaitRelease(path);
		} catch (Exception e) {
			e.printStackTrace();
			r = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		x.getResponseHeaders().set("Content-Type", r.type);
		for (Map.Entry<String, String> h : r.headers.entrySet()) {
			x.getResponseHeaders().add(h.getKey(), h.getValue());
		}
		x.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
		x.getResponseBody().write(r.body);
		x.close();
	}

	private Reply route(HttpExchange x, String path, Map<String, String> p, Map<String, byte[]> parts) throws Exception {
		int t = path.indexOf("/trunkif_cs/");
		if (t >= 0) {
			String s = trunk.answer(path.substring(t + 12).replaceAll("^/+", ""), p);
			return s == null ? notFound() : text(s, StandardCharsets.UTF_8);
		}
		switch (path) {
		case "/trunk_mobile/trunk_service_info.asp":
			return text((maintCode == 0 ? Trunk.ok() : Trunk.status(maintCode, "maintenance")) + maintInfo + "\n",
					StandardCharsets.UTF_8);
		case "/support/receive_log.asp":
			return text(receiveLog(p, parts), StandardCharsets.UTF_8);
		case "/ebifx/dlfont.digest": {
			StringBuilder sb = new StringBuilder("# file,md5\n");
			fonts.forEach((name, md5) -> sb.append(name).append(',').append(md5).append('\n'));
			return text(sb.toString(), StandardCharsets.US_ASCII);
		}
		case "/base/get_base_urls.txt": {
			String json = "{\"ResultSet\":[{\"storeapi\":" + q(baseUrl()) + ",\"shop\":" + q(shopUrl()) + ",\"jump\":"
					+ q(baseUrl() + "campaign/jump.asp") + "}]}";
			String key = hex(digest("MD5", COUPON_KEY.getBytes(StandardCharsets.UTF_8)));
			Cipher rc4 = Cipher.getInstance("RC4");
			rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "RC4"));
			return text(Base64.getEncoder().encodeToString(rc4.doFinal(json.getBytes(StandardCharsets.UTF_8))), SJIS);
		}
		case "/ebi_coupon/check_bundle_campaign.asp":
			return text(campaignId == null ? "{\"status\":{\"statusCode\":\"1005\",\"statusName\":\"no campaign\"}}"
					: "{\"status\":{\"statusCode\":\"0000\",\"statusName\":\"OK\"},\"ResultSet\":{\"id\":" + q(campaignId)
							+ ",\"url\":" + q(campaignUrl) + "}}", SJIS);
		case "/ebi_coupon/coupon_connect.asp": {
			Account a = login(p.get("email"), p.get("passwd"));
			if (a == null || !Trunk.checkOk(p.get("check"))) {
				return text(Trunk.status(1003, "wrong e-mail or password"), SJIS);
			}
			String sid = UUID.randomUUID().toString();
			couponSessions.put(sid, a.email);
			return text(Trunk.ok(sid), SJIS);
		}
		case "/ebi_coupon/get_bundle_coupon.asp": {
			String email = couponSessions.get(p.get("sessionid"));
			if (email == null || !email.equals(p.get("mail_address"))) {
				return text("{\"status\":{\"statusCode\":\"1002\",\"statusName\":\"session invalid\"}}", SJIS);
			}
			StringBuilder sb = new StringBuilder();
			if (campaignId != null && campaignId.equals(p.get("bundle_id"))) {
				for (String[] c : coupons) {
					sb.append(sb.length() == 0 ? "" : ",").append("{\"id\":").append(q(c[0])).append(",\"price\":")
							.append(q(c[1])).append(",\"status\":").append(q(c[2])).append(",\"valid_end_date\":")
							.append(q(c[3])).append('}');
				}
			}
			return text("{\"ResultSet\":[" + sb + "]}", SJIS);
		}
		case "/ebj/api/EbiService.svc/user/login": {
			Account a = p.get("password") == null ? null : login(p.get("email"), sha1(p.get("password").toLowerCase(Locale.US)));
			Reply r = new Reply(200, "application/json; charset=UTF-8", (a == null
					? "{\"Signature\":\"EbiCommon.ErrorResponseMessage\",\"ErrorList\":[{\"Code\":5001,\"Message\":\"Invalid e-mail or password\"}]}"
					: "{\"userId\":" + q(Integer.toString(Math.abs(a.email.hashCode()))) + ",\"email\":" + q(a.email) + "}")
					.getBytes(StandardCharsets.UTF_8));
			if (a != null) {
				r.headers.put("Set-Cookie", "ebisession=" + UUID.randomUUID() + "; Path=/");
			}
			return r;
		}
		case "/ebdl/list":
			return text(ebdlList(p), SJIS);
		}
		if (redirects.containsKey(path)) {
			Reply r = new Reply(302, "text/plain", new byte[0]);
			r.headers.put("Location", redirects.get(path));
			return r;
		}
		byte[] data = files.get(path);
		if (data == null) {
			return notFound();
		}
		Reply r = new Reply(200, "application/octet-stream", data);
		r.headers.put("Accept-Ranges", "bytes");
		String range = x.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
		if (m != null && m.matches()) {
			int from = Integer.parseInt(m.group(1));
			int to = m.group(2).isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(m.group(2)), data.length - 1);
			if (from > to) {
				r = new Reply(416, "text/plain", new byte[0]);
				r.headers.put("Content-Range", "bytes */" + data.length);
				return r;
			}
			r.code = 206;
			r.body = Arrays.copyOfRange(data, from, to + 1);
			r.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
		}
		return r;
	}

	private String receiveLog(Map<String, String> p, Map<String, byte[]> parts) {
		String digest = hex(digest("MD5", hex(digest("MD5", (CHECK_KEY + p.get("cid") + p.get("logver") + p.get("mdate"))
				.getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8)));
		if (!digest.equals(p.get("digest")) || !parts.containsKey("enclogs")) {
			return Trunk.status(1003, "bad log");
		}
		logs.add(parts);
		return Trunk.ok();
	}

	/** EBDL list: triplets title, hex book id (with the key after a padded id when the book has one), URL. */
	private String ebdlList(Map<String, String> p) {
		StringBuilder sb = new StringBuilder();
		String env = p.get("id");
		for (String id : String.valueOf(p.get("books")).split(",")) {
			Book b = book(id);
			if (b == null || env == null || env.isEmpty()) {
				return sb + "Error\n";
			}
			issued.add(env + "\t" + id);
			String hexId = hex(id.getBytes(StandardCharsets.US_ASCII)), key = Trunk.key(b, env);
			sb.append(b.title).append('\n').append(key.isEmpty() ? hexId
					: hex(String.format("%-40s", hexId).getBytes(StandardCharsets.US_ASCII)) + key).append('\n')
					.append(b.url).append('\n');
		}
		return sb.toString();
	}

	Account login(String email, String passHash) {
		Account a = email == null ? null : accounts.get(email);
		return a != null && a.passHash.equals(passHash) ? a : null;
	}

	private static Reply text(String s, Charset cs) {
		return new Reply(200, "text/plain; charset=" + cs.name(), s.getBytes(cs));
	}

	private static Reply notFound() {
		return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.US_ASCII));
	}

	private static void form(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
					i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	private static void multipart(byte[] body, String boundary, Map<String, byte[]> parts) {
		String s = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : s.split(Pattern.quote("--" + boundary))) {
			int h = part.indexOf("\r\n\r\n");
			Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (h >= 0 && m.find() && m.start() < h) {
				String content = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
				parts.put(m.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
			}
		}
	}

	private static String unescape(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				c = s.charAt(++i);
				if (c == 'u') {
					c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
					i += 4;
				} else if (c == 'n') {
					c = '\n';
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	static String q(String s) {
		return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static byte[] digest(String algorithm, byte[] data) {
		try {
			return MessageDigest.getInstance(algorithm).digest(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String hex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	static String sha1(String s) {
		return hex(digest("SHA", s.getBytes(StandardCharsets.UTF_8)));
	}

	static String utc(String pattern, Date d) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}
}
