/*
 * Uncaught-exception handler that writes an encrypted crash report to the app's private log.txt,
 * then passes the exception on to the handler that was the default when it was constructed. The
 * report is built in memory as the date, a blank line, the optional header, the exception text, a
 * blank line and the stack trace, and is encrypted with AesCipher before a single write.
 */
package jp.zensatec.ebireader.net;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.BookRegistry;
import lib.shared.util.crypto.AesCipher;

public class ExceptionCatcher implements Thread.UncaughtExceptionHandler {
	
	private Thread.UncaughtExceptionHandler defaultHandler;
	private String logHeader;
	private Context context;
		
	/**
	 * constructor
	 * @param info
	 */
	public ExceptionCatcher(String info, Context context) {
		// Captured once here, so installing this object as the default afterwards chains to the
		// earlier handler rather than to itself.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		this.logHeader = info;
		this.context = context;
	}
		
	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		if (AppConfig.debugLog) Log.d("ExceptionCatcher", "uncaughtException");
		FileOutputStream cos = null;
		try {
			// MODE_PRIVATE truncates the file, so only the latest crash report is kept.
			cos = context.openFileOutput("log.txt", Context.MODE_PRIVATE);
			if (cos != null) {
				ByteArrayOutputStream bout = new ByteArrayOutputStream(32 * 1024);
				PrintWriter pws = new PrintWriter(bout);
				pws.write((new Date()).toString());
				pws.write("\n\n");
				if (logHeader != null) {
					pws.write(logHeader);
					pws.write("\n");
				}
				pws.write(e.toString());
				pws.write("\n\n");
				e.printStackTrace(pws);
				pws.close();
				byte[] b = bout.toByteArray();
				bout.close();
				byte[] bytes = AesCipher.encrypt(b, "LOG_KEY_PLACEHOLDER");
				cos.write(bytes);
			}
			if (AppConfig.debugLog) e.printStackTrace();
		} catch (Exception ex) {
			if (AppConfig.debugLog) ex.printStackTrace();
		} finally {
			BookRegistry.closeQuietly(cos);
		}
		// Sits outside the try, so the exception is passed on even when writing the log failed.
		defaultHandler.uncaughtException(thread, e);
	}

}
