/*
 * Decides which URLs the app may load itself and offers to open the rest in an external browser. A
 * single instance is built when the class loads. Its allowed prefix filter combines the fixed list
 * with the shop host under both schemes. Its restricted filter combines the fixed list with the
 * forbidden paths on the shop host. showBlockedUrlDialog checks a URL against both filters, and
 * when the URL is not allowed it shows a confirmation whose OK button hands the URL to
 * ExternalLinkListener.
 */
package jp.zensatec.ebireader.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import id.brivavel.ebireader.R;

import java.net.MalformedURLException;
import java.net.URL;

import jp.zensatec.ebireader.AppConfig;

public final class UrlManager
{
	// 許可の無いSERVERへのURLロードを禁止
	private static final String allowedUrls[] = {
		"about:blank",
		"http://www.library.catalog.example/",
		"http://www.catalog.example/",
		"https://delivery.bookstore.example/",
		"http://cache.bookstore.example/contents/ebix/",
		"http://delivery.bookstore.example/contents/ebix/",
		"http://cache.bookstore.example/contents/ebipre/",
		"http://delivery.bookstore.example/contents/ebipre/",
		"http://legacy.bookstore.example/",
		"https://fep.sps-system.com/",
		"https://fes.rakuten-bank.co.jp/",
		"https://logingw.sso.biglobe.ne.jp/",
		"https://contents.nifty.com/member/service/g-way/ebj/paysystem/nifty",
		"https://sso.nifty.com/",
		"https://www.so-net.ne.jp/zensatec/",
		"https://www.webmoney.ne.jp/cgibin/cinu",
		"https://www.webmoney.ne.jp/prepaidSettle/spd.jsp",
		"https://www.webmoney.ne.jp/walletSettle/spd.jsp",
		"http://payon.svc.ocn.ne.jp/ocnebooks/",
		"https://appli-sup.svc.ocn.ne.jp/payon/",
		"https://login.ocn.ne.jp/s2007/sp/",
		"https://connect.auone.jp/net/id/hny_rt_net/",
		"https://connect.auone.jp/net/vwc/cca_lg_eu_nets/login",
		"https://i.mydocomo.com/oid/auth",
		"https://cfg.smt.docomo.ne.jp/auth/",
		"https://cfg.smt.docomo.ne.jp/authx/",
		"https://i.mydocomo.com/oid/lg/login",
		"https://payment1.smt.docomo.ne.jp/",
		"https://id.my.softbank.jp/",
		"https://spp3.mb.softbank.jp/purchase/purchase/request",
		"https://auth.login.yahoo.co.jp/yconnect/v1/authorization",
		"https://login.yahoo.co.jp/config/login_verify2",
	};
	
	/**
	 * Restricted prefixes win over allowed ones: a URL matching one of these goes to the
	 * external-browser prompt even when an allowed prefix also matches.
	 */
	private static final String brUrls[] = {
		"https://delivery.bookstore.example/br",
	};
	/**
	 * The constructor joins each path to the shop host under http and https, which adds six
	 * restricted entries when the host parses.
	 */
	private static final String forbiddenPaths[] = {
		"/ebj/tachiyomi/download_br.asp",
		"/ebj/user/br_authenticate.asp",
		"/ebj/tachiyomi/additem.asp",
	};

	/**
	 * Read from AppConfig once, when the singleton is built; values AppConfig returns later do not
	 * reach these fields.
	 */
	private String shopUrl = AppConfig.getShopUrl();
	private String buyUrl = AppConfig.getBuyUrl();
	private String logServerUrl = AppConfig.getLogServerUrl();
	private String trunkServerUrl = AppConfig.getTrunkServerUrl();

	private UrlFilter allowedFilter = new UrlFilter(allowedUrls);
	private UrlFilter restrictedFilter = new UrlFilter(brUrls);
	
	/**
	 * Declared after the static arrays, so they are already set when the constructor copies them
	 * into the filters. Placed above them, the filters would receive null arrays.
	 */
	private static final UrlManager instance = new UrlManager();
	
	/**
	 * Field initialisers have already run, so shopUrl is set and both filters hold the fixed
	 * lists. If the shop URL cannot be parsed, the host stays null and neither filter is extended.
	 */
	private UrlManager()
	{
		String baseHost = null;
		try
		{
			URL u1 = new URL(shopUrl);
			baseHost = u1.getHost();
		}
		catch (MalformedURLException e)
		{
		    if(AppConfig.debugLog)
		        e.printStackTrace();
		}
		if (baseHost != null)
		{
			this.allowedFilter.addUrl("http://" + baseHost + "/");
			this.allowedFilter.addUrl("https://" + baseHost + "/");
            if(AppConfig.debugLog)
                Log.d("UrlManager", "Allowing base URL: " + baseHost);
		}
		if (baseHost != null)
		{
			for (String f : forbiddenPaths)
			{
				this.restrictedFilter.addUrl("http://" + baseHost + f);
				this.restrictedFilter.addUrl("https://" + baseHost + f);
                if(AppConfig.debugLog)
                    Log.d("UrlManager", "Forbidding URL: " + baseHost + f);
			}
		}
	}
	
	public static UrlManager getInstance()
	{
		return instance;
	}
	
	public AlertDialog confirmExternalLink(Activity activity, String url)
	{
		return confirmExternalLink(activity, url, true);
	}
	
	/**
	 * Returns null without showing anything for a null URL; otherwise shows the dialog at once and
	 * returns it. Cancel only dismisses, and OK opens the URL through ExternalLinkListener.
	 */
	public AlertDialog confirmExternalLink(Activity activity, String url, boolean showCancel)
	{
		if (url == null)
			return null;
		AlertDialog dlg = null;
		if(AppConfig.debugLog)
		    Log.d("UrlManager", "Opening with external browser : " + url);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.jump_url_title)
			.setIcon(R.drawable.ic_action_info)
			.setMessage(R.string.menu_jump_url_msg);
		builder.setPositiveButton(R.string.ok, new ExternalLinkListener(this, url, activity));
		if (showCancel)
			builder.setNegativeButton(R.string.cancel, null);
		dlg = builder.show();
		// Button text sizes are set after show(), because the dialog's buttons exist only once it
		// has been created.
		dlg.getButton(DialogInterface.BUTTON_NEUTRAL).setTextSize(13);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(13);
		return dlg;
	}
	
	/**
	 * Returns null when the URL is allowed (an allowed prefix and no restricted one); otherwise
	 * offers to open it in the external browser and returns that dialog.
	 */
	public AlertDialog showBlockedUrlDialog(Activity activity, String url, boolean showCancel)
	{
		// A forbidden path on the shop host matches both the allowed host prefix and the
		// restricted filter, so it gets the dialog. A null URL matches neither and falls through
		// to confirmExternalLink, which returns null.
		if (allowedFilter.matches(url) && !restrictedFilter.matches(url))
			return null;
		return confirmExternalLink(activity, url, showCancel);
	}
	
	public String getShopUrl()
	{
		return shopUrl;
	}
	
	public String getLoginUrl()
	{
		return "http://service.bookstore.example/ebj/api/EbiService.svc/user/login";
	}
	
	public String getDomain()
	{
		return "bookstore.example";
	}
}
