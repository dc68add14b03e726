/*
 * Mutable holder that pairs a loaded value with an optional exception and an extras Bundle. The
 * one-argument constructor leaves error null.
 */
package app.deviceinfo;

import android.os.Bundle;

/** 閉包,沒有特別意義<br/>
 * 只是提供從 {@link AsyncDataLoader} 轉換資料狀態
 * 
 * */
public class LoadResult {
	public Object value;
	public Exception error;
	public Bundle extras;
	
	public LoadResult(Object value){
		this(value,null);
	}
	
	public LoadResult(Object value,Exception error){
		this.value=value;
		this.error=error;
	}
}
