/*
 * Keeps the last LoadResult from a background load and hands it to the loader framework.
 * loadInBackground runs the subclass's loadData off the UI thread, and deliverResult passes the
 * result to deliverData, which stores it and forwards it only while the loader is started.
 * onStartLoading redelivers any stored result and forces a new load when content has changed or
 * nothing is stored. onReset cancels the current load and drops the stored result.
 */
package app.deviceinfo;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.util.Log;

import jp.zensatec.ebireader.AppConfig;

/**
 * 抽象化非同步資料載入
 * */
public abstract class AsyncDataLoader extends AsyncTaskLoader{
	   
	  private LoadResult data;

	  public AsyncDataLoader(Context ctx){
	    super(ctx);
	  }
	  
	  abstract public LoadResult loadData();
	  
	  public void deliverData(LoadResult result){
		  // After a reset a non-null result is thrown away, but a null result falls through and
		  // clears the stored data.
		  if (isReset()){
		      if (AppConfig.debugLog) Log.d("TaskLoader","Warn: An async query came in reset!");
		      if (result != null){
		    	  return;
		      }
		    }
		    
		    LoadResult oldData = data;
		    data = result;
		    
		    if (isStarted()){
		    	if (AppConfig.debugLog) Log.d("TaskLoader","delivering results to the LoaderManager");
		    	
		      super.deliverResult(result);
		    }
	  }
	  
	  @Override
	  public void deliverResult(Object data) {	
		  deliverData((LoadResult)data);
	  }
	  
	  @Override
	  public Object loadInBackground(){
		  return loadData();
	  }

	  @Override
	  protected void onReset(){
	    if (AppConfig.debugLog) Log.i("TaskLoader","onReset");
	    onStopLoading();

	    if (data != null){
	       data = null;
	    }

	  }

	  @Override
	  protected void onStartLoading() {
	    if (AppConfig.debugLog) Log.i("TaskLoader","onStartLoading");

	    // 如果前次的資料已經存在
	    if (data != null){
	    	if (AppConfig.debugLog) Log.d("TaskLoader","delivering previously loaded data");
	    	
	      deliverData(data);
	    }

	    // takeContentChanged also clears the pending-change flag, so each change triggers one
	    // forced load.
	    if (takeContentChanged()){
	      // calls onLoadInBackground()
	      if (AppConfig.debugLog) Log.d("TaskLoader","A content change has been detected... so force load");
	      // 如果上層資料改變，在載入一遍資料
	      forceLoad();
	    }else if (data == null){
	      if (AppConfig.debugLog) Log.d("TaskLoader","current data is null... so force load!");
	      forceLoad();
	    }
	  }

	  /** Must be called from the UI thread */
	  @Override
	  protected void onStopLoading(){
		  if (AppConfig.debugLog) Log.d("TaskLoader","onStopLoading");
	    
	    // Attempt to cancel the current load task if possible.
	    cancelLoad();

	  }

}
