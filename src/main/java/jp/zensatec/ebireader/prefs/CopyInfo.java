/*
 * Gathers the book files listed in the books table that lie outside a data root, plus sibling
 * files and folders sharing each book's base name, for a copy task. scanBooks fills books with
 * them. It also stores the distinct parent paths in names and the distinct relative parent paths
 * in paths, and adds each accepted file's size to totalBytes. The public boolean flags describe a
 * copy run: reset clears them along with the counters, while markCopy clears them but sets running
 * and keeps totalBytes.
 */
package jp.zensatec.ebireader.prefs;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.db.BookContract;

/**
 * Utility class for handling book information used for copying books.
 */
public class CopyInfo {
    public long elapsed = 0;
    /**
     * Only scanBooks adds to it, so call reset before rescanning or the sizes accumulate.
     */
    public long totalBytes = 0; // total file sizes in bytes
    public boolean running = false;
    public boolean done = false;
    public boolean failed = false;
    public boolean cancelled = false;
    public boolean paused = false;
    public boolean stopped = false;
    public boolean skipped = false;
    public boolean finished = false;
    /** detected book and other file paths for copying */
    public ArrayList<FileInfo> books = null;
    /**
     * Distinct parentPath values from the last scan, shortest first; left unchanged when a scan
     * finds no files.
     */
    public ArrayList<String> names = null;
    public ArrayList<String> paths = null;

    public CopyInfo () {
        reset();
    }

    /**
     * Depth-first collection of every plain file under f into arrayList, which is also returned. A
     * missing path or a non-directory adds nothing, and a folder whose listFiles returns null is
     * skipped.
     */
    private ArrayList<File> collectFiles(File f, ArrayList<File> arrayList) {
        if (!f.exists() || !f.isDirectory()) {
            return arrayList;
        }
        File[] fileset = f.listFiles();
        if (fileset != null) {
            for (File fi : fileset) {
                if (fi.isDirectory()) {
                    arrayList = collectFiles(fi, arrayList);
                } else {
                    arrayList.add(fi);
                }
            }
        }
        return arrayList;
    }

    public void reset() {
        elapsed = 0;
        totalBytes = 0;
        running = done = failed = cancelled = paused = stopped = skipped = finished = false;
    }
    /**
     * Find book files of the library that lie outside dataroot, and files
     * next to them that share the book's base name.
     * @param ctx: context to open database
     * @param dataroot book files whose path contains it are skipped
     */
    public void scanBooks(Context ctx, String dataroot) {
        String columns[] = {
                "_id"
                ,"bookName"
                ,"fileName"
                ,"fileURI"
        };
        Cursor c = null;
        HashMap<String, FileInfo> fileList = new HashMap<String, FileInfo>();
        try {
            // books is set to an empty list first, so an early return still leaves a non-null
            // list; names and paths keep their earlier values then.
            books = new ArrayList<FileInfo>();
            c = ctx.getContentResolver().query(BookContract.booksUri,
                    columns, "fileURI != ''", // where clause
                    null, null);
            if (c == null || c.getCount() == 0) {
                if (AppConfig.debugLog) Log.d("prefs.CopyInfo", "UpdateDatabase: no book found");
                return;
            }
            while (c.moveToNext()) {
                c.getInt(0);
                String bookname = c.getString(1);
                String filename = c.getString(2);
                String fileuri  = c.getString(3);
                if (filename == null || fileuri == null) {
                    continue;
                }
                // Paths containing dataroot or the preinstall asset folder are skipped, as are
                // rows with a null name or URI and files that no longer exist.
                if (fileuri.contains(dataroot)
                        || fileuri.contains("/assets/preinstall/")) {
                    continue;
                }
                File insideFile = new File(fileuri);
                if (insideFile.exists()) {
                    totalBytes += insideFile.length();
                    String filePath = insideFile.getAbsolutePath();
                    // Keyed by absolute path, so a file listed by two rows appears once in the
                    // result.
                    if (!fileList.containsKey(filePath)) {
                        fileList.put(filePath, 
                                new FileInfo(dataroot, insideFile, true));
                    }
                }
            }
        } finally {
            if (c != null) c.close();
        }
        if (fileList.size() == 0) {
            books = new ArrayList<FileInfo>();
            return;
        }

        // A copy of the values is iterated because fileList grows inside the loop; iterating the
        // live view would throw ConcurrentModificationException.
        ArrayList<FileInfo> outsideList = new ArrayList<FileInfo>(fileList.values());
        for (FileInfo info : outsideList) {
            String name = info.getBaseName();
            File itemDir = new File(info.rootPath);
            File[] fileset = itemDir.listFiles();
            if (fileset == null) {
                continue;
            }
            for (File f : fileset) {
                String pp = f.getName();
                // Compares the text before the first dot. For base name abc, the entries abc.ebix,
                // abc.cover.jpg and a folder named abc match, but abcd.txt does not; a name
                // starting with a dot keeps its full text.
                int pointPos = pp.indexOf(".");
                if (pointPos > 0) {
                    pp = pp.substring(0, pointPos);
                }
                if (name.equals(pp)) {
                    if (f.isDirectory()) {
                        try {
                            // Every file inside a matching folder is added with the book's
                            // rootPath; an error stops that folder and is logged only under
                            // debugLog.
                            ArrayList<File> dirfiles = collectFiles(f, new ArrayList<File>());
                            for (File nf : dirfiles) {
                                String filePath = nf.getAbsolutePath();
                                if (!fileList.containsKey(filePath)) {
                                    fileList.put(filePath
                                            , new FileInfo(dataroot, info.rootPath, nf, false));
                                    totalBytes += nf.length(); // add size
                                }
                            }
                        } catch (Exception e) {
                            if (AppConfig.debugLog) e.printStackTrace();
                        }
                    } else {
                        String filePath = f.getAbsolutePath();
                        if (!fileList.containsKey(filePath)) {
                            fileList.put(filePath, 
                                    new FileInfo(dataroot, f, false));
                            totalBytes += f.length(); // add size
                        }
                    }
                }
            }
        }
        books = new ArrayList<FileInfo>(fileList.values());
        HashMap<String, FileInfo> mapPaths = new HashMap<String, FileInfo>();
        HashMap<String, FileInfo> mapNames = new HashMap<String, FileInfo>();
        for (Map.Entry<String, FileInfo> kv : fileList.entrySet()) {
            FileInfo fi = kv.getValue();
            // The first FileInfo seen for each parent path is kept; only the keys are used below.
            if (!mapNames.containsKey(fi.parentPath)) {
                mapNames.put(fi.parentPath, fi);
            }
            if (!mapPaths.containsKey(fi.relativeParentPath)) {
                mapPaths.put(fi.relativeParentPath, fi);
            }
        }
        names = new ArrayList<String>(mapNames.keySet());
        paths = new ArrayList<String>(mapPaths.keySet());
        // sort lists by length of key
        Collections.sort(names, new LengthComparator());
        Collections.sort(paths, new LengthComparator());
    }
    /**
     * Prepare this to be used by a running task
     */
    public void markCopy() {
        elapsed = 0;
        running = true;
        done = failed = cancelled = paused = stopped = skipped = finished = false;
    }
}
