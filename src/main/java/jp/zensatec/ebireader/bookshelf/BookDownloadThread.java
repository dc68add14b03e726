/*
 * Runs off the UI thread to turn a shelf download link into a queued download, and reports each
 * outcome to the activity through its two handlers. The link is decoded into a URL first. An HTTP
 * error status goes to refreshHandler. An "action:" URL is passed on to folderHandler as what 2.
 * Any other URL is added to the download list, and folderHandler receives what 0 or what 1.
 */
package jp.zensatec.ebireader.bookshelf;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.BookRegistry;
import jp.zensatec.ebireader.download.EbdlDownloader;

import org.apache.http.client.HttpResponseException;

class BookDownloadThread extends Thread {
    
    final private Uri uri;
    
    final BookshelfActivity activity;
    
    BookDownloadThread(BookshelfActivity the, Uri uri) {
        super();
        activity = the;
        this.uri = uri;
    }
    
    @Override
    public void run() {
        String url = null;
        try {
            url = EbdlDownloader.decodeEbdlUri(uri);
        } catch (HttpResponseException he) {
            activity.refreshHandler.sendMessage(activity.refreshHandler.
                    obtainMessage(he.getStatusCode(), he.getMessage()));
        } catch (IOException e) {
            if (AppConfig.debugLog) e.printStackTrace();
        }
        // url is also still null after the HttpResponseException branch, so an HTTP error sends
        // both the refresh message and what 1.
        if (url == null) {
            activity.folderHandler.sendEmptyMessage(1);
        } else if (url.startsWith("action:")) {
            activity.folderHandler.sendMessage(activity.folderHandler.
                    obtainMessage(2, url));
        } else {
            // ダウンロードを開始
            try {
                String ownerId = BookRegistry.getEnvId(activity);
                int nb = EbdlDownloader.insertDownloadList(activity, ownerId, url);
                if (AppConfig.debugLog) Log.d("BookshelfActivity", "Download="+nb);
                // nb is the number of entries added; zero counts as failure, the same as an
                // IOException.
                if (nb > 0) {
                    activity.folderHandler.sendEmptyMessage(0);
                } else {
                    activity.folderHandler.sendEmptyMessage(1);
                }
            } catch (HttpResponseException he) {
                // Here the message text also carries the status code, for example "Not Found
                // (404)".
                activity.refreshHandler.sendMessage(activity.refreshHandler.
                        obtainMessage(he.getStatusCode(), String.format("%s (%d)", he.getMessage(), he.getStatusCode())));
            } catch (IOException e) {
                if (AppConfig.debugLog) e.printStackTrace();
                activity.folderHandler.sendEmptyMessage(1);
            }
        }
    }
}
