/*
 * Application object that reads the package version name at startup and derives a number from it
 * through Support; ebiReaderActivity uses that number to set the error count and debug mode.
 */
package jp.zensatec.ebireader;

import android.app.Application;

import jp.zensatec.ebireader.net.Support;

public class ebiReaderApp extends Application {
	private byte[] buffer = null;
    private String versionName = null;
    private int versionCode = 0;

    public boolean debugEnabled = false;
    public int mode = 0;
    public int level = 1;
    /**
     * Copies the value of mode (0) when the object is created, so later changes to mode do not
     * affect it.
     */
    private int initialMode = mode;
    private boolean ready = false;

    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    @Override
	public void onCreate() {
		super.onCreate();
        versionName = Support.getPackageVersion(this);
        // Before onCreate runs, the getters return null and 0.
        versionCode = Support.getExtensionNumber(versionName);
	}
}
