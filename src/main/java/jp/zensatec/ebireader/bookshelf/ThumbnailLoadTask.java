/*
 * Fetches a remote thumbnail on BookInfoDialog's background thread and hands the decoded image to
 * the UI thread through ThumbnailUpdateTask. The stream is closed after decoding, whether decoding
 * worked or not.
 */
package jp.zensatec.ebireader.bookshelf;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

import jp.zensatec.ebireader.AppConfig;

class ThumbnailLoadTask implements Runnable {
    
    final BookInfoDialog dialog;
    
    final String url;
    
    final ImageView thumbnailView;
    
    ThumbnailLoadTask(BookInfoDialog the, String thumb, ImageView thumbnailView) {
        dialog = the;
        url = thumb;
        this.thumbnailView = thumbnailView;
    }
    
    @Override
    public void run() {
        try {
            // A network error, or content that is not an InputStream, goes to the outer catch and
            // leaves the view unchanged.
            InputStream in = (InputStream) new URL(url).getContent();
            Drawable thumb;
            try {
                thumb = Drawable.createFromStream(in, "src");
            } finally {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
            if (thumb != null) {
                if (AppConfig.debugLog) Log.d("BookshelfInfoDialog", "icon="
                        + thumb.getMinimumHeight() + ","
                        + thumb.getMinimumWidth());
                // Handed over through the activity's UI thread, because views may only be changed
                // there.
                dialog.getActivity()
                        .runOnUiThread(new ThumbnailUpdateTask(this, thumb));
            }
        } catch (Exception e) {
            if (AppConfig.debugLog) e.printStackTrace();
        }
    }
}
