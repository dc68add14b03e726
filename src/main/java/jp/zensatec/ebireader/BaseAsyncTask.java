/*
 * Base for the app's background tasks. A subclass calls showProgress (ReaderTask does so in
 * onPreExecute) to set context and, optionally, show a modal progress dialog. It turns a failure
 * status into errorCode and errorMessage through handleErrorCode or handleErrorMap, and then
 * reports it with displayError. The dialog is dismissed on both completion and cancellation, and
 * dismissing a cancelable dialog cancels the task. context is assigned only in showProgress, so
 * the error methods need that call first.
 */
package jp.zensatec.ebireader;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import id.brivavel.ebireader.R;
import jp.zensatec.ebireader.dialog.AlertDialogs;

import java.util.Map;

public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> implements DialogInterface.OnDismissListener {
    /**
     * Static and reassigned in showProgress, so it is shared by every task and names whichever
     * task started last.
     */
    public static String TAG = "AsyncTask";
    protected Context context;
    protected int errorCode;
    protected String errorMessage;
    protected Dialog progressDialog;

    public BaseAsyncTask() {
        this.progressDialog = null;
        this.errorCode = 0;
        this.errorMessage = null;
    }

    /**
     * i is the status and i2 a string resource id. A negative status formats the HTTP error text
     * with its absolute value, so -404 gives 404. Otherwise i2 is used, with the 9999 text when i2
     * is 0. Only 1001 and 1002 return 0, and every other status returns -1.
     */
    protected int handleErrorCode(int i, int i2) {
        int result = 0;
        if (AppConfig.debugLog) {
            Log.i(TAG, "handleError:status=" + i);
        }
        if (i < 0) {
            this.errorMessage = String.format(this.context.getString(R.string.HTTP_status_error), new Object[]{Integer.valueOf(-i)});
        } else {
            int i3;
            if (i2 == 0) {
                i3 = R.string.trunk_error_status_9999;
            } else {
                i3 = i2;
            }
            this.errorMessage = this.context.getString(i3);
        }
        // statuses 1001 and 1002 are not recorded as errors
        if (i != 1001 && i != 1002) {
            this.errorCode = i;
            result = -1;
        }
        return result;
    }

    protected int handleErrorMap(int i, Map map) {
        int i2;
        if (AppConfig.debugLog) {
            Log.i(TAG, "handleError: status=" + i);
        }
        if (i < 0) {
            this.errorMessage = String.format(this.context.getString(R.string.HTTP_status_error), new Object[]{Integer.valueOf(-i)});
        } else {
            // The map must hold an entry for every non-negative status passed here, because the
            // looked-up value is unboxed directly. An entry of 0 falls back to the 9999 text.
            i2 = ((Integer) map.get(i)).intValue();
            if (i2 == 0) {
                i2 = R.string.trunk_error_status_9999;
            }
            this.errorMessage = this.context.getString(i2);
        }
        // As in handleErrorCode, 1001 and 1002 return 0 without setting errorCode, and any other
        // status is stored and returns -1.
        if (i == 1001 || i == 1002) {
            i = 0;
        } else {
            this.errorCode = i;
            i = -1;
        }
        return i;
    }

    protected void showDefaultError() {
        displayError(null, false);
    }

    protected void showProgress(Context context, int messageResId, boolean cancelable) {
        TAG = getClass().getSimpleName();
        this.context = context;
        if (AppConfig.debugLog) {
            Log.i(TAG, "onPreExecute");
        }
        // A non-positive resource id skips the dialog but still records context, as ReaderTask
        // does by passing 0.
        if (messageResId > 0) {
            try {
                this.progressDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
                this.progressDialog.setContentView(R.layout.progress_dialog);
                ((TextView) this.progressDialog.findViewById(R.id.message)).setText(messageResId);
                this.progressDialog.setCancelable(cancelable);
                if (cancelable) {
                    // Dismissing the dialog then calls onDismiss, which cancels the task.
                    // Non-cancelable dialogs get no listener.
                    this.progressDialog.setOnDismissListener(this);
                }
                this.progressDialog.show();
            } catch (Exception e) {
                if (AppConfig.debugLog) {
                    e.printStackTrace();
                }
            }
        }
    }

    protected void displayError(String str, boolean z) {
        try {
            // Nothing is shown after cancellation or when no error code was stored, as with
            // statuses 1001 and 1002.
            if (isCancelled() || this.errorCode == 0) {
                return;
            }
            String str2 = this.errorMessage;
            if (str != null) {
                if (AppConfig.verboseLog) {
                    Log.d(TAG, "displayError: format=" + str + " on " + this.errorMessage);
                }
                try {
                    // str fills a placeholder in the stored message. If formatting throws, the
                    // unformatted message is shown instead.
                    str2 = String.format(this.errorMessage, new Object[]{str});
                } catch (Exception e) {
                    if (AppConfig.debugLog) {
                        e.printStackTrace();
                    }
                    str2 = this.errorMessage;
                }
            }
            if (AppConfig.verboseLog) {
                Log.d(TAG, "displayError: errorCode=" + this.errorCode);
            }
            // Code 9000 gets a confirm dialog whose RegisterPromptListener can open account
            // registration and, when z is true, finish the calling activity.
            if (this.errorCode == 9000) {
                AlertDialogs.showConfirmWithMessage(this.context, R.drawable.ic_alert_warning, R.string.error, str2, new RegisterPromptListener(this, z));
            } else {
                AlertDialogs.showErrorTextDialog(this.context, str2, null);
            }
        } catch (Exception e2) {
            if (AppConfig.debugLog) {
                e2.printStackTrace();
            }
        }
    }

    @Override
    protected void onCancelled() {
        if (AppConfig.debugLog) {
            Log.i(TAG, "onCacenlled");
        }
        try {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        } catch (Exception e) {
            if (AppConfig.debugLog) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if (AppConfig.debugLog) {
            Log.i(TAG, "onDismiss");
        }
        // Reached only for cancelable progress dialogs, including when onPostExecute or
        // onCancelled dismisses them.
        cancel(true);
    }

    @Override
    protected void onPostExecute(Result obj) {
        if (AppConfig.debugLog) {
            Log.i(TAG, "onPostExecute");
        }
        try {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        } catch (Exception e) {
            if (AppConfig.debugLog) {
                e.printStackTrace();
            }
        }
    }
}
