/*
 * Shows the coupons passed in the "CouponInfo" extra. Each coupon gets a row with its id and a
 * copy button, a total of all prices sits at the top, the earliest end date follows the rows, and
 * usage instructions come last. onCreate builds every view in code inside campaign_linear_coupon,
 * with each helper returning one view. The buttons open the address from urlInfo.getEmail()
 * through UrlManager, finish with RESULT_OK, or show close dialog 2.
 */
package jp.zensatec.ebireader.campaign;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.brivavel.ebireader.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.zensatec.ebireader.ActivityBase;
import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.net.UrlManager;

// クーポン画面Activityのインテグレーションクラス
public class CouponActivity extends ActivityBase implements View.OnClickListener {

	/** キャンペーンURL情報 */
	private CampaignInfo urlInfo = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// クーポン画面表示
		setContentView(R.layout.campaign_activity_coupon);

		Intent intent = getIntent();
		// Neither extra is null-checked. A missing "CouponInfo" throws at couponList.getCount().
		CouponList couponList = (CouponList)intent.getSerializableExtra("CouponInfo");
		urlInfo = (CampaignInfo)intent.getSerializableExtra("UrlInfo");

		LinearLayout outerLinearLayout = (LinearLayout)findViewById(R.id.campaign_linear_coupon);

		Date minExpiration = null;
		int totalAmount = 0;
		for (int i = 0; i < couponList.getCount(); i++) {
			//値の取得
			int status = Integer.parseInt(couponList.getStatus(i));
			int price = Integer.parseInt(couponList.getPrice(i));

			//クーポン表示パーツの生成
			LinearLayout subLinearLayout = createCouponRow(status, price, couponList.getId(i));

			LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// The 15 dp bottom margin is converted to pixels for each row.
			int margin = CampaignUtil.dpToPx((Context)this, 15);
			linearParams.bottomMargin = margin;

			//クーポン表示パーツの追加
			outerLinearLayout.addView(subLinearLayout, linearParams);

			// 前のクーポンと金額が異なる場合（処理なし）
			if(i > 0 && price != Integer.parseInt(couponList.getPrice(i-1))) {
			}

			// 合計金額の取得
			totalAmount += price;

			// 最も早い期限日の取得
			try {
				// Parsed with the pattern yyyy/MM/dd. A date that fails to parse is only logged in
				// debug builds and skipped. If every date fails, minExpiration stays null and the
				// expiration line stays empty.
				Date expiration = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN).parse(couponList.getEndDate(i));
				// A strictly earlier date replaces the current one, so with equal dates the first
				// coupon's date is kept.
				if(minExpiration == null || expiration.compareTo(minExpiration) < 0) {
					minExpiration = expiration;
				}
			} catch (Exception e) {
				if(AppConfig.debugLog) {
					e.printStackTrace();
				}
			}
		}

		// 合計金額の追加
		LinearLayout totalAmountLayout = new LinearLayout(this);
		totalAmountLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		totalAmountLayout.addView(createTotalAmountView(totalAmount), params);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int margin = CampaignUtil.dpToPx((Context)this, 20);
		params2.bottomMargin = margin;
		params2.gravity = Gravity.CENTER;
		// Index 0 puts the total above the coupon rows, even though it is added after them.
		outerLinearLayout.addView(totalAmountLayout, 0, params2);

		// 有効期限一括表示表示の追加
		outerLinearLayout.addView(createExpirationView(minExpiration), LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		// 利用方法説明タイトルの追加
		TextView descriptionTitle = createDescriptionTitle();
		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The 50 dp top margin separates the instructions from the expiration line, and the 5 dp
		// bottom margin separates them from the instruction text.
		margin = CampaignUtil.dpToPx(this, 50);
		linearParams.topMargin = margin;
		margin = CampaignUtil.dpToPx((Context)this, 5);
		linearParams.bottomMargin = margin;
		outerLinearLayout.addView(descriptionTitle, linearParams);

		// 利用方法説明文表示の追加
		TextView descriptionView = createDescriptionView();
		outerLinearLayout.addView(descriptionView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		//クーポンを利用するボタンの取得
		Button buttonUseCoupon = (Button)findViewById(R.id.campaign_button_open_site);
		buttonUseCoupon.setOnClickListener(this);

		// WEBリーダーを起動するボタンの取得
		Button buttonStartReader = (Button)findViewById(R.id.campaign_button_start_reader);
		buttonStartReader.setOnClickListener(this);

		// 閉じるボタンの設定
		Button buttonClose = (Button)findViewById(R.id.campaign_header_close);
		buttonClose.setOnClickListener(this);
	}


	/**
	 * クーポン表示パーツの生成
	 */
	private LinearLayout createCouponRow(int status, int amount, String couponId) {
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);

		// クーポンIDの表示枠
		TextView couponTextView = new TextView(this);
		// Status 0 gets selectable text and the normal frame. Any other value gets the used frame
		// and the used-coupon text colour.
		if(status == 0) {
			couponTextView.setTextIsSelectable(true); // コピー可能
			linearLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.campaign_coupon_frame));
		} else {
			// 使用済クーポン
			linearLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.campaign_coupon_used_frame));
			couponTextView.setTextColor(getResources().getColor(R.color.campaign_used_coupon_text));
		}
		couponTextView.setTextSize(22);
		couponTextView.setText(couponId);
		couponTextView.setGravity(Gravity.CENTER);

		// Width 0 with weight 1 gives the id text all the space the copy button leaves free.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
		params.weight = 1.0f;
		linearLayout.addView(couponTextView, params);

		// 未使用/使用済クーポンに、コピーボタン追加
		Button copyButton = new Button(this);
		copyButton.setText(R.string.campaign_copy);
		copyButton.setGravity(Gravity.CENTER_VERTICAL);
		copyButton.setOnClickListener(new CouponCopyListener(this)); // コピーボタンにハンドラを設定
		// The coupon id is stored as the button's tag, so one listener type can serve every row
		// through the clicked view.
		copyButton.setTag(couponId);

		LinearLayout.LayoutParams copyButtonLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int margin = CampaignUtil.dpToPx((Context)this, 10);
		copyButtonLayoutParams.setMargins(margin, 0, margin, 0);
		linearLayout.addView(copyButton, copyButtonLayoutParams);

		// 上下パディングの調整
		int padding = CampaignUtil.dpToPx((Context)this, 15);
		linearLayout.setPadding(0, padding, 0, padding);

		return linearLayout;
	}


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.campaign_header_close:
			CampaignDialogFragment dialogFragment = new CampaignDialogFragment(2, this);
			dialogFragment.show(getFragmentManager(), String.valueOf(2));
			break;
		case R.id.campaign_button_open_site:
			// The string from urlInfo.getEmail() is what is handed to confirmExternalLink.
			UrlManager.getInstance().confirmExternalLink(this, urlInfo.getEmail());
			break;
		case R.id.campaign_button_start_reader:
			setResult(RESULT_OK);
			finish();
			break;
		}
	}


	/**
	 * 見出し表示パーツの生成
	 */
	private TextView createDescriptionTitle() {
		TextView descriptionTitle = new TextView(this);
		descriptionTitle.setTextIsSelectable(true); // コピー可能
		descriptionTitle.setText(R.string.campaign_description_title);
		descriptionTitle.setGravity(Gravity.LEFT);
		return descriptionTitle;
	}


	/**
	 * 合計金額表示パーツの生成
	 */
	private TextView createTotalAmountView(int totalAmount) {
		TextView totalAmountView = new TextView(this);
		totalAmountView.setTextIsSelectable(true); // コピー可能
		// With "%,d" in Locale.JAPAN the total is grouped by thousands, e.g. 12345 prints as
		// 12,345.
		totalAmountView.setText(getString(R.string.campaign_coupon_total_amount, String.format(Locale.JAPAN, "%,d", totalAmount)));
		totalAmountView.setGravity(Gravity.CENTER);
		totalAmountView.setTextSize(20);
		return totalAmountView;
	}


	/**
	 * 有効期限一括表示表示パーツの生成
	 */
	private TextView createExpirationView(Date minExpiration) {
		TextView expirationView = new TextView(this);
		expirationView.setTextIsSelectable(true); // コピー可能
		// The single-letter M and d patterns drop leading zeros from the month and day.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy年M月d日", Locale.JAPAN);
		// When no date parsed, the view is still added but carries no text.
		if (minExpiration != null) {
			expirationView.setText(getString(R.string.campaign_coupon_expiration_date, formatter.format(minExpiration)));
		}
		expirationView.setGravity(Gravity.RIGHT);
		return expirationView;
	}


	/**
	 * 利用方法説明文表示パーツの生成
	 */
	private TextView createDescriptionView() {
		TextView descriptionView = new TextView(this);
		descriptionView.setTextIsSelectable(true); // コピー可能
		// Html.fromHtml lets the string resource carry markup.
		descriptionView.setText(Html.fromHtml(getString(R.string.campaign_description)));
		descriptionView.setGravity(Gravity.LEFT);
		descriptionView.setBackgroundDrawable(getResources().getDrawable(R.drawable.campaign_description_frame));
		int padding = CampaignUtil.dpToPx((Context)this, 5);
		descriptionView.setPadding(padding, padding, padding, padding);
		return descriptionView;
	}
}
