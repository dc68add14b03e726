/*
 * Background loader that fills in a book's details. A local book is returned unchanged, with no
 * network access. A remote book has its description fetched from the server, plus its page count
 * for some IDs, and is then returned. A CodedException from the API client comes back as a
 * LoadResult holding the exception and no value.
 */
package jp.zensatec.ebireader.bookshelf;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;

import app.deviceinfo.AsyncDataLoader;
import app.deviceinfo.LoadResult;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.download.ApiClient;
import jp.zensatec.ebireader.download.CodedException;

public class BookInfoLoader extends AsyncDataLoader {

	private BookData info;

	public BookInfoLoader(final Context context, final Bundle data) {
		super(context);
		if (data.containsKey("book")) {
			// info is built only when the bundle carries a "book" entry, and loadData reads it
			// without a null check.
			info = new BookData(data.getBundle("book"));
		}
	}

	@Override
	public LoadResult loadData() {
		if (AppConfig.debugLog) Log.i("BookInfoLoader", "==> loadInBackground: " + Thread.currentThread().getName());

		LoadResult result = null;
		if (info.isLocal) {
			result = new LoadResult(info);
		}
		else {
			// ネットワークに接続し、必要な情報を取得
			try {
				ApiClient client = new ApiClient(getContext());
				Map<String, String> data = client.fetchBookInfo(info.bookId, null);
				info.bookInfo = (data != null) ? data.get("info") : "";
				// The page count is read only for IDs starting "JPN-PHB-" and must be a decimal
				// string; for example "240" sets totalPage to 240.
				if (info.bookId.startsWith("JPN-PHB-") && data != null && data.get("pages") != null) {
					info.totalPage = Integer.parseInt(data.get("pages"));
				}
			} catch (CodedException e) {
				return new LoadResult(null, e);
			}
			result = new LoadResult(info);
		}
		return result;
	}

	@Override
	public Object loadInBackground() {
		return loadData();
	}
}
