/*
 * Describes one storage volume and holds static helpers that find volumes and move the app's book
 * files between them. getStoragePath picks a base path, and listDevices builds at most two volumes
 * from it, using either getExternalFilesDirs or a legacy scan of mount tables. The copy helpers
 * share a CopyInfo: copyBooks copies books from absolutePath to fullPath with progress,
 * updateDatabase rewrites stored fileURI values, and removeStale deletes sources. restoreFiles,
 * updateDatabaseReverse and removeEmptyDirs work the opposite way. CopyInfo.done acts as a stop
 * flag for several steps.
 */
package jp.zensatec.ebireader.prefs;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import id.brivavel.ebireader.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.db.BookContract;
import jp.zensatec.ebireader.net.Support;

public class StorageDevice {
    /**
     * Used only by saveAsCurrent to reach the app preferences.
     */
    private Context context;

    private String path;
    private String name;

    /**
     * Set by the listing methods from File.getTotalSpace and getUsableSpace; nothing in this class
     * refreshes them afterwards.
     */
    private long totalSpace;
    private long usableSpace;

    /**
     * primary is fixed at construction; selected is only stored and read back here.
     */
    private boolean primary;
    private boolean selected;

    public StorageDevice(Context ctx, boolean aPrimary){
        context = ctx;
        primary = aPrimary;
    }

    /**
     * Starts from /mnt/sdcard and, on API 9 or later, switches to the external storage directory
     * if it is a writable directory. The later branches may refine that choice further.
     */
    public static String getStoragePath(Context ctx) {
        String preferred = "/mnt/sdcard";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            File extRoot = Environment.getExternalStorageDirectory();
            if (extRoot.exists() && extRoot.isDirectory() && extRoot.canWrite()) {
                preferred = extRoot.getAbsolutePath();
            }

            // When Support.getSdkVersion() is 21 or more, the first writable, non-removable
            // app-specific directory wins over any removable card. If none qualifies, the earlier
            // choice is returned unchanged.
            if (Support.getSdkVersion() >= 21) {
                File[] externaldirs = ctx.getExternalFilesDirs(null);
                if (externaldirs == null) {
                    return preferred;
                }

                for (File file : externaldirs) {
                    if (file != null && file.exists() && file.isDirectory() && file.canWrite()) {
                        if (Environment.isExternalStorageRemovable(file)) {
                            continue;
                        }
                        preferred = file.getAbsolutePath();
                        break;
                    }
                }
                return preferred;
            }

            // For 19 and 20, where removability is not checked, a writable app directory is
            // accepted only if its path starts with the current choice, so it must lie under that
            // root.
            if (Support.getSdkVersion() >= 19) {
                File[] externaldirs = ctx.getExternalFilesDirs(null);
                if (externaldirs == null) {
                    return preferred;
                }

                for (File file : externaldirs) {
                    if (file != null && file.exists() && file.isDirectory() && file.canWrite()) {
                        if (file.getAbsolutePath().indexOf(preferred) == 0) {
                            preferred = file.getAbsolutePath();
                            break;
                        }
                    }
                }
            }
        }
        return preferred;
    }

    /**
     * Reads the whole stream as text, appending a newline after every line, so non-empty output
     * always ends with one. The reader, and through it the stream, is closed even when reading
     * throws.
     */
    private static String readStream(InputStream is) throws IOException {
        StringBuffer buffer = new StringBuffer();
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while ((line = r.readLine()) != null) {
                buffer.append(line + "\n");
            }
        } finally {
            if (r != null) {
                r.close();
            }
        }
        return buffer.toString();
    }

    /**
     * Returns the process's standard output, or its error output when standard output is empty.
     * Any exception is swallowed and leaves the result null.
     */
    public static String runCommand(String[] args) {
        Process p = null;
        String result = null;
        try {
            p = Runtime.getRuntime().exec(args);
            result = readStream(p.getInputStream());
            if (result == null || result.equals("")) {
                result = readStream(p.getErrorStream());
            }
            if (p != null) {
                p.destroy();
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Does nothing once copyInfo.done is set. Otherwise it first creates every destination
     * directory in copyInfo.paths, throwing IOException if one cannot be made, then copies each
     * book from absolutePath to fullPath.
     */
    public static void copyBooks(Context ctx, ProgressDialog copyDialog, CopyInfo copyInfo) throws IOException {
        if (copyInfo.done) {
            return;
        }

        for (String path : copyInfo.paths) {
            File dir = new File(path);
            if (!(dir.exists() || dir.mkdirs())) {
                throw new IOException("Cannot create dir " + dir.getAbsolutePath());
            }
        }

        for (FileInfo entry : copyInfo.books) {
            FileInputStream srcFis = new FileInputStream(entry.absolutePath);
            FileOutputStream destFos;
            try {
                destFos = new FileOutputStream(entry.fullPath);
            } catch (IOException e) {
                srcFis.close();
                throw e;
            }
            copyStream(srcFis, destFos, copyDialog, copyInfo);
        }
    }

    /**
     * Sets fileURI to newPath on every book row whose fileURI equals oldPath, one update per row
     * by id. Rows with a null fileName or fileURI are skipped, and a failing update is only
     * logged, so later rows still proceed.
     */
    private static void updateBookPaths(Context ctx, String oldPath, String newPath) {
        Cursor c = null;
        try {
            String[] projection = {"_id", "bookName", "fileName", "fileURI"};
            String where = "fileURI = ?";
            c = ctx.getContentResolver().query(BookContract.booksUri, projection, where,
                    new String[] { oldPath }, null);
            if (c == null || c.getCount() == 0) {
                if (AppConfig.debugLog) {
                    Log.d("prefs.SaveDevice", "UpdateDatabase: no book found");
                }
                return;
            }

            while (c.moveToNext()) {
                int id = c.getInt(0);
                String bookName = c.getString(1);
                String fileName = c.getString(2);
                String fileURI = c.getString(3);
                if (AppConfig.debugLog) {
                    Log.d("prefs.SaveDevice", bookName + " " + fileURI);
                }
                if (fileName != null && fileURI != null) {
                    try {
                        ContentValues param = new ContentValues();
                        param.put("fileURI", newPath);
                        Uri uri = ContentUris.withAppendedId(BookContract.booksUri, id);
                        int count = ctx.getContentResolver().update(uri, param, null, null);
                        if (AppConfig.debugLog) {
                            Log.d("prefs.SaveDevice", "update count: " + count);
                        }
                    } catch (Exception e) {
                        if (AppConfig.debugLog) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } finally {
            // The cursor is closed on every path, including the early return when no row matched.
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Only entries with isFlagged set have their stored location moved from absolutePath to
     * fullPath; other entries are left untouched in the database.
     */
    public static void updateDatabase(Context ctx, CopyInfo copyInfo) {
        for (FileInfo entry : copyInfo.books) {
            if (entry.isFlagged) {
                updateBookPaths(ctx, entry.absolutePath, entry.fullPath);
            }
        }
    }

    /**
     * Deletes a directory tree depth first; a missing path or a plain file passed in is left
     * alone. A child file that will not delete aborts with IOException naming the parent, while
     * deletion of each directory itself is not checked.
     */
    public static void deleteRecursive(File f) throws IOException {
        if (f.exists() && f.isDirectory()) {
            File[] files = f.listFiles();
            if (files != null) {
                for (File child : files) {
                    if (child.isDirectory()) {
                        deleteRecursive(child);
                    } else if (!child.delete()) {
                        throw new IOException("Cannot remove dir " + f.getAbsolutePath());
                    }
                }
            }
            f.delete();
        }
    }

    /**
     * Copies in 8 KB chunks and closes both streams on exit. Percent is elapsed * 100 /
     * totalBytes, so 4096 of 16384 bytes gives 25. totalBytes must be positive for a meaningful
     * value.
     */
    public static void copyStream(InputStream in, OutputStream out, ProgressDialog dialog,
                                  CopyInfo copyInfo) throws IOException {
        // A read of 0 or -1 bytes ends the loop. Example: a 20000-byte file is copied as chunks of
        // 8192, 8192 and 3616 bytes, and each chunk adds to copyInfo.elapsed.
        byte[] buf = new byte[8192];
        int size = 0;
        try {
            while ((size = in.read(buf)) > 0) {
                out.write(buf, 0, size);
                if (copyInfo != null) {
                    copyInfo.elapsed += size;
                    if (dialog != null) {
                        double d = copyInfo.elapsed * 100L;
                        int progress = (int) (d / (double) copyInfo.totalBytes);
                        dialog.setProgress(progress);
                    }
                    // Checked after each chunk, so setting done stops the copy after at most one
                    // more 8 KB write, leaving the destination file partial.
                    if (copyInfo.done) {
                        break;
                    }
                }
            }
        } finally {
            // The nested finally blocks close out even if closing in throws.
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }

    /**
     * Returns the primary flag of the listed volume whose path equals aPath exactly, or false if
     * none does. The list is sorted by path length first, and the first exact match wins.
     */
    public static boolean isPrimaryDevice(Context ctx, String aPath) {
        List<StorageDevice> devices = StorageDevice.listDevices(ctx);
        Collections.sort(devices, new NameLengthComparator());
        for (StorageDevice device : devices) {
            if (aPath.equals(device.getPath())) {
                return device.isPrimary();
            }
        }
        return false;
    }

    /**
     * Uses the getExternalFilesDirs-based scan when Support.getSdkVersion() is 19 or more,
     * otherwise the mount-table scan.
     */
    public static ArrayList<StorageDevice> listDevices(Context ctx) {
        if (Support.getSdkVersion() >= 19) {
            return listExternalDevices(ctx);
        }
        return listLegacyDevices(ctx);
    }

    /**
     * Does nothing once copyInfo.done is set. Otherwise it deletes each book's source file at
     * absolutePath. It then walks copyInfo.names from last to first and deletes each directory
     * with all its contents, except the id.brivavel folder under the storage path.
     */
    public static void removeStale(Context ctx, CopyInfo copyInfo) throws IOException {
        if (copyInfo.done) {
            return;
        }

        for (FileInfo fileInfo : copyInfo.books) {
            File file = new File(fileInfo.absolutePath);
            if (file.exists() && file.isFile()) {
                file.delete();
            }
        }

        String storageRoot = StorageDevice.getStoragePath(ctx) + File.separator + "id.brivavel";
        for (int index = copyInfo.names.size() - 1; index >= 0; index--) {
            String name = copyInfo.names.get(index);
            if (!storageRoot.equals(name)) {
                deleteRecursive(new File(name));
            }
        }
    }

    /**
     * Always puts the base storage path first as the primary entry. It then adds at most one
     * non-primary entry for a writable app directory outside that path.
     */
    public static ArrayList<StorageDevice> listExternalDevices(Context ctx) {
        String builtinLabel = ctx.getString(R.string.label_builtin_sdcard);
        String externalLabel = ctx.getString(R.string.label_sdcard);
        String storageRoot = StorageDevice.getStoragePath(ctx);
        ArrayList<StorageDevice> devices = new ArrayList<StorageDevice>();

        File rootDir = new File(storageRoot);
        StorageDevice builtin = new StorageDevice(ctx, true);
        builtin.setName(builtinLabel);
        builtin.setPath(rootDir.getAbsolutePath());
        builtin.setTotalSpace(rootDir.getTotalSpace());
        builtin.setUsableSpace(rootDir.getUsableSpace());
        devices.add(builtin);

        int sdcardCount = 0;
        File[] dirs = ctx.getExternalFilesDirs(null);
        for (File dir : dirs) {
            if (dir == null || !dir.exists() || !dir.isDirectory() || !dir.canWrite()) {
                continue;
            }
            // Directories under the base path are skipped, since they are on the volume already
            // listed.
            if (dir.getAbsolutePath().indexOf(storageRoot) == 0) {
                continue;
            }

            // Names count the qualifying directories seen so far: externalLabel, then
            // externalLabel_1, externalLabel_2. The counter grows even when the two-entry cap
            // keeps an entry out.
            String name = externalLabel;
            if (sdcardCount > 0) {
                name += ("_" + sdcardCount);
            }
            sdcardCount++;

            // 登録するデバイスは２つまで
            if (devices.size() < 2) {
                StorageDevice device = new StorageDevice(ctx, false);
                device.setName(name);
                device.setPath(dir.getAbsolutePath());
                device.setTotalSpace(dir.getTotalSpace());
                device.setUsableSpace(dir.getUsableSpace());
                devices.add(device);
            }
        }
        return devices;
    }

    /**
     * Works opposite to copyBooks: it recreates every directory in copyInfo.names and copies each
     * book from fullPath back to absolutePath, without progress and without checking done.
     */
    public static void restoreFiles(Context ctx, CopyInfo copyInfo) throws IOException {
        for (String path : copyInfo.names) {
            File dir = new File(path);
            if (!(dir.exists() || dir.mkdirs())) {
                throw new IOException("Cannot create dir " + dir.getAbsolutePath());
            }
        }

        for (FileInfo entry : copyInfo.books) {
            FileInputStream srcFis = new FileInputStream(entry.fullPath);
            FileOutputStream destFos;
            try {
                destFos = new FileOutputStream(entry.absolutePath);
            } catch (IOException e) {
                srcFis.close();
                throw e;
            }
            copyStream(srcFis, destFos, null, null);
        }
    }

    public static ArrayList<StorageDevice> listLegacyDevices(Context ctx) {
        String builtinLabel = ctx.getString(R.string.label_builtin_sdcard);
        String externalLabel = ctx.getString(R.string.label_sdcard);
        String storageRoot = StorageDevice.getStoragePath(ctx);
        ArrayList<StorageDevice> devices = new ArrayList<StorageDevice>();

        List<String> deviceList = new ArrayList<String>(10);
        List<String> mountList = new ArrayList<String>(10);
        // 内蔵ストレージをデフォルトとして登録
        deviceList.add(storageRoot);
        mountList.add(storageRoot);
        // /proc/mounts からデバイスを取得
        try {
            File mounts = new File("/proc/mounts");
            if (mounts.exists()) {
                Scanner scanner = new Scanner(mounts);
                while (scanner.hasNext()) {
                    String line = scanner.nextLine();
                    // Only lines for vold block devices count. The second space-separated field is
                    // taken as the mount point, so "/dev/block/vold/x /mnt/ext vfat rw" yields
                    // "/mnt/ext".
                    if (line.startsWith("/dev/block/vold/")) {
                        String[] lineElements = line.split(" ");
                        String element = lineElements[1];
                        // 内部ストレージが入らないようにチェック
                        if (!element.equals(storageRoot)) {
                            deviceList.add(element);
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (AppConfig.debugLog) {
                e.printStackTrace();
            }
        }
        // /system/etc/vold.fstab からデバイスを取得
        boolean needToFilter = false;
        try {
            File vold_fstab = new File("/system/etc/vold.fstab");
            if (vold_fstab.exists()) {
                // If the fstab file merely exists, the mount-table list is filtered against it
                // later, even when it yields no entries.
                needToFilter = true;
                Scanner scanner = new Scanner(vold_fstab);
                while (scanner.hasNext()) {
                    String line = scanner.nextLine();
                    if (line.startsWith("dev_mount")) {
                        // From a dev_mount line the third field is taken, and any text from the
                        // first colon on is cut off, so "/mnt/sdcard:auto" becomes "/mnt/sdcard".
                        String[] lineElements = line.split(" ");
                        String element = lineElements[2];
                        if (element.contains(":")) {
                            element = element.substring(0, element.indexOf(":"));
                        }
                        // 内部ストレージが入らないようにチェック
                        if (!element.equals(storageRoot)) {
                            mountList.add(element);
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (AppConfig.debugLog) {
                e.printStackTrace();
            }
        }
        // 両方のリストを比較し、補正する
        if (needToFilter) {
            for (int i = 0; i < deviceList.size(); i++) {
                String line = deviceList.get(i);
                if (!mountList.contains(line)) {
                    deviceList.remove(i);
                    i--;
                }
            }
        }
        mountList.clear();
        // 各マウントポイントを確認
        int sdcardCount = 0;
        List<String> vendors = new ArrayList<String>(10);
        for (String device : deviceList) {
            File dir = new File(device);

            // ディレクトリ未接続の場合は飛ばす。
            if (!dir.exists() || !dir.isDirectory() || !dir.canWrite()) {
                continue;
            }

            // ディレクトリの中身をチェック
            File[] files = dir.listFiles();
            // Builds a fingerprint from each entry's name hash and length. Two mount points with
            // identical listings are treated as one volume, and only the first is kept.
            String vendor = "[";
            if (files != null) {
                for (File f : files) {
                    vendor += (f.getName().hashCode() + ":" + f.length() + ", ");
                }
            }
            vendor += "]";
            // 中身が同じディレクトリは同一デバイスとみなして飛ばす
            if (vendors.contains(vendor)) {
                continue;
            } else {
                vendors.add(vendor);
            }

            String name = "";
            // The base path gets builtinLabel. Other paths are named externalLabel,
            // externalLabel_1 and so on, counting only those that reached this point.
            if (storageRoot.equals(dir.getPath())) {
                name = builtinLabel;
            } else {
                name = externalLabel;
                if (sdcardCount > 0) {
                    name += ("_" + sdcardCount);
                }
                sdcardCount++;
            }

            // 登録するデバイスは２つまで
            if (devices.size() < 2) {
                // Every entry from this scan is created with primary set to true, the external
                // ones included.
                StorageDevice device0 = new StorageDevice(ctx, true);
                device0.setName(name);
                device0.setPath(dir.getPath());
                device0.setTotalSpace(dir.getTotalSpace());
                device0.setUsableSpace(dir.getUsableSpace());
                devices.add(device0);
            }
        }
        vendors.clear();
        // 見つからない場合（デフォルトパスに SD カードが無い場合）
        if (devices.isEmpty()) {
            StorageDevice device1 = new StorageDevice(ctx, true);
            device1.setName(builtinLabel);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                File dir = Environment.getExternalStorageDirectory();
                device1.setPath(dir.getPath());
                device1.setTotalSpace(dir.getTotalSpace());
                device1.setUsableSpace(dir.getUsableSpace());
            } else {
                device1.setPath(storageRoot);
                device1.setTotalSpace(0);
                device1.setUsableSpace(0);
            }
            devices.add(device1);
        }
        return devices;
    }

    /**
     * Deletes each book's copy at fullPath. It then walks copyInfo.paths from last to first and
     * removes only directories that are now empty or cannot be listed, skipping the id.brivavel
     * folder under the storage path.
     */
    public static void removeEmptyDirs(Context ctx, CopyInfo copyInfo) throws IOException {
        for (FileInfo fileInfo : copyInfo.books) {
            File file = new File(fileInfo.fullPath);
            if (file.exists() && file.isFile()) {
                file.delete();
            }
        }

        String storageRoot = StorageDevice.getStoragePath(ctx) + File.separator + "id.brivavel";
        for (int index = copyInfo.paths.size() - 1; index >= 0; index--) {
            String aPath = copyInfo.paths.get(index);
            if (storageRoot.equals(aPath)) {
                continue;
            }
            File file = new File(aPath);
            if (file.exists() && file.isDirectory()) {
                File[] files = file.listFiles();
                if (files == null || files.length == 0) {
                    // 空のディレクトリのみ削除
                    deleteRecursive(file);
                }
            }
        }
    }

    /**
     * Moves the database location of flagged books from fullPath back to absolutePath, in the
     * opposite direction to updateDatabase.
     */
    public static void updateDatabaseReverse(Context ctx, CopyInfo copyInfo) {
        for (FileInfo entry : copyInfo.books) {
            if (entry.isFlagged) {
                updateBookPaths(ctx, entry.fullPath, entry.absolutePath);
            }
        }
    }

    /**
     * Gathers df output, both mount tables and the resulting device paths into one text block. The
     * paths are appended with no separator between them.
     */
    public static String buildDebugReport(Context ctx) {
        String result = "\n\n========= df =========\n";
        result += runCommand(new String[] { "df" });
        result += "\n========= /proc/mounts =========\n";
        result += runCommand(new String[] { "cat", "/proc/mounts" });
        result += "\n========= /system/etc/vold.fstab =========\n";
        result += runCommand(new String[] { "cat", "/system/etc/vold.fstab" });
        result += "\n========= device result =========\n";
        List<StorageDevice> devices = listDevices(ctx);
        for (StorageDevice device : devices) {
            result += device.getPath();
        }
        result += "\n\n";
        return result;
    }

    public String getName() {
        return name;
    }

    public void setTotalSpace(long totalSpace) {
        this.totalSpace = totalSpace;
    }

    public void setName(String aName) {
        name = aName;
    }

    public void setSelected(boolean aSelected) {
        selected = aSelected;
    }

    public String getPath() {
        return path;
    }

    public void setUsableSpace(long usableSpace) {
        this.usableSpace = usableSpace;
    }

    public void setPath(String aPath) {
        path = aPath;
    }

    /**
     * Returns the named child only if it already exists as a directory. Returns null when path is
     * unset or empty, or when the child is missing.
     */
    public File getSubdirectory(String subdir) {
        if ((path != null) && (!path.isEmpty())) {
            File f = new File(path + File.separator + subdir);
            if (f.exists() && f.isDirectory()) {
                return f;
            }
        }
        return null;
    }

    /**
     * Points at the id.brivavel folder on this volume; saveAsCurrent publishes it as
     * AppConfig.appDirectory.
     */
    public String getMarkerPath() {
        return path + File.separator + "id.brivavel";
    }

    public long getTotalSpace() {
        return totalSpace;
    }

    /**
     * Creates the child and any missing parents, and throws IOException if it neither exists nor
     * can be made. Returns null when path is unset or empty.
     */
    public File createSubdirectory(String subdir) throws IOException {
        if ((path != null) && (!path.isEmpty())) {
            File f = new File(path, subdir);
            if (!(f.exists() || f.mkdirs())) {
                throw new IOException("Cannot create dir "
                        + f.getAbsolutePath());
            }
            return f;
        }
        return null;
    }

    public long getUsableSpace() {
        return usableSpace;
    }

    public boolean isPrimary() {
        return primary;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Stores name and path in the app preferences with a synchronous commit and points
     * AppConfig.appDirectory at this volume's id.brivavel folder. With no path, nothing changes.
     */
    public void saveAsCurrent() {
        if ((path != null) && (!path.isEmpty())) {
            SharedPreferences prefs = AppPreferences.getAppPreferences(context);
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("current_savedevice_name", name);
            ed.putString("current_savedevice_path", path);
            ed.commit();
            AppConfig.appDirectory = getMarkerPath();
        }
    }

    /**
     * True only when the id.brivavel folder already exists here; getMarkerFile creates it instead
     * of testing for it.
     */
    public boolean hasMarkerFile() {
        return (getSubdirectory("id.brivavel") != null);
    }

    public File getMarkerFile() throws IOException {
        return createSubdirectory("id.brivavel");
    }
}
