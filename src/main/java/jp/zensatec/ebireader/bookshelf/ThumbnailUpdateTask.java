/*
 * Runs on the UI thread and sets the drawable fetched by ThumbnailLoadTask on the image view that
 * task was given.
 */
package jp.zensatec.ebireader.bookshelf;

import android.graphics.drawable.Drawable;

class ThumbnailUpdateTask implements Runnable {
    
    final Drawable drawable;

    final ThumbnailLoadTask loadTask;
    
    ThumbnailUpdateTask(ThumbnailLoadTask the, Drawable dr) {
        loadTask = the;
        drawable = dr;
    }
    
    @Override
    public void run() {
        loadTask.thumbnailView.setImageDrawable(drawable);
    }

}
