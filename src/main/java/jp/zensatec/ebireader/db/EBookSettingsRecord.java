package jp.zensatec.ebireader.db;

/**
 * Plain holder filled by EBookSettingsDao.getSettings.
 */
public class EBookSettingsRecord {
	public String account;
	public String secret;
	public int secretLength;
}
