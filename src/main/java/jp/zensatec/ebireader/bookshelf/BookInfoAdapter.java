/*
 * Lists TitleBook entries in ECBookInfoFragment and turns each row's buttons into actions: reading
 * a local copy, handing a purchased book to the bookshelf for download, reading or downloading a
 * sample, or buying through a shop. getView decides which buttons a row shows and stores the row
 * position in the tag of each button it shows. onClick reads that tag back to find the item.
 * Reading goes through readBook, which starts the reader and closes the current activity. Buying
 * goes through ShopSelectDialog, or straight to openShop, whose confirm dialog hands the product
 * path and book id to ShopCartListener.
 */
package jp.zensatec.ebireader.bookshelf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import id.brivavel.ebireader.R;

import java.util.List;

import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.bookinfo.TitleBook;
import jp.zensatec.ebireader.dialog.AlertDialogs;
import jp.zensatec.ebireader.dialog.ShopSelectDialog;
import jp.zensatec.ebireader.net.Support;
import jp.zensatec.ebireader.prefs.AppPreferences;
import jp.zensatec.ebireader.reader.ReaderActivity;

class BookInfoAdapter extends ArrayAdapter<TitleBook> implements View.OnClickListener {

	/**
	 * Host fragment: supplies the activity, the bookId of the book now open, and the infoHolder
	 * field that keeps the shop dialog for ShopSelectListener.
	 */
	final ECBookInfoFragment fragment;
	/**
	 * Built once from the constructor's context and reused for every newly inflated row.
	 */
	LayoutInflater inflater;

	public BookInfoAdapter(ECBookInfoFragment fragment, Context context, int resource, List<TitleBook> objects) {
		super(context, resource, objects);
		this.fragment = fragment;
		inflater = LayoutInflater.from(context);
	}

	private void readBook(String bookId) {
		if (AppConfig.debugLog) {
			Log.d("ECBookInfo", "readBook request: " + bookId);
		}
		// A null intent from Support.getReaderIntent is reported as "unable to launch now".
		Intent intent = Support.getReaderIntent(fragment.getActivity(), bookId);
		if (intent != null) {
			// A WARN_FORMAT extra means the book's format can't be read: its text becomes the
			// alert title and the reader is not started.
			if (intent.getStringExtra("intent.arg.WARN_FORMAT") != null) {
				AlertDialogs.showAlertWithTitleCallback(fragment.getActivity(), R.drawable.ic_alert_warning, intent.getStringExtra("intent.arg.WARN_FORMAT"), R.string.cannot_read_unsupported_format, null);
			} else {
				fragment.startActivity(intent);
				// A reader activity is closed through finishReading; any other host activity is
				// closed with a plain finish.
				if (fragment.getActivity() instanceof ReaderActivity) {
					((ReaderActivity) fragment.getActivity()).finishReading();
				} else {
					fragment.getActivity().finish();
				}
			}
		} else {
			AlertDialogs.showErrorDialog(fragment.getActivity(), R.string.unable_to_launch_now, null);
		}
	}

	final void openShop(String productPath, String id) {
		// A missing product path, or the literal text "null", makes the buy request do nothing,
		// with no dialog.
		if ((productPath == null) || productPath.equalsIgnoreCase("null")) {
			return;
		}
		String base = fragment.getActivity().getString(R.string.open_shop_message);
		SharedPreferences pref = AppPreferences.getAppPreferences(getContext());
		// The saved shop name, or the company string when none is saved, fills the placeholder in
		// the open_shop_message format.
		String stype = pref.getString("shop_select", getContext().getString(R.string.company));
		String msg = String.format(base, stype);

		AlertDialog.Builder adb = new AlertDialog.Builder(fragment.getActivity());
		adb.setTitle(R.string.shop_title).setIcon(R.drawable.ic_action_info).setMessage(msg);
		adb.setPositiveButton(R.string.open_shop_cart, new ShopCartListener(this, productPath, id));
		adb.setNegativeButton(R.string.cancel, null);
		adb.show();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		BookInfoViewHolder holder = null;
		// Only a recycled view tagged with a BookInfoViewHolder is reused; any other view is
		// dropped and a fresh row is inflated.
		if ((convertView != null) && ((convertView.getTag()) instanceof BookInfoViewHolder)) {
			v = convertView;
			holder = (BookInfoViewHolder) v.getTag();
		} else {
			v = inflater.inflate(R.layout.ecbookinfo_item, null);
			holder = new BookInfoViewHolder(this);
			holder.titleView = (TextView) v.findViewById(R.id.title);
			holder.downloadButton = (Button) v.findViewById(R.id.download);
			// The adapter listens to all four buttons itself, and onClick tells them apart by view
			// id.
			holder.downloadButton.setOnClickListener(this);
			holder.storeView = v.findViewById(R.id.store);
			holder.sampleButton = (Button) v.findViewById(R.id.sample);
			holder.sampleButton.setOnClickListener(this);
			holder.buyButton = (Button) v.findViewById(R.id.buy);
			holder.buyButton.setOnClickListener(this);
			holder.readButton = (Button) v.findViewById(R.id.read);
			holder.readButton.setOnClickListener(this);
			v.setTag(holder);
		}
		TitleBook item = getItem(position);
		holder.titleView.setText(item.title);

		// The row for the book already open in the fragment has its title greyed out and its
		// download, store and read views hidden.
		if ((fragment.bookId != null) && fragment.bookId.equals(item.bookId)) {
			holder.titleView.setEnabled(false);
			holder.downloadButton.setVisibility(View.GONE);
			holder.storeView.setVisibility(View.GONE);
			holder.readButton.setVisibility(View.GONE);
		} else {
			holder.titleView.setEnabled(true);
			// A non-zero localId means a copy is on the device, so only Read is offered.
			if (item.localId != 0) {
				holder.downloadButton.setVisibility(View.GONE);
				holder.storeView.setVisibility(View.GONE);
				holder.readButton.setVisibility(View.VISIBLE);
				// Each branch that shows a button sets its tag to the current position, because
				// recycled rows carry stale tags and onClick casts the tag to Integer.
				holder.readButton.setTag(Integer.valueOf(position));
			} else {
				// Purchased but not on the device: only Download is offered.
				if (item.bookPurchased) {
					holder.downloadButton.setVisibility(View.VISIBLE);
					holder.downloadButton.setTag(Integer.valueOf(position));
					holder.storeView.setVisibility(View.GONE);
					holder.readButton.setVisibility(View.GONE);
				} else {
					// Not purchased: the store panel is shown. Sample appears only when sampleId
					// is non-empty and is not the text "null".
					holder.downloadButton.setVisibility(View.GONE);
					holder.storeView.setVisibility(View.VISIBLE);
					if ((item.sampleId != null) && item.sampleId.length() >= 1 && !"null".equalsIgnoreCase(item.sampleId)) {
						holder.sampleButton.setVisibility(View.VISIBLE);
						holder.sampleButton.setTag(Integer.valueOf(position));
					} else {
						holder.sampleButton.setVisibility(View.GONE);
					}
					holder.buyButton.setTag(Integer.valueOf(position));
					holder.readButton.setVisibility(View.GONE);
				}
			}
		}
		return v;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		Integer pos = (Integer) v.getTag();
		TitleBook item = getItem(pos.intValue());
		if (AppConfig.debugLog) {
			Log.d("ECBookInfo", "ECBookAdapter#onClick: " + item.title);
		}
		switch (id) {
			case R.id.download: {
				// For a deleted book, Download only shows an info message that contains the title.
				if (item.bookDeleted) {
					String msg = fragment.getActivity().getString(R.string.books_deleted_message);
					msg = String.format(msg, item.title);
					AlertDialogs.showInfoTextDialog(fragment.getActivity(), msg, null);
				} else {
					try {
						// The download request goes to BookshelfActivity as the DOWNLOAD_BOOK
						// extra. CLEAR_TOP brings an existing bookshelf activity to the front, and
						// this activity is then finished.
						Intent intent = new Intent(fragment.getActivity(), BookshelfActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("intent.arg.DOWNLOAD_BOOK", item.bookId);
						fragment.startActivity(intent);
						fragment.getActivity().finish();
					} catch (Exception e) {
						if (AppConfig.debugLog) {
							e.printStackTrace();
						}
					}
				}
				break;
			}
			case R.id.read:
				String readableId = null;
				// Read prefers the full book's local copy and falls back to a downloaded sample.
				// If neither exists, the tap does nothing.
				if (item.localId > 0) {
					readableId = item.bookId;
				} else if (item.sampleLocalId > 0) {
					readableId = item.sampleId;
				}
				if (readableId != null) {
					readBook(readableId);
				}
				break;
			case R.id.sample:
				// A local sample is opened at once. Otherwise a sampleSku longer than one
				// character and not "null" starts a BookDownloadTask for it.
				if (item.sampleLocalId > 0) {
					readBook(item.sampleId);
				} else if ((item.sampleSku != null) && item.sampleSku.length() > 1 && !"null".equalsIgnoreCase(item.sampleSku)) {
					BookDownloadTask downloadTask = new BookDownloadTask(fragment.getActivity());
					downloadTask.execute(new String[] {item.sampleSku});
				}
				break;
			case R.id.buy:
				// Buy needs a bookSku that is neither null nor "null". The dialog is stored in
				// fragment.infoHolder because ShopSelectListener later reads the chosen shop from
				// there. When isDefaultShop() is true, the picker is skipped and the saved shop is
				// opened directly.
				if ((item.bookSku != null) && !"null".equalsIgnoreCase(item.bookSku)) {
					fragment.infoHolder = new ShopSelectDialog(fragment.getActivity());
					if (!fragment.infoHolder.isDefaultShop()) {
						ShopSelectListener okListener = new ShopSelectListener(this, item);
						fragment.infoHolder.show(okListener, 1);
					} else {
						openShop(item.bookSku, item.bookId);
					}
				}
				break;
		}
	}

}
