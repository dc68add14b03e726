package jp.zensatec.ebireader.dialog;

/**
 * Boolean Callback i/f.
 *
 */
public interface BooleanCallback {

	/**
	 * 結果を通知する.
	 */
	public void onResult(boolean result);
}
