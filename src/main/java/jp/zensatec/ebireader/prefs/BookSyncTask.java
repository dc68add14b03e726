/*
 * Background task with two modes chosen at construction. Mode 0 stops any active download and runs
 * a full trunk sync. Mode 1 checks server status, pushes the local book lists to the trunk server
 * and applies the changes it returns. doInBackground returns an error code through runMode, and
 * onPostExecute maps it to a dialog before reporting to the SyncListener, either directly or
 * through a SyncDialogCallback once the dialog is answered. needsDeleteOld, set during mode 1,
 * asks handleResult to delete old books afterwards.
 */
package jp.zensatec.ebireader.prefs;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import id.brivavel.ebireader.R;

import java.util.List;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.BaseAsyncTask;
import jp.zensatec.ebireader.db.EBookSettingsDao;
import jp.zensatec.ebireader.dialog.AlertDialogs;
import jp.zensatec.ebireader.download.ApiClient;
import jp.zensatec.ebireader.download.CodedException;
import jp.zensatec.ebireader.download.DownloadException;
import jp.zensatec.ebireader.download.TrunkHttpClient;
import jp.zensatec.ebireader.download.TrunkSync;

public class BookSyncTask extends BaseAsyncTask<Void, Integer, Integer> {
    private Activity activity;
    private int mode;
    /**
     * Set by checkStatus when credentials are missing or the trunk calls fail; read only by the
     * mode 1 branch of handleResult.
     */
    private boolean needsDeleteOld = false;
    SyncListener listener;

    public BookSyncTask(Activity act, SyncListener l, int mode) {
        this.activity = act;
        this.listener = l;
        this.mode = mode;
        // A test override replaces the global cache expiry; a non-numeric value makes
        // Integer.parseInt throw from this constructor.
        if (AppConfig.getOverride("test.sync.timeout") != null) {
            AppConfig.cacheExpirySeconds = Integer.parseInt(AppConfig.getOverride("test.sync.timeout"));
        }
    }

    /**
     * Returns 0 on success, the value of handleErrorCode for a CodedException, and 2 for any other
     * exception.
     */
    private int syncBooks() {
        if (activity instanceof PrefsMainActivity) {
            PrefsMainActivity pma = (PrefsMainActivity) activity;
            pma.stopDownload();
        }
        try {
            TrunkSync pi = new TrunkSync(activity);
            pi.syncTrunk(true);
            return 0;
        } catch (CodedException e) {
            return handleErrorCode(e.code, e.value);
        } catch (Exception e) {
            // Other exceptions are logged only under debugLog and yield 2, shown as failed_to_sync.
            if (AppConfig.debugLog)
                e.printStackTrace();
        }
        return 2;
    }

    /**
     * The local errorCode is never changed, so this returns 0 except when handleErrorMap maps an
     * unexpected session error. A status other than OK returns 0 with no sync and leaves
     * needsDeleteOld unchanged.
     */
    private int checkStatus() {
        // check library books via trunk
        TrunkHttpClient tc = new TrunkHttpClient(activity, AppConfig.verboseNet);
        ApiClient lc = new ApiClient(activity);
        int errorCode = 0;

        String status = lc.checkStatus("run");
        if (AppConfig.debugLog) Log.d(TAG, "checkStatus: " + status);
        if ("OK".equals(status)) {
            if (!EBookSettingsDao.hasCredentials(activity)) {
                this.needsDeleteOld = true;
                return errorCode;
            }
            String sessionId = null;
            List lrList = null;
            List prList = null;

            // Indices 0 to 3 hold the book, lending, returning and restored ids, each joined with
            // tabs for the request; size counts only the book ids.
            List<String> bookList[] = TrunkSync.getSyncBookLists(activity);
            if (bookList != null) {
                int size = bookList[0].size();
                String bookIds = TextUtils.join("\t", bookList[0]);
                String lendingIds = TextUtils.join("\t", bookList[1]);
                String returningIds = TextUtils.join("\t", bookList[2]);
                String restoredIds = TextUtils.join("\t", bookList[3]);
                String errored = null;
                try {
                    // Errors 1001 and 1002 leave sessionId null and still attempt
                    // synchronizeLocal; if that call fails with 1001 or 1002, it is retried once
                    // with a fresh id.
                    sessionId = tc.getSessionId(true);
                } catch (DownloadException de) {
                    // 1003 ends the check and marks old books for deletion. 1001 and 1002 continue
                    // without a session; any other code goes to handleErrorMap.
                    if (de.errorCode == 1003) {
                        this.needsDeleteOld = true;
                        return errorCode;
                    } else if (de.errorCode == 1001 || de.errorCode == 1002) {
                        sessionId = null;
                    } else {
                        // unknown error retrieving session id
                        this.needsDeleteOld = true;
                        return handleErrorMap(de.errorCode, TrunkHttpClient.trunkConnectStatus);
                    }
                }

                try {
                    lrList = tc.synchronizeLocal(sessionId, size, bookIds, returningIds, lendingIds, restoredIds,
                            errored);
                } catch (DownloadException de) {
                    if (de.errorCode == 1001 || de.errorCode == 1002) {
                        // retry once with a new session id
                        try {
                            sessionId = tc.getSessionId(true);
                            lrList = tc.synchronizeLocal(sessionId, size, bookIds, returningIds, lendingIds, restoredIds,
                                    errored);
                        } catch (DownloadException de2) {
                            // Any failure after the single retry ends the check with 0 and marks
                            // old books for deletion.
                            this.needsDeleteOld = true;
                            return errorCode;
                        }
                    } else {
                        this.needsDeleteOld = true;
                        return errorCode;
                    }
                }
            }
            // Runs even when getSyncBookLists returned null. A failure here returns before any
            // changes are applied, so results already received for the book lists are discarded
            // too.
            List<String> pbList = TrunkSync.getPhbBookIds(activity);
            if (pbList != null) {
                int bSize = pbList.size();
                String bkigIds = TextUtils.join("\t", pbList);
                try {
                    sessionId = tc.getSessionId(true);
                } catch (DownloadException de) {
                    if (de.errorCode == 1003) {
                        this.needsDeleteOld = true;
                        return errorCode;
                    } else if (de.errorCode == 1001 || de.errorCode == 1002) {
                        // keep the previous session id
                    } else {
                        // unknown error retrieving session id
                        this.needsDeleteOld = true;
                        return handleErrorMap(de.errorCode, TrunkHttpClient.trunkConnectStatus);
                    }
                }

                try {
                    prList = tc.synchronizePhotobookLocal(sessionId, bSize, bkigIds);
                } catch (DownloadException de) {
                    if (de.errorCode == 1001 || de.errorCode == 1002) {
                        // retry once with a new session id
                        try {
                            sessionId = tc.getSessionId(true);
                            prList = tc.synchronizePhotobookLocal(sessionId, bSize, bkigIds);
                        } catch (DownloadException de2) {
                            this.needsDeleteOld = true;
                            return errorCode;
                        }
                    } else {
                        this.needsDeleteOld = true;
                        return errorCode;
                    }
                }
            }
            // Reached only when neither sync step returned early; the sync time is stored as 0
            // before both result lists are applied.
            TrunkSync.setSyncTime(activity, 0);
            if (lrList != null)
                TrunkSync.applyBookChanges(activity, lrList);
            if (prList != null)
                TrunkSync.applyBookChanges(activity, prList);
        }
        return errorCode;
    }

    protected Integer runMode(Void... arg0) {
        int errorCode = 0;
        // Any mode other than 0 or 1 does nothing and yields 0.
        switch (mode) {
        case 0:
            errorCode = syncBooks();
            break;
        case 1:
            errorCode = checkStatus();
            break;
        }
        return Integer.valueOf(errorCode);
    }

    protected void handleResult(Integer result) {
        super.onPostExecute(result);
        // In mode 0, a result of 0 shows success, a negative code shows the default error, codes
        // above 1 show failed_to_sync, and exactly 1 shows no dialog. The listener gets 0 in every
        // case.
        if (mode == 0) {
            if (result.intValue() == 0) {
                AlertDialogs.showInfoDialog(activity, R.string.success_to_sync, null);
            } else if (result.intValue() < 0) {
                showDefaultError();
            } else if (result.intValue() > 1) {
                AlertDialogs.showErrorDialog(activity, R.string.failed_to_sync, null);
            }
            if (listener != null) {
                listener.onResult(0);
            }
        } else if (mode == 1) {
            // in case no error code found and needsDeleteOld is set, just
            // proceed deleting.
            if (result.intValue() < 0 && errorCode != 0) {
                if (AppConfig.verboseLog)
                    Log.d(TAG, "displayError: errorCode=" + errorCode);
                // Shown only when a negative result comes with a non-zero errorCode field, which
                // is not the local of checkStatus. The callback tells the listener 0 after the
                // dialog closes.
                AlertDialogs.showErrorTextDialog(activity, errorMessage, new SyncDialogCallback(this));
            } else if (needsDeleteOld && (TrunkSync.checkAndDeleteAll(activity) > 0)) {
                // Reached only when needsDeleteOld is true and checkAndDeleteAll, which is called
                // only then, reports at least one deletion; otherwise the listener is told 0
                // directly.
                AlertDialogs.showErrorDialog(activity, R.string.delete_old_books, new SyncDialogCallback(this));
            } else if (listener != null)
                listener.onResult(0);
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return runMode(params);
    }

    @Override
    protected void onCancelled() {
        // Cancellation reports code 1 to the listener, and handleResult does not run.
        super.onCancelled();
        if (listener != null)
            listener.onResult(1);
    }

    @Override
    protected void onPostExecute(Integer result) {
        handleResult(result);
    }

    @Override
    protected void onPreExecute() {
        // Mode 1 passes 0 instead of a message resource.
        super.showProgress(activity, (mode == 0 ? R.string.now_syncing : 0), true);
    }
}
