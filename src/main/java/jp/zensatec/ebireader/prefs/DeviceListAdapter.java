/*
 * Binds each row of the device list from one Map in the data list, showing its id and name. Each
 * row caches its views, along with the row's pcid and category, in a DeviceViewHolder stored as
 * the view's tag. Each new row's delete button gets a DeviceUnregisterListener, which later reads
 * that tag back to learn which device to remove.
 */
package jp.zensatec.ebireader.prefs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import id.brivavel.ebireader.R;

import java.util.List;
import java.util.Map;

class DeviceListAdapter extends SimpleAdapter {
	
	final RegisterDevice device;
	
	List items;
	LayoutInflater inflater;
	int layoutResId;
	
	public DeviceListAdapter(RegisterDevice device, Context context,
                             List data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		this.device = device;
		this.items = data;
		this.layoutResId = resource;
		this.inflater = LayoutInflater.from(context);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DeviceViewHolder viewHolder;
		// 再利用できない場合のみviewを生成する
		if (convertView == null) {
			convertView = inflater.inflate(layoutResId, null);
			
			viewHolder = new DeviceViewHolder(this);
			// タイトル
			viewHolder.nameView  = (TextView) convertView.findViewById(R.id.text1);
			viewHolder.detailView  = (TextView) convertView.findViewById(R.id.text2);
			// The button must sit directly inside the inflated row root, because
			// DeviceUnregisterListener reads the holder from the button's parent's tag.
			viewHolder.deleteButton = (Button) convertView.findViewById(R.id.button1);
			viewHolder.deleteButton.setOnClickListener(new DeviceUnregisterListener(this));
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (DeviceViewHolder) convertView.getTag();
		}
		// Holder fields are rewritten on every call, recycled rows included, so a reused view
		// never keeps the previous row's pcid or category.
		viewHolder.pcid = (String) ((Map)items.get(position)).get("pcid");
		viewHolder.nameView.setText((CharSequence) ((Map)items.get(position)).get("id"));
		// For the row whose category is "self", the self_device string is appended to the name
		// shown in the detail line; other rows show the name alone.
		if ("self".equals(((Map)items.get(position)).get("category"))) { // 自機は自機名を付ける
			viewHolder.detailView.setText((String) ((Map)items.get(position)).get("name") + device.getString(R.string.self_device));
		} else {
			viewHolder.detailView.setText((CharSequence) ((Map)items.get(position)).get("name"));
		}
		viewHolder.category = (String) ((Map)items.get(position)).get("category");
		
		return convertView;
	}
}
