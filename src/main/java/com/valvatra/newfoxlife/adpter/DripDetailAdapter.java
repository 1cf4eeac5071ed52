/*
 * Renders the reply entries of a post's detail list. An entry whose "pReplyIsvalid" is "true"
 * becomes a full reply row, with its valid child replies added into a nested LinearLayout; any
 * other entry becomes a deleted placeholder row. getView throws away convertView and inflates
 * fresh views each time. Tapping an avatar opens OthersDataActivity with the author's id. Tapping
 * a reply or child reply sends handler a Message with msgWhat, fromId in arg1, the reply id in
 * arg2 and openAccount in obj.
 */
package com.valvatra.newfoxlife.adpter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brasavel.HttpUtils.HttpUtils;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.ui.logRecord.OthersDataActivity;

import java.util.List;
import java.util.Map;

public class DripDetailAdapter extends BaseAdapter {
	private List<Map<String, Object>> maps;
	private Context context;
	private Handler handler;
	private int msgWhat;
	
	public DripDetailAdapter(Context context, List<Map<String, Object>> maps, Handler handler, int msgWhat){
		this.context = context;
		this.maps = maps;
		this.handler = handler;
		this.msgWhat = msgWhat;
	}
	
	/**
	 * Replaces the list reference and redraws; the caller's list becomes the backing list.
	 */
	public void changeData(List<Map<String, Object>> maps){
		this.maps = maps;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return maps.size();
	}

	@Override
	public Object getItem(int index) {
		return maps.get(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int index, View convertView, ViewGroup arg2) {
		// Recycling is turned off because child replies are appended into mPingLayout; reusing a
		// view would stack the replies of earlier binds under the new ones.
		convertView = null;
		final Map<String, Object> map = maps.get(index);
		if(map.get("pReplyIsvalid").toString().equals("true")){
			Holder holder;
			convertView = LayoutInflater.from(context).inflate(R.layout.dripdetail_activity_item,
					null);
			holder = new Holder();
			holder.mIconIV = (ImageView) convertView.findViewById(R.id.dripdetail_dianp_img);
			// Only the first reply row (index 0) shows this icon; the rest keep its space but hide
			// it.
			if(index != 0)
				holder.mIconIV.setVisibility(View.INVISIBLE);
			holder.mItem = (RelativeLayout) convertView.findViewById(R.id.dripdetail_relative_item);
			// The map is stored as the tag so the click listener below reads the reply data from
			// the tapped view.
			holder.mItem.setTag(map);
			holder.mHeaderIV = (ImageView) convertView.findViewById(R.id.dripdetail_listview_headview);
			holder.mHeaderIV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(context, OthersDataActivity.class);
					intent.putExtra("id", map.get("fromId").toString());
					context.startActivity(intent);
				}
			});
			holder.mNameTV = (TextView) convertView.findViewById(R.id.dripdetail_listview_from);
			holder.mContentTV = (TextView) convertView.findViewById(R.id.dripdetail_listview_detail);
			holder.mDateTV = (TextView) convertView.findViewById(R.id.dripdetail_listview_date);
			holder.mPingLayout = (LinearLayout) convertView.findViewById(R.id.dripdetail_listview_commentlayout_item);
			new HttpUtils().repeatBindImage(map.get("logo").toString(), holder.mHeaderIV, true,120);
			holder.mDateTV.setText(map.get("date").toString());
			holder.mNameTV.setText(map.get("from").toString());
			holder.mContentTV.setText(map.get("content").toString());
			holder.mItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Map<String, Object> tMap = (Map<String, Object>) v.getTag();
					String fromId = tMap.get("fromId").toString();
					String replyId = tMap.get("id").toString();
					Message message = Message.obtain();
					message.what = msgWhat;
					// fromId and the reply id must be numeric; parseInt throws
					// NumberFormatException otherwise.
					message.arg1 = Integer.parseInt(fromId);
					message.arg2 = Integer.parseInt(replyId);
					message.obj = tMap.get("openAccount").toString();
					handler.sendMessage(message);
				}
			});
			// replyCount only gates the loop; when it is above zero every entry in "items" is
			// rendered, whatever the count says.
			int replyCount = Integer.parseInt(map.get("replyCount").toString());
			if(replyCount > 0){
				List<Map<String, Object>> replyList = (List<Map<String, Object>>) map.get("items");
				for(int i=0; i<replyList.size(); ++i){
					final Map<String, Object> itemMap = replyList.get(i);
					// An invalid child reply still gets a placeholder row, so the order of child
					// entries is kept.
					if(itemMap.get("cReplyIsvalid").toString().equals("true")){
						ChildHolder holder2 = new ChildHolder();
						View childView = LayoutInflater.from(context).inflate(R.layout.dripdetail_activity_comment_item, null);
						holder2.icon = (ImageView) childView.findViewById(R.id.dripdetail_item_headview);
						holder2.icon.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent intent = new Intent(context, OthersDataActivity.class);
								intent.putExtra("id",itemMap.get("fromId").toString());
								context.startActivity(intent);
							}
						});
						holder2.fromName = (TextView) childView.findViewById(R.id.dripdetail_item_from);
						holder2.toName = (TextView) childView.findViewById(R.id.dripdetail_item_to);
						holder2.mContent = (TextView) childView.findViewById(R.id.dripdetail_item_detail);
						holder2.mDate = (TextView) childView.findViewById(R.id.dripdetail_item_date);
						new HttpUtils().repeatBindImage(itemMap.get("logo").toString(), holder2.icon, true,120);
						holder2.fromName.setText(itemMap.get("from").toString());
						holder2.toName.setText(itemMap.get("to").toString());
						holder2.mContent.setText(itemMap.get("content").toString());
						holder2.mDate.setText(itemMap.get("date").toString());
						childView.setTag(itemMap);
						childView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Map<String, Object> tMap = (Map<String, Object>) v.getTag();
								String fromId = tMap.get("fromId").toString();
								String replyId = tMap.get("id").toString();
								Message message = Message.obtain();
								message.what = msgWhat;
								message.arg1 = Integer.parseInt(fromId);
								message.arg2 = Integer.parseInt(replyId);
								message.obj = tMap.get("openAccount").toString();
								handler.sendMessage(message);
							}
						});
						// Each valid child row is appended in list order under the parent reply.
						holder.mPingLayout.addView(childView);
					}else{
						View deletedView = LayoutInflater.from(context).inflate(R.layout.dripdetail_activity_comment_delete_item, null);
						holder.mPingLayout.addView(deletedView);
					}
				}
			}
		}else{
			// Deleted top-level replies show only the placeholder layout, with no listeners.
			convertView = LayoutInflater.from(context).inflate(R.layout.dripdetail_activity_comment_delete_item, null);
		}
		return convertView;
	}
	
	/**
	 * Built fresh for every row and never stored as a tag, since views are not reused.
	 */
	private class Holder{
		LinearLayout mPingLayout;
		ImageView mIconIV;
		RelativeLayout mItem;
		ImageView mHeaderIV;
		TextView mNameTV;
		TextView mContentTV;
		TextView mDateTV;
	}
	
	private class ChildHolder{
		ImageView icon;
		TextView fromName;
		TextView toName;
		TextView mContent;
		TextView mDate;
	}
}
