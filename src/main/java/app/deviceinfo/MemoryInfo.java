/*
 * Builds a two-line memory report. The first line gives Java heap free, total and max from
 * Runtime, and the second gives native heap free, allocated and total from Debug, all in kilobytes
 * by integer division.
 */
package app.deviceinfo;

import android.os.Debug;

public class MemoryInfo
{
  private static Runtime runtime=Runtime.getRuntime();

  public static String getMemoryInfo(){
	  String info="Java: FreeMem="+Long.toString(runtime.freeMemory()/1024)+"kb, TotalMem="+Long.toString(runtime.totalMemory()/1024)+"kb, MaxMem="+Long.toString(runtime.maxMemory()/1024)+"kb";
	  info+="\nNative: FreeSize="+Long.toString(Debug.getNativeHeapFreeSize()/1024)+"kb"+", AllocatedSize="+Long.toString(Debug.getNativeHeapAllocatedSize()/1024)+"kb"+", HeapSize="+Long.toString(Debug.getNativeHeapSize()/1024)+"kb";
	  
	return info;
  }
}
