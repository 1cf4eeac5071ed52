package com.valvatra.newfoxlife.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brasavel.HttpUtils.HttpUtils;
import com.valvatra.newfoxlife.R;

import java.util.List;
import java.util.Map;

/**
 * 点滴大图浏览的Gallery数据加载器. Each map is one image of the drip, with its URL under "path";
 * the original size ("/o/") is shown instead of the thumbnail ("/m/").
 */
public class DripDetailMaxPhotoAdapter extends BaseAdapter {

	private List<Map<String, Object>> maps;
	private LayoutInflater mLayoutInflater;

	public DripDetailMaxPhotoAdapter(Context context, List<Map<String, Object>> maps) {
		this.mLayoutInflater = LayoutInflater.from(context);
		this.maps = maps;
	}

	public void changeData(List<Map<String, Object>> maps) {
		this.maps = maps;
		notifyDataSetChanged();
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = mLayoutInflater.inflate(R.layout.dripdetail_maxphoto_item, parent, false);
			holder.imageView = (ImageView) convertView.findViewById(R.id.dripdetail_maxphoto_item_img);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// A recycled view first drops the previous picture, so it never shows the wrong image
		// while the new one loads.
		holder.imageView.setImageDrawable(null);
		String urlString = maps.get(position).get("path").toString().toLowerCase().replaceAll("/m/", "/o/");
		new HttpUtils().repeatBindImageAsynLoadCache(urlString, holder.imageView, true);
		return convertView;
	}

	private static class Holder {
		ImageView imageView;
	}
}
