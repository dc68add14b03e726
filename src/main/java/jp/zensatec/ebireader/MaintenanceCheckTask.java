/*
 * Start-up step that asks the trunk server for its service status and decides whether to continue
 * or show a maintenance notice. doInBackground yields 0 when offline or when the request succeeds,
 * and yields 2000 or 2001 only for a DownloadException carrying one of those codes. onPostExecute
 * sends 0 to InitStepHandler for 0; otherwise it shows an info dialog whose callback also sends 0.
 */
package jp.zensatec.ebireader;

import android.util.Log;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.dialog.AlertDialogs;
import jp.zensatec.ebireader.download.DownloadException;
import jp.zensatec.ebireader.download.TrunkHttpClient;

/**
 * メンテナンス状態をチェックする。
 * 
 */
class MaintenanceCheckTask extends ReaderTask {

    public MaintenanceCheckTask(ebiReaderActivity activity) {
        super(activity);
    }

    /**
     * 呼び出し元へコントロールを戻す。
     */
    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        if (result == 0) {
            activity.handler.sendEmptyMessage(0);
        } else {
            AlertDialogs.showInfoDialog(activity,
                    R.string.trunkroom_in_maintainance,
                    new MaintenanceRetryCallback(this));
        }

    }

    @Override
    protected Integer doInBackground(Void... arg0) {

        // The status text is only logged. The result depends solely on which exception, if any, is
        // thrown, and any other exception also leaves 0.
        int status = 0;
        try {
            // check active before connect
            if (!TrunkHttpClient.isNetworkConnected(activity)) { // ネットワークはつながっていない
                if (AppConfig.debugLog)
                    Log.d(TAG, "NO NETWORK skip check");
                return 0; // OK
            }

            // トランクのステイタスをチェック
            final TrunkHttpClient httpClient = new TrunkHttpClient(activity,
                    AppConfig.verboseNet);
            String statusXml = httpClient.getTrunkServiceInfo();
            if (AppConfig.debugLog)
                Log.d(TAG, "checkMaintainance: status=" + statusXml);

        } catch (Exception ex) {
            if (AppConfig.debugLog)
                Log.e(TAG, "error check maintainance", ex);
            if (ex instanceof DownloadException) {
                if (((DownloadException) ex).errorCode == 2000
                        || ((DownloadException) ex).errorCode == 2001) {
                    status = ((DownloadException) ex).errorCode;
                }
            }
        }
        return status;
    }

}
