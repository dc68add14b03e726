/*
 * Background task that reads the app-private log file, decrypts it with AES unless a test override
 * says it is plain text, and replaces control characters. It deletes the source log, then wraps
 * the text in an XML envelope holding the user comment, account email, environment id and device
 * details. The envelope is written to sendLog.txt, either plain or AES-encrypted and
 * Base64-encoded depending on encryptMode, and uploaded through TrunkHttpClient. sendLogs returns
 * 1 when there is nothing to send, 0 on success and -1 on any exception; onPreExecute shows a
 * progress dialog while doInBackground delegates to sendLogs.
 */
package jp.zensatec.ebireader.cloud;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.util.Xml;

import id.brivavel.ebireader.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.util.Date;

import lib.shared.util.crypto.AesCipher;
import lib.shared.util.crypto.Base64Codec;
import app.deviceinfo.BuildInfo;
import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.BaseAsyncTask;
import jp.zensatec.ebireader.BookRegistry;
import jp.zensatec.ebireader.db.EBookSettingsDao;
import jp.zensatec.ebireader.db.EBookSettingsRecord;
import jp.zensatec.ebireader.download.TrunkHttpClient;
import jp.zensatec.ebireader.net.Support;

import org.xmlpull.v1.XmlSerializer;

/**
 * ログファイルをTrunkにアップロードする。
 */
public class LogSendTask extends BaseAsyncTask {

    private Activity activity;
    /**
     * ログファイル名。
     */
    private String logFileName;
    /**
     * 送信コメント
     */
    private String comment;
    /**
     * メールアドレス
     */
    private String mailAddress;
    /**
     * 暗号化方式
     */
    private String encryptMode;

    /**
     * コンストラクタ。
     * <br>
     * @param activity 呼び出し元
     * @param logFileName ログファイル名
     * @param comment ユーザーコメント
     * @param mailAddress メールアドレス
     * @param encryptMode 暗号化方式
     */
    public LogSendTask(Activity activity, String logFileName, String comment, String mailAddress, String encryptMode) {
        this.activity = activity;
        this.logFileName = logFileName;
        this.comment = comment;
        this.mailAddress = mailAddress;
        this.encryptMode = encryptMode;
    }

    /**
     * The email falls back from the constructor value to the stored settings account and finally
     * to the literal "null"; envid likewise becomes "null". Any serializer failure returns null,
     * and the writer is closed in every case.
     */
    private String buildLogXml(String log) {
 
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {
        	String emailStr = mailAddress;
        	if (emailStr == null) {
        		EBookSettingsRecord setting = EBookSettingsDao.getSettings(activity);
        		if (setting != null && setting.account != null) {
        			emailStr = setting.account;
        		}
        	}
        	if (emailStr == null || emailStr.length() == 0) {
        		emailStr = "null";
        	}
        	String envidStr = BookRegistry.getEnvId(activity);
        	if (envidStr == null) {
        		envidStr = "null";
        	}
        	
        	try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startTag("", "cryptlogs");

			// The same user comment fills both usercomt and the head's errkind element.
			writeElement(serializer, "usercomt", comment);
			writeElement(serializer, "cnt", "1");
			
			serializer.startTag("", "log");
			
			serializer.startTag("", "head");
			// DateFormat.YEAR_FIELD is passed as the style argument; its value equals
			// DateFormat.LONG, so a long-style locale date is written.
			writeElement(serializer, "date", DateFormat.getDateInstance(DateFormat.YEAR_FIELD).format(new Date()));
			writeElement(serializer, "email", emailStr);
			writeElement(serializer, "envid", envidStr);
			writeElement(serializer, "osver", Build.VERSION.RELEASE);
			serializer.startTag("", "deviceparam");
	            writeElement(serializer, "packagever", Support.getPackageVersion(activity));
	            writeElement(serializer, "manufacture", BuildInfo.getManufacturer());
	            writeElement(serializer, "model", BuildInfo.getModel());
            serializer.endTag("", "deviceparam");
            writeElement(serializer, "errkind", comment);
			serializer.endTag("", "head");
			
			serializer.startTag("", "lbody");
				// The serializer escapes markup characters; control characters were already
				// replaced in sendLogs, since XML cannot carry most of them.
				serializer.text(log);
			serializer.endTag("", "lbody");
			
			serializer.endTag("", "log");
			// 閉じタグ
            serializer.endTag("", "cryptlogs");
            serializer.endDocument();
            return writer.toString();
        	} catch (Exception e) {
        		if (AppConfig.debugLog) e.printStackTrace();
        		return null;
        	}
        } finally {
            BookRegistry.closeQuietly(writer);
        }
    }
    /**
     * A null value is written as an empty element rather than omitted.
     */
    private void writeElement(XmlSerializer serializer, String tag, String value) throws IOException {
    	serializer.startTag("", tag);
    	serializer.text((value == null) ? "" : value);
    	serializer.endTag("", tag);
    }

    protected Integer sendLogs(Void... params) {
        File f = activity.getFileStreamPath(logFileName);
        FileInputStream logInputstream = null;
        FileOutputStream outputFileStream = null;
        try {
            if (!f.exists()) {
                if (AppConfig.debugLog) Log.d(TAG, "no log file");
                return 1;
            }
            logInputstream = activity .openFileInput(logFileName);
            // available() of 0 is taken as an empty file, which is not sent.
            if (logInputstream.available() == 0) {
                if (AppConfig.debugLog) Log.d(TAG, "file empty skip sending");
                return 1;
            }
            FileChannel ch = logInputstream.getChannel();
            // The whole file is read into one buffer sized by the channel. clear() then resets the
            // position to 0 so get() copies from the start.
            ByteBuffer buffer = ByteBuffer.allocate((int) ch.size());
            ch.read(buffer);
            buffer.clear();
            byte[] barray = new byte[buffer.capacity()];
            if (AppConfig.debugLog) Log.d("LOG_TAG", "log size="+buffer.capacity());
            buffer.get(barray);
            ch.close();
            
            // An override of "1" treats the stored log as plain text and skips decryption.
            final String othc = AppConfig.getOverride("test.log.noencypt");
            String log1;
            if ("1".equals(othc)) {
            	log1 = new String(barray);
            } else {
	            byte[] rawData = AesCipher.decrypt(barray, "LOG_KEY_PLACEHOLDER");
	            log1 = new String(rawData);
            }
          	// Characters in Unicode category C (control, format, unassigned, private use) are
          	// replaced by "?", except escape, form feed, newline, carriage return and tab; e.g.
          	// U+0000 becomes "?".
          	log1 = log1.replaceAll("[[\\p{C}]&&[^\\e\\f\\n\\r\\t]]", "?");

            // ログを破棄
        	final String osa = AppConfig.getOverride("test.send.log");
            // The log is deleted before sending unless the test override is "1"; the finally block
            // also removes it if it still exists.
            if (!"1".equals(osa)) {
                f.delete();
            }
            // XML 生成
            String sendLogXml = buildLogXml(log1);
            if (AppConfig.debugLog) Log.d(TAG, sendLogXml);

            // バイナリ書き込み
            outputFileStream = activity.openFileOutput("sendLog.txt", Context.MODE_PRIVATE);
            // "01" writes plain XML and "02" or "04" writes AES then Base64; any other mode leaves
            // sendLog.txt empty. A null XML from buildLogXml makes getBytes throw, which the catch
            // turns into -1.
            if ("01".equals(encryptMode)) {
	            outputFileStream.write(sendLogXml.getBytes());
            } else if ("02".equals(encryptMode) || "04".equals(encryptMode)) {
            	String se = Base64Codec.encode(AesCipher.encrypt(sendLogXml.getBytes(), "SEND_KEY_PLACEHOLDER"));
	            outputFileStream.write(se.getBytes());
            }
            outputFileStream.close();
            
            // ファイル送信
            if ("1".equals(AppConfig.getOverride("test.send.log"))) {
                // Under the test override the task reports success without uploading and leaves
                // sendLog.txt in place.
                return 0;   // FOR TEST
            }
            TrunkHttpClient client = new TrunkHttpClient(activity.getApplication(), AppConfig.debugLog);
        	File logFile = activity.getFileStreamPath("sendLog.txt");
        	client.sendLog(logFile, encryptMode);
        	// Reached only if sendLog returns without throwing; on an exception sendLog.txt stays
        	// on disk and -1 is returned.
        	logFile.delete();	// 送信に成功したファイルを削除
        	return 0;
		} catch (Exception ex) {
			if (AppConfig.debugLog) ex.printStackTrace();
			return -1;
		} finally {
			BookRegistry.closeQuietly(logInputstream);
			BookRegistry.closeQuietly(outputFileStream);
                // Runs on every exit path, including failures, so the original log does not
                // survive a send attempt.
                if (f != null && f.exists()) {
                    f.delete();
                }
		}
	}

    @Override
    protected Object doInBackground(Object[] params) {
        return sendLogs((Void[]) params);
    }

    /**
     * ログ送信中メッセージを出す。
     */
    @Override
    protected void onPreExecute() {
        super.showProgress(activity, R.string.in_sending, true);
    }
}
