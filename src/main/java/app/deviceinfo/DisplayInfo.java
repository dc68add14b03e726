/*
 * Reads the default display's pixel size and its physical dpi through the WindowManager, then
 * combines the two into a physical size in millimetres. getScreenSizeMm calls both other methods,
 * divides pixels by dots per inch and multiplies by 25.4 mm per inch. Each method logs its values
 * under the DeviceInfo tag when isInDebug is true.
 */
package app.deviceinfo;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

public class DisplayInfo {
	 // 取得螢幕大小
	  /** @return 依序為width,height */
	  public static int[] getScreenSize(Context context,boolean isInDebug){
		  WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		  Display d = wm.getDefaultDisplay(); 
		  int width  = d.getWidth();
		  int height = d.getHeight();
		  if(isInDebug) Log.d("DeviceInfo","width="+width+",height="+height);
		  
		  return new int[]{width,height}; 
	  }
	
	  /** @retrun 依序為xdpi,ydpi */
	  public static float[] getScreenDpi(Context context,boolean isInDebug){
		  DisplayMetrics dm = new DisplayMetrics(); 
		  WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		  Display d = wm.getDefaultDisplay(); 
		  d.getMetrics(dm); 
		  if (isInDebug) Log.d("DeviceInfo","xdpi="+dm.xdpi+",ydpi="+dm.ydpi);
		  
		  return new float[]{dm.xdpi,dm.ydpi};
		  
	  }
	
	  /**
	   * @return 轉換螢幕解析度為毫米,依序為xmm,ymm
	   */
	  public static float[] getScreenSizeMm(Context context,boolean isInDebug){
		  int[] sizes=getScreenSize(context,isInDebug);
		  float[] dpi=getScreenDpi(context,isInDebug);
		  // Example: 1080 px at 480 dpi gives 2.25 inches, times 25.4 is 57.15 mm. The division
		  // runs in double before narrowing to float.
		  float xmm=(float) ((double)sizes[0]/dpi[0]*25.4);
		  float ymm=(float) ((double)sizes[1]/dpi[1]*25.4);
		  
		  if(isInDebug) Log.d("DeviceInfo","xmm="+xmm+",ymm="+ymm);
		  return new float[]{xmm,ymm};
	  }
}
