/*
 * Deletes, on a background thread, each entry directly inside the remote_thumbnail folder under
 * the app's cache directory.
 */
package jp.zensatec.ebireader.prefs;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

import jp.zensatec.ebireader.AppConfig;

public class ClearThumbnailCacheTask extends AsyncTask<Void, Void, Void> {
    Context context;
    
    public ClearThumbnailCacheTask(Context context) {
        super();
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        File cacheDir = new File(context.getCacheDir(), "remote_thumbnail");
        // listFiles also returns null when the path is not a directory or cannot be read, and the
        // task then ends without deleting anything.
        File[] files = cacheDir.listFiles();
        // キャッシュディレクトリがまだ無い場合
        if (files == null) {
            return null;
        }
        for (File file : files) {
            try {
                // A false return from delete is ignored; the catch only covers thrown exceptions
                // such as a security refusal, and one failure does not stop the loop.
                file.delete();
            }
            catch (Exception e) {
                if (AppConfig.debugLog) e.printStackTrace();
            }
        }
        return null;
    }
}
