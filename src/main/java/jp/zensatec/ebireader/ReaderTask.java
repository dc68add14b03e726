/*
 * Base for tasks that run for ebiReaderActivity. Each one records itself as the activity's
 * backgroundTask from start until it finishes or is cancelled. On cancellation it also sends
 * handler message 9999.
 */
package jp.zensatec.ebireader;

public abstract class ReaderTask extends BaseAsyncTask<Void, Void, Integer> {
    protected ebiReaderActivity activity;

    public ReaderTask(ebiReaderActivity cls) {
        this.activity = cls;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        this.activity.backgroundTask = null;
        this.activity.handler.sendEmptyMessage(9999);
    }

    @Override
    protected void onPostExecute(Integer obj) {
        super.onPostExecute(obj);
        this.activity.backgroundTask = null;
    }

    @Override
    protected void onPreExecute() {
        // Passing 0 sets context for error reporting without showing a progress dialog.
        super.showProgress(this.activity, 0, false);
        this.activity.backgroundTask = this;
    }
}
