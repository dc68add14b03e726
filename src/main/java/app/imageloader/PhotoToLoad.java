/*
 * Pairs a requested URL with its target ImageView. isViewReused compares this URL with the view's
 * latest request.
 */
package app.imageloader;

import android.widget.ImageView;

class PhotoToLoad
{
    public String url;
    public ImageView imageView;
    final ImageLoader imageLoader;
    
    public PhotoToLoad(final ImageLoader imageLoader,String u, ImageView i){
        this.imageLoader=imageLoader;
    	url=u; 
        imageView=i;
    }
}
