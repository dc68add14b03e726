/*
 * Runs in the background to validate downloaded book files and repair the ones that fail.
 * loadInBackground calls runCheck, which marks the run as loading. runCheck then calls
 * processBooks, which walks matching rows of the books table and passes each file to checkBook.
 * For each file that fails, processBooks asks the server for a download key and appends it to the
 * file. The count of failed books, or the exception that stopped the run, is wrapped in a
 * LoadResult.
 */
package jp.zensatec.ebireader.prefs;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import app.deviceinfo.LoadResult;

import java.io.IOException;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.BookRegistry;
import jp.zensatec.ebireader.book.EBook;
import jp.zensatec.ebireader.db.BookContract;
import jp.zensatec.ebireader.download.ApiClient;
import jp.zensatec.ebireader.download.CodedException;
import jp.zensatec.ebireader.download.DownloadService;

/**
 * Worker for checking book files.
 */
class BookCheckLoader extends AsyncTaskLoader {
    /**
     * True only while runCheck is executing; UpdateBooksCallbacks reads it through isLoading.
     */
    boolean loading = false;
    public BookCheckLoader(Context context) {
        super(context);
    } 
    
    /**
     * Projection for processBooks; the indices read there (1 bookId, 2 fileURI, 3 bodyFormat, 5
     * bookName) depend on this order.
     */
    private static final String[] BOOK_COLUMNS = { 
        "_id", "bookId", 
        "fileURI", "bodyFormat",
        "flags", "bookName" };

    /**
     * Returns 1 if the file passes its check and -1 if it fails. Returns 0 if the file is not
     * checked at all: an unsupported extension whose path is not a completed .ebix file, for
     * example a .part path.
     */
    private int checkBook(String envid, String fileurl, String ext) {
        int res = 0;
        if (EBook.isSupportedExtension(ext)) {
            EBook ebook = new EBook(getContext(), fileurl, envid,
                    AppConfig.debugLog, AppConfig.traceEnabled, "03.01.03.01");
            ebook.openBodyFile();
            boolean b = ebook.checkBodyBlock();
            ebook.closeBodyFile();
            res = b ? 1 : -1;
        } else if (!fileurl.contains(".part") && fileurl.contains(".ebix")) {
            // only check completed ebix files
            EBook ebiReader = new EBook(getContext(), fileurl, envid,
                    AppConfig.debugLog, AppConfig.traceEnabled, "03.01.03.01");
            res = ebiReader.checkDecodeImage()  ? 1 : -1;
        }
        return res;
    }

    /**
     * Only a non-null key is appended, and a path containing .ebipre is passed to appendKeyBytes
     * as a flag. Network and API errors propagate to processBooks.
     */
    private void fetchDownloadKey(String bookid, String fileurl) throws IOException, CodedException {
        boolean prebook = fileurl.contains(".ebipre");
        ApiClient apiClient = new ApiClient(getContext());
        String key = apiClient.verifyReceipt(bookid, "XX");
        if (AppConfig.debugLog) Log.d("UpdateBooks", "getDownloadKey: " + key);
        if (key != null) {
            // append the key to specified local file
            DownloadService.appendKeyBytes(fileurl, key, prebook);
        }
    
    }
    /**
     * Reads books collection in background and validates book files.
     * Tries to obtain new download key if it is needed.
     * 
     * @return total number of fixed books, or -1 if no book was found
     */
    private int processBooks() throws IOException, CodedException {
        // Stays -1 when the query returns null or no rows, so callers can tell nothing to check
        // from nothing fixed (0).
        int totalfix = -1;
        String envid = BookRegistry.getEnvId(getContext());
        Cursor cursor = getContext().getContentResolver().query(
                BookContract.booksUri,
                BOOK_COLUMNS, 
                "folder_id != 3 AND downloadDate != 0  AND flags = 0 AND bookId NOT LIKE '%-9-%'", 
                null, null);
        if (cursor == null) {
            return totalfix;
        }
        if (cursor.getCount() == 0) {
            cursor.close();
            return totalfix;
        } 
        totalfix = 0;
        try {
        while (cursor.moveToNext()) {
            String bookid = cursor.getString(1);
            String fileurl = cursor.getString(2);
            String ext = cursor.getString(3);
            String bookname = cursor.getString(5);
            if (AppConfig.debugLog) Log.d("UpdateBooks", "processBooks: "
                    + bookid + " " + ext + " " + bookname);
            // Example: three rows that check as 1, -1 and 0 give totalfix 1, since only the -1 row
            // triggers a key fetch.
            int res = checkBook(envid, fileurl, ext);
            if (AppConfig.debugLog) Log.d("UpdateBooks", "checked: " + res);
            if (res == -1) {
                // An exception here ends the loop; the finally still closes the cursor, and
                // runCheck turns the error into a failed LoadResult.
                fetchDownloadKey(bookid, fileurl);
                totalfix++;
            }
        }
        } finally {
            cursor.close();
        }
        return totalfix;
    }
    public LoadResult runCheck() {
        // Any exception, including one from the content query, becomes LoadResult(null, e); the
        // finally clears loading on every path.
        loading = true;
        try {
            int totalfix = processBooks();
            if (AppConfig.debugLog) Log.d("UpdateBooks", "fixed: " + totalfix);
            return new LoadResult(totalfix, null);
        } catch (Exception e) {
            LoadResult mr = new LoadResult(null, e);
            if (AppConfig.debugLog) Log.e("UpdateBooks", "error checking book", e);
            return mr;
        } finally {
            if (AppConfig.debugLog) Log.i("UpdateBooks", "loadInBackground: end");
            loading = false;
        }
    }

    /* Runs on a worker thread */
    @Override
    public Object loadInBackground() {
        return runCheck();
    }
}
