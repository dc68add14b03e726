/*
 * Records a download state for each book in book_extra.db, keyed by the short name that
 * normalizePath reduces each path to. State changes become StateWriteTask jobs on a single-thread
 * executor, so writes run one at a time in the order they were submitted. A lookup runs QueryTask
 * either on the calling thread or queued on that same executor while the caller waits up to 30
 * seconds. isDownloadCompleted falls back to checking for the file on disk when the table has no
 * row for the book. One instance is shared through getInstance.
 */
package jp.zensatec.ebireader.db;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jp.zensatec.ebireader.AppConfig;

public class DownloadStateManager {
	
  final Context context;
  /**
   * One core thread, at most one thread and an unbounded queue make every task run serially in
   * FIFO order; the 15-second keep-alive does not retire the core thread, since core timeout is
   * never enabled.
   */
  private final Executor executor;
  final String packageName;

  static final String tag = DownloadStateManager.class.getSimpleName();

  /**
   * Suffixes tried both when stripping a name and when probing for the file on disk.
   */
  private static final String[] bookExtensions = {
    ".ebi",
    ".ebix",
    ".ebipre"
  };

  /**
   * Column list that QueryTask asks for, in the order DownloadEntry reads it by name.
   */
  static final String[] bookColumns = {
    BookExtraDbHelper.COL_BOOK_URI,
    BookExtraDbHelper.COL_STATE
  };

  private static DownloadStateManager instance;

  /**
   * Only the first caller's context is used; later calls return the existing instance whatever
   * context they pass.
   */
  public static DownloadStateManager getInstance(Context context) {
    if (instance == null) {
      synchronized (DownloadStateManager.class) {
        if (instance == null) {
          instance = new DownloadStateManager(context);
        }
      }
    }
    return instance;
  }

  protected DownloadStateManager(Context context) {
    // The application context is kept, so the singleton does not hold on to an activity passed in
    // by the caller.
    this.context = context.getApplicationContext();
    this.executor = new ThreadPoolExecutor(
        1,
        1,
        15000, TimeUnit.MILLISECONDS,
        new LinkedBlockingQueue<Runnable>());
    packageName = context.getPackageName();
  }

  // 拡張子などを取り除き、本体のファイル名を取り出す
  private static String normalizePath(String bookUri) {
    // 本体のファイル名のみを取得する形にする
    String bookName = bookUri;

    // Paths under /assets/ are returned unchanged, and isDownloadCompleted treats them as always
    // available.
    final boolean isAssetUri = bookName.startsWith("/assets/");

    if (!isAssetUri) {
      // Each suffix is removed at most once, in list order, before the book extensions; for
      // example "a.ebi.tmp" loses ".tmp" and then ".ebi", giving "a".
      List<String> removeExtensions = Arrays.asList(
              ".part",
              ".tmp",
              ".page",
              ".pmag"
      );
      for (String ext : removeExtensions) {
        if (bookName.endsWith(ext)) {
          bookName = bookName.substring(0, bookName.length() - ext.length());
        }
      }

      for (String ext : bookExtensions) {
        if (bookName.endsWith(ext)) {
          bookName = bookName.substring(0, bookName.length() - ext.length());
        }
      }

      // Example: ".../id.brivavel/abc/p1.part" loses ".part", then becomes appDirectory + "/abc",
      // and finally "abc".
      int fileExtIndex = bookName.indexOf("/id.brivavel/");

      // The marker must appear after position 0; the path is cut to its first segment below the
      // marker only when at least one more segment follows it.
      if (fileExtIndex > 0) {
        String baseDir = AppConfig.appDirectory;

        String fileExt = bookName.substring(fileExtIndex + "/id.brivavel/".length());
        String[] fileParts = fileExt.split(File.separator);
        if (fileParts.length > 1) {
          fileExt = fileParts[0];
          bookName = baseDir + File.separator + fileExt;
        }
      }

      // With no separator, lastIndexOf gives -1, so the whole string is kept.
      bookName = bookName.substring(bookName.lastIndexOf(File.separator) + 1);
    }

    return bookName;
  }

  // 指定されたファイルが存在するかどうかを返す（本体ファイル名（＋拡張子）を渡すこと）
  private boolean fileExists(String fullpath) {
    // Tries the exact path first, then the same path with each book extension added in turn, and
    // stops at the first regular file found.
    boolean fileExists = false;
    File bookFile = new File(fullpath);
    if (bookFile.isFile()) {
      return true;
    }

    for (String ext : bookExtensions) {
      bookFile = new File(fullpath + ext);
      if (bookFile.isFile()) {
        fileExists = true;
        break;
      }
    }
    return fileExists;
  }

  /**
   * Normalizes again, which leaves an already short name such as "abc" unchanged. A null return
   * means there is no row, the query failed, or the asynchronous wait timed out.
   */
  public DownloadEntry queryEntry(String bookUri, boolean sync) {
    bookUri = normalizePath(bookUri);
    final Object lock = new Object();

    final QueryTask queryTask = new NotifyingQueryTask(this, bookUri, lock);
    if (sync) {
      try {
        // Runs on the caller's thread, so it does not wait behind writes still queued on the
        // executor.
        queryTask.run();
      } catch (Exception e) {
        return null;
      }
    } else {
      final CountDownLatch done = new CountDownLatch(1);
      executor.execute(new Runnable() {
        @Override
        public void run() {
          try {
            queryTask.run();
          } finally {
            done.countDown();
          }
        }
      });
      try {
        // Queued behind any pending writes, so on success the lookup sees the writes submitted
        // before it; after a timeout or an interrupt, result may still be null and is returned as
        // is.
        done.await(30000, TimeUnit.MILLISECONDS);
      } catch (Exception e) {
        // nop
      }
    }
    return queryTask.result;
  }

  // true:ダウンロード済(利用可)
  public boolean isDownloadCompleted(String bookUri) {
    String bookName = normalizePath(bookUri);
    if (AppConfig.debugLog) {
      Log.d(tag, "isDownloadCompleted ? :: " + bookName + " / " + bookUri);
    }
    // Only an asset path keeps its /assets/ prefix after normalizing, so for all other paths the
    // table decides.
    boolean result = bookName.startsWith("/assets/");
    if (!result) {

      // Uses the synchronous path, so a state submitted a moment earlier may not be in the table
      // yet.
      DownloadEntry entry = queryEntry(bookName, true);
      if (entry == null) {
        // テーブルエントリ未登録の場合、ファイルが存在すればOKと判断する
        result = fileExists(bookUri);
      } else {
        result = entry.isDownloadComplete();
      }

    }
    return result;
  }


  public void onDownloadFailed(String bookUri) {
    String bookName = normalizePath(bookUri);
    if (AppConfig.debugLog) {
      Log.d(tag, "onDownloadFailed :: " + bookName + " / " + bookUri);
    }
    // Each of these methods returns before the write happens; the single executor keeps the writes
    // in the order they were called, e.g. start then finished leaves state 3.
    executor.execute(new StateWriteTask(this, BookExtraDbHelper.STATE_FAILED, bookName));
  }

  public void onDownloadStart(String bookUri) {
    String bookName = normalizePath(bookUri);
    if (AppConfig.debugLog) {
      Log.d(tag, "onDownloadStart :: " + bookName + " / " + bookUri);
    }
    executor.execute(new StateWriteTask(this, BookExtraDbHelper.STATE_DOWNLOADING, bookName));
  }

  public void onDownloadFinished(String bookUri) {
    String bookName = normalizePath(bookUri);
    if (AppConfig.debugLog) {
      Log.d(tag, "onDownloadFinished :: " + bookName + " / " + bookUri);
    }
    executor.execute(new StateWriteTask(this, BookExtraDbHelper.STATE_COMPLETED, bookName));
  }

}
