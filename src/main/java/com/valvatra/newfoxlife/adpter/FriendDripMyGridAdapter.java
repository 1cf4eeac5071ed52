/*
 * Feeds a grid with images whose URLs come from a list of FriendDripImsInfo. getView reuses cells
 * through a holder kept as the view's tag, clears the old image, and then starts an asynchronous
 * cached load of the item's URL.
 */
package com.valvatra.newfoxlife.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brasavel.HttpUtils.HttpUtils;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.bean.FriendDripImsInfo;

import java.util.List;

/**
 * 朋友圈的gridview数据加载器
 */
public class FriendDripMyGridAdapter extends BaseAdapter {
	
	private List<FriendDripImsInfo> listimgs;
	private LayoutInflater mLayoutInflater;

	public FriendDripMyGridAdapter(List<FriendDripImsInfo> ims, Context context) {
		mLayoutInflater = LayoutInflater.from(context);
		listimgs=ims;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the grid shows no cells instead of throwing.
		return (listimgs==null)?0:listimgs.size();
	}

	@Override
	public Object getItem(int position) {

		return listimgs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyGridViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new MyGridViewHolder();

			convertView = mLayoutInflater.inflate(R.layout.friend_drip_list_img_item, parent,false);

			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.iv_friend_drip_list_img);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (MyGridViewHolder) convertView.getTag();
		}
		// Clearing first keeps a recycled cell from showing the previous item's picture while the
		// new one loads.
		viewHolder.imageView.setImageDrawable(null);
		// A null entry leaves the cell blank and starts no load.
		if(listimgs.get(position)!=null){
			String imgurl=listimgs.get(position).getUrlimg();
			new HttpUtils().repeatBindImageAsynLoadCache(imgurl, viewHolder.imageView,true);
		}
		

		return convertView;
	}

	private static class MyGridViewHolder {
		ImageView imageView;
	}

}
