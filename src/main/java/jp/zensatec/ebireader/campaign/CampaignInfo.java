package jp.zensatec.ebireader.campaign;

import java.io.Serializable;

/**
 * キャンペーン情報格納クラス
 *
 */
public class CampaignInfo implements Serializable {
	private String id = null;
	private String email = null;
	private String url = null;
	/**
	 * キャンペーンID
	 * @return キャンペーンID
	 */
	public String getId(){
		return this.id;
	}
	/**
	 * キャンペーン情報をポピュレートする。
	 * @param id キャンペーンID
	 * @param email メールアドレス
	 * @param baseUrl ベースURL
	 * @param affCode アフィリエイトコード
	 */
	public void populate(String id, String email, String baseUrl, String affCode){
		this.id = id;
		this.email = email;
		this.url = baseUrl + "?jump=6000&deviceid=07&affil=" + affCode;
	}
	/**
	 * メールアドレス
	 * @return メールアドレス
	 */
	public String getEmail(){
		return this.email;
	}
	/**
	 * URL
	 * @return URL
	 */
	public String getUrl(){
		return url;
	}
}
