/*
 * Runs as a background worker that fetches an ebook's header file, then its pages. Other threads
 * call requestHeader, which queues pending fields, wakes run and polls until headerPending drops;
 * requestPage and cancelPage steer or stop the page loop through requestedPage and currentUrl. run
 * copies the request, downloads the header if the file is missing, opens the book and calls
 * downloadPages. downloadPages keeps page state in a .pmag file and posts progress (1005) and
 * completion (1006) messages through the owner's handler.
 */
package jp.zensatec.ebireader.download;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.BookRegistry;
import jp.zensatec.ebireader.book.EBook;

public class PartialDownloadThread implements Runnable {
	
	private DownloadService owner;
	private volatile PageData reader;
	private EBook book;
	private String pendingPath = null;
	private String pendingUrl = null;
	private String pendingHeader = null;
	private String header;
	private String ebookPath = null;
	/**
	 * Null means cancel: downloadPages and run both stop their current work when they see it.
	 */
	private String currentUrl = null;
	private String ebookName = null;
	private String alternateUrl = null;

	Boolean running = true;
	/**
	 * Set by requestPage; downloadPages consumes it and resets it to -1.
	 */
	private int requestedPage = -1;
	
	private volatile boolean pageFailed = false; // true if failed to load page.
	private volatile Boolean headerPending = false;
	/**
	 * Result code for requestHeader: -1 means the header fetch got no bytes, -2 an exception in
	 * run.
	 */
	private volatile int errorCode = 0;
	
	public PartialDownloadThread(DownloadService aOwner, String aEbookName) {
		owner = aOwner;
		ebookName = aEbookName;
	}
	
	private void downloadPages() throws IOException {
		if (AppConfig.debugLog) Log.d("PartialDownloadThread", "downloadPages: "+currentUrl);
		try {
			if (book != null) {
				if (AppConfig.debugLog) {
					Log.d("PartialDownloadThread", "PARTIAL PAGE: "+book.filePath+" "+book.totalPage+" "+Thread.currentThread().getName());
				}
				
				reader = new PageData(book, currentUrl, alternateUrl, false);
				// Restores saved page state from the .pmag sibling of the book file; writePmag
				// stores it back on cancel and on completion.
				int alreadyRead = reader.loadPmag(book.filePath.replace(".ebix", ".pmag"));
				if (AppConfig.debugLog) Log.d("PartialDownloadThread", "alreadyRead: "+alreadyRead);
				
				int pageIndex = 0;
				int totalSize = 0;
				
				pageFailed = false;
				while (!reader.isComplete()) {
					// On cancel, progress is saved so a later run resumes, and no 1006 message is
					// sent.
					if (currentUrl == null) {
						// cancel this thread.
						reader.writePmag(book.filePath.replace(".ebix", ".pmag"));
						reader.close();
						return;
					}
					// 要求があるか？
					synchronized (this) {
						if (requestedPage >= 0) {
							// ページ取得要求があった場合はそのページから取得。
							if (!reader.isPageLoaded(requestedPage)) {
								pageIndex = requestedPage;
							}
							requestedPage = -1;
						}
					}

					// ページを取得
					int size = 0;
					pageFailed = false;
					try {
						size = reader.downloadPage(pageIndex);
					} catch (IOException e) {
						// request failed.
						if (AppConfig.debugLog) e.printStackTrace();
						// Flagged before rethrowing so a requestPage caller waiting on a page
						// returns -1; it stays set until the next downloadPages.
						pageFailed = true;
						throw e; // re-throw.
					}
					totalSize += size;
					
					if (AppConfig.debugLog) Log.d("PartialDownloadThread", "downloadPages: "+pageIndex+" ,size="+totalSize);
					
					// 次のページを探す
					int foundPageIndex = -1;
					// Scans forward up to and including totalPage. For example, with totalPage 10,
					// after page 7 with 8 and 9 loaded and 10 not, the result is 10, which the
					// check below turns into 0.
					for (int i=pageIndex; i <= book.totalPage; i++) {
						if (!reader.isPageLoaded(i)) {
							// found next page.
							foundPageIndex = i;
							break;
						}
					}
					if (foundPageIndex == -1) {
						// no unloaded page from here on.
						foundPageIndex = pageIndex;
					}
					// Restarting at 0 picks up pages skipped when the loop jumped to a requested
					// page.
					if (foundPageIndex == book.totalPage) {
						// wrap around to the first page.
						foundPageIndex = 0;
					}
					pageIndex = foundPageIndex;
					PageProgress progress = new PageProgress();
					progress.bookId = book.bookName;
					// size is the running byte total for this book; offset is always 0.
					progress.filePath = reader.getUrl();
					progress.size = totalSize;
					progress.offset = 0;
					owner.handler.sendMessage(owner.handler.obtainMessage(1005, progress));
				}
				
				reader.writePmag(book.filePath.replace(".ebix", ".pmag"));
				reader.close();
				reader = null;
				if (AppConfig.debugLog) {
					Log.d("PartialDownloadThread", "=== PARTIAL DOWNLOAD COMPLETE ===");
				}
				owner.handler.sendMessage(owner.handler.obtainMessage(1006));
			}

		} finally {
			// Any exit that still holds a reader closes it and clears it, which also ends
			// requestPage waits on it.
			if (reader != null) {
				reader.close();
				reader = null;
			}
		}
	}

	/**
	 * 指定されたパスにebixヘッダをダウンロードする。
	 * @return ダウンロードしたサイズ (失敗時は0)
	 * @throws IOException
	 */
	private int downloadEbix() throws IOException {
		FileOutputStream out = null;
		HttpURLConnection conn = null;
		URL url = null;
		int size = 0;
		
		if (AppConfig.debugLog) Log.d("PartialDownloadThread", "downloadURI: "+currentUrl+" => "+ebookPath);
		
		// ebookPath must contain a '/'; its directory is created before any network access.
		String parent = ebookPath.substring(0, ebookPath.lastIndexOf("/"));
		if (!new File(parent).exists()) {
			if (AppConfig.debugLog) Log.d("PartialDownloadThread", "mkdirs: "+parent);
			new File(parent).mkdirs();
		}
		if (currentUrl != null) {
			url = new URL(currentUrl);
			try {
				// The test proxy is used only with debug logging on and a host override set; the
				// port override must then parse as an int.
				if (AppConfig.debugLog && AppConfig.getOverride("test.http.proxy.host") != null) {
				    	Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(AppConfig.getOverride("test.http.proxy.host"), 
				    			Integer.parseInt(AppConfig.getOverride("test.http.proxy.port"))));
						conn = (HttpURLConnection)url.openConnection(proxy);
				} else {
				    	conn = (HttpURLConnection)url.openConnection();
				}
			    if (conn != null) {
			    	//コネクションタイムアウト：３０秒
			    	conn.setConnectTimeout(30000);
					//リードタイムアウト：３０秒
			    	conn.setReadTimeout(30000);	
					// コネクションを確立
			    	conn.connect();
				    // 正常応答(200)か
				    if (conn.getResponseCode() == 200) {
						// Only a 200 response is copied; other codes leave size at 0, which
						// triggers the alternate URL.
						BufferedInputStream resin = null;
						try {
							resin = new BufferedInputStream(conn.getInputStream());
							out = new FileOutputStream(ebookPath, false);
							size = DownloadService.copyEbixHeader(resin, out);
						} finally {
							BookRegistry.closeQuietly(resin);
							BookRegistry.closeQuietly(out);
						}
			        }
			    	conn.disconnect();
			    }
			} catch (IOException e) {
				if (AppConfig.debugLog) e.printStackTrace();
				if (conn != null) conn.disconnect();
				size = 0; // failed.
			}
			// altURIがあったらリトライ
			if (size == 0 && alternateUrl != null) {
				// The alternate URL gets one try, and only after zero bytes; its IOExceptions
				// reach run, which records -2.
				if (AppConfig.debugLog) Log.d("PartialDownloadThread", "Try altURI: "+alternateUrl);
				url = new URL(alternateUrl);
				if (AppConfig.debugLog && AppConfig.getOverride("test.http.proxy.host") != null) {
				    	Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(AppConfig.getOverride("test.http.proxy.host"), 
				    			Integer.parseInt(AppConfig.getOverride("test.http.proxy.port"))));
						conn = (HttpURLConnection)url.openConnection(proxy);
				} else {
				    	conn = (HttpURLConnection)url.openConnection();
				}
				if (conn != null) {
					try {
	                    //コネクションタイムアウト：３０秒
	                    conn.setConnectTimeout(30000);
	                    //リードタイムアウト：３０秒
	                    conn.setReadTimeout(30000);     
						// コネクションを確立
				    	conn.connect();
					    // 正常応答(200)か
					    if (conn.getResponseCode() == 200) {
							BufferedInputStream resin = null;
							try {
								resin = new BufferedInputStream(conn.getInputStream());
								out = new FileOutputStream(ebookPath, false);
								size = DownloadService.copyEbixHeader(resin, out);
							} finally {
								BookRegistry.closeQuietly(resin);
								BookRegistry.closeQuietly(out);
							}
				        }
					} finally {
				    	conn.disconnect();
					}
				}
			}
		}
		return size;
	}

	/**
	 * 指定したページの取得を要求し、取得されるまで待ちます。
	 * @return 0:成功, -1:失敗
	 */
	public int requestPage(int page) {
		// Once the worker flags a failure, every request fails at once until a new page loop
		// starts.
		if (pageFailed) {
			return -1;
		}
		// With no open book this returns 0 without waiting. The worker clears reader once the
		// book is complete, so the loop keeps the one it started with.
		PageData pages = reader;
		if (pages != null) {
			if (AppConfig.debugLog) Log.d("PartialDownloadThread", "requestPage: "+page+" "+Thread.currentThread().getName());
			
			requestedPage = page;

			// Interrupts are logged and ignored, so this returns only once the page loads, a
			// failure is flagged or the worker drops this reader.
			while (!pages.isPageLoaded(page) && !pageFailed && reader == pages) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					if (AppConfig.debugLog) e.printStackTrace();
				}
			}
			
			// A page counts as delivered only if loaded with no failure flagged; a dropped reader
			// yields -1 otherwise.
			if (pageFailed || !pages.isPageLoaded(page)) {
				return -1;
			}
		}
		if (AppConfig.debugLog) Log.d("PartialDownloadThread", "readPartialPage done: "+page+" "+Thread.currentThread().getName());
		return 0;
	}
	
	/**
	 * Request to download page header.
	 * @return  0:success, -1:header download failed, -2:exception, -9999:file not found
	 */
	public int requestHeader(String url, String path, String header, String altUrl) {
		if (AppConfig.debugLog) Log.d("PartialDownloadThread", "requestHeader START");
		
		synchronized (this) {
			notifyAll();

			// Asking again for the open book returns at once and leaves its page loop running.
			if (book != null && book.filePath.equals(path)) {
				if (AppConfig.debugLog) Log.d("PartialDownloadThread", "download already in progress");
				return 0;
			}
			
			pendingUrl = url;
			pendingPath = path;
			pendingHeader = header;
			alternateUrl = altUrl;
			// Clearing currentUrl stops any running page loop and makes run skip opening a book
			// still being fetched.
			currentUrl = null;
			headerPending = true;
			errorCode = 0;
			
			if (AppConfig.debugLog) Log.d("PartialDownloadThread", "requestHeader: "+url+" => "+path+", alt="+alternateUrl);
		}

		// Polls every 10 ms and ignores interrupts, so this blocks until the worker clears
		// headerPending.
		while (headerPending) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				if (AppConfig.debugLog) e.printStackTrace();
			}
		}

		if (AppConfig.debugLog) Log.d("PartialDownloadThread", "requestHeader END: error="+errorCode);

		if (errorCode != 0) {
			return errorCode; // download error.
		} else if (!new File(path).exists()) {
			return -9999; // file not exists.
		} else {
			return 0; // download success.
		}
	}

	public void cancelPage(String url) {
		synchronized (this) {
			// A null url cancels anything running; otherwise only a current URL containing url as
			// a substring is cancelled.
			if (currentUrl != null) {
				if (url == null) {
					currentUrl = null;
				} else if (currentUrl.contains(url)) {
					currentUrl = null;
				}
			}
		}
	}

	@Override
	public void run() {
		while (running) {
			synchronized (this) {
				if (pendingPath == null) {
					try {
						wait(100);
					} catch (InterruptedException e) {
						if (AppConfig.debugLog) e.printStackTrace();
					}
					continue;
				}
				// シャドウコピー
				currentUrl = pendingUrl;
				ebookPath = pendingPath;
				header = pendingHeader;
				book = null;
				// 元データをクリア
				pendingPath = null;
				pendingUrl = null;
			}
			if (AppConfig.debugLog) Log.d("PartialDownloadThread", "RUN ON: "+currentUrl+" >>> "+ebookPath);
			try {
				// check file existence.
				Uri uri = Uri.parse(ebookPath);
				// Document URIs are checked through DocumentFile, other paths as files; an
				// existing file skips the header download.
				boolean needDownload = android.support.v4.provider.DocumentFile.isDocumentUri(owner, uri)
						? !android.support.v4.provider.DocumentFile.fromSingleUri(owner, uri).exists()
						: !new File(ebookPath).exists();
				if (needDownload) {
					int size = downloadEbix();
					if (AppConfig.debugLog) Log.d("PartialDownloadThread", "downloadEbixHeader result="+size);
					// Zero bytes is a failure: report -1 to requestHeader and wait for new work.
					if (size <= 0) {
						errorCode = -1;
						headerPending = false;
						continue;
					} else {
						// now append ebix-header to ebix-file.
						DownloadService.appendKeyBytes(ebookPath, header, false);
					}
				}
				// Cancelled during the header step: requestHeader is released only if no newer
				// request is queued, since that caller must wait for its own result.
				if (currentUrl == null) {
					synchronized (this) {
						if (pendingPath == null) headerPending = false;
					}
					continue; // cancel downloading
				}

				// open the book.
				book = new EBook(owner, ebookPath, ebookName, 1, AppConfig.debugLog, AppConfig.traceEnabled, "03.01.03.01");
				if (AppConfig.debugLog) Log.d("PartialDownloadThread", book.toString());
				// requestHeader returns once the book is open, while pages keep downloading on
				// this thread.
				headerPending = false;
				if (currentUrl == null) {
					continue; // cancel downloading
				}
				// download pages.
				downloadPages();

			} catch (Exception e) {
				if (AppConfig.debugLog) e.printStackTrace();
				// If downloadPages throws, headerPending was already false, so the -2 arrives
				// after that requestHeader call has returned.
				errorCode = -2;
				headerPending = false;
			}
			book = null;
		}
	}

}
