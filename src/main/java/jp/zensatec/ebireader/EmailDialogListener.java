/*
 * Handles the buttons and cancellation of a dialog on ebiReaderActivity that offers to send the
 * exception log. The positive button starts an ExceptionLogTask with the typed email. The other
 * buttons and cancel send message 0 to the activity's handler straight away.
 */
package jp.zensatec.ebireader;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import id.brivavel.ebireader.R;

class EmailDialogListener implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
    final ebiReaderActivity activity;

    EmailDialogListener(ebiReaderActivity cls) {
        this.activity = cls;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        this.activity.handler.sendEmptyMessage(0);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        String obj;
        // -1 is DialogInterface.BUTTON_POSITIVE and -3 is BUTTON_NEUTRAL. The neutral button
        // deletes the log file before sending the message.
        if (i == -1) {
            View findViewById = ((Dialog) dialogInterface).findViewById(R.id.emailText);
            if (findViewById != null) {
                String trim = ((EditText) findViewById).getText().toString().trim();
                // Blank or whitespace-only input becomes "No User input", while a missing
                // emailText view passes null.
                if (trim.length() == 0) {
                    obj = "No User input";
                } else {
                    obj = trim;
                }
            } else {
                obj = null;
            }
            new ExceptionLogTask(this.activity, obj).execute(new Void[0]);
        } else if (i == -3) {
            try {
                this.activity.logFile.delete();
            } catch (Exception e) {
                if (AppConfig.debugLog) {
                    e.printStackTrace();
                }
            }
            this.activity.handler.sendEmptyMessage(0);
        } else {
            this.activity.handler.sendEmptyMessage(0);
        }
    }
}
