/*
 * Builds a BookInfoResult for one book, holding the visible volumes of its title with their local
 * download ids and the volume that follows it. Online, loadInfo reads the title JSON from a
 * content-provider cache that is valid for an hour, or else from ApiClient, and writes fresh
 * replies back to that cache. It then filters the volumes, matches them against downloaded rows
 * and picks the next volume. When offline, or when any online step throws, queryLocalInfo instead
 * finds only the next volume from the local books table ordered by volumeIndex.
 */
package jp.zensatec.ebireader.bookinfo;

import android.content.AsyncTaskLoader;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.db.BookContract;
import jp.zensatec.ebireader.db.EcBookContract;
import jp.zensatec.ebireader.download.ApiClient;
import jp.zensatec.ebireader.download.TrunkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loader for title info from the EC server, falling back to local books when offline
 */
public class BookInfoLoader extends AsyncTaskLoader<BookInfoResult> {
	/**
	 * The requested id as given; loadInfo rewrites only a local copy, and queryLocalInfo matches
	 * rows against this unchanged value.
	 */
	private String bookId;
	/**
	 * loadInfo reads index 2 as the cached JSON text and index 3 as the store time in
	 * milliseconds.
	 */
	private static final String[] CACHE_PROJECTION = {
		"_id", "bookID", "contents", "time" };
	/**
	 * queryLocalInfo reads these columns by position 0 to 3, so their order must stay in step with
	 * those reads.
	 */
	private static final String[] BOOK_PROJECTION = {
		"_id", "bookName", "bookId", "volumeIndex" };
	
	public BookInfoLoader(Context context, String mBookId) {
		super(context);
		bookId = mBookId;
	}	
	
    /**
     * Returns the first row, ordered by volumeIndex, whose volume differs from that of the latest
     * row matching bookId. For example, rows (A,1),(B,2),(C,2),(D,3) with bookId B give D, because
     * C shares volume 2. Returns null when nothing matches, when the match is in the last volume,
     * or when the query throws; only localId, title and bookId are filled.
     */
    private TitleBook queryLocalInfo() {		
		Cursor cursor= null;
		try {
			// The subquery collects the titleIDs of rows matched by LIKE against the id, so every
			// volume of that title comes back.
			String where = "titleID IN (SELECT titleID FROM books WHERE bookId LIKE ?)";
			
			cursor = getContext().getContentResolver().query(BookContract.booksUri, 
					BOOK_PROJECTION, where, new String[] { bookId }, "volumeIndex");
			if (cursor!= null && cursor.getCount()>=1) {
				int volume = 0;
				boolean found = false;	
				while (cursor.moveToNext()) {
					int localId = cursor.getInt(0);
					String title = cursor.getString(1);
					String bookID = cursor.getString(2);
					int volumeID = cursor.getInt(3);
					
					if (AppConfig.verboseReader) {
						Log.d("ECBookInfoLoader", "checking ID="+localId + " title="+title+" bookID="+bookID+" volume="+volumeID);
					}
					
					// This test runs before the id test, so the matching row itself is never
					// returned.
					if (found && volumeID != volume) {
						TitleBook book = new TitleBook(this);
						
						book.localId = cursor.getInt(0);
						book.title = cursor.getString(1);
						book.bookId = cursor.getString(2);
						
						if (AppConfig.debugLog) {
							Log.d("ECBookInfoLoader", "matched: "+book.toString());
						}
						return book;					
					}
					
					
					if (bookID.equalsIgnoreCase(this.bookId)) {
						found = true;
						if (AppConfig.verboseLog) {
							Log.d("ECBookInfoLoader", "** found");
						}
						volume = volumeID;
					}
				}
				
			}			
			
		} catch(Exception er) {
			if (AppConfig.debugLog) {
				Log.d("ECBookInfoLoader", "error getting local ec info", er);	
			}			
		} finally {
			if (cursor!=null) {
				cursor.close();
			}
		}
		return null;
    }
	
	/**
	 * Online, null comes back when the API yields nothing, when the status is not 0000, or when
	 * titleData is missing; only an exception falls through to queryLocalInfo.
	 */
	public BookInfoResult loadInfo() {		
		if (!TrunkHttpClient.isNetworkConnected(getContext())) {
			TitleBook nextBook = queryLocalInfo();
			
			if (nextBook!=null) {
				BookInfoResult result = new BookInfoResult();
				result.nextBook = nextBook;
				return result;
			}
			return null;
		}
		
		try {
			String sBookID = bookId;
			// Ids containing -9-B are looked up, requested and cached under the -0-0 form, and
			// this rewritten id is also the default for thisBookID.
			if (sBookID.contains("-9-B")) {
				sBookID = sBookID.replace("-9-B", "-0-0");
			}		
			
			Cursor cursor = getContext().getContentResolver().query(
					EcBookContract.ecBooksUri, CACHE_PROJECTION, "bookID=?",
					new String[] { sBookID }, null);
			String sBookInfo = null;
			JSONObject titleData = null;
			JSONObject jData = null;
			if (cursor != null) {
				if (cursor.moveToNext()) {
					// A row stored at 10:00 is used until just before 11:00; after that the API is
					// asked again.
					long dbTime = cursor.getLong(3);
					long currentTime = new Date().getTime();
					if (AppConfig.debugLog)
						Log.d("ECBookInfoLoader",
								"time=" + dbTime + " now=" + currentTime);
					// cached detail info is valid for 1 hour
					if (dbTime > currentTime - 3600000L) {
						sBookInfo = cursor.getString(2);
					}
				}
				cursor.close();
				if (sBookInfo != null) {
					jData = new JSONObject(sBookInfo);
					titleData = jData.getJSONObject("titleData");
				}
			}

			// Reached when there was no cache row, the row was stale, or the cursor was null.
			if (jData == null) {
				ApiClient apiClient = new ApiClient(getContext());
				sBookInfo = apiClient.getEcBookInfo(sBookID, "30101", "XX");
				if (AppConfig.debugLog)
					Log.d("ECBookInfoLoader", "bookInfo: " + sBookInfo);
				if (sBookInfo == null) {
					return null;
				}
				jData = new JSONObject(sBookInfo);
				titleData = jData.getJSONObject("titleData");
				JSONObject jStatus = titleData.getJSONObject("status");
				String statusCode = jStatus.getString("statusCode");
				
				if (AppConfig.debugLog) {
					Log.d("ECBookInfoLoader", "statusCode: " + statusCode);
				}
				
				// A reply with any other status is neither cached nor used.
				if (!"0000".equals(statusCode)) {
					return null;
				}

				ContentValues cache = new ContentValues();
				cache.put("bookID", sBookID);
				cache.put("contents", sBookInfo);
				cache.put("time", new Date().getTime());
				// Deleting before inserting keeps this path at one cache row per id.
				getContext().getContentResolver().delete(EcBookContract.ecBooksUri,
						"bookID=?", new String[] { sBookID });
				getContext().getContentResolver().insert(EcBookContract.ecBooksUri,
						cache);
			}
			
			if (titleData != null) {
				BookInfoResult result = new BookInfoResult();	
				
				JSONObject thisBook = titleData.getJSONObject("thisBook");
				String thisBookID = null;
				// With org.json, getJSONObject throws when thisBook is absent, which sends control
				// to the local fallback.
				if (thisBook!=null && thisBook.has("titleBookBookID")) {
					thisBookID = thisBook.getString("titleBookBookID");
				}
				if (thisBookID==null) {
					thisBookID = sBookID;
				}
				
				JSONObject jdata1 = titleData.getJSONObject("titleBooks");
				JSONArray titleBooks = jdata1.getJSONArray("titleBook");
				
				List<TitleBook> books = new ArrayList<TitleBook>();
				
	            for (int i=0; i<titleBooks.length(); i++){
	            	JSONObject jBook = titleBooks.getJSONObject(i);	            	
	            	TitleBook book = new TitleBook(this);
					// Any of the five required fields that is missing throws, and the catch skips
					// only that entry.
					try {
						book.title = jBook.getString("titleBookName");
						book.bookId = jBook.getString("titleBookBookID");
						book.sampleId = jBook.getString("titleBookTachiyomiBookID");
						book.bookSku = jBook.getString("titleBookSKU");
						book.sampleSku = jBook.getString("titleBookTachiyomiSKU");
						if (jBook.has("titleBookBought")) {
							String sPurchase = jBook.getString("titleBookBought");
							if ("true".equalsIgnoreCase(sPurchase)) {
								book.bookPurchased = true;
							}
						}
						if (jBook.has("titleBookTrunkDeleteFlag")) {
	    					String sTrunkDeleted = jBook.getString("titleBookTrunkDeleteFlag");
	    					if ("true".equalsIgnoreCase(sTrunkDeleted)) {
	    						book.bookDeleted = true;
	    					}
	    				}
						// Only entries that carry this flag with the value false are listed;
						// entries without the flag are dropped.
						if (jBook.has("titleBookBrowserSpecialFlag")) {
	    					String sHiddenBook = jBook.getString("titleBookBrowserSpecialFlag");
	    					if ("false".equalsIgnoreCase(sHiddenBook)) {
	    						books.add(book);
	    						if (AppConfig.debugLog) {
	    							Log.d("ECBookInfoLoader", book.toString());
	    						}
	    					}
	    				}
					} catch (JSONException er) {
						if (AppConfig.debugLog) {
		            		er.printStackTrace();
		            	}
	            		continue;
					}						
				}
	            
	            
				// Only downloaded rows, those with a non-empty fileURI, supply local ids; a row
				// matching the full id does not also set sampleLocalId because of the else branch.
				Cursor cursor1 = getContext().getContentResolver().query(BookContract.booksUri, 
						new String[] { "_id", "bookId" }, 
						"LENGTH(IFNULL(fileURI, '')) > 0", 
						null, null);
				if (cursor1 != null) {
					while (cursor1.moveToNext()) {
						String bookID = cursor1.getString(1);
						Iterator<TitleBook> iter2 = books.iterator();
						while (iter2.hasNext()) {
							TitleBook book = iter2.next();
							if (bookID.equals(book.bookId)) {
								book.localId = cursor1.getInt(0);
								if (AppConfig.debugLog) {
									Log.d("ECBookInfoLoader", "matchID: "+bookID);
								}
							} else if (bookID.equals(book.sampleId)) {
								book.sampleLocalId = cursor1.getInt(0);
								if (AppConfig.debugLog) {
									Log.d("ECBookInfoLoader", "matchSample: "+bookID);
								}
							}
						}
					}
					cursor1.close();
				}
				
                result.books = books;
                
				// The match is case-insensitive on either id, so opening a sample also yields the
				// next full volume; the last volume leaves nextBook null, but books is still
				// returned.
				for (int i=0; i<books.size(); i++) {
					TitleBook b = books.get(i);
					if (thisBookID.equalsIgnoreCase(b.bookId) || thisBookID.equalsIgnoreCase(b.sampleId)) {
						// show next volume
						if (i < books.size()-1) {
							result.nextBook = books.get(i+1);
							if (AppConfig.debugLog) {
								Log.d("ECBookInfoLoader", "nextBook: "+ result.nextBook.title);
							}								
						}
						break;
					}
				}

				return result;
			}
			return null;
		} catch (Exception er) {
			if (AppConfig.debugLog) {
				er.printStackTrace();
			}
		}
		// Reached only after an exception in the online path.
		TitleBook nextBook = queryLocalInfo();
		if (nextBook!=null) {
			BookInfoResult result = new BookInfoResult();
			result.nextBook = nextBook;
			return result;
		}
		return null;		

	}


	/**
	 * AsyncTaskLoader calls this off the main thread, so the network and provider calls above run
	 * in the background.
	 */
	@Override
	public BookInfoResult loadInBackground() {
		return loadInfo();
	}
}
