/*
 * Clickable text span that shows dialog type 3 on the login activity. It passes the campaign URL
 * from urlInfo as the text that the dialog's OK button later opens.
 */
package jp.zensatec.ebireader.campaign;

import android.text.style.ClickableSpan;
import android.view.View;

class LoginLinkSpan extends ClickableSpan{
	final LoginActivity activity;
	LoginLinkSpan(LoginActivity activity){
		this.activity = activity;
	}
	public void onClick(View arg0) {
		// 3: before user registration
		CampaignDialogFragment dlg = new CampaignDialogFragment(3, activity, activity.urlInfo.getUrl());
		dlg.show(activity.getFragmentManager(), String.valueOf(3));
	}
}
