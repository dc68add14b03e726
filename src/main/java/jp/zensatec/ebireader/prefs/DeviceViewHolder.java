/*
 * Caches one device row's views together with the pcid and category that DeviceListAdapter
 * rewrites on each getView call.
 */
package jp.zensatec.ebireader.prefs;

import android.widget.Button;
import android.widget.TextView;

class DeviceViewHolder {

	final DeviceListAdapter adapter;
	DeviceViewHolder(DeviceListAdapter adapter) {
		this.adapter = adapter;
	}
	
	String pcid;
	TextView nameView;
    TextView detailView;
    String category;
    Button deleteButton;
}
