/*
 * Shows the circles the logged-in user has joined. The list is filled first from a per-user text
 * cache and then refreshed by a server request whose reply reaches a Handler. The handler saves a
 * changed reply to the cache and rebinds it. The adapter reads the activity's list field directly,
 * so replacing that field and notifying the adapter is how new data appears. Leaving a circle
 * posts an exit request and drops the row locally at once, and a list footer opens the full circle
 * catalogue.
 */
package com.valvatra.newfoxlife;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.ListView;
import android.widget.TextView;

import com.brasavel.CommonUtils.ImageHelper;
import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.baseActivity.FoxBaseActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.msgdb.FoxTextCache;
import com.valvatra.newfoxlife.msgdb.FoxTextCacheHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的积极圈
 */
public class MyCircleActivity extends FoxBaseActivity implements OnClickListener {

	private ListView mListView;
	
	private ImageButton mReturn;
	private ImageButton mSearch;
	private MyAdapter adapter;
	private Context context;
	
	/**
	 * Message what codes that route HttpUtils replies in handler: 1 for the joined-circle list, 2
	 * for an exit reply.
	 */
	private final int HANDLER_MY_CIRCLE = 1;
	private final int HANDLER_EXIT_CIRCLE = 2;
	/**
	 * Set by getData from the base user's BUA_Id and reused by getExitData, so an exit request
	 * carries the uid from the most recent getData call.
	 */
	private int uid = 0;
	private int cid = 0;
	
	private final String CACHE_MY_CIRCLE = "my circle cache";
	
	/**
	 * Rows shown by MyAdapter. bindMyCircleList replaces the whole list with the server's groups,
	 * and exits remove single entries.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NewFoxAppManager.getInstance().addActivity(this);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_circle_activity);
		
		mReturn = (ImageButton) findViewById(R.id.my_circle_return_button);
		mReturn.setOnClickListener(this);
		mSearch = (ImageButton) findViewById(R.id.my_circle_search_imageButton);
		mSearch.setOnClickListener(this);
		
		mListView = (ListView) findViewById(R.id.show_my_circle_listView);
		// The footer sits below the last circle row and opens AllCircleActivity when tapped.
		View view = LayoutInflater.from(this).inflate(R.layout.my_circle_buttom_all_crlcle_button, null);
		view.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyCircleActivity.this,AllCircleActivity.class);
				startActivity(intent);
			}
		});
		mListView.addFooterView(view);
		
		adapter = new MyAdapter(this);
		mListView.setAdapter(adapter);
		
		// With a cached reply the rows appear at once and no progress dialog is shown. Without
		// one, the dialog stays until handler dismisses it on the first reply.
		if(getCache() != null){
			String jsonString = getCache().getValue();
			bindMyCircleList(jsonString);
		}else{
			showLoadProgressDialog(this);
		}
		
		// The network refresh runs whether or not the cache was used. onResume also calls getData,
		// so a fresh start sends the request twice.
		getData();
	}
	/**
	 * Posts uid to the getMyGroups action, and the reply comes back under HANDLER_MY_CIRCLE.
	 * Parsing BUA_Id needs a base user that holds that entry.
	 */
	private void getData(){
		String urlString = getString(R.string.url_webroot) + getString(R.string.action_getMyGroups);
		Map<String, Object> map_updata = new HashMap<String, Object>();
		uid = Integer.parseInt(NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id").toString());
		map_updata.put("uid", uid);
		new HttpUtils().httpPostContent(this, urlString, map_updata, handler, HANDLER_MY_CIRCLE, true);
	}
	
	/**
	 * Posts the circle id and the stored uid to the exitGroup action, and the reply comes back
	 * under HANDLER_EXIT_CIRCLE.
	 */
	private void getExitData(int id){
		String exitString = getString(R.string.url_webroot) + getString(R.string.action_exitGroup);
		Map<String, Object> parms = new HashMap<String, Object>();
		cid = id;
		System.out.println("this" + cid);
		parms.put("id", cid);
		parms.put("uid", uid);
		new HttpUtils().httpPostContent(this, exitString, parms, handler,HANDLER_EXIT_CIRCLE,true);
	}
	/**
	 * On confirm, the exit request is sent and the row at position is removed without waiting for
	 * the server reply.
	 */
	public void showExitDialog(final int position,final int id){
		new AlertDialog.Builder(this)
		.setTitle("提示")
		.setMessage("确定要退出吗？")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				getExitData(id);
				list.remove(position);
				adapter.notifyDataSetChanged();
				
			} 
		})
		.setNegativeButton("取消", null)
		.show();
	}
	/**
	 * Turns the JSON into nested maps and swaps list for data.groups only when hasValue reads
	 * "true". Any other value keeps the current rows, and malformed JSON is only logged.
	 */
	private void bindMyCircleList(String jsonString){
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			Map<String, Object> map = new HashMap<String, Object>();
			map = JsonHelper.jsonObjectToMap(jsonObject, map);
			
			if(map.get("hasValue").toString().equals("true")){
				list = (List<Map<String, Object>>) ((Map<String, Object>)map.get("data")).get("groups");
				adapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Example: a logged-in user with BUA_Id 42 gives "my circle cache42", while a logged-out user
	 * gets the bare prefix.
	 */
	private String getKey(){
		return NewFoxAppManager.getInstance().isLogin() ?CACHE_MY_CIRCLE + NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id") :  CACHE_MY_CIRCLE;
	}
	
	/**
	 * Builds a new helper on each call and returns the stored entry for getKey, or null when
	 * nothing is cached.
	 */
	private FoxTextCache getCache(){
		FoxTextCacheHelper fHelper = new FoxTextCacheHelper(this, MyCircleActivity.class);
		FoxTextCache cache = fHelper.getCache(getKey());
		return cache;
	}

	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			// Every reply dismisses the progress dialog first, whichever request it answers.
			if(progressDialog != null){
				progressDialog.dismiss();
			}

			if(msg.what == HANDLER_MY_CIRCLE){
				byte[] data_byte = ((HttpUtils)msg.obj).getData();
				String jsonString = new String(data_byte);
				
				// A reply identical to the cached text skips both the save and the rebind.
				if(getCache() != null && getCache().getValue().equals(jsonString)){
					//本地有缓存，且网上数据无变化 返回
					return;
				}
				//保存缓存
				FoxTextCacheHelper f_CacheHelper  = new FoxTextCacheHelper(MyCircleActivity.this, MyCircleActivity.class);
				f_CacheHelper.saveCache(getKey(), jsonString);
				
				bindMyCircleList(jsonString);
			
			}
			// The row was already removed when the exit was sent, so a true hasValue only
			// refreshes the adapter. Parse errors are swallowed.
			if(msg.what == HANDLER_EXIT_CIRCLE){
				try {
					byte[] exit_byte = ((HttpUtils)msg.obj).getData();
					String exitString = new String(exit_byte);

					
					JSONObject exit_json = new JSONObject(exitString);
					Map<String, Object> exit_map = new HashMap<String, Object>();
					exit_map = JsonHelper.jsonObjectToMap(exit_json, exit_map);
					
					System.out.println("*************"+ exit_map.get("hasValue").toString());
					if(exit_map.get("hasValue").toString().equals("true")){
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
				}
			}
		};
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		getData();
	}
	private class MyAdapter extends BaseAdapter{
		private Context context;

		public MyAdapter(Context context) {
			this.context = context;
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

		@SuppressLint("NewApi")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(MyCircleActivity.this).inflate(R.layout.tmp_my_circle_listview_item, null);
			
			final Map<String, Object> maps = list.get(position);
			// The row's map is kept in its tag so the click handler can read its id and tags.
			view.setTag(maps);
			view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Map<String, Object> tMap = (Map<String, Object>) v.getTag();
					
					Intent intent = new Intent(context,CircleDetailActivity.class);
					intent.putExtra("circle_id", tMap.get("id").toString());
					// The cast needs the tags value to be an ArrayList. It is passed to
					// CircleDetailActivity as a Serializable extra next to the id string.
					intent.putExtra("tags",(Serializable) ((ArrayList<Map<String, Object>>)tMap.get("tags")));
					
					context.startActivity(intent);
				}
			});
			
			Holder holder = new Holder();
			
			holder.icon = (ImageView) view.findViewById(R.id.my_circle_item_logo);
			holder.name = (TextView) view.findViewById(R.id.my_circle_item_name);
			holder.describe = (TextView) view.findViewById(R.id.my_circle_item_des);
			holder.peopleCount = (TextView) view.findViewById(R.id.my_circle_item_people_count_textView);
			holder.allCount = (TextView) view.findViewById(R.id.my_circle_item_report_theme_count_textView);
			holder.todayCount = (TextView) view.findViewById(R.id.my_circle_item_today_report_theme_count_textView);
			holder.exitBtn = (ImageButton) view.findViewById(R.id.my_circle_item_exit_imageButton);
			
			Map<String, Object> map = list.get(position);

			//logo
			String urlImage = map.get("logo").toString();
			// The rounded default icon is set first. HttpUtils is then asked to bind the remote
			// logo to the same view with the same 120 rounding.
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fox_circle_default_icon);
			bitmap = ImageHelper.toRoundCorner(bitmap,120);
			holder.icon.setImageBitmap(bitmap);
			new HttpUtils().repeatBindImage(urlImage, holder.icon, true, 120);
			
			//name
			holder.name.setText(map.get("name").toString());
			//describe
			holder.describe.setText(map.get("introduce").toString());
			//userCount 
			holder.peopleCount.setText(map.get("userCount").toString());
			
			// TopicCount
			holder.allCount.setText(map.get("topicCount").toString());
			//todayTopic
			holder.todayCount.setText(map.get("todayTopic").toString());
			//isDefault
			if(Boolean.parseBoolean(map.get("isDefault").toString()) && holder.exitBtn != null){
				// Default circles hide the exit button, so they cannot be left from this list.
				holder.exitBtn.setVisibility(View.GONE);
			}else{
				// Other circles show the joined-state image on the button and wire it to leave.
				holder.exitBtn.setVisibility(View.VISIBLE);

				Resources resources = context.getResources();
				holder.exitBtn.setBackground(resources.getDrawable(R.drawable.all_circle_item_show_added_img));
				holder.exitBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// position is the value captured when this row was bound. Unlike
						// showExitDialog, this leaves without asking first.
						int ids = Integer.parseInt(list.get(position).get("id").toString());
						getExitData(ids);
						list.remove(position);
						adapter.notifyDataSetChanged();
							
						}
					});
			}
			return view;
		}
		
		private class Holder{
			ImageView icon;//logo
			TextView name;
			TextView describe;//简介
			TextView peopleCount;
			TextView allCount; 
			TextView todayCount;
			ImageButton exitBtn;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.my_circle_return_button:
			
			finish();
			
			break;
		case R.id.my_circle_search_imageButton:
			
			Intent intent = new Intent(this,SearchActivity.class);
			startActivity(intent);

			break;

		default:
			break;
		}
	}
	
}
