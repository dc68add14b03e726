package jp.zensatec.ebireader.db;

/**
 * Plain holder for one shoplist row, built by EBookShopListDao.
 */
public class EBookShopRecord {
	public String shopName;
	public String dealerId;
}
