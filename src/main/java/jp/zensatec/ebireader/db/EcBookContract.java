/*
 * Holds only the content URI for the ecbooks path, under the same authority as the other
 * contracts.
 */
package jp.zensatec.ebireader.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class EcBookContract implements BaseColumns {
    public static final Uri ecBooksUri = Uri.parse("content://id.brivavel.ebireader/ecbooks");
}
