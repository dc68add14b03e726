/*
 * Runs as an Android service that owns the download thread, a background partial-download task and
 * the registered client callbacks. onCreate sets logging flags from the package version and posts
 * the partial task onto its own looper thread. Clients drive the service through the binder
 * returned by onBind, which starts or cancels the thread held in downloadThread. releaseAndStop
 * frees the wake lock, stops the service and clears downloadThread, and onDestroy halts the
 * partial task's looper. The static helpers copy an EBIX file's header sections between streams
 * and write a key into a file at a fixed header offset.
 */
package jp.zensatec.ebireader.download;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import lib.shared.util.crypto.CryptoUtils;
import app.deviceinfo.MemoryInfo;
import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.BookRegistry;
import jp.zensatec.ebireader.book.EBook;
import jp.zensatec.ebireader.net.ExceptionCatcher;
import jp.zensatec.ebireader.net.Support;
import jp.zensatec.ebireader.prefs.AppPreferences;

/**
 * ダウンローダー
 * <p>
 * バックグランド動作する。
 */
public class DownloadService extends Service {
	PartialDownloadThread prerenderTask;
	DownloadThread downloadThread;
	String storagePath;

	PowerManager.WakeLock wakeLock;
	private String appVersion = null;
	private int pkgVersion = 0;

	/**
	 * Holds the clients registered through the binder; RemoteCallbackList drops entries whose
	 * remote process has died.
	 */
	final RemoteCallbackList<EBIDownloadCallback> callbacks = new RemoteCallbackList<EBIDownloadCallback>();

	final Handler handler = new BroadcastHandler(this);

	private Handler prerenderHandler = null;

	/**
	 * バインダーを返す
	 */
	@Override
	public IBinder onBind(Intent intent) {
		if (AppConfig.debugLog) {
			Log.i("EBIDownloadService", "===> onBind");
		}

		return binder;
	}

	/**
	 * サービス生成直後に呼び出される。
	 */
	@Override public void onCreate() {
		appVersion = Support.getPackageVersion(DownloadService.this);
		// Installed on the thread running onCreate before super.onCreate, so uncaught failures in
		// the rest of start-up reach the catcher with the app version attached.
		Thread.currentThread().setUncaughtExceptionHandler(new ExceptionCatcher("Version: " + appVersion,
				getApplicationContext()));
		super.onCreate();

		pkgVersion = Support.getExtensionNumber(appVersion);
		// A version extension from 1 to 29 is reused as the error count. 99 turns on debug logging
		// and test mode, and any other value forces debug logging off.
		if (pkgVersion > 0 && pkgVersion < 30) {
			AppConfig.errorCount = pkgVersion;
		}

		if (pkgVersion == 99) {
			AppConfig.debugLog = true;
			if (AppConfig.debugLog)	Log.d("EBIDownloadService", "pkgVersion: " + appVersion);

			AppConfig.overridesEnabled = Support.activateTestMode();
		}
		else {
			// バージョン99以外ではログを出さない。
			AppConfig.debugLog = false;
		}
		if (AppConfig.debugLog)	Log.i("EBIDownloadService", "=====  EBIDownloadService:onCreate =====");

		if (AppConfig.debugLog)	Log.d("EBIDownloadService", MemoryInfo.getMemoryInfo());

		// ストレージパスを取得する。
		storagePath = BookRegistry.getEnvId(DownloadService.this);
		// バックグランドタスクとしてPartialダウンロード処理を開始する。
		HandlerThread thr = new HandlerThread("preren");
		thr.start();
		// The partial task runs on its own looper thread rather than the main thread; onDestroy
		// quits this looper.
		prerenderHandler = new Handler(thr.getLooper());
		prerenderTask = new PartialDownloadThread(this, storagePath);
		prerenderHandler.post(prerenderTask);
	}

	/**
	 * サービス破棄時に呼び出される。
	 */
	@Override public void onDestroy() {
		if (AppConfig.debugLog)	Log.i("EBIDownloadService", "===> onDestroy");

		super.onDestroy();

		if (prerenderHandler != null) {
			// Clears the task's running flag, then drops anything still queued and quits the
			// looper.
			prerenderTask.running = false;
			prerenderHandler.removeCallbacksAndMessages(null);
			prerenderHandler.getLooper().quit();
		}
	}

	/**
	 * サービス開始時に呼び出される。設定で有効ならウェイクロックを用意する。
	 *
	 * @param intent
	 * @param startId
	 */
	@Override public void onStart(Intent intent, int startId) {
		if (AppConfig.debugLog)	Log.i("EBIDownloadService", "===> onStart");

		super.onStart(intent, startId);

		// The lock is only created here, not acquired. The preference defaults to true, and
		// releaseAndStop releases the lock only if it is held.
		if (AppPreferences.getAppPreferences(this).getBoolean("wakelock", true)) {
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ebiReader");
			if (AppConfig.debugLog)	Log.d("EBIDownloadService", "Wakelock enabled");
		}
	}

	/**
	 * サービスのバインダー。
	 */
	private DownloadServiceBinder binder = new DownloadServiceBinder(this);

	/**
	 * 指定ファイルのヘッダ位置にキーを書き込む。
	 *
	 * @param filePath
	 * @param hashKey
	 *            16進文字列のキー
	 * @param infoHeader
	 *            trueなら0x68、falseなら0x80の位置に書き込む
	 * @throws IOException
	 */
	public static void appendKeyBytes(String filePath, String hashKey, boolean infoHeader) throws IOException {
		// A null key leaves the file untouched. Otherwise the decoded key bytes overwrite whatever
		// sits at the chosen offset, and nothing is appended. Mode "rws" writes content and
		// metadata to storage synchronously.
		if (hashKey != null) {
			RandomAccessFile fp = null;
			if (AppConfig.debugLog)
				Log.d("EBIDownloadService",
						"appendKeyByte: " + filePath + " " + hashKey.length() + " " + infoHeader);
			try {
				int offset;
				fp = new RandomAccessFile(filePath, "rws");

				if (infoHeader) {
					offset = 0x68;
					fp.seek(offset);
				}
				else {
					offset = 0x80;
					fp.seek(offset);
				}
				byte[] keyData = CryptoUtils.fromHex(hashKey);
				fp.write(keyData);
			}
			finally {
				BookRegistry.closeQuietly(fp);
			}
		}
	}

	/**
	 * EBIXのヘッダ部分(ヘッダ、CHPT、PAGE)を入力から読み出して出力へ書き込む。
	 *
	 * @return 書き込んだバイト数
	 */
	static int copyEbixHeader(InputStream ins, OutputStream oos) throws IOException {
		// The first 128 bytes must arrive in full. The read loop stops early only at end of
		// stream, and that case raises an IOException.
		final int readBytes = 128;
		byte[] inBuf = new byte[8192];

		int bigTotal = 0;

		int total = 0;
		do {
			int bytesRead = ins.read(inBuf, total, readBytes - total);
			if (bytesRead <= 0) break;
			total += bytesRead;
		}
		while (total < readBytes);

		if (total < readBytes)
			throw new IOException("Error on read network file.");

		ByteBuffer bbHeader = ByteBuffer.wrap(inBuf, 0, readBytes);
		bbHeader.order(null);
		int bodyBlkOfs = EBook.parseHeaderOffset(bbHeader, AppConfig.verboseLog);
		if (bodyBlkOfs <= 0)
			throw new IOException("Mulformed ebix file: header");

		oos.write(inBuf, 0, readBytes);
		bigTotal += readBytes;

		// ヘッダの残り部分をコピーする
		int headerGap = bodyBlkOfs - readBytes;
		// Copies the rest of the header, up to bodyBlkOfs, in chunks of at most 8192 bytes. If
		// bodyBlkOfs is below 128 the gap is negative, nothing is copied, and the length check at
		// the end fails.
		while (headerGap > 0) {
			int rsize = inBuf.length < headerGap ? inBuf.length : headerGap;
			int rc = ins.read(inBuf, 0, rsize);
			if (rc < 0) break;

			oos.write(inBuf, 0, rc);
			headerGap -= rc;
			bigTotal += rc;
		}
		if (headerGap > 0)
			throw new IOException("Error on skip network file: remains=" + headerGap);

		// WRITE CHAPT HEADERS
		total = 0;
		do {
			int bytesRead = ins.read(inBuf, total, 36 - total);
			if (bytesRead <= 0) break;
			total += bytesRead;
		}
		while (total < 36);

		ByteBuffer bbChapt = ByteBuffer.wrap(inBuf, 0, 36);
		bbChapt.order(null);
		int chapLen = EBook.readChapterLength(bbChapt, AppConfig.verboseLog);

		if (chapLen < 4)
			throw new IOException("Mulformed ebix file: CHPT");

		oos.write(inBuf, 0, 36);
		bigTotal += 36;

		// Only chapLen - 4 more bytes follow the 36 already written, so the CHPT section totals
		// chapLen + 32 bytes.
		int chaptGap = chapLen - 4;

		while (chaptGap > 0) {
			int rsize = inBuf.length < chaptGap ? inBuf.length : chaptGap;
			int rc = ins.read(inBuf, 0, rsize);
			if (rc < 0) break;

			oos.write(inBuf, 0, rc);
			chaptGap -= rc;
			bigTotal += rc;
		}
		if (chaptGap > 0)
			throw new IOException("Error on skip network file: remains=" + chaptGap);

		// PAGE INFO
		total = 0;
		do {
			int bytesRead = ins.read(inBuf, total, 8 - total);
			if (bytesRead <= 0) break;
			total += bytesRead;
		}
		while (total < 8);

		ByteBuffer bbPage = ByteBuffer.wrap(inBuf, 0, 8);
		bbPage.order(null);
		int pageOfs = EBook.readPageInfoLength(bbPage, AppConfig.verboseLog);

		if (pageOfs <= 0)
			throw new IOException("Mulformed ebix file: PAGE");

		oos.write(inBuf, 0, 8);
		bigTotal += 8;

		// After the 8-byte PAGE record, exactly pageOfs more bytes are copied.
		int pageGap = pageOfs;

		while (pageGap > 0) {
			int rsize = inBuf.length < pageGap ? inBuf.length : pageGap;
			int rc = ins.read(inBuf, 0, rsize);
			if (rc < 0) break;

			oos.write(inBuf, 0, rc);
			pageGap -= rc;
			bigTotal += rc;
		}
		if (pageGap > 0)
			throw new IOException("Error on skip network file: remains=" + pageGap);

		// Computes the expected size from the parsed values. For example, bodyBlkOfs 200, chapLen
		// 100 and pageOfs 50 give 200 + 132 + 58 = 390. A mismatch with the bytes actually written
		// means a section length was inconsistent.
		int totalHeader = bodyBlkOfs + chapLen + 32 + pageOfs + 8;
		if (AppConfig.verboseNet)
			Log.d("EBIDownloadService", "bodyBlkOfs: " + bodyBlkOfs);
		if (AppConfig.verboseNet)
			Log.d("EBIDownloadService", "chapLen: " + chapLen);
		if (AppConfig.verboseNet)
			Log.d("EBIDownloadService", "pageOfs: " + pageOfs);
		if (AppConfig.debugLog)
			Log.d("EBIDownloadService", "totalHeader: " + totalHeader + " " + bigTotal);

		if (bigTotal != totalHeader)
			throw new IOException("Mulformed ebix file: wrong header length=" + totalHeader + " ,wrote=" + bigTotal);

		return bigTotal;
	}

	final void checkDownloadNotice() {
		SharedPreferences prefs = AppPreferences.getAppPreferences(this);
		boolean dnotice = prefs.getBoolean("download_notice", true);
		if (!dnotice) {
		}
	}

	/**
	 * Clearing downloadThread makes the binder report no download and lets startDownload create a
	 * new thread.
	 */
	final void releaseAndStop() {
		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				if (AppConfig.debugLog)
					Log.e("EBIDownloadService", "release wakeLock");
				wakeLock.release();
			}
			wakeLock = null;
		}
		stopSelf();
		downloadThread = null;
	}
}
