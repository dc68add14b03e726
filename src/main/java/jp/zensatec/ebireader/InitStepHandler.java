/*
 * Drives the start-up sequence as a numbered state machine on the handler's thread. Each message
 * that passes the guards either advances step, repeats it, aborts, or shows a fatal error dialog.
 * The handler then launches the work for the current step, and that work (a task, listener,
 * callback or started activity) reports back by sending another message. Thirteen steps run in
 * order, from the Wi-Fi check through the version, database, sync, maintenance, EULA and campaign
 * steps, ending by starting BookshelfActivity and finishing this activity. The activity is held
 * weakly, and its taskCancelled flag silences every message except 9999.
 */
package jp.zensatec.ebireader;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import id.brivavel.ebireader.R;

import java.lang.ref.WeakReference;

import jp.zensatec.ebireader.bookshelf.BookshelfActivity;
import jp.zensatec.ebireader.cloud.DeviceRegistrationTask;
import jp.zensatec.ebireader.cloud.PartDownloadTask;
import jp.zensatec.ebireader.cloud.PreinstallTask;
import jp.zensatec.ebireader.cloud.UpdateDatabaseTask;
import jp.zensatec.ebireader.cloud.VersionCheckTask;
import jp.zensatec.ebireader.dialog.AlertDialogs;
import jp.zensatec.ebireader.download.TrunkHttpClient;
import jp.zensatec.ebireader.prefs.AppPreferences;
import jp.zensatec.ebireader.prefs.BookSyncTask;
import jp.zensatec.ebireader.prefs.EnvIDViewer;
import jp.zensatec.ebireader.prefs.ViewEULA;

class InitStepHandler extends Handler {

    /**
     * 現在実行中のステップ番号
     */
    private int step = 0;

    /**
     * Initステップ開始時間
     */
    private long stepStartTime;

    /**
     * Set at step 11 and read at step 13, so the bookshelf opens in folder 3 when the EULA was
     * still pending.
     */
    private boolean needEula = false;

    /**
     * Held weakly so queued messages do not keep a finished activity alive; ActivityFinishCallback
     * reads it too. The reference is raw, so every read is cast.
     */
    final WeakReference activityRef;

    public InitStepHandler(ebiReaderActivity activity) {
        this.activityRef = new WeakReference(activity);
    }

    @Override
    public void handleMessage(Message msg) {

        ebiReaderActivity activity = (ebiReaderActivity) activityRef.get();
        if (activity == null) { // "WeakReference"が切れてる時は何もしない
            return;
        }

        // 9999 is handled before the taskCancelled check, so an abort finishes the activity even
        // after the running task was cancelled.
        if (msg.what == 9999) {
            if (AppConfig.debugLog)
                Log.d("InitStepHandler", "*  step aborted");
            activity.finish();
            return;
        }

        if (activity.taskCancelled) { // 実行タスクが キャンセル されていた場合。
            return;
        }

        // エラーコードが指定されているか。
        switch (msg.what) {
        // Only 0 changes step, which starts at 0, so the first 0 message runs step 1. A 1 or any
        // unlisted code falls through with step unchanged, so the current step runs again.
        case 0: // 次へ。(OK)
            step++;
            if (AppConfig.debugLog)
                Log.d("InitStepHandler", "*  step next: " + step);
            break;
        case 1: // リピート。(同じステップを再実行)
            if (AppConfig.debugLog)
                Log.d("InitStepHandler", "*  step repeat");
            break;
        // These error codes show a dialog and return without running any step; closing the dialog
        // finishes the activity through ActivityFinishCallback.
        case 2000: // 未サポートのCPUかOS。
            AlertDialogs.showErrorDialog(activity,
                    R.string.not_supported_system, new ActivityFinishCallback(
                            this));
            return;
        case 2001: // SQLiteを操作できない。
            AlertDialogs.showErrorDialog(activity, R.string.cannot_access_db,
                    new ActivityFinishCallback(this));
            return;
        case 2002: // ファイル領域が存在しない。
            AlertDialogs.showErrorDialog(activity,
                    R.string.data_folder_not_exists,
                    new ActivityFinishCallback(this));
            return;
        }

        // Each case starts asynchronous work and returns, and the step only moves on when that
        // work sends 0 back. Cases that skip their work send 0 themselves. A step above 13 matches
        // no case and does nothing.
        switch (step) {
        case 1: // WiFi情報取得。
            // Timing starts here and is logged at step 13; repeating step 1 through the Wi-Fi
            // retry resets it.
            stepStartTime = System.currentTimeMillis();
            if (AppConfig.debugLog)
                Log.d("InitStepHandler", "======== check Wifi");
            if (activity.debugText != null) {
                activity.debugText.setText("check Wifi");
            }
            new WifiCheckTask(activity).execute();
            break;
        case 2: // preinstall
            if (AppConfig.debugLog)
                Log.d("InitStepHandler", "======== check preinstall");
            if (activity.debugText != null) {
                activity.debugText.setText("check preinstall");
            }
            new PreinstallTask(activity).execute();
            break;
        case 3:// バージョンチェック
            if (AppConfig.debugLog)
                Log.d("InitStepHandler", "======== check version");
            if (activity.debugText != null) {
                activity.debugText.setText("check version");
            }
            // The task stays in activity.backgroundTask until VersionCheckResultListener clears it
            // and turns the status into 0 or 9999.
            activity.backgroundTask = new VersionCheckTask(activity,
                    new VersionCheckResultListener(this, activity), false);
            activity.backgroundTask.execute();
            break;
        case 4:// クラッシュログの確認
            if (AppConfig.debugLog)
                Log.d("InitStepHandler", "======== check log");
            if (activity.debugText != null) {
                activity.debugText.setText("check crash log file");
            }
            activity.checkLogFile();
            break;
        case 5:// 端末登録
            // With the feature flag off, the step is skipped by sending 0 at once.
            if (DefaultFlags.featureFEnabled) {
                if (AppConfig.debugLog)
                    Log.d("InitStepHandler", "======== check envID");
                if (activity.debugText != null) {
                    activity.debugText.setText("check envID");
                }
                new DeviceRegistrationTask(activity).execute();
            } else {
                sendEmptyMessage(0);
            }
            break;
        case 6:// データベース更新
            if (AppConfig.debugLog)
                Log.d("InitStepHandler", "======== update database");
            if (activity.debugText != null) {
                activity.debugText.setText("update database");
            }
            new UpdateDatabaseTask(activity).execute();
            break;
        case 7:// 端末ID表示(TEST)
            // Request code 1. Nothing here sends a message, so the sequence waits at step 7 until
            // one arrives after that activity returns.
            if (AppConfig.overridesEnabled
                    && "1".equals(AppConfig.getOverride("test.show.envid"))) {
                activity.startActivityForResult(new Intent(activity,
                        EnvIDViewer.class), 1);
            } else {
                sendEmptyMessage(0);
            }
            break;
        case 8:// トランクルーム同期
            if (AppConfig.debugLog)
                Log.d("InitStepHandler", "======== sync trunk");
            if (activity.debugText != null) {
                activity.debugText.setText("sync trunk");
            }
            // SyncTrunkResultListener sends 0 whatever the sync status, so a failed sync does not
            // stop start-up.
            TrunkHttpClient.clearSession(activity);
            BookSyncTask syncTask = new BookSyncTask(activity,
                    new SyncTrunkResultListener(this, activity), 1);
            activity.backgroundTask = syncTask;
            syncTask.execute();
            break;
        case 9:// メンテナンス状態チェック
            if (AppConfig.debugLog)
                Log.d("InitStepHandler", "======== check maintenance");
            if (activity.debugText != null) {
                activity.debugText.setText("check maintenance");
            }

            new MaintenanceCheckTask(activity).execute();
            break;
        case 10:// 書籍の修復
            if (AppConfig.debugLog)
                Log.d("InitStepHandler", "======== fix book");
            if (activity.debugText != null) {
                activity.debugText.setText("fix book");
            }
            new PartDownloadTask(activity).execute();
            break;
        case 11: // 使用許諾確認
            if (activity.debugText != null) {
                activity.debugText.setText("view eula");
            }
            // 確認が必要か。(初回起動時)
            needEula = AppPreferences.getAppPreferences(activity).getBoolean(
                    "need_eula", false);
            // The test override forces the first-run path regardless of the saved preference.
            if ("1".equals(AppConfig.getOverride("test.first.time"))) {
                needEula = true; // テスト
            }
            if (AppConfig.debugLog)
                Log.d("InitStepHandler", "======== view eula" + needEula);
            if (needEula) { // 使用許諾が未確認
                final Intent intent = new Intent(activity, ViewEULA.class);
                intent.putExtra("intent.arg.FIRST_TIME", true);
                // Request code 2. Step 11 stays current until a message follows that activity's
                // result.
                activity.startActivityForResult(intent, 2);
            } else { // False .. 確認済み。次へ。
                sendEmptyMessage(0);
            }
            break;
        case 12:// コンテンツキャンペーンの有無チェック
            if (AppConfig.debugLog)
                Log.d("InitStepHandler", "======== check campaign");
            ((ebiReaderApp) activity.getApplication()).debugEnabled = false;
            // Both operands of the first comparison are the same literal, so this branch is taken
            // and CampaignCheckTask is not started from here.
            if ("indonesia".equalsIgnoreCase("indonesia")
                    || "indonesia".equalsIgnoreCase("china")) {
                sendEmptyMessage(0);
            } else {
                if (activity.debugText != null) {
                    activity.debugText.setText("check campaign");
                }
                new CampaignCheckTask(activity).execute();
            }
            break;
        case 13: // 次のアクティビティを起動する。
            if (AppConfig.debugLog)
                Log.d("InitStepHandler", "======== starting main app");
            if (activity.debugText != null) {
                activity.debugText.setText("starting main");
            }

            final Intent intent = new Intent(activity, BookshelfActivity.class);
            // 使用許諾が未確認の場合は、書籍ボタンからアクセス。(オフラインの書籍の一覧を表示)
            if (needEula) {
                intent.putExtra("intent.arg.VIEW_FOLDER", 3);
            }
            // 初回アクセス端末通知の画面表示用
            intent.putExtra("intent.arg.CALLER", activity
                    .getClass().getSimpleName());
            // The caller's simple class name is passed as intent.arg.CALLER. Finishing afterwards
            // ends the sequence, since no later step exists.
            activity.startActivity(intent);
            activity.finish();

            if (AppConfig.debugLog) {
                long t = System.currentTimeMillis() - stepStartTime;
                Log.d("InitStepHandler", "process time: " + t + "ms");
            }

            break;
        }
    }
}
