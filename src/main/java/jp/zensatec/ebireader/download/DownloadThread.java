/*
 * Runs one download pass on a background thread. It queries the books provider for rows flagged
 * for download. For each row it gets a key and URL from ApiClient, streams the HTTP body to a .tmp
 * file through saveToFile, appends the key with DownloadService.appendKeyBytes, renames the file
 * and registers it with BookRegistry. Files that begin with the ebi header are saved header-first
 * and then filled page by page in downloadPartialBook, while reader threads call readPartialPage
 * to move a wanted page to the front through the shared volatile fields partialPage, pendingPage
 * and stopped. Progress goes to the owner's handler as numbered messages, row state is written to
 * downloadStatus, server procids are committed on success or rolled back on failure, and run calls
 * saveLogFile before each of its returns.
 */
package jp.zensatec.ebireader.download;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.format.DateFormat;
import android.util.Log;

import id.brivavel.ebireader.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.BookRegistry;
import jp.zensatec.ebireader.book.EBook;
import jp.zensatec.ebireader.db.BookContract;
import jp.zensatec.ebireader.db.DownloadStateManager;
import jp.zensatec.ebireader.net.Support;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.conn.ConnectionReleaseTrigger;
import org.apache.http.conn.params.ConnRoutePNames;

import lib.shared.util.crypto.AesCipher;
import lib.shared.util.http.HttpMethod;
import lib.shared.util.http.HttpRequest;

class DownloadThread extends Thread {
	/**
	 * Service that supplies the handler for progress messages, the callback list, the wake lock,
	 * storagePath and prerenderTask used throughout the pass.
	 */
	final DownloadService owner;
	/**
	 * Projection for the books query in run; each column is read back by name with getColumnIndex,
	 * so the order here does not matter.
	 */
	private final String[] columns = {
		    "_id",
		    "bookName",
		    "bookId",
		    "langId",
		    "downloadURI",
		    "ebiFilename",
		    "folder_id",
		    "downloadData",
		    "launchReader",
		    "bbDate"
	};
	private Context context;
	/**
	 * Non-null only while downloadPartialBook is filling pages; reader threads read it in
	 * readPartialPage, so it is volatile and is copied to a local before use.
	 */
	private volatile PageData partialPage;
	/**
	 * Page index written by readPartialPage and consumed (reset to 0) by the download loop; a
	 * value of 0 means no page is waiting.
	 */
	private volatile int pendingPage;
	/**
	 * Set when a page fetch fails or the download is interrupted, so readers waiting in
	 * readPartialPage return -1.
	 */
	private volatile boolean stopped = false;
	/**
	 * Set by saveToFile when the body carried the ebi signature and run reads it afterwards to
	 * choose the .ebix.part name and the partial download path.
	 */
	private boolean isEbiFormat = false;
	/**
	 * Synchronized buffer of timestamped log lines; it is also passed into
	 * BookRegistry.registerBookWithReport, which receives it as a report buffer.
	 */
	private StringBuffer logBuffer = new StringBuffer();

	public DownloadThread(DownloadService owner, Context context) {
		this.owner = owner;
		this.context = context;
	}

	/**
	 * Copies the response body to fnew and returns the number of bytes written, posting message
	 * 1001 to the owner's handler as it goes. When ebixHeader is set and the body carries the
	 * signature, only the header is copied and its size is returned. Otherwise the body is
	 * gathered into a 512 KiB buffer, each full buffer is queued on the AsyncFileOutputStream, and
	 * reading pauses while more than 2 MiB is still unwritten. It throws InterruptedException as
	 * soon as the thread is interrupted.
	 */
	private int saveToFile(InputStream inputStream, File fnew, boolean ebixHeader, String title, int totalBytes) throws IOException, InterruptedException {
		byte[] buffer = new byte[524288];
		BufferedInputStream is = new BufferedInputStream(inputStream);
		appendLog("saveToFile: " + fnew.getAbsolutePath() + " " + ebixHeader);
		fnew.createNewFile();
		AsyncFileOutputStream os = new AsyncFileOutputStream(new FileOutputStream(fnew));
		try {
		// Reset for each file, so the flag always describes the most recent save.
		isEbiFormat = false;
		if (ebixHeader) {
			byte[] head = new byte[128];//Ebijaヘッダ部分読み込む
			// The first 128 bytes are only peeked at: mark and reset rewind the stream so
			// copyEbixHeader reads the header from its first byte.
			is.mark(128);
			is.read(head);
			is.reset();
			// "ebi" signature at offset 76
			if ((head[76] == 0x65) && (head[77] == 0x62) && (head[78] == 0x69)) {
					isEbiFormat = true;
					int xbyte;
					// If copyEbixHeader returns 0 or less, isEbiFormat stays true and the whole
					// body is copied by the loop below.
					if ((xbyte = DownloadService.copyEbixHeader(is, os)) > 0) {
						if (this.currentThread().isInterrupted()) throw new InterruptedException();
						// For the header path the progress message carries the header size as arg2
						// and the title as its object.
						owner.handler.sendMessage(owner.handler.obtainMessage(1001, totalBytes,xbyte,title));
						os.close();
						return xbyte;
					}
			}
		}

		int savedBytes = 0;
		int indexInBuffer = 0;
		long startTime = System.currentTimeMillis();
		double mbpsTotal = 0;
		int mbpsCount = 0;
		while (true) {
			// Reads at most 2048 bytes per call into the free part of the buffer. The interruption
			// check and the progress message therefore run after every small read, not only after
			// every full buffer.
			int readCount = is.read(buffer, indexInBuffer, Math.min(buffer.length - indexInBuffer, 2048));
			if (readCount > 0) {
				if (this.currentThread().isInterrupted()) {
					throw new InterruptedException();
				}
				indexInBuffer += readCount;
				savedBytes += readCount;
				owner.handler.sendMessage(owner.handler.obtainMessage(1001,totalBytes,savedBytes, savedBytes));
				if (indexInBuffer == buffer.length) {
					if (AppConfig.verboseLog) {
						double seconds = (System.currentTimeMillis() - startTime) / 1000.0;
						// With the 524288-byte buffer, 1024*1024/524288 is 2, so the value is
						// 8/(2*seconds); filling the buffer in 2 seconds gives 2.0.
						double mbps = 1.0 / (seconds * (1024.0 * 1024.0 / buffer.length)) * 8.0;
						mbpsTotal += mbps;
						mbpsCount++;
						Log.d(DownloadThread.class.getSimpleName(), String.format("DownloadBuffer speed = %.2f MBps Avg(%.2f MBps)",mbps,mbpsTotal/mbpsCount));
						startTime = System.currentTimeMillis();
					}
					long t = System.currentTimeMillis();
					// The whole 512 KiB buffer is handed over while it is full, and indexInBuffer
					// is reset to 0 afterwards so refilling starts at the front.
					os.write(buffer);
					if ((t = System.currentTimeMillis() - t) > 500L) // 乱暴なように見えるけど、バッファをキューに積んでるだけなので瞬時
						Log.d(DownloadThread.class.getSimpleName(), String.format("DownloadBuffer clone[%d ms]",t));
					indexInBuffer = 0;

					// wait while more than 2 MB are still queued for writing
					boolean flushing = false;
					long flushStart = System.currentTimeMillis();
					while (os.getPendingBytes() > 2097152L) {
						// checkError is called inside the wait so that a failure in the background
						// writer surfaces here instead of leaving the loop waiting forever.
						os.checkError();
						BookRegistry.sleep(1L);
						flushing = true;
						if (this.currentThread().isInterrupted()) {
							throw new InterruptedException();
						}
					}
					if (flushing)
						Log.d(DownloadThread.class.getSimpleName(), "Flush DownloadBuffer :: " + (System.currentTimeMillis() - flushStart) / 1000.0f + " sec");
				}
			} else
				break;
		}
		// Writes the partly filled tail left when the stream ends; indexInBuffer may be 0 here.
		os.write(buffer, 0, indexInBuffer);
		owner.handler.sendMessage(owner.handler.obtainMessage(1001,totalBytes,savedBytes, savedBytes));
		is.close();
		os.close();
		return savedBytes;
		} finally {
			try { os.close(); } catch (Exception ignored) { }
			// Aborted, not closed: closing an unfinished response body reads the rest of it first.
			try {
				if (inputStream instanceof ConnectionReleaseTrigger)
					((ConnectionReleaseTrigger) inputStream).abortConnection();
				else
					is.close();
			} catch (Exception ignored) { }
		}
	}

	/**
	 * Appends the buffered log to download.txt in the app's private files. A file larger than 32
	 * KiB is deleted first, so the log restarts instead of growing without limit. The bytes are
	 * AES-encrypted unless the test.log.noencypt override is "1". Errors are only printed when
	 * debugLog is on.
	 */
	private void saveLogFile() {
		File log = owner.getFileStreamPath("download.txt");
		FileOutputStream fos = null;
		try {
			if (log.exists() && log.length() > 32 * 1024) {
				log.delete();
			}
			byte[] bytes = logBuffer.toString().getBytes();
			if (!"1".equals(AppConfig.getOverride("test.log.noencypt")))
				bytes = AesCipher.encrypt(bytes, "LOG_KEY_PLACEHOLDER");
			fos = owner.openFileOutput("download.txt", Context.MODE_APPEND);
			fos.write(bytes);
		} catch (Exception e) {
			if (AppConfig.debugLog) e.printStackTrace();
		} finally {
			BookRegistry.closeQuietly(fos);
		}
	}

	/**
	 * Keeps only the last path segment of a server-supplied name, so "a/b/c.ebix" gives "c.ebix".
	 * It returns null for null, empty, "." or "..", which makes the caller fall back to the next
	 * naming rule.
	 */
	private static String localFileName(String name) {
		if (name == null) return null;
		String base = new File(name).getName();
		if (base.length() == 0 || base.equals(".") || base.equals("..")) return null;
		return base;
	}

	/**
	 * Writes the downloadStatus column of one book row. run uses 1 once the response is accepted,
	 * 2 on failure and 3 on interruption.
	 */
	private void updateStatus(Uri downloadID, int status) {
		ContentValues valuesUpdate = new ContentValues();
		valuesUpdate.put("downloadStatus", status);
		owner.getContentResolver().update(downloadID, valuesUpdate, null, null);
	}

	/**
	 * Deletes appDirectory/fileName if it exists and does nothing for a null name. The
	 * test.not_delete.file override set to "1" keeps the file and only logs it.
	 */
	private void deleteFailedBook(String fileName) {
		if (fileName != null) {
			File temp = new File(AppConfig.appDirectory + File.separator + fileName);
			if (temp != null && temp.exists()) {
				if (AppConfig.debugLog) Log.d(DownloadThread.class.getSimpleName(), "deleting failed book=" + temp.getAbsolutePath());
				if ("1".equals(AppConfig.getOverride("test.not_delete.file")))
					Log.d(DownloadThread.class.getSimpleName(), "Not delete file=" + temp.getAbsolutePath());
				else
					temp.delete();
			}
		}
	}

	/**
	 * Fills the pages of a header-only book until PageData reports it complete. Progress already
	 * recorded in the .pmag file beside the .ebix is loaded first, so an earlier run's pages are
	 * not fetched again. A page asked for through readPartialPage is taken next. Otherwise the
	 * loop advances to the next page not yet loaded. When every page is present the map is written
	 * back, partialPage is cleared and DownloadStateManager is told the file finished.
	 */
	private void downloadPartialBook(String fileName, String uri, String title, int totalBytes, int savedBytes) throws IOException, InterruptedException {
		if (AppConfig.debugLog) Log.d(DownloadThread.class.getSimpleName(), "downloadPages: " + fileName + " " + uri);
		EBook book = new EBook(this.context, AppConfig.appDirectory + File.separator + fileName, owner.storagePath, 1, AppConfig.debugLog, AppConfig.traceEnabled, "03.01.03.01");
		// Pages are fetched only when the body format is missing or not one EBook lists as
		// supported; for any other book this method returns without downloading.
		if (book.bodyFormat == null || !EBook.isSupportedExtension(book.bodyFormat)) {
			if (book != null) {
				int downloadIndex = 0;
				if (AppConfig.debugLog) Log.d(DownloadThread.class.getSimpleName(), "PARTIAL PAGE: " + book.totalPage + " " + Thread.currentThread().getName());
				this.partialPage = new PageData(book, uri, true);
				int alreadyPages = this.partialPage.loadPmag(book.filePath.replace(".ebix",".pmag"));
				if (AppConfig.debugLog) Log.d(DownloadThread.class.getSimpleName(), "alreadyRead: " + alreadyPages);
				while (!this.partialPage.isComplete()) {
					// a page requested by the reader is fetched first
					if (this.pendingPage > 0) {
						downloadIndex = this.pendingPage;
						this.pendingPage = 0;
					}
					try {
						// downloadPage returns the bytes it fetched, and they are added to
						// savedBytes only to report progress in message 1001.
						savedBytes += this.partialPage.downloadPage(downloadIndex);
					} catch (IOException e) {
						if (AppConfig.debugLog) e.printStackTrace();
						// Marks the download stopped before rethrowing, so reader threads blocked
						// in readPartialPage return -1 instead of waiting for a page that will
						// never arrive.
						stopped = true;
						throw e;
					}
					if (AppConfig.debugLog) Log.d(DownloadThread.class.getSimpleName(), "downloadPages: " + downloadIndex + " " + savedBytes + " " + totalBytes);
					int i;
					// Finds the first page from downloadIndex up to totalPage that is still
					// missing. With totalPage 10, downloadIndex 3 and pages 3 and 4 loaded, i
					// stops at 5. If pages 3 to 10 are all loaded, i ends at 11 and is set back to
					// 3. If the missing page is 10 itself, downloadIndex becomes 0.
					for (i = downloadIndex; i <= book.totalPage; i++) {
						if (!this.partialPage.isPageLoaded(i)) {
							break;
						}
					}
					if (i > book.totalPage)
						i = downloadIndex;
					downloadIndex = (i == book.totalPage) ? 0 : i;
					owner.handler.sendMessage(owner.handler.obtainMessage(1001, totalBytes, savedBytes, title));
					// The short sleep is also where an interrupt of this thread raises
					// InterruptedException, which run handles.
					Thread.sleep(10L);
				}
				// The map is saved before partialPage is set to null; once it is null,
				// readPartialPage returns 0 at once.
				this.partialPage.writePmag(book.filePath.replace(".ebix", ".pmag"));
				this.partialPage.close();
				this.partialPage = null;
				if (AppConfig.debugLog) Log.d(DownloadThread.class.getSimpleName(), "=== PARTIAL DOWNLOAD COMPLETE ===");

				DownloadStateManager.getInstance(owner.getApplicationContext()).onDownloadFinished(fileName);
			}
		}
	}

	/**
	 * Tells the server to roll back the transaction named by options' procid. It does nothing when
	 * options or procid is null. A CodedException from that call is reported through
	 * notifyTrunkError, and the log line is still written.
	 */
	private void rollbackTrunk(ApiClient apiClient, Map<String, String> options, String message) {
		if (options != null) {
			String procid = options.get("procid");
			if (procid != null) {
				try {
					apiClient.downloadBookNotify(procid, "rollback");
				} catch (CodedException e) {
					notifyTrunkError(e);
				}
				appendLog("rollback to trunk: " + message);
			}
		}
	}

	/**
	 * A negative code is a negated HTTP status and is shown through HTTP_status_error; -404 shows
	 * 404. Otherwise e.value is a string resource, and 0 falls back to trunk_error_status_9999.
	 * Codes 1001 and 1002 are only logged. A client that throws RemoteException is skipped, and
	 * finishBroadcast is still reached.
	 */
	private void notifyTrunkError(CodedException e) {
		int status = e.code;
		int trunk = e.value;
		appendLog("TrunkError: " + status + " " + e.getMessage());
		String msg;
		if (status < 0) {
			msg = String.format(owner.getString(R.string.HTTP_status_error), -status);
		} else {
			if (trunk == 0)
				trunk = R.string.trunk_error_status_9999;
			msg =  owner.getString(trunk);
		}
		if (status != 1001 &&
				status != 1002) {
			// RemoteCallbackList allows only one broadcast at a time, so beginBroadcast and
			// finishBroadcast are paired under the lock on the list.
			synchronized (owner.callbacks) {
				int n = owner.callbacks.beginBroadcast();
				for (int i = 0; i < n; i++) {
					try {
						owner.callbacks.getBroadcastItem(i).onErrorDetail(status, msg);
					} catch (RemoteException ignored) {
						continue;
					}
				}
				owner.callbacks.finishBroadcast();
			}
		}
	}

	private void appendLog(String message) {
		// Each entry is prefixed with the current local time, so the stored log can be ordered
		// even though it is written only once per pass.
		logBuffer.append(DateFormat.format("yyyy-MM-dd hh:mm:ss", new Date()));
		logBuffer.append(" ");
		logBuffer.append(message + "\n");
		if (AppConfig.debugLog) Log.i(DownloadThread.class.getSimpleName(), "LOG: " + message);
	}

	/**
	 * Called from a reader thread that needs page index. It returns -1 if the download has
	 * stopped. It returns 0 at once when no partial download is running. Otherwise it publishes
	 * the index through pendingPage, which the download loop picks up next, and polls every 10 ms
	 * until the page is loaded. An interrupt during the sleep is swallowed and polling continues,
	 * and the loop returns -1 as soon as stopped is set.
	 */
	public int readPartialPage(int index) {
		if (!stopped) {
			PageData page = this.partialPage;
			if (page != null) {
				if (AppConfig.debugLog) Log.d(DownloadThread.class.getSimpleName(), "readPartialPage: " + index + " " + Thread.currentThread().getName());
				this.pendingPage = index;
				while (!page.isPageLoaded(index)) {
					try {
						Thread.sleep(10L);
					} catch (InterruptedException e) {
						if (AppConfig.debugLog) e.printStackTrace();
					}
					if (stopped) return -1;
				}
				if (stopped) return -1;
			}
			if (AppConfig.debugLog) Log.d(DownloadThread.class.getSimpleName(), "readPartialPage done: " + index);
			return 0;
		} else {
			return -1;
		}
	}

	@Override
	public void run() {
		// The wake lock is acquired here, before the query, so the device keeps running while the
		// whole pass is processed.
		if (owner.wakeLock != null) {
			if (AppConfig.debugLog) Log.d(DownloadThread.class.getSimpleName(), "Wakelock aquired");
			owner.wakeLock.acquire();
		}
		//*** 対象ファイルの取り出し ***
		final Cursor cursor = owner.getContentResolver().query(
				BookContract.booksUri,
				columns, "(flags & 1) = 1 AND folder_id != 5",
				null ,
				"_id");
		if (AppConfig.debugLog && cursor != null)
			Log.d(DownloadThread.class.getSimpleName(), "DownloadThread#run: download count=" + cursor.getCount());

		ApiClient apiClient = new ApiClient(context);
		HttpHost proxy = null;
		if (AppConfig.debugLog && AppConfig.getOverride("test.http.proxy.host") != null)
			proxy = new HttpHost(AppConfig.getOverride("test.http.proxy.host"), Integer.parseInt(AppConfig.getOverride("test.http.proxy.port")));

		// retry starts true and is set to false after the first book that completes. The ebi
		// header path (readable and retry) and the direct prerender registration branch therefore
		// apply only to the first book of a pass.
		for (boolean retry = true; cursor.moveToNext(); ) {
			//cursorの値
			int id = cursor.getInt(cursor.getColumnIndex("_id"));
			Uri currentDownloadID = ContentUris.withAppendedId(BookContract.booksUri, id);
			String title = cursor.getString(cursor.getColumnIndex("bookName"));
			String bookid = cursor.getString(cursor.getColumnIndex("bookId"));
			String langid = cursor.getString(cursor.getColumnIndex("langId"));
			// An empty or missing language id is replaced with "XX" before it is sent to
			// downloadBook.
			if (langid == null || langid.length() == 0)
				langid = "XX";
			String downloadURI = cursor.getString(cursor.getColumnIndex("downloadURI"));
			// An empty downloadURI is treated like null, which chooses the trunk branch below
			// instead of re-download.
			if (downloadURI != null && downloadURI.length() < 1)
				downloadURI = null;
			String ebiFileName = cursor.getString(cursor.getColumnIndex("ebiFilename"));
			int folder = cursor.getInt(cursor.getColumnIndex("folder_id"));
			if (folder == 0) // folder == 0 is defaul folder
				folder = 2;
			int readable = cursor.getInt(cursor.getColumnIndex("launchReader"));
			String published = cursor.getString(cursor.getColumnIndex("bbDate"));
			// A missing publication date falls back to today, formatted as yyyy/MM/dd, before it
			// is handed to registerBookWithReport.
			if (published == null || published.length() == 0)
				published = (String) DateFormat.format("yyyy/MM/dd", System.currentTimeMillis());
			String downloadData = cursor.getString(cursor.getColumnIndex("downloadData"));
			appendLog("========== DOWNLOAD LOOP: " + ebiFileName + " ==========");
			if (AppConfig.debugLog) Log.d(DownloadThread.class.getSimpleName(), "START DOWNLOAD >>>>> downloadID: " + currentDownloadID);

			//*** ファイルダウンロード	***
			boolean ebiFormat = false;
			int savedBytes = 0;
			// set while the prerendered ebix is being fetched; failures there skip the cleanup
			boolean prerenderPending = false;
			boolean isPrerender = false;
			String fileName = null;
			Map<String,String> benefit = null;
			Map<String,String> extbook = null;
			String sourceUrl;
			File temp;
			String folderPath = AppConfig.appDirectory;
			try {
				if (AppConfig.debugLog) Log.d(DownloadThread.class.getSimpleName(), "downloadURL(streaming)=" + downloadURI);
				if (AppConfig.debugLog) Log.d(DownloadThread.class.getSimpleName(), "ebiFileName=" + ebiFileName);

				temp = new File(folderPath);
				try {temp.mkdirs();} catch (Exception ignored) { if (AppConfig.debugLog) ignored.printStackTrace(); }
				// A download directory that cannot be created stops the whole pass, not just this
				// book: the row gets status 2 and the handler gets 2002.
				if (!temp.exists() || !temp.isDirectory()) {
					// Missing sd
					appendLog("Download dir not found: " + folderPath);
					updateStatus(currentDownloadID, 2);
					owner.handler.sendEmptyMessage(2002);
					cursor.close();
					saveLogFile();
					return;
				}

				// Message 1004 carries the title before any network call, so the UI can name the
				// book while keys are requested.
				owner.handler.sendMessage(owner.handler.obtainMessage(1004, title));

				//*** あなたの持っている本から再ダウンロード ***
				if (downloadURI != null) {
					// Without stored downloadData, key data comes from the server, and for .ebipre
					// names the URL is replaced by the one from downloadEbipre. With downloadData,
					// that value is the key and the format is taken from the URI.
					if (downloadData == null || downloadData.isEmpty()) {
						extbook = apiClient.downloadBook(bookid, langid);
						// For a .ebipre name the URL from the row is replaced by the one returned
						// by downloadEbipre, so the request below goes to the server-issued
						// location.
						if (extbook != null) {
							if (ebiFileName.contains(".ebipre")) {
								isPrerender = true;
								benefit = apiClient.downloadEbipre(extbook.get("procid"));
								downloadURI = benefit.get("url");
							} else {
								benefit = apiClient.downloadEbijx(extbook.get("procid"));
							}
						}
					}
					if (downloadData != null && downloadData.length() > 0) {
						benefit = new HashMap<String, String>();
						benefit.put("key", downloadData);
						isPrerender = downloadURI.contains(".ebipre");
						ebiFormat = downloadURI.contains(".ebix");
					}
					appendLog("start download(stream) ebdl=" + downloadURI + " " + ebiFormat);
					// The format is also taken from the URL the server returned, not only from the
					// stored URI.
					if (benefit != null && (benefit.get("url") != null && benefit.get("url").contains(".ebix"))) {
						ebiFormat = true;
					}
					sourceUrl = downloadURI;
				} else {
					//*** あなたがまだ持っていない本のダウンロード ***
					appendLog("start download trunk bookid=" + bookid);
					// Books whose id contains JPN-PHB- get key data from downloadPhotobook and
					// skip the extbook lookup. Extbook then stays null, so no commit or rollback
					// is sent for them.
					try {
						if (bookid.contains("JPN-PHB-")) {
							if (bookid.contains("JPN-PHB-"))
								benefit = apiClient.downloadPhotobook(bookid);
						} else {
						extbook = apiClient.downloadBook(bookid, langid);
						if (extbook != null) {
							if (ebiFileName.contains(".ebipre")) {
								isPrerender = true;
								benefit = apiClient.downloadEbipre(extbook.get("procid"));
							} else {
								isPrerender = false;
								benefit = apiClient.downloadEbijx(extbook.get("procid"));
							}
						}
						// A missing transaction or key ends the whole pass with status 2 and
						// message 2000, unlike a CodedException, which skips only this book.
						if (extbook == null || benefit == null) {
							appendLog("failed to start download");
							updateStatus(currentDownloadID, 2);
							owner.handler.sendEmptyMessage(2000);
							cursor.close();
							saveLogFile();
							return;
						}
					} } catch (CodedException e) {
						if (AppConfig.debugLog) e.printStackTrace();
						notifyTrunkError(e);
						// Skips to the next row without changing this row's status; the error has
						// already gone to the callbacks.
						continue;
					}
					// For the trunk branch the format comes from the server URL, and that URL is
					// also the one fetched.
					if (benefit != null && benefit.get("url").contains(".ebix")) ebiFormat = true;
					sourceUrl = benefit.get("url");
					appendLog("start download trunk=" + sourceUrl + " " + ebiFormat);
				}

				//*** ダウンロード ***
				HttpRequest request = new HttpRequest(sourceUrl, HttpMethod.GET, null, AppConfig.verboseNet);
				// The proxy is non-null only when debugLog is on and a test proxy host override
				// exists, and it is installed only for a fixed set of test hosts.
				if (proxy != null) {
					if (sourceUrl.contains("pv02.books.example") || sourceUrl.contains("web-dev01.books.example")
							|| sourceUrl.contains("dev-id-contents.books.example") || sourceUrl.contains("cn-contents-dev.books.example")) {
						Log.d(DownloadThread.class.getSimpleName(), "TEST: install proxy");
						request.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
					}
				}
				// The wrapper keeps the default redirect behaviour while recording a file name
				// seen during redirects, which getEbijaId returns later.
				DownloadRedirectHandler handler = new DownloadRedirectHandler(owner, request.getRedirectHandler());
				request.setRedirectHandler(handler);
				HttpResponse response = request.execute();
				StatusLine statusLine = response.getStatusLine();
				HttpEntity entity = response.getEntity();
				long filesize = entity.getContentLength();
				Header ebiType = entity.getContentType();
				if (AppConfig.debugLog) Log.d(DownloadThread.class.getSimpleName(), "type=" + entity.getContentType());
				// With a test proxy, a 404 is retried once on a substituted host with a fresh
				// request that has no proxy. All response values are then read again from the
				// second reply.
				if (proxy != null && statusLine.getStatusCode() == 404) {
					if (sourceUrl.contains("pv02.books.example")) {
							sourceUrl = sourceUrl.replace("pv02.books.example","cache3.books.example");
						} else if (sourceUrl.contains("web-dev01.books.example")) {
							sourceUrl = sourceUrl.replace("web-dev01.books.example","cache3.books.example");
						}
					request = new HttpRequest(sourceUrl, HttpMethod.GET, null, AppConfig.verboseNet);
					request.setRedirectHandler(handler);
					response = request.execute();
					statusLine = response.getStatusLine();
					entity = response.getEntity();
					filesize = entity.getContentLength();
					ebiType = entity.getContentType();
					if (AppConfig.debugLog) Log.d(DownloadThread.class.getSimpleName(), "type=" + entity.getContentType() + " response=" + statusLine.getStatusCode());
				}

				appendLog("download URI=" + request.getUrl() + " " + statusLine.getStatusCode());

				int statusCode = statusLine.getStatusCode();
				if (AppConfig.debugLog) Log.d(DownloadThread.class.getSimpleName(), "Status Code=" + statusCode);
				// Any non-2xx reply, for example 302 or 404, becomes an IOException. The generic
				// handler then rolls back, deletes the file if it is allowed and marks the row
				// with status 2.
				if (statusCode / 100 != 2) {
					throw new IOException("Status Code != 2xx :: " + statusCode);
				}
				// Name precedence: the stored ebiFilename, then the name caught by the redirect
				// handler, then name= in Content-Type, then the last segment of sourceUrl
				// without its query. For example, .../abc.ebix?t=1 gives abc.ebix.
				if (ebiFileName != null && ebiFileName.length() > 0) {
					fileName = ebiFileName;
				} else {
					String ebiid = handler.getEbijaId();
					if (ebiid != null) {
						fileName = localFileName(ebiid);
					} else {
						String str_tmp = ebiType.getValue();
						int iPos = str_tmp.indexOf("name=");
						if (iPos != -1) {
							fileName = localFileName(str_tmp.substring(iPos + 5));
						}
					}
				}
				// The last segment of sourceUrl is used as it stands, so a URL ending in "/" gives
				// an empty name here.
				if (fileName == null) {
					fileName = sourceUrl.substring(sourceUrl.lastIndexOf("/") + 1);
					if (fileName.contains("?"))
						fileName = fileName.substring(0,fileName.indexOf("?"));
				}
				appendLog("localFileName=" + fileName);
				// While being written, the file carries .tmp in place of its book extension, so
				// abc.ebix is saved as abc.tmp. It gets its final name only after the size check
				// below passes.
				if (fileName.endsWith(".ebi"))
					fileName = fileName.replace(".ebi",  ".tmp");
				else if (fileName.endsWith(".ebix"))
					fileName = fileName.replace(".ebix",  ".tmp");
				else if (fileName.endsWith(".ebipre"))
					fileName = fileName.replace(".ebipre",  ".tmp");

				if (AppConfig.debugLog) Log.d(DownloadThread.class.getSimpleName(), "response=" + statusLine.getStatusCode() + ",length=" + filesize + ",fname=" + fileName);

				//本の容量と空き容量チェック
				long freeSpace = Support.getFreeSpace(folderPath);
				// The volume must have at least twice the content length free: 100 MB needs 200
				// MB. An unknown length of -1 makes the left side freeSpace + 2, so the check
				// passes.
				if (freeSpace - 2L * filesize < 0) {
					if (extbook != null)
						rollbackTrunk(apiClient, extbook, "download failed");
					appendLog("not enough free space. abort download: " + freeSpace);
					updateStatus(currentDownloadID, 2);
					owner.handler.sendEmptyMessage(2001);
					cursor.close();
					saveLogFile();
					return;
				}
				// Message 1000 starts progress with the total size as arg1. The size is cast to
				// int, so bodies of 2 GiB or more wrap around.
				owner.handler.sendMessage(owner.handler.obtainMessage(1000, (int) filesize, 0, title));
				updateStatus(currentDownloadID, 1);

				// When the row is not meant to open in the reader, the body is always saved in
				// full instead of header-first.
				if (readable == 0)
					ebiFormat = false;

				//保存ファイル指定
				temp = new File(folderPath + File.separator + fileName);
				DownloadStateManager.getInstance(owner.getApplicationContext()).onDownloadStart(temp.getAbsolutePath());
				// The header-only path is requested only for the first book of the pass and only
				// when the format is ebi; saveToFile still checks the signature itself.
				savedBytes = saveToFile(entity.getContent(), temp, (retry && ebiFormat), title, (int) filesize);
				if (AppConfig.debugLog) Log.d(DownloadThread.class.getSimpleName(), "saveToFile done: " + savedBytes + " bytes from " + request.getUrl());
				// The key is appended only when key data was obtained; a book fetched without any
				// key data is later named .ebi.
				if (benefit != null)
					DownloadService.appendKeyBytes(temp.getAbsolutePath(), benefit.get("key"), isPrerender);

				appendLog("download complete size=" + savedBytes + " of " + filesize + " " + isEbiFormat);

				//Download完了 ステータス更新
				ContentValues values = new ContentValues();
				Uri downloadUri = null;
				// The file is kept only when every byte of the advertised length arrived or when
				// just the ebi header was meant to be saved. Otherwise downloadUri stays null and
				// the rollback path below runs.
				if (savedBytes == filesize || isEbiFormat) {
					if (ebiFileName != null && ebiFileName.endsWith(".ebipre"))
						fileName = ebiFileName;
					else if (benefit != null) {
						if (isEbiFormat) {
							// A header-only save becomes abc.ebix.part, for example, since its
							// pages are still to be fetched by downloadPartialBook.
							fileName = fileName.replace(".tmp", ".ebix.part");
						} else if (request.getUrl().contains(".ebipre")) {
							fileName = fileName.replace(".tmp", ".ebipre");
						} else {
							fileName = fileName.replace(".tmp", ".ebix");
						}
					} else
						fileName = fileName.replace(".tmp", ".ebi");
					temp.renameTo(new File(folderPath + File.separator + fileName));

					appendLog("file renamed: " + fileName);

					//本の情報と、ファイル名を一緒に登録
					String condition = null;
					String moddate = null;
					if (extbook != null) {
						condition = extbook.get("condition");
						if (AppConfig.debugLog) Log.d(DownloadThread.class.getSimpleName(), "condition=[" + condition + "]");
						moddate = extbook.get("moddate");
					}

					// The usual path registers the file once with the real row id. The prerender
					// path registers first with id -1 only to learn the page file's name, path and
					// alternate URL through values, then fetches that file and registers again
					// with the real id.
					if (!isPrerender || (readable != 0 && retry)) {
						appendLog("prepare to update db");
						downloadUri = BookRegistry.registerBookWithReport(this.context, id,
								folderPath, owner.storagePath, fileName, folder, published, condition, moddate,
								extbook != null, (isPrerender || isEbiFormat) ? request.getUrl() : null, values,
								isEbiFormat ? 0 : 4, logBuffer);
					} else {
						// for Prerender
						prerenderPending = true;
						BookRegistry.registerBookWithReport(this.context, -1,
								folderPath, owner.storagePath, fileName, folder, null, condition, moddate,
								true, null, values, 0, logBuffer);
						String prSrcURL = request.getUrl();
						String fileNameEbix = values.getAsString("pageEbixFile");
						String prEbixpath = values.getAsString("pageEbixPath");
						String prEbixAlt = values.getAsString("altEbixURL");

						// The page file is looked for beside the prerender source with the same
						// query string. For a/b/book.ebipre?t=1 the base is a/b/ and the params
						// are ?t=1, so the request is a/b/ plus the page file name plus ?t=1.
						String baseURL = prSrcURL.substring(0, prSrcURL.lastIndexOf("/") + 1);
						String params = "";
						if (prSrcURL.contains("?")) {
							params = prSrcURL.substring(prSrcURL.indexOf("?"));
						}
						if (AppConfig.debugLog) {
							Log.d(DownloadThread.class.getSimpleName(), "EBIPRE: PRERENDER EBIX download");
							Log.d(DownloadThread.class.getSimpleName(), "URL=" + prSrcURL);
							Log.d(DownloadThread.class.getSimpleName(), "EBIX_FILE_NAME=" + fileNameEbix);
							Log.d(DownloadThread.class.getSimpleName(), "EBIX_URI=" + baseURL + fileNameEbix + params);
							Log.d(DownloadThread.class.getSimpleName(), "ALT_URL=" + prEbixAlt);
						}
						// Creates the directory part of the target path, everything up to the last
						// slash, before saveToFile creates the file.
						new File(prEbixpath.substring(0, prEbixpath.lastIndexOf("/") + 1)).mkdirs();

						request = new HttpRequest(baseURL + fileNameEbix + params, HttpMethod.GET, null, AppConfig.verboseNet);
						if (proxy != null) {
							Log.d(DownloadThread.class.getSimpleName(), "TEST: install proxy");
							request.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
						}
						request.setRedirectHandler(handler);
						response = request.execute();
						statusLine = response.getStatusLine();
						entity = response.getEntity();
						filesize = entity.getContentLength();
						ebiType = entity.getContentType();
						if (AppConfig.debugLog) Log.d(DownloadThread.class.getSimpleName(), "type=" + entity.getContentType());
						if (AppConfig.debugLog) Log.d(DownloadThread.class.getSimpleName(), "response=" + statusLine.getStatusCode() + ", length=" + filesize);
						// Any status of 400 or more on the derived URL switches to altEbixURL; a
						// second failure throws IOException with prerenderPending still set.
						if (statusLine.getStatusCode() >= 400) {
							request = new HttpRequest(prEbixAlt, HttpMethod.GET, null, AppConfig.verboseNet);
							if (proxy != null) {
								Log.d(DownloadThread.class.getSimpleName(), "TEST: install proxy");
								request.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
							}
							request.setRedirectHandler(handler);
							response = request.execute();
							statusLine = response.getStatusLine();
							entity = response.getEntity();
							filesize = entity.getContentLength();
							ebiType = entity.getContentType();
							if (AppConfig.debugLog) Log.d(DownloadThread.class.getSimpleName(), "type=" + entity.getContentType());
							if (AppConfig.debugLog) Log.d(DownloadThread.class.getSimpleName(), "response=" + statusLine.getStatusCode() + ", length=" + filesize);
							if (statusLine.getStatusCode() >= 400) {
								throw new IOException();
							}
						}
						owner.handler.sendMessage(owner.handler.obtainMessage(1000, (int) filesize, 0, title));
						temp = new File(prEbixpath);
						// The page file is saved whole, never header-first, and gets the key
						// appended without the prerender flag.
						savedBytes = saveToFile(entity.getContent(), temp, false,  title, (int) filesize);
						if (AppConfig.debugLog) Log.d(DownloadThread.class.getSimpleName(), "saveToFile done: " + savedBytes + " bytes from " + request.getUrl());
						DownloadService.appendKeyBytes(temp.getAbsolutePath(), benefit.get("key"), false);
						EBook book = new EBook(this.context, prEbixpath, owner.storagePath, 0, AppConfig.debugLog, AppConfig.traceEnabled, "03.01.03.01");
						// mark every page as already loaded
						byte[] merge = new byte[book.totalPage];
						for (int i = 0; i < book.totalPage; i++) merge[i] = 1;
						OutputStream os = null;
						try {
							os = new FileOutputStream(book.filePath.replace(".ebix",".pmag"));
							os.write(merge);
							os.close();
						} finally {
							BookRegistry.closeQuietly(os);
						}
						// Cleared before the final registration, so a failure from here on runs
						// the normal cleanup again.
						prerenderPending = false;
						appendLog("prepare to update db");
						downloadUri = BookRegistry.registerBookWithReport(this.context, id,
								folderPath, owner.storagePath, fileName, folder, published, condition, moddate,
								extbook != null, request.getUrl(), values, 4, logBuffer);
					}
					if (!isEbiFormat) DownloadStateManager.getInstance(owner.getApplicationContext()).onDownloadFinished(temp.getAbsolutePath());
				}
				// A null downloadUri means either that the size check failed or that registration
				// returned nothing.
				if (downloadUri != null) {
					if (isEbiFormat) {
						//*** 部分ダウンロード ***
						DownloadItem prdl = new DownloadItem();
						prdl.title = title;
						prdl.url = values.getAsString("bookId");
						prdl.status = readable;
						owner.handler.sendMessage(owner.handler.obtainMessage(1002, prdl));
						// Reset because an earlier book may have left it set, which would make
						// readPartialPage refuse every page of this one.
						stopped = false;
						// Blocks this thread until every page is present, and only then is the
						// server transaction committed.
						downloadPartialBook(fileName, request.getUrl(), title, (int) filesize, savedBytes);

						appendLog("insert to book db complete !");

						//あなたの持っている本か否かの処理
						if (extbook != null) {
							try {
								// A failed commit ends the whole pass with status 2 and message
								// 2000, although the pages are already saved and registered.
								apiClient.downloadBookNotify(extbook.get("procid"), "commit");
							} catch (CodedException e) {
								updateStatus(currentDownloadID, 2);
								notifyTrunkError(e);
								cursor.close();
								owner.handler.sendEmptyMessage(2000);
								saveLogFile();
								return;
							}
							appendLog("commit to trunk");
						}
						// partial download finished: clear the pending flag and the download URI
						ContentValues valuesDone = new ContentValues();
						// Clearing flags takes the row out of the selection in run's query, so a
						// later requery does not fetch it again.
						valuesDone.put("flags", 0);
						valuesDone.putNull("downloadURI");
						owner.getContentResolver().update(currentDownloadID, valuesDone, null, null);
						prdl.status = 0;
						// The same item is sent a second time with status 0 after the pages are
						// complete; the first message carried the readable value.
						owner.handler.sendMessage(owner.handler.obtainMessage(1002, prdl));
					} else {
						appendLog("insert to book db complete !");
						//あなたの持っている本か否かの処理
						if (extbook != null) {
							appendLog("commit to trunk start");
							try {
								apiClient.downloadBookNotify(extbook.get("procid"), "commit");
							} catch (CodedException e) {
								updateStatus(currentDownloadID, 2);
								notifyTrunkError(e);
								cursor.close();
								owner.handler.sendEmptyMessage(2000);
								saveLogFile();
								return;
							}
							appendLog("commit to trunk end");
						}
						DownloadItem dli = new DownloadItem();
						dli.title = title;
						dli.url = values.getAsString("bookId");
						dli.status = readable;
						// Message 1002 hands the finished book to the UI, with its status set to
						// the row's launchReader value.
						owner.handler.sendMessage(owner.handler.obtainMessage(1002, dli)); // エントリ追加
					}
				} else {
					if (AppConfig.debugLog) Log.d(DownloadThread.class.getSimpleName(), "Rollingback");
					if (extbook != null)
						rollbackTrunk(apiClient, extbook, "db update failed");
					// Registration failed, so the renamed file is removed, along with the server
					// rollback, before the pass stops.
					deleteFailedBook(fileName);

					//DB更新失敗
					appendLog("update download db. abort download");
					updateStatus(currentDownloadID, 2);
					owner.handler.sendEmptyMessage(2000);
					cursor.close();
					saveLogFile();
					DownloadStateManager.getInstance(owner.getApplicationContext()).onDownloadFailed(temp.getAbsolutePath());
					return;
				}
				// For a full-body download the state manager is told again that the file finished,
				// once the commit has succeeded.
				if (savedBytes == filesize && !isEbiFormat)
					DownloadStateManager.getInstance(owner.getApplicationContext()).onDownloadFinished(temp.getAbsolutePath());
				retry = false;
				// Re-runs the query on the open cursor; loop iteration then continues from the
				// refreshed result.
				cursor.requery();
			} catch (InterruptedException e) {
				// Set first, so reader threads waiting in readPartialPage stop with -1.
				stopped = true;
				appendLog("download interrupted");
				if (AppConfig.debugLog) e.printStackTrace();
				owner.prerenderTask.cancelPage(null);
				// The file is deleted only when no partial download is live and the ebi header
				// path was not used, so pages already stored can be resumed later through the
				// .pmag map. Status 3 marks the row as interrupted.
				if (!prerenderPending) {
					if (!isEbiFormat && this.partialPage == null)
						deleteFailedBook(fileName);
					if (extbook != null)
						rollbackTrunk(apiClient,extbook,"download interrupted");
					updateStatus(currentDownloadID, 3);
				}
				owner.handler.sendEmptyMessage(1003);
				cursor.close();
				saveLogFile();
				return;
			} catch (Exception e) {
				appendLog("download FAILED: " + e.getMessage());
				appendLog(Log.getStackTraceString(e));
				if (AppConfig.debugLog) e.printStackTrace();
				owner.prerenderTask.cancelPage(null);
				// Uses the same rules as the interrupted case but marks the row with status 2 and
				// sends message 2000.
				if (!prerenderPending) {
					if (!isEbiFormat && this.partialPage == null)
						deleteFailedBook(fileName);
					if (extbook != null)
						rollbackTrunk(apiClient,extbook,"error on download");
					updateStatus(currentDownloadID, 2);
				}
				owner.handler.sendEmptyMessage(2000);
				cursor.close();
				saveLogFile();
				return;
			}
		}
		// Reached only when every row has been handled; message 0 then signals that the whole pass
		// ended.
		cursor.close();

		saveLogFile();

		//*** まとめDL完了 ***
		owner.handler.sendEmptyMessage(0);
	}
}
