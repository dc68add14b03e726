/*
 * Holds process-wide settings as mutable static fields and resolves server and shop addresses,
 * each of which can be replaced by a named property from overrides. getOverride yields a value
 * only while overridesEnabled is true and overrides has been loaded. Until then every getter
 * returns its built-in default.
 */
package jp.zensatec.ebireader;

import android.os.Environment;

import java.io.File;
import java.util.Properties;

public class AppConfig {
    public static boolean debugLog = false;
    public static boolean traceEnabled = false;
    public static boolean verboseLog = false;
    public static boolean verboseNet = false;
    public static boolean verboseReader = false;
    public static boolean touchDebugLog = false;
    /**
     * 7776000 seconds is 90 days (7776000 / 86400).
     */
    public static int cacheExpirySeconds = 7776000;
    public static int pageSize = 50;
    public static int maxEntries = 1000;
    /**
     * Poll interval in ms while BookViewActivity, PrefsMainActivity and UploadLoader wait for the
     * download service.
     */
    public static long WAIT_INTERVAL = 50;
    public static boolean overridesEnabled = false;
    /**
     * Computed once when the class loads, from the external storage path at that moment.
     */
    public static String appDirectory = (Environment.getExternalStorageDirectory() + File.separator + "example.vendor");
    public static String testDirectory = (Environment.getExternalStorageDirectory() + File.separator + "example.vendor.test");
    public static String dataDirectory = null;
    public static int errorCount = 0;
    public static Properties overrides;

    public static String getTrunkServerUrl() {
        String override = getOverride("test.trunk.server");
        return override == null ? "https://api.vendor.example/trunkif_cs/" : override;
    }

    public static String getOverride(String str) {
        // Returns null when overrides are disabled, not loaded or missing the key, so null always
        // means "use the default".
        return (!overridesEnabled || overrides == null) ? null : overrides.getProperty(str);
    }

    public static String getShopUrl() {
        String override = getOverride("test.shop.url");
        return override == null ? "http://www.vendor.example/reader/index.asp" : override;
    }

    public static String getBuyUrl() {
        String override = getOverride("test.buy.url");
        return override == null ? "http://www.vendor.example/additem.asp?sku=" : override;
    }

    public static String getLogServerUrl() {
        String override = getOverride("test.log.server");
        return override == null ? "https://www.vendor.example/" : override;
    }

    public static String getOauth2Url() {
        String override = getOverride("test.oauth2.url");
        // With no override this returns DefaultFlags.oauth2Url, which is null as declared, so
        // callers must handle a null address.
        return override == null ? DefaultFlags.oauth2Url : override;
    }
}
