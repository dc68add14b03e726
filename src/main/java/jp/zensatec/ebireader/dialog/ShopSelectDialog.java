/*
 * Shows a single-choice list of shops, preselecting the saved shop name and adding a default-shop
 * checkbox as the list footer; showmode sets whether the checkbox is shown and which hint text
 * appears. The choice lives in fields: ShopItemClickListener updates selectedShopName and
 * dealerId, and the positive-button listener reads them. When showmode is not zero and at most one
 * shop exists, no dialog appears and the listener is called directly. isDefaultShop reports the
 * saved default flag, clearing it first when the number of shops has changed.
 */
package jp.zensatec.ebireader.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import id.brivavel.ebireader.R;

import java.util.ArrayList;

import jp.zensatec.ebireader.DefaultFlags;
import jp.zensatec.ebireader.db.EBookShopListDao;
import jp.zensatec.ebireader.db.EBookShopRecord;
import jp.zensatec.ebireader.prefs.AppPreferences;

public class ShopSelectDialog {
	
    /**
     * Final fields with constant initializers are compile-time constants, which lets them serve as
     * case labels; the values are 0 to 3.
     */
    public final int modeZero = 0;
    public final int modeOne = modeZero + 1;
    public final int modeTwo = modeOne + 1;
    public final int modeThree = modeTwo + 1;
    
	//リスト表示用のshopName
	ArrayList shopNames = new ArrayList();
	
	/**
	 * Parallel to shopNames: the same index refers to the same shop in both lists.
	 */
	ArrayList dealerIds = new ArrayList();
	/**
	 * Fallback dealer id, used when no value has been saved under "dealerid_select".
	 */
	public String dealerId = "30101";
	
	/**
	 * Last known number of shops, read from and written to "shop_sum"; 1 until a saved value is
	 * loaded.
	 */
	private int shopSum = 1;
	
    private int selectedIndex = 0;

	private boolean defaultShop = false;
	
	public String selectedShopName;
	public CheckBox defaultShopCheckBox = null;
	
	private Activity activity = null;
	
	protected String logTag = "ShopSelectDialog";

	private float[] ratios = null;
	
	SharedPreferences.Editor prefsEditor = null;
	
	/**
	 * Both listeners are created with the dialog itself and read and write its fields directly.
	 */
	private AdapterView.OnItemClickListener itemClickListener =
		new ShopItemClickListener(ShopSelectDialog.this);
	
	private DialogInterface.OnClickListener positiveClickListener =
		new ShopSelectionSaver(ShopSelectDialog.this);
	
	public ShopSelectDialog(Activity activity) {
		super();
		this.activity = activity;
		// One editor is kept and reused by show(), isDefaultShop() and ShopSelectionSaver.
		prefsEditor = AppPreferences.getAppPreferences(activity).edit();
		// Default name from resources, used until show() loads a saved name.
		selectedShopName = activity.getString(R.string.company);
	}

	public void show(DialogInterface.OnClickListener listener, int showmode) {
		// Shops are fetched again on every show, and both lists are cleared first so they stay the
		// same length as this array.
		EBookShopRecord shops[] = new EBookShopListDao().getShops(activity);
		
		shopNames.clear();
		dealerIds.clear();
		
		for(int i = 0; i < shops.length; i++) {
			shopNames.add(shops[i].shopName);
			dealerIds.add(shops[i].dealerId);
		}
		
		// 初期表示選択店名（保存されている店名を取得）
        selectedShopName = AppPreferences
        		.getAppPreferences(activity).getString("shop_select", selectedShopName);

        // 選択店コードを取得
        dealerId = AppPreferences.getAppPreferences(activity)
        		.getString("dealerid_select", dealerId);
		
		// defaultShopを取得
		defaultShop = AppPreferences.getAppPreferences(activity)
				.getBoolean("default_shop", defaultShop);
		
		// 前回のshop_sumを取得
		shopSum = AppPreferences.getAppPreferences(activity)
				.getInt("shop_sum", shopSum);
        
        // 取得した店数に変更があった場合は、default_shopをfalseに変更
        if(shops.length > 1 && shopSum != shops.length) {
        	// Only with more than one shop: for example, a saved count of 2 with 3 shops now
        	// clears the default flag and stores 3.
        	defaultShop = false;
        	// commit() writes synchronously, so the new values are stored before the dialog is
        	// built.
        	prefsEditor.putInt("shop_sum", shops.length).commit();
        	prefsEditor.putBoolean("default_shop", defaultShop).commit();
        }
		
		// If the saved name is not in the list, the first row stays selected.
		selectedIndex = 0;
		for (int i = 0; i < shopNames.size(); i++) {
			String name = (String) shopNames.get(i);
			if(name.equals(selectedShopName)) {
				selectedIndex = i;
				break;
			}
		}
		
        final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        final Configuration cfg = activity.getResources().getConfiguration();
        
        // Dialog width in pixels, e.g. a 1080-pixel-wide screen gives 864 in portrait and 540 in
        // landscape.
        int mWidth;
		
        /*ダイアログ表示幅の設定*/
        if(cfg.orientation==Configuration.ORIENTATION_PORTRAIT){
        	/*縦向き時*/
        	/*ウィンドウ幅の80%の幅にします*/
        	mWidth = (int)(metrics.widthPixels * 0.8);
        }else{
        	/*横向き時*/
        	/*ウィンドウ幅の50%の幅にします*/
        	mWidth = (int)(metrics.widthPixels * 0.5);
        }
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final LayoutInflater inflater = activity.getLayoutInflater();
		final View view = inflater.inflate(R.layout.dialog_select_shop, null, false);
		final View cbView = inflater.inflate(R.layout.shop_list_defaultshop, null, false);
		
		defaultShopCheckBox = (CheckBox)cbView.findViewById(R.id.defaultShop);
		// Checked by default; it is unchecked further down when no default is saved and there is
		// at most one shop.
		defaultShopCheckBox.setChecked(true);
		
		TextView defaultShopInfo = (TextView) view.findViewById(R.id.defaultShop_info);
		
		// defaultShopの処理（show mode)
	    switch (showmode) {
			case modeZero: {
				defaultShopCheckBox.setVisibility(View.GONE);
				break;
			}
			// Modes one and two show the checkbox only while no default shop is saved; mode zero,
			// mode three and any other value always hide it.
			case modeOne: {
				if(!defaultShop) {
					defaultShopCheckBox.setVisibility(View.VISIBLE);
				} else {
					defaultShopCheckBox.setVisibility(View.GONE);
				}
				break;
			}
			case modeTwo: {
				if(!defaultShop) {
					defaultShopCheckBox.setVisibility(View.VISIBLE);
				} else {
					defaultShopCheckBox.setVisibility(View.GONE);
				}
				break;
			}
			case modeThree: {
				defaultShopCheckBox.setVisibility(View.GONE);
				break;
			}
			default: {
				defaultShopCheckBox.setVisibility(View.GONE);
				break;
			}
	    }
	    
	    // defaultShopの注釈の表示文字列の設定
	    switch (showmode) {
			case modeZero: {
				defaultShopInfo.setText(R.string.defaultShop_info0);
				break;
			}
			// Modes one and three share the same hint text; any value other than one, two or three
			// gets the mode-zero text.
			case modeOne: {
				defaultShopInfo.setText(R.string.defaultShop_info1);
				break;
			}
			case modeTwo: {
				defaultShopInfo.setText(R.string.defaultShop_info2);
				break;
			}
			case modeThree: {
				defaultShopInfo.setText(R.string.defaultShop_info1);
				break;
			}
			default: {
				defaultShopInfo.setText(R.string.defaultShop_info0);
				break;
			}
	    }
		
		ListView listView = (ListView) view.findViewById(R.id.shoplistView);
		ArrayAdapter adapter =
			new ArrayAdapter<String>(
				activity, R.layout.shop_list_item, shopNames);
		
		listView.setAdapter(adapter);
		listView.setItemChecked(selectedIndex, true);
		listView.setOnItemClickListener(itemClickListener);
        // The checkbox row is added below the shop rows as a list footer.
        listView.addFooterView(cbView);
	
		builder.setTitle(R.string.shop_select);
		builder.setView(view);
		// The caller's listener; with showWithDefaultListener it is ShopSelectionSaver.
		builder.setPositiveButton(R.string.ok, listener);
		
		// With no saved default and at most one shop, the checkbox is unchecked, so a save made on
		// that path stores false.
		if(!defaultShop && !(shops.length > 1)) {
			defaultShopCheckBox.setChecked(false);
		}
	
		// Mode zero always shows the dialog, even with one shop or none; the width is applied to
		// the window of the shown dialog.
		if(showmode == modeZero || shops.length > 1) {
			AlertDialog dialog= builder.create();
			dialog.show();
			WindowManager.LayoutParams lp =  dialog.getWindow().getAttributes();
			lp.width = mWidth;
			dialog.getWindow().setAttributes(lp);
		} else {
			// Skips the dialog: the listener gets a null dialog, so ShopSelectionSaver saves the
			// name and dealer id just loaded from preferences along with the checkbox state set
			// above.
			listener.onClick(null, DialogInterface.BUTTON_POSITIVE);
		}
		
		return;

	}
	
	/**
	 * Returns true without reading anything when shop selection is disabled; otherwise it applies
	 * the same shop-count reset as show(), although only show() rewrites shop_sum.
	 */
	public boolean isDefaultShop() {
		boolean isDefault = true;
		
		if (DefaultFlags.shopSelectEnabled) {
			EBookShopRecord shops[] = new EBookShopListDao().getShops(activity);
			
			// 前回のshop_sumを取得
			shopSum = AppPreferences.getAppPreferences(activity)
					.getInt("shop_sum", shopSum);
	        
	        // 取得した店数に変更があった場合は、default_shopをfalseに変更
	        if(shops.length > 1 && shopSum != shops.length) {
	        	defaultShop = false;
	        	prefsEditor.putBoolean("default_shop", defaultShop).commit();
	        }
			
			// Reads the flag back from preferences, using the field only as the fallback value.
			isDefault = AppPreferences
					.getAppPreferences(activity).getBoolean("default_shop", defaultShop);
		}
		
		return isDefault;
	}
	
	/**
	 * Mode zero, so the dialog is always shown, and the choice is saved through
	 * ShopSelectionSaver.
	 */
	public void showWithDefaultListener() {
		show(positiveClickListener, 0);
	}
	
	
}
