/*
 * Subclasses DownloadService without adding or overriding any member.
 */
package id.brivavel.ebireader.net;

import jp.zensatec.ebireader.download.DownloadService;

public class EBIDownloadServiceHB extends DownloadService {
}
