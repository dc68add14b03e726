/*
 * Wraps the remote calls of a TrunkHttpClient. Each public method fetches a session ID, makes its
 * request with that ID, and turns any DownloadException into a CodedException. That exception
 * carries the server's error code, a TrunkHttpClient status constant naming the failed step, and
 * the message. Every call runs in the same order: getSessionId(false), then the request, and only
 * if the request fails with code 1001 or 1002, getSessionId(true) followed by the same request
 * with the same arguments. Session lookups that fail are always reported with trunkConnectStatus,
 * while each method picks its own status for the request. checkStatus alone skips the session
 * step, and several methods pass every Throwable out through sneakyThrow.
 */
package jp.zensatec.ebireader.download;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Map;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.net.Support;

/**
 * TrunkHttpClientの各APIをセッションIDを付けて呼び出すクライアント。
 * エラーコードが1001または1002の場合はセッションIDを取り直して一度だけ再試行する。
 */
public class ApiClient {
    
    /**
     * Used only by checkStatus, which reads the package version from it; no other method here
     * touches it.
     */
    Context context;
    /**
     * One client serves every method, so all session lookups and requests of this object go
     * through the same instance.
     */
    TrunkHttpClient service;
    
    public ApiClient(Context context) {
        this.context = context;
        // AppConfig.verboseNet is read once here, so a later change to it does not reach this
        // TrunkHttpClient.
        service = new TrunkHttpClient(context, AppConfig.verboseNet);
    }
    
    /**
     * Throws CodedException (rethrown through sneakyThrow) and declares it, since its caller
     * catches it.
     */
    public int synchronizeFolder(int depth, int mode, String signature) throws CodedException {
        // Catches every Throwable: the CodedExceptions built below and any runtime error from the
        // service. sneakyThrow rethrows the same object unchanged.
        try {
            // Stays null when the first lookup fails with 1001 or 1002. The request below then
            // goes out with a null session ID, and only its own 1001 or 1002 failure leads to a
            // fresh lookup.
            String sessionId = null;
            try {
                // false is passed on this first lookup. true is passed only on the retry path,
                // after the request itself has failed with 1001 or 1002.
                sessionId = service.getSessionId(false);
            } catch (DownloadException e) {
                // Any other code ends the call before a request is made, wrapped with
                // trunkConnectStatus rather than the request's own status.
                if (e.errorCode != 1001
                        && e.errorCode != 1002) {
                    throw new CodedException(e.errorCode, TrunkHttpClient.trunkConnectStatus, e.getMessage());
                }
            }
            int code = 0;
            try {
                // Example: a first attempt failing with 1002 leads to one getSessionId(true) and a
                // second synchronizeFolder with the same depth, mode and signature. A first
                // failure with any other code, say 500, throws at once with trunkErrorStatus.
                code = service.synchronizeFolder(sessionId, depth, mode, signature);
            } catch (DownloadException e) {
                if (e.errorCode != 1001
                        && e.errorCode != 1002) {
                    throw new CodedException(e.errorCode, TrunkHttpClient.trunkErrorStatus, e.getMessage());
                }
                // Any failure of the forced lookup ends the call with trunkConnectStatus, whatever
                // its code; no further attempt is made.
                try {
                    sessionId = service.getSessionId(true);
                } catch (DownloadException e2) {
                    throw new CodedException(e2.errorCode, TrunkHttpClient.trunkConnectStatus, e2.getMessage());
                }
                // The second attempt is final: even a 1001 or 1002 here is wrapped and thrown, not
                // retried again.
                try {
                    code = service.synchronizeFolder(sessionId, depth, mode, signature);
                } catch (DownloadException e2) {
                    throw new CodedException(e2.errorCode, TrunkHttpClient.trunkErrorStatus, e2.getMessage());
                }
            }
            return code;
        } catch (Throwable t) {
            // sneakyThrow always throws, so this throw is never reached. It only lets the compiler
            // see that the catch block ends the method.
            throw sneakyThrow(t);
        }
    }

    // 本情報を取得する
    public String getEcBookInfo(String application, String device, String version) {
        // Same retry shape as synchronizeFolder, and it also throws CodedException without declaring
        // it. API failures are reported as trunkServiceInfoStatus.
        try {
            String sessionId = null;
            try {
                // As in synchronizeFolder, a 1001 or 1002 here leaves sessionId null, and the
                // request below still goes out with it.
                sessionId = service.getSessionId(false);
            } catch (DownloadException e) {
                if (e.errorCode != 1001
                        && e.errorCode != 1002) {
                    throw new CodedException(e.errorCode, TrunkHttpClient.trunkConnectStatus, e.getMessage());
                }
            }
            String info = null;
            try {
                // application, device and version reach both attempts unchanged, and the string
                // the service returns is passed back as is, with no check.
                info = service.getEcBookInfo(sessionId, application, device, version);
            } catch (DownloadException e) {
                if (e.errorCode != 1001
                        && e.errorCode != 1002) {
                    throw new CodedException(e.errorCode, TrunkHttpClient.trunkServiceInfoStatus, e.getMessage());
                }
                try {
                    sessionId = service.getSessionId(true);
                } catch (DownloadException e2) {
                    throw new CodedException(e2.errorCode, TrunkHttpClient.trunkConnectStatus, e2.getMessage());
                }
                try {
                    info = service.getEcBookInfo(sessionId, application, device, version);
                } catch (DownloadException e2) {
                    throw new CodedException(e2.errorCode, TrunkHttpClient.trunkServiceInfoStatus, e2.getMessage());
                }
            }
            return info;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // 端末一覧を取得する
    public List getDeviceList() throws CodedException {
        // Declares CodedException and has no catch-all, so a runtime exception from the service
        // leaves directly, not through sneakyThrow.
        String sessionId = null;
        try {
            sessionId = service.getSessionId(false);
        } catch (DownloadException e) {
            if (e.errorCode != 1001
                    && e.errorCode != 1002) {
                throw new CodedException(e.errorCode, TrunkHttpClient.trunkConnectStatus, e.getMessage());
            }
        }
        List list = null;
        try {
            // Request failures carry downloadEbijxStatus, a different constant from the
            // downloadEbixStatus used by downloadEbijx and downloadPhotobook.
            list = service.getDeviceList(sessionId);
        } catch (DownloadException e) {
            if (e.errorCode != 1001
                    && e.errorCode != 1002) {
                throw new CodedException(e.errorCode, TrunkHttpClient.downloadEbijxStatus, e.getMessage());
            }
            try {
                // The forced lookup runs only after the list request failed with 1001 or 1002; a
                // session failure here is reported with trunkConnectStatus, not the list status.
                sessionId = service.getSessionId(true);
            } catch (DownloadException e2) {
                throw new CodedException(e2.errorCode, TrunkHttpClient.trunkConnectStatus, e2.getMessage());
            }
            try {
                list = service.getDeviceList(sessionId);
            } catch (DownloadException e2) {
                throw new CodedException(e2.errorCode, TrunkHttpClient.downloadEbijxStatus, e2.getMessage());
            }
        }
        return list;
    }

    // 書籍リストを取得する
    public List getBookList(int depth, int mode, int offset, int number,
            String filterText, String folderName) {
        // Does not declare CodedException; the catch-all and sneakyThrow carry it out to the
        // caller anyway.
        try {
            String sessionId = null;
            try {
                sessionId = service.getSessionId(false);
            } catch (DownloadException e) {
                if (e.errorCode != 1001
                        && e.errorCode != 1002) {
                    throw new CodedException(e.errorCode, TrunkHttpClient.trunkConnectStatus, e.getMessage());
                }
            }
            List list = null;
            try {
                // depth -3 selects the photobook listing, which takes no depth and gets null in
                // place of folderName, so folderName is ignored. Example: depth -3, offset 20,
                // number 10 calls getPhotobookBookList(session, mode, 20, 10, filterText, null);
                // depth 0 calls getBookListPaging with folderName.
                if (depth == -3) {
                    list = service.getPhotobookBookList(sessionId, mode, offset, number, filterText, null);
                } else {
                    list = service.getBookListPaging(sessionId, depth, mode, offset, number, filterText, folderName);
                }
            } catch (DownloadException e) {
                if (e.errorCode != 1001
                        && e.errorCode != 1002) {
                    // Both listings share getBookListStatus, so the status alone does not tell
                    // which endpoint failed.
                    throw new CodedException(e.errorCode, TrunkHttpClient.getBookListStatus, e.getMessage());
                }
                try {
                    sessionId = service.getSessionId(true);
                } catch (DownloadException e2) {
                    throw new CodedException(e2.errorCode, TrunkHttpClient.trunkConnectStatus, e2.getMessage());
                }
                try {
                    // The retry repeats the same depth test, so both attempts hit the same
                    // endpoint.
                    if (depth == -3) {
                        list = service.getPhotobookBookList(sessionId, mode, offset, number, filterText, null);
                    } else {
                        list = service.getBookListPaging(sessionId, depth, mode, offset, number, filterText, folderName);
                    }
                } catch (DownloadException e2) {
                    throw new CodedException(e2.errorCode, TrunkHttpClient.getBookListStatus, e2.getMessage());
                }
            }
            return list;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * mode, type and fetchLimit are strings and go to the service unchanged; this class does no
     * parsing or range check on them.
     */
    public List synchronizeLocal(int depth, String mode, String type, String filterText, 
            String folderName, String fetchLimit) throws CodedException {
        String sessionId = null;
        try {
            sessionId = service.getSessionId(false);
        } catch (DownloadException e) {
            if (e.errorCode != 1001
                    && e.errorCode != 1002) {
                throw new CodedException(e.errorCode, TrunkHttpClient.trunkConnectStatus, e.getMessage());
            }
        }
        List list = null;
        try {
            // depth, filterText and folderName are forwarded as given on both attempts; failures
            // use synchronizeBeginStatus.
            list = service.synchronizeLocal(sessionId, depth, mode, type, filterText, folderName, fetchLimit);
        } catch (DownloadException e) {
            if (e.errorCode != 1001
                    && e.errorCode != 1002) {
                throw new CodedException(e.errorCode, TrunkHttpClient.synchronizeBeginStatus, e.getMessage());
            }
            try {
                sessionId = service.getSessionId(true);
            } catch (DownloadException e2) {
                throw new CodedException(e2.errorCode, TrunkHttpClient.trunkConnectStatus, e2.getMessage());
            }
            try {
                list = service.synchronizeLocal(sessionId, depth, mode, type, filterText, folderName, fetchLimit);
            } catch (DownloadException e2) {
                throw new CodedException(e2.errorCode, TrunkHttpClient.synchronizeBeginStatus, e2.getMessage());
            }
        }
        return list;
    }

    // フォルダリストを取得する
    public List getFolderList(String type) throws CodedException {
        // Throws CodedException (declared: its caller catches it). API failures use trunkServiceInfoStatus, the same
        // status as getEcBookInfo and downloadEbdl.
        try {
            String sessionId = null;
            try {
                sessionId = service.getSessionId(false);
            } catch (DownloadException e) {
                if (e.errorCode != 1001
                        && e.errorCode != 1002) {
                    throw new CodedException(e.errorCode, TrunkHttpClient.trunkConnectStatus, e.getMessage());
                }
            }
            List list = null;
            try {
                // type passes unchanged to both attempts, and the list that comes back is returned
                // without a check.
                list = service.getFolderList(sessionId, type);
            } catch (DownloadException e) {
                if (e.errorCode != 1001
                        && e.errorCode != 1002) {
                    throw new CodedException(e.errorCode, TrunkHttpClient.trunkServiceInfoStatus, e.getMessage());
                }
                try {
                    sessionId = service.getSessionId(true);
                } catch (DownloadException e2) {
                    throw new CodedException(e2.errorCode, TrunkHttpClient.trunkConnectStatus, e2.getMessage());
                }
                try {
                    list = service.getFolderList(sessionId, type);
                } catch (DownloadException e2) {
                    throw new CodedException(e2.errorCode, TrunkHttpClient.trunkServiceInfoStatus, e2.getMessage());
                }
            }
            return list;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // 本のinfoを取得する
    public Map fetchBookInfo(String contentId, String type) throws CodedException {
        // Declares CodedException and has no catch-all, so exceptions other than the wrapped ones
        // leave this method unchanged.
        String sessionId = null;
        try {
            sessionId = service.getSessionId(false);
        } catch (DownloadException e) {
            if (e.errorCode != 1001
                    && e.errorCode != 1002) {
                throw new CodedException(e.errorCode, TrunkHttpClient.trunkConnectStatus, e.getMessage());
            }
        }
        Map map = null;
        try {
            // Content IDs starting with JPN-PHB- go to the photobook endpoint and drop type; all
            // others use getBookInfo with type. A null contentId throws NullPointerException here,
            // after the session lookup, and that exception is not wrapped.
            if (contentId.startsWith("JPN-PHB-")) {
                map = service.getPhotoBookInfo(sessionId, contentId);
            } else {
                map = service.getBookInfo(sessionId, contentId, type);
            }
        } catch (DownloadException e) {
            if (e.errorCode != 1001
                    && e.errorCode != 1002) {
                // Both endpoints report with getBookInfoStatus, so the status does not show which
                // branch ran.
                throw new CodedException(e.errorCode, TrunkHttpClient.getBookInfoStatus, e.getMessage());
            }
            try {
                sessionId = service.getSessionId(true);
            } catch (DownloadException e2) {
                throw new CodedException(e2.errorCode, TrunkHttpClient.trunkConnectStatus, e2.getMessage());
            }
            try {
                // The retry repeats the prefix test, so it calls the same endpoint as the first
                // attempt.
                if (contentId.startsWith("JPN-PHB-")) {
                    map = service.getPhotoBookInfo(sessionId, contentId);
                } else {
                    map = service.getBookInfo(sessionId, contentId, type);
                }
            } catch (DownloadException e2) {
                throw new CodedException(e2.errorCode, TrunkHttpClient.getBookInfoStatus, e2.getMessage());
            }
        }
        return map;
    }

    //進捗情報（condition）を更新する
    public Map updateCondition(String contentId, String progress,
            String condition, String type, String readerInformation) {
        // Does not declare CodedException; like getBookList it relies on the catch-all and
        // sneakyThrow.
        try {
            String sessionId = null;
            try {
                sessionId = service.getSessionId(false);
            } catch (DownloadException e) {
                if (e.errorCode != 1001
                        && e.errorCode != 1002) {
                    throw new CodedException(e.errorCode, TrunkHttpClient.trunkConnectStatus, e.getMessage());
                }
            }
            Map map = null;
            try {
                // contentId, progress, condition, type and readerInformation reach both attempts
                // unchanged; no value is checked here.
                map = service.updateCondition(sessionId, contentId, progress, condition, type, readerInformation);
            } catch (DownloadException e) {
                if (e.errorCode != 1001
                        && e.errorCode != 1002) {
                    throw new CodedException(e.errorCode, TrunkHttpClient.updateConditionStatus, e.getMessage());
                }
                try {
                    sessionId = service.getSessionId(true);
                } catch (DownloadException e2) {
                    throw new CodedException(e2.errorCode, TrunkHttpClient.trunkConnectStatus, e2.getMessage());
                }
                try {
                    map = service.updateCondition(sessionId, contentId, progress, condition, type, readerInformation);
                } catch (DownloadException e2) {
                    throw new CodedException(e2.errorCode, TrunkHttpClient.updateConditionStatus, e2.getMessage());
                }
            }
            return map;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // ダウンロードに必要な情報を取得する
    public Map uploadBook(String contentId, String type,
            String toDeviceId, String folderName, String drmType, String fmt, String fmtver, int depth) throws CodedException {
        String sessionId = null;
        try {
            sessionId = service.getSessionId(false);
        } catch (DownloadException e) {
            if (e.errorCode != 1001
                    && e.errorCode != 1002) {
                throw new CodedException(e.errorCode, TrunkHttpClient.trunkConnectStatus, e.getMessage());
            }
        }
        Map map = null;
        try {
            // The last argument is derived from depth: 0 sends ebdl and any other value sends
            // trunk. Example: depth 0 gives ebdl; depth 2 or -3 gives trunk.
            map = service.uploadBook(sessionId, contentId, type, toDeviceId, folderName, drmType, fmt, fmtver,
                    (depth == 0 ? "ebdl" : "trunk"));
        } catch (DownloadException e) {
            if (e.errorCode != 1001
                    && e.errorCode != 1002) {
                // uploadBookStatus tags request failures; the session step keeps
                // trunkConnectStatus as everywhere else.
                throw new CodedException(e.errorCode, TrunkHttpClient.uploadBookStatus, e.getMessage());
            }
            try {
                sessionId = service.getSessionId(true);
            } catch (DownloadException e2) {
                throw new CodedException(e2.errorCode, TrunkHttpClient.trunkConnectStatus, e2.getMessage());
            }
            try {
                // The retry recomputes the ebdl or trunk choice from the same depth, so both
                // attempts send the same value.
                map = service.uploadBook(sessionId, contentId, type, toDeviceId, folderName,
                        drmType, fmt, fmtver, (depth == 0 ? "ebdl"
                                : "trunk"));
            } catch (DownloadException e2) {
                throw new CodedException(e2.errorCode, TrunkHttpClient.uploadBookStatus, e2.getMessage());
            }
        }
        return map;
    }

    // フォルダを削除する
    public void deleteFolder(int folderId) throws CodedException {
        // Success means neither attempt threw; the method returns nothing to the caller.
        String sessionId = null;
        try {
            sessionId = service.getSessionId(false);
        } catch (DownloadException e) {
            if (e.errorCode != 1001
                    && e.errorCode != 1002) {
                throw new CodedException(e.errorCode, TrunkHttpClient.trunkConnectStatus, e.getMessage());
            }
        }
        try {
            // folderId is sent as given; zero or negative values are not filtered here.
            service.deleteFolder(sessionId, folderId);
        } catch (DownloadException e) {
            if (e.errorCode != 1001
                    && e.errorCode != 1002) {
                throw new CodedException(e.errorCode, TrunkHttpClient.deleteFolderStatus, e.getMessage());
            }
            try {
                sessionId = service.getSessionId(true);
            } catch (DownloadException e2) {
                throw new CodedException(e2.errorCode, TrunkHttpClient.trunkConnectStatus, e2.getMessage());
            }
            try {
                service.deleteFolder(sessionId, folderId);
            } catch (DownloadException e2) {
                throw new CodedException(e2.errorCode, TrunkHttpClient.deleteFolderStatus, e2.getMessage());
            }
        }
    }

    // フォルダをリネームする
    public void renameFolder(int folderId, String folderName) throws CodedException {
        String sessionId = null;
        try {
            sessionId = service.getSessionId(false);
        } catch (DownloadException e) {
            if (e.errorCode != 1001
                    && e.errorCode != 1002) {
                throw new CodedException(e.errorCode, TrunkHttpClient.trunkConnectStatus, e.getMessage());
            }
        }
        try {
            // folderName is sent as given. Unlike createFolderIfNamed, a null or empty name is not
            // filtered here.
            service.renameFolder(sessionId, folderId, folderName);
        } catch (DownloadException e) {
            if (e.errorCode != 1001
                    && e.errorCode != 1002) {
                throw new CodedException(e.errorCode, TrunkHttpClient.renameFolderStatus, e.getMessage());
            }
            try {
                sessionId = service.getSessionId(true);
            } catch (DownloadException e2) {
                throw new CodedException(e2.errorCode, TrunkHttpClient.trunkConnectStatus, e2.getMessage());
            }
            try {
                service.renameFolder(sessionId, folderId, folderName);
            } catch (DownloadException e2) {
                throw new CodedException(e2.errorCode, TrunkHttpClient.renameFolderStatus, e2.getMessage());
            }
        }
    }

    // 書籍を削除する
    public void deleteBooks(String login, String contentId, int forced, int localSynchro, boolean isPhoto) throws CodedException {
        String sessionId = null;
        try {
            sessionId = service.getSessionId(false);
        } catch (DownloadException e) {
            if (e.errorCode != 1001
                    && e.errorCode != 1002) {
                throw new CodedException(e.errorCode, TrunkHttpClient.trunkConnectStatus, e.getMessage());
            }
        }
        try {
            // isPhoto selects deletePhotoBooks, which receives only login and forced, so contentId
            // and localSynchro are ignored for photobooks.
            if (isPhoto) {
                service.deletePhotoBooks(sessionId, login, forced);
            } else {
                service.deleteBooks(sessionId, login, contentId, forced, localSynchro);
            }
        } catch (DownloadException e) {
            if (e.errorCode != 1001
                    && e.errorCode != 1002) {
                // Both branches report request failures with getFolderListStatus, the same status
                // verifyReceipt uses.
                throw new CodedException(e.errorCode, TrunkHttpClient.getFolderListStatus, e.getMessage());
            }
            try {
                sessionId = service.getSessionId(true);
            } catch (DownloadException e2) {
                throw new CodedException(e2.errorCode, TrunkHttpClient.trunkConnectStatus, e2.getMessage());
            }
            try {
                if (isPhoto) {
                    // The retry repeats the isPhoto choice, so both attempts hit the same
                    // endpoint.
                    service.deletePhotoBooks(sessionId, login, forced);
                } else {
                    service.deleteBooks(sessionId, login, contentId, forced, localSynchro);
                }
            } catch (DownloadException e2) {
                throw new CodedException(e2.errorCode, TrunkHttpClient.getFolderListStatus, e2.getMessage());
            }
        }
    }

    // 書籍をフォルダへ移動する（IDはタブ区切りで送る）
    public void moveBooks(String[] contentIds, String destinationFolderName) throws CodedException {
        String sessionId = null;
        // A null or empty array returns before any session lookup, so nothing is sent.
        if (contentIds == null || contentIds.length == 0) {
            return;
        }
        // numId comes from the same array as the joined string and is sent with it.
        int numId = contentIds.length;
        String blockId = null;
        final StringBuilder stringBuilder = new StringBuilder();
        // Puts a tab between entries and none after the last. Example: {A, B, C} gives A\tB\tC
        // with numId 3; a single {A} gives A with no tab.
        for (int i = 0; i < contentIds.length; i++) {
            stringBuilder.append(contentIds[i]);
            if (i != contentIds.length - 1) {
                stringBuilder.append("\t");
            }
        }
        blockId = stringBuilder.toString();
        // The joined IDs are built once before the session lookup, and the retry reuses the same
        // string and count.
        try {
            sessionId = service.getSessionId(false);
        } catch (DownloadException e) {
            if (e.errorCode != 1001
                    && e.errorCode != 1002) {
                throw new CodedException(e.errorCode, TrunkHttpClient.trunkConnectStatus, e.getMessage());
            }
        }
        try {
            service.moveBooks(sessionId, destinationFolderName,
                    numId, blockId);
        } catch (DownloadException e) {
            if (e.errorCode != 1001
                    && e.errorCode != 1002) {
                throw new CodedException(e.errorCode, TrunkHttpClient.moveBooksStatus, e.getMessage());
            }
            try {
                sessionId = service.getSessionId(true);
            } catch (DownloadException e2) {
                throw new CodedException(e2.errorCode, TrunkHttpClient.trunkConnectStatus, e2.getMessage());
            }
            try {
                service.moveBooks(sessionId, destinationFolderName,
                        numId, blockId);
            } catch (DownloadException e2) {
                throw new CodedException(e2.errorCode, TrunkHttpClient.moveBooksStatus, e2.getMessage());
            }
        }
    }

    // フォトブックの書籍リストを取得する
    public List synchronizePhotobook(int depth, String mode) throws CodedException {
        // Shares synchronizeBeginStatus with synchronizeLocal, so the two cannot be told apart by status
        // alone.
        String sessionId = null;
        try {
            sessionId = service.getSessionId(false);
        } catch (DownloadException e) {
            if (e.errorCode != 1001
                    && e.errorCode != 1002) {
                throw new CodedException(e.errorCode, TrunkHttpClient.trunkConnectStatus, e.getMessage());
            }
        }
        List list = null;
        try {
            // depth and mode pass unchanged; this method has no depth -3 switch like getBookList.
            list = service.synchronizePhotobookLocal(sessionId, depth, mode);
        } catch (DownloadException e) {
            if (e.errorCode != 1001
                    && e.errorCode != 1002) {
                throw new CodedException(e.errorCode, TrunkHttpClient.synchronizeBeginStatus, e.getMessage());
            }
            try {
                sessionId = service.getSessionId(true);
            } catch (DownloadException e2) {
                throw new CodedException(e2.errorCode, TrunkHttpClient.trunkConnectStatus, e2.getMessage());
            }
            try {
                list = service.synchronizePhotobookLocal(sessionId, depth, mode);
            } catch (DownloadException e2) {
                throw new CodedException(e2.errorCode, TrunkHttpClient.synchronizeBeginStatus, e2.getMessage());
            }
        }
        return list;
    }

    // コンディションを取得する
    public Map getCondition(String contentId, String type, String target) {
        // Does not declare CodedException; it leaves through the catch-all and sneakyThrow.
        try {
            String sessionId = null;
            try {
                sessionId = service.getSessionId(false);
            } catch (DownloadException e) {
                if (e.errorCode != 1001
                        && e.errorCode != 1002) {
                    throw new CodedException(e.errorCode, TrunkHttpClient.trunkConnectStatus, e.getMessage());
                }
            }
            Map map = null;
            try {
                // target is forwarded with contentId and type on both attempts; failures use
                // getConditionStatus.
                map = service.getCondition(sessionId, contentId, type, target);
            } catch (DownloadException e) {
                if (e.errorCode != 1001
                        && e.errorCode != 1002) {
                    throw new CodedException(e.errorCode, TrunkHttpClient.getConditionStatus, e.getMessage());
                }
                try {
                    sessionId = service.getSessionId(true);
                } catch (DownloadException e2) {
                    throw new CodedException(e2.errorCode, TrunkHttpClient.trunkConnectStatus, e2.getMessage());
                }
                try {
                    map = service.getCondition(sessionId, contentId, type, target);
                } catch (DownloadException e2) {
                    throw new CodedException(e2.errorCode, TrunkHttpClient.getConditionStatus, e2.getMessage());
                }
            }
            return map;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // フォルダを作成する
    public void createFolderIfNamed(String folderName) throws CodedException {
        // A null or empty name returns before any network call, so callers may pass an optional
        // name. A name of only spaces has a length above zero and is still sent.
        if (folderName == null || folderName.length() == 0) {
            return;
        }
        String sessionId = null;
        try {
            sessionId = service.getSessionId(false);
        } catch (DownloadException e) {
            if (e.errorCode != 1001
                    && e.errorCode != 1002) {
                throw new CodedException(e.errorCode, TrunkHttpClient.trunkConnectStatus, e.getMessage());
            }
        }
        try {
            service.createFolder(sessionId, folderName);
        } catch (DownloadException e) {
            if (e.errorCode != 1001
                    && e.errorCode != 1002) {
                throw new CodedException(e.errorCode, TrunkHttpClient.createFolderStatus, e.getMessage());
            }
            try {
                sessionId = service.getSessionId(true);
            } catch (DownloadException e2) {
                throw new CodedException(e2.errorCode, TrunkHttpClient.trunkConnectStatus, e2.getMessage());
            }
            try {
                service.createFolder(sessionId, folderName);
            } catch (DownloadException e2) {
                throw new CodedException(e2.errorCode, TrunkHttpClient.createFolderStatus, e2.getMessage());
            }
        }
    }

    // 端末名を変更する
    public void renameDevice(String deviceId, String deviceName) throws CodedException {
        // Failures are reported as registDeviceStatus, the same status as registerDevice.
        String sessionId = null;
        try {
            sessionId = service.getSessionId(false);
        } catch (DownloadException e) {
            if (e.errorCode != 1001
                    && e.errorCode != 1002) {
                throw new CodedException(e.errorCode, TrunkHttpClient.trunkConnectStatus, e.getMessage());
            }
        }
        try {
            // deviceId and deviceName are sent unchanged on both attempts.
            service.renameDevice(sessionId, deviceId, deviceName);
        } catch (DownloadException e) {
            if (e.errorCode != 1001
                    && e.errorCode != 1002) {
                throw new CodedException(e.errorCode, TrunkHttpClient.registDeviceStatus, e.getMessage());
            }
            try {
                sessionId = service.getSessionId(true);
            } catch (DownloadException e2) {
                throw new CodedException(e2.errorCode, TrunkHttpClient.trunkConnectStatus, e2.getMessage());
            }
            try {
                service.renameDevice(sessionId, deviceId, deviceName);
            } catch (DownloadException e2) {
                throw new CodedException(e2.errorCode, TrunkHttpClient.registDeviceStatus, e2.getMessage());
            }
        }
    }

    // 登録済端末の端末IDを一覧で取得する
    public String[] listDeviceIds() throws CodedException {
        String sessionId = null;
        try {
            sessionId = service.getSessionId(false);
        } catch (DownloadException e) {
            if (e.errorCode != 1001
                    && e.errorCode != 1002) {
                throw new CodedException(e.errorCode, TrunkHttpClient.trunkConnectStatus, e.getMessage());
            }
        }
        String[] ids = null;
        try {
            // The request made is getConnectedDeviceList, and its failures carry
            // downloadPhotobookStatus.
            ids = service.getConnectedDeviceList(sessionId);
        } catch (DownloadException e) {
            if (e.errorCode != 1001
                    && e.errorCode != 1002) {
                throw new CodedException(e.errorCode, TrunkHttpClient.downloadPhotobookStatus, e.getMessage());
            }
            try {
                sessionId = service.getSessionId(true);
            } catch (DownloadException e2) {
                throw new CodedException(e2.errorCode, TrunkHttpClient.trunkConnectStatus, e2.getMessage());
            }
            try {
                ids = service.getConnectedDeviceList(sessionId);
            } catch (DownloadException e2) {
                throw new CodedException(e2.errorCode, TrunkHttpClient.downloadPhotobookStatus, e2.getMessage());
            }
        }
        return ids;
    }

    // 書籍をダウンロードする
    public Map downloadBook(String contentId, String deviceId) throws CodedException {
        String sessionId = null;
        // Either ID being null returns null before the session lookup. Callers cannot tell this
        // from a null map returned by the service.
        if (contentId == null || deviceId == null) {
            return null;
        }
        try {
            sessionId = service.getSessionId(false);
        } catch (DownloadException e) {
            if (e.errorCode != 1001
                    && e.errorCode != 1002) {
                throw new CodedException(e.errorCode, TrunkHttpClient.trunkConnectStatus, e.getMessage());
            }
        }
        Map map = null;
        try {
            map = service.downloadBook(sessionId, contentId, deviceId);
        } catch (DownloadException e) {
            if (e.errorCode != 1001
                    && e.errorCode != 1002) {
                // Request failures use downloadBookStatus; both IDs are the same on the retry.
                throw new CodedException(e.errorCode, TrunkHttpClient.downloadBookStatus, e.getMessage());
            }
            try {
                sessionId = service.getSessionId(true);
            } catch (DownloadException e2) {
                throw new CodedException(e2.errorCode, TrunkHttpClient.trunkConnectStatus, e2.getMessage());
            }
            try {
                map = service.downloadBook(sessionId, contentId, deviceId);
            } catch (DownloadException e2) {
                throw new CodedException(e2.errorCode, TrunkHttpClient.downloadBookStatus, e2.getMessage());
            }
        }
        return map;
    }

    /**
     * Returns nothing and drops what service.getShopList returns, so the caller learns only
     * whether the call threw.
     */
    public void getShopList() {
        try {
            String sessionId = null;
            try {
                sessionId = service.getSessionId(false);
            } catch (DownloadException e) {
                if (e.errorCode != 1001
                        && e.errorCode != 1002) {
                    throw new CodedException(e.errorCode, TrunkHttpClient.trunkConnectStatus, e.getMessage());
                }
            }
            try {
                service.getShopList(sessionId);
            } catch (final DownloadException e) {
                if (e.errorCode != 1001 && e.errorCode != 1002) {
                    // No other method in this class uses trunkServiceStatus.
                    throw new CodedException(e.errorCode, TrunkHttpClient.trunkServiceStatus, e.getMessage());
                }
                try {
                    sessionId = service.getSessionId(true);
                } catch (DownloadException e2) {
                    throw new CodedException(e2.errorCode, TrunkHttpClient.trunkConnectStatus, e2.getMessage());
                }
                try {
                    service.getShopList(sessionId);
                } catch (DownloadException e2) {
                    throw new CodedException(e2.errorCode, TrunkHttpClient.trunkServiceStatus, e2.getMessage());
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // 端末を登録する
    public void registerDevice(String contentId) throws CodedException {
        String sessionId = null;
        try {
            sessionId = service.getSessionId(false);
        } catch (DownloadException e) {
            if (e.errorCode != 1001
                    && e.errorCode != 1002) {
                throw new CodedException(e.errorCode, TrunkHttpClient.trunkConnectStatus, e.getMessage());
            }
        }
        try {
            // The parameter named contentId is passed to registDevice after the session ID, on
            // both attempts.
            service.registDevice(sessionId, contentId);
        } catch (DownloadException e) {
            if (e.errorCode != 1001
                    && e.errorCode != 1002) {
                throw new CodedException(e.errorCode, TrunkHttpClient.registDeviceStatus, e.getMessage());
            }
            try {
                sessionId = service.getSessionId(true);
            } catch (DownloadException e2) {
                throw new CodedException(e2.errorCode, TrunkHttpClient.trunkConnectStatus, e2.getMessage());
            }
            try {
                service.registDevice(sessionId, contentId);
            } catch (DownloadException e2) {
                throw new CodedException(e2.errorCode, TrunkHttpClient.registDeviceStatus, e2.getMessage());
            }
        }
    }

    // 端末の登録を解除する
    public void removeDevice(String contentId) throws CodedException {
        String sessionId = null;
        try {
            sessionId = service.getSessionId(false);
        } catch (DownloadException e) {
            if (e.errorCode != 1001
                    && e.errorCode != 1002) {
                throw new CodedException(e.errorCode, TrunkHttpClient.trunkConnectStatus, e.getMessage());
            }
        }
        try {
            // The same single argument goes to removeDevice on both attempts; failures use
            // removeDeviceStatus.
            service.removeDevice(sessionId, contentId);
        } catch (DownloadException e) {
            if (e.errorCode != 1001
                    && e.errorCode != 1002) {
                throw new CodedException(e.errorCode, TrunkHttpClient.removeDeviceStatus, e.getMessage());
            }
            try {
                sessionId = service.getSessionId(true);
            } catch (DownloadException e2) {
                throw new CodedException(e2.errorCode, TrunkHttpClient.trunkConnectStatus, e2.getMessage());
            }
            try {
                service.removeDevice(sessionId, contentId);
            } catch (DownloadException e2) {
                throw new CodedException(e2.errorCode, TrunkHttpClient.removeDeviceStatus, e2.getMessage());
            }
        }
    }

    // 書籍のダウンロードを通知する
    public void downloadBookNotify(String theme, String filterText) throws CodedException {
        // A null theme returns without a request, while a null filterText is still sent.
        if (theme == null) {
            return;
        }
        String sessionId = null;
        try {
            sessionId = service.getSessionId(false);
        } catch (final DownloadException e) {
            if (e.errorCode != 1001
                    && e.errorCode != 1002) {
                throw new CodedException(e.errorCode, TrunkHttpClient.trunkConnectStatus, e.getMessage());
            }
        }
        try {
            service.downloadBookNotify(sessionId, theme, filterText);
        } catch (final DownloadException e) {
            if (e.errorCode != 1001 && e.errorCode != 1002) {
                throw new CodedException(e.errorCode, TrunkHttpClient.downloadBookNotifyStatus, e.getMessage());
            }
            try {
                sessionId = service.getSessionId(true);
            } catch (DownloadException e2) {
                throw new CodedException(e2.errorCode, TrunkHttpClient.trunkConnectStatus, e2.getMessage());
            }
            try {
                service.downloadBookNotify(sessionId, theme, filterText);
            } catch (DownloadException e2) {
                throw new CodedException(e2.errorCode, TrunkHttpClient.downloadBookNotifyStatus, e2.getMessage());
            }
        }
    }

    // ダウンロードキーを取得する
    public String verifyReceipt(String contentId, String deviceId) throws CodedException {
        String sessionId = null;
        try {
            sessionId = service.getSessionId(false);
        } catch (final DownloadException e) {
            if (e.errorCode != 1001 && e.errorCode != 1002) {
                throw new CodedException(e.errorCode, TrunkHttpClient.trunkConnectStatus, e.getMessage());
            }
        }
        String key = null;
        try {
            // The request made is getDownloadKey, and its string result is returned unchanged.
            // Failures use getFolderListStatus, as in deleteBooks.
            key = service.getDownloadKey(sessionId, contentId, deviceId);
        } catch (DownloadException e) {
            if (e.errorCode != 1001 && e.errorCode != 1002) {
                throw new CodedException(e.errorCode, TrunkHttpClient.getFolderListStatus, e.getMessage());
            }
            try {
                sessionId = service.getSessionId(true);
            } catch (DownloadException e2) {
                throw new CodedException(e2.errorCode, TrunkHttpClient.trunkConnectStatus, e2.getMessage());
            }
            try {
                key = service.getDownloadKey(sessionId, contentId, deviceId);
            } catch (DownloadException e2) {
                throw new CodedException(e2.errorCode, TrunkHttpClient.getFolderListStatus, e2.getMessage());
            }
        }
        return key;
    }

    // アップロードを通知する
    public void uploadBookNotify(String state) throws CodedException {
        String sessionId = null;
        try {
            sessionId = service.getSessionId(false);
        } catch (final DownloadException e) {
            if (e.errorCode != 1001 && e.errorCode != 1002) {
                throw new CodedException(e.errorCode, TrunkHttpClient.trunkConnectStatus, e.getMessage());
            }
        }
        try {
            // state is the only value sent besides the session ID; failures use
            // uploadBookNotifyStatus.
            service.uploadBookNotify(sessionId, state);
        } catch (final DownloadException e) {
            if (e.errorCode != 1001 && e.errorCode != 1002) {
                throw new CodedException(e.errorCode, TrunkHttpClient.uploadBookNotifyStatus, e.getMessage());
            }
            try {
                sessionId = service.getSessionId(true);
            } catch (DownloadException e2) {
                throw new CodedException(e2.errorCode, TrunkHttpClient.trunkConnectStatus, e2.getMessage());
            }
            try {
                service.uploadBookNotify(sessionId, state);
            } catch (DownloadException e2) {
                throw new CodedException(e2.errorCode, TrunkHttpClient.uploadBookNotifyStatus, e2.getMessage());
            }
        }
    }

    // 登録確認の結果を数値で取得する（取得できない場合は0）
    public int fetchCount(String theme, String filterText) throws CodedException {
        String sessionId = null;
        try {
            sessionId = service.getSessionId(false);
        } catch (final DownloadException e) {
            if (e.errorCode != 1001 && e.errorCode != 1002) {
                throw new CodedException(e.errorCode, TrunkHttpClient.trunkConnectStatus, e.getMessage());
            }
        }
        String count = null;
        try {
            // The server answers with a string, parsed below; request failures use
            // getReaderVersionStatus.
            count = service.getRegistBookConfirm(sessionId, theme, filterText);
        } catch (final DownloadException e) {
            if (e.errorCode != 1001 && e.errorCode != 1002) {
                throw new CodedException(e.errorCode, TrunkHttpClient.getReaderVersionStatus, e.getMessage());
            }
            try {
                sessionId = service.getSessionId(true);
            } catch (DownloadException e2) {
                throw new CodedException(e2.errorCode, TrunkHttpClient.trunkConnectStatus, e2.getMessage());
            }
            try {
                count = service.getRegistBookConfirm(sessionId, theme, filterText);
            } catch (DownloadException e2) {
                throw new CodedException(e2.errorCode, TrunkHttpClient.getReaderVersionStatus, e2.getMessage());
            }
        }
        // 0 is the fallback for null, empty or non-numeric answers. Example: "12" gives 12; null
        // or "" gives 0 without parsing; "12a" or "2147483648" makes parseInt throw
        // NumberFormatException, which leaves 0.
        int citem = 0;
        if (count != null && count.length() >= 1) {
            try {
                citem = Integer.parseInt(count);
            } catch (Exception e) {
                // The parse failure is swallowed. Its stack trace prints only under
                // AppConfig.debugLog, so a bad answer and a real 0 look the same to callers.
                if (AppConfig.debugLog) {
                    e.printStackTrace();
                }
            }
        }
        return citem;
    }

    /**
     * サーバーの状態を取得する
     * 
     * @return サーバーに接続できなかった場合、null
     */
    public String checkStatus(String oldHash) {
        if (AppConfig.debugLog) {
            Log.d("EBITrunkClient", "checkStatus: " + oldHash);
        }
        // Stays null when the request throws DownloadException, which gives the documented null; a
        // null from the service looks the same.
        String current = null;
        try {
            // No session ID is used. The request sends the fixed code idn-android, the package
            // version read from context, and oldHash, so it never enters the 1001 or 1002 retry.
            String curcode = "idn-android";
            current = service.getSynchronizeStatus(curcode, Support.getPackageVersion(context), oldHash);
        } catch (DownloadException e) {
            // Only DownloadException is caught, and any other exception still reaches the caller.
            // The stack trace prints under AppConfig.verboseNet, not debugLog, and current stays
            // null.
            if (AppConfig.verboseNet) {
                e.printStackTrace();
            }
        }
        return current;
    }

    public Map downloadEbijx(String userId) throws CodedException {
        String sessionId = null;
        // A null userId returns null before the session lookup, so no request is made.
        if (userId == null) {
            return null;
        }
        try {
            sessionId = service.getSessionId(false);
        } catch (final DownloadException e) {
            if (e.errorCode != 1001 && e.errorCode != 1002) {
                throw new CodedException(e.errorCode, TrunkHttpClient.trunkConnectStatus, e.getMessage());
            }
        }
        Map map = null;
        try {
            // userId is the only value sent with the session ID, and the map comes back unchecked.
            map = service.downloadEbijx(sessionId, userId);
        } catch (final DownloadException e) {
            if (e.errorCode != 1001 && e.errorCode != 1002) {
                throw new CodedException(e.errorCode, TrunkHttpClient.downloadEbixStatus, e.getMessage());
            }
            try {
                sessionId = service.getSessionId(true);
            } catch (DownloadException e2) {
                throw new CodedException(e2.errorCode, TrunkHttpClient.trunkConnectStatus, e2.getMessage());
            }
            try {
                map = service.downloadEbijx(sessionId, userId);
            } catch (DownloadException e2) {
                throw new CodedException(e2.errorCode, TrunkHttpClient.downloadEbixStatus, e2.getMessage());
            }
        }
        return map;
    }

    public Map downloadEbipre(String userId) throws CodedException {
        String sessionId = null;
        // Has the same null-userId early return as downloadEbijx. Failures use
        // downloadEbipreStatus, which no other method here uses.
        if (userId == null) {
            return null;
        }
        try {
            sessionId = service.getSessionId(false);
        } catch (final DownloadException e) {
            if (e.errorCode != 1001 && e.errorCode != 1002) {
                throw new CodedException(e.errorCode, TrunkHttpClient.trunkConnectStatus, e.getMessage());
            }
        }
        Map map = null;
        try {
            map = service.downloadEbipre(sessionId, userId);
        } catch (final DownloadException e) {
            if (e.errorCode != 1001 && e.errorCode != 1002) {
                throw new CodedException(e.errorCode, TrunkHttpClient.downloadEbipreStatus, e.getMessage());
            }
            try {
                sessionId = service.getSessionId(true);
            } catch (DownloadException e2) {
                throw new CodedException(e2.errorCode, TrunkHttpClient.trunkConnectStatus, e2.getMessage());
            }
            try {
                map = service.downloadEbipre(sessionId, userId);
            } catch (DownloadException e2) {
                throw new CodedException(e2.errorCode, TrunkHttpClient.downloadEbipreStatus, e2.getMessage());
            }
        }
        return map;
    }

    /**
     * A null userId returns null without a request. Failures use downloadEbixStatus, so its errors
     * share a status with downloadEbijx.
     */
    public Map downloadPhotobook(String userId) throws CodedException {
        String sessionId = null;
        if (userId == null) {
            return null;
        }
        try {
            sessionId = service.getSessionId(false);
        } catch (final DownloadException e) {
            if (e.errorCode != 1001 && e.errorCode != 1002) {
                throw new CodedException(e.errorCode, TrunkHttpClient.trunkConnectStatus, e.getMessage());
            }
        }
        Map map = null;
        try {
            // The same userId goes to both attempts, and the map from whichever attempt succeeds
            // is returned.
            map = service.downloadPhotobook(sessionId, userId);
        } catch (final DownloadException e) {
            if (e.errorCode != 1001 && e.errorCode != 1002) {
                throw new CodedException(e.errorCode, TrunkHttpClient.downloadEbixStatus, e.getMessage());
            }
            try {
                sessionId = service.getSessionId(true);
            } catch (DownloadException e2) {
                throw new CodedException(e2.errorCode, TrunkHttpClient.trunkConnectStatus, e2.getMessage());
            }
            try {
                map = service.downloadPhotobook(sessionId, userId);
            } catch (DownloadException e2) {
                throw new CodedException(e2.errorCode, TrunkHttpClient.downloadEbixStatus, e2.getMessage());
            }
        }
        return map;
    }

    /**
     * Throws CodedException (declared: its caller catches it), and failures use trunkServiceInfoStatus.
     */
    public String downloadEbdl(String type) throws CodedException {
        // Both the throws clause and the catch-all apply, so a CodedException leaves unchanged
        // either way.
        try {
            String sessionId = null;
            try {
                sessionId = service.getSessionId(false);
            } catch (final DownloadException e) {
                if (e.errorCode != 1001 && e.errorCode != 1002) {
                    throw new CodedException(e.errorCode, TrunkHttpClient.trunkConnectStatus, e.getMessage());
                }
            }
            String info = null;
            try {
                // type passes unchanged, and the response string is returned as given.
                info = service.downloadEbdl(sessionId, type);
            } catch (DownloadException e) {
                if (e.errorCode != 1001 && e.errorCode != 1002) {
                    throw new CodedException(e.errorCode, TrunkHttpClient.trunkServiceInfoStatus, e.getMessage());
                }
                try {
                    sessionId = service.getSessionId(true);
                } catch (DownloadException e2) {
                    throw new CodedException(e2.errorCode, TrunkHttpClient.trunkConnectStatus, e2.getMessage());
                }
                try {
                    info = service.downloadEbdl(sessionId, type);
                } catch (DownloadException e2) {
                    throw new CodedException(e2.errorCode, TrunkHttpClient.trunkServiceInfoStatus, e2.getMessage());
                }
            }
            return info;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // 宣言していない検査例外（CodedException）をそのまま呼び出し元へ再送出する
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the original Throwable is thrown
        // unchanged. The RuntimeException return type is never produced; it only lets callers
        // write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
