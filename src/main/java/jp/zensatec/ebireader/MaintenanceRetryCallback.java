/*
 * Callback for the maintenance dialog. It sends 0, which advances InitStepHandler to its next step
 * rather than repeating the maintenance check.
 */
package jp.zensatec.ebireader;

import jp.zensatec.ebireader.dialog.BooleanCallback;

class MaintenanceRetryCallback implements BooleanCallback {

    final MaintenanceCheckTask task;

    MaintenanceRetryCallback(MaintenanceCheckTask maintenanceCheckTask) {
        this.task = maintenanceCheckTask;
    }

    /**
     * @see BooleanCallback#onResult(boolean)
     */
    @Override
    public void onResult(boolean isOk) {
        task.activity.handler.sendEmptyMessage(0);

    }

}
