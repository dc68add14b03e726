/*
 * Declares the content URIs and column-name constants for the books table, plus two maps that turn
 * a requested column key into the SQL expression to select. projectionMap maps each stored column
 * to itself and maps a few extra keys to aggregate or computed expressions, or to a column of the
 * folders table, each with an alias. qualifiedProjectionMap starts as a copy and rewrites every
 * entry without an alias to "books.x AS x", so names stay unambiguous when books is joined with
 * another table. Both maps are filled once in the static initializer, before any code can read
 * them.
 */
package jp.zensatec.ebireader.db;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;
import java.util.Set;

public class BookContract implements BaseColumns {

    /**
     * All five URIs share one content authority and differ only in the last path segment, so the
     * path is what tells them apart.
     */
    public static final Uri booksUri = Uri.parse("content://id.brivavel.ebireader/books");

    public static final Uri databaseUri = Uri.parse("content://id.brivavel.ebireader/database");

    public static final Uri preinstallUri = Uri.parse("content://id.brivavel.ebireader/preinstall");

    public static final Uri bulkUpsertUri = Uri.parse("content://id.brivavel.ebireader/bulk_upsert");

    public static final Uri bookIndexUri = Uri.parse("content://id.brivavel.ebireader/book_index");

    /**
     * Each value is the literal SQL column name, and it does not always match the constant's name;
     * for example COLUMN_LAUNCH_VALID is "launchReader" and COLUMN_FOLDER_ID is "folder_id".
     */
    public static final String COLUMN_FILE_NAME = "fileName";
    public static final String COLUMN_BOOK_INFO = "bookInfo";
    public static final String COLUMN_BODY_FORMAT = "bodyFormat";
    public static final String COLUMN_BOOK_NAME = "bookName";
    public static final String COLUMN_BOOK_NAME_K = "bookNameK";
    public static final String COLUMN_WRITER = "writer";
    public static final String COLUMN_WRITER_K = "writerK";
    public static final String COLUMN_PUBLISHER = "publisher";
    public static final String COLUMN_PUBLISHER_K = "publisherK";
    public static final String COLUMN_BOOK_ID = "bookId";
    public static final String COLUMN_TOTAL_PAGE = "totalPage";
    public static final String COLUMN_STICH = "stich";
    public static final String COLUMN_VOLUME_TITLE = "volumeTitle";
    public static final String COLUMN_VOLUME = "volume";
    public static final String COLUMN_TITLE_ID = "titleID";
    public static final String COLUMN_VOLUME_INDEX = "volumeIndex";
    public static final String COLUMN_CURRENT_PAGE = "currentPage";
    public static final String COLUMN_BOOK_MARK = "bookMark";
    public static final String COLUMN_READ_MARK = "readMark";
    public static final String COLUMN_READ_DATE = "readDate";
    public static final String COLUMN_LINK_RETURN = "linkReturn";
    public static final String COLUMN_FONT_SIZE = "fontSize";
    public static final String COLUMN_CURRENT_P2B = "currentP2B";
    public static final String COLUMN_BM_P2B = "bmP2B";
    public static final String COLUMN_FILE_URI = "fileURI";
    public static final String COLUMN_FOLDER_ID = "folder_id";
    public static final String COLUMN_LANGID = "langId";
    public static final String COLUMN_IMAGE = "image";
    public static final String COLUMN_SPINE_URL = "spineURL";
    public static final String COLUMN_CONDITION = "condition";
    public static final String COLUMN_BB_DATE = "bbDate";
    public static final String COLUMN_DOWNLOAD_DATE = "downloadDate";
    public static final String COLUMN_TOUCH_DATE = "touchDate";
    public static final String COLUMN_UPDATE_DATE = "updateDate";
    public static final String COLUMN_DOWNLOAD_URI = "downloadURI";
    public static final String COLUMN_EBI_FILENAME = "ebiFilename";
    public static final String COLUMN_DOWNLOAD_STATUS = "downloadStatus";
    public static final String COLUMN_DOWNLOAD_DATA = "downloadData";
    public static final String COLUMN_LAUNCH_VALID = "launchReader";
    public static final String COLUMN_DOWNLOADABLE = "downloadable";
    public static final String COLUMN_RECENT_BUY = "recentBuy";
    public static final String COLUMN_DOWNLOAD_ORDER = "downloadOrder";
    public static final String COLUMN_TRASH_FOLDER = "trashFolder";

    public static final String COLUMN_DB_VER = "dbVer";
    public static final String COLUMN_RSRV1 = "rsrv1";

    public static final String COLUMN_DOWNLOAD = "download";
    public static final String COLUMN_FLAGS = "flags";

    /**
     * These keys are not stored in books; they are aliases produced by the expressions registered
     * for them in projectionMap.
     */
    public static final String COLUMN_COUNT = "count";
    public static final String COLUMN_VOLUME_COUNT = "volumeCount";
    public static final String COLUMN_SERIES_ID = "seriesID";
    public static final String COLUMN_IS_LOCAL = "isLocal";
    /**
     * Same string as FolderContract.COLUMN_TRUNK_ID, and its expression reads folders.trunkID, so
     * a query that selects this key needs folders in its FROM clause.
     */
    public static final String COLUMN_TRUNK_ID = "trunkID";
    public static final String COLUMN_MIN_VOLUME_INDEX = "minVolumeIndex";
    public static final String COLUMN_MAX_BB_DATE = "maxBBDate";
    public static final String COLUMN_LOCAL_COUNT = "localCount";

    /**
     * Raw maps from column key to select expression; they are package-private and built only in
     * the static block below.
     */
    static HashMap projectionMap;
    static HashMap qualifiedProjectionMap;

    /**
     * Holds three of the stored column names; these keys are also present in both projection maps.
     */
    public static final String[] searchColumns = new String[]{
            BookContract.COLUMN_BOOK_NAME_K,
            BookContract.COLUMN_WRITER_K,
            BookContract.COLUMN_BB_DATE,
    };

    static {
        // Identity entries pass a stored column through unchanged, e.g. "writer" selects "writer".
        projectionMap = new HashMap();
        projectionMap.put(BookContract._ID, BookContract._ID);
        projectionMap.put(COLUMN_FILE_NAME, COLUMN_FILE_NAME);
        projectionMap.put(COLUMN_BODY_FORMAT, COLUMN_BODY_FORMAT);
        projectionMap.put(COLUMN_BOOK_NAME, COLUMN_BOOK_NAME);
        projectionMap.put(COLUMN_BOOK_NAME_K, COLUMN_BOOK_NAME_K);
        projectionMap.put(COLUMN_WRITER, COLUMN_WRITER);
        projectionMap.put(COLUMN_WRITER_K, COLUMN_WRITER_K);
        projectionMap.put(COLUMN_PUBLISHER, COLUMN_PUBLISHER);
        projectionMap.put(COLUMN_PUBLISHER_K, COLUMN_PUBLISHER_K);
        projectionMap.put(COLUMN_BOOK_ID, COLUMN_BOOK_ID);
        projectionMap.put(COLUMN_TOTAL_PAGE, COLUMN_TOTAL_PAGE);
        projectionMap.put(COLUMN_STICH, COLUMN_STICH);
        projectionMap.put(COLUMN_BOOK_INFO, COLUMN_BOOK_INFO);
        projectionMap.put(COLUMN_VOLUME_TITLE, COLUMN_VOLUME_TITLE);
        projectionMap.put(COLUMN_VOLUME, COLUMN_VOLUME);
        projectionMap.put(COLUMN_TITLE_ID, COLUMN_TITLE_ID);
        projectionMap.put(COLUMN_VOLUME_INDEX, COLUMN_VOLUME_INDEX);
        projectionMap.put(COLUMN_CURRENT_PAGE, COLUMN_CURRENT_PAGE);
        projectionMap.put(COLUMN_BOOK_MARK, COLUMN_BOOK_MARK);
        projectionMap.put(COLUMN_READ_MARK, COLUMN_READ_MARK);
        projectionMap.put(COLUMN_READ_DATE, COLUMN_READ_DATE);
        projectionMap.put(COLUMN_LINK_RETURN, COLUMN_LINK_RETURN);
        projectionMap.put(COLUMN_FONT_SIZE, COLUMN_FONT_SIZE);
        projectionMap.put(COLUMN_CURRENT_P2B, COLUMN_CURRENT_P2B);
        projectionMap.put(COLUMN_BM_P2B, COLUMN_BM_P2B);
        projectionMap.put(COLUMN_FILE_URI, COLUMN_FILE_URI);
        projectionMap.put(COLUMN_FOLDER_ID, COLUMN_FOLDER_ID);
        projectionMap.put(COLUMN_DOWNLOAD, COLUMN_DOWNLOAD);
        projectionMap.put(COLUMN_FLAGS, COLUMN_FLAGS);
        projectionMap.put(COLUMN_LANGID, COLUMN_LANGID);
        projectionMap.put(COLUMN_IMAGE, COLUMN_IMAGE);
        projectionMap.put(COLUMN_SPINE_URL, COLUMN_SPINE_URL);
        projectionMap.put(COLUMN_CONDITION, COLUMN_CONDITION);
        projectionMap.put(COLUMN_BB_DATE, COLUMN_BB_DATE);
        projectionMap.put(COLUMN_DOWNLOAD_DATE, COLUMN_DOWNLOAD_DATE);
        projectionMap.put(COLUMN_TOUCH_DATE, COLUMN_TOUCH_DATE);
        projectionMap.put(COLUMN_UPDATE_DATE, COLUMN_UPDATE_DATE);
        projectionMap.put(COLUMN_DOWNLOAD_URI, COLUMN_DOWNLOAD_URI);
        projectionMap.put(COLUMN_EBI_FILENAME, COLUMN_EBI_FILENAME);
        projectionMap.put(COLUMN_DOWNLOAD_STATUS, COLUMN_DOWNLOAD_STATUS);
        projectionMap.put(COLUMN_DOWNLOAD_DATA, COLUMN_DOWNLOAD_DATA);
        projectionMap.put(COLUMN_LAUNCH_VALID, COLUMN_LAUNCH_VALID);
        projectionMap.put(COLUMN_DOWNLOADABLE, COLUMN_DOWNLOADABLE);
        projectionMap.put(COLUMN_RECENT_BUY, COLUMN_RECENT_BUY);
        projectionMap.put(COLUMN_DOWNLOAD_ORDER, COLUMN_DOWNLOAD_ORDER);
        projectionMap.put(COLUMN_TRASH_FOLDER, COLUMN_TRASH_FOLDER);
        projectionMap.put(COLUMN_DB_VER, COLUMN_DB_VER);
        projectionMap.put(COLUMN_RSRV1, COLUMN_RSRV1);

        // The aggregate entries collapse rows; a query without GROUP BY that uses one of them
        // returns a single row, per standard SQL.
        projectionMap.put(COLUMN_COUNT, "COUNT(" + BookContract._ID + ") AS count");
        projectionMap.put(COLUMN_VOLUME_COUNT, "COUNT(" + BookContract.COLUMN_TITLE_ID + ") AS volumeCount");
        projectionMap.put(COLUMN_SERIES_ID, "GROUP_CONCAT(" + COLUMN_BOOK_ID + ") AS " + COLUMN_SERIES_ID);
        // LENGTH(IFNULL(fileURI, '')) gives 0 when fileURI is null or empty and the string length
        // otherwise, e.g. "/a/b" gives 4, so any nonzero value means a file URI is set.
        projectionMap.put(COLUMN_IS_LOCAL, "LENGTH(IFNULL(" + COLUMN_FILE_URI + ", '')) AS " + COLUMN_IS_LOCAL);
        projectionMap.put(COLUMN_TRUNK_ID,
                "folders." + FolderContract.COLUMN_TRUNK_ID + " AS " + COLUMN_TRUNK_ID
        );
        projectionMap.put(COLUMN_MIN_VOLUME_INDEX, "MIN(" + COLUMN_VOLUME_INDEX + ") AS " + COLUMN_MIN_VOLUME_INDEX);
        projectionMap.put(COLUMN_MAX_BB_DATE, "MAX(" + COLUMN_BB_DATE + ") AS " + COLUMN_MAX_BB_DATE);
        // COUNT(fileURI) skips nulls, so it counts only rows with a file URI, unlike count, which
        // counts every _id.
        projectionMap.put(COLUMN_LOCAL_COUNT, "COUNT(" + COLUMN_FILE_URI + ") AS " + COLUMN_LOCAL_COUNT);

        // Copying first leaves projectionMap unqualified for queries on books alone.
        qualifiedProjectionMap = new HashMap(projectionMap);
        Set<String> keys = qualifiedProjectionMap.keySet();
        // Calling put on keys that already exist replaces values without a structural change, so
        // iterating keySet while updating does not throw ConcurrentModificationException.
        for (String key : keys) {
            String value = (String) qualifiedProjectionMap.get(key);
            // Entries that already carry an alias (the aggregates and trunkID) are left as they
            // are, so the column names inside them stay unqualified; a plain entry such as
            // "bookName" becomes "books.bookName AS bookName".
            if (!value.contains(" AS ")) {
                value = "books." + value + " AS " + value;
                qualifiedProjectionMap.put(key, value);
            }
        }
    }

}
