/*
 * Sends the exception log through LogSendTask for ebiReaderActivity, and keeps
 * activity.backgroundTask pointing at itself while it runs. On completion it clears that slot and
 * sends handler message 0. On cancellation it sends 9999 instead.
 */
package jp.zensatec.ebireader;

import jp.zensatec.ebireader.cloud.LogSendTask;

class ExceptionLogTask extends LogSendTask {
    private ebiReaderActivity activity;

    public ExceptionLogTask(ebiReaderActivity cls, String str) {
        super(cls, "log.txt", "ebiReader Exception", str, "02");
        this.activity = cls;
    }

    protected void onResult(Integer num) {
        super.onPostExecute(num);
        this.activity.backgroundTask = null;
        this.activity.handler.sendEmptyMessage(0);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        this.activity.backgroundTask = null;
        this.activity.handler.sendEmptyMessage(9999);
    }

    @Override
    protected void onPostExecute(Object obj) {
        onResult((Integer) obj);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.activity.backgroundTask = this;
    }
}
