/*
 * Lists a circle's members one page at a time. The first page loads in onCreate, and
 * LoadListView's onLoad callback asks for more pages while the server's recordCount exceeds the
 * rows received. Both kinds of reply arrive in one Handler, which appends each page to setAdsList,
 * the list the adapter displays. Avatars load through a five-thread pool that is created lazily
 * and shut down in onDestroy. Tapping a member opens their profile, going through the login dialog
 * first when no one is logged in.
 */
package com.valvatra.newfoxlife;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.baseActivity.FoxBaseActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.ui.logRecord.OthersDataActivity;
import com.valvatra.newfoxlife.userControls.LoadListView;
import com.valvatra.newfoxlife.userControls.LoadListView.ILoadListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 圈成员列表
 */
public class PostMemberListActivity extends FoxBaseActivity implements OnClickListener,ILoadListener {
	private ImageButton mReturn;
	private ImageButton mSearch;
	private LoadListView mListView;
	private MyAdapter adapter;
	
	/**
	 * Created by the first getView call rather than in onCreate, so it is null until a row is
	 * drawn.
	 */
	private ExecutorService pool;//线程池
	
	/**
	 * Message what codes for the first page, later pages and the profile jump after login.
	 */
	private final int HANDLER_POSTMEMBERSLIST = 1;
	private final int HANDLER_POSTMEMBERSLIST_LOAD = 2;
	
	private final int HANDLER_WHAT_FOR_ISLOGIN = 3;//是否登录 跳转
	
	/**
	 * allCount holds the server's recordCount. alreadyLoadCount adds up the rows of each accepted
	 * page, and onLoad compares the two.
	 */
	private int allCount = 0;//所有数目
	private int alreadyLoadCount = 0;//已加载数
	
	/**
	 * pageIndex starts at 1. onLoad raises it before a request, and handler lowers it again when
	 * that page fails.
	 */
	private int pageIndex = 1;
	private int pageSize = 20;
	
	/**
	 * list holds only the latest page. setAdsList gathers every page and is the adapter's data.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
	private List<Map<String, Object>> setAdsList = new ArrayList<Map<String,Object>>();
	
	private String id;// 圈子id
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		NewFoxAppManager.getInstance().addActivity(this);//为activity 管理
		setContentView(R.layout.life_post_member_activity);
		
		
		
		Intent intent = getIntent();
		// The circle id comes from the launching intent and is sent with every page request.
		id = intent.getStringExtra("id");// 圈子id
		

		mReturn = (ImageButton) findViewById(R.id.post_member_list_return_button);
		mReturn.setOnClickListener(this);
		mSearch = (ImageButton) findViewById(R.id.post_member_list_search_imageButton);
		mSearch.setOnClickListener(this);
		
		mListView = (LoadListView) findViewById(R.id.post_member_list_listView);
		mListView.setInterface(this);
		
		adapter = new MyAdapter(setAdsList, this);
		mListView.setAdapter(adapter);
		
		
		//绑定数据
		getData();
	}
	
	@Override
	protected void onDestroy() {
		//关闭线程池
		if(pool != null){
			if(!pool.isShutdown()){
				pool.shutdownNow();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * 绑定数据
	 */
	private void getData() {
		// Requests page pageIndex of pageSize members, and the reply is handled under
		// HANDLER_POSTMEMBERSLIST.
		String urlString = getString(R.string.url_webroot) + getString(R.string.action_getGroupUsers);
		HttpUtils httpUtils = new HttpUtils();
		Map<String, Object> map_updata = new HashMap<String, Object>();
		map_updata.put("id", id);
		map_updata.put("pageIndex", pageIndex);// 页面索引
		map_updata.put("pageSize", pageSize);// 页面大小
		
		//状态显示
		showLoadProgressDialog(this);
		
		httpUtils.httpPostContent(this, urlString, map_updata, handler, HANDLER_POSTMEMBERSLIST, true);
	}
	
	@Override
	public void onLoad() {
		// Example with recordCount 45 and pageSize 20: after page 1 the gap is 25, so page 2 is
		// fetched. After page 3 alreadyLoadCount is 45, and the next call only ends the loading
		// state.
		if(allCount - alreadyLoadCount > 0){
			pageIndex ++;
			String urlString = getString(R.string.url_webroot) + getString(R.string.action_getGroupUsers);
			HttpUtils httpUtils = new HttpUtils();
			Map<String, Object> map_updata = new HashMap<String, Object>();
			map_updata.put("id", id);
			map_updata.put("pageIndex", pageIndex);// 页面索引
			map_updata.put("pageSize", pageSize);// 页面大小
			//状态显示
			showLoadProgressDialog(this);
			
			httpUtils.httpPostContent(this, urlString, map_updata, handler, HANDLER_POSTMEMBERSLIST_LOAD, true);
		
		}else{
			mListView.loadComplete();
		}
		
	}
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if(progressDialog!=null){
				progressDialog.dismiss();
			}
			if(msg.what == HANDLER_POSTMEMBERSLIST){
				byte[] data_byte = ((HttpUtils)msg.obj).getData();
				String jsonString = new String(data_byte);
				try {
					JSONObject jObject = new JSONObject(jsonString);
					// A false hasValue leaves the list empty. A missing key or bad JSON throws,
					// and the exception is swallowed.
					if(Boolean.parseBoolean(jObject.getString("hasValue"))){
						Map<String, Object> map = new HashMap<String, Object>();
						map = JsonHelper.jsonObjectToMap(jObject, map);
						
						list = (List<Map<String, Object>>) map.get("data");
						allCount = (Integer.parseInt(map.get("recordCount").toString()));
						
						alreadyLoadCount = alreadyLoadCount + list.size();
						
						// Pages are appended rather than replaced, so setAdsList and
						// alreadyLoadCount grow together.
						setAdsList.addAll(list);
						// changeData gets the same list the adapter already holds, so this call
						// mainly triggers a redraw.
						adapter.changeData(setAdsList);
					}
				} catch (Exception e) {
				}
				
			}
			if(msg.what == HANDLER_POSTMEMBERSLIST_LOAD){
				boolean loaded = false;
				byte[] data_byte = ((HttpUtils)msg.obj).getData();
				String jsonString = new String(data_byte);
				try {
					JSONObject jObject = new JSONObject(jsonString);
					if(Boolean.parseBoolean(jObject.getString("hasValue"))){
						Map<String, Object> map = new HashMap<String, Object>();
						map = JsonHelper.jsonObjectToMap(jObject, map);
						
						list = (List<Map<String, Object>>) map.get("data");
						allCount = (Integer.parseInt(map.get("recordCount").toString()));
						
						alreadyLoadCount = alreadyLoadCount + list.size();
						
						setAdsList.addAll(list);
						adapter.changeData(setAdsList);
						
						// The page counts as loaded only when hasValue is true.
						loaded = true;
					}
				} catch (Exception e) {
				}
				// Undoing the increment from onLoad makes the next scroll retry the same page
				// instead of skipping it.
				if(!loaded){
					pageIndex --;
				}
				// Runs after both success and failure, so this branch always ends the list's
				// loading state.
				mListView.loadComplete();
				
			}
			/**
			 * 获取是否登录结果
			 */
			if(msg.what == HANDLER_WHAT_FOR_ISLOGIN){
				// msg.obj is the member id string put there by the row click handler.
				String uid = (String) msg.obj;
				Intent intent = new Intent(PostMemberListActivity.this,OthersDataActivity.class);
				intent.putExtra("id", uid);
				startActivity(intent);
			}
			
		};
	};
	
	private class MyAdapter extends BaseAdapter{
		private List<Map<String, Object>> maps;
		private Context context;
		
		
		public MyAdapter(List<Map<String, Object>> maps, Context context) {
			this.context = context;
			this.maps = maps;
		}

		public void changeData(List<Map<String, Object>> maps){
			this.maps = maps;
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return maps.size();
		}

		@Override
		public Object getItem(int position) {
			return maps.get(position );
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(context).inflate(R.layout.post_member_list_item, null);
			ImageView header = (ImageView) view.findViewById(R.id.post_member_list_item_header);
			TextView people = (TextView) view.findViewById(R.id.post_member_list_item_people);
			LinearLayout mLinear = (LinearLayout) view.findViewById(R.id.post_member_linear);
			mLinear.setVisibility(View.GONE);
			
			
			Map<String, Object> map = maps.get(position);
			String headerUrl = map.get("logo").toString();
			String name = map.get("nickName").toString();
			//绑定数据
			if(pool == null){
				// Five threads are shared by the avatar loads of all rows, and onDestroy shuts
				// them down.
				pool = Executors.newFixedThreadPool(5);
			}
			new HttpUtils().repeatBindImageAsynLoadCache(pool, headerUrl, header,true, 120);
			people.setText(name);
			
			view.setTag(map);
			view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Map<String, Object> tMap = (Map<String, Object>) v.getTag();
					// Logged-in users go straight to the profile. Otherwise the id is packed into
					// a HANDLER_WHAT_FOR_ISLOGIN message for showLoginDialog, and handler opens
					// the profile if that message is delivered back.
					if(NewFoxAppManager.getInstance().isLogin()){
						Intent intent = new Intent(PostMemberListActivity.this,OthersDataActivity.class);
						intent.putExtra("id", tMap.get("id").toString());
						startActivity(intent);
					}else{
						Message msg = new Message();
						msg.what = HANDLER_WHAT_FOR_ISLOGIN;
						msg.obj = tMap.get("id").toString();
						NewFoxAppManager.getInstance().showLoginDialog(PostMemberListActivity.this, handler, msg);
					}
				}
			});
			return view;
		}
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.post_member_list_return_button:
			finish();
			break;
		case R.id.post_member_list_search_imageButton:
			Intent intentSearch = new Intent(this,SearchActivity.class);
			startActivity(intentSearch);
			break;
		}
	}
}
