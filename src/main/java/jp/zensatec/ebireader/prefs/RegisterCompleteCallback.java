/*
 * Handles the login completion dialog: on first setup the screen switches to the guide layout,
 * otherwise the activity finishes; the boolean result is ignored.
 */
package jp.zensatec.ebireader.prefs;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.dialog.BooleanCallback;

// アカウント登録完了のダイアログハンドリング
class RegisterCompleteCallback implements BooleanCallback {
	final RegisterAccount activity;

	RegisterCompleteCallback(RegisterAccount activity) {
		this.activity = activity;
	}

	@Override
	public void onResult(boolean result) {
		if (activity.firstTime) {
			// 初回は案内画面を表示する
			activity.setContentView(R.layout.prefs_enjoy_ebi);
		} else {
			activity.finish();
		}
	}
}
