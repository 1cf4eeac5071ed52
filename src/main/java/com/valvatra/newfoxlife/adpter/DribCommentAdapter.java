/*
 * Fills a list of comment rows, each with an avatar, name, text, time and photo. Each getView call
 * inflates a new row and copies the matching entries from that position's map into its views.
 * changeData swaps in a new list and redraws.
 */
package com.valvatra.newfoxlife.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvatra.newfoxlife.R;

import java.util.List;
import java.util.Map;

public class DribCommentAdapter extends BaseAdapter {

	/**
	 * Replaced, not copied, by changeData; getCount and getView read it by position.
	 */
	private List<Map<String, Object>> maps;
	private Context context;

	public DribCommentAdapter(Context context, List<Map<String, Object>> maps) {
		this.maps = maps;
		this.context = context;
	}

	public void changeData(List<Map<String, Object>> maps) {
		this.maps = maps;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return maps.size();
	}

	@Override
	public Object getItem(int position) {
		return maps.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it is not stable across changeData.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = LayoutInflater.from(context).inflate(
				R.layout.my_drib_comment_list_item, null);

		DCHolder dHolder = new DCHolder();
		dHolder.icon = (ImageView) view.findViewById(R.id.iv_drib_comment_icon);
		dHolder.name = (TextView) view.findViewById(R.id.tv_drib_comment_name);
		dHolder.describe = (TextView) view
				.findViewById(R.id.tv_drib_comment_describe);
		dHolder.time = (TextView) view.findViewById(R.id.tv_drib_comment_time);
		dHolder.photo = (ImageView) view.findViewById(R.id.iv_drib_comment_photo);

		Map<String, Object> map = maps.get(position);
		// Both "icon" and "photo" must hold Integer drawable resource ids. A missing entry makes
		// the int cast throw, while the text keys need non-null values for toString().
		dHolder.icon.setImageResource((int) map.get("icon"));
		dHolder.name.setText(map.get("name").toString());
		dHolder.describe.setText(map.get("describe").toString());
		dHolder.time.setText(map.get("time").toString());
		dHolder.photo.setImageResource((int) map.get("photo"));

		return view;
	}

	private class DCHolder {
		ImageView icon, photo;
		TextView name, describe, time;
	}

}
