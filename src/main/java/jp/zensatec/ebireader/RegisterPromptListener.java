/*
 * Reacts to the error dialog that displayError shows for code 9000. The positive button opens
 * RegisterAccount using the task's context. When finishOnDismiss is set, any click or cancel also
 * finishes that context if it is an Activity.
 */
package jp.zensatec.ebireader;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import jp.zensatec.ebireader.dialog.ChoiceListener;
import jp.zensatec.ebireader.prefs.RegisterAccount;

class RegisterPromptListener implements ChoiceListener {
    final BaseAsyncTask task;
    final boolean finishOnDismiss;

    RegisterPromptListener(BaseAsyncTask baseAsyncTask, boolean z) {
        this.task = baseAsyncTask;
        this.finishOnDismiss = z;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (this.finishOnDismiss && (this.task.context instanceof Activity)) {
            ((Activity) this.task.context).finish();
        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (i == -1) {
            Intent intent = new Intent(this.task.context, RegisterAccount.class);
            this.task.context.startActivity(intent);
        }
        // Runs for every button, so with finishOnDismiss set the calling activity closes even
        // after starting RegisterAccount.
        if (this.finishOnDismiss && (this.task.context instanceof Activity)) {
            ((Activity) this.task.context).finish();
        }
    }
}
