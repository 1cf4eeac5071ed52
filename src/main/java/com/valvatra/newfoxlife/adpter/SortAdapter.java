package com.valvatra.newfoxlife.adpter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasavel.HttpUtils.HttpUtils;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.ui.logRecord.OthersDataActivity;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The friend list, already sorted by letter (PinyinComparator): the letter heads the first friend
 * of each group; a tap opens the friend's profile.
 */
public class SortAdapter extends BaseAdapter {

	private List<SortModel> list;
	private Context mContext;
	// The member list's handler and its code for a friend-list reply (MemberListActivity).
	private Handler handler;
	private int what;
	// Created on the first bind and shared by every SortAdapter's avatar downloads, so a new list
	// screen reuses the same threads.
	private static ExecutorService pool = null;

	public SortAdapter(Context mContext, List<SortModel> list, Handler handler, int what) {
		this.mContext = mContext;
		this.list = list;
		this.handler = handler;
		this.what = what;
	}

	/**
	 * Shows the given list (MemberListActivity passes a new, sorted list).
	 */
	public void updateListView(List<SortModel> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder viewHolder;
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.drib_tmp_member_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.tvLetter = (TextView) view.findViewById(R.id.member_list_item_title);
			viewHolder.ivHeader = (ImageView) view.findViewById(R.id.member_list_item_header);
			viewHolder.tvName = (TextView) view.findViewById(R.id.member_list_item_people);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		final SortModel model = list.get(position);

		// 分组字母: shown above the first friend of its letter only.
		if (position == getPositionForSection(model.getSortLetters())) {
			viewHolder.tvLetter.setVisibility(View.VISIBLE);
			viewHolder.tvLetter.setText(model.getSortLetters());
		} else {
			viewHolder.tvLetter.setVisibility(View.GONE);
		}

		viewHolder.tvName.setText(model.getName());

		if (pool == null) {
			pool = Executors.newFixedThreadPool(5);
		}
		new HttpUtils().repeatBindImageAsynLoadCache(pool, model.getUrlString(), viewHolder.ivHeader, true, 120);

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, OthersDataActivity.class);
				intent.putExtra("id", model.getUid());
				mContext.startActivity(intent);
			}
		});

		return view;
	}

	/**
	 * Position of the first friend whose sort letter is sortLetters, or -1.
	 */
	public int getPositionForSection(String sortLetters) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getSortLetters().equals(sortLetters)) {
				return i;
			}
		}
		return -1;
	}

	private static class ViewHolder {
		TextView tvLetter;
		ImageView ivHeader;
		TextView tvName;
	}
}
