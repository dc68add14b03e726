/*
 * Loads images into ImageViews by URL through three tiers: a memory cache, a disk cache, and an
 * HTTP GET whose body is saved to disk and then decoded with downsampling. displayImage records
 * the URL each view wants and shows a memory hit at once. On a miss it shows the placeholder and
 * queues a PhotoLoader on a five-thread pool. Pool workers and the UI-thread displayer both call
 * isViewReused, so a recycled view does not receive an image for a URL it no longer wants.
 */
package app.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import jp.zensatec.ebireader.AppConfig;
import lib.shared.util.http.HttpMethod;
import lib.shared.util.http.HttpRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
	
	MemoryCache memoryCache=new MemoryCache();
	private DiskCache diskCache;
	/**
	 * Holds the latest URL requested for each view. Weak keys let discarded views drop out, and
	 * the synchronized wrapper lets pool threads read while the UI thread writes.
	 */
	private Map viewUrls = Collections.synchronizedMap(new WeakHashMap());
	
	private ExecutorService executor; 
	
	public ImageLoader(Context context){
	     diskCache=new DiskCache(context);
	     executor=Executors.newFixedThreadPool(5);
	}
	
	/**
	 * Returns null when the file is missing or cannot be read.
	 */
	private Bitmap decodeFile(File f){
        Bitmap b = null;
        try {
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the image dimensions, without allocating pixels, so a
            // sample size can be chosen before the real decode.
            o.inJustDecodeBounds = true;
            
            FileInputStream stream1=new FileInputStream(f);
            try {
                BitmapFactory.decodeStream(stream1,null,o);
            } finally {
                stream1.close();
            }
            
            //Find the correct scale value. It should be the power of 2.
            final int REQUIRED_SIZE=70;
            // Halves both sides while each half stays at least 70. Example for 400x300: 200x150
            // gives scale 2, then 100x75 gives scale 4, then 50 is below 70 and the loop stops, so
            // the scale is 4.
            int width_tmp=o.outWidth, height_tmp=o.outHeight;
            int scale=1;
            while(true){
                if(width_tmp/2<REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE)
                    break;
                width_tmp/=2;
                height_tmp/=2;
                scale*=2;
            }

            //decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize=scale;
            FileInputStream stream2=new FileInputStream(f);
            try {
                b=BitmapFactory.decodeStream(stream2, null, o2);
            } finally {
                stream2.close();
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {}
        
        return b;
	}
	
	/**
	 * Tries the disk file first, so a decodable cached file skips the network. Returns null when
	 * the download or its decode fails.
	 */
	Bitmap loadBitmap(String url){
		// check cache
		File f=diskCache.fileForKey(url);
		
		// from disk cache
        Bitmap b = decodeFile(f);
        if(b!=null)
            return b;

        //from remote
        try {
            Bitmap bitmap=null;
            HttpRequest http=new HttpRequest(url,HttpMethod.GET,null,AppConfig.debugLog);
            InputStream is=http.openStream();
            try {
                OutputStream os = new FileOutputStream(f);
                try {
                    copyStream(is, os);
                } finally {
                    os.close();
                }
            } catch (Throwable t) {
                // A partly written file would later be decoded as a truncated image.
                f.delete();
                throw t;
            } finally {
                is.close();
            }
            // Decoding the saved file applies the same downsampling as a disk cache hit.
            bitmap = decodeFile(f);
            return bitmap;
        } catch (Throwable ex){
        	if (AppConfig.debugLog) ex.printStackTrace();
           // On OutOfMemoryError the memory cache is emptied to release bitmaps before null is
           // returned.
           if(ex instanceof OutOfMemoryError)
               memoryCache.clear();
           
           return null;
        }
	}
	
	/**
	 * Copies in 1 KB chunks until read returns -1. Any read or write failure is rethrown
	 * unchecked, which lets loadBitmap's catch delete the partly written file.
	 */
	private static void copyStream(InputStream is, OutputStream os){
        final int buffer_size=1024;
        try
        {
            byte[] bytes=new byte[buffer_size];
            for(;;)
		    {
		      int count=is.read(bytes, 0, buffer_size);
		      if(count==-1)
		          break;
		      os.write(bytes, 0, count);
		    }
        }
        catch(Exception ex){
            throw new RuntimeException(ex);
        }
	}
	
	private void queuePhoto(String url,ImageView imageView,int defaultIconId){
		PhotoToLoad p=new PhotoToLoad(this,url, imageView);
		executor.submit(new PhotoLoader(this,p,defaultIconId));
	}
	
	//clear files and cache
	public void clearCache(){
		memoryCache.clear();
		diskCache.clear();
	}
	
	public void displayImage(String url,ImageView imageView,int defaultIconId){
		if ((AppConfig.debugLog)) Log.d("ImageLoader","DisplayImage: "+url);
		  
		// Recording the URL first makes it the view's current request, so older queued loads for
		// the same view are not shown.
		viewUrls.put(imageView, url);
		// from memory
		Bitmap bitmap=memoryCache.get(url);
		
		// if found in memory
		if(bitmap!=null)
		    imageView.setImageBitmap(bitmap);
		else
		{
			imageView.setImageResource(defaultIconId);
			//if still not found, loading from file or remote host  
			queuePhoto(url, imageView,defaultIconId);
		}
	}
	
	/**
	 * True when the view has no recorded URL or now wants a different one.
	 */
	boolean isViewReused(PhotoToLoad photoToLoad) {
        String tag = (String)viewUrls.get(photoToLoad.imageView);
        return (tag == null || !tag.equals(photoToLoad.url));
    }
}
