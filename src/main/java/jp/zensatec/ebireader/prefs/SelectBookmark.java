/*
 * Grid screen for choosing the bookmark image. onCreate decodes one bitmap per entry of
 * bookmarkResources for BookmarkAdapter, which receives this activity, and then selects the saved
 * choice. A tap stores the tapped resource id under bookmark_rsrc and closes the screen.
 */
package jp.zensatec.ebireader.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.ActivityBase;
import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.dialog.ActionBarHelper;

/**
 * ブックマークを選択するActivity
 */
public class SelectBookmark extends ActivityBase implements AdapterView.OnItemClickListener {

	/*
	 * ブックマークリソースのリスト
	 */
	static final int[] bookmarkResources = { R.drawable.bookmark_01,
		R.drawable.bookmark_02, R.drawable.bookmark_03,
		R.drawable.bookmark_04, R.drawable.bookmark_05,
		R.drawable.bookmark_06, R.drawable.bookmark_07,
		R.drawable.bookmark_08, R.drawable.bookmark_09,
		R.drawable.bookmark_10, R.drawable.bookmark_11,
		R.drawable.bookmark_ebi_01 };

	/**
	 * 表示のための画像
	 */
	Bitmap[] bitmaps;
	
	/**
	 * 設定値から現在選択中のブックマークを取り出す
	 * @param context コンテキスト
	 * @return ブックマーク画像のリソースID
	 */
	private int getSavedBookmark(Context context) {
		// The stored value is accepted only if it is still in the list, because resource ids can
		// change between builds; anything else, including an unset value, gives bookmark_11.
		int resID = AppPreferences.getAppPreferences(context)
				.getInt("bookmark_rsrc", R.drawable.bookmark_11);
		for (int i = 0; i < SelectBookmark.bookmarkResources.length; ++i) {
			if (SelectBookmark.bookmarkResources[i] == resID) {
				return resID;
			}
		}
		return R.drawable.bookmark_11;
	}

	/**
	 * 現在選択中の画像
	 */
	int selectedResource;

	/**
	 * このActivityが作られる
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// All 12 images are decoded up front and held for the life of the activity.
		this.bitmaps = new Bitmap[SelectBookmark.bookmarkResources.length];
		for (int i = 0; i < SelectBookmark.bookmarkResources.length; ++i) {
			this.bitmaps[i] = BitmapFactory
					.decodeResource(getResources(),
							SelectBookmark.bookmarkResources[i], null);
		}

		setContentView(R.layout.prefs_select_bookmark);
		GridView grid = (GridView) findViewById(R.id.image_grid);
		grid.setAdapter(new BookmarkAdapter(this, this));
		grid.setOnItemClickListener(this);

		this.selectedResource = getSavedBookmark(this);
		for (int i = 0; i < SelectBookmark.bookmarkResources.length; ++i) {
			if (SelectBookmark.bookmarkResources[i] == this.selectedResource) {
				if(AppConfig.debugLog) Log.d(tag, "selected=" + i);
				// Scrolls the grid to the saved bookmark's position.
				grid.setSelection(i);
			}
		}
		ActionBarHelper ah = new ActionBarHelper();
		ah.setTitle(this, R.string.select_bookmark);
	}

	/**
	 * ブックマークをクリックされたときの処理
	 */
	@Override
	public void onItemClick(AdapterView parent, View v, int pos, long id) {
		// The adapter's getItem must return the Integer resource id; any other type makes the cast
		// throw.
		Integer selected = (Integer) parent.getAdapter().getItem(pos);
		if (AppConfig.debugLog) Log.d(tag, "selected bookmark resID: " + selected.intValue());

		SharedPreferences.Editor editor = AppPreferences.getAppPreferences(this).edit();
		editor.putInt("bookmark_rsrc", selected.intValue());
		// commit writes before finish, so the screen that resumes next reads the new choice.
		editor.commit();
		this.finish();
	}
}
