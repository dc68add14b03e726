/*
 * Confirm-dialog listener that opens RegisterAccount when the positive button is clicked; cancel
 * and the negative button do nothing.
 */
package jp.zensatec.ebireader.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import jp.zensatec.ebireader.prefs.RegisterAccount;

final class RegisterAccountRedirectListener implements ChoiceListener {
	final Context context;

	RegisterAccountRedirectListener(Context context) {
		super();
		this.context = context;
	}

	@Override
	public void onCancel(DialogInterface dialog) {

		// NOP
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// -1 is DialogInterface.BUTTON_POSITIVE, so only the OK button starts the activity.
		if (which == -1) {
			Intent intent = new Intent (context, RegisterAccount.class);
			context.startActivity(intent);
		}
	}
}
