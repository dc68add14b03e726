package jp.zensatec.ebireader.campaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import id.brivavel.ebireader.R;
import jp.zensatec.ebireader.bookshelf.BookshelfActivity;
import jp.zensatec.ebireader.shop.ShopActivity;
import lib.shared.util.crypto.AesCipher;
import stubserver.StubServer;
import stubstart.AppHost;
import stubstart.HostRunner;

/** The campaign, coupons and the in-app shop; crash capture, thumbnails and the loaders' base. */
@RunWith(HostRunner.class)
public class CampaignTest {
	static final String MAIL = "reader@example.com";
	AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
	}

	/** The host opens the campaign screen; base URLs, then the running campaign's page; Skip with the box ticked. */
	@Test
	public void campaignPageThenSkip() throws Exception {
		campaign("0");
		assertEquals(host.server.baseUrl() + "campaign/page.html", shadowOf((WebView) host.current().findViewById(R.id.campaignWebView)).getLastLoadedUrl());
		assertEquals(AppHost.ENV_ID, host.server.requests().get(1).params.get("envid"));
		assertTrue(host.texts().contains("A coupon campaign is running."));
		CampaignActivity screen = (CampaignActivity) host.current();
		((CheckBox) host.dialog().findViewById(R.id.skip)).setChecked(true);
		host.press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(host.stack.isEmpty());
		assertTrue(CampaignUtil.getSkipCouponTime(screen) > 0);
	}

	/** Error path: no campaign running gives the code's notice, and OK leaves. */
	@Test
	public void noCampaign() throws Exception {
		host.install();
		host.open(new Intent(host.app, CampaignActivity.class), 3);
		assertTrue(host.until(() -> host.texts().contains(host.app.getString(R.string.campaign_dlg_no_campaign))));
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.until(() -> host.stack.isEmpty()));
	}

	/** Login, then the coupons with their total and earliest expiry; copy a code; open the store. */
	@Test
	public void couponsAfterLogin() throws Exception {
		campaign("0");
		host.press(DialogInterface.BUTTON_POSITIVE);
		login(MAIL, "Secret1");
		assertTrue(host.until(() -> host.current() instanceof CouponActivity));
		host.run(200);
		assertEquals(java.util.Arrays.asList("Close", "Total: 800 yen", "C-1", "Copy", "C-2", "Copy"), host.texts().subList(0, 6));
		assertTrue(host.texts().contains(host.app.getString(R.string.campaign_coupon_expiration_date, "2030年12月31日")));
		host.current().getWindow().getDecorView().findViewWithTag("C-2").performClick();
		ClipboardManager clip = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("C-2", clip.getPrimaryClip().getItemAt(0).getText().toString());
		host.current().findViewById(R.id.campaign_button_open_site).performClick();
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(host.server.shopUrl(), host.outside.get(0).getDataString());
	}

	/** Coupons whose end date the server leaves empty are listed all the same, with no expiry line. */
	@Test
	public void couponsWithoutEndDate() throws Exception {
		campaign("0", "", "");
		host.press(DialogInterface.BUTTON_POSITIVE);
		login(MAIL, "Secret1");
		assertTrue(host.until(() -> host.current() instanceof CouponActivity));
		host.run(200);
		assertEquals(java.util.Arrays.asList("Close", "Total: 800 yen", "C-1", "Copy", "C-2", "Copy"), host.texts().subList(0, 6));
	}

	/** Rules: an empty mail or password is refused before any request, also after the device turns; a wrong password is refused by the server. */
	@Test
	public void loginRefused() throws Exception {
		campaign("0");
		host.press(DialogInterface.BUTTON_POSITIVE);
		int before = host.server.requests().size();
		login("", "x");
		host.top().recreate(); // the device turns while the notice shows: the system makes the notice again
		host.step();
		assertTrue(host.texts().contains(host.app.getString(R.string.campaign_dlg_empty_mailaddress)));
		host.press(DialogInterface.BUTTON_POSITIVE);
		login(MAIL, "");
		assertTrue(host.texts().contains(host.app.getString(R.string.campaign_dlg_empty_password)));
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(before, host.server.requests().size());
		login(MAIL, "wrong");
		assertTrue(host.until(() -> host.texts().contains(host.app.getString(R.string.campaign_dlg_not_user_message))));
		assertTrue(host.current() instanceof LoginActivity);
	}

	/**
	 * The store from the bookshelf's menu opens in the in-app shop, which signs in with the stored
	 * account first; pages off the allow-list ask before leaving; an ebdlid link goes to the bookshelf.
	 * Its own sandbox: UrlManager keeps the shop address it read first, here the shop's own.
	 */
	@Test
	@Config(qualifiers = "en-rUS")
	public void shopInTheApp() throws Exception {
		host.install("test.shop.url", null).signedIn(MAIL, "Secret1");
		host.server.addDevice(MAIL, AppHost.ENV_ID, "phone");
		host.launchToShelf(false);
		shadowOf(host.current()).clickMenuItem(R.id.action_shop);
		host.step();
		host.press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(host.until(() -> host.current() instanceof ShopActivity));
		WebView page = host.current().findViewById(R.id.webview);
		assertTrue(host.until(() -> shadowOf(page).getLastLoadedUrl() != null));
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("http://www.vendor.example/reader/index.asp?deviceid=07"));
		assertEquals(MAIL, last("/ebj/api/EbiService.svc/user/login").get("email"));
		assertTrue(android.webkit.CookieManager.getInstance().getCookie("bookstore.example").startsWith("ebisession="));
		ShopClient client = new ShopClient(page);
		assertTrue(client.override("http://elsewhere.example/"));
		assertTrue(host.texts().contains(host.app.getString(R.string.menu_jump_url_msg)));
		host.dialog().onBackPressed();
		host.step();
		assertFalse(client.override("http://delivery.bookstore.example/contents/ebix/a.ebix"));
		client.override(host.server.ebdlLink("JPN-Z-0001"));
		assertTrue(host.until(() -> host.current() instanceof BookshelfActivity && last("/ebdl/list") != null));
		assertEquals(AppHost.ENV_ID, last("/ebdl/list").get("id"));
	}

	/** An uncaught exception on a screen leaves log.txt, encrypted under the app's log key, for the next start to send. */
	@Test
	public void crashOnAScreenIsLogged() throws Exception {
		campaign("0");
		Thread main = Thread.currentThread();
		main.getUncaughtExceptionHandler().uncaughtException(main, new IllegalStateException("coupon view broke"));
		assertEquals(1, host.crashes.size());
		byte[] log = java.nio.file.Files.readAllBytes(host.app.getFileStreamPath("log.txt").toPath());
		String text = new String(AesCipher.decrypt(log, "LOG_KEY_PLACEHOLDER"), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("Version: 1.0.0.99") && text.contains("coupon view broke"));
	}

	/** Rule: coupons all used already are not listed; "use the reader" marks them used, and the campaign then closes at once. */
	@Test
	public void usedCouponsEndTheCampaign() throws Exception {
		campaign("1");
		host.press(DialogInterface.BUTTON_POSITIVE);
		login(MAIL, "Secret1");
		assertTrue(host.until(() -> host.texts().contains(host.app.getString(R.string.campaign_dlg_used_coupon_message))));
		host.press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(host.until(() -> host.stack.isEmpty()));
		int before = host.server.requests().size();
		host.open(new Intent(host.app, CampaignActivity.class), 3);
		assertTrue(host.until(() -> host.stack.isEmpty()));
		assertEquals("/base/get_base_urls.txt", host.server.requests().get(before).path);
		assertEquals(before + 1, host.server.requests().size());
	}

	/**
	 * Errors: a shop login the server refuses is told and the shop closes; a page the web engine
	 * cannot reach is told inline with reload and back.
	 */
	@Test
	@Config(qualifiers = "en-rUS")
	public void shopErrors() throws Exception {
		host.install("test.shop.url", null).signedIn(MAIL, "Secret1");
		host.server.addAccount(MAIL, "Changed2");
		Intent shop = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/reader/index.asp"), host.app, ShopActivity.class);
		host.open(shop, -1);
		assertTrue(host.until(() -> host.texts().contains(host.app.getString(R.string.webview_login_failed))));
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.stack.isEmpty());
		host.server.addAccount(MAIL, "Secret1");
		WebView page = host.open(shop, -1).findViewById(R.id.webview);
		assertTrue(host.until(() -> shop.getDataString().equals(shadowOf(page).getLastLoadedUrl())));
		shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", shop.getDataString());
		String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
		for (int id : new int[] {R.string.webview_error_title, R.string.webview_error_check_connection, R.string.webview_error_reload, R.string.webview_error_back}) {
			assertTrue(html, html.contains(host.app.getString(id)));
		}
	}

	/**
	 * The shelf's spines come through the image loader from the server into its disk cache, and
	 * again from its memory; one the server lacks keeps its placeholder.
	 */
	@Test
	public void remoteThumbnails() throws Exception {
		host.install().signedIn(MAIL, "Secret1");
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(30, 90, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
		host.server.putFile("/img/alpha_s.png", png.toByteArray());
		for (String title : new String[] {"Alpha", "Gamma"}) {
			StubServer.Book b = host.server.addBook(MAIL, "JPN-" + title.charAt(0) + "-0001", title);
			b.image = host.server.baseUrl() + "img/" + title.toLowerCase() + ".png";
			b.spine = b.image.replace(".png", "_s.png");
		}
		shelf();
		ImageView alpha = thumbnail("Alpha"), gamma = thumbnail("Gamma");
		assertTrue(host.until(() -> alpha.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) alpha.getDrawable()).getBitmap().getHeight() == 90 && last("/img/gamma_s.png") != null));
		host.run(300);
		assertEquals(R.drawable.gray_ebooklogo_se_a, shadowOf(gamma.getDrawable()).getCreatedFromResId());
		File[] cached = new File(host.app.getCacheDir(), "remote_thumbnail").listFiles();
		assertEquals(1, cached.length);
		assertTrue(cached[0].delete()); // the system clears the app's cache: the memory still holds the spine
		int asked = host.server.requests().size();
		tap("Refresh");
		host.run(500);
		assertEquals(null, last("/img/alpha_s.png", asked));
	}

	/** The shelf's loaders (AsyncDataLoader) take in, once the shelf is back, a cloud sync that ended while the settings were open. */
	@Test
	public void loadersWhileAway() throws Exception {
		host.install().signedIn(MAIL, "Secret1");
		host.server.addBook(MAIL, "JPN-A-0001", "Alpha");
		shelf();
		host.server.addBook(MAIL, "JPN-C-0003", "Gamma");
		String list = "/trunkif_cs/get_booklist_paging_search.asp";
		host.server.hold(list, true);
		tap("Refresh");
		assertTrue(host.until(() -> last(list) != null));
		shadowOf(host.current()).clickMenuItem(R.id.action_setting);
		host.step();
		host.server.hold(list, false);
		host.run(1000);
		host.back();
		assertTrue(host.until(() -> host.texts().contains("Gamma")));
		assertTrue(host.texts().contains("Alpha"));
	}

	/** The campaign screen as the host opens it, with a campaign running and two coupons (of this status) for the account. */
	void campaign(String couponStatus) throws Exception {
		campaign(couponStatus, "2031/03/31", "2030/12/31");
	}

	/** The same, with the coupons' end dates as the server gives them. */
	void campaign(String couponStatus, String end1, String end2) throws Exception {
		host.install();
		host.server.addAccount(MAIL, "Secret1");
		host.server.setCampaign("CP1", host.server.baseUrl() + "campaign/page.html");
		host.server.addCoupon("C-1", "500", couponStatus, end1);
		host.server.addCoupon("C-2", "300", couponStatus, end2);
		host.open(new Intent(host.app, CampaignActivity.class), 3);
		assertTrue(host.until(() -> shadowOf((WebView) host.current().findViewById(R.id.campaignWebView)).getLastLoadedUrl() != null));
	}

	void login(String mail, String password) {
		if (!(host.current() instanceof LoginActivity)) {
			host.current().findViewById(R.id.campaign_button_campaign_login).performClick();
			host.step();
		}
		((EditText) host.current().findViewById(R.id.campaign_edit_login_mail)).setText(mail);
		((EditText) host.current().findViewById(R.id.campaign_edit_login_pass)).setText(password);
		host.current().findViewById(R.id.campaign_button_login_login).performClick();
		host.step();
	}

	java.util.Map<String, String> last(String path) {
		return last(path, 0);
	}

	/** The parameters of the last request at this path, of those from the index on; null if none. */
	java.util.Map<String, String> last(String path, int from) {
		java.util.Map<String, String> found = null;
		for (StubServer.Req r : host.server.requests().subList(from, host.server.requests().size())) {
			if (r.path.equals(path)) {
				found = r.params;
			}
		}
		return found;
	}

	/** The bookshelf from the start: the guidance skipped, the Library folder chosen and synced with the cloud. */
	void shelf() {
		host.server.addDevice(MAIL, AppHost.ENV_ID, "phone");
		host.launchToShelf(false);
		tap("Skip");
		DrawerLayout drawer = host.current().findViewById(R.id.drawer_layout);
		drawer.openDrawer(Gravity.START, false);
		ListView folders = drawer.findViewById(R.id.navigation_drawer).findViewById(R.id.list);
		assertTrue(host.until(() -> {
			folders.setSelection(folders.getCount() - 1);
			return find(drawer, "Library") != null;
		}));
		tap("Library");
		drawer.closeDrawer(Gravity.START, false);
		tap("Refresh");
		assertTrue(host.until(() -> host.texts().contains("Alpha")));
	}

	/** The person taps the text: a row of a list, or the view it is in. */
	void tap(String text) {
		host.later(600);
		View v = find(host.dialog() != null ? host.dialog().getWindow().getDecorView() : host.current().getWindow().getDecorView(), text);
		while (!(v.getParent() instanceof AdapterView) && !v.isClickable()) {
			v = (View) v.getParent();
		}
		if (v.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			int at = list.getPositionForView(v);
			list.performItemClick(v, at, list.getItemIdAtPosition(at));
		} else {
			v.performClick();
		}
		host.step();
	}

	static View find(View v, String text) {
		View found = v.isShown() && v instanceof TextView && text.equals(((TextView) v).getText().toString()) ? v : null;
		for (int i = 0; found == null && v.isShown() && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			found = find(((ViewGroup) v).getChildAt(i), text);
		}
		return found;
	}

	/** The thumbnail of the book row showing this title. */
	ImageView thumbnail(String title) {
		View row = find(host.current().getWindow().getDecorView(), title);
		while (row.findViewById(R.id.thumbnail) == null) {
			row = (View) row.getParent();
		}
		return row.findViewById(R.id.thumbnail);
	}

	/** The shop page's link handling, as the web engine consults it for a link the person taps. */
	class ShopClient {
		final WebView page;

		ShopClient(WebView page) {
			this.page = page;
		}

		boolean override(String url) {
			boolean b = shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
			host.step();
			return b;
		}
	}
}
