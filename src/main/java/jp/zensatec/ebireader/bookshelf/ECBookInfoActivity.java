/*
 * Activity that embeds an ECBookInfoFragment for the ID in the "intent.arg.BOOK_ID" extra. The
 * fragment receives the ID as "bookID", with finishAtClose set to true. Without an intent or that
 * extra, the activity finishes at once.
 */
package jp.zensatec.ebireader.bookshelf;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.ActivityBase;

public class ECBookInfoActivity extends ActivityBase {
	private Fragment bookFragment;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ecbook_main);
		
		// 書籍IDが渡された場合のみフラグメントを埋め込む
		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("intent.arg.BOOK_ID")) {
			bookFragment = new ECBookInfoFragment();
			Bundle args = new Bundle();
			args.putString("bookID", intent.getStringExtra("intent.arg.BOOK_ID"));
			args.putBoolean("finishAtClose", true);
			bookFragment.setArguments(args);
			FragmentManager manager = getFragmentManager();
			FragmentTransaction trans = manager.beginTransaction();
			// replace puts the fragment in the R.id.embedded container of the ecbook_main layout,
			// removing any fragment already there.
			trans.replace(R.id.embedded, bookFragment, null);
			trans.commit();
		}
		else {
			finish();
		}
	}
}
