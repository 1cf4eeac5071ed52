/*
 * Shows a fixed ranking list. onCreate binds the back and refresh buttons and the list view, then
 * calls requestData. requestData fills datalist with five generated rows and posts a message to
 * uiHandler. The handler then calls bindData, which builds a SimpleAdapter over those rows, so the
 * list is filled on a later pass of the main looper rather than inside onCreate.
 */
package com.valvatra.newfoxlife.ui.mine;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.baseActivity.FoxBaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MineTopicRankingActivity extends FoxBaseActivity implements View.OnClickListener {
	
	private ImageButton        btnBack;
	private Button             btnRefresh;
	private ListView           listView;
	private SimpleAdapter      adapter;
	/**
	 * Message code that uiHandler checks before it binds the list.
	 */
	private final int          HANDLE_WHAT_FOR_REQUEST_DATA = 1;
	/**
	 * Rows for the adapter; each is a map keyed by the four column names that bindData maps onto
	 * text views.
	 */
	private List<Map<String, Object>> datalist=new ArrayList<Map<String,Object>>();
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_topic_ranking_activity);
		btnBack=(ImageButton)findViewById(R.id.imageButton_mine_topic_ranking_back);
		btnBack.setOnClickListener(this);
		btnRefresh=(Button)findViewById(R.id.button_mine_topic_ranking_refresh);
		btnRefresh.setOnClickListener(this);
		
		listView=(ListView)findViewById(R.id.loadListView_mine_topic_ranking);
		
		requestData();
	}

	/**
	 * Appends five maps keyed content, name, replyCount and ranking, each value ending in the loop
	 * index 0 to 4, so the first row's ranking is "100" and the last is "104". datalist is not
	 * cleared here, so a second call would append five more rows.
	 */
	private void requestData() {
		for(int i=0;i<5;i++){
			Map<String, Object> map=new HashMap<String, Object>();
			map.put("content", "顺江小区吃鱼"+i);
			map.put("name", "老王"+i);
			map.put("replyCount", "100"+i);
			map.put("ranking", "10"+i);
			
			datalist.add(map);
		}
		// Sending through uiHandler defers the binding until the queued message is handled, after
		// onCreate has returned.
		Message message=new Message();
		message.what=HANDLE_WHAT_FOR_REQUEST_DATA;
		uiHandler.sendMessage(message);
		
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==btnBack.getId()){
		}else if(v.getId()==btnRefresh.getId()){
		}
		
	}
	
	private Handler uiHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==HANDLE_WHAT_FOR_REQUEST_DATA){
				bindData();
			}
		}
	};

	private void bindData() {
		// The key array and the id array pair up by position: content, name, replyCount and
		// ranking go to the content, name, reply-count and sort text views in that order, so both
		// arrays must change together.
		adapter =new SimpleAdapter(this, datalist,R.layout.tmp_of_listview_mine_topic_ranking,
					new String []{"content","name","replyCount","ranking"},
					new int[]{R.id.textview_tmp_of_listview_mine_topic_ranking_content,
								R.id.textview_tmp_of_listview_mine_topic_ranking_name,
								R.id.textview_tmp_of_listview_mine_topic_ranking_reply_count,
								R.id.textview_tmp_of_listview_mine_topic_ranking_sort});
		
		listView.setAdapter(adapter);
	}
  
}
