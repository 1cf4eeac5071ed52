/*
 * Fills a list of circle message rows from maps and makes every row open
 * CircleInThemeDetailActivity when tapped. Each getView call inflates a new row, copies the
 * "icon", "title", "who", "type", "describe" and "time" entries into its views, and attaches the
 * click listener. changeData swaps in a new list and redraws.
 */
package com.valvatra.newfoxlife.adpter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.ui.bbs.CircleInThemeDetailActivity;

import java.util.List;
import java.util.Map;

public class CircleMsgAdapter extends BaseAdapter {

	/**
	 * Rows are read from this list by position; it is replaced, not copied, by changeData.
	 */
	private List<Map<String, Object>> maps;
	private Context context;

	public CircleMsgAdapter(Context context, List<Map<String, Object>> maps) {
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
		// The id is the position, so it does not follow an item across changeData.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = LayoutInflater.from(context).inflate(
				R.layout.cricle_msg_list_item, null);
		// The Intent carries no extras, so every row opens the same detail screen whichever
		// message was tapped.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,
						CircleInThemeDetailActivity.class);
				context.startActivity(intent);
			}
		});

		DMHolder dHolder = new DMHolder();
		dHolder.icon = (ImageView) view
				.findViewById(R.id.iv_cricle_msg_point_icon);
		dHolder.title = (TextView) view
				.findViewById(R.id.tv_cricle_msg_point_title);
		dHolder.who = (TextView) view.findViewById(R.id.tv_cricle_msg_point_who);
		dHolder.type = (TextView) view
				.findViewById(R.id.tv_cricle_msg_point_type);
		dHolder.describe = (TextView) view
				.findViewById(R.id.tv_cricle_msg_point_describe);
		dHolder.time = (TextView) view
				.findViewById(R.id.tv_cricle_msg_point_time);

		Map<String, Object> map = maps.get(position);
		// "icon" must hold an Integer drawable resource id. A missing entry makes the cast to int
		// throw.
		dHolder.icon.setImageResource((int) map.get("icon"));
		// The remaining keys are read with toString() and so must be present and non-null.
		dHolder.title.setText(map.get("title").toString());
		dHolder.who.setText(map.get("who").toString());
		dHolder.type.setText(map.get("type").toString());
		dHolder.describe.setText(map.get("describe").toString());
		dHolder.time.setText(map.get("time").toString());

		return view;
	}

	private class DMHolder {
		ImageView icon;
		TextView title, who, type, describe, time;
	}

}
