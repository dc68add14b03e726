/*
 * Downloads an e-book's pages one at a time by HTTP byte ranges and writes each page into a local
 * file at the same offset it has in the book. A page's offset and length come from book.pageTable,
 * and a per-page boolean map records what is on disk, so downloadPage skips pages already marked.
 * That map can be seeded from a .pmag file with loadPmag and saved to one with writePmag, one byte
 * per page, so progress survives a restart. Pages go either straight into the book file or into a
 * separate .page file opened in the constructor, which close must release.
 */
package jp.zensatec.ebireader.download;

import android.util.Log;
import android.util.SparseBooleanArray;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.BookRegistry;
import jp.zensatec.ebireader.book.EBook;

/**
 * Page画像をダウンロードする。
 */
public class PageData {

    private EBook book;
    /**
     * Current download URL; downloadPage replaces it with altUrl once the alternate succeeds, so
     * later pages go straight there.
     */
    private String url;
    /**
     * Optional second source tried when the first fails; when null, errors from url go to the
     * caller.
     */
    private String altUrl;
    private Boolean storeToFile;
    /**
     * Per-page downloaded flags keyed by page index; missing keys read as false.
     */
    private SparseBooleanArray pageFlags;
    
    /** ページデータファイル */
    private RandomAccessFile pageFile = null;

    /**
     * コンストラクタ。
     *
     * @param book 書籍。
     * @param url ダウンロードURL。
     * @param altUrl 代替URL。
     * @param store ページデータファイルに保存する場合は true。
     * @throws FileNotFoundException ページデータファイルを開けない場合にスローする。
     */
    public PageData(EBook book, String url, String altUrl, boolean store) throws FileNotFoundException {
        this.book = book;
        this.url = url;
        this.altUrl = altUrl;
        this.storeToFile = store;
        // The capacity is only a size hint; every page starts unloaded until loadPmag or
        // downloadPage marks it.
        pageFlags = new SparseBooleanArray(book.totalPage);
        if (storeToFile) {
            // The page file sits next to the book file because replace swaps every ".part" in the
            // path, e.g. "book.ebix.part" becomes "book.ebix.page"; mode "rws" writes content and
            // metadata through to the device on each write.
            pageFile = new RandomAccessFile(book.filePath.replace(".part", ".page"), "rws");
        }
        if (AppConfig.debugLog) {
            Log.d("PageData", "download=" + this.url + " , pages=" + book.totalPage);
        }
    }
    
    /**
     * コンストラクタ。
     *
     * @param book 書籍。
     * @param url ダウンロードURL。
     * @param store ページデータファイルに保存する場合は true。
     * @throws FileNotFoundException ページデータファイルを開けない場合にスローする。
     */
    public PageData(EBook book, String url, boolean store) throws FileNotFoundException {
        this(book, url, null, store);
    }

    /**
     * pmagを読み込む。pmagの管理ページ数とebookの実ページ数が一致しない場合は利用しない。
     * @return pmagでダウンロード済みとされているページ数
     */
    public int loadPmag(String orgFilePath) throws IOException {
        int i = 0;
        File pmagFile = null;
        String filePath = null;
        // The first candidate swaps the last extension for .pmag, e.g. "/d/book.ebix.part" gives
        // "/d/book.ebix.pmag", the same name writePmag produces for that argument.
        filePath = orgFilePath.substring(0, orgFilePath.lastIndexOf("."));
        filePath += ".pmag";
        pmagFile = new File(filePath);
        if (!pmagFile.exists()) {
            // The second candidate replaces ".ebix" instead, so "/d/book.ebix.part" gives
            // "/d/book.pmag.part".
            filePath = orgFilePath.replace(".ebix", ".pmag");
            pmagFile = new File(filePath);
            if (!pmagFile.exists()) {
                return i;
            }
        }
        int len = (int) pmagFile.length();
        if(AppConfig.debugLog) Log.d("PageData", "readPmag: pmag= "
                + filePath + " len=" + len + " " + book.totalPage);
        // The file holds one byte per page, so one whose size differs from totalPage is ignored
        // and every page stays unloaded.
        if (len != book.totalPage) {
            return i;
        }
        
        InputStream in = null;
        
        try {
            in = new BufferedInputStream(new FileInputStream(pmagFile));
            int off = 0;
            byte[] data = new byte[len];
            int r;
            // Reads until EOF or until the buffer is full; once full, a read asking for 0 bytes
            // returns 0 and also ends the loop.
            while ((r = in.read(data, off, data.length - off)) > 0) {
                off += r;
            }
            if(AppConfig.debugLog) Log.d("PageData", "readPmag: read bytes=" + off);
            // A short read discards the file as well, and no flags have been set yet at this
            // point.
            if (off != book.totalPage) {
                return 0;
            }
            boolean flag;
            for (int page=0; page<off; page++) {
                // Only the byte value 1 counts as downloaded; any other value marks the page
                // unloaded.
                if (data[page] == 1) {
                    flag = true;
                } else {
                    flag = false;
                }
                pageFlags.put(page, flag);
                if (flag) {
                    i++;
                }
            }
        } finally {
            BookRegistry.closeQuietly(in);
        }        
        return i;
    }
    
    /**
     * すべてのページがダウンロードされたかどうかを判定する。
     * @return すべてのページがダウンロードされていれば true。
     */
    public boolean isComplete() {
        // With totalPage 0 the loop never runs and the book counts as complete.
        for (int i=0; i<book.totalPage; i++) {
            if (!isPageLoaded(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 該当ページがローカルファイルとして入手されているかどうかを返す。
     *
     * @param page 判定するページ。
     */
    public boolean isPageLoaded(int page) {
       return pageFlags.get(page);
    }

    /**
     * ページをダウンロードする。既にダウンロード済みの
     * 場合は何も書き込みを行わない。<br>
     *
     * @param page ダウンロードするページ。
     * @return ダウンロードしたバイト数。
     */
    public int downloadPage(int page) throws IOException {

        // 既にダウンロード済みの場合は書き込み処理を行わず終了。
        if (isPageLoaded(page)) {
            return 0;
        }
        
        // 対象ページのoffsetとsizeをPageTableから取得。
        final int off = book.pageTable[page][0];
        final int len = book.pageTable[page][1];
        
        // バッファ取得。
        final byte[] bin = new byte[len];
        
        // 読取開始。
        int downloaded = 0;
        if (AppConfig.verboseNet) Log.d("PageData", "mReadPageFlag=" + page + "  off=" + off + "  len=" + len);

        URL url = new URL(this.url);
        Proxy proxy = null;
        
        // The proxy override is consulted only when debug logging is on; otherwise connections go
        // direct.
        if (AppConfig.debugLog) {
            String host = AppConfig.getOverride("test.http.proxy.host");
            if (host != null) {
                String port = AppConfig.getOverride("test.http.proxy.port");
                proxy = new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress(host, Integer.parseInt(port)));
            }
        }
        
        InputStream in = null;
        HttpURLConnection http = null;
        try {
            if (proxy != null) {
                http = (HttpURLConnection) url.openConnection(proxy);
            } else {
                http = (HttpURLConnection) url.openConnection();
            }
            if (http != null) {
                // The Range end is inclusive, hence the -1: off 1000 and len 500 request
                // "bytes=1000-1499".
                http.setRequestProperty(
                        "Range", "bytes=" + off + "-" + (off + len - 1));
                http.connect();
            }
            // Only 200 or 206 is accepted. Any other status clears http, which sends control to
            // altUrl below, or, with no altUrl, leaves downloaded at 0 so the method returns 0
            // without marking the page.
            if (http == null || (http.getResponseCode() != HttpURLConnection.HTTP_OK
                    && http.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)) {
                http = null;
            } else {
                in = http.getInputStream();
                int r;
                // The read stops at EOF or once len bytes are in, so nothing past the page is
                // read.
                while ((r = in.read(bin, downloaded, bin.length - downloaded)) > 0) {
                    downloaded += r;
                }
                if (AppConfig.verboseNet) Log.d("PageData", "downloaded=" + downloaded);
            }
        } catch (IOException e) {
            if (AppConfig.debugLog) {
                e.printStackTrace();
            }
            // Without an alternate the failure goes to the caller; with one it is swallowed and
            // http is cleared so the fallback below runs.
            if (altUrl == null) {
                throw e;
            }
            if (http != null) http.disconnect();
            http = null;
        } finally {
            BookRegistry.closeQuietly(in);
        }
        
        if ((http == null) && (altUrl != null)) {
            if (AppConfig.debugLog) {
                Log.d("PageData", "try altURI: " + this.altUrl);
            }
            url = new URL(this.altUrl);
            try {
                if (proxy != null) {
                    http = (HttpURLConnection) url.openConnection(proxy);
                } else {
                    http = (HttpURLConnection) url.openConnection();
                }
                if (http != null) {
                    http.setRequestProperty(
                            "Range", "bytes=" + off + "-" + (off + len - 1));
                    http.connect();
                }
                // On the alternate a bad status is thrown instead of yielding 0, since no further
                // source remains.
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK
                    && http.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException("Unknown response: " + http.getResponseCode());
                }
                in = null;
                try {
                    in = http.getInputStream();
                    // 代替URLからはページ先頭から取得し直すため、途中まで読んだ分は破棄する。
                    downloaded = 0;
                    int r;
                    while ((r = in.read(bin, downloaded, bin.length - downloaded)) > 0) {
                        downloaded += r;
                    }
                    if (AppConfig.debugLog) {
                        Log.d("PageData", "downloaded=" + downloaded);
                    }
                } finally {
                    BookRegistry.closeQuietly(in);
                }
                // Set only after the alternate's body was read, so later pages and getUrl use the
                // source that worked.
                this.url = this.altUrl;
            } catch (IOException e) {
                if(AppConfig.debugLog) e.printStackTrace();
                throw e;
            }
            if (http != null) {
                http.disconnect();
            }
        }

        // ダウンロードに失敗した場合は、書き込み処理は行わずに終了する。
        if(downloaded == 0) {
            // Nothing is written and the flag stays false, so a later call retries the page.
            return 0;
        }
        // A page the server cuts short has failed too: written, its tail would be zeros.
        if (downloaded < len) {
            throw new IOException("Short page: " + downloaded + " of " + len);
        }

        // ページデータファイルを使わない場合は書籍ファイルに直接書き込む。
        if (!storeToFile) {
            RandomAccessFile raf = null;
            try {
                // The book file is opened and closed for each page and written at that page's own
                // offset, so pages may arrive in any order.
                raf = new RandomAccessFile(this.book.filePath, "rws");
                raf.seek(off);
                raf.write(bin);
            } finally {
                BookRegistry.closeQuietly(raf);
            }
        } else {
            // Same offset in the separate page file, whose handle stays open until close.
            pageFile.seek(off);
            pageFile.write(bin);
        }

        // 読み込みフラグ更新。
        pageFlags.put(page, true);

        // ダウンロード済みバイト数を返す。
        return downloaded;
    }

    /**
     * リソースを解放する。
     */
    public void close() throws IOException {
        // Only the separate page file stays open between calls; direct writes to the book file
        // close it each time.
        if (storeToFile) {
            if (pageFile != null) {
                pageFile.close();
            }
        }
    }

    /**
     * ページイメージ管理情報ファイルを書き出す。
     *
     * @param orgFilePath ページイメージファイルのパス。
     */
    public void writePmag(String orgFilePath) throws IOException {

        // Uses the same naming rule as loadPmag's first candidate, so a later loadPmag with this
        // path finds this file.
        String filePath = orgFilePath.substring(0, orgFilePath.lastIndexOf("."));
        filePath += ".pmag";
        // One byte per page, 1 for loaded and 0 otherwise, which gives exactly the length loadPmag
        // requires.
        byte[] data = new byte[book.totalPage];
        
        int n = 0;
        for (int b = 0; b < book.totalPage; b++) {
            boolean bread = isPageLoaded(b);
            if (bread) {
                data[b] = 1;
                n++;
            } else {
                data[b] = 0;
            }
        }

        OutputStream out = null;
        try {
            // FileOutputStream truncates any existing file, so the saved map is replaced, not
            // merged.
            out = new FileOutputStream(filePath);
            out.write(data);
        } finally {
            BookRegistry.closeQuietly(out);
        }
        if(AppConfig.debugLog) {
            Log.d("PageData", "writePmag: path=" + filePath + " available=" + n + " total=" + book.totalPage);
        }
    }
    
    /**
     * 現在取得しているURLを返す。
     * @return url ebix取得URL
     */
    public String getUrl() {
        // After a successful fallback this returns altUrl, not the URL given at construction.
        return this.url;
    }
    
}
