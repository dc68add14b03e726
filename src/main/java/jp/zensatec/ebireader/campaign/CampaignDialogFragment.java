/*
 * Builds one of twelve alert dialogs for the campaign screens, chosen by an integer type from 0 to
 * 11 that a constructor supplies. onCreateDialog first restores the type and strings from a saved
 * Bundle if there is one, then falls back to getActivity() for the host, then dispatches to a
 * private builder. Each builder wires its buttons to small listener classes, which read the
 * package-private activity and text fields to finish the host, mark the coupon used or open a
 * link. onSaveInstanceState writes the keys onCreateDialog reads, so a recreated dialog shows the
 * same content.
 */
package jp.zensatec.ebireader.campaign;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import id.brivavel.ebireader.R;

public class CampaignDialogFragment extends DialogFragment {
	/**
	 * Selects the builder in onCreateDialog; the default -1 matches no case.
	 */
	private int dialogType = -1;
	/**
	 * Read directly by the listener classes. It is null after system recreation until
	 * onCreateDialog fills it.
	 */
	Activity activity = null;
	/**
	 * Extra string for types 0 and 3, whose listeners pass it to UrlManager as the link.
	 */
	String text = null;
	private String errorCode = null;
	private String errorMessage = null;
	/**
	 * Picks the label shown by the type 10 dialog.
	 */
	private int resultCode = -1;
	
	/** For the system, which makes the dialog again after a rotation or a restore; onCreateDialog then takes back its state. */
	public CampaignDialogFragment() {
	}

	/**
	 * For types whose builders need no extra string.
	 */
	public CampaignDialogFragment(int type, Activity activity) {
		this.dialogType = type;
		this.activity = activity;
	}

	public CampaignDialogFragment(int type, Activity activity, String text) {
		this.dialogType = type;
		this.activity = activity;
		this.text = text;
	}

	/**
	 * Fixes the type at 11, whose dialog shows the given code and message.
	 */
	public CampaignDialogFragment(Activity activity, String code, String message){
		this.dialogType = 11;
		this.activity = activity;
		this.errorCode = code;
		this.errorMessage = message;
	}
	/**
	 * Fills campaign_dlg_error_format with the code as first argument and the message as second,
	 * then reuses the plain error dialog, so OK only closes it.
	 */
	private Dialog createErrorFormatDialog(){		
		String errMsg = activity.getString(R.string.campaign_dlg_error_format, errorCode, errorMessage);
		Dialog dlg = createErrorDialog(errMsg);
		return dlg;
	}
	/**
	 * Shared by types 1, 8 and 9. OK sets RESULT_OK and finishes the host activity.
	 */
	private Dialog createInfoDialog(String message){
	    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    // Add the buttons
	    builder.setIcon(R.drawable.ic_action_info)
	    		.setTitle(activity.getString(R.string.campaign_dlg_no_title))
	    		.setMessage(message)
	           .setPositiveButton(activity.getString(R.string.campaign_dlg_button_ok), new FinishActivityListener(this));
	    // Create the AlertDialog
	    Dialog dlg = builder.create();
	    return dlg;
	}
	/**
	 * Both buttons mark the coupon used. The positive one also opens text as a link, and the
	 * negative one finishes the host with RESULT_OK. setCancelable(false) stops back or an outside
	 * touch from skipping the choice.
	 */
	private Dialog createUsedCouponDialog(){
	    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    // Add the buttons
	    builder.setIcon(R.drawable.ic_action_info)
	    		.setTitle(activity.getString(R.string.campaign_dlg_no_title))
	    		.setMessage(activity.getString(R.string.campaign_dlg_used_coupon_message))
	    		.setPositiveButton(activity.getString(R.string.campaign_button_open_site), new OpenCampaignSiteListener(this))
	    		.setNegativeButton(activity.getString(R.string.campaign_button_use_reader), new UseReaderListener(this));
	    // Create the AlertDialog
	    this.setCancelable(false);
	    Dialog dlg = builder.create();
	    return dlg;
	}
	
	/**
	 * Base for types 4 to 7 and 11. Its OK listener does nothing, so the button just closes the
	 * dialog by AlertDialog's default and the host stays open.
	 */
	private Dialog createErrorDialog(String errMsg){
	    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    builder.setIcon(android.R.drawable.ic_dialog_alert)
	    	.setTitle(activity.getString(R.string.campaign_dlg_title_error))
	    	.setMessage(errMsg)
	        .setPositiveButton(activity.getString(R.string.campaign_dlg_button_ok), new IgnoreClickListener(this));
	    // Create the AlertDialog
	    Dialog dlg = builder.create();
	    return dlg;
	}
	
	/**
	 * Not cancelable, so the user has to press OK, which finishes the host activity.
	 */
	private Dialog createOfflineDialog(){
		Dialog dlg = createInfoDialog(activity.getString(R.string.campaign_dlg_offline_message));
		this.setCancelable(false);
		return dlg;
	}
	
	/**
	 * OK finishes the host with RESULT_OK; Cancel only closes the dialog.
	 */
	private Dialog createCloseDialog(){
	    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    // Add the buttons
	    builder.setIcon(R.drawable.ic_action_info)
	    		.setTitle(activity.getString(R.string.campaign_dlg_no_title))
	    		.setMessage(activity.getString(R.string.campaign_dlg_close_message))
	    		.setPositiveButton(activity.getString(R.string.campaign_dlg_button_ok), new CloseActivityListener(this))
	    		.setNegativeButton(activity.getString(R.string.campaign_dlg_button_cancel), new CancelListener(this));
	    // Create the AlertDialog
	    Dialog dlg = builder.create();
	    return dlg;
	}
	
	/**
	 * OK opens text as an external link and leaves the host running.
	 */
	private Dialog createBeforeRegisterDialog(){
	    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    // Add the buttons
	    builder.setIcon(R.drawable.ic_action_info)
	    		.setTitle(activity.getString(R.string.campaign_dlg_no_title))
	    		.setMessage(activity.getString(R.string.campaign_dlg_before_regist_user_message))
	    		.setPositiveButton(activity.getString(R.string.campaign_dlg_button_ok), new OpenSiteAfterRegisterListener(this));
	    // Create the AlertDialog
	    Dialog dlg = builder.create();
	    return dlg;
	}
	
	/**
	 * Types 4 to 7 differ only in the string resource passed to the error dialog.
	 */
	private Dialog createNotUserDialog(){
		String errMsg = activity.getString(R.string.campaign_dlg_not_user_message);
		return this.createErrorDialog(errMsg);
	}
	private Dialog createEmptyMailDialog(){
		return this.createErrorDialog(activity.getString(R.string.campaign_dlg_empty_mailaddress));
	}
	private Dialog createEmptyPasswordDialog(){
		return this.createErrorDialog(activity.getString(R.string.campaign_dlg_empty_password));
	}
	private Dialog createWrongMailDialog(){
		return this.createErrorDialog(activity.getString(R.string.campaign_dlg_wrong_mailaddress));
	}
	private Dialog createNoCampaignDialog(){
		Dialog dlg = createInfoDialog(activity.getString(R.string.campaign_dlg_no_campaign));
		this.setCancelable(false);
		return dlg;
	}
	private Dialog createNoCouponDialog(){
		Dialog dlg = createInfoDialog(activity.getString(R.string.campaign_dlg_no_coupon));
		this.setCancelable(false);
		return dlg;
	}

	private Dialog createReaderResultDialog(){
		String result = "unknown";
		// Maps RESULT_OK (-1) and RESULT_CANCELED (0) to their names for the
		// campaign_dlg_start_reader format; any other code shows "unknown".
		switch(resultCode){
		case Activity.RESULT_OK:
			result = "RESULT_OK";
			break;
		case Activity.RESULT_CANCELED:
			result = "RESULT_CANCELED";
			break;		
		}
		String text = this.activity.getString(R.string.campaign_dlg_start_reader, result);
	    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    // Add the buttons
	    builder.setIcon(R.drawable.ic_action_info)
	    		.setTitle(activity.getString(R.string.campaign_dlg_no_title))
	    		.setMessage(text)
	    		.setPositiveButton(activity.getString(R.string.campaign_dlg_button_ok), new DismissListener(this));
	    // Create the AlertDialog
	    Dialog dlg = builder.create();
	    
		return dlg;
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dlg = null;
		// The Bundle is non-null only when the system recreates the fragment, and its values
		// replace whatever the no-argument constructor left.
		if (savedInstanceState != null) {
			dialogType = savedInstanceState.getInt("dialogType");
			text = savedInstanceState.getString("text");
			errorCode = savedInstanceState.getString("errorCode");
			errorMessage = savedInstanceState.getString("errorMessage");
		}
		// After recreation the activity from the constructor is gone. Every builder and listener
		// dereferences this field, so it must be set before the switch.
		if (activity == null) {
			activity = getActivity();
		}
		
		// A type outside 0 to 11 leaves dlg null, and null is returned as is.
		switch(dialogType){
		case 0: // used coupon
			dlg = createUsedCouponDialog();
			break;
		case 1: // offline
			dlg = createOfflineDialog();
			break;
		case 2: // close
			dlg = createCloseDialog();
			break;
		case 3: // before user registration
			dlg = createBeforeRegisterDialog();
			break;
		case 4: // not a user
			dlg = createNotUserDialog();
			break;
		case 5: // empty mail address
			dlg = createEmptyMailDialog();
			break;
		case 6: // empty password
			dlg = createEmptyPasswordDialog();
			break;
		case 7: // wrong mail address
			dlg = createWrongMailDialog();
			break;
		case 8: // no campaign
			dlg = createNoCampaignDialog();
			break;
		case 9: // no coupon
			dlg = createNoCouponDialog();
			break;
		case 10: // reader result
			dlg = createReaderResultDialog();
			break;
		case 11: // formatted error
			dlg = createErrorFormatDialog();
			break;
		}
		return dlg;
	}

	/**
	 * These keys must match the ones read in onCreateDialog. The activity is not stored and comes
	 * back from getActivity().
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("dialogType", dialogType);
		outState.putString("text", text);
		outState.putString("errorCode", errorCode);
		outState.putString("errorMessage", errorMessage);
	}
}
