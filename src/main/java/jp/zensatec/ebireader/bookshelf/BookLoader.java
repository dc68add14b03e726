/*
 * Builds a bookshelf query from the loader's Bundle arguments and the stored series and offline
 * settings, and turns the matching book rows into a list of BookData. loadData composes a WHERE
 * clause from the folder, a raw query string, the search text, offline mode and a series ID, then
 * an ORDER BY from the sort key and direction. It passes both to queryBooks, which runs one
 * content-resolver query and maps each row. When a folder ID needs a name lookup, the folder's
 * name is pushed to the fragment before the book query runs.
 */
package jp.zensatec.ebireader.bookshelf;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.deviceinfo.AsyncDataLoader;
import app.deviceinfo.LoadResult;
import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.db.BookContract;
import jp.zensatec.ebireader.db.DownloadStateManager;
import jp.zensatec.ebireader.db.FolderContract;

/**
 * A Loader class to load books
 *
 */
public class BookLoader extends AsyncDataLoader {
	/**
	 * Receives the folder name found during loadData; it is only called when the lookup returns a
	 * non-empty name.
	 */
	private BookListFragment folderListener;
	/**
	 * Read on each load for folder_id, sort_key, sort_order, search_text, query_string and
	 * series_id.
	 */
	private Bundle arguments;

	public BookLoader(Context context, BookListFragment folderListener, Bundle arguments) {
		super(context);
		this.folderListener = folderListener;
		this.arguments = arguments;
	}

	/**
	 * Columns read in normal mode, which queryBooks maps one-to-one onto BookData fields.
	 */
	private static final String[] BOOK_COLUMNS = { 
			"_id",
			"bookName",
			"writer",
			"image",
			"bookMark",
			"readDate",
			"bodyFormat",
			"flags",
			"spineURL",
			"bookId",
			"folder_id",
			"publisher",
			"currentPage",
			"totalPage",
			"bookInfo",
			"isLocal",
			"downloadable",
			"fileURI" 
	};

	// for series mode
	private static final String[] SERIES_BOOK_COLUMNS = {
			"_id",
			"bookName",
			"writer",
			"image",
			"bookMark",
			"readDate",
			"bodyFormat",
			"flags",
			"spineURL",
			"bookId",
			"folder_id",
			"publisher",
			"currentPage",
			"totalPage",
			"bookInfo",
			"isLocal",
			"downloadable",
			"volumeTitle",
			"titleID",
			"volumeCount",
			"seriesID",
			"localCount",
			"fileURI", 
			"minVolumeIndex" 
	};

	// to look up the folder name
	private static final String[] FOLDER_COLUMNS  = {
			"_id",
			"folderName",
	};

	/**
	 * Returns null, not an empty list, when the provider gives no cursor or no rows, so callers
	 * must handle a null entry list. In series mode the last selected column is swapped by sort
	 * key, and five BookData fields are filled from series columns.
	 */
	private List queryBooks(String selection, String sortOrder, boolean isSeriesMode, int sortKey) {
		if (AppConfig.debugLog) Log.d("BookLoader", "queryDatabase: selection=" + selection);

		String selectedColumns[] = BOOK_COLUMNS;
		if (isSeriesMode) {
			if (AppConfig.debugLog) Log.d("BookLoader", "query for series mode");
			selectedColumns = new String[SERIES_BOOK_COLUMNS.length];
			// Copies every series column except the last; fileURI is second to last and is
			// therefore always kept.
			for (int i=0; i<selectedColumns.length-1; i++) {
				selectedColumns[i] = SERIES_BOOK_COLUMNS[i];
			}

			// the last column depends on the sort key
			if (sortKey == 2) {
				// With sortKey 2 the last column becomes maxBBDate; any other key keeps
				// minVolumeIndex.
				selectedColumns[selectedColumns.length-1] = "maxBBDate";
			} else {
				selectedColumns[selectedColumns.length-1] = "minVolumeIndex";
			}
		}

		List entries = new ArrayList();
		Cursor cursor = null;
		try {
			ContentResolver resolver = getContext().getContentResolver();
			cursor = resolver.query(
					BookContract.booksUri,
					selectedColumns,
					selection,
					null, // selectionArgs
					sortOrder);

			// The finally block still closes a non-null cursor on these early returns.
			if (cursor == null) { return null; }
			if (cursor.getCount() == 0) { return null; }
			String bodyFormat;
			String bookMarkPage;
			String writer;
			while (cursor.moveToNext()) {
				bodyFormat = cursor.getString(cursor.getColumnIndex("bodyFormat"));

				bookMarkPage = cursor.getString(cursor.getColumnIndex("bookMark"));
				// A null bookmark, or one starting with "-" such as "-1", counts as no bookmark.
				boolean hasBookMark = bookMarkPage != null && !bookMarkPage.startsWith("-");
				writer = cursor.getString(cursor.getColumnIndex("writer"));
				// Only under debug logging is the format appended to the writer, e.g. "Name
				// [ebija]" when bodyFormat is null; the "ebija" default never matches the
				// page-format prefixes checked later.
				if (AppConfig.debugLog) {
					if (bodyFormat == null) {
						bodyFormat = "ebija";
					}
					writer += " [" + bodyFormat + "]";
				}

				String imageURL = cursor.getString(cursor.getColumnIndex("image"));
				String spineImage = cursor.getString(cursor.getColumnIndex("spineURL"));

				// The stored spine is kept only when it is non-empty and the cover is an http URL.
				// Otherwise it is derived from the cover, e.g. "cover.png" becomes "cover_s.png"
				// (every ".png" is replaced), and a null or empty cover passes through unchanged.
				if ((spineImage != null && spineImage.length() != 0) && imageURL != null && imageURL.startsWith("http")) {
					// use spine image
				} else {
					if (imageURL != null && imageURL.length() > 0) {
						spineImage = imageURL.replace(".png", "_s.png");
					} else {
						spineImage = imageURL;
					}
				}

				BookData bookData = new BookData();
				bookData.rowId = cursor.getInt(cursor.getColumnIndex("_id"));
				bookData.title = cursor.getString(cursor.getColumnIndex("bookName"));
				bookData.author = writer;
				bookData.thumbnail = imageURL;
				bookData.spine = spineImage;
				bookData.bookmark = hasBookMark;

				String viewingHash = cursor.getString(cursor.getColumnIndex("readDate"));
				// Any non-null readDate other than "0" marks the book as read.
				if (viewingHash != null && !"0".equals(viewingHash)) {
					bookData.readDone = true;
				}
				bookData.flag = cursor.getInt(cursor.getColumnIndex("flags"));
				bookData.bookId = cursor.getString(cursor.getColumnIndex("bookId"));
				bookData.folder = cursor.getInt(cursor.getColumnIndex("folder_id"));
				bookData.publisher = cursor.getString(cursor.getColumnIndex("publisher"));
				bookData.currentPage = cursor.getInt(cursor.getColumnIndex("currentPage"));

				// current page is unknown for these formats
				if (bodyFormat != null && (bodyFormat.startsWith("zbf") || bodyFormat.startsWith("lvf") || bodyFormat.startsWith("book"))) {
					bookData.currentPage = -1;
				}

				bookData.totalPage = cursor.getInt(cursor.getColumnIndex("totalPage"));
				bookData.bookInfo = cursor.getString(cursor.getColumnIndex("bookInfo"));
				// remove CRLF from the book info
				byte[] delimit = { 0x0d, 0x0a }; // CRLF
				if (bookData.bookInfo != null && bookData.bookInfo.length() > 0) {
					// Removes only CR followed by LF; a lone CR or LF stays in the text.
					bookData.bookInfo = bookData.bookInfo.replaceAll(new String(delimit), "");
				}

				// Only isLocal values above 1 ask the download state manager whether the file
				// named by fileURI has finished downloading.
				if (cursor.getInt(cursor.getColumnIndex("isLocal")) > 1) {
					String bookFile = cursor.getString(cursor.getColumnIndex("fileURI"));
					bookData.isLocal = DownloadStateManager.getInstance(getContext()).isDownloadCompleted(bookFile);
				}
				String downloadable = cursor.getString(cursor.getColumnIndex("downloadable"));
				// The check ignores case, so "NG" and "ng" both set noDownload.
				if (downloadable != null && downloadable.equalsIgnoreCase("ng")) {
					bookData.noDownload = true;
				}
				if (AppConfig.verboseLog) Log.d("BookLoader", "book: " + bookData.title + " " + bookData.bookId + " " + bookData.flag);

				// When series mode
				if (isSeriesMode) {
					// Series data is stored in general-purpose fields: volumeTitle in note,
					// titleID in downloadState, volumeCount in lastPosition, seriesID in hash and
					// localCount in sortKey. Readers of series entries must use this mapping.
					bookData.note = cursor.getString(cursor.getColumnIndex("volumeTitle"));
					bookData.downloadState = cursor.getInt(cursor.getColumnIndex("titleID"));
					bookData.lastPosition = cursor.getInt(cursor.getColumnIndex("volumeCount"));
					bookData.hash = cursor.getString(cursor.getColumnIndex("seriesID"));
					bookData.sortKey = cursor.getInt(cursor.getColumnIndex("localCount"));
				}

				entries.add(bookData);
			}// while(cursor loop) 
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return entries;
	}

	/* (non-Javadoc)
	 * @see app.deviceinfo.AsyncDataLoader#loadData()
	 */
	@Override
	public LoadResult loadData() {
		long time = new Date().getTime();
		if (AppConfig.debugLog) Log.i("BookLoader", "==> loadInBackground: " + Thread.currentThread().getName());

		StringBuffer whereClause;
		StringBuffer orderByClause;
		String folderTitle;
		Cursor folderCursor;

		// Bundle getters give 0, false or null for missing keys, so an empty Bundle means folder
		// 0, sort key 0, ascending order, no search and no series.
		int queryFolder = arguments.getInt("folder_id");
		int sortKey = arguments.getInt("sort_key");
		boolean sortOrder = arguments.getBoolean("sort_order");
		CharSequence searchKey = arguments.getString("search_text");
		String queryString = arguments.getString("query_string");
		int seriesId = arguments.getInt("series_id");

		if (AppConfig.debugLog) Log.d("BookLoader", "args=" + arguments.toString());

		// ------ Create search conditions as text
		whereClause = new StringBuffer();
		// Folder 1 gets a fixed filter. Folders -1 to -8 skip the name lookup and use query_string
		// if it is given. Any other ID looks up its name and filters on that folder_id.
		if (queryFolder == 1) {
			whereClause.append("(NOT (folder_id = 3 AND download <> 0) AND (folder_id <> 5) AND (bookId NOT LIKE 'JPN-PHB-%'))");
		} else if (queryFolder != -1
				&& queryFolder != -2
				&& queryFolder != -3
				&& queryFolder != -4
				&& queryFolder != -5
				&& queryFolder != -6
				&& queryFolder != -7
				&& queryFolder != -8) {
			folderTitle = null;
			folderCursor = null;
			try {
				folderCursor = getContext().getContentResolver().query(
						FolderContract.foldersUri, 
						FOLDER_COLUMNS, 
						"_id = " + queryFolder,
						null, // selectionArgs
						null); // ORDER BY: null = as default
				if (folderCursor != null && folderCursor.moveToNext()) {
					folderTitle = folderCursor.getString(folderCursor.getColumnIndex("folderName"));
					if (folderTitle != null && folderTitle.length() > 0) {
						folderListener.setFolderTitle(folderTitle);
					}
				}
			} catch (Exception e) {
				if (AppConfig.debugLog) e.printStackTrace();
			} finally {
				if (folderCursor != null) {
					folderCursor.close();
				}
			}
			whereClause.append("folder_id = " + queryFolder);
		} else if (queryString != null) {
			whereClause.append(queryString);
		}

		// ------ Create sort conditions as text
		orderByClause = new StringBuffer();
		// sortKey indexes BookContract.searchColumns directly. For example, sortKey 2 with
		// sort_order true gives "<column> DESC, bookNameK ASC, bookId ASC", while sortKey 0 gets
		// no bookNameK tie-break.
		orderByClause.append(BookContract.searchColumns[sortKey]);
		if (sortOrder) {
			orderByClause.append(" DESC");
		} else {
			orderByClause.append(" ASC");
		}
		if (sortKey != 0) {
			orderByClause.append(", bookNameK ASC");
		}
		// A series view discards the column sort and orders by volumeIndex in the requested
		// direction, still followed by the bookId tie-break.
		if (seriesId > 0) {
			orderByClause = new StringBuffer();
			orderByClause.append("volumeIndex");
			if (sortOrder) {
				orderByClause.append(" DESC");
			} else {
				orderByClause.append(" ASC");
			}
		}
		orderByClause.append(", bookId ASC");

		// ------ If a search text is given
		if (searchKey != null && searchKey.length() > 0) {
			String regex1 = "%";
			String regex2 = "_";
			String regex3 = "'";
			// Strips %, _ and ' so the text can sit inside the quoted LIKE patterns below, e.g.
			// "50%_off" becomes "50off".
			CharSequence formatedStr = searchKey.toString().replaceAll(regex1, "").replaceAll(regex2, "").replaceAll(regex3, "");
			// A search replaces the whole folder or query-string filter, so it covers every
			// folder. Folder 4 narrows it to JPN-PHB- book IDs, the prefix that the folder 1
			// filter excludes.
			whereClause = new StringBuffer();
			if (queryFolder != 4) {
				whereClause.append("(NOT (folder_id = 3 AND download <> 0) AND (folder_id <> 5))");
			} else {
				whereClause.append("(NOT (folder_id = 3 AND download <> 0) AND (folder_id <> 5) AND (bookId LIKE 'JPN-PHB-%'))");
			}
			whereClause.append(" AND ("
					+ "bookName LIKE '%" + formatedStr + "%'");
			whereClause.append(" OR bookNameK LIKE '%" + formatedStr + "%'");
			whereClause.append(" OR writer LIKE '%" + formatedStr + "%'");
			whereClause.append(" OR writerK LIKE '%" + formatedStr + "%' )");
		}

		// ------ Check settings 
		boolean seriesMode = BookshelfPrefs.isSeriesMode(getContext());
		// These folders always list single books, even when the series-mode setting is on.
		if (queryFolder == -3
				|| queryFolder == -2
				|| queryFolder == -4
				|| queryFolder == -5
				|| queryFolder == -6
				|| queryFolder == -1
				|| queryFolder == 3
				|| queryFolder == 5) {
			seriesMode = false;
		}

		// ------ Check settings 
		boolean offlineMode = BookshelfPrefs.isOfflineMode(getContext());
		if (offlineMode) {
			// only books with a local file or non-zero flags
			if (whereClause.length() > 0) {
				whereClause.append(" AND ");
			}
			whereClause.append("(LENGTH(IFNULL(fileURI, '')) > 0 OR flags != 0)");
		}

		// if titleID is specified
		if (seriesId > 0) {
			seriesMode = false;
			if (whereClause.length() > 0) {
				whereClause.append(" AND ");
			}
			whereClause.append("titleID=" + seriesId);
		}

		// ------ Execute
		String sort = null;
		// The ORDER BY always ends with the bookId tie-break by this point, so a sort string is
		// always passed.
		if (orderByClause.length() > 0) {
			sort = orderByClause.toString();
		}
		// entries may be null when nothing matches, and it is wrapped as is.
		List entries = queryBooks(whereClause.toString(), sort, seriesMode, sortKey);
		LoadResult result = new LoadResult(entries);

		if (AppConfig.debugLog) Log.d("BookLoader", "loadInBackground END in "
				+ (new Date().getTime() - time) + " ms");
		return result;
	}

	@Override
	public Object loadInBackground() {
		return loadData();
	}

}
