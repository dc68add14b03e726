/*
 * Runnable that opens the book for a BookViewActivity, reading and writing its fields and posting
 * UI steps back through runOnUiThread. It first syncs the saved condition and resolves the file
 * path. A .ebipre is opened as EbiPre, its page-file header is requested from the download service
 * for the font size, and the EBook is then opened with saved page, bookmark and link strings
 * mapped to indexes. Any other file is opened directly as an EBook with partial and stitched
 * flags. Both paths end by setting pageCount and starting pageView; skipSave stays true throughout
 * and is cleared in finally.
 */
package jp.zensatec.ebireader.bookviewer;

import java.io.File;
import java.util.ArrayList;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.DefaultFlags;
import jp.zensatec.ebireader.SuffixFilenameFilter;
import jp.zensatec.ebireader.book.EBook;
import jp.zensatec.ebireader.book.EBookException;
import jp.zensatec.ebireader.book.EbiPre;
import jp.zensatec.ebireader.download.DownloadService;
import jp.zensatec.ebireader.prefs.AppPreferences;

class BookPreparer implements Runnable {

	/**
	 * Shared with the Runnables posted from here, which reach the activity through this field.
	 */
	BookViewActivity activity;
	
	BookPreparer (BookViewActivity activity) {
		this.activity=activity;
	}
	
	@Override
	public void run() {
		// 本オープン
		{
			if (AppConfig.debugLog) android.util.Log.d("BookViewActivity#PrepareBook", "PrepareBook START: mFileName="+activity.fileUri);
			// The finally block clears this on every exit, returns included.
			activity.skipSave = true;
			if (activity.touchDate > 0) {
				activity.syncBookCondition();
			} else {
				if ( AppConfig.debugLog) android.util.Log.d("BookViewActivity#PrepareBook", "skip update condition");
			}
			
			try {
				activity.getRealScreenHeight();
				// Preinstalled asset paths skip the existence check.
				if ((!activity.fileUri.contains("/assets/preinstall/"))) {
					File file=new File(activity.fileUri);
					// A missing file is looked up by its name under AppConfig.appDirectory, so
					// "/x/y/book.ebi" becomes appDirectory plus "/book.ebi". A non-empty saved
					// device path first reassigns that static directory. If the file is still
					// absent, the thrown exception reaches the generic catch and aborts.
					if (!file.exists()) {
						// SDカードのパスを取得
						String sdPath = AppPreferences.getAppPreferences(activity).getString("current_savedevice_path", null);
						if (sdPath != null && !sdPath.isEmpty()) {
							AppConfig.appDirectory=sdPath+File.separator+"id.brivavel";
						}
						//ファイルが見つからない場合はAppDirectoryを参照する
						activity.fileUri=AppConfig.appDirectory+File.separator+file.getName();
						file=new File(activity.fileUri);
						if ( file.exists()) {
							if(activity.fileUri.endsWith(".ebipre") && activity.preBook != null){
								activity.preBook.filePath = activity.fileUri;
							}
						}else{
							throw new Exception("Error  ebi file not found.");
						}
					}
				}
				if (activity.fileUri.endsWith(".ebipre")) {
					
					// An EbiPre already held by the activity is reused, not reopened.
					if (activity.preBook==null) {
						if (AppConfig.verboseReader) android.util.Log.d("BookViewActivity#PrepareBook", "OPEN EbiPre");
						if (DefaultFlags.envCheckEnabled) {
							try {
								activity.preBook=new EbiPre(activity, activity.fileUri, activity.envKey, AppConfig.debugLog, AppConfig.traceEnabled);
							}
							catch (EBookException e) {
								boolean errorWorkaround = false;
								// Only error code 8 gets the environment check; any other code
								// aborts.
								if (e.errorCode == 8) errorWorkaround = true;
								if (!errorWorkaround) {
									activity.abortPrepare();
									return;
								}else{
									// 暗号化された環境を保持するかの判定
									int result = activity.checkPreEnvironment(activity, activity.fileUri);
									// 1 or 3 reopen the EbiPre and -1 aborts; any other value
									// leaves preBook null, which aborts below.
									if (result== 1 || result== 3) {
										activity.preBook=new EbiPre(activity, activity.fileUri, activity.envKey, AppConfig.debugLog, AppConfig.traceEnabled);
	
										// Result 1 also appends the encoded header to every .ebix
										// file in the base path; failures there are only logged.
										if (result == 1) {
											
											try {
												File pageEbixDir = new File(activity.preBook.getBasePath());
												if (pageEbixDir.isDirectory()) {
												    if (AppConfig.debugLog) {
														android.util.Log.d("BookViewActivity#PrepareBook", "pageEbixDir: "+pageEbixDir.getAbsolutePath());
													}
												    File[] files = pageEbixDir.listFiles(new SuffixFilenameFilter(".ebix"));
												    if (files != null) {
												    	for (File f : files) {
															if (AppConfig.debugLog) {
																android.util.Log.d("BookViewActivity#PrepareBook", "fix: "+f.getAbsolutePath());
															}
															DownloadService.appendKeyBytes(f.getAbsolutePath(), activity.preBook.readEncodedHeader(), false);
														}
												    }
												}
											}
											catch (Exception e1) {
												if (AppConfig.debugLog) {
													e1.printStackTrace();
												}
											}
										}
									} else if (result == -1) {
										activity.abortPrepare();
										return;
									}
								}
							}
						}else{
							activity.preBook=new EbiPre(activity, activity.fileUri, activity.envKey, AppConfig.debugLog, AppConfig.traceEnabled);
						}
	
						if (AppConfig.verboseReader) {
							android.util.Log.d("BookViewActivity#PrepareBook", "-------------------------");
							android.util.Log.d("BookViewActivity#PrepareBook", activity.preBook.toString());
							android.util.Log.d("BookViewActivity#PrepareBook", "-------------------------");
						}
					}
					EbiPre preBook=activity.preBook;
					
					if (null!=preBook) {
						// Shows progress on the UI thread while the page file is opened.
						activity.runOnUiThread(new PrepareDoneRunnable(this));
					}else{
						if (AppConfig.verboseReader) android.util.Log.e("BookViewActivity#PrepareBook", "FAILED open ebipre");
						activity.abortPrepare();
						return;
					}
					// ここからアドオン本オープン
					if (AppConfig.verboseReader) android.util.Log.d("BookViewActivity#PrepareBook", "OPEN pageEbix: mPreCharSize="+activity.fontSize);
					String pageFileName=preBook.getPageFileName(activity.fontSize);
					String path=preBook.getPathInBook(pageFileName);
					String url=activity.preBook.buildContentUrl(pageFileName);
					if (AppConfig.verboseReader) android.util.Log.d("BookViewActivity#PrepareBook", "OPEN pageEbix: mDownloadURI="+activity.downloadUri);
					// subUrl keeps downloadUri up to and including its last slash, and the tail
					// keeps it from the first "?". For "a/b/c.ebipre?k=1" the header is requested
					// at "a/b/" plus pageFileName plus "?k=1".
					String subUrl=activity.downloadUri.substring(0, activity.downloadUri.lastIndexOf("/")+1);
					String downloadTail = "";
					if (activity.downloadUri.contains("?")) {
						downloadTail = activity.downloadUri.substring(activity.downloadUri.indexOf("?"));
					}
	
					if (AppConfig.verboseReader) android.util.Log.d("BookViewActivity#PrepareBook", "pageEbix: path="+path+" page="+activity.currentPageString+" bm="+activity.bookmarkString);
	
					// downloadComplete starts false here; PartialDownloadComplete sets it true
					// later. waitForEbiDownload runs before ebiDownload is used.
					activity.downloadComplete=false;
					activity.waitForEbiDownload();
					int result = activity.ebiDownload.requestHeader(subUrl + pageFileName + downloadTail, path, preBook.readEncodedHeader(), url);
					if (AppConfig.verboseReader) android.util.Log.d("BookViewActivity#PrepareBook", "requestHeader: result="+result);
					// A negative result retries once with pendingFontSize. On success that size
					// becomes fontSize. If both fail, progress is hidden, the dialog is shown
					// and preparation stops.
					if (result < 0) {
						if(activity.pendingFontSize != null){
							if (AppConfig.verboseReader) android.util.Log.e("BookViewActivity#PrepareBook", "requestDownload: TRY PREV. SIZE="+activity.pendingFontSize);
	
							pageFileName = preBook.getPageFileName(activity.pendingFontSize);
							path = preBook.getPathInBook(pageFileName);
							url = activity.preBook.buildContentUrl(pageFileName);
							if (AppConfig.debugLog) android.util.Log.d("BookViewActivity#PrepareBook", "open pageEbix: path="+path+", page="+activity.currentPageString+", bm="+activity.bookmarkString);
							result = activity.ebiDownload.requestHeader(subUrl + pageFileName + downloadTail, path, preBook.readEncodedHeader(), url);
							if (AppConfig.verboseReader) android.util.Log.d("BookViewActivity#PrepareBook", "requestHeader: result="+result);
							if(result >= 0){
								activity.fontSize = activity.pendingFontSize;
								// Hides progress and reads the navigation bar height on the UI
								// thread.
								activity.runOnUiThread(new PageRestoreRunnable(this));
							}
						}
	
						if (result < 0) {
							if (AppConfig.verboseReader) android.util.Log.e("BookViewActivity#PrepareBook", "NO HEADER EBIX FOUND");
							// Progress is hidden on the UI thread, and then the dialog gets the
							// failing result code.
							activity.runOnUiThread(new HeaderNotFoundRunnable(this));
							activity.showNoPreDialog(result);
							activity.skipSave = true;
							return;
						}
					}
					// The use_filter preference selects flag 2, or 0 without it.
					boolean useFilter = AppPreferences.getAppPreferences(activity).getBoolean("use_filter", false);
					if (AppConfig.verboseReader) android.util.Log.v("BookViewActivity#PrepareBook", "pageEbix open START");
					activity.book = new EBook(activity, path, activity.envKey, (useFilter ? 2 : 0), AppConfig.debugLog, AppConfig.traceEnabled, "03.01.03.01");
					activity.currentPage = 0;
					// The saved page string is mapped with "R" and fontSize, then clamped into 0
					// to totalPage-1; with 200 pages, -1 becomes 0 and 250 becomes 199.
					if (activity.currentPageString != null) {
						int logicalPage = preBook.findPageIndex("R", activity.fontSize, activity.currentPageString);
						if (logicalPage < 0) {
							logicalPage = 0;
						} else if (logicalPage >= activity.book.totalPage) {
							logicalPage = activity.book.totalPage - 1;
						}
						activity.currentPage = logicalPage;
					}
					activity.bookmarkPage = -1;
					// A found index of 0 means no bookmark (-1), other negatives pass through
					// unchanged, and the top is clamped; with 200 pages, 300 becomes 199.
					if (activity.bookmarkString != null) {
						int bookmarkLogical = preBook.findPageIndex("R", activity.fontSize, activity.bookmarkString);
						if (bookmarkLogical == 0) {
							bookmarkLogical = -1;
						} else if (bookmarkLogical >= activity.book.totalPage) {
							bookmarkLogical = activity.book.totalPage - 1;
						}
						activity.bookmarkPage = bookmarkLogical;
					}
					// Colon-separated strings are each mapped, empty segments skipped and
					// out-of-range indexes dropped; any exception leaves an empty list.
					activity.linkReturnHistory = new ArrayList<Integer>();
					try {
						if (activity.linkReturnPage != null && activity.linkReturnPage.length() > 0) {
							String[] split = activity.linkReturnPage.split(":");
							for (String s: split) {
								if (s.length() > 0) {
									int linkReturnLogical = preBook.findPageIndex("R", activity.fontSize, s);
									if (linkReturnLogical >= 0 && linkReturnLogical < activity.book.totalPage) {
										activity.linkReturnHistory.add(Integer.valueOf(linkReturnLogical));
									}
								}
							}
						}
					} catch (Exception e) {
						if (AppConfig.debugLog) e.printStackTrace();
						activity.linkReturnHistory = new ArrayList<Integer>();
					}
	
					if (AppConfig.debugLog) android.util.Log.d("BookViewActivity#PrepareBook", "mCurrentPage="+activity.currentPage+" ,mBookmarkPage="+activity.bookmarkPage);
					// ここまでアドオン本オープン
				}else{ // !endsWith(".ebipre")
					// Here entries are plain numbers, so "3:17" gives [3, 17]; one non-numeric
					// entry throws and empties the whole list.
					activity.linkReturnHistory = new ArrayList<Integer>();
					try {
						if (activity.linkReturnPage != null && activity.linkReturnPage.length() > 0) {
							String[] split = activity.linkReturnPage.split(":");
							for (String s: split) {
								if (s.length() > 0) {
									activity.linkReturnHistory.add(Integer.valueOf(Integer.parseInt(s)));
								}
							}
						}
					} catch (Exception e) {
						if (AppConfig.debugLog) e.printStackTrace();
						activity.linkReturnHistory = new ArrayList<Integer>();
					}
					boolean partial = activity.fileUri.endsWith(".part");
					// BookImage asks the download service for the pages of a .part book.
					if (partial) activity.waitForEbiDownload();
					boolean stitched = AppPreferences.getAppPreferences(activity).getBoolean("use_filter", false);
					// Partial adds 1 and stitched adds 2, so a filtered .part file gets 3.
					int flags = (partial ? 1 : 0) + (stitched ? 2 : 0);
					activity.book = new EBook(activity, activity.fileUri, activity.envKey, flags, AppConfig.debugLog, AppConfig.traceEnabled, "03.01.03.01");
					if (DefaultFlags.envCheckEnabled) {
						// 1 or 3 reopen the book with envKey; -1 hides progress and aborts on the
						// UI thread; other values continue.
						int chkEnvResult = activity.checkEnvironment(activity.book, activity.fileUri);
						if (chkEnvResult== 1 || chkEnvResult== 3) {
							activity.book.reopen(activity, activity.envKey);
						} else if(chkEnvResult== -1){
							if (AppConfig.debugLog) android.util.Log.d("BookViewActivity#PrepareBook", "checkEnvironment failed");
							activity.runOnUiThread(new CheckEnvironmentFailedRunnable(this));
							return;
						}
					}
	
				}
				if (AppConfig.verboseReader) android.util.Log.v("BookViewActivity#PrepareBook", activity.book.toString());
				if (AppConfig.debugLog) android.util.Log.d("BookViewActivity#PrepareBook", "mLinkReturnPage="+activity.linkReturnHistory);
	
				activity.pageCount=activity.book.totalPage;
				// The last argument is true only when an EbiPre is open.
				activity.pageView.startReading(activity.book, activity.currentPage, activity.downloadUri, activity.preBook != null);
				activity.runOnUiThread(new NavigationRefreshRunnable(this));
				
			}catch(BookViewException e){
				// A BookViewException shows the abort dialog and keeps book and preBook as they
				// are.
				if (AppConfig.debugLog) e.printStackTrace();
				activity.showAbortDialog(e);
				return;
			}
			catch (Exception e) {
				// Any other failure clears both books, aborts, and hides progress on the UI
				// thread.
				activity.preBook = null;
				activity.book=null;
				if (AppConfig.debugLog) e.printStackTrace();
				activity.abortPrepare();
				activity.runOnUiThread(new PrepareFailedRunnable(this));
			}finally{
				activity.skipSave = false;
			}
		}// end PrepareBook
	
	}

}
