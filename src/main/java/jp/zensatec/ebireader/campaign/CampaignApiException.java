package jp.zensatec.ebireader.campaign;

/**
 * キャンペーンAPIが業務エラーを返した場合に送出される
 */
public class CampaignApiException extends Exception {

}
