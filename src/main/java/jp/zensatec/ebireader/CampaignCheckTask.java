/*
 * Background start-up step that decides whether the content campaign screen should be shown.
 * doInBackground runs a chain of checks and returns one of the CHECK_CAMPAIGN codes: coupon use,
 * connectivity, the base URL list, campaign status, and a skip window since the last cancel.
 * onPostExecute then either starts CampaignActivity with request code 3 or sends 0 so
 * InitStepHandler moves to its next step. A CampaignApiException ends in NONE and any other
 * exception ends in ERROR.
 */
package jp.zensatec.ebireader;

import android.content.Intent;
import android.util.Log;

import jp.zensatec.ebireader.campaign.CampaignActivity;
import jp.zensatec.ebireader.campaign.CampaignApiException;
import jp.zensatec.ebireader.campaign.CampaignInfo;
import jp.zensatec.ebireader.campaign.CampaignUtil;
import jp.zensatec.ebireader.download.TrunkHttpClient;

/**
 * CAMPAIGN: コンテンツキャンペーンの確認。
 * 
 */
class CampaignCheckTask extends ReaderTask {

    public CampaignCheckTask(ebiReaderActivity activity) {
        super(activity);
    }

    /**
     * 呼び出し元へコントロールを戻す。
     */
    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        // Only EXISTED (1) opens the campaign screen; ERROR, COUPON_USED, NETWORK and NONE all let
        // start-up continue with message 0.
        if (result == 1) { // コンテンツキャンペーン実施中
            // kick campaign activity
            Intent intent = new Intent(activity, CampaignActivity.class);
            activity.startActivityForResult(intent, 3);
        } else {
            // continue
            activity.handler.sendEmptyMessage(0);
        }
    }

    /**
     * キャンペーンの有無をチェックする。
     */
    private static final int CHECK_CAMPAIGN_ERROR = 0; // ERROR

    private static final int CHECK_CAMPAIGN_EXISTED = 1; // キャンペーンが進行中

    private static final int CHECK_CAMPAIGN_COUPON_USED = 2; // クーポンを使用済み

    private static final int CHECK_CAMPAIGN_NETWORK = 3; // ネットワークエラー

    private static final int CHECK_CAMPAIGN_NONE = 4; // キャンペーン無し

    @Override
    protected Integer doInBackground(Void... params) {

        try {
            CampaignInfo info = new CampaignInfo();

            // Both identifiers are read before any early return, so an exception from either
            // lookup lands in the generic catch and yields ERROR.
            final String envId = BookRegistry.getEnvId(activity);
            final String affCode = BookRegistry.buildAffiliateCode(activity);

            // クーポンを利用済みか?
            final boolean usedCoupon = CampaignUtil.isCouponUsed(activity);
            if (AppConfig.debugLog)
                Log.d(TAG, "couponUsed=" + usedCoupon);
            // Each early return maps to a code other than EXISTED, so onPostExecute continues
            // start-up without showing the screen.
            if (usedCoupon) {
                return CHECK_CAMPAIGN_COUPON_USED;
            }

            // ネットワーク接続されているか。
            final boolean isConnected = TrunkHttpClient
                    .isNetworkConnected(activity);
            if (AppConfig.debugLog)
                Log.d(TAG, "isConnected=" + isConnected);
            if (!isConnected) {
                return CHECK_CAMPAIGN_NETWORK;
            }

            // キャンペーンのベースURLを取得する。
            final String baseUrlListUrl = (AppConfig.debugLog) ? "http://web-dev01.reader.example/base/get_base_urls.txt"
                    : "http://delivery.reader.example/base/get_base_urls.txt"; // PRODUCTION

            // A null response means no base URL list was obtained; it is treated as no campaign
            // rather than as an error.
            String baseUrlResponse = CampaignActivity.requestBaseUrlList(
                    activity, baseUrlListUrl, affCode, "0");

            // OK?
            if (baseUrlResponse == null) {
                return CHECK_CAMPAIGN_NONE;
            }

            // ベースUR一覧を回して
            CampaignActivity.parseBaseUrlResponse(baseUrlResponse, info,
                    affCode);

            // キャンペーンの確認
            String response = CampaignActivity.requestCampaignStatus(activity,
                    info.getId(), envId, affCode);

            // OK?
            if (response == null) {
                return CHECK_CAMPAIGN_NONE;
            }

            // キャンペーンの結果をパース
            String[] successDate = CampaignActivity.parseCampaignResponse(
                    response);

            // successDate holds two entries, and if either is null the task reports ERROR before
            // the application flag below is set.
            if (AppConfig.debugLog)
                Log.d(TAG, "campaign: " + successDate[0] + " " + successDate[1]);

            // クーポンを取得可能か
            if (successDate[0] == null || successDate[1] == null) {
                return CHECK_CAMPAIGN_ERROR;
            }

            // 次回起動を有効にする
            if (AppConfig.debugLog)
                Log.d(TAG, "set isCampaignAvailable");
            ((ebiReaderApp) activity.getApplication()).debugEnabled = true;

            {
                // The window is measured in seconds against the current time. For example, a
                // cancel 3 days ago gives 259200, which is below the 604800 default, so NONE is
                // returned. The application flag set just above stays true even on that path.
                final long skip = CampaignUtil.getSkipCouponTime(activity);
                final long now = System.currentTimeMillis() / 1000;
                if (AppConfig.debugLog)
                    Log.d(TAG, "skipLaunch=" + (now - skip));

                long skipTime = 604800L; // 1週間
                // DEBUG
                if (AppConfig.overridesEnabled) { // TEST
                    try {
                        String sk = AppConfig.getOverride("test.campaign.skip");
                        if (sk != null) {
                            // The override is parsed as an int; a non-numeric value throws
                            // NumberFormatException, is caught below, and the one-week default is
                            // kept.
                            skipTime = Integer.parseInt(sk);
                        }
                        Log.d(TAG, "campaign skip time=" + skipTime);
                    } catch (Exception ex) {
                        if (AppConfig.debugLog)
                            Log.d(TAG, "test skip time", ex);
                    }
                }
                if (now - skip < skipTime) { // 前回キャンセルから一定期間が経過していない
                    return CHECK_CAMPAIGN_NONE; // 処理終了
                }
            }

            return CHECK_CAMPAIGN_EXISTED;
        } catch (CampaignApiException ex) {
            if (AppConfig.debugLog)
                Log.d(TAG, "no campaign");
            // CampaignApiException is treated as no campaign; any other exception falls through to
            // the final ERROR return.
            return CHECK_CAMPAIGN_NONE;
        } catch (Exception ex) {
            if (AppConfig.debugLog)
                Log.e(TAG, "error on check campaign", ex);
        }
        return CHECK_CAMPAIGN_ERROR;
    }
}
