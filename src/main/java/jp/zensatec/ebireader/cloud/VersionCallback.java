/*
 * Callback that receives the outcome code of a version check.
 */
package jp.zensatec.ebireader.cloud;

public interface VersionCallback {
	public void onFinished(int type);
}
