/*
 * Runs the base query, swallows any exception, and then calls notifyAll on the given lock, so a
 * thread waiting on that object wakes whether or not the query succeeded.
 */
package jp.zensatec.ebireader.db;

 class NotifyingQueryTask extends QueryTask {
  final Object lock;

  NotifyingQueryTask(DownloadStateManager owner, String bookUri, Object lock) {
    super(owner, bookUri);
    this.lock = lock;
  }

  @Override
  public void run() {
    try {
      super.run();
    } catch (Exception e) {
      // nop
    }
    synchronized (lock) {
      lock.notifyAll();
    }
  }
}
