/*
 * Shows a list of users matching a search keyword and lets the user rerun the search or open a
 * user's profile. The first list comes from the user list held in SearchActivity, and the keyword
 * from the launching Intent fills the search box. Pressing Enter in the box or tapping the search
 * button posts the box text to the user-search action. The reply reaches the handler, which swaps
 * the adapter's list. Tapping a row opens OthersDataActivity with the row's id: at once when
 * isFoxUser is true, or else after the login dialog sends message 68 back to the handler, which
 * uses the id saved in userID.
 */
package com.valvatra.newfoxlife;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.baseActivity.BaseActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.ui.logRecord.OthersDataActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SearchUserListViewActivity extends BaseActivity implements View.OnClickListener
{
	///返回按钮
	public ImageButton user_return_button;
	///列表内容
	public ListView user_listview;
	///列表适配器
	public SearchUserListViewAdapter userlistAdapter;
	////搜索按钮
	private ImageButton searchButton;
	///搜索文本框
	public EditText inPut;
	///搜索关键字
	private String keyString;
	
	/**
	 * Id of the last row tapped while not logged in; the handler's message 68 branch reads it to
	 * open that user's profile.
	 */
	private String userID;
	////获取关键字返回的hanlder标识
	private final int HANDLER_WHAT_FOR_INTENT_GET_KEYSTRING=1;
	////用户搜索的hanlder标识
	private final int HANDLER_WHAT_FOR_POST_KEYSTRING=2;
	////传入的用户列表
	private List<Map<String,Object>> maps_intent=new ArrayList<Map<String,Object>>();
	////搜索返回的用户列表
	private List<Map<String,Object>> maps_post=new ArrayList<Map<String,Object>>();

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		NewFoxAppManager.getInstance().addActivity(this);
		// This must come before setContentView below, because Android rejects window feature
		// requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		////接收上一个页面传递过来的keystring值
		Intent intent = this.getIntent();
		// The launching Intent must carry a keyString extra; if it is absent, getStringExtra gives
		// null and toString throws before the layout is set.
		keyString= intent.getStringExtra("keyString").toString();
		setContentView(R.layout.fox_search_more_user_listview_activity);
		user_return_button=(ImageButton)findViewById(R.id.search_user_return_button);
		user_return_button.setOnClickListener(this);
		user_listview=(ListView)findViewById(R.id.user_listview);
		maps_intent=SearchActivity.maps_user;
		userlistAdapter=new SearchUserListViewAdapter(SearchUserListViewActivity.this, maps_intent);
	    user_listview.setAdapter(userlistAdapter);
	    
	    searchButton=(ImageButton)findViewById(R.id.search_search_user_button);
	    searchButton.setOnClickListener(this);
	    inPut=(EditText)findViewById(R.id.search_user_title_edit);
		inPut.setText(keyString);
		
		inPut.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Only the key-down half of Enter starts a search, so one press posts once rather
				// than twice.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
				{
					String postKeyString=inPut.getText().toString();
					// Only the empty string is refused; a box holding only spaces still passes and
					// is sent as the keyword.
					if (inPut.getText().toString()!=null&&!(inPut.getText().toString()).equals(""))
					{
						String postUrlString = getString(R.string.url_webroot)+ getString(R.string.action_searchUser);
						Map<String, Object> postParms = new HashMap<String, Object>();
						postParms.put("keyString", postKeyString);
						// Asks for page 1 with 20 per page; this screen never requests a later
						// page.
						postParms.put("pageIndex", 1);
		            	postParms.put("pageSize", 20);
		            	// The reply arrives on handler with what 2, which replaces the list or
		            	// shows a toast.
		            	new HttpUtils().httpPostContent(SearchUserListViewActivity.this, postUrlString, postParms, handler, HANDLER_WHAT_FOR_POST_KEYSTRING, true);
		            	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    			// 隐藏软键盘
		    			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
		    					InputMethodManager.HIDE_NOT_ALWAYS);
					}else{
						Toast.makeText(SearchUserListViewActivity.this, "搜索内容不能为空", Toast.LENGTH_SHORT).show();
					}
				}
				// Returning false leaves the key event unconsumed, so the EditText still gets its
				// default handling of Enter.
				return false;
			}
		});
		inPut.addTextChangedListener(
	            new TextWatcher()
				{
	                @Override
	                public void onTextChanged(CharSequence s, int start, int before, int count) 
	                {
	                }
	                @Override
	                public void beforeTextChanged(CharSequence s, int start, int count,int after)
	                {
	                }
	                @Override
	                public void afterTextChanged(Editable s) 
	                {
	                }
			 });
	}
	private void getData()
	{
		String urlString = getString(R.string.url_webroot)+ getString(R.string.action_searchUser);
		Map<String, Object> parms = new HashMap<String, Object>();
		parms.put("keyString", keyString);
		parms.put("pageIndex", 1);
        parms.put("pageSize", 20);
        new HttpUtils().httpPostContent(this, urlString, parms, handler, HANDLER_WHAT_FOR_INTENT_GET_KEYSTRING, true);
	}
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.search_user_return_button:
			finish();
			break;
		case R.id.search_search_user_button:
			// Same request and checks as the Enter key path in onCreate, so a change to the
			// parameters must be made in both places.
			String postKeyString=inPut.getText().toString();
			if (inPut.getText().toString()!=null&&!(inPut.getText().toString()).equals(""))
			{
				String postUrlString = getString(R.string.url_webroot)+ getString(R.string.action_searchUser);
				Map<String, Object> postParms = new HashMap<String, Object>();
				postParms.put("keyString", postKeyString);
				postParms.put("pageIndex", 1);
            	postParms.put("pageSize", 20);
            	new HttpUtils().httpPostContent(this, postUrlString, postParms, handler, HANDLER_WHAT_FOR_POST_KEYSTRING, true);
            	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    			// 隐藏软键盘
    			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
    					InputMethodManager.HIDE_NOT_ALWAYS);
			}else{
				Toast.makeText(SearchUserListViewActivity.this, "搜索内容不能为空", Toast.LENGTH_SHORT).show();
			}
			break;
		default:break;
		}
	}
	/**
	 * searchmore adapter
	 * 
	 */
	class SearchUserListViewAdapter extends BaseAdapter
	{
		/**
		 * The list is held by reference, not copied: the constructor and changData store the
		 * caller's list object, so changes to it show after the next redraw.
		 */
		private List<Map<String,Object>> maps=new  ArrayList<Map<String,Object>>();
		private Context context;

		private SearchUserListViewAdapter(Context context, List<Map<String,Object>> maps)
		{
			this.context = context;
			this.maps = maps;
		}
		// 更改数据
		private void changData(List<Map<String,Object>> maps)
		{
			// Swapping the reference and then calling notifyDataSetChanged makes the ListView ask
			// getCount and getView again against the new list.
			this.maps=maps;
			notifyDataSetChanged();
		}

		public int getCount()
		{
			return maps.size();
		}

		public Object getItem(int position)
		{
			return maps.get(position);
		}

		public long getItemId(int position)
		{
			// The row id is just the position, so an id does not follow a user across list swaps.
			return position;
		}
		public View getView(int position, View view, ViewGroup parent)
		{
			view = LayoutInflater.from(context).inflate(R.layout.fox_search_more_user_listview_item, null);
			Holder holder = new Holder();
			holder.search_item_user_headview = (ImageView) view.findViewById(R.id.search_item_user_headview);
			holder.search_item_user_name = (TextView) view.findViewById(R.id.search_item_user_name);
			// Each row map must hold id, logo and account entries; a missing key makes toString
			// throw a NullPointerException while the row is drawn.
			final Map<String, Object> map = maps.get(position);
			String rowID=map.get("id").toString();//获取当前项的用户id
            new HttpUtils().repeatBindImage(map.get("logo").toString(), holder.search_item_user_headview, true, 120);
			holder.search_item_user_name.setText(map.get("account").toString());
			view.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Logged-in users go straight to the profile; others get the login dialog,
					// which is handed message 68 so the handler can open the profile afterwards.
					if(NewFoxAppManager.getInstance().isFoxUser())//根据是否登录显示对话框
		 			{
				
						Intent intent=new Intent();
					  	intent.setClass(SearchUserListViewActivity.this,OthersDataActivity.class);
					  	intent.putExtra("id", map.get("id").toString());
					  	startActivity(intent);
		 			}else{
		 				// userID is set to the tapped row just before the dialog opens, because
		 				// message 68 reads userID later. getView does not change it while rows
		 				// are drawn.
		 				userID=map.get("id").toString();
		 				Message message = Message.obtain();  
		 		        message.what = 68;  
		 				NewFoxAppManager.getInstance().showLoginDialog(SearchUserListViewActivity.this, handler, message);       
		 			}
					
				}
			});

			return view;
		}

		class Holder
		{
			ImageView search_item_user_headview;
			TextView search_item_user_name;
		}

	}
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			if (msg.what==HANDLER_WHAT_FOR_INTENT_GET_KEYSTRING)
			{
				try
			    {
					// msg.obj is the HttpUtils that made the request; its raw reply bytes are
					// decoded with the platform default charset and parsed as a JSON object.
					byte[] byte_intent=((HttpUtils)msg.obj).getData();
					String intentString=new String(byte_intent);
					JSONObject jo_intent=new JSONObject(intentString);
					Map<String,Object> map_intent=new HashMap<String,Object>();
					map_intent=JsonHelper.jsonObjectToMap(jo_intent, map_intent);
				    // Only a hasValue of "true" replaces the list with the data array; any other
				    // value, and any parse or cast error swallowed by the empty catch, leaves the
				    // current list shown.
				    if (map_intent.get("hasValue").toString().equals("true"))
				    {
				    	maps_intent=(List<Map<String, Object>>) map_intent.get("data");
						userlistAdapter.changData(maps_intent);
				    }
				}catch(Exception e){};
			}
			///用户搜索的handler
			if (msg.what==HANDLER_WHAT_FOR_POST_KEYSTRING)
			{
				try
			    {
					 byte[] byte_post=((HttpUtils)msg.obj).getData();
					 String postString=new String(byte_post);
					 JSONObject jo_post=new JSONObject(postString);
					 Map<String,Object> map_post=new HashMap<String,Object>();
					 map_post=JsonHelper.jsonObjectToMap(jo_post, map_post);
				    // On hasValue "true" the data list replaces the rows; otherwise a long toast,
				    // centred vertically and shifted 100 pixels up, says nothing was found, and
				    // any exception gives a short failure toast instead.
				    if (map_post.get("hasValue").toString().equals("true"))
				    {
				    	maps_post=(List<Map<String, Object>>) map_post.get("data");
						userlistAdapter.changData(maps_post);
				    }else{
				    	Toast toast=null;
				    	toast=Toast.makeText(SearchUserListViewActivity.this, "没有找到相关内容", Toast.LENGTH_LONG);
		            	toast.setGravity(Gravity.CENTER_VERTICAL , 0, -100);
		                toast.show();
				    }
				}catch(Exception e){
					Toast.makeText(SearchUserListViewActivity.this, "搜索失败", Toast.LENGTH_SHORT).show();
				};
			}
			// Opens the profile for userID, the id stored when the row was tapped before logging
			// in.
			if(msg.what==68){
				Intent intent=new Intent();
				intent.setClass(SearchUserListViewActivity.this,OthersDataActivity.class);
				intent.putExtra("id", userID);
				startActivity(intent);
			}
			
		};
	};
  
}
