/*
 * Shows the info of one book as a list. onResume restarts loader 1 with the fragment's arguments,
 * onCreateLoader builds a BookInfoLoader for the "bookID" argument, and onLoadFinished hands the
 * result to showBookInfo, which fills a BookInfoAdapter or shows the empty view. onCreateView
 * inflates a custom layout and gives its views the framework's internal ids, so ListFragment
 * treats them as its own. The back button and the close id both lead to closeFragment.
 */
package jp.zensatec.ebireader.bookshelf;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import id.brivavel.ebireader.R;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.bookinfo.BookInfoLoader;
import jp.zensatec.ebireader.bookinfo.BookInfoResult;
import jp.zensatec.ebireader.dialog.ActionBarHelper;
import jp.zensatec.ebireader.dialog.ShopSelectDialog;

public class ECBookInfoFragment extends ListFragment implements LoaderManager.LoaderCallbacks,View.OnClickListener {
	String bookId;
	private View emptyView;
	ShopSelectDialog infoHolder;
	
	//close fragment from button
	final void closeFragment() {
		Bundle bundle = getArguments();
		// With finishAtClose, the host activity is finished as well as this fragment being
		// removed.
		if (bundle != null && bundle.getBoolean("finishAtClose")) {
			getActivity().finish();
		}
		
		try {
			// Exceptions, such as the IllegalStateException a commit throws after the activity has
			// saved its state, are only logged.
			getFragmentManager().beginTransaction().remove(this).commit();
		} catch (Exception e) {
			if (AppConfig.debugLog) e.printStackTrace();
		}
	}
	
	public void showBookInfo(Loader loader, BookInfoResult result) {
		if (AppConfig.debugLog) {
			Log.d("ECBookInfo", "onLoadFinished");
		}
		// emptyView is set in onCreateView, so this must only run once the view exists.
		if (result == null || result.books == null) {
			setListAdapter(null);
			
			emptyView.setVisibility(View.VISIBLE);
			return;
		}
		
		emptyView.setVisibility(View.GONE);
		
		BookInfoAdapter mAdapter = new BookInfoAdapter(this, getActivity(),
				R.layout.ecbookinfo_item, result.books);
	    
		setListAdapter(mAdapter);
	}
	
	public ECBookInfoFragment() {
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (AppConfig.debugLog) {
			Log.d("ECBookInfo", "==> onActivityCreated");
		}
	}
	
	@Override
	public void onClick(View v) {
		if (AppConfig.verboseLog) {
			Log.d("ECBookInfo", "onClick");
		}
		switch (v.getId()) {
		case R.id.close:
			closeFragment();
			break;
		default:
			break;
		}
	}
	
	@Override
	public Loader onCreateLoader(int id, Bundle params) {
		if (AppConfig.debugLog) {
			Log.i("ECBookInfo", "onCreateLoader: id=" + id);
		}
		
		// The arguments must carry "bookID"; forceLoad starts the query at once instead of waiting
		// for the loader to be started.
		Loader loader = new BookInfoLoader(getActivity(), params.getString("bookID"));
		loader.forceLoad();
		
		return loader;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		if (AppConfig.debugLog) {
			Log.d("ECBookInfo", "==> onCreateView: tag=" + getTag());
		}
		
		View root = inflater.inflate(R.layout.ecbookinfo_list, parent, false);
		
		emptyView = root.findViewById(android.R.id.empty);
		// ListFragment finds its empty, progress and list container views by these framework ids;
		// getIdentifier returns 0 when an id does not exist, and the layout then keeps its public
		// ids.
		int id = Resources.getSystem().getIdentifier("internalEmpty", "id", "android");
		if (id != 0) {
			if (AppConfig.verboseLog) {
				Log.d("ECBookInfo", "internalEmpty: " + id);
			}
			emptyView = root.findViewById(android.R.id.empty);
			if (emptyView != null) emptyView.setId(id);
		}
		
		id = Resources.getSystem().getIdentifier("progressContainer", "id", "android");
		if (id != 0) {
			if (AppConfig.verboseLog) {
				Log.d("ECBookInfo", "progressContainer: " + id);
			}
			View progress = root.findViewById(android.R.id.progress);
			if (progress != null) progress.setId(id);
		}
		
		id = Resources.getSystem().getIdentifier("listContainer", "id", "android");
		ListView list = (ListView)root.findViewById(android.R.id.list);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setItemsCanFocus(false);
		if (id != 0) {
			if (AppConfig.verboseLog) {
				Log.d("ECBookInfo", "listContainer: "+id);
			}
			// The list's parent view is the container that receives the listContainer id.
			View list2 = (View)list.getParent();
			if (list2 != null) list2.setId(id);
		}
		
		ActionBarHelper abHelper = new ActionBarHelper();
		abHelper.hideActionBar(getActivity(), getActivity().getActionBar());
		
		//push the view below the status bar when opened from the reader's end
		Bundle bundle = getArguments();
		if (bundle != null) {
			bundle.getBoolean("readNormal");
		}
		boolean when4_4 = false;
		if (bundle != null) {
			// The top margin becomes the status bar height only when fromReaderEnd is set, so the
			// content starts below the bar.
			when4_4 = bundle.getBoolean("fromReaderEnd");
		}
		if (when4_4) {
			// Layout params exist here only because inflate was given the parent; with a null
			// parent this would get null.
			android.view.ViewGroup.MarginLayoutParams margin = (android.view.ViewGroup.MarginLayoutParams)root.getLayoutParams();
			margin.setMargins(margin.leftMargin, abHelper.getStatusBarHeight(getActivity()), margin.rightMargin, margin.bottomMargin);
			root.setLayoutParams(margin);
		}
		
		Button close = (Button)root.findViewById(R.id.actionbarBack);
		close.setText(R.string.close);
		close.setOnClickListener(new CloseClickListener(this));
		
		return root;
	}
	
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		showBookInfo(loader, (BookInfoResult) data);
	}
	
	@Override
	public void onLoaderReset(Loader loader) {
		// Dropping the adapter keeps the list from showing data from a reset loader.
		setListAdapter(null);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (AppConfig.debugLog) {
			Log.d("ECBookInfo", "==> onResume");
		}
		
		// bookId is cleared on every resume and set again only when readNormal is true.
		bookId = null;
		Bundle bundle = getArguments();
		if (bundle != null && bundle.getBoolean("readNormal")) {
			bookId = bundle.getString("bookID");
		}
		
		if (isAdded()) {
			try {
				// Restarting discards the previous loader, so the info is queried afresh on every
				// resume; failures are only logged.
				getLoaderManager().restartLoader(1, getArguments(), this);
			} catch (Exception e) {
				if (AppConfig.debugLog) e.printStackTrace();
			}
		}
	}
}
