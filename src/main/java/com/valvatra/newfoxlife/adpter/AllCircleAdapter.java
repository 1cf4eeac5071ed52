/*
 * Shows each circle map as a list row with its logo, name, description, member and topic counts,
 * and a join checkbox. Tapping a row opens CircleDetailActivity with the circle's id and its
 * "tags" list. Tapping the checkbox while logged in sends the caller's handler a message: arg1 is
 * the circle id, and what is MSG when the box is now checked or MSGED when unchecked. The click
 * also stores the position and the new state in changeCircle, and clears isRushAll so the next
 * setDataChange skips one redraw. When the user is not logged in, the MSG message goes to the
 * login dialog instead of the handler.
 */
package com.valvatra.newfoxlife.adpter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasavel.HttpUtils.HttpUtils;
import com.valvatra.newfoxlife.CircleDetailActivity;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("NewApi")
public class AllCircleAdapter extends BaseAdapter{
	private List<Map<String, Object>>  maps;
	private Context context;
	List<Map<String,Object>> tagsList=new ArrayList<Map<String,Object>>();
	@SuppressLint("HandlerLeak")
	private Handler uiHandler;
	/**
	 * Stays -1 until a click checks a row's box, then holds that row's position; unchecking never
	 * resets it, so isJoinNewGroup reports whether any checking click happened.
	 */
	private int addPosition=-1;
	/**
	 * Message.what codes chosen by the caller: MSG goes out on a checking click and on the login
	 * path, MSGED on an unchecking click.
	 */
	private int MSG;
	private int MSGED;
	/**
	 * Shared by every instance of this adapter and created with five threads on the first getView.
	 */
	private static ExecutorService pool=null;
	/**
	 * Holds "position" and "isJoin" for the most recent checkbox click only; each click overwrites
	 * both keys, and callers read them through getChangeCircle.
	 */
	private Map<String, Object> changeCircle=new HashMap<String, Object>();
	// Suppresses refreshing the whole list while a join/leave request is pending
	private boolean isRushAll=true;
	
	
	public AllCircleAdapter(Context context,List<Map<String, Object>>  maps,Handler uiHandler,int MSG,int MSGED) {
		this.maps=maps;
		this.context=context;
		this.uiHandler=uiHandler;
		this.MSG=MSG;
		this.MSGED=MSGED;
		
		
	}
	
	public Map<String, Object> getChangeCircle() {
		return changeCircle;
	}
	/**
	 * Swaps the list without notifying, so the rows change only on the next redraw.
	 */
	public void setData(List<Map<String, Object>> maps) {
		this.maps = maps;
		
		
	}

	public boolean isJoinNewGroup() {
		return addPosition>=0;
	}
	
	public void setDataChange(List<Map<String, Object>> maps) {
		this.maps=maps;
		// While isRushAll is false, a new list is stored but the rows are not redrawn once; later calls redraw again.
		if(isRushAll){
			this.notifyDataSetChanged();
		}else {
			isRushAll=true;
		}
		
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		// convertView is not reused, so every call builds a new row, Holder and pair of listeners.
		final View view=LayoutInflater.from(context).inflate(R.layout.tmp_all_circle_listview_item, null);
		Map<String, Object> map=maps.get(position);
		// The row's tag is its map, so the click listener reads the circle from the clicked view.
		view.setTag(map);
		final Holder holder=new Holder();
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Map<String, Object> map = (Map<String, Object>) arg0.getTag();
				tagsList = (List<Map<String, Object>>) map.get("tags");
				Intent intent = new Intent(context,CircleDetailActivity.class);
				intent.putExtra("circle_id", map.get("id").toString());
				intent.putExtra("tags", (Serializable)tagsList);
				context.startActivity(intent);
				
			}
		});
		holder.icon=(ImageView) view.findViewById(R.id.all_circle_item_logo);
		holder.name=(TextView) view.findViewById(R.id.all_circle_item_name);
		holder.describe=(TextView) view.findViewById(R.id.all_circle_item_des);
		holder.peopleCount=(TextView) view.findViewById(R.id.all_circle_item_people_count_textView);
		holder.allCount=(TextView) view.findViewById(R.id.all_circle_item_report_theme_count_textView);
		holder.todayCount=(TextView) view.findViewById(R.id.all_circle_item_today_report_theme_count_textView);
		holder.isAdd=(CheckBox) view.findViewById(R.id.all_circle_item_isAdd_imageButton);
		// The checkbox carries the same map, and the click handler reads the circle's "id" from
		// it.
		holder.isAdd.setTag(map);
		String icon_path=map.get("logo").toString();
		if(pool==null)
		{
			pool=Executors.newFixedThreadPool(5);
		}
		HttpUtils hUtils=new HttpUtils();
		hUtils.repeatBindImageAsynLoadCache(pool, icon_path, holder.icon, true, 120);
		holder.name.setText(map.get("name").toString());
		holder.describe.setText(map.get("des").toString());
		holder.peopleCount.setText(map.get("userCount").toString());
		holder.allCount.setText(map.get("topicCount").toString());
		holder.todayCount.setText(map.get("todayTopic").toString());
		// The value is turned into text first, so only "true" in any letter case checks the box
		// and anything else leaves it unchecked.
		boolean b=Boolean.parseBoolean(map.get("isJoin").toString());
		if(b)
		{
			holder.isAdd.setChecked(true);
		}else {
			holder.isAdd.setChecked(false);
		}
		holder.isAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(NewFoxAppManager.getInstance().isLogin()){
					// CheckBox toggles its state before calling this listener, so isChecked is the
					// state the user just chose.
					if(holder.isAdd.isChecked()){		
						Message message=Message.obtain();
						// The circle id must be an integer string, or parseInt throws before any
						// message is sent.
						message.arg1=Integer.parseInt(((Map<String, Object>) v.getTag()).get("id").toString());
						message.what=MSG;
						uiHandler.sendMessage(message);
						addPosition=position;
						changeCircle.put("position", position);
						changeCircle.put("isJoin", true);
						// Disabling the box blocks a second request from this row until the list
						// is redrawn with freshly inflated rows.
						v.setEnabled(false);
						isRushAll=false;
						
						
						
					}else {
						Message message=Message.obtain();
						message.arg1=Integer.parseInt(((Map<String, Object>) v.getTag()).get("id").toString());
						message.what=MSGED;
						uiHandler.sendMessage(message);
						changeCircle.put("position", position);
						changeCircle.put("isJoin", false);
						v.setEnabled(false);
						isRushAll=false;
					}
				}else {
					Message message=Message.obtain();
					message.arg1=Integer.parseInt(((Map<String, Object>) v.getTag()).get("id").toString());
					message.what=MSG;
					NewFoxAppManager.getInstance().showLoginDialog(context, uiHandler, message);
				}


			}
		});
	
		return view;
	}
	
	private class Holder{
		ImageView icon;
		CheckBox isAdd;
		TextView allCount;
		TextView name;
		TextView todayCount;
		TextView peopleCount;
		TextView describe;
	}

}
