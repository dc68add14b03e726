/*
 * Draws each FolderItem in one of three row layouts: a normal row with icon, name and count, an
 * edit-mode row with a filter checkbox and delete and rename buttons, or a separator.
 * getItemViewType picks the layout from the item's type and the fragment's editMode flag. getView
 * then inflates or reuses a row through FolderViewHolder. selectedPosition marks the one
 * highlighted row, and the buttons' tags carry the row's FolderItem for their click listeners.
 */
package jp.zensatec.ebireader.bookshelf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import id.brivavel.ebireader.R;

import java.util.List;

import jp.zensatec.ebireader.AppConfig;

class FolderListAdapter extends ArrayAdapter<FolderItem> {
	final FolderListFragment fragment;
	private LayoutInflater inflater;
	/**
	 * Index of the highlighted row, or -1 when no row is highlighted.
	 */
	private int selectedPosition = -1;

	public FolderListAdapter(FolderListFragment fragment, Context context) {
		super(context, R.layout.folder_item);
		this.fragment = fragment;
		inflater = LayoutInflater.from(context);
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
		// Redraws so the old row loses the highlight and the new row gains it.
		notifyDataSetChanged();
	}

	public void replaceItems(List items) {
		// The old index would point at an unrelated item in the new list, so the highlight is
		// dropped before the items are swapped.
		selectedPosition = -1;
		clear();
		// A null list leaves the adapter empty.
		if (items == null) {
			return;
		}
		addAll(items);
	}

	@Override
	public int getItemViewType(int position) {
		FolderItem item= getItem(position);
		// Separators (type 2) keep their layout in both modes. Other items use 1 in edit mode and
		// 0 otherwise.
		if (item.type == 2) {
			return 2;
		}
		return (fragment.editMode  ?  1 : 0);
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int type = getItemViewType(position);
		FolderViewHolder holder = null;
		if (convertView != null  &&  convertView.getTag() != null) {
			holder = (FolderViewHolder) convertView.getTag();
		}
		// The view type count isn't overridden, so the list can hand back a row built for another
		// type. The stored viewType catches this, and a fresh row is inflated instead of reusing
		// the wrong layout.
		if (holder == null  ||  holder.viewType != type) {
			holder = new FolderViewHolder(this);
			holder.viewType = type;
			if (type == 0) {
				convertView = inflater.inflate(R.layout.folder_item, null);
				holder.iconView = (ImageView) convertView.findViewById(R.id.item_kind);
				holder.nameView = (TextView) convertView.findViewById(R.id.item_name);
				holder.countView = (TextView) convertView.findViewById(R.id.item_num);
			}
			else if (type == 1) {
				convertView = inflater.inflate(R.layout.folder_item_edit, null);
				holder.iconView = (ImageView) convertView.findViewById(R.id.item_kind);
				holder.nameView = (TextView) convertView.findViewById(R.id.item_name);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.check);
				holder.deleteButton = (Button) convertView.findViewById(R.id.delete);
				holder.renameButton = (Button) convertView.findViewById(R.id.rename);
				holder.deleteButton.setOnClickListener(fragment.cancelClickListener);
				holder.renameButton.setOnClickListener(fragment.selectClickListener);
			}
			else {
				convertView = inflater.inflate(R.layout.folder_list_separater, null);
				holder.nameView = (TextView) convertView.findViewById(R.id.item_name);
			}
			convertView.setTag(holder);
		}
		if (type == 0) {
			FolderItem item = getItem(position);
			if (AppConfig.verboseLog) {
				Log.d("FolderList", "selectedPos: " + selectedPosition);
			}
			if (AppConfig.verboseLog) {
				Log.d("FolderList", "item: " + "id=" + item.itemId + " title=" + item.name + " " + position);
			}
			// kind 0 hides the icon, and any other kind indexes the icons table.
			if (item.kind == 0) {
				holder.iconView.setVisibility(View.GONE);
			}
			else {
				holder.iconView.setVisibility(View.VISIBLE);
				holder.iconView.setImageResource(FolderItem.icons[item.kind]);
			}
			holder.nameView.setText(item.name);
			// For example, count 4 gives "( 4 )". With debug logging on and trunkCount 2 it
			// becomes "( 4 )  2".
			String countStr = "( " + Integer.toString(item.count) + " )";
			if (AppConfig.debugLog) {
				countStr += "  " + item.trunkCount;
			}
			holder.countView.setText(countStr);
			// Both branches set colors because rows are reused. The plain icon was already set
			// above, so a selected row only swaps in the selected variant.
			if (position == selectedPosition) {
				convertView.setBackgroundColor(0xff87421f);
				holder.nameView.setTextColor(0xffffffff);
				holder.countView.setTextColor(0xffffffff);
				if (item.kind != 0) {
					holder.iconView.setImageResource(FolderItem.selectedIcons[item.kind]);
				}
			}
			else {
				convertView.setBackgroundColor(0x00000000);
				holder.nameView.setTextColor(0xff000000);
				holder.countView.setTextColor(0xff000000);
			}
		}
		else if (type == 1) {
			FolderItem item = getItem(position);
			if (AppConfig.verboseLog) {
				Log.d("FolderList", "item: " + item.itemId + " " + item.name);
			}
			holder.iconView.setImageResource(FolderItem.icons[item.kind]);
			holder.nameView.setText(item.name);
			// enabled 1 shows a checked box, 0 an unchecked box, and any other value hides the box
			// and detaches its listener. The tag is set before setChecked, so a listener still
			// attached from a reused row sees this row's preference key.
			if (item.enabled == 1) {
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.checkBox.setTag(item.prefKey);
				holder.checkBox.setChecked(true);
				holder.checkBox.setOnCheckedChangeListener(fragment.dataObserver);
			}
			else if (item.enabled == 0) {
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.checkBox.setTag(item.prefKey);
				holder.checkBox.setChecked(false);
				holder.checkBox.setOnCheckedChangeListener(fragment.dataObserver);
			}
			else {
				holder.checkBox.setVisibility(View.GONE);
				holder.checkBox.setOnCheckedChangeListener(null);
			}
			// type 0 items get no buttons and null tags. Other items carry the item itself on both
			// buttons' tags.
			if (item.type == 0) {
				holder.deleteButton.setVisibility(View.GONE);
				holder.deleteButton.setTag(null);
				holder.renameButton.setVisibility(View.GONE);
				holder.renameButton.setTag(null);
			}
			else {
				holder.deleteButton.setVisibility(View.VISIBLE);
				holder.deleteButton.setTag(item);
				holder.renameButton.setVisibility(View.VISIBLE);
				holder.renameButton.setTag(item);
			}
		}
		else {
			FolderItem item = getItem(position);
			String text = item.name;
			holder.nameView.setText(text);
		}
		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		FolderItem item= getItem(position);
		// Separator rows can't be tapped or selected.
		return (item.type != 2);
	}
}
