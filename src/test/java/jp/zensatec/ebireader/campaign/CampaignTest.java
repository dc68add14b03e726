package jp.zensatec.ebireader.campaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import id.brivavel.ebireader.R;
import jp.zensatec.ebireader.bookshelf.BookshelfActivity;
import jp.zensatec.ebireader.shop.ShopActivity;
import lib.shared.util.crypto.AesCipher;
import stubstart.AppHost;
import stubstart.HostRunner;

/** C1-C3 (campaign, coupons, in-app shop) and X1 (crash capture). */
@RunWith(HostRunner.class)
public class CampaignTest {
	static final String MAIL = "reader@example.com";
	AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
	}

	/** C1: the host opens the campaign screen; base URLs, then the running campaign's page; Skip with the box ticked. */
	@Test
	public void campaignPageThenSkip() throws Exception {
		campaign();
		assertEquals(host.server.baseUrl() + "campaign/page.html", shadowOf((WebView) host.current().findViewById(R.id.campaignWebView)).getLastLoadedUrl());
		assertEquals(AppHost.ENV_ID, host.server.requests().get(1).params.get("envid"));
		assertTrue(host.texts().contains("A coupon campaign is running."));
		CampaignActivity screen = (CampaignActivity) host.current();
		((CheckBox) host.dialog().findViewById(R.id.skip)).setChecked(true);
		host.press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(host.stack.isEmpty());
		assertTrue(CampaignUtil.getSkipCouponTime(screen) > 0);
	}

	/** C1 error path: no campaign running gives the code's notice, and OK leaves. */
	@Test
	public void noCampaign() throws Exception {
		host.install();
		host.open(new Intent(host.app, CampaignActivity.class), 3);
		assertTrue(host.until(() -> host.texts().contains(host.app.getString(R.string.campaign_dlg_no_campaign))));
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.until(() -> host.stack.isEmpty()));
	}

	/** C2: login, then the coupons with their total and earliest expiry; copy a code; open the store. */
	@Test
	public void couponsAfterLogin() throws Exception {
		campaign();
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

	/** C2 rules: an empty mail or password is refused before any request; a wrong password is refused by the server. */
	@Test
	public void loginRefused() throws Exception {
		campaign();
		host.press(DialogInterface.BUTTON_POSITIVE);
		int before = host.server.requests().size();
		login("", "x");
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
	 * C3: the store from the bookshelf's menu opens in the in-app shop, which signs in with the stored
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
		host.press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(client.override("http://delivery.bookstore.example/contents/ebix/a.ebix"));
		client.override(host.server.ebdlLink("JPN-Z-0001"));
		assertTrue(host.until(() -> host.current() instanceof BookshelfActivity && last("/ebdl/list") != null));
		assertEquals(AppHost.ENV_ID, last("/ebdl/list").get("id"));
	}

	/** X1: an uncaught exception on a screen leaves log.txt, encrypted under the app's log key, for the next start to send. */
	@Test
	public void crashOnAScreenIsLogged() throws Exception {
		campaign();
		Thread main = Thread.currentThread();
		main.getUncaughtExceptionHandler().uncaughtException(main, new IllegalStateException("coupon view broke"));
		assertEquals(1, host.crashes.size());
		byte[] log = java.nio.file.Files.readAllBytes(host.app.getFileStreamPath("log.txt").toPath());
		String text = new String(AesCipher.decrypt(log, "LOG_KEY_PLACEHOLDER"), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("Version: 1.0.0.99") && text.contains("coupon view broke"));
	}

	/** The campaign screen as the host opens it, with a campaign running and two coupons for the account. */
	void campaign() throws Exception {
		host.install();
		host.server.addAccount(MAIL, "Secret1");
		host.server.setCampaign("CP1", host.server.baseUrl() + "campaign/page.html");
		host.server.addCoupon("C-1", "500", "0", "2031/03/31");
		host.server.addCoupon("C-2", "300", "0", "2030/12/31");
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
		java.util.Map<String, String> found = null;
		for (stubserver.StubServer.Req r : host.server.requests()) {
			if (r.path.equals(path)) {
				found = r.params;
			}
		}
		return found;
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
