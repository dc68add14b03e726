/*
 * Static builders for the app's alert dialogs. Confirm variants funnel through
 * showConfirmWithCancel into showConfirmWithButtons, which gives both buttons one ChoiceListener,
 * centres and pads the message, and returns null if building fails. Alert variants show a single
 * OK button, with adapter classes turning OK into onResult(true) and cancel into onResult(false).
 * showSaveDeviceDialog builds a radio list from SaveDeviceAdapter and hands the shown dialog back
 * to the adapter. showServerError maps a CodedException code to a message and picks which dialog
 * to show.
 */
package jp.zensatec.ebireader.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.widget.ListAdapter;
import android.widget.TextView;

import id.brivavel.ebireader.R;

import java.util.ArrayList;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.download.CodedException;

/**
 * アラートダイアログ関係のaccessors.<br/>
 */
public class AlertDialogs {
	/**
	 * The icon, title and message are each skipped when their id is 0. Radio clicks go through
	 * SingleChoiceClickListener, and both buttons and cancel go to listener.
	 */
	public static AlertDialog showSaveDeviceDialog(Context context, int iconId,
			int titleId, int messageId, ArrayList list,
			ChoiceListener listener) {
		if (AppConfig.debugLog)
			Log.v("CustomAlert", "confirmSelectSaveDevice");
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		if (iconId != 0) {
			adb.setIcon(iconId);
		}

		if (titleId != 0) {
			String title = context.getString(titleId);
			if (title != null) {
				adb.setTitle(title);
			}
		}

		if (messageId != 0) {
			String message = context.getString(messageId);
			if (message != null) {
				adb.setMessage(message);
			}
		}

		ListAdapter adapter = new SaveDeviceAdapter(context, listener, list);
		// Row 0 starts checked.
		adb.setSingleChoiceItems(adapter, 0, new SingleChoiceClickListener());

		adb.setPositiveButton(R.string.ok, listener);
		adb.setNegativeButton(R.string.cancel, listener);

		if (listener != null) {
			adb.setOnCancelListener(listener);
		}

		// The adapter gets the dialog only after show() returns; DeviceItemClickListener ignores
		// row clicks while that field is still null.
		AlertDialog alertDialog = adb.show();
		((SaveDeviceAdapter) adapter).dialog = alertDialog;

		return alertDialog;
	}


	/**
	 * OK reports true and cancel reports false through the callback, and a null callback is
	 * allowed. Any exception is swallowed and null is returned.
	 */
	public static AlertDialog showAlertWithCallback(Context context,
	                                                int iconId, int titleId, int messageId, BooleanCallback callback) {
		try {
			AlertDialog.Builder adb = new AlertDialog.Builder(context);
			adb.setIcon(iconId);

			adb.setTitle(titleId);
			adb.setMessage(messageId);

			adb.setPositiveButton(R.string.ok, new ConfirmOkClickAdapter(callback));

			adb.setOnCancelListener(new ConfirmCancelAdapter(callback));

			AlertDialog alertDialog = adb.show();

			return alertDialog;
		} catch (Exception e) {
			if (AppConfig.debugLog)
				e.printStackTrace();
		}
		return null;
	}

	/**
	 * 確認ダイアログをリソースIDを設定して表示する。<br/>
	 *
	 * @param messageId メッセージID
	 */
	public static AlertDialog showConfirmDialog(Context context, int iconId, int titleId, int messageId,
	                                            ChoiceListener listener) {
		// A null context returns null without showing anything, and titleId 0 leaves the dialog
		// without a title.
		if (context == null) {
			return null;
		}

		// タイトルの取得
		String title = (titleId != 0) ? context.getString(titleId) : null;
		return showConfirmWithCancel(context, iconId, title, context.getString(messageId), R.string.ok, listener);
	}

	/**
	 * Behaves like showAlertWithCallback except that the message is literal text rather than a
	 * resource id.
	 */
	public static AlertDialog showAlertWithMessageCallback(Context context,
	                                                       int iconId, int titleId, String message, BooleanCallback callback) {
		try {
			AlertDialog.Builder adb = new AlertDialog.Builder(context);
			adb.setIcon(iconId);

			adb.setTitle(titleId);
			adb.setMessage(message);

			adb.setPositiveButton(R.string.ok, new TextOkClickAdapter(callback));

			adb.setOnCancelListener(new TextCancelAdapter(callback));

			AlertDialog alertDialog = adb.show();

			return alertDialog;
		} catch (Exception e) {
			if (AppConfig.debugLog)
				e.printStackTrace();
		}

		return null;
	}

	/**
	 * TitleリソースID指定,Message文字列指定のConfirmダイアログ.<br/>
	 */
	public static AlertDialog showConfirmWithMessage(Context context, int iconId, int titleId, String message,
	                                                 ChoiceListener listener) {
		// titleId 0 omits the title; the buttons read OK and Cancel.
		String title = (titleId != 0) ? context.getString(titleId) : null;
		return showConfirmWithCancel(context, iconId, title, message, R.string.ok, listener);
	}

	/**
	 * Behaves like showAlertWithCallback but takes the title as text and the message as a resource
	 * id.
	 */
	public static AlertDialog showAlertWithTitleCallback(Context context,
	                                                     int iconId, String title, int messageId, BooleanCallback callback) {
		try {
			AlertDialog.Builder adb = new AlertDialog.Builder(context);
			adb.setIcon(iconId);

			adb.setTitle(title);
			adb.setMessage(messageId);

			adb.setPositiveButton(R.string.ok, new OkClickAdapter(callback));

			adb.setOnCancelListener(new CancelAdapter(callback));

			AlertDialog alertDialog = adb.show();

			return alertDialog;
		} catch (Exception e) {
			if (AppConfig.debugLog)
				e.printStackTrace();
		}
		return null;
	}

	/**
	 * 表示ボタンをリソースIDで指定したConfirmダイアログ.<br/>
	 *
	 * @param listener	 	 OK/Cancel時のコールバックが必要ない場合はnull
	 */
	public static AlertDialog showConfirmWithButtons(Context context, int iconId, String title, String message,
	                                                 int positieButton, int negativeButton, ChoiceListener listener) {
		// A null context returns null without building a dialog.
		if (context == null) {
			return null;
		}

		AlertDialog dialog = null;
		if (AppConfig.debugLog) {
			Log.v("CustomAlert", "confirm: title=" + title + " message=" + message);
		}

		try {
			AlertDialog.Builder adb = new AlertDialog.Builder(context);
			if (iconId != 0) {
				adb.setIcon(iconId);
			}

			if (title != null) {
				adb.setTitle(title);
			}

			if (message != null) {
				adb.setMessage(message);
			}

			// Both buttons share one listener, which tells them apart by which:
			// DialogInterface.BUTTON_POSITIVE (-1) or BUTTON_NEGATIVE (-2).
			adb.setPositiveButton(positieButton, listener);
			adb.setNegativeButton(negativeButton, listener);

			if (listener != null) {
				adb.setOnCancelListener(listener);
			}

			dialog = adb.show();

			// センタリングとpaddingを設定する。
			TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
			// The message view exists only once the dialog has been created, so this styling
			// follows show(); the padding is 20 pixels on each side.
			messageText.setGravity(Gravity.CENTER);
			messageText.setPadding(20, 20, 20, 20);
		} catch (Exception e) {
			if (AppConfig.debugLog)
				e.printStackTrace();
			dialog = null;
		}

		return dialog;
	}

	/**
	 * 肯定ボタンをリソースIDで指定したConfirmダイアログ.<br/>
	 */
	public static AlertDialog showConfirmWithCancel(Context context, int iconId, String title, String message,
	                                                int positiveButton, ChoiceListener listener) {
		// The negative button always reads Cancel.
		return showConfirmWithButtons(context, iconId, title, message, positiveButton, R.string.cancel, listener);
	}

	/**
	 * Title文字列指定,Message文字列指定,肯定ボタンOKのConfirmダイアログ.<br/>
	 */
	public static AlertDialog showConfirmWithTexts(Context context,
	                                               int iconId, String title, String message, ChoiceListener listener) {

		return showConfirmWithCancel(context, iconId, title, message, R.string.ok, listener);
	}

	/*
	 * 以降accessors.
	 */

	/**
	 * エラーアラートダイアログ(リソースID).<br/>
	 *
	 * @param messageId メッセージID
	 */
	public static AlertDialog showErrorDialog(Context context, int messageId, BooleanCallback callback) {
		// Uses the warning icon and the error title with a message given by resource id.
		return AlertDialogs.showAlertWithCallback(
				context, R.drawable.ic_alert_warning, R.string.error, messageId, callback);
	}

	/**
	 * エラーアラートダイアログ(テキスト指定).<br/>
	 *
	 * @param message メッセージ
	 */
	public static AlertDialog showErrorTextDialog(Context context, String message, BooleanCallback callback) {
		// Uses the warning icon and the error title with a literal message.
		return AlertDialogs.showAlertWithMessageCallback(
				context, R.drawable.ic_alert_warning, R.string.error, message, callback);
	}

	/**
	 * サーバーエラーの表示.<br/>
	 */
	public static void showServerError(Context context, CodedException ce) {
		// Negative codes carry an HTTP status stored negated, so -404 formats HTTP_status_error
		// with 404. Codes 1001 and 1002 leave message null, so no dialog is shown. Other codes
		// look up a string resource id in ce.extras keyed by the code, or use
		// trunk_error_status_9999 when there are no extras.
		String message = null;
		if (ce.code < 0) {
			message = String.format(context.getString(R.string.HTTP_status_error), (-ce.code));
		} else {
			switch (ce.code) {
			case 1001:
			case 1002:

				// 特に処理 無し
				break;

			default:
				if (ce.extras != null) {
					int messageId = (Integer)ce.extras.get(ce.code);
					// An entry of 0 counts as undefined and falls back to the entry stored under
					// key 9999.
					if (messageId == 0) {

						// 未定義のコードは9999のメッセージを使う
						messageId = (Integer)ce.extras.get(9999);
					}
					message = context.getString(messageId);
				}
				else {
					message = context.getString(R.string.trunk_error_status_9999);
				}
			}
		}

		if (message != null) {
			// Code 9000 shows a confirm whose OK opens RegisterAccount; any other code shows a
			// plain error with no callback. Failures while showing are swallowed.
			try {
				// サーバーエラーの場合でエラーコードが9000の場合はRegisterAccountページに遷移する
				if (ce.code == 9000) {
					AlertDialogs.showConfirmWithMessage(context,
							R.drawable.ic_alert_warning, R.string.error, message, new RegisterAccountRedirectListener(context));
				} else {
					showErrorTextDialog(context, message, null);
				}
			} catch (Exception e) {
				if (AppConfig.debugLog)
					e.printStackTrace();
			}
		}
	}

	/**
	 * <p>Message リソースID指定,キャンセルボタンのみのダイアログ.<br/>
	 * 外側タッチでは閉じない.
	 * </p>
	 *
	 * @param messageId メッセージID
	 */
	public static AlertDialog showInfoConfirmDialog(Context context, int iconId, int titleId, int messageId,
	                                                ChoiceListener listener) {
		// Shows only a Cancel button, and the message is centred and padded like in
		// showConfirmWithButtons. Unlike the other builders, exceptions here are not caught.
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		if (iconId != 0) {
			adb.setIcon(iconId);
		}

		if (titleId != 0) {
			String title = context.getString(titleId);
			if (title != null) {
				adb.setTitle(title);
			}
		}

		if (messageId != 0) {
			String message = context.getString(messageId);
			if (message != null) {
				adb.setMessage(message);
			}
		}

		adb.setNegativeButton(R.string.cancel, listener);

		if (listener != null) {
			adb.setOnCancelListener(listener);
		}

		// 外側タッチでのキャンセルをOffにする
		AlertDialog dialog = adb.show();
		// This must be set on the created dialog, so it comes after show().
		dialog.setCanceledOnTouchOutside(false);

		// センタリングとpaddingを設定する。
		TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
		messageText.setPadding(20, 20, 20, 20);
		return dialog;
	}

	/**
	 * 情報アラートダイアログ(リソースID).<br/>
	 *
	 * @param messageId メッセージID
	 */
	public static AlertDialog showInfoDialog(Context context, int messageId, BooleanCallback callback) {
		// Uses the info icon and the info title with a message given by resource id.
		return AlertDialogs.showAlertWithCallback(
				context, R.drawable.ic_action_info, R.string.info, messageId, callback);
	}

	/**
	 * 情報アラートダイアログ(テキスト指定).<br/>
	 *
	 * @param message メッセージ
	 */
	public static AlertDialog showInfoTextDialog(Context context, String message, BooleanCallback callback) {
		// Uses the info icon and the info title with a literal message.
		return AlertDialogs.showAlertWithMessageCallback(
				context, R.drawable.ic_action_info, R.string.info, message, callback);
	}

}
