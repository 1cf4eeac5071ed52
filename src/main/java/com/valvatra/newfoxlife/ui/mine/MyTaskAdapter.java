/*
 * Adapter for a task list in which String entries are drawn as section headers and Map entries as
 * task rows built from their taskitem map. Each task row shows its first award, logo, name,
 * summary, description and progress, plus a claim button whose look and action depend on the
 * isFinish and isShow flags. booleanList holds one expanded flag per position; MyClickListener
 * flips it, and expanding a row also notifies the listener set by the host. A claim posts to the
 * server, sends the reply to the constructor's handler, and may add coins to the cached user.
 */
package com.valvatra.newfoxlife.ui.mine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasavel.HttpUtils.HttpUtils;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyTaskAdapter extends BaseAdapter {
	
	/**
	 * Entries are String headers or Maps holding a taskitem map; for any other type getView
	 * returns the convertView as given.
	 */
	private List<Object> mList;// contain one string made of tab and Map made of award
	private Context mContext;
	/**
	 * Handler and what code that receive the server reply to a claim request; the adapter never
	 * reads that reply itself.
	 */
	private Handler mHandler;
	private int mHandlerWhat;
	private Activity mActivity;
	private int mUid;//who will do this task

	private static ExecutorService pool = null;
	
	/**
	 * One expanded flag per position, all false at construction, so it is sized to mList as it was
	 * when the adapter was built.
	 */
	List<Boolean> booleanList=new ArrayList<Boolean>();
	
	public  MyTaskAdapter(List<Object> list, Context context,Activity activity,Handler receiveHandler,int receiveHandlerWhat,int uid) {
		super();
		this.mList = list;
		this.mContext = context;
		this.mHandler = receiveHandler;
		this.mActivity = activity;
		this.mHandlerWhat = receiveHandlerWhat;
		this.mUid = uid;
		
		for(int i=0;i<mList.size();i++){
			 booleanList.add(false);
		}
		
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		View view = convertView;
		// Rows are inflated anew on every call, so everything shown comes from mList and
		// booleanList rather than from a recycled view.
		if (mList.get(position) instanceof String) {
			//tab
			view = LayoutInflater.from(mContext).inflate(R.layout.tab_listview_my_task, null);
			String string = (String)mList.get(position);
			TextView textView_tab = (TextView)view.findViewById(R.id.textView_listview_my_task_tab);
			textView_tab.setText(string);
		} else if (mList.get(position) instanceof Map) {
			//goods
			view = LayoutInflater.from(mContext).inflate(R.layout.tmp_listview_my_task, null);
			//init view
			//任务奖励内容文本
			TextView award_textView = (TextView)view.findViewById(R.id.textView_listview_my_task_browse_goods);
			//任务奖励图片按钮
			LinearLayout award_imageView = (LinearLayout)view.findViewById(R.id.ll_listview_my_task_browse_goods);
			//任务奖励数据
			List<Map<String, Object>> goodsList = new ArrayList<Map<String,Object>>();
			// Only the first goods entry of taskitem is shown, so each task needs at least one.
			// Its text is name plus count: goodsName X with number 5 gives X+5.
			goodsList = (List<Map<String, Object>>)((Map<String, Object>)((Map<String, Object>)mList.get(position)).get("taskitem")).get("goods");
			final Map<String, Object> goodsMap = goodsList.get(0);
			final Map<String, Object> fubigoodsMap=goodsMap;
			String goods =goodsList.get(0).get("goodsName").toString()+"+"+goodsList.get(0).get("number").toString();
			award_textView.setText(goods);
			//奖励为刮刮卡时跳转到物品页
			award_imageView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					
					// The award area opens the goods screen only when isggcard is the string true;
					// otherwise the tap does nothing.
					if(goodsMap.get("isggcard").toString().equals("true")){
						
						Intent intent = new Intent();
						intent.setClass(mActivity, MineGoodsDisplayAcitivy.class);
						mActivity.startActivity(intent);
					}
				}
			});
			
			//每条task具体相信内容
			LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.linearlayout_tmp_listView_mine_my_task_detail);
			final Map<String, Object> tmpMap = (Map<String, Object>)((Map<String, Object>)mList.get(position)).get("taskitem");
			
			// Restoring the detail visibility from booleanList keeps each row expanded or
			// collapsed as the user left it when the list redraws.
			if(booleanList.get(position)){
				linearLayout.setVisibility(View.VISIBLE);
			}else{
				linearLayout.setVisibility(View.GONE);
			}
			//1.任务logo图片
			String urlString=tmpMap.get("tasklogo").toString();
			ImageView task_logo=(ImageView) view.findViewById(R.id.imageView_tmp_listView_mine_my_task);
			task_logo.setImageResource(R.drawable.ic_launcher);
			// The pool is created on the first task row and shared by all later logo loads of every
			// task list, at five threads.
			if (pool == null) {
				pool = Executors.newFixedThreadPool(5);
			}
			new HttpUtils().repeatBindImageAsynLoadCache(pool, urlString, task_logo, true, 140);
			
			//2.任务名称
			TextView task_type=(TextView) view.findViewById(R.id.textView_tmp_listView_mine_my_task_task_type);
			task_type.setText(tmpMap.get("taskName").toString());
			
			//3.任务简介,taskSummary
			TextView task_title=(TextView) view.findViewById(R.id.textView_listview_my_task_taskName);
			task_title.setText(tmpMap.get("taskSummary").toString());
			
			//4.任务说明,
			TextView task_detail=(TextView) view.findViewById(R.id.textView_tmp_listView_mine_my_task_task_introduction);
			// A missing description arrives as the text null or as empty, and both show as blank.
			if(tmpMap.get("taskDesc").toString().equals("null")||tmpMap.get("taskDesc").toString().length()==0){
				task_detail.setText("");
			}else{
				task_detail.setText(transformString(tmpMap.get("taskDesc").toString()));
			}
				
			
			//5.按钮,用于领取
			final Button btnReceive=(Button) view.findViewById(R.id.button_tmp_listview_my_task_receive);
			//6.任务进度
			TextView tv_renum=(TextView) view.findViewById(R.id.tv_tmp_listview_my_task_renum);
			
			tv_renum.setText(tmpMap.get("schedule").toString());//schedule
			
			
			//任务是否完成，是否显示领取按钮
			if(tmpMap.get("isFinish").equals("true")&&tmpMap.get("isShow").equals("false")){
				btnReceive.setBackgroundResource(R.drawable.register_btn_lq);
				btnReceive.setTextColor(Color.parseColor("#ffffff"));
				btnReceive.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
					Log.i("msg",tmpMap.get("taskId")+"");
						// Disabling the button and setting isShow to true in the shared task map
						// stop a second claim; on the next redraw the row falls into the claimed
						// branch.
						btnReceive.setEnabled(false);
						tmpMap.put("isShow", "true");
						//领取任务
						String urlString = mContext.getString(R.string.url_webroot)+mContext.getString(R.string.action_saveTaskPrize);
						Map<String,Object> params = new HashMap<String,Object>();
						
						params.put("uid", mUid);
						
						params.put("taskid", Integer.parseInt(tmpMap.get("taskId").toString()));
						
						params.put("isvalid", true);
						
						params.put("tticode", tmpMap.get("taskcode").toString());
						
						new HttpUtils().httpPostContent(mContext, urlString, params, mHandler, mHandlerWhat, true);
					    
						
						//更新有裕币的值,
						if(fubigoodsMap!=null&&fubigoodsMap.get("goodsName").toString().equals("富币")){
							int foxcoinString=Integer.parseInt(NewFoxAppManager.getInstance().getFoxUser().get("FUA_FoxCoin").toString());
							int add_one=foxcoinString+Integer.parseInt(fubigoodsMap.get("number").toString());
							Map<String, Object> foxUser=NewFoxAppManager.getInstance().getFoxUser();
							foxUser.put("FUA_FoxCoin", add_one);
							NewFoxAppManager.getInstance().setFoxUser(foxUser);
						}
						
						
					}
				});
				
			}else if(tmpMap.get("isFinish").equals("true")&&tmpMap.get("isShow").equals("true")){
					btnReceive.setText("已领取");
					btnReceive.setTextColor(Color.parseColor("#969696"));
					btnReceive.setBackgroundResource(R.drawable.register_btn_ylq);
			}else if(tmpMap.get("isFinish").equals("false")){
					btnReceive.setText("未完成");
					btnReceive.setTextColor(Color.parseColor("#ffffff"));
					btnReceive.setBackgroundResource(R.drawable.register_btn_wwc);
			}
			
			
				//箭头按钮
			ImageButton imageButton_arrow = (ImageButton)view.findViewById(R.id.imageButton_mine_my_task_arrow);
			// The listener gets the claim button so it can hide it while the detail is open.
			imageButton_arrow.setOnClickListener(new MyClickListener(linearLayout, btnReceive,position));
		}
		
		return view;
		
		}
	
	/**
	 * Toggles one row's detail panel and its flag in booleanList; the position is fixed when
	 * getView builds the row.
	 */
	class MyClickListener implements OnClickListener{
    	
		private LinearLayout linearLayout;
    	private View mView;
    	private int mPosition;
    	
		public MyClickListener(LinearLayout linearLayout, View view ,int position) {
			
			this.linearLayout = linearLayout;
			this.mView = view;
			this.mPosition = position;
		}
		
		
		
		@Override
		public void onClick(View v) {
			// Collapsing shows the claim button again and turns the arrow down.
			if(booleanList.get(mPosition)){
				Button btn=(Button) mView;
				btn.setVisibility(View.VISIBLE);
				
				ImageButton imageButton =(ImageButton)v;
				linearLayout.setVisibility(View.GONE);
				booleanList.set(mPosition, false);
				imageButton.setBackgroundResource(R.drawable.mine_my_task_arrow_down);
				Log.i("msg", "向下");
			}else{
				ImageButton imageButton =(ImageButton)v;
				Button btn=(Button) mView;
				btn.setVisibility(View.GONE);
				linearLayout.setVisibility(View.VISIBLE);
				booleanList.set(mPosition, true);
				imageButton.setBackgroundResource(R.drawable.mine_my_task_arrow_up);
				Log.i("msg", "向上");
				// Expanding notifies the host, so setOnListViewbuttOnClick must be called before
				// any row is expanded, as the listener is used here directly.
				onListviewButtonClick.onReceiveClick(mPosition);
			}
		}  		
	}
	
	private String transformString(String string){
		
		 // Turns escaped sequences left in the text into real ones: a backslash followed by n
		 // becomes a line break, a backslash followed by r a carriage return, and a backslash
		 // followed by t a single space.
		 String newString=string.replace("\\t", " ").replace("\\r", "\r").replace("\\n", "\n");
		
		return newString;
	}
	
	/**
    * 声明自定义的适配器的监听器。
    */
   private MyTaskAdapter.OnListViewButtOnClick onListviewButtonClick;

   /**
    * 声明自定义的接口。
    */
   public interface OnListViewButtOnClick {
       public void onReceiveClick(int position);
   }

   /**
    * 设置按钮监听器
    * @param onListViewButtOnClick
    */
   public void setOnListViewbuttOnClick(MyTaskAdapter.OnListViewButtOnClick onListViewButtOnClick) {
	   onListviewButtonClick = onListViewButtOnClick;
   }
	
}
