/*
 * Stores image files in a remote_thumbnail folder under the app cache directory, naming each file
 * by the decimal hashCode of its key.
 */
package app.imageloader;

import android.content.Context;

import java.io.File;

public class DiskCache {
	//cache 目錄
	private File cacheDir;

	public DiskCache(Context context){
		cacheDir = new File(context.getCacheDir(),"remote_thumbnail");
		if(!cacheDir.exists()){
			cacheDir.mkdirs();
		}
	}
	
	//產生key用
	public File fileForKey(String key){
		// Keys with equal hash codes map to the same file.
		String filename=String.valueOf(key.hashCode());
		File f = new File(cacheDir, filename);
        return f;
	}
	
	public void clear(){
		File[] files=cacheDir.listFiles();
		if(files==null) return;
		for(File f:files)
			f.delete();
	}
}
