/*
 * Pool task that loads one image for a PhotoToLoad and, if the view still wants that URL, posts a
 * BitmapDisplayer to the UI thread through the view's Activity.
 */
package app.imageloader;

import android.app.Activity;
import android.graphics.Bitmap;

class PhotoLoader implements Runnable { 
    PhotoToLoad photoToLoad;
    final ImageLoader imageLoader;
    int placeholderRes;
    
    PhotoLoader(final ImageLoader imageLoader,PhotoToLoad photoToLoad,int placeholderRes){
        this.imageLoader=imageLoader;
        this.photoToLoad=photoToLoad;
        this.placeholderRes=placeholderRes;
    }
    
    @Override
    public void run() {
        if(!imageLoader.isViewReused(photoToLoad)){
            Bitmap bmp=imageLoader.loadBitmap(photoToLoad.url);
            // The result, possibly null, is cached first. Reuse is then checked again because the
            // view may have been rebound during the download.
            imageLoader.memoryCache.put(photoToLoad.url, bmp);
             
            if(imageLoader.isViewReused(photoToLoad))
                return;
             
            BitmapDisplayer bmpDisplayer=new BitmapDisplayer(imageLoader,bmp, photoToLoad,placeholderRes);
            // The view's context is cast to Activity to reach runOnUiThread.
            Activity a=(Activity)photoToLoad.imageView.getContext();
            // update UI 
            a.runOnUiThread(bmpDisplayer);
        }
    }
}
