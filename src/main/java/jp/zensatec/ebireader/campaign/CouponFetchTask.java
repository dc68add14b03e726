/*
 * Fetches the user's coupons in the background after login, then reacts on the main thread. The
 * fetch keeps a DownloadException in apiError, and any failure yields null. The handler then acts
 * on the result: it finishes activity2 with result 2 on an API or parsing error, or shows the
 * no-coupon dialog for a null or empty list. If every coupon has a nonzero status it shows the
 * used-coupon dialog; otherwise it starts CouponActivity. In all cases the LoginActivity progress
 * dialog is dismissed.
 */
package jp.zensatec.ebireader.campaign;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.download.CampaignHttpClient;
import jp.zensatec.ebireader.download.DownloadException;

import org.json.JSONArray;
import org.json.JSONObject;

class CouponFetchTask extends AsyncTask<String, Void, String>{
	final LoginActivity activity;
	private DownloadException apiError;
	private Activity activity2 = null;
	/**
	 * Coupon API通信タスク
	 * @param loginActivity 背景アクティビティ・プログレスダイアログ管理
	 */
	public CouponFetchTask(LoginActivity loginActivity, Activity activity2){
		this.activity = loginActivity;
		this.activity2 = activity2;
	}
	@Override
	protected String doInBackground(String... arg0){
		return requestCoupons(arg0);
	}
	/**
	 * args must hold six strings in the order url, cpn, deviceId, id, uid, aff.
	 */
	protected String requestCoupons(String... args){
		String url = args[0];
		String cpn = args[1];
		String deviceId = args[2];
		String id = args[3];
		String uid = args[4];
		String aff = args[5];
		
		try {
			CampaignHttpClient client = new CampaignHttpClient(activity2, AppConfig.verboseNet);
			String response = client.getBundleCoupon(url, cpn, deviceId, id, uid, aff);
			return response;
		} catch (DownloadException e) {
			if(AppConfig.debugLog)e.printStackTrace();
			this.apiError = e;
		} catch (Exception e) {
			if(AppConfig.debugLog)e.printStackTrace();
		}
		return null;
	}
	protected void handleCouponResponse(String response) {
		try {
			
			//レスポンスを処理
			if(this.apiError != null){//APIエラー
				//閉じる
				this.activity2.setResult(2);
				this.activity2.finish();
				return;
			}
			
			if(response == null){
				//空クーポンエラーダイアログ
				CampaignDialogFragment dlg = new CampaignDialogFragment(9, activity2);
				dlg.show(activity.getFragmentManager(), String.valueOf(9));
			}else{
				if(AppConfig.debugLog)Log.d(activity.tag, "[Coupon API]Response:" + response);
				
				CouponList coupons = new CouponList();
				boolean allUsed = true;
				JSONObject result = new JSONObject(response);
				JSONArray al =result.getJSONArray("ResultSet");
				// getJSONArray throws JSONException if ResultSet is missing, and that is handled
				// by the catch below.
				if(al==null || al.length() == 0){
					//空クーポンエラーダイアログ
					CampaignDialogFragment dlg = new CampaignDialogFragment(9, activity2);
					dlg.show(activity.getFragmentManager(), String.valueOf(9));
				}else{
					for(int i=0; i<al.length(); i++){
						JSONObject val =al.getJSONObject(i);
						String id = val.getString("id");
						String price = val.getString("price");
						String status = val.getString("status");//0:未使用
						String valid_end_date = val.getString("valid_end_date");
						coupons.add(id, price, status, valid_end_date);
						// A status that is not an integer throws, which closes with result 2. For
						// example, statuses "1" and "0" leave allUsed false and open
						// CouponActivity.
						if(Integer.parseInt(status) == 0)allUsed = false;
					}
					if(allUsed){
						//１枚以上、全クーポンが使用済み：使用済みの場合のエラーダイアログ
						CampaignDialogFragment dlg = new CampaignDialogFragment(0, this.activity2, activity.urlInfo.getEmail());
						dlg.show(this.activity2.getFragmentManager(), String.valueOf(0));
					}else{//クーポン未使用の場合は、確認画面表示
						Intent coupon = new Intent(activity, CouponActivity.class);
						coupon.putExtra("CouponInfo", coupons);
						coupon.putExtra("UrlInfo", activity.urlInfo);
						activity.startActivityForResult(coupon, 0);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			//閉じる
			this.activity2.setResult(2);
			this.activity2.finish();
			return;
		}finally{
			if(activity.progressDialog != null && activity.progressDialog.isShowing()){
				activity.progressDialog.dismiss();
				activity.progressDialog = null;
			}
		}
	}
	@Override
	protected void onCancelled() {
		if(activity.progressDialog != null && activity.progressDialog.isShowing()){
			activity.progressDialog.dismiss();
			activity.progressDialog = null;
		}
	}
	@Override
	protected void onPostExecute(String result) {
		handleCouponResponse(result);
	}
}
