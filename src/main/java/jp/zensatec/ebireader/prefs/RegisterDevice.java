/*
 * Screen that asks for a device name and registers the device. Each onStart checks the stored
 * settings. With no account or secret it opens RegisterAccount for a result; otherwise it fills
 * the name field and starts CheckDeviceTask. A RESULT_CANCELED from RegisterAccount sets
 * registered, and the next onStart then finishes this screen. OK validates the name and starts a
 * DeviceRegisterTask unless one is already held.
 */
package jp.zensatec.ebireader.prefs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import id.brivavel.ebireader.R;

import java.io.UnsupportedEncodingException;
import java.util.List;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.BaseAsyncTask;
import jp.zensatec.ebireader.BaseListActivity;
import jp.zensatec.ebireader.BookRegistry;
import jp.zensatec.ebireader.db.EBookSettingsDao;
import jp.zensatec.ebireader.db.EBookSettingsRecord;
import jp.zensatec.ebireader.dialog.ActionBarHelper;
import jp.zensatec.ebireader.dialog.AlertDialogs;

/**
 * デバイス登録Activity<br>
 * デバイスを登録するダイアログを生成し、登録処理を行う。
 */
public class RegisterDevice extends BaseListActivity implements View.OnClickListener {
	/**
	 * 登録ステータス
	 */
	TextView statusText;

	/**
	 * 確認ダイアログ
	 */
	android.app.AlertDialog alertDialog;

	/**
	 * OKボタン
	 */
	Button okButton;

	/**
	 * デバイス名
	 */
	String deviceName = null;

	/**
	 * デバイス名編集コントローラ
	 */
	EditText deviceNameEdit;
	
	/**
	 * バックグラウンド処理
	 */
	BaseAsyncTask registerTask;
	
	/**
	 * バックグラウンド処理
	 */
	BaseAsyncTask confirmTask;

	/**
	 * Not read or written anywhere in this class.
	 */
	List devices;

	String savedName = null;

	String savedId = null;

	boolean checked = false;

	/**
	 * クリックイベントを処理する
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.close:
			this.finish();
			break;
		case R.id.button_ok:
			// The name is taken from the edit field, not from the value loaded in onStart, so the
			// user's edits are what get registered.
			this.deviceName = this.deviceNameEdit.getText().toString();
			if (this.deviceName == null || this.deviceName.length()==0) {
				AlertDialogs.showErrorDialog(RegisterDevice.this, R.string.no_device_name, null);
				break;
			}
			else
			{
				// If encoding fails, buf stays one byte long, so the length check that follows
				// passes.
				byte[] buf= new byte[]{0};
				try {
					buf = this.deviceName.getBytes("utf-8");
				} catch (UnsupportedEncodingException e) {
					Log.e(logTag, "ERROR: " + e.toString());
				}
				if (AppConfig.debugLog) Log.d(logTag, "new dev_name=" + this.deviceName+",len="+buf.length);
				// The limit counts UTF-8 bytes, not characters: ten kana at three bytes each make
				// 30 and pass, while eleven make 33 and are refused.
				if(buf.length>30)
				{
					AlertDialogs.showErrorDialog(RegisterDevice.this, R.string.device_name_too_long, null);
					break;
				}
			}
			// A task is started only when none is held, so repeated taps do not send a second
			// registration.
			if(registerTask==null)
			{
				registerTask = new DeviceRegisterTask(RegisterDevice.this);
				registerTask.execute(new String[0]);
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prefs_register_device);
		// statusText is the list's empty view, so status messages show while the list has no rows.
		this.statusText = (TextView)findViewById(android.R.id.empty);
		this.okButton = (Button) findViewById(R.id.button_ok);
		this.okButton.setOnClickListener(this);
		// OK starts out disabled.
		this.okButton.setEnabled(false);
		this.deviceNameEdit = (EditText) findViewById(R.id.edittext01);
		this.deviceNameEdit.setFilters(BookRegistry.singleLineFilters);
		// Lets focusable views inside list rows take focus.
		getListView().setItemsCanFocus(true);
		ActionBarHelper ah = new ActionBarHelper();
		ah.setTitle(this, R.string.register_device);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismissing on pause keeps a dialog from outliving the visible activity; a failure is
		// only logged.
		if(this.alertDialog!=null)
		{
			try
			{
				this.alertDialog.dismiss();
			}
			catch(Exception e)
			{
				if(AppConfig.debugLog) e.printStackTrace();
			}
		}
	}

	/**
	 * Set only by onActivityResult and checked first in onStart.
	 */
	private Boolean registered = false;
	
	@Override
	protected void onStart() {
		super.onStart();
		if(registered)
		{
			finish();
		}
		else
		{
			EBookSettingsRecord settings = EBookSettingsDao.getSettings(this);
			// Device registration needs a stored account and secret, so without them the user is
			// sent to RegisterAccount first.
			if (settings == null || settings.account==null ||settings.account.length() == 0 || settings.secret==null || settings.secret.length() == 0) {
				Intent param = new Intent(this, RegisterAccount.class);
				startActivityForResult(param, requestCode);
			}
			else
			{
				try
				{
					SharedPreferences prefs = AppPreferences.getAppPreferences(this);
					// Same fallback as RegisterAccount: Build.DEVICE when my_device is unset, then
					// default_dev_name when empty.
					this.deviceName = prefs.getString("my_device", android.os.Build.DEVICE);
				}
				catch(Exception e)
				{
					if(AppConfig.debugLog) e.printStackTrace();
				}
				if(this.deviceName==null || this.deviceName.length()==0) {
					this.deviceName = getString(R.string.default_dev_name);
				}
				if(AppConfig.debugLog) Log.d(logTag,"device name="+this.deviceName);
				if(this.deviceName!=null) {
					this.deviceNameEdit.setText(this.deviceName);
				}
				this.statusText.setText(R.string.confirm_to_network);
				// A new CheckDeviceTask is started on every start that has stored credentials.
				this.confirmTask = new CheckDeviceTask(this);
				confirmTask.execute(new Void[0]);
			}
		}
	}

	/**
	 * Instance field initializers run before onStart, so this value is already set when onStart
	 * passes it to startActivityForResult.
	 */
	private final int requestCode = 1000;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_CANCELED from RegisterAccount sets registered; any other result leaves it
		// false, and onStart checks again.
		if(requestCode == this.requestCode && resultCode==RESULT_CANCELED)
		{
			registered = true;
		}
	}
}
