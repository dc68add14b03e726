/*
 * Dialog callback that finishes the activity whatever button was chosen. When overrides are
 * enabled, it first posts a 0 message so InitStepHandler advances a step.
 */
package jp.zensatec.ebireader;

import jp.zensatec.ebireader.dialog.BooleanCallback;

class ActivityExitCallback implements BooleanCallback {

    final ebiReaderActivity activity;

    ActivityExitCallback(ebiReaderActivity activity) {
        this.activity = activity;
    }

    /**
     * 終了する。
     * 
     * @param isOk
     *            指定は無視される
     */
    @Override
    public void onResult(final boolean isOk) {
        if (AppConfig.overridesEnabled) {
            activity.handler.sendEmptyMessage(0);
        }

        activity.finish();
    }

}
