/*
 * Collects identifiers for this device. The constructor reads the telephony device id and the
 * Wi-Fi MAC once and keeps them. Extra telephony values and the Android id are read only when
 * debug logging is on, and only toString shows them. getWifiMac prefers the MAC saved in app
 * preferences, falls back to the live connection info, and lets a config override replace the
 * result; waitForWifiMac wraps it and switches Wi-Fi on when needed to obtain an address.
 */
package jp.zensatec.ebireader.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.prefs.AppPreferences;

public class DeviceIdentifier
{
	private String deviceId = null;
	/**
	 * These four fields and androidId stay null unless AppConfig.debugLog was on during
	 * construction.
	 */
	private String networkOperator = null;
	private String line1Number = null;
	private String subscriberId = null;
	private String simSerial = null;
	private String wifiMac = null;
	private String androidId = null;
	
	public DeviceIdentifier(Context context)
	{
		readDeviceInfo(context);
	}
	
	/**
	 * Returns a MAC as soon as getWifiMac yields one, and null after failed retries or any
	 * exception. With Wi-Fi off, it turns Wi-Fi on, scans and retries up to five times about ten
	 * seconds apart, then switches Wi-Fi off again. With Wi-Fi already on, it waits once and
	 * retries once. It can block the calling thread for about fifty seconds, so callers should
	 * keep it off the main thread.
	 */
	public static String waitForWifiMac(Context context)
	{
	    if(AppConfig.debugLog)
	        Log.d("UniqueID", "pingWifi");

		// The monitor is local and is never notified, so each wait just pauses for up to ten
		// seconds.
		Object mutex = new Object();
		
		String presentMac = null;
		try
		{
			WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			presentMac = getWifiMac(context);
			if (presentMac != null)
				return presentMac;
			
			// Records whether Wi-Fi started off, so that the finally block turns it back off even
			// when an attempt throws.
			boolean needRestore = !wm.isWifiEnabled();
			if (needRestore)
			{
				final int maxTry = 5;
				try
				{
				for (int i = 0; i < maxTry; i++)
				{
                    if(AppConfig.debugLog)
                        Log.d("UniqueID", "Enabling Wifi: " + i);
					wm.setWifiEnabled(true);
					wm.startScan();
					synchronized(mutex)
					{
						mutex.wait(10000);
					}
					presentMac = getWifiMac(context);
					if (presentMac != null)
						break;
				}
				}
				finally
				{
					wm.setWifiEnabled(false);
				}
				return presentMac;
			}
			else
			{
				synchronized(mutex)
				{
					mutex.wait(10000);
				}
				presentMac = getWifiMac(context);
				if (presentMac != null)
					return presentMac;
			}
		}
		catch (Exception e)
		{
		    // Restores the interrupt flag that wait cleared, so callers still see the
		    // interruption; the method then returns null.
		    if (e instanceof InterruptedException)
		        Thread.currentThread().interrupt();
		    if(AppConfig.debugLog)
		        e.printStackTrace();
		}
		return null;
	}

	public static String getSavedWifiAddress(Context context)
	{
		return AppPreferences.getAppPreferences(context).getString("wifi_mac", null);
	}

	/**
	 * Uses the key's ASCII bytes as the RC4 key and decodes the plaintext with the platform
	 * default charset. Cipher and encoding failures propagate to the caller.
	 */
	public static String decryptRc4(byte[] encrypted, String keyText) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		SecretKeySpec key = new SecretKeySpec(keyText.getBytes("ASCII"), "RC4");
		Cipher rc4 = Cipher.getInstance("RC4");
		rc4.init(Cipher.DECRYPT_MODE, key);
		byte[] plainBuffer = rc4.doFinal(encrypted);
		String plainText = new String(plainBuffer);
		return plainText;
	}

	private static final String HEX_STRING = "0123456789abcdefABCDEF";
	private static final boolean isHexDigit(char ch)
	{
		return HEX_STRING.indexOf(ch) >= 0;
	}
	/**
	 * Accepts only non-empty strings made entirely of 0-9, a-f or A-F; null or empty gives false,
	 * so "0aF" is true and "0x1" is false.
	 */
	public static final boolean isHexString(String input)
	{
		if (input == null || input.length() < 1)
			return false;
		for (int i = 0; i < input.length(); i++)
		{
			if (!isHexDigit(input.charAt(i)))
				return false;
		}
		return true;
	}

	/**
	 * Reads the current connection's MAC only when no "wifi_mac" preference is stored or the
	 * stored one is all zeros. The "test.dummy.wifi" override then replaces either value, and the
	 * text "null" means no address. The final zero check means the zero placeholder is never
	 * returned. An exception keeps whatever value had been read so far.
	 */
	public static String getWifiMac(Context context)
	{
		String mac = null;
		try
		{
		    SharedPreferences prefs = AppPreferences.getAppPreferences(context); 
		    mac = prefs.getString("wifi_mac", null);
		    
			if (mac == null || "00:00:00:00:00:00".equalsIgnoreCase(mac) || "00-00-00-00-00-00".equalsIgnoreCase(mac))
			{
				WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			    WifiInfo info = wm.getConnectionInfo();
			    mac = info.getMacAddress();
			}
			
			String dummyAddress = AppConfig.getOverride("test.dummy.wifi");
			if (dummyAddress != null)
			{
			    mac = dummyAddress; 
				if ("null".equals(mac))
					mac = null;
			}
		}
		catch (Exception e)
		{
		    if(AppConfig.debugLog)
		        e.printStackTrace();
		}
		if(AppConfig.debugLog)
		    Log.d("UniqueID", "wifi mac=" + mac);

		if("00:00:00:00:00:00".equalsIgnoreCase(mac) || "00-00-00-00-00-00".equalsIgnoreCase(mac))
		{
		    if(AppConfig.debugLog)
		        Log.d("UniqueID", "null mac address detected");
		    mac = null;
		}
		
		return mac;
	}
	
	/**
	 * All reads share one try, so an exception from telephony skips the Wi-Fi and Android id reads
	 * and leaves those fields null; errors are only logged.
	 */
	private void readDeviceInfo(Context context)
	{
	    // DEVICE ID
		try
		{
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null)
			{
				deviceId = tm.getDeviceId();
				
				// A "test.dummy.deviceId" override wins over the telephony value, and the text
				// "null" clears it.
				String dummyDeviceId = AppConfig.getOverride("test.dummy.deviceId");
				if (dummyDeviceId != null)
				{
				    if(AppConfig.debugLog)
				        Log.d("UniqueID", "dummy.deviceId=" + dummyDeviceId);
					deviceId = "null".equals(dummyDeviceId) ? null : dummyDeviceId;
				}
				// For the checked brand, an id longer than 14 characters is cut to its first 14,
				// so a 15-character id loses its last character. This runs after the override, so
				// overridden ids are cut too.
				if ("kddi".equalsIgnoreCase(Build.BRAND) && deviceId != null && deviceId.length() > 14 ) {
					deviceId = deviceId.substring(0, 14);
				}
				
			    if(AppConfig.debugLog)
			    {
    				networkOperator = tm.getNetworkOperator();
    				line1Number = tm.getLine1Number();
    				subscriberId = tm.getSubscriberId();
    				simSerial = tm.getSimSerialNumber();				    
			    }
			}
			wifiMac = DeviceIdentifier.getWifiMac(context);
		    if(AppConfig.debugLog)
		        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		
		catch (Exception ex)
		{
		    if(AppConfig.debugLog)
		        Log.e("UniqueID", "ERROR on getInfo: " + ex.getMessage());
		}
	}
	
	public String getDeviceId()
	{
		return deviceId;
	}
	
	public String getWifiMac()
	{
		return wifiMac;
	}
	
	/**
	 * Builds a multi-line dump with "(null)" for missing fields; Build.SERIAL is read at call time
	 * rather than stored.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("DeviceId(IMEI):[").append(deviceId != null ? deviceId : "(null)").append("]\n")
		.append("NetworkOperator:[").append(networkOperator != null ? networkOperator: "(null)").append("]\n")
		.append("Line1Number:[").append(line1Number != null ? line1Number : "(null)").append("]\n")
		.append("Subscriber:[").append(subscriberId != null ? subscriberId : "(null)").append("]\n")
		.append("SimSerial:[").append(simSerial != null ? simSerial : "(null)").append("]\n")
		.append("SERIAL:[").append(Build.SERIAL).append("]\n\n")
		.append("WifiMacAddress:[").append(wifiMac != null ? wifiMac : "(null)").append("]\n\n")
		.append("AndroidId:[").append(androidId != null ? androidId : "(null)").append("]\n");
		return sb.toString();
	}
}
