/*
 * Runnable posted to the UI thread that puts a loaded bitmap into its target ImageView, or shows
 * the placeholder resource when loading returned null. It first asks the ImageLoader whether the
 * view has since been bound to another URL, and if so it leaves the view untouched.
 */
package app.imageloader;

import android.graphics.Bitmap;
import android.util.Log;

import jp.zensatec.ebireader.AppConfig;

//Used to display bitmap in the UI thread
class BitmapDisplayer implements Runnable
{
    final ImageLoader imageLoader;
    
    Bitmap bitmap;
    PhotoToLoad photoToLoad;
    int placeholderRes;
    
    public BitmapDisplayer(final ImageLoader imageLoader,Bitmap b, PhotoToLoad p,int placeholderRes){
        this.imageLoader=imageLoader;
        bitmap=b;
        photoToLoad=p;
        this.placeholderRes=placeholderRes;
        
    }
    @Override
    public void run()
    {
        if(imageLoader.isViewReused(photoToLoad)){
        	if (AppConfig.debugLog)
        		Log.d("ImageLoader","not set to reused view");
        	
            return;
        }
        if(bitmap!=null)
            photoToLoad.imageView.setImageBitmap(bitmap);
        else
            photoToLoad.imageView.setImageResource(placeholderRes);
    }
}
