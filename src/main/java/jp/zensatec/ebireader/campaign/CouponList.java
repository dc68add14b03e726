/*
 * Holds coupons in insertion order, each as a map of Strings under the keys id, price, status and
 * end_date. The getters take that insertion index, and an index outside 0 to getCount()-1 throws
 * from ArrayList.get. Being Serializable lets the list travel as an Intent extra.
 */
package jp.zensatec.ebireader.campaign;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class CouponList implements Serializable {
	private ArrayList coupons = new ArrayList();
	
	public int getCount(){
		return coupons.size();
	}
	public String getId(int num){
		HashMap map = (HashMap) coupons.get(num);
		return (String) map.get("id");
	}

	public void add(String id, String price, String status, String endDate){
		HashMap item = new HashMap();
		item.put("id", id);
		item.put("price", price);
		item.put("status", status);
		item.put("end_date", endDate);
		coupons.add(item);
	}

	public String getPrice(int num){
		HashMap map = (HashMap) coupons.get(num);
		return (String) map.get("price");
	}
	
	public String getStatus(int num){
		HashMap map = (HashMap) coupons.get(num);
		return (String) map.get("status");
	}
	
	public String getEndDate(int num){
		HashMap map = (HashMap) coupons.get(num);
		return (String) map.get("end_date");
	}
}
