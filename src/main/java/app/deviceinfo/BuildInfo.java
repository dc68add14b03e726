/*
 * Static accessors for android.os.Build fields. describe joins manufacturer, product, model, CPU
 * ABI and brand into one newline-separated string with bracketed values.
 */
package app.deviceinfo;

public class BuildInfo {
	
	public static String getManufacturer(){
		return android.os.Build.MANUFACTURER;
    }
	
	public static String getProduct(){
		return android.os.Build.PRODUCT;
	}
	
	public static String getBrand(){
		return android.os.Build.BRAND;
	}
	
	public static String getModel(){
		return android.os.Build.MODEL;
	}
	
	public static String getDeviceId(){
		return android.os.Build.DEVICE;
	}
	
	public static String getCpuAbi(){
		return android.os.Build.CPU_ABI;
	}
	
	public static String describe(){
		// The placeholder order must match the argument order below, where ARCH takes getCpuAbi.
		final String raw="MANUFACTURER:[%s]\nPRODUCT:[%s]\nMODEL:[%s]\nARCH:[%s]\nBRAND:[%s]";
		return String.format(raw, getManufacturer(),getProduct(),getModel(),getCpuAbi(),getBrand());
	}
}
