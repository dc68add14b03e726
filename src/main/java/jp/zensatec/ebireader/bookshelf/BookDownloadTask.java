/*
 * Downloads one book in the background and then opens the bookshelf on it: onPreExecute shows a
 * progress indicator, doInBackground fetches the file path through ApiClient into bookPath, and
 * onPostExecute either shows the default error or starts BookshelfActivity with that path as its
 * data.
 */
package jp.zensatec.ebireader.bookshelf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.BaseAsyncTask;
import jp.zensatec.ebireader.download.ApiClient;
import jp.zensatec.ebireader.download.CodedException;

public class BookDownloadTask extends BaseAsyncTask {
	private String bookPath;
	
	public BookDownloadTask(Context c) {
		this.context = c;
	}
	
	//runs the request in the background
	protected Integer downloadBook(String... id) {
		int ret = 0;
		try {
			ApiClient api = new ApiClient(context);
			// Only the first id is used; any further ids are ignored.
			bookPath = api.downloadEbdl(id[0]);
			if (AppConfig.debugLog) {
				Log.d(TAG, "ebdl: "+bookPath);
			}
		} catch (CodedException e) {
			if (AppConfig.debugLog) e.printStackTrace();
			// A failed download leaves bookPath unset, and the nonzero code makes showResult show
			// an error instead of starting the activity.
			ret = handleErrorCode(e.code, e.value);
		}
		
		return ret;
	}
	
	//display result
	protected void showResult(Integer result) {
		super.onPostExecute(result);
		if (result != 0) {
			showDefaultError();
		} else {
			Intent start = new Intent(context, BookshelfActivity.class);
			start.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			start.setData(Uri.parse(bookPath));
			context.startActivity(start);
		}
	}
	
	@Override
	protected Object doInBackground(Object... p) {
		return downloadBook(((String[])p));
	}

	@Override
	protected void onPostExecute(Object result) {
		showResult((Integer)result);
	}

	@Override
	protected void onPreExecute() {
		super.showProgress(context, R.string.in_connection, true);
	}
}
