package jp.zensatec.ebireader.cloud;

/**
 * Callbacks reporting an upload's completion, its success, or its cancellation.
 */
public interface UploadCallback {
	void onUploadDone();
	void onUploadResult(boolean success);
	void onUploadCancelled();
}
