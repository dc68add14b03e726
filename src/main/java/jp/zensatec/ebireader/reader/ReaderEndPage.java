/*
 * Shows an overlay page at the end of a book with actions: finish, start over, open the next book,
 * view the series, upload, visit or pick a shop, share, and toggle the read mark. onCreateView
 * inflates the layout, wires the panes to onClick and hides the next-book and series panes;
 * onActivityCreated hides panes by book id; onResume restarts a loader whose result reveals those
 * two panes. The reader field is refreshed in onActivityCreated and onResume and cleared in
 * onStop, and shopDialog and nextBook are read by the helper listener classes after a dialog
 * button is pressed.
 */
package jp.zensatec.ebireader.reader;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.LogPrinter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import id.brivavel.ebireader.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.DefaultFlags;
import jp.zensatec.ebireader.bookinfo.BookInfoLoader;
import jp.zensatec.ebireader.bookinfo.BookInfoResult;
import jp.zensatec.ebireader.bookinfo.TitleBook;
import jp.zensatec.ebireader.bookshelf.BookshelfActivity;
import jp.zensatec.ebireader.bookshelf.ECBookInfoFragment;
import jp.zensatec.ebireader.dialog.ActionBarHelper;
import jp.zensatec.ebireader.dialog.AlertDialogs;
import jp.zensatec.ebireader.dialog.OnOffSelector;
import jp.zensatec.ebireader.dialog.ShopSelectDialog;
import jp.zensatec.ebireader.dialog.ToggleListener;
import jp.zensatec.ebireader.net.ShopLauncher;
import jp.zensatec.ebireader.net.Support;
import jp.zensatec.ebireader.prefs.AppPreferences;

/**
 * リーダー終端ページ。画面をオーバーレイしたり各種操作を行える。
 */
public class ReaderEndPage extends android.app.Fragment implements
	android.app.LoaderManager.LoaderCallbacks,
	View.OnClickListener, ToggleListener {

	/** リーダー。 */
	ReaderActivity reader;
	/** 次の作品情報。null の場合表示しない。 */
	TitleBook nextBook = null;
	/** 店舗選択ダイアログ。 */
	ShopSelectDialog shopDialog;
	/**
	 * Set in onCreateView; its toggles come back through onToggled, and its starting state is set
	 * in onActivityCreated.
	 */
	private OnOffSelector readmarkSwitch;
	/**
	 * Hidden in onActivityCreated for book ids starting with JPN-PHB-.
	 */
	View readmarkPane;

	/**
	 * Visibility is decided in onActivityCreated from the book id and in showBookInfo from loader
	 * results; nextBookPane and seriesTitlePane start hidden.
	 */
	private View uploadBookPane, nextBookPane, seriesTitlePane, visitShopButton, shareButton;


	/**
	 * 共有。
	 */
	final void share() {
		// Used both to find share targets and as the template each per-target intent is cloned
		// from.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		PackageManager pm = getActivity().getPackageManager();
		List<ResolveInfo> matchingActivities = pm.queryIntentActivities(intent, 0);
		// With no app able to take plain text nothing happens; otherwise at least one target is
		// added below, so remove(0) has an element to take.
		if(!matchingActivities.isEmpty()){
			// Shop values saved by the shop listeners; 30101 and the company string are the
			// defaults when none are saved.
			String dealerid = AppPreferences.getAppPreferences(getActivity()).getString("dealerid_select", "30101");
			String shopName = AppPreferences.getAppPreferences(getActivity()).getString("shop_select", getActivity().getString(R.string.company));
			// Example: for book Foo with id B, dealer D and featureAEnabled, the text is "Foo
			// <shopUrl>?bookid=B&dealerid=D"; only when the dealer is 30101 is " #shopName"
			// appended.
			StringBuffer url = new StringBuffer();
			url.append(reader.getBookName());
			url.append(" ");
			url.append(AppConfig.getShopUrl());
			url.append("?bookid=");
			url.append(reader.getBookId());
			if(DefaultFlags.featureAEnabled){
				url.append("&dealerid=" + dealerid);
			}
			if("30101".equals(dealerid)){
				url.append(" ");
				url.append("#" + shopName);
			}
			String message = url.toString();
			// Same URL without the book name or shop tag; it goes only to the com.facebook.katana
			// package.
			StringBuffer url_facebook = new StringBuffer();
			url_facebook.append(AppConfig.getShopUrl());
			url_facebook.append("?bookid=");
			url_facebook.append(reader.getBookId());
			if(DefaultFlags.featureAEnabled){
				url_facebook.append("&dealerid=" + dealerid);
			}
			String messageFacebook = url_facebook.toString();
			List<Intent> targetedShareIntents = new ArrayList<Intent>();
			Set<String> included = new HashSet<String>();
			// Each resolved activity gets its own clone with the text chosen by package; only the
			// first activity of each package is kept, so one app is listed once.
			for(ResolveInfo info : matchingActivities){
				if(AppConfig.verboseLog) info.dump(new LogPrinter(Log.DEBUG,"LOG"), "--");
				Intent targetedShareIntent = (Intent)intent.clone();
				if(info.activityInfo.packageName.toLowerCase(Locale.US).equals("com.facebook.katana"))
					targetedShareIntent.putExtra(Intent.EXTRA_TEXT, messageFacebook);
				else
					targetedShareIntent.putExtra(Intent.EXTRA_TEXT, message);

				if(AppConfig.verboseLog) Log.d("ReaderEndPage","pkg=" + info.activityInfo.packageName);
				if(!included.contains(info.activityInfo.packageName)){
					targetedShareIntent.setPackage(info.activityInfo.packageName);
					targetedShareIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
					targetedShareIntents.add(targetedShareIntent);
					included.add(info.activityInfo.packageName);
				}
			}
			// The first targeted intent becomes the chooser's main intent and the rest are added
			// as initial intents, so the chooser offers exactly these explicit targets.
			Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), null);
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
			startActivity(chooserIntent);
		}
	}


	/**
	 * Uses the ListView selector as background, keeping the padding.
	 * @param v
	 */
	private void applyListSelector(View v) {
		// Setting a background can replace the view's padding with the drawable's, so the four
		// values are saved first and restored after.
		int pb = v.getPaddingBottom();
		int pt = v.getPaddingTop();
		int pr = v.getPaddingRight();
		int pl = v.getPaddingLeft();
		// A temporary ListView supplies the platform list selector drawable, giving the pane the
		// same pressed look as list rows.
		ListView tmp = new ListView(getActivity());
		v.setBackgroundDrawable(tmp.getSelector());
		v.setPadding(pl, pt, pr, pb);
	}

	/**
	 * 本文を開く。
	 * @param bookIdToLaunch String 本文のbookID
	 */
	private void openBook(String bookIdToLaunch) {
		if (AppConfig.debugLog) Log.d("ReaderEndPage", "readBook request: " + bookIdToLaunch);
		// A null intent means the book can't be launched now and shows an error; an intent
		// carrying intent.arg.WARN_FORMAT only shows that warning text and opens nothing.
		Intent intent = Support.getReaderIntent(getActivity(), bookIdToLaunch);

		if(intent != null){
			if(intent.getStringExtra("intent.arg.WARN_FORMAT") != null){
				AlertDialogs.showAlertWithTitleCallback(getActivity(),
						R.drawable.ic_alert_warning,
						intent.getStringExtra("intent.arg.WARN_FORMAT"),
						R.string.cannot_read_unsupported_format, null);
			}else{
				startActivity(intent);
				// Reading ends only after a successful start, so a warning or error leaves the
				// user on this page.
				reader.finishReading();
			}
		}else{
			AlertDialogs.showErrorDialog(getActivity(), R.string.unable_to_launch_now, null);
		}
	}

	/** ページを閉じる。 */
	final void close() {
		// Failures, such as committing after the activity saved its state, are logged only when
		// debugLog is set.
		try {
			getFragmentManager().beginTransaction().remove(this).commit();
		} catch (Exception e) {
			if(AppConfig.debugLog) e.printStackTrace();
		}
	}

	/**
	 * Opens the next book.
	 */
	private void openNextBook() {
		AlertDialog d = null;
		if (nextBook != null) {
			if (AppConfig.debugLog) Log.d("ReaderEndPage", "openNextBook");
			// Cases are checked in order: downloaded copy, deleted book, purchased but not
			// downloaded, downloaded sample, then the shop; the first match wins.
			if (nextBook.localId > 0) { // あるのでそのまま開く
				openBook(nextBook.bookId);
			} else { // ダウンロードしていない場合
				if (nextBook.bookDeleted) { // 削除済み
					String fmt = getActivity().getString(R.string.books_deleted_message);
					final String m = String.format(fmt, nextBook.title);
					d = AlertDialogs.showInfoTextDialog(getActivity(), m, null);
				} else if (nextBook.bookPurchased) { // 購入済み
					d = AlertDialogs.showConfirmDialog(reader, R.drawable.ic_action_info, R.string.download, R.string.download_next_book, new DownloadConfirmListener(this));
				} else if (nextBook.sampleLocalId > 0) { // 試し読み版を開く
					openBook(nextBook.sampleId);
				} else { // ストア
					// Kept in the field so ShopSaveAndShowDialogListener can read the choice;
					// without a default shop the user picks one, which is saved before
					// showShopDialog runs.
					shopDialog = new ShopSelectDialog(getActivity());
					if(!shopDialog.isDefaultShop()){
						shopDialog.show(new ShopSaveAndShowDialogListener(this), 1);
					}else{
						showShopDialog();
					}
				}
			}
			if (d != null) {
				ReaderActivity activity = (ReaderActivity) getActivity();
			}
		}
	}

	/**
	 * 店舗ページを開くか確認するダイアログを表示する。
	 */
	final void showShopDialog(){
		AlertDialog.Builder b = new AlertDialog.Builder(reader);
		String fmt = getActivity().getString(R.string.endpage_shop_msg);
		String msg = String.format(fmt,
				AppPreferences.getAppPreferences(getActivity()).getString("shop_select",getActivity().getString(R.string.company)));
		// Dealer id for the shop URL, falling back to 30101 when none is saved, just as the shop
		// name in the message falls back to the company string.
		String url_param = AppPreferences.getAppPreferences(getActivity()).getString("dealerid_select", "30101");
		b.setTitle(R.string.shop_title)
		 .setIcon(R.drawable.ic_action_info)
		 .setMessage(msg);
		// Only the neutral button opens the shop; cancel just dismisses.
		b.setNeutralButton(R.string.open_shop_page, new OpenShopPageListener(this,url_param));
		b.setNegativeButton(R.string.cancel, null);
		b.show();
	}

	private void openSeriesTitle(){
		try {
			// Replaces the content of R.id.entire_page2 with the book info fragment for the
			// current book; readNormal is false when the id contains -9-.
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			Fragment f = new ECBookInfoFragment();
			Bundle param = new Bundle();
			String bookID = reader.getBookId();
			param.putString("bookID", bookID);
			param.putBoolean("readNormal", !bookID.contains("-9-"));
			// Indicate that this ECBookInfoFragment is called from Book end page in Reader.
			param.putBoolean("fromReaderEnd", true);
			f.setArguments(param);
			ft.replace(R.id.entire_page2, f).commit();
		} catch (Exception e) {
			if(AppConfig.debugLog) e.printStackTrace();
		}
	}

	/**
	 * Gets the loader result: a next book with a title fills and shows the next-book pane, and a
	 * non-empty books list shows the series pane; a null result changes nothing.
	 */
	public void showBookInfo(Loader arg0, BookInfoResult r) {
		if (r != null) {
			// 次の作品
			if (r.nextBook != null) {
				nextBook = r.nextBook;
				if(nextBook != null && nextBook.title != null){
					TextView tv = (TextView)nextBookPane.findViewById(R.id.next_book_title);
					tv.setText(nextBook.title);
					nextBookPane.setVisibility(View.VISIBLE);
				}
			}
			if (r.books != null && r.books.size() > 0) {
				seriesTitlePane.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Called when the read mark switch is toggled.
	 */
	@Override
	public void onToggled(int othersText, int on_text) {
		// on_text equal to R.id.on_text sets the read mark and any other value clears it; nothing
		// happens once onStop has cleared reader.
		if(reader != null){
			if (on_text==R.id.on_text){
				reader.setReadMark(true);
			}else{
				reader.setReadMark(false);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// reader is fetched again here because onStop clears it. The host must be a
		// ReaderActivity, since getBookId is called right after.
		if(getActivity()!=null){
			if (getActivity() instanceof ReaderActivity) {
				reader = (ReaderActivity)getActivity();
			}
			// Ids containing -9- hide the upload pane; ids starting with JPN-PHB- also hide share,
			// shop and read mark, and since that check runs second it overrides the first.
			String id = reader.getBookId();
			if(id!=null){
				if(id.contains("-9-")){
					uploadBookPane.setVisibility(View.GONE);
				}
				else{
					uploadBookPane.setVisibility(View.VISIBLE);
				}
				if(id.startsWith("JPN-PHB-")){
					if(AppConfig.debugLog) Log.d("ReaderEndPage","HONTSUKU disable share button");
					uploadBookPane.setVisibility(View.GONE);
					shareButton.setVisibility(View.GONE);
					visitShopButton.setVisibility(View.GONE);
					readmarkPane.setVisibility(View.GONE);
				}
				// Share stays visible only while the saved dealer id is 30101, the default.
				if(!"30101".equals(AppPreferences.getAppPreferences(getActivity()).getString("dealerid_select", "30101")))
					shareButton.setVisibility(View.GONE);
				// The switch shows on when getReadDate returns anything non-null.
				readmarkSwitch.setOn(reader.getReadDate() != null);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if(AppConfig.verboseReader){
			Log.d("ReaderEndPage","onClick");
		}
		// Clicks arriving after onStop, when reader is null, are ignored.
		if(reader != null){
			Intent i;
			switch (v.getId()) {
				case R.id.next_book_pane:
					openNextBook();
					break;
				case R.id.series_title_pane:
					openSeriesTitle();
					break;
				case R.id.end_read:
					if (reader != null) {
						reader.finishReading();
					}
					break;
				case R.id.start_over:
					if (reader != null) {
						// Jumps back to page 0 and goes full screen, then removes this page.
						reader.gotoPageWithMode(0, false);
						reader.setFullScreen(true);
					}
					close();
					break;
				case R.id.upload_book_pane:
					if(AppConfig.debugLog) Log.d("ReaderEndPage", "onClick: upload");
					try{
						i = new Intent(getActivity(), BookshelfActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// The bookshelf receives the current book id under intent.arg.UPLOAD;
						// CLEAR_TOP reuses a bookshelf already in the task.
						i.putExtra("intent.arg.UPLOAD", reader.getBookId());
						startActivity(i);
					}catch(Exception e){
						if(AppConfig.debugLog) e.printStackTrace();
					}
					// Runs even when starting the bookshelf threw, so reading ends either way.
					if(reader!=null) reader.finishReading();
					break;
				case R.id.visit_shop:
					if(AppConfig.debugLog) Log.d("ReaderEndPage","onClick: shop");
					shopDialog = new ShopSelectDialog(getActivity());
					// Without a default shop the user picks one first and ShopSaveAndRetryListener
					// saves it and launches the shop; otherwise the shop opens at once with the
					// book's language.
					if(!shopDialog.isDefaultShop()){
						shopDialog.show(new ShopSaveAndRetryListener(this), 1);
					}else{
						try{
							String language = null;
							if(reader != null) language = reader.getBookLanguage();
							if(ShopLauncher.showShopDialog(getActivity(), null, language) != null
									&& getActivity() instanceof ReaderActivity){
								ReaderActivity activity = (ReaderActivity)getActivity();
							}
						}catch(Exception e){
							if(AppConfig.debugLog) e.printStackTrace();
						}
					}
					break;
				case R.id.share:
					shopDialog = new ShopSelectDialog(getActivity());
					// Same pattern for sharing: pick and save a shop first unless a default is
					// set, then share.
					if(!shopDialog.isDefaultShop()){
						shopDialog.show(new ShopSaveAndShareListener(this), 2);
					}else{
						share();
					}
					break;
				case R.id.close:
					close();
					break;
			}
		}
	}

	@Override
	public android.content.Loader onCreateLoader(int arg0, Bundle arg1) {
		if (AppConfig.debugLog) Log.d("ReaderEndPage", "onCreateLoader");
		// Loads info for the current book; forceLoad starts it at once and onLoadFinished passes
		// the result to showBookInfo.
		Loader l = new BookInfoLoader(reader, reader.getBookId());
		l.forceLoad();
		return l;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.reader_end_page, container, false);

		View swReadmarkView = root.findViewById(R.id.readmark_switch);
		// The selector reports toggles back to this page through onToggled.
		readmarkSwitch = new OnOffSelector(swReadmarkView, this);
		readmarkPane = root.findViewById(R.id.readmark_pane);

		View v = root.findViewById(R.id.end_read);
		applyListSelector(v);
		v.setOnClickListener(this);

		v = root.findViewById(R.id.start_over);
		applyListSelector(v);
		v.setOnClickListener(this);

		nextBookPane = root.findViewById(R.id.next_book_pane);
		applyListSelector(nextBookPane);
		nextBookPane.setOnClickListener(this);
		// Hidden until showBookInfo finds a next book; the series pane below likewise waits for a
		// non-empty books list.
		nextBookPane.setVisibility(View.GONE);

		uploadBookPane = root.findViewById(R.id.upload_book_pane);
		applyListSelector(uploadBookPane);
		uploadBookPane.setOnClickListener(this);

		seriesTitlePane = root.findViewById(R.id.series_title_pane);
		applyListSelector(seriesTitlePane);
		seriesTitlePane.setOnClickListener(this);
		seriesTitlePane.setVisibility(View.GONE);

		visitShopButton = root.findViewById(R.id.visit_shop);
		applyListSelector(visitShopButton);
		visitShopButton.setOnClickListener(this);
		shareButton = root.findViewById(R.id.share);
		shareButton.setOnClickListener(this);

		// The root's params come from container because inflate was given it; the top margin is
		// set to the status bar height so the page starts below the bar.
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)root.getLayoutParams();
		ActionBarHelper helper = new ActionBarHelper();
		params.setMargins(params.leftMargin, helper.getStatusBarHeight(getActivity()), params.rightMargin, params.bottomMargin);
		root.setLayoutParams(params);

		Button closeButton = (Button)root.findViewById(R.id.actionbarBack);
		closeButton.setText(R.string.close);
		closeButton.setOnClickListener(new CloseClickListener(this));

		return root;
	}

	@Override
	public void onLoadFinished(android.content.Loader arg0, Object arg1) {
		// The loader is a BookInfoLoader, so the result is cast to BookInfoResult.
		BookInfoResult r = (BookInfoResult)arg1;
		showBookInfo(arg0, r);
	}

	@Override
	public void onLoaderReset(android.content.Loader arg0) {
	}


	@Override
	public void onResume() {
		super.onResume();
		if(getActivity()!=null){
			if (getActivity() instanceof ReaderActivity) {
				reader = (ReaderActivity)getActivity();
			}
			String id = reader.getBookId();
			if(id!=null){
				// Skip loading book info for HONTSUKU books.
				if(!id.startsWith("JPN-PHB-") && this.isAdded()) {
					try {
						// Loader id 1 is restarted on each resume, discarding any earlier result,
						// so the panes follow the current book info.
						getLoaderManager().restartLoader(1, null, this);
					}catch(Exception e){
						if(AppConfig.debugLog) e.printStackTrace();
					}
				}
			}
		}
	}


	@Override
	public void onStop() {
		// Clearing reader makes onClick, onToggled and the listeners skip work while stopped;
		// onActivityCreated and onResume set it again.
		super.onStop();
		// 終了処理
		reader = null;
	}
}
