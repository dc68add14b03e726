/*
 * Caches one list row's child views. viewType records which layout the row came from, and views
 * that layout lacks stay null.
 */
package jp.zensatec.ebireader.bookshelf;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

class FolderViewHolder {
	final FolderListAdapter adapter;
	int viewType;
	ImageView iconView;
	TextView nameView;
	TextView countView;
	CheckBox checkBox;
	Button deleteButton;
	Button renameButton;

	FolderViewHolder(FolderListAdapter adapter) {
		this.adapter = adapter;
	}
}
