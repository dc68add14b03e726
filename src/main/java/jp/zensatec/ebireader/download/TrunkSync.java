/*
 * Reconciles the local books table with the server. syncTrunk sends the downloaded non-photobook
 * books as tab-joined parallel lists, applies any deletions returned, stamps the sync time, and
 * then does the same for JPN-PHB- photobooks. It can optionally delete files in the app directory
 * that no remaining row refers to. The sync_time preference, in epoch seconds, is shared with
 * checkAndDeleteAll, which removes the synced set of books once that time is older than
 * AppConfig.cacheExpirySeconds.
 */
package jp.zensatec.ebireader.download;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.db.BookContract;
import jp.zensatec.ebireader.db.EcBookContract;
import jp.zensatec.ebireader.prefs.AppPreferences;

public class TrunkSync {
	private static final String[] FILE_PROJECTION = {
		"_id", "bookId",
		"fileName", "trunkID" };
	
	Context context;
	public TrunkSync(Context context) {
		this.context = context;
	}
	
	
	/**
	 * Each element is a Map with bookid and mode; only mode del acts, deleting rows with that
	 * bookId. For example, a del entry matching one row plus an entry with any other mode returns
	 * 1. The catalogue cache is cleared whenever the list is non-null, even when it is empty.
	 */
	public static int applyBookChanges(Context context, List l) {
		int updated = 0;
        if (l!=null) {
        	for (Object o : l) {
        		Map m = (Map)o;
        		String bookid = (String)m.get("bookid");
        		String mode = (String)m.get("mode");
        		
        		if (AppConfig.debugLog) {
        			Log.d("TrunkSyncFunc", "syncLocalBook: bookid="+bookid+"  mode="+mode);        			
        		}
        		
        		if ("del".equals(mode)) {
        			// delete from local database
        			int count = context.getContentResolver().delete(BookContract.booksUri,
        					"bookId =? ", new String[] {bookid});
        			updated+=count;
        		}
        	}

			// delete cached catalogue
			int cached = context.getContentResolver().delete(EcBookContract.ecBooksUri, null, null);
			if (AppConfig.debugLog) {
				Log.d("TrunkSyncFunc", "syncLocalBook: cached ecbook="+cached);
			}
        		
        }
        
        return updated;
	}
	
	/**
	 * Collects the file-name stems of qualifying rows and deletes each plain file in appDirectory
	 * whose name contains none of them. For example, fileName ABC.epub keeps both ABC.epub and
	 * ABC_cover.jpg. With no qualifying rows it returns before touching any file.
	 */
	private void cleanLocalFiles() {
		ArrayList<String> bookIDs = new ArrayList<String>();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver()
					.query(BookContract.booksUri, FILE_PROJECTION,
				"folder_id != 3 AND flags = 0 AND LENGTH(IFNULL(fileURI, '')) > 1",
				null, null);

			if (cursor == null || cursor.getCount() == 0) {
				return;
			}
			
			if (AppConfig.debugLog) {
				Log.d("TrunkSyncFunc", "cleanLocalFiles: " + cursor.getCount());
			}

			while (cursor.moveToNext()) {
				String fname = cursor.getString(cursor
						.getColumnIndex("fileName"));
				if (fname != null && fname.length() > 0) {
					// The stem ends before the first dot, so a.b.epub gives a.
					fname = fname.indexOf('.') >= 0 ? fname.substring(0, fname.indexOf('.')) : fname;
					if (AppConfig.debugLog) {
						Log.d("TrunkSyncFunc", "DB fileName=" + fname);
					}
					bookIDs.add(fname);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		try {
			if (bookIDs.size() > 0) {
				String dpath = AppConfig.appDirectory;
				File[] files = new File(dpath).listFiles();
				
				for (File f : files) {
					
					// skip directories, fonts and temporary files
					if (f.isDirectory() 
							|| f.getName().contains("font")
							|| f.getName().contains("tmp")
							) {
						continue;
					}
					
					boolean remain = false;
					for (String id : bookIDs) {
						// This is a substring test, so a short stem can keep files belonging to
						// other ids.
						if (f.getName().contains(id)) {
							remain = true;
						}
					}
					if (AppConfig.debugLog) {
						Log.v("TrunkSyncFunc", "cleanLocalFiles: "
								+ f.getName() + " " + remain);
					}
					if (!remain) {
						f.delete();
					}
				}
			}
		} catch (Exception er) {
			if (AppConfig.debugLog) {
				er.printStackTrace();
			}
		}		
	}
	
	/**
	 * Stores the current epoch seconds plus the offset; syncTrunk passes 0.
	 */
	public static void setSyncTime(Context context, int seconds) {
		long currentTime = new Date().getTime()/1000L + seconds;
		
		AppPreferences.getAppPreferences(context).edit().putLong("sync_time", currentTime).commit();
	}
	
	/**
	 * Returns five lists, filled in step: ids, the country XX, trunkID (or 0 when empty), the flag
	 * 0, and a null fifth entry. Returns null when no row qualifies or the query throws.
	 */
	public static List[] getSyncBookLists(Context context) {
		List<String> books = new ArrayList<String>();
		List<String> countries = new ArrayList<String>();
		List<String> status = new ArrayList<String>();
		List<String> flags = new ArrayList<String>();
		
		Cursor cursor=null;
		try {
			cursor = context.getContentResolver()
				.query(BookContract.booksUri, FILE_PROJECTION,
				"(folder_id != 3 AND downloadDate <> 0  AND flags = 0 AND bookId NOT LIKE '%-9-%' AND bookId NOT LIKE 'JPN-PHB-%')",
				null, null);
			
			if (cursor == null || cursor.getCount() == 0) {
				return null;
			}
			while (cursor.moveToNext()) {
				String bookID = cursor.getString(cursor.getColumnIndex("bookId"));
				String trunkID = cursor.getString(cursor.getColumnIndex("trunkID"));
				
				if (bookID != null) {
					books.add(bookID);
					countries.add("XX");
					
					if (trunkID==null || trunkID.length()<1) {
						trunkID = Integer.toString(0);
					}
					
					status.add(trunkID);
					flags.add("0");
				}
			}
			
			return new List[] {books, countries, status, flags, null};
			
		} catch (Exception er) {
			if (AppConfig.debugLog) {
				er.printStackTrace();
			}			
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}		
	
	/**
	 * Returns the ids of downloaded JPN-PHB- books, or null when there are none or the query
	 * throws.
	 */
	public static List getPhbBookIds(Context context) {
		List<String> books = new ArrayList<String>();
		
		Cursor cursor=null;
		try {
			cursor = context.getContentResolver().
					query(BookContract.booksUri, FILE_PROJECTION, 
					"(downloadDate <> 0  AND bookId LIKE 'JPN-PHB-%')", null, null);
			
			if (cursor == null || cursor.getCount() == 0) {
				return null;
			}
			while (cursor.moveToNext()) {
				String bookID = cursor.getString(cursor.getColumnIndex("bookId"));
				if (bookID != null ) {
					books.add(bookID);					
				}
			}
			
			return books;
			
		} catch (Exception er) {
			if (AppConfig.debugLog) {
				er.printStackTrace();
			}			
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}		
	
	public static int checkAndDeleteAll(Context context) {
		int deleted = 0;
		
		int checkSyncTime = getSyncElapsedSeconds(context);

		// A sync_time that was never stored reads as 0, so the elapsed time equals the current
		// epoch seconds.
		if (checkSyncTime < AppConfig.cacheExpirySeconds) {
			if (AppConfig.debugLog) {
				Log.d("TrunkSyncFunc", "syncTime: "+checkSyncTime +
					" within "+AppConfig.cacheExpirySeconds);				
			}
		} else {
			if (AppConfig.debugLog) {
				Log.d("TrunkSyncFunc", "checkAndDeleteAll");
			}
			
			// Setting this override to 1 suppresses the deletion, and deleted then stays 0.
			if (!"1".equals(AppConfig.getOverride("test.sync.nodelete"))) {
				
				// delete all synced books
				deleted = context.getContentResolver().delete(BookContract.booksUri, 
						"(folder_id != 3 AND downloadDate <> 0  AND flags = 0 AND bookId NOT LIKE '%-9-%' AND bookId NOT LIKE 'JPN-PHB-%')", null);
				
				if (AppConfig.debugLog) {
					Log.d("TrunkSyncFunc", "DELETED: " + deleted);
				}				
			}
		}
		return deleted;	
	}
	
	public static int getSyncElapsedSeconds(Context context) {
		long currentTime = new Date().getTime()/1000L;
		long prevSync = AppPreferences.getAppPreferences(context).getLong("sync_time", 0);
		
		if (AppConfig.debugLog) {
			Log.d("TrunkSyncFunc", "prevSync: "+ prevSync + "  now: "+ currentTime);
		}

		return (int)(currentTime-prevSync);
	}
	
	
	// sync with api
	public void syncTrunk(boolean cleanUnnecessary) 
	throws CodedException {
		ApiClient apiclient = new ApiClient(context);
		
		// sync titles
		List[] bookLists = getSyncBookLists(context);
		List titleBookList = null;
		if (bookLists!=null) {
			// The arguments are passed as ids, trunk states, countries and flags, which is not the
			// order in which they are stored in the array.
			titleBookList = apiclient.synchronizeLocal(bookLists[0].size(), 
					TextUtils.join("\t", bookLists[0]),
					TextUtils.join("\t", bookLists[2]),
					TextUtils.join("\t", bookLists[1]), 
					TextUtils.join("\t", bookLists[3]),
					null);		
		}
		// Stamped even when there was nothing to send, but not when the request above throws.
		setSyncTime(context,0);
		if (titleBookList!=null) {
			applyBookChanges(context, titleBookList);
		}
		
		// sync bookmarks
		List phbBookIDs = getPhbBookIds(context);
		List bookmarkList2 = null;
		if (phbBookIDs!=null) {
			bookmarkList2 = apiclient.synchronizePhotobook(phbBookIDs.size(), TextUtils.join("\t", phbBookIDs));
		}
		
		// apply bookmark changes
		if (bookmarkList2!=null) {
			applyBookChanges(context, bookmarkList2);		
		}	
		
		// clean orphan files
		if (cleanUnnecessary) {
			// This runs after the deletions, so removed rows no longer protect their files.
			cleanLocalFiles();
		}
	}

}
