/*
 * Declares the folders and filters content URIs and the folder column names. getProjectionMap
 * builds the select expressions for folder queries: most keys read a folders-qualified column
 * under its own alias. bookCount is computed by a CASE on the folder id, using its own subquery
 * over books for ids 1, 3 and 5, and oldestUpdate takes MIN over folders.updateDate.
 */
package jp.zensatec.ebireader.db;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

public class FolderContract implements BaseColumns {

    public static final Uri foldersUri = Uri.parse("content://id.brivavel.ebireader/folders");

    public static final Uri filtersUri = Uri.parse("content://id.brivavel.ebireader/filters");

    public final static String COLUMN_NAME = "folderName";
    public final static String COLUMN_BOOK_COUNT = "bookCount";
    public final static String COLUMN_ATTRIB = "attrib";
    public final static String COLUMN_TRUNK_ID = "trunkID";
    public final static String COLUMN_TRUNK_COUNT = "trunkCount";
    public final static String COLUMN_DISP_ORDER = "dispOrder";
    public final static String COLUMN_UPDATE_DATE = "updateDate";
    public final static String COLUMN_OLDEST_UPDATE = "oldestUpdate";

    /**
     * A new map is built on every call, so a caller can change its copy without affecting other
     * callers.
     */
    public static HashMap getProjectionMap() {
        HashMap projectionMap = new HashMap();
        projectionMap.put(_ID,
                "folders." + _ID + " AS " + _ID
        );
        projectionMap.put(COLUMN_NAME,
                "folders." + COLUMN_NAME + " AS " + COLUMN_NAME
        );
        // Folder 1 counts books not in folder 5, whose bookId does not start with 'JPN-PHB-', and
        // which are not both named like '%preinstall%' and marked download = 1. Folder 3 counts
        // its own books with download = 0. Folder 5 counts its own books minus that preinstall
        // case. Any other id counts the books rows joined to it. IFNULL makes a null fileName
        // compare as '', which never matches the pattern. Example: a folder-5 book with fileName
        // "x_preinstall.ebi" and download = 1 is left out of both the folder 1 and folder 5
        // counts.
        projectionMap.put(COLUMN_BOOK_COUNT,
                "CASE " +
                        "WHEN folders." + _ID + " = 1 THEN " +
                        "(SELECT COUNT(books." + BookContract._ID + ") " +
                        "FROM books WHERE (" +
                            "(NOT (IFNULL(fileName, '') LIKE '%preinstall%' AND download = 1)) " +
                            "AND (folder_id != 5) " +
                            "AND (bookId NOT LIKE 'JPN-PHB-%')" +
                        ")) " +
                        "WHEN folders." + _ID + " = 3 THEN " +
                        "(SELECT COUNT(books." + BookContract._ID + ") " +
                        "FROM books WHERE (" +
                            "folder_id = 3 " +
                            "AND download = 0)) " +
                        "WHEN folders." + _ID + " = 5 THEN " +
                        "(SELECT COUNT(books." + BookContract._ID + ") " +
                        "FROM books WHERE " +
                            "(folder_id = 5 " +
                            "AND (NOT (IFNULL(fileName, '') LIKE '%preinstall%' AND download = 1)))) " +
                        "ELSE " +
                        "COUNT(books." + BookContract._ID + ") " +
                        "END as " + COLUMN_BOOK_COUNT);
        projectionMap.put(COLUMN_ATTRIB,
                "folders." + COLUMN_ATTRIB + " AS " + COLUMN_ATTRIB
        );
        projectionMap.put(COLUMN_TRUNK_ID,
                "folders." + COLUMN_TRUNK_ID + " AS " + COLUMN_TRUNK_ID
        );
        projectionMap.put(COLUMN_TRUNK_COUNT,
                "folders." + COLUMN_TRUNK_COUNT + " AS " + COLUMN_TRUNK_COUNT
        );
        projectionMap.put(COLUMN_DISP_ORDER,
                "folders." + COLUMN_DISP_ORDER + " AS " + COLUMN_DISP_ORDER
        );
        projectionMap.put(COLUMN_UPDATE_DATE,
                "folders." + COLUMN_UPDATE_DATE + " AS " + COLUMN_UPDATE_DATE
        );
        // An aggregate, so it covers every folder row that the query groups together.
        projectionMap.put(COLUMN_OLDEST_UPDATE,
                "MIN(folders." + COLUMN_UPDATE_DATE + ") AS " + COLUMN_OLDEST_UPDATE
        );

        return projectionMap;
    }
}
