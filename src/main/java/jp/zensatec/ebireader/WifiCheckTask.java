/*
 * First start-up step: makes sure a Wi-Fi MAC address is stored, then saves device info.
 * doInBackground waits for the address only when none is saved or the test override requests it,
 * and returns 2000 if none comes back. onPostExecute sends 0 to InitStepHandler on success and
 * otherwise shows an error dialog. Its listeners retry the step with 1 or end it with 9999, or
 * with 0 when overrides are enabled.
 */
package jp.zensatec.ebireader;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.util.Log;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.net.DeviceIdentifier;
import jp.zensatec.ebireader.prefs.AppPreferences;

/**
 * WiFiチェックタスク
 * 
 */
class WifiCheckTask extends ReaderTask {

    public WifiCheckTask(ebiReaderActivity activity) {
        super(activity);
    }

    /**
     * 呼び出し元へコントロールを戻す。
     */
    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        // The 2000 code never reaches the handler; it only selects the dialog path.
        if (result == 0) {
            activity.handler.sendEmptyMessage(0);
        } else { // failed
            AlertDialog.Builder b = new AlertDialog.Builder(activity);

            b.setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.error).setMessage(
                            R.string.unable_to_get_environment)
                    .setPositiveButton(R.string.retry,
                            new WifiDialogRetryListener(this))
                    .setNegativeButton(R.string.abort,
                            new WifiDialogAbortListener(this)).setOnCancelListener(
                            new WifiDialogCancelListener(this));
            b.show();
        }
    }

    /**
     * Wifiアドレスを取得する。
     * 
     * <p>
     * Wifiアドレスを永続的に保持するために、アドレスを取得した履歴が無ければ 取得に行く。アドレス履歴を持っていても
     * "test.always.check.wifi=1"が設定されている場合は常に取得に行く。
     * </p>
     */
    @Override
    protected Integer doInBackground(final Void... arg0) {

        if (DeviceIdentifier.getSavedWifiAddress(activity) == null
                || "1".equals(AppConfig.getOverride("test.always.check.wifi"))) {

            String adr = DeviceIdentifier.waitForWifiMac(activity);
            // WiFiアドレスが取得できない場合
            if (adr == null) {
                if (AppConfig.debugLog)
                    Log.d(TAG, "Unable to get Wifi address");
                return 2000;
            }

            final SharedPreferences.Editor editor = AppPreferences
                    .getAppPreferences(activity).edit();

            editor.putString("wifi_mac", adr);
            // commit writes synchronously, and here it runs on the background thread rather than
            // the UI thread.
            editor.commit();
        }

        // Reached on both the freshly fetched and the already saved path, so device info is saved
        // on every successful run.
        BookRegistry.saveDeviceInfo(activity);

        if (AppConfig.debugLog)
            Log.d(TAG, "GOT WiFi address");
        return 0;
    }

}
