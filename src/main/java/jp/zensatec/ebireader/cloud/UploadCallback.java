package jp.zensatec.ebireader.cloud;

/**
 * Callbacks reporting an upload's start, its result, and its end (also when no upload runs).
 */
public interface UploadCallback {
	void onUploadStart();
	void onUploadResult(boolean success);
	void onUploadEnd();
}
