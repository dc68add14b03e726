package jp.zensatec.ebireader.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.Date;
import java.util.HashMap;

import app.deviceinfo.MemoryInfo;
import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.BookRegistry;
import jp.zensatec.ebireader.net.ExceptionCatcher;
import jp.zensatec.ebireader.net.Support;

/**
 * Content provider for the reader's books, folders, settings, ecbooks and shop list tables under
 * the PROVIDER_NAME authority. Book and folder changes also notify the folders URI, because folder
 * queries can count books.
 */
public class EBookProviderHB extends ContentProvider
{
	private EBookDatabaseHelper dbHelper;

	private static final String	PROVIDER_NAME		= "id.brivavel.ebireader";

	private static final int BOOKS = 1;
	private static final int BOOK_ID = 2;
	private static final int FOLDERS = 3;
	private static final int FOLDER_ID = 4;
	private static final int DATABASE = 8;
	private static final int PREINSTALL = 9;
	private static final int SETTINGS = 10;
	private static final int ECBOOKS = 11;
	private static final int BULK_UPSERT = 12;
	private static final int FILTERS = 13;
	private static final int BOOK_INDEX = 14;
	private static final int SHOPLIST = 15;

	/**
	 * Maps each path below to one of the codes above. Anything else gives NO_MATCH and reaches a
	 * default branch, which throws.
	 */
	private static UriMatcher uriMatcher;
	private static HashMap<String, String> folderProjectionMap;

	static
	{
		// URI pattern matching code
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(PROVIDER_NAME, "books", BOOKS);
		// The # wildcard only matches a segment of digits, so the id segment that later methods
		// concatenate into WHERE clauses is always a number.
		uriMatcher.addURI(PROVIDER_NAME, "books/#", BOOK_ID);
		uriMatcher.addURI(PROVIDER_NAME, "folders", FOLDERS);
		uriMatcher.addURI(PROVIDER_NAME, "folders/#", FOLDER_ID);
		uriMatcher.addURI(PROVIDER_NAME, "database", DATABASE);
		uriMatcher.addURI(PROVIDER_NAME, "preinstall", PREINSTALL);
		uriMatcher.addURI(PROVIDER_NAME, "settings", SETTINGS);
		uriMatcher.addURI(PROVIDER_NAME, "ecbooks", ECBOOKS);
		uriMatcher.addURI(PROVIDER_NAME, "bulk_upsert", BULK_UPSERT);
		uriMatcher.addURI(PROVIDER_NAME, "filters", FILTERS);
		uriMatcher.addURI(PROVIDER_NAME, "book_index", BOOK_INDEX);
		uriMatcher.addURI(PROVIDER_NAME, "shoplist", SHOPLIST);
		folderProjectionMap = FolderContract.getProjectionMap();
	}

	private String pkgVersion = null;
	private int pkgVersionCode = 0;

	/*
	 * Initializes the content provider when it is created.
	 */
	@Override
	public boolean onCreate()
	{
		pkgVersion = Support.getPackageVersion(getContext());
		// Installs the handler on the thread that runs onCreate, which for a provider is the main
		// thread of the process.
		Thread.currentThread().setUncaughtExceptionHandler(
				new ExceptionCatcher("Version: " + pkgVersion, getContext()));
		pkgVersionCode = Support.getExtensionNumber(pkgVersion);
		// Extension numbers 1 to 29 are stored as AppConfig.errorCount, and 99 turns on debug
		// logging and test mode. Any other value changes neither setting.
		if( (pkgVersionCode > 0) && (pkgVersionCode < 30) )
		{
			AppConfig.errorCount = pkgVersionCode;
		}

		if( pkgVersionCode == 99 )
		{
			AppConfig.debugLog = true;
			if( AppConfig.debugLog ) Log.d("EBookProvider", "pkgVersion: " + pkgVersion);
			AppConfig.overridesEnabled = Support.activateTestMode();
		}

		if( AppConfig.debugLog ) Log.d("EBookProvider", "=====  EBookProvider  =====");
		if( AppConfig.debugLog ) Log.d("EBookProvider", MemoryInfo.getMemoryInfo());

		/*
		 * Creates a new helper object. Note that the database itself isn't opened until
		 * something tries to access it, and it's only created if it doesn't already exist.
		 */
		dbHelper = new EBookDatabaseHelper(this, getContext());
		// Returning true reports a successful start. The helper opens the database lazily on first
		// access.
		return (true);
	}

	/*
	 * 
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 * 
	 *      Returns the MIME type of a content URI
	 */
	@Override
	public String getType(Uri uri)
	{
		/**
		 * Chooses the MIME type based on the incoming URI pattern
		 */
		String type = "";
		// Only these seven patterns have a MIME type. The database, preinstall, filters,
		// bulk_upsert and book_index URIs throw here even though other methods accept them.
		switch( uriMatcher.match(uri) )
		{
			case BOOKS:

				// If the pattern is for books, returns the general content type.
				type = "vnd.android.cursor.dir/vnd.zensatec.book";
				break;

			case FOLDERS:

				// If the pattern is for folders, returns the general content type.
				type = "vnd.android.cursor.dir/vnd.zensatec.folder";
				break;

			case SETTINGS:

				// If the pattern is for settings, returns the general content type.
				type = "vnd.android.cursor.dir/vnd.zensatec.setting";
				break;

			case ECBOOKS:

				// If the pattern is for ecbooks, returns the general content type.
				type = "vnd.android.cursor.dir/vnd.zensatec.ecbook";
				break;

			case BOOK_ID:

				// If the pattern is for an individual book ID, returns the book ID content type.
				type = "vnd.android.cursor.item/vnd.zensatec.book";
				break;

			case FOLDER_ID:

				// If the pattern is for an individual folder ID, returns the folder ID content type.
				type = "vnd.android.cursor.item/vnd.zensatec.folder";
				break;

			case SHOPLIST:

				// If the pattern is for the shop list, returns the general content type.
				type = "vnd.android.cursor.dir/vnd.zensatec.shoplist";
				break;

				/*
				 * If the URI pattern doesn't match any permitted patterns, throws an exception. To a
				 * client, the exception will look as if the URI is invalid.
				 */
			default:

				throw new IllegalArgumentException("Unknown URI " + uri);

		}
		return (type);
	}

	/*
	 * 
	 * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
	 * 
	 * Adds a row with the given values to the table of the specified uri and returns
	 * the row's new URI. A null initialValues is treated as an empty row.
	 * The book index URI creates the book indexes instead.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues)
	{
		ContentValues values;

		// The row ID of the inserted row
		long rowID;

		// If the incoming values map isn't null, uses it for the new values.
		if( initialValues != null )
		{
			values = new ContentValues(initialValues);

		}
		else
		{
			// Otherwise, create a new value map
			values = new ContentValues();
		}

		// Gets a writeable database. This will trigger its creation if it doesn't already exist.
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// Stays null for book_index, which only builds indexes, and for a failed insert (db.insert
		// returns -1). Both cases return null.
		Uri insertedURL = null;
		// Depending on the incoming URI pattern, construct the local URI variable

		switch( uriMatcher.match(uri) )
		{
			case BOOKS:

				// Performs the insert and returns the ID of the new book.
				rowID = db.insert("books", "bookName", values);

				// If the insert succeeded, the row ID exists.
				if( rowID > 0 )
				{
					// Creates a URI with the book ID pattern and the new row ID appended to it.
					insertedURL = ContentUris.withAppendedId(BookContract.booksUri, rowID);

					// Notifies content observer
					getContext().getContentResolver().notifyChange(insertedURL, null);
					// A new book changes the book counts of folders, so folder observers are
					// notified as well.
					getContext().getContentResolver().notifyChange(FolderContract.foldersUri, null);

					if( AppConfig.debugLog ) Log.d("EBookProvider", "db BOOKS inserted:" + values.get("bookName") + ":" + insertedURL);
					return (insertedURL);
				}

				break;

			case FOLDERS:

				// Performs the insert and returns the ID of the new folder.
				rowID = db.insert("folders", "folderName", values);

				// If the insert succeeded, the row ID exists.
				if( rowID > 0 )
				{
					// Creates a URI with the folder ID pattern and the new row ID appended to it.
					insertedURL = ContentUris.withAppendedId(FolderContract.foldersUri, rowID);

					// Notifies content observer
					getContext().getContentResolver().notifyChange(insertedURL, null);

					if( AppConfig.debugLog ) Log.d("EBookProvider", "db FOLDERS inserted:" + values.get("folderName") + ":" + insertedURL);
					return (insertedURL);
				}

				break;

			case SETTINGS:

				// Performs the insert and returns the ID of the new settings.
				rowID = db.insert("settings", null, values);

				// If the insert succeeded, the row ID exists.
				if( rowID > 0 )
				{
					// Creates a URI with the settings ID pattern and the new row ID appended to it.
					insertedURL = ContentUris.withAppendedId(EBookSettingsDao.settingsUri, rowID);

					// Notifies content observer
					getContext().getContentResolver().notifyChange(insertedURL, null);

					if( AppConfig.debugLog ) Log.d("EBookProvider", "db SETTINGS inserted:" + values + ":" + insertedURL);
					return (insertedURL);
				}

				break;

			case ECBOOKS:

				// Performs the insert and returns the ID of the New EcBook
				rowID = db.insert("ecbooks", null, values);

				// If the insert succeeded, the row ID exists.
				if( rowID > 0 )
				{
					// Creates a URI with the Ecbook ID pattern and the new row ID appended to it.
					insertedURL = ContentUris.withAppendedId(EcBookContract.ecBooksUri, rowID);

					// Notifies content observer
					getContext().getContentResolver().notifyChange(insertedURL, null);

					if( AppConfig.debugLog ) Log.d("EBookProvider", "db ECBOOK inserted:" + values + ":" + insertedURL);
					return (insertedURL);
				}

				break;

			case BOOK_INDEX:
				if( AppConfig.debugLog ) Log.d("EBookProvider", "db create book index");
				// Ignores values and notifies no observer. A delete on this URI drops the same two
				// indexes.
				db.execSQL("CREATE INDEX IF NOT EXISTS index_bookID ON books(bookId)");
				db.execSQL("CREATE INDEX IF NOT EXISTS index_folderID ON books(folder_id)");
				break;

			case SHOPLIST:

				// Performs the insert and returns the ID of the New ShopList
				rowID = db.insert("shoplist", null, values);

				// If the insert succeeded, the row ID exists.
				if( rowID > 0 )
				{
					// Creates a URI with the List ID pattern and the new row ID appended to it.
					insertedURL = ContentUris.withAppendedId(EBookShopListDao.shopListUri, rowID);

					// Notifies content observer
					getContext().getContentResolver().notifyChange(insertedURL, null);

					if( AppConfig.debugLog ) Log.d("EBookProvider", "db shoplist inserted:" + values + ":" + insertedURL);
					return (insertedURL);
				}
				break;

			default:

				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// No row was inserted.

		return null;
	}

	/**
	 * Only bulk_upsert is handled here; any other URI falls back to the default ContentProvider
	 * behaviour. Returns the number of newly inserted rows only: updated rows are logged but not
	 * counted, and a null array returns 0. All rows go through one transaction.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] valueArray)
	{
		int res = 0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch( uriMatcher.match(uri) )
		{
			case BULK_UPSERT:
				if( valueArray == null )
				{
					break;
				}
				if( AppConfig.debugLog ) Log.d("EBookProvider",
						"BULK_UPSERT: START length=" + valueArray.length);
				int i = 0;
				int u = 0;
				db.beginTransaction();
				for( ContentValues values : valueArray )
				{
					// With CONFLICT_IGNORE, a row that clashes with a constraint yields -1 instead
					// of throwing. That sends an existing book into the update branches below.
					long rowID = db.insertWithOnConflict("books",
							"bookId", values,
							SQLiteDatabase.CONFLICT_IGNORE);
					if( rowID > 0 )
					{
						//
						// If the insert succeeded, the row ID exists.
						//
						i++;
					}
					else
					{
						// A book whose fileURI is null or empty is overwritten with all incoming
						// values. A book that already has a file keeps its data and only takes
						// folder_id, if one is given.
						if( db.update(
								"books",
								values,
								"bookId=? AND LENGTH(IFNULL(fileURI, '')) < 1",
								new String[] { values.getAsString("bookId") }) > 0 )
						{
							//
							// The existing book had no file yet, so it was overwritten
							//
							if( AppConfig.debugLog ) Log.d("EBookProvider",
									"updated book: "
											+ values.getAsString("bookId"));
							u++;
						}
						else if( values.containsKey("folder_id") )
						{
							ContentValues folderVal = new ContentValues();
							folderVal.put("folder_id",
									values.getAsInteger("folder_id"));
							// Only folder_id is copied here, so the bulk data does not replace a
							// downloaded book's file fields in this path.
							int c = db.update(
									"books",
									folderVal,
									"bookId=?",
									new String[] { values.getAsString("bookId") });
							if( AppConfig.debugLog ) Log.d("EBookProvider",
									"updated folderid only: "
											+ values.getAsString("bookId"));
							if( c > 0 )
							{
								u++;
							}
						}
					}
				}
				db.setTransactionSuccessful();
				db.endTransaction();
				res = i;
				if( AppConfig.debugLog ) Log.d("EBookProvider", "BULK_UPSERT: insert="
						+ i + " update=" + u);
				break;
			default:
				return super.bulkInsert(uri, valueArray);
		}
		return res;
	}

	/*
	 * 
	 * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
	 * 
	 * Deletes records from the database. For books, the files of each book (image, spine) are
	 * deleted first; preinstalled books are only marked as download = 1 instead of being deleted.
	 * Deleting a folder moves its books to folder 2. The method returns the number of records
	 * affected by the last operation.
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs)
	{
		int count = 0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Begins a transaction
		db.beginTransaction();

		// Every branch runs inside the transaction begun above. The database and book_index
		// branches return early; the rest commit at the end, after observers are notified.
		switch( uriMatcher.match(uri) )
		{
			// Deletes the selected books in batches of 300 rows until the selection returns no rows.
			case BOOKS:
			{
				// Repeats the 300-row query until the selection returns nothing, so each handled
				// row has to leave the selection. Deleted rows do; preinstall rows already marked
				// download = 1 are left out of the query.
				while( true )
				{
					// Does the query and returns a cursor
					Cursor csr = db.query("books",
							new String[] { "_id", "fileName", "fileURI", "image", "spineURL" },
							(TextUtils.isEmpty(where) ? "" : "(" + where + ") AND ") + "NOT(IFNULL(fileName, '') LIKE '%preinstall%' AND download = 1)", whereArgs, null, null, null, "300");
					if( (csr == null) || (csr.getCount() == 0) )
					{
						if( csr != null ) csr.close();
						break;
					}

					while( csr.moveToNext() )
					{
						String bookID = csr.getString(0);
						String bookName = csr.getString(1);
						String bookPath = csr.getString(2);
						if( AppConfig.debugLog ) Log.d("EBookProvider", "delete:" + "file=" + bookName + ",path="
								+ bookPath);

						// Books with a path and a non-preinstall name lose their files (image,
						// spine) before the row is deleted.
						if( (bookPath != null) && (bookName != null) && !bookName.contains("preinstall") )
						{
							// Let's delete the book and associated files (image, spine)
							BookRegistry.deleteBookFiles(getContext(), bookPath, csr.getString(csr.getColumnIndex("image")), csr.getString(csr.getColumnIndex("spineURL")));

							// count is overwritten for each row, so the method returns the last
							// operation's result. Deleting five books returns 1, not 5.
							count = db.delete("books", "_id=" + bookID, null);
							continue;
						}

						// Preinstall books are kept and marked download = 1, which the books and
						// book-id queries then hide.
						if( (bookName != null) && bookName.contains("preinstall") )
						{
							if( AppConfig.debugLog ) Log.d("EBookProvider", "delete preinstall: id=" + bookID);
							ContentValues values = new ContentValues();
							values.put("download", 1);

							// Performs the update and returns the number of records updated.
							String preinstallWhere = "_id=" + bookID;
							// The caller's where is added with its own whereArgs. The id part has
							// no placeholders, so the arguments still line up.
							if( !TextUtils.isEmpty(where) )
								preinstallWhere += " AND ("
										+ where + ")";

							count = db.update("books", values,
									preinstallWhere, whereArgs);
							continue;
						}

						// A row with a null path or name is deleted without touching any files.
						count = db.delete("books", "_id=" + bookID, null);
					}

					csr.close();
				}
				break;
			}
			// If the incoming URI matches a single book ID, does the delete based incoming WHERE columns and arguments.
			// Book ID included in URI but also where clause.
			case BOOK_ID:

				// From the incoming URI, get the book ID

				String bookId = uri.getPathSegments().get( 1);
				Cursor csr = null;
				try{
					// Reads the file columns before deleting so the files can be removed. When no
					// row has this id, nothing is deleted and count stays 0.
					csr = db.query("books",
							new String[]{"fileName", "fileURI", "image", "spineURL"},
							"_id=" + bookId, null, null, null, null
					);

					if ((csr != null) && (csr.getCount() != 0)) {
						csr.moveToFirst();
						String bookName = csr.getString(0);
						String bookPath = csr.getString(1);
						if (AppConfig.debugLog) Log.d("EBookProvider", "delete:" + "file=" + bookName + ",path="
								+ bookPath);

						if ((bookPath != null) && (bookName != null) && !bookName.contains("preinstall")) {
							// Let's delete the book and associated files (image, spine)
							BookRegistry.deleteBookFiles(getContext(), bookPath, csr.getString(csr.getColumnIndex("image")), csr.getString(csr.getColumnIndex("spineURL")));

							// Constructs a new query using the incoming query arguments pattern and a where clause
							// that matches the book ID in the
							// incoming content URI.
							String deleteWhere = "_id=" + bookId;

							if (!TextUtils.isEmpty(where)) {

								// Adds the incoming WHERE criteria to the original where clause
								deleteWhere += " AND (" + where + ")";
							}
							count = db.delete("books", deleteWhere, whereArgs);
						} else if ((bookName != null) && bookName.contains("preinstall")) {
							if (AppConfig.debugLog) Log.d("EBookProvider", "delete preinstall: id=" + bookId);
							ContentValues values = new ContentValues();
							values.put("download", 1);

							// Performs the update and returns the number of records updated.
							String preinstallWhere = "_id=" + bookId;
							if (!TextUtils.isEmpty(where))
								preinstallWhere += " AND ("
										+ where + ")";

							count = db.update("books", values,
									preinstallWhere, whereArgs);
						} else {

							// Constructs a new query using the incoming query arguments pattern and a where clause that matches the book ID in the
							// incoming content URI.
							String deleteWhere = "_id=" + bookId;

							if (!TextUtils.isEmpty(where)) {

								// Adds the incoming WHERE criteria to the original where clause
								deleteWhere += " AND (" + where + ")";
							}
							count = db.delete("books", deleteWhere, whereArgs);

						}
					}
				}
				finally {
					if (csr != null) {
						csr.close();
					}
				}
				break;

			// Only the folder rows are deleted here. Books in them keep their folder_id, unlike in
			// the single-folder case below.
			case FOLDERS:

				// Deletes the selected folders
				count = db.delete("folders", where, whereArgs);
				if( AppConfig.debugLog ) Log.d("EBookProvider", "table folders deleted where: "
						+ where);
				break;

			// If the incoming URI matches a single folder ID, does the delete based incoming WHERE columns and arguments.
			case FOLDER_ID:

				// Get the folderId
				String folderId = uri.getPathSegments().get( 1);

				ContentValues contentValues = new ContentValues();
				// Moves all books in this folder to folder 2
				contentValues.put("folder_id", 2);

				// Books are moved to folder 2 before the folder row is removed, within the same
				// transaction.
				db.update("books", contentValues, "folder_id=?", new String[] { folderId });
				// Constructs a new query using the incoming query arguments pattern and a where clause that matches the folder ID in the
				// incoming URI.
				String deleteWhere = "_id=" + folderId;

				if( !TextUtils.isEmpty(where) )
				{

					// Adds the incoming WHERE criteria to the original where clause
					deleteWhere += " AND (" + where + ")";
				}

				// Performs the delete
				count = db.delete("folders", deleteWhere, whereArgs);
				if( AppConfig.debugLog ) Log.d("EBookProvider", "db folder delete: id="
						+ folderId + ",count=" + count);

				break;

			case SETTINGS:

				// Deletes the selected settings
				count = db.delete("settings", where, whereArgs);
				if( AppConfig.debugLog ) Log.d("EBookProvider", "table settings deleted where: "
						+ where);
				break;

			case ECBOOKS:

				// Deletes the selected ecbooks
				count = db.delete("ecbooks", where, whereArgs);
				if( AppConfig.debugLog ) Log.d("EBookProvider", "table ecbook deleted where: "
						+ where);
				break;

			case SHOPLIST:

				// Deletes the selected shop list rows
				count = db.delete("shoplist", where, whereArgs);
				if( AppConfig.debugLog ) Log.d("EBookProvider", "table shoplist deleted where: "
						+ where);
				break;

			// Resets the whole database through the helper and returns 0 without notifying
			// observers.
			case DATABASE:
				if( AppConfig.debugLog ) Log.d("EBookProvider", "**** Force to reset database *****");
				db.endTransaction();
				dbHelper.resetDatabase();
				return 0;

			case BOOK_INDEX:
				if( AppConfig.debugLog ) Log.d("EBookProvider", "drop book index");
				db.execSQL("DROP INDEX  IF EXISTS index_bookID");
				db.execSQL("DROP INDEX  IF EXISTS index_folderID");
				// Commits itself because it returns before the shared commit at the end of the
				// method.
				db.setTransactionSuccessful();
				db.endTransaction();
				return 0;
			default:

				// If the incoming pattern matches none of the allowed patterns, throws an exception.
				db.endTransaction();
				throw new IllegalArgumentException("Unknown URI " + uri);

		}

		/*
		 * Gets a handle to the content resolver object for the current context, and notifies it that the incoming URI
		 * changed. The object passes this along to the resolver framework, and observers that have registered themselves
		 * for the provider are notified.
		 */
		getContext().getContentResolver().notifyChange(FolderContract.foldersUri, null);
		getContext().getContentResolver().notifyChange(uri, null);

		// Commits the transaction.

		db.setTransactionSuccessful();
		db.endTransaction();

		// Returns the number of rows affected.
		return (count);
	}

	/*
	 * 
	 * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
	 * 
	 * This method is called by the client when it wants to get data. The method
	 * constructs a query based on the incoming URI pattern and several other
	 * arguments, calls the database query method, and returns a cursor to the data.
	 * Incoming arguments to the method specify which columns to return, the row selection criteria, and the sort order
	 * of the returned data.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sort)
	{
		if( AppConfig.debugLog ) Log.v("EBookProvider", "query: " + uri);
		long ts = new Date().getTime();
		Cursor c = null;
		SQLiteDatabase db;
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String sortOrder = null;
		String mGroupBy = null;

		/*
		 * Chooses the tables, projection and the "internal" where criteria from the URI pattern.
		 * For URIs with an "<id>", the method constructs a WHERE clause that compares with _id;
		 * the incoming selection is applied in addition.
		 */
		switch( uriMatcher.match(uri) )
		{
			// BOOKS, FOLDER_ID and FOLDERS iterate over the projection, so those URIs need a
			// non-null projection.
			case BOOKS:
			{
				// If the incoming URI is for books, chooses the Books projection.
				mGroupBy = null;
				boolean alterTable = false;

				for( String s : projection )
				{
					if( "volumeCount".equals(s)
							|| "seriesID".equals(s) )
					{
						// Requesting volumeCount or seriesID turns the query into one row per
						// titleID.
						mGroupBy = "titleID";
					}
					if( "trunkID".equals(s) )
					{
						// trunkID needs the folders join, read through the qualified projection
						// map.
						alterTable = true;
					}
				}
				if( alterTable )
				{
					qb.setTables("books LEFT OUTER JOIN folders ON books.folder_id = folders._id");
					qb.setProjectionMap(BookContract.qualifiedProjectionMap);
				}
				else
				{
					qb.setTables("books");
					qb.setProjectionMap(BookContract.projectionMap);
				}
				// limit selection to remove preinstall placeholder
				qb.appendWhere("NOT(IFNULL(fileURI, '') LIKE '%preinstall%' AND download = 1)");

				// Default order, replaced by any non-empty sort argument.
				sortOrder = "bookId";
				break;
			}

			case BOOK_ID:
			{
				// If the incoming URI is for a single book identified by its ID, chooses the
				// books projection, and appends "_id = <bookID>" to the where clause.
				qb.setTables("books");
				qb.setProjectionMap(BookContract.projectionMap);
				// Adds the book ID to the original query
				qb.appendWhere("_id=" + uri.getPathSegments().get(1));
				// limit selection to remove preinstall placeholder
				qb.appendWhere(" AND ");
				// appendWhere adds no separators, so " AND " is needed between the two parts.
				qb.appendWhere("NOT(IFNULL(fileURI, '') LIKE '%preinstall%' AND download = 1)");
				break;
			}

			case PREINSTALL:
			{
				qb.setTables("books");
				qb.setProjectionMap(BookContract.projectionMap);
				sortOrder = "bookId";
				break;
			}

			// Returns a MatrixCursor built from counts. Projection and sort are ignored, and no
			// notification URI is set.
			case FILTERS:
			{
				db = dbHelper.getReadableDatabase();
				c = queryFilters(db, selection, selectionArgs);
				return c;
			}

			case FOLDER_ID:
			{
				// bookCount needs the books join. It is a LEFT OUTER JOIN so a folder with no
				// books still gets a row, grouped per folder.
				for( String s : projection )
				{
					if( s.equalsIgnoreCase("bookCount") )
					{
						mGroupBy = "folders._id";
						qb.setTables("folders LEFT OUTER JOIN books ON folders._id=books.folder_id");
						break;
					}
				}
				sortOrder = "folders._id"; //BY FOLDER ID
				qb.setProjectionMap(folderProjectionMap);
				// Without bookCount, only the folders table is read.
				if( mGroupBy == null )
				{
					qb.setTables("folders");
				}
				// Adds the folder ID to the original query
				qb.appendWhere("folders._id="
						+ uri.getPathSegments().get(1));
				break;
			}

			case SETTINGS:
			{
				// No projection map is set for settings, ecbooks or shoplist, so projection and
				// selection pass through as given. No ORDER BY is applied unless sort is set.
				qb.setTables("settings");
				break;
			}

			case ECBOOKS:
			{
				qb.setTables("ecbooks");
				break;
			}

			case SHOPLIST:
			{
				qb.setTables("shoplist");
				break;
			}
			case FOLDERS:
			{
				// If the incoming URI is for folders, chooses the Folders projection
				// sets the group by set based on bookCount being requested
				for( String s : projection )
				{
					if( s.equalsIgnoreCase("bookCount") )
					{
						mGroupBy = "folders._id";
						qb.setTables("folders LEFT OUTER JOIN books ON folders._id=books.folder_id");
						break;
					}
				}
				sortOrder = "folders._id"; //BY FOLDER ID
				qb.setProjectionMap(folderProjectionMap);
				if( mGroupBy == null )
				{
					qb.setTables("folders");
				}
				break;
			}
			default:
				// If the URI doesn't match any of the known patterns, throw an exception.
				throw new IllegalArgumentException("Mulformed URI: " + uri);
		}

		/*
		 * If a sort order was specified in the query, it replaces the default one.
		 */
		if( !TextUtils.isEmpty(sort) )
		{
			// uses incoming sort criteria
			sortOrder = sort;

		}

		/*
		 * Opens the database and does the query, Obtains a helper object for accessing a readable database.
		 */
		db = dbHelper.getReadableDatabase();

		if( AppConfig.debugLog )
		{
			Log.v("EBookProvider", "SQL: " + qb.buildQuery(projection, selection, selectionArgs, mGroupBy, null,
					sortOrder, null));
		}
		/*
		 * Does the query against a read-only version of the database and returns a new cursor object.
		 */
		c = qb.query(db, projection, selection, selectionArgs, mGroupBy, null, sortOrder);

		/*
		 * Tells the cursor what URI to watch, so it knows when its source data changes notifyChange notify observers of a
		 * change.
		 */
		c.setNotificationUri(getContext().getContentResolver(), uri);

		if( AppConfig.debugLog )
		{
			Log.d("EBookProvider", "query takes " + (new Date().getTime() - ts) + " ms");
		}

		return (c);
	}

	private static final String[]	countColumns	= { "count" };

	/**
	 * Returns the number of books matching selection, or 0 when no row comes back.
	 * BookContract.projectionMap must map "count", because the query builder throws on a column
	 * the map lacks.
	 */
	private static int countBooks(SQLiteDatabase db, String selection, String[] selectionArgs)
	{
		long ts = new Date().getTime();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("books");
		qb.setProjectionMap(BookContract.projectionMap);
		int count = 0;
		Cursor c = qb.query(db, countColumns, selection, selectionArgs, null, null, null);
		if( c != null && c.moveToFirst() )
		{
			count = c.getInt(0);
		}

		if( AppConfig.debugLog )
		{
			Log.v("EBookProvider", "SQL: " + qb.buildQuery(countColumns, selection, selectionArgs, null, null, null, null));
		}
		if( AppConfig.debugLog )
		{
			Log.v("EBookProvider", "query takes " + (new Date().getTime() - ts) + " ms");
		}

		if( c != null )
		{
			c.close();
		}
		return count;
	}

	/**
	 * Columns of the filters cursor: filter id, matching book count, and the filter's own WHERE
	 * clause.
	 */
	static final String[] statsColumns = {
			"_id",
			"count",
			"sql"
	};

	/*
	 * Returns one row per filter: its id, the number of books matching it together with
	 * the incoming selection, and the filter's own WHERE clause.
	 */
	private static Cursor queryFilters(SQLiteDatabase db, String selection, String[] selectionArgs)
	{
		long ts = new Date().getTime();
		MatrixCursor c = new MatrixCursor(statsColumns);

		// 30 days before now
		final long RECENT_TS = ts - (86400000L * 30);
		StringBuilder where = null;
		int count = 0;
		String myWhere;

		// Downloaded
		myWhere = "(LENGTH(IFNULL(fileURI, '')) > 0";
		myWhere += " OR flags != 0)";
		myWhere += " AND (folder_id <> 5)";
		myWhere += " AND (folder_id <> 3)";
		where = new StringBuilder(myWhere);
		// The caller's selection is wrapped in parentheses and ANDed on. The filter clauses
		// contain no ? placeholders, so selectionArgs bind to the selection alone.
		if( !TextUtils.isEmpty(selection) )
		{
			where.append(" AND (" + selection + ")");
		}
		count = countBooks(db, where.toString(), selectionArgs);
		// The third column holds myWhere without the caller's selection, so a caller can reuse it
		// as a standalone filter clause. Ids are negative and fixed per filter; rows come in the
		// order -2 to -7, then -1, then -8.
		c.newRow().add(-2).add(count).add(myWhere);

		// Recent download
		myWhere = "(downloadDate >= " + RECENT_TS + ")";
		myWhere += " AND (folder_id <> 5)";
		myWhere += " AND (folder_id <> 3)";
		where = new StringBuilder(myWhere);
		if( !TextUtils.isEmpty(selection) )
		{
			where.append(" AND (" + selection + ")");
		}
		count = countBooks(db, where.toString(), selectionArgs);
		c.newRow().add(-3).add(count).add(myWhere);

		// Recent touch
		myWhere = "(touchDate >= " + RECENT_TS + ")";
		myWhere += " AND (folder_id <> 5)";
		myWhere += " AND (LENGTH(IFNULL(fileURI, '')) > 0)";
		myWhere += " AND (NOT (IFNULL(fileURI, '') LIKE '%preinstall%' AND download = 1))";
		myWhere += " AND (folder_id <> 4)";
		where = new StringBuilder(myWhere);
		if( !TextUtils.isEmpty(selection) )
		{
			where.append(" AND (" + selection + ")");
		}
		count = countBooks(db, where.toString(), selectionArgs);
		c.newRow().add(-4).add(count).add(myWhere);

		// Untouched
		myWhere = "(LENGTH(IFNULL(fileURI, '')) > 0 AND touchDate = 0)";
		myWhere += " AND (folder_id <> 5)";
		myWhere += " AND (folder_id <> 3)";
		myWhere += " AND (folder_id <> 4)";
		where = new StringBuilder(myWhere);
		if( !TextUtils.isEmpty(selection) )
		{
			where.append(" AND (" + selection + ")");
		}
		count = countBooks(db, where.toString(), selectionArgs);
		c.newRow().add(-5).add(count).add(myWhere);

		// Reading
		myWhere = "(LENGTH(IFNULL(readDate, '')) > 1)";
		myWhere += " AND (folder_id <> 5)";
		myWhere += " AND (NOT (IFNULL(fileURI, '') LIKE '%preinstall%' AND download = 1))";
		where = new StringBuilder(myWhere);
		if( !TextUtils.isEmpty(selection) )
		{
			where.append(" AND (" + selection + ")");
		}
		count = countBooks(db, where.toString(), selectionArgs);
		c.newRow().add(-6).add(count).add(myWhere);

		// Book IDs containing "-9-"
		myWhere = "(bookId LIKE '%-9-%')";
		myWhere += " AND (folder_id <> 5)";
		myWhere += " AND (folder_id <> 3)";
		where = new StringBuilder(myWhere);
		if( !TextUtils.isEmpty(selection) )
		{
			where.append(" AND (" + selection + ")");
		}
		count = countBooks(db, where.toString(), selectionArgs);
		c.newRow().add(-7).add(count).add(myWhere);

		// Flag bit 1 set
		myWhere = "((flags & 1) = 1)";
		myWhere += " AND (folder_id <> 5)";
		myWhere += " AND (folder_id <> 3)";
		where = new StringBuilder(myWhere);
		if( !TextUtils.isEmpty(selection) )
		{
			where.append(" AND (" + selection + ")");
		}
		count = countBooks(db, where.toString(), selectionArgs);
		c.newRow().add(-1).add(count).add(myWhere);

		// Recent Buy
		myWhere = "(recentBuy <> 0)";
		myWhere += " AND (folder_id <> 5)";
		myWhere += " AND (folder_id <> 3)";
		where = new StringBuilder(myWhere);
		if( !TextUtils.isEmpty(selection) )
		{
			where.append(" AND (" + selection + ")");
		}
		count = countBooks(db, where.toString(), selectionArgs);
		c.newRow().add(-8).add(count).add(myWhere);

		if( AppConfig.debugLog )
		{
			Log.d("EBookProvider", "FILTERS query takes "
					+ (new Date().getTime() - ts) + " ms");
		}

		return (c);
	}

	/*
	 * 
	 * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
	{

		// Opens the database object in "write" mode.
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		String finalWhere = where;
		int count = 0;

		if( AppConfig.debugLog )
			Log.v("EBookProvider", "update db: uri=" + uri + ", values: " + values + " where:" + where);
		// Does the update based on the incoming WHERE statements
		switch( uriMatcher.match(uri) )
		{
			// The caller's where is used unchanged; a null where updates every row in the table.
			case BOOKS:

				// Does the update and returns the number of rows updated.
				count = db.update("books", // The database table name.
						values, // A map of column names, and the values to set into the columns.
						finalWhere, // The WHERE clause that controls which rows to update.
						whereArgs // The argument values used to replace ? placeholders in the WHERE clause.
						);

				break;

			// The id from the # segment is a number. The caller's where is ANDed on in parentheses
			// and keeps its whereArgs, since the id part adds no placeholders.
			case BOOK_ID:

				// From the incoming URI, get the book ID
				String bookId = uri.getPathSegments().get( 1);

				// Constructs a new query based on the incoming URI pattern and a where clause
				String updateWhere = "_id=" + bookId;

				// If there were incoming WHERE criteria, adds them to the new WHERE clause.
				if( !TextUtils.isEmpty(finalWhere) )
				{
					updateWhere = updateWhere + " AND (" + finalWhere + ")";
				}

				// Performs the update and returns the number of records updated.
				count = db.update("books", values, updateWhere, whereArgs);
				break;

			case FOLDERS:
				count = db.update("folders", values, finalWhere, whereArgs);
				break;

			case FOLDER_ID:

				// From the incoming URI, get the folder ID
				String folderId = uri.getPathSegments().get( 1);
				updateWhere = "_id=" + folderId;

				// If there were incoming WHERE criteria, adds them to the new WHERE clause.
				if( !TextUtils.isEmpty(finalWhere) )
				{
					updateWhere = updateWhere + " AND (" + finalWhere + ")";
				}
				count = db.update("folders", values, updateWhere, whereArgs);

				break;

			case SETTINGS:

				// Does the update setting and returns the number of rows updated.
				count = db.update("settings", values, finalWhere, whereArgs);

				break;

			case ECBOOKS:

				// Does the update ecbooks and returns the number of rows updated.
				count = db.update("ecbooks", values, finalWhere, whereArgs);

				break;

			case SHOPLIST:

				// Does the update shoplist and returns the number of rows updated.
				count = db.update("shoplist", values, finalWhere, whereArgs);

				break;
			default:

				// If the incoming pattern is invalid, throws an exception.
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		/*
		 * Gets a handle to the content resolver object for the current context, and notifies it that the incoming URI
		 * changed. The object passes this along to the resolver framework, and observers that have registered themselves
		 * for the provider are notified.
		 */
		if( (uriMatcher.match(uri) == BOOKS) || (uriMatcher.match(uri) == BOOK_ID)
				|| (uriMatcher.match(uri) == FOLDER_ID) )
			getContext().getContentResolver().notifyChange(FolderContract.foldersUri, null);
		// Folder observers were notified above for book changes and single-folder updates. The URI
		// itself is notified for every match, even when no row changed.
		getContext().getContentResolver().notifyChange(uri, null);

		// Returns the number of rows updated.
		return (count);
	}
}
