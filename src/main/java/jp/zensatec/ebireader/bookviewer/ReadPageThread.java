/*
 * Background thread that takes read requests one at a time from the view's shared readQueue and
 * runs each one, until the view's readerThread field becomes null. The queue is locked on itself,
 * and the thread waits on it while the queue is empty or a reset is pending. Code that adds items
 * or clears needsReset therefore has to notify the queue.
 */
package jp.zensatec.ebireader.bookviewer;

import android.util.Log;

import jp.zensatec.ebireader.AppConfig;

/**
 * リードスレッド
 */
class ReadPageThread extends Thread {

    /**
     * コンストラクタ
     * @param view
     * @param name
     */
    public ReadPageThread(BookImageView view, String name) {
        super(name);
        this.view = view;
    }

    @Override
    public void run() {
        if (AppConfig.debugLog) {
            Log.d("BookImageView", "ReadPageThread#run: START");
        }
        // The condition is checked only between iterations, so a thread blocked in wait keeps
        // waiting after readerThread is cleared until the queue is notified or the thread is
        // interrupted.
        while (view.readerThread != null) {
            ReadItem item = null;
            try {
                synchronized (view.readQueue) {
                    // While needsReset is true, queued items stay in place and the thread waits
                    // instead of reading them.
                    if (!view.readQueue.isEmpty() && !view.needsReset) {
                        item = view.readQueue.remove(0);
                    } else {
                        if (AppConfig.verboseReader) {
                            Log.d("BookImageView", "ReadPageThread: wait");
                        }
                        view.readQueue.wait();
                        if (AppConfig.verboseReader) {
                            Log.d("BookImageView", "ReadPageThread: wait done");
                        }
                    }
                }
                // The read runs after the synchronized block ends, so other threads can add to the
                // queue while a page loads.
                if (item != null) {
                    try {
                        item.read();
                    } catch (OutOfMemoryError e) {
                        if (AppConfig.debugLog) {
                            e.printStackTrace();
                        }
                        // On OutOfMemoryError, decBookImage is called and the same item is read
                        // once more; an Exception from that retry is printed only when debugLog is
                        // set, and the item is then dropped.
                        try {
                            view.decBookImage();
                            item.read();
                        } catch (Exception e2) {
                            if (AppConfig.debugLog) {
                                e2.printStackTrace();
                            }
                        }
                    }
                }
            } catch (InterruptedException ie) {
                // interrupted
            }
        }
        if (AppConfig.debugLog) {
            Log.d("BookImageView", "ReadPageThread#run: END");
        }
    }

    /** 処理対象 */
    final BookImageView view;

}
