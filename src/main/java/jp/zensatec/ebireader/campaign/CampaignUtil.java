/*
 * Static helpers for the campaign screens: converting dp to pixels, checking connectivity, RC4
 * encryption and decryption with a key derived from a fixed string, and reading and writing
 * campaign state in the default SharedPreferences. The preference helpers pair up by key: one
 * method writes CAMPAIGN_USED_COUPON, CAMPAIGN_SKIP_COUPON or CAMPAIGN_LOGIN_EMAIL and another
 * reads it back. Every write uses commit(), so the value is stored before the call returns.
 */
package jp.zensatec.ebireader.campaign;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import lib.shared.util.crypto.CryptoUtils;
import jp.zensatec.ebireader.AppConfig;

public class CampaignUtil {
	/**
	 * dpをPixelに変換します。
	 * @param context
	 * @param dp 変換するdp
	 * @return 変換したpixel
	 */
	public static int dpToPx(Context context, int dp) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// The cast truncates toward zero; for example, 3 dp at density 1.5 gives 4.5 and returns
		// 4.
		return (int) (dp * displayMetrics.density);
	}

	/**
	 * Nothing in this class clears the flag once it is set; isCouponUsed reads it back.
	 */
	public static void markCouponUsed(Activity activity) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("CAMPAIGN_USED_COUPON", true);
		editor.commit();
	}
	
	/**
	 * The caller supplies the time. getSkipCouponTime returns it, or 0 after resetSkipCouponTime.
	 */
	public static void saveSkipCouponTime(Activity activity, long current){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong("CAMPAIGN_SKIP_COUPON", current);
		editor.commit();
	}
	
	public static void saveLoginEmail(Activity activity, String email){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("CAMPAIGN_LOGIN_EMAIL", email);
		editor.commit();
	}

	/**
	 * return network status.
	 */
    public static boolean isNetworkConnected(Context context) {
    	boolean result = false;
    	
    	ConnectivityManager connectivityMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo network = connectivityMgr.getActiveNetworkInfo();
    	// getActiveNetworkInfo returns null when no network is active, and that case reports
    	// false.
    	if (network != null) {
    		result = network.isConnected();
    	}
    	return result;
    }

	public static byte[] encryptRc4(byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{
		// The key is the result of CryptoUtils.hash with "MD5" on a fixed string, taken as bytes,
		// so encryptRc4 and decryptRc4 derive the same key.
		String key = CryptoUtils.hash("COUPON_KEY_PLACEHOLDER", "MD5");
		
		//cipherをつくる
		SecretKeySpec rc4key = new SecretKeySpec(key.getBytes(), "RC4");
		// A new cipher per call restarts the RC4 keystream from the start. That is what lets
		// decryptRc4 reverse the output of a single encryptRc4 call.
		Cipher cipher = Cipher.getInstance("RC4");
		cipher.init(Cipher.ENCRYPT_MODE, rc4key);
		
		//暗号化データを書き込む
		return cipher.doFinal(data);
	}
	
	/**
	 * Same key derivation as encryptRc4; the output is turned into a String with the platform
	 * default charset.
	 */
	public static String decryptRc4(byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{
		String key = CryptoUtils.hash("COUPON_KEY_PLACEHOLDER", "MD5");
		
		//cipherをつくる
		SecretKeySpec rc4key = new SecretKeySpec(key.getBytes(), "RC4");
		Cipher cipher = Cipher.getInstance("RC4");
		cipher.init(Cipher.DECRYPT_MODE, rc4key);
		
		//復号したデータを返す
		return new String(cipher.doFinal(data));		
	}

	public static boolean isCouponUsed(Activity activity){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		return pref.getBoolean("CAMPAIGN_USED_COUPON", false);
	}
	
	public static long getSkipCouponTime(Activity activity){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		return pref.getLong("CAMPAIGN_SKIP_COUPON", 0);
	}

	public static void resetSkipCouponTime(Activity activity){
		if(AppConfig.debugLog)Log.d("CampaignUtil", "resetSkipCouponTime");
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove("CAMPAIGN_SKIP_COUPON");
		editor.commit();
	}
	
	public static String getLoginEmail(Activity activity){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		// Returns null when no email has been saved.
		return pref.getString("CAMPAIGN_LOGIN_EMAIL", null);
	}
}
