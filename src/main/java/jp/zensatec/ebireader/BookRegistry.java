/*
 * Registers book files as rows in the book content provider and manages the files around them.
 * registerBookWithReport opens a file as EbiPre or EBook and copies its metadata into
 * ContentValues. It may require that a late page renders, then saves cover and spine PNGs into
 * app-private storage and inserts or updates the row chosen by bookId and the forceDelete bits.
 * registerBook and registerBooks feed it, and getEnvId supplies the environment id used to open
 * books when none is given. The other helpers delete book files, persist encrypted device info and
 * build an encoded affiliate string.
 */
package jp.zensatec.ebireader;

import lib.shared.util.crypto.AesCipher;
import lib.shared.util.crypto.CryptoUtils;

import app.deviceinfo.BuildInfo;
import app.deviceinfo.MemoryInfo;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.InputFilter;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.zensatec.ebireader.book.EBook;
import jp.zensatec.ebireader.book.EbiPre;
import jp.zensatec.ebireader.book.EnvID;
import jp.zensatec.ebireader.book.EnvID2;
import jp.zensatec.ebireader.db.BookContract;
import jp.zensatec.ebireader.download.BookInfoXml;
import jp.zensatec.ebireader.prefs.AppPreferences;
import jp.zensatec.ebireader.net.DeviceIdentifier;
import jp.zensatec.ebireader.net.Support;

public class BookRegistry {
   /**
    * Shared filter array holding one NewlineTruncatingFilter, which cuts entered text at its first
    * newline.
    */
   public static InputFilter[] singleLineFilters = new InputFilter[]{new NewlineTruncatingFilter()};

   /**
    * Compares dotted versions part by part as integers and stops at the first part that differs:
    * "1.2" vs "1.10" gives -1 because 2 < 10, "1.0" vs "1" gives 0, and "2" vs "1.9" gives 1.
    */
   public static int compareVersions(String a, String b) {
      int result = 0;
      String[] sa = a.split("\\.");
      String[] sb = b.split("\\.");

      for(int i = 0; i < Math.max(sa.length, sb.length); ++i) {
         int na = 0;

         int nb;
         // parts that are not numbers count as 0
         try {
            na = i < sa.length ? Integer.parseInt(sa[i]) : 0;
         } catch (NumberFormatException e) {
         }

         nb = 0;

         // a missing part counts as 0
         if (i < sb.length) {
            try {
               nb = Integer.parseInt(sb[i]);
            } catch (NumberFormatException e) {
            }
         }

         if (na > nb) {
            result = 1;
            break;
         }

         if (na < nb) {
            result = -1;
            break;
         }
      }

      return result;
   }

   /**
    * Same as registerBookWithReport, but with no failure report.
    */
   public static Uri registerBook(Context context, int bookId, String bookPath, String envID, String fileName, int flags, String bodyFormat, String fileCondition, String bbdate, boolean futurePager, String uri, ContentValues contentValues, int forceDelete) throws IOException {
      return registerBookWithReport(context, bookId, bookPath, envID, fileName, flags, bodyFormat, fileCondition, bbdate, futurePager, uri, contentValues, forceDelete, null);
   }

   /**
    * Returns the row Uri. It returns null when the page check fails, or when bookId is negative
    * and neither bit 0 nor bit 1 of forceDelete is set. A failed page check appends text to report
    * only when report is non-null. IOException comes from opening the book or from writing the
    * thumbnails.
    */
   public static Uri registerBookWithReport(Context context, int bookId, String bookPath, String envID, String fileName, int flags, String bodyFormat, String fileCondition, String bbdate, boolean futurePager, String uri, ContentValues contentValues, int forceDelete, StringBuffer report) throws IOException {
      // A null bookPath means fileName is already the full path.
      String path = bookPath != null ? bookPath + File.separator + fileName : fileName;
      if (AppConfig.debugLog) {
         Log.d("registerBook", "path=" + path + " ,updateID=" + bookId);
      }

      if (envID == null) {
         envID = getEnvId(context);
      }

      // A ContentValues passed in is cleared and reused, so the caller sees every value this
      // method puts, including those added after the database write.
      if (contentValues == null) {
         contentValues = new ContentValues();
      } else {
         contentValues.clear();
      }

      EbiPre ebiPre;
      Bitmap thumbnailBitmap;
      Bitmap scroopAnchorBitmap;
      // Names ending in ".ebipre" are read with EbiPre; every other name is opened as an EBook.
      if (fileName.endsWith(".ebipre")) {
         ebiPre = new EbiPre(context, path, envID, AppConfig.debugLog, AppConfig.traceEnabled);
         contentValues.put("bookName", ebiPre.bookName);
         contentValues.put("bookNameK", ebiPre.bookNameKana);
         contentValues.put("writer", ebiPre.writerName);
         contentValues.put("writerK", ebiPre.writerNameKana);
         contentValues.put("publisher", ebiPre.publisherName);
         contentValues.put("publisherK", ebiPre.publisherNameKana);
         contentValues.put("bookInfo", ebiPre.bookInfo);
         contentValues.put("totalPage", ebiPre.totalPages);
         contentValues.put("stich", ebiPre.stich);
         contentValues.put("bookId", ebiPre.bookId);
         contentValues.put("volumeTitle", ebiPre.volumeTitle);
         contentValues.put("volume", ebiPre.volume);
         contentValues.put("titleID", ebiPre.getTitleId());
         contentValues.put("volumeIndex", ebiPre.getVolumeIndex());
         contentValues.put("bodyFormat", "ebipre");
         thumbnailBitmap = ebiPre.getFirstImage();
         scroopAnchorBitmap = ebiPre.getCoverImage();
      } else {
         boolean isPart = fileName.contains(".part");
         boolean useFilter = AppPreferences.getAppPreferences(context).getBoolean("use_filter", false);
         int openFlags = 0;
         // A ".part" name sets open flag 1, and the use_filter preference adds bit 2, so a partial
         // file with the filter on is opened with 3.
         if (isPart) {
            openFlags = 1;
         }

         EBook ebook;
         try {
            // If opening fails, the book and its ".page" and ".part" siblings are deleted before
            // the exception is rethrown, so the broken file is not registered later.
            ebook = new EBook(context, path, envID, useFilter ? openFlags | 2 : openFlags, AppConfig.debugLog, AppConfig.traceEnabled, "03.01.03.01");
         } catch (Exception e) {
            (new File(path)).delete();
            (new File(path + ".page")).delete();
            (new File(path + ".part")).delete();
            throw e;
         }

         contentValues.put("bookName", ebook.bookName);
         contentValues.put("bookNameK", ebook.bookNameK);
         contentValues.put("writer", ebook.writerName);
         contentValues.put("writerK", ebook.writerNameK);
         contentValues.put("publisher", ebook.publisherName);
         contentValues.put("publisherK", ebook.publisherNameK);
         contentValues.put("bookInfo", ebook.bookInfo);
         // The page total comes from the index offset of the last page; a result of 0 or less
         // falls back to the plain page count.
         int totalPage = ebook.getIndexOffset(ebook.totalPage - 1);
         if (totalPage > 0) {
            if (AppConfig.verboseLog) {
               Log.v("registerBook", "totalPage=" + totalPage + " " + ebook.totalPage);
            }
         } else {
            totalPage = ebook.totalPage;
         }

         contentValues.put("totalPage", totalPage);
         contentValues.put("stich", ebook.stitch);
         contentValues.put("bookId", ebook.bookId);
         // Volume, title and body format fields are stored only for format 2 books; other books
         // leave them unset.
         if (ebook.format == 2) {
            contentValues.put("volumeTitle", ebook.volumeTitle);
            contentValues.put("volume", ebook.volume);
            contentValues.put("titleID", ebook.getTitleId());
            contentValues.put("volumeIndex", ebook.getVolumeIndex());
            contentValues.put("bodyFormat", ebook.bodyFormat);
         }

         // The render check is skipped for format 2 books whose bodyFormat lacks "ebi", for
         // partial files, and for a bit 0 refresh.
         if (ebook.format == 2 && !ebook.bodyFormat.contains("ebi")) {
            if (AppConfig.debugLog) {
               Log.d("registerBook", "skip page check for EBIx file");
            }
         } else if (isPart || (forceDelete & 1) != 0) {
            if (AppConfig.debugLog) {
               Log.d("registerBook", "skip page check");
            }
         } else {
            // a book is only registered when one of its last pages can be rendered
            int pageIndex = ebook.totalPage - 1;
            // Page chosen for the check: 10 pages gives index 7, 3 pages gives index 2, and 1 page
            // gives index 0.
            if (ebook.totalPage > 3) {
               pageIndex = ebook.totalPage - 3;
            }

            try {
               Bitmap pageBitmap = ebook.getPageImage(pageIndex, 4);
               if (pageBitmap == null) {
                  if (AppConfig.debugLog) {
                     Log.w("registerBook", "No register, caz unable to get last page bitmap.");
                  }

                  if (report != null) {
                     report.append("Not registered. Error to get last page bitmap.");
                  }

                  return null;
               }

               if (AppConfig.debugLog) {
                  Log.d("registerBook", "ok to check last page bitmap: size=" + pageBitmap.getHeight() + "x" + pageBitmap.getWidth());
               }

               // Only the success of the render matters, so the bitmap is freed at once.
               pageBitmap.recycle();
            } catch (Exception e) {
               // Any exception while rendering also blocks registration.
               if (report != null) {
                  report.append("Not registered. Error while check image");
               }

               return null;
            }
         }

         // The thumbnail comes from getSubPageZero and the spine image from the cover.
         thumbnailBitmap = ebook.getSubPageZero();
         scroopAnchorBitmap = ebook.getCoverImage();
         ebiPre = null;
      }

      // Every row written by this method is stamped with dbVer 20.
      contentValues.put("dbVer", 20);
      String thumbFile = saveThumbnail(context, thumbnailBitmap, fileName);
      if (thumbFile != null) {
         contentValues.put("image", thumbFile);
      }

      // The spine name is derived from the thumbnail name, so there is no spine file when the
      // thumbnail was not saved.
      String spineFile = saveSpineThumbnail(context, scroopAnchorBitmap, thumbFile);
      if (spineFile != null) {
         contentValues.put("spineURL", spineFile);
      }

      Uri uRI;
      // bit 0 of forceDelete: only refresh the book data of the existing entry
      if ((forceDelete & 1) != 0) {
         // A bit 0 refresh writes only the book metadata and images, leaving the file, folder and
         // reading state columns as they were.
         uRI = ContentUris.withAppendedId(BookContract.booksUri, (long)bookId);
         context.getContentResolver().update(uRI, contentValues, null, null);
         Runtime.getRuntime().gc();
         return uRI;
      } else {
         contentValues.put("fileName", fileName);
         contentValues.put("fileURI", path);
         contentValues.put("folder_id", flags);
         // download is 1 exactly when a fileCondition is given.
         contentValues.put("download", fileCondition == null ? 0 : 1);
         ContentValues savedValues = null;
         if (fileCondition != null) {
            // fileCondition is XML holding saved reading state. Keys missing from it fall back to
            // defaults: currentPage 0, bookMark -1 and readDate 0.
            savedValues = BookInfoXml.parseBookInfo(fileCondition.getBytes(), AppConfig.debugLog);
         }

         if (savedValues != null && savedValues.containsKey("currentPage")) {
            contentValues.put("currentPage", savedValues.getAsString("currentPage"));
         } else {
            contentValues.put("currentPage", 0);
         }

         if (savedValues != null && savedValues.containsKey("bookMark")) {
            contentValues.put("bookMark", savedValues.getAsString("bookMark"));
         } else {
            contentValues.put("bookMark", -1);
         }

         if (savedValues != null && savedValues.containsKey("readDate")) {
            // A readDate of one character or fewer is stored as 0.
            if (savedValues.getAsString("readDate").length() > 1) {
               contentValues.put("readDate", savedValues.getAsString("readDate"));
            } else {
               contentValues.put("readDate", 0);
            }
         } else {
            contentValues.put("readDate", 0);
         }

         if (savedValues != null && savedValues.containsKey("fontSize")) {
            contentValues.put("fontSize", savedValues.getAsString("fontSize"));
         }

         if (savedValues != null && savedValues.containsKey("currentP2B")) {
            contentValues.put("currentP2B", savedValues.getAsString("currentP2B"));
         }

         if (savedValues != null && savedValues.containsKey("bmP2B")) {
            contentValues.put("bmP2B", savedValues.getAsString("bmP2B"));
         }

         if (fileCondition != null) {
            contentValues.put("condition", fileCondition);
         }

         // bbdate is parsed as UTC in the form "yyyy/MM/dd HH:mm:ss" into touchDate milliseconds;
         // a value that does not parse leaves touchDate unset.
         if (bbdate != null && bbdate.length() > 0) {
            try {
               SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
               if (!"indonesia".equalsIgnoreCase("original")) {
                  dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
               }

               contentValues.put("touchDate", dateFormat.parse(bbdate).getTime());
            } catch (Exception e) {
               if (AppConfig.debugLog) {
                  e.printStackTrace();
               }
            }
         }

         if (bodyFormat != null) {
            if (AppConfig.debugLog) {
               Log.d("registerBook", "BBDATE: " + bodyFormat);
            }

            // The bodyFormat parameter is stored under the "bbDate" key.
            contentValues.put("bbDate", bodyFormat);
         }

         // futurePager stamps downloadDate with the current time.
         if (futurePager) {
            contentValues.put("downloadDate", (new Date()).getTime());
         }

         if (uri != null) {
            if (AppConfig.debugLog) {
               Log.d("registerBook", "DOWNLOAD_URI: " + uri);
            }

            contentValues.put("downloadURI", uri);
         }

         // bit 1 of forceDelete: update the entry with the given id, bit 2: also reset its flags
         if ((forceDelete & 2) != 0) {
            uRI = ContentUris.withAppendedId(BookContract.booksUri, (long)bookId);
            context.getContentResolver().update(uRI, contentValues, null, null);
         } else if (bookId == 0) {
            // bookId 0 inserts a new row, and the Uri returned by the provider is passed back to
            // the caller.
            uRI = context.getContentResolver().insert(BookContract.booksUri, contentValues);
         } else if (bookId > 0) {
            uRI = ContentUris.withAppendedId(BookContract.booksUri, (long)bookId);
            // Bit 2 resets flags only on this path, where bookId is positive and bit 1 is clear.
            if ((forceDelete & 4) != 0) {
               contentValues.put("flags", 0);
            }

            context.getContentResolver().update(uRI, contentValues, null, null);
         } else {
            uRI = null;
         }

         // These keys are added after the database write, so this call does not store them; they
         // reach the caller only through a ContentValues it passed in. A missing fontSize is
         // treated as "0".
         if (ebiPre != null) {
            String fontPath = ebiPre.getFontPath(contentValues.containsKey("fontSize") ? contentValues.getAsString("fontSize") : "0");
            contentValues.put("pageEbixFile", fontPath);
            contentValues.put("pageEbixPath", ebiPre.getPathInBook(fontPath));
            contentValues.put("altEbixURL", ebiPre.buildContentUrl(fontPath));
         }

         Runtime.getRuntime().gc();
         if (AppConfig.debugLog) {
            Log.d("registerBook", MemoryInfo.getMemoryInfo());
         }

         return uRI;
      }
   }

   /**
    * Builds the environment id that books are opened with. In debug builds a "test.envid" override
    * takes priority.
    */
   public static String getEnvId(Context context) {
      String testEnvId;
      if (AppConfig.debugLog) {
         testEnvId = AppConfig.getOverride("test.envid");
         if (testEnvId != null) {
            return testEnvId;
         }
      }

      DeviceIdentifier deviceIdentifier = new DeviceIdentifier(context);
      String deviceId = deviceIdentifier.getDeviceId();
      // A device id that is not hex is dropped to null before the id is built.
      if (!DeviceIdentifier.isHexString(deviceId)) {
         deviceId = null;
      }

      String envIDString;
      // featureFEnabled selects EnvID2, which also takes a per-install UUID and android_id;
      // otherwise EnvID uses only the device id, Wi-Fi MAC and package version.
      if (DefaultFlags.featureFEnabled) {
         String appUuid = EnvID2.getOrCreateUuid(context);
         String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
         EnvID2 envID2 = new EnvID2(appUuid, deviceId, deviceIdentifier.getWifiMac(), androidId, Support.getPackageVersion(context));
         envIDString = envID2.getEnvId();
      } else {
         EnvID envID = new EnvID(deviceId, deviceIdentifier.getWifiMac(), Support.getPackageVersion(context));
         envIDString = envID.getId();
      }

      return envIDString;
   }

   /**
    * Writes the bitmap as a PNG into app-private storage and returns the file name, or returns
    * null when the bitmap is null.
    */
   private static String saveThumbnail(Context context, Bitmap bitmap, String fileName) throws IOException {
      String tmp = null;
      FileOutputStream outputStream = null;
      String outputFile;
      // The order of checks matters: ".ebix" names must be caught before the ".ebi" fallback,
      // because replacing ".ebi" in "x.ebix" would give "x.pngx".
      if (fileName.endsWith(".ebija.png")) {
         // Preinstalled names lose their "/assets/preinstall/" prefix, so
         // "/assets/preinstall/foo.ebix.png" becomes "foo.png".
         outputFile = fileName.replace(".ebija.png", ".png").substring("/assets/preinstall/".length());
      } else if (fileName.endsWith(".ebix.png")) {
         outputFile = fileName.replace(".ebix.png", ".png").substring("/assets/preinstall/".length());
      } else if (fileName.endsWith(".ebix.part")) {
         outputFile = fileName.replace(".ebix.part", ".png");
      } else if (fileName.endsWith(".ebipre")) {
         outputFile = fileName.replace(".ebipre", ".png");
      } else if (fileName.contains(".ebija")) {
         outputFile = fileName.replace(".ebija", ".png");
      } else if (fileName.contains(".ebix")) {
         outputFile = fileName.replace(".ebix", ".png");
      } else {
         outputFile = fileName.replace(".ebi", ".png");
      }

      if (AppConfig.debugLog) {
         Log.d("registerBook", "thumbFileName=" + outputFile);
      }

      try {
         // The file is opened in private mode before the null check, so a null bitmap still leaves
         // an empty file behind.
         outputStream = context.openFileOutput(outputFile, 0);
         if (bitmap == null) {
            if (AppConfig.debugLog) {
               Log.w("registerBook", "saveThumbnail: no Bitmap get from book");
            }

            tmp = null;
            return tmp;
         }

         bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
         outputStream.close();
         tmp = outputFile;
      } finally {
         // The finally block also closes the stream on the early return and when compress throws.
         closeQuietly(outputStream);
      }

      return tmp;
   }

   // XORs every hex-encoded byte with 0xa5
   private static String xorHexString(String key) {
      // Expects an even number of hex digits. For example "41" gives 0x41 ^ 0xa5 = 0xe4, written
      // "e4", and "a0" gives 0x05, padded to "05".
      StringBuffer stringBuffer = new StringBuffer();

      for(int i = 0; i < key.length(); i += 2) {
         int buf = Integer.parseInt(key.substring(i, i + 2), 16) ^ 165;
         if (buf < 16) {
            stringBuffer.append("0" + Integer.toHexString(buf));
         } else {
            stringBuffer.append(Integer.toHexString(buf));
         }
      }

      return stringBuffer.toString();
   }

   /**
    * A time of 0 or less returns at once, and an interruption is swallowed.
    */
   public static void sleep(long time) {
      if (time > 0L) {
         try {
            Thread.sleep(time);
         } catch (Exception e) {
         }
      }

   }

   /**
    * Works only when overridesEnabled is set. Each file in bookPath is registered as a new row
    * with bookId 0, in the order .ebija, .ebi, .ebix, .ebipre. The first exception stops all
    * remaining registrations.
    */
   public static void registerBooks(Context context, String bookPath, String envID, int bookFlags, boolean futurePager) {
      if (AppConfig.overridesEnabled) {
         try {
            if (AppConfig.debugLog) {
               Log.d("registBooks", "bookDir=" + bookPath);
            }

            File file = new File(bookPath);
            String[] files = file.list(new SuffixFilenameFilter(".ebija"));
            int count;
            String name;
            if (files != null) {
               String[] names = files;
               count = files.length;

               for(int i = 0; i < count; ++i) {
                  name = names[i];
                  registerBook(context, 0, bookPath, envID, name, bookFlags, null, null, null, futurePager, null, null, 0);
               }
            }

            files = file.list(new SuffixFilenameFilter(".ebi"));
            if (files != null) {
               String[] names = files;
               count = files.length;

               for(int i = 0; i < count; ++i) {
                  name = names[i];
                  registerBook(context, 0, bookPath, envID, name, bookFlags, null, null, null, futurePager, null, null, 0);
               }
            }

            files = file.list(new SuffixFilenameFilter(".ebix"));
            if (files != null) {
               String[] names = files;
               count = files.length;

               for(int i = 0; i < count; ++i) {
                  name = names[i];
                  registerBook(context, 0, bookPath, envID, name, bookFlags, null, null, null, futurePager, null, null, 0);
               }
            }

            files = file.list(new SuffixFilenameFilter(".ebipre"));
            if (files != null) {
               String[] names = files;
               count = files.length;

               for(int i = 0; i < count; ++i) {
                  name = names[i];
                  registerBook(context, 0, bookPath, envID, name, bookFlags, null, null, null, futurePager, null, null, 0);
               }
            }
         } catch (Exception e) {
            if (AppConfig.debugLog) {
               e.printStackTrace();
            }
         }
      }

   }

   /**
    * Deletes a book file, its thumbnail and spine files, and any extra files or directories tied
    * to its type. All errors are swallowed.
    */
   public static void deleteBookFiles(Context context, String path, String thumbnailFile, String scroopFile) {
      try {
         if (path != null && path.length() != 0) {
            // The book file is kept when its path contains "test" or "assets"; thumbnails are kept
            // for "assets" paths.
            if (!path.contains("test") && !path.contains("assets")) {
               deleteFile(new File(path));
            }

            if (!path.contains("assets")) {
               if (thumbnailFile != null && thumbnailFile.length() > 0) {
                  deleteFile(context.getFileStreamPath(thumbnailFile));
               }

               if (scroopFile != null && scroopFile.length() > 0) {
                  deleteFile(context.getFileStreamPath(scroopFile));
               }
            }

            // For "a.ebix.part" this also deletes "a.ebix.page" and "a.pmag.part".
            if (path.endsWith(".part")) {
               deleteFile(new File(path.replace(".part", ".page")));
               deleteFile(new File(path.replace(".ebix", ".pmag")));
            }

            // An ".ebipre" book keeps its content in a directory with the same path minus the
            // suffix, so "b.ebipre" uses "b". The entries are deleted before the directory itself.
            if (path.endsWith(".ebipre")) {
               String target = path.substring(0, path.length() - ".ebipre".length());
               if (AppConfig.debugLog) {
                  Log.d("ebiReader.Utils", "clean ebipre dir: " + target);
               }

               File targetDir = new File(target);
               File[] files = targetDir.listFiles();
               if (files != null) {
                  File[] entries = files;
                  int count = files.length;

                  for(int i = 0; i < count; ++i) {
                     File file = entries[i];
                     deleteFile(file);
                  }
               }

               deleteFile(targetDir);
            }
         }
      } catch (Exception e) {
         if (AppConfig.debugLog) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Deletes only the direct entries of dir whose names end in suffix. Errors are swallowed and
    * logged only when debug is set.
    */
   public static void deleteFilesMatching(Context context, String dir, String suffix, boolean debug) {
      try {
         File target = new File(dir);
         if (target.exists() && target.isDirectory()) {
            File[] files = target.listFiles(new SuffixFilenameFilter(suffix));
            if (files != null) {
               File[] entries = files;
               int count = files.length;

               for(int i = 0; i < count; ++i) {
                  File file = entries[i];
                  if (debug) {
                     Log.d("ebiReader.Utils", "delete: " + file);
                  }

                  file.delete();
               }
            }
         }
      } catch (Exception e) {
         if (debug) {
            e.printStackTrace();
         }
      }

   }

   public static void deleteFile(File file) {
      if (file.exists()) {
         if (AppConfig.debugLog) {
            Log.d("ebiReader.Utils", "delete file: " + file.getAbsolutePath());
         }

         // the file is moved to a unique name before it is deleted
         File toBeDeleted = new File(file.getAbsolutePath() + System.currentTimeMillis());
         file.renameTo(toBeDeleted);
         // If renameTo fails, this delete targets a name that does not exist and returns false,
         // and the original file remains.
         boolean result = toBeDeleted.delete();
         if (AppConfig.debugLog) {
            Log.d("ebiReader.Utils", "delete file result: " + result);
         }
      }

   }

   /**
    * The Closeable check comes first, so it covers streams and RandomAccessFile. Objects of other
    * types are ignored, and errors during close are swallowed.
    */
   public static void closeQuietly(Object object) {
      if (object != null) {
         try {
            if (object instanceof Closeable) {
               ((Closeable)object).close();
            } else if (object instanceof InputStream) {
               ((InputStream)object).close();
            } else if (object instanceof OutputStream) {
               ((OutputStream)object).close();
            } else if (object instanceof RandomAccessFile) {
               ((RandomAccessFile)object).close();
            } else if (object instanceof Cursor) {
               ((Cursor)object).close();
            }
         } catch (Exception e) {
         }
      }

   }

   /**
    * Derives the spine name from the thumbnail name, so "book.png" becomes "book_s.png". Returns
    * null, writing nothing, when there is no thumbnail name.
    */
   private static String saveSpineThumbnail(Context context, Bitmap bitmap, String fileName) throws IOException {
      if (fileName == null) {
         return null;
      }

      String spineFile = fileName.replace(".png", "_s.png");
      if (AppConfig.debugLog) {
         Log.d("registerBook", "scroopFile=" + spineFile);
      }

      // Opened before the bitmap check, so a null bitmap leaves an empty spine file behind.
      FileOutputStream outputStream = context.openFileOutput(spineFile, 0);
      if (bitmap == null) {
         outputStream.close();
         if (AppConfig.debugLog) {
            Log.w("registerBook", "saveScroop: no Bitmap get from book");
         }

         fileName = null;
         return fileName;
      } else {
         bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
         outputStream.close();
         fileName = spineFile;
         return fileName;
      }
   }

   /**
    * Writes an encrypted ".device.dat" record only when the file is absent, so later calls do not
    * overwrite it; when the file exists, debug builds decrypt it and log its contents.
    */
   public static void saveDeviceInfo(Context context) {
      try {
         if (context.getFileStreamPath(".device.dat").exists()) {
            if (AppConfig.debugLog) {
               FileChannel channel = context.openFileInput(".device.dat").getChannel();
               ByteBuffer buffer = ByteBuffer.allocate((int)channel.size());
               channel.read(buffer);
               ((Buffer)buffer).clear();
               byte[] bytes = new byte[buffer.capacity()];
               buffer.get(bytes);
               channel.close();
               bytes = AesCipher.decrypt(bytes, "DEVICE_DAT_KEY_PLACEHOLDER");
               Log.d("ebiReader.Utils", new String(bytes));
            }
         } else {
            DeviceIdentifier devInfo = new DeviceIdentifier(context);
            String deviceId = devInfo.getDeviceId();
            if (!DeviceIdentifier.isHexString(deviceId)) {
               deviceId = null;
            }

            String wifiId = devInfo.getWifiMac();
            if (AppConfig.debugLog) {
               Log.d("ebiReader.Utils", "saveDeviceInfo: device=" + deviceId + " wifi=" + wifiId);
            }

            // Written only when at least one id is known. The record has four lines: device id,
            // Wi-Fi MAC, current millis and package version. A null id is written as the text
            // "null".
            if (deviceId != null || wifiId != null) {
               ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
               PrintWriter os = new PrintWriter(baos);
               os.write(deviceId + "\n");
               os.write(wifiId + "\n");
               os.write((new Date()).getTime() + "\n");
               os.write(Support.getPackageVersion(context));
               os.close();
               byte[] buf = baos.toByteArray();
               baos.close();
               buf = AesCipher.encrypt(buf, "DEVICE_DAT_KEY_PLACEHOLDER");
               FileOutputStream fos = context.openFileOutput(".device.dat", 0);
               fos.write(buf);
               fos.close();
            }
         }
      } catch (Exception e) {
         if (AppConfig.debugLog) {
            e.printStackTrace();
         }
      }

   }

   public static String buildAffiliateCode(Context context) {
      String osVersion = Build.VERSION.RELEASE;
      String packageVersion = Support.getPackageVersion(context);
      String[] split = packageVersion.split("\\.", 0);
      packageVersion = String.format(Locale.US, "%02d%02d%02d%02d", new Object[]{Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2]), Integer.parseInt(split[3])});
      String model = BuildInfo.getModel();
      String brand = BuildInfo.getBrand();
      String manufacturer = BuildInfo.getManufacturer();
      // The five fields are each hex-encoded and XORed, then joined with "00" separators.
      String affiliateCode = xorHexString(CryptoUtils.toHex(osVersion.getBytes())) + "00" + xorHexString(CryptoUtils.toHex(packageVersion.getBytes())) + "00" + xorHexString(CryptoUtils.toHex(model.getBytes())) + "00" + xorHexString(CryptoUtils.toHex(brand.getBytes())) + "00" + xorHexString(CryptoUtils.toHex(manufacturer.getBytes()));
      if (AppConfig.verboseLog) {
         Log.d("ebiReader.Utils", "affil=" + affiliateCode + ",osVer=" + osVersion + ",package=" + packageVersion + ",model=" + model + ",brand=" + brand + ",manuf=" + manufacturer);
      }

      return affiliateCode;
   }
}
