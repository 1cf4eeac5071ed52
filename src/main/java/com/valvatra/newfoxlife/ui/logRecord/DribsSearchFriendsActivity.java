/*
 * Searches other users by keyword and lists the matches. Pressing Enter in the input box and
 * tapping the search button both post the same request with what code 17 and uiHandler as its
 * target. On a reply flagged hasValue, the handler swaps in the returned user list behind a new
 * MyAdapter. Each row shows a user's logo, account and gender, and tapping a row opens
 * OthersDataActivity for that user's id.
 */
package com.valvatra.newfoxlife.ui.logRecord;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DribsSearchFriendsActivity extends Activity implements OnClickListener{
	
	private ImageButton mReturn;
	private EditText mInput;
	private Button btnSearch;
	private ListView listView;
	private MyAdapter adapter;	
	
	/**
	 * Starts empty, and the list view has no adapter until the first successful reply replaces
	 * this list.
	 */
	private List<Map<String,Object>> dataList = new ArrayList<Map<String,Object>>();

	protected void onCreate(Bundle savedInstanceState) {
		
		// The window feature has to be requested before setContentView adds the content, so this
		// line comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		NewFoxAppManager.getInstance().addActivity(this);
		setContentView(R.layout.drib_search_friends_activity);	
		
		mReturn = (ImageButton) findViewById(R.id.imageButton_edu_app_srore_show_comment_back);
		mReturn.setOnClickListener(this);
			
		listView = (ListView)findViewById(R.id.listView_dribs_search_friends);
		
		mInput = (EditText)findViewById(R.id.btn_dribs_search_friends_input);		
		mInput.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View arg0, int keyCode, KeyEvent event) {
				// Only the ACTION_DOWN half of the Enter key sends, so one key press makes one
				// request instead of two (down and up).
				if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN){
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					// The keyboard is closed before the request so the results list is not hidden
					// behind it.
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					String keyString = mInput.getText().toString();
					String url = getString(R.string.url_webroot)+getString(R.string.action_searchUser);
					HttpUtils httpUtils = new HttpUtils();
					Map<String, Object> parms = new HashMap<String, Object>();
					parms.put("keyString", keyString);
					// Only the first page of at most 20 matches is asked for; no later page is
					// requested anywhere here.
					parms.put("pageIndex", 1);
					parms.put("pageSize", 20);															
					// The code 17 passed here is the value uiHandler checks, so both senders must
					// keep using the same number.
					httpUtils.httpPostContent(DribsSearchFriendsActivity.this, url, parms, uiHandler, 17, true);
				}
				// Returning false leaves the key event unconsumed, so the EditText still gets its
				// normal handling of Enter.
				return false;
			}
		});
		
		
		btnSearch = (Button)findViewById(R.id.btn_dribs_search_friends_search);
		btnSearch.setOnClickListener(this);		
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.imageButton_edu_app_srore_show_comment_back) {
			// 返回上页面
			finish();
		}
		
		// This is a separate if rather than an else, so each click is tested against both ids;
		// this branch builds the same request as the Enter key path.
		if(v.getId()==btnSearch.getId()){
			String keyString = mInput.getText().toString();
			String url = getString(R.string.url_webroot)+getString(R.string.action_searchUser);
			HttpUtils httpUtils = new HttpUtils();
			Map<String, Object> parms = new HashMap<String, Object>();
			parms.put("keyString", keyString);
			parms.put("pageIndex", 1);
			parms.put("pageSize", 20);															
			httpUtils.httpPostContent(DribsSearchFriendsActivity.this, url, parms, uiHandler, 17, true);
		}
		
	}
	
	 //如果想点击屏幕上其他地方关闭软键盘，需要重写这个方法
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The activity only gets touches that no child view consumed, so this closes the keyboard
        // for taps on empty areas of the screen.
        im.hideSoftInputFromWindow(this.getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        return super.onTouchEvent(event);
    }

	private Handler uiHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {

			if(msg.what==17){
				byte[] byteData = ((HttpUtils)msg.obj).getData();
				// Bytes are decoded with the platform's default charset before JSON parsing.
				String strData = new String(byteData);
				try {
					JSONObject jo = new JSONObject(strData);
					Map<String, Object> userMap = new HashMap<String, Object>();
					userMap = JsonHelper.jsonObjectToMap(jo, userMap);
					// The condition matches only when the parsed hasValue value is the string
					// "true".
					if(userMap.get("hasValue").equals("true")){
						dataList = (List<Map<String, Object>>)userMap.get("data");
						// A new adapter per reply replaces earlier results rather than adding to
						// them.
						adapter = new MyAdapter(dataList, DribsSearchFriendsActivity.this);
						listView.setAdapter(adapter);						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
	};

	/**
	 * Reads rows straight from the list passed to its constructor; the position doubles as the row
	 * id.
	 */
	public class MyAdapter extends BaseAdapter{
		
		private List<Map<String, Object>> mList;  
		Context context;  

		public MyAdapter(List<Map<String, Object>> list,Context mContext){
			this.mList = list;  
	        context = mContext;  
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
		public View getView(int position, View convertView, ViewGroup arg2) {
			// A new row is inflated for every call, and convertView is not reused.
			View view = LayoutInflater.from(DribsSearchFriendsActivity.this).inflate(R.layout.tmp_dribs_search_friends_item, null);
			// Declared final so the row's click listener below can capture this user's map.
			final Map<String, Object> map = (Map<String, Object>)getItem(position);
			ImageView headImg = (ImageView)view.findViewById(R.id.imageView_dribs_search_friends_item_headImg);
			
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.repeatBindImage(map.get("logo").toString(), headImg, true, 120);
			
			TextView textViewName = (TextView)view.findViewById(R.id.textView_dribs_search_friends_item_name);
			textViewName.setText(map.get("account").toString());
			ImageView genderImg = (ImageView)view.findViewById(R.id.imageView_dribs_search_friends_item_gender);
			// Boolean.parseBoolean gives true only for "true" in any letter case, so "true" shows
			// the boy icon and any other text shows the girl icon.
			boolean sex = Boolean.parseBoolean(map.get("sex").toString());
			if(sex){
				genderImg.setImageResource(R.drawable.dribs_main_nearby_people_sex_boy);
			}else{
				genderImg.setImageResource(R.drawable.dribs_main_nearby_people_sex_girl);
			}
			view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(DribsSearchFriendsActivity.this, OthersDataActivity.class);
					// The user id travels to OthersDataActivity as a string extra named "id".
					intent.putExtra("id", map.get("id").toString());
					startActivity(intent);
				}
			});

			return view;
		}
		
	}

}
