/*
 * Runs a keyword search screen. A search is started by the search button or the Enter key: it
 * clears the old rows and posts the keyword, page 1 and size 20 to the search endpoint. The
 * handler parses the JSON reply and fills three sections (users, topics, logs), each with at most
 * two tappable rows that open detail screens. The "load more" rows open full list screens with the
 * last keyword. userId and dripId remember the tapped item, so the handler can open it after the
 * login dialog sends back message 85 or 68.
 */
package com.valvatra.newfoxlife;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.baseActivity.FoxBaseActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.ui.bbs.CircleInThemeDetailActivity;
import com.valvatra.newfoxlife.ui.logRecord.DribsMainFragment;
import com.valvatra.newfoxlife.ui.logRecord.DripDetailActivity;
import com.valvatra.newfoxlife.ui.logRecord.OthersDataActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class SearchActivity extends FoxBaseActivity implements
		android.view.View.OnClickListener {
	/**
	 * Message code for the search response in the handler; it keeps that reply apart from the
	 * login-resume codes 68 and 85.
	 */
	private final int HANDLE_WAIT_FOR_SEARCH_ALL=1;
	
	/**
	 * The three *_addLayout containers receive the inflated result rows, and the three
	 * *_more_layout rows open the full result lists.
	 */
	private LinearLayout search_user_addLayout, search_topic_addLayout,
			search_drip_addLayout, drip_more_layout,
			topic_more_layout, user_more_layout;
	
	private LinearLayout search_list_layout;//搜索内容显示区的布局

	private TextView search_bg_tv;//在点击搜索编辑框后所要变化的视图

	private ImageButton mReturn;//返回按钮

	private ImageButton searchButton;//搜索按钮

	private EditText mInput;//搜索编辑框

	// 以下三个数组用以动态获取从服务端获得的数据
	public static List<Map<String, Object>> maps_user = new ArrayList<Map<String, Object>>();
	/**
	 * These lists are static, so they outlive this activity and each response overwrites them; a
	 * category missing from the response leaves its list null.
	 */
	public static List<Map<String, Object>> maps_topic = new ArrayList<Map<String, Object>>();
	public static List<Map<String, Object>> maps_drip = new ArrayList<Map<String, Object>>();
	
	/**
	 * Assigned before the emptiness check, so it can hold an empty string; it stays null until the
	 * first search, and until then the load-more rows do nothing.
	 */
	private String keyString;// 储存读取到的搜索内容

	/**
	 * Only the search-button path reads and clears this flag. The handler sets it back to true
	 * after handling the response, whether parsing succeeds or throws.
	 */
	private boolean isEnableSearch=true;//标志点击搜索按钮是否启用，防止连续请求网络
	
	//编辑框焦点变化时调用，清空文本框内默认的文字
	public View.OnFocusChangeListener onFocusAutoClearHintListener  = new View.OnFocusChangeListener()
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			// The cast holds because this listener is attached only to mInput.
			EditText textView = (EditText) v;
			// hasFocus is not checked, so this runs both on gaining and on losing focus; after the
			// first call the hint read back here is the empty one set below.
			String hint = textView.getHint().toString();
			textView.setTag(hint);
			textView.setHint("");
			// Results stay hidden until a response with hasValue "true" makes the list visible
			// again.
			search_bg_tv.setVisibility(View.VISIBLE);
			search_list_layout.setVisibility(View.GONE);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NewFoxAppManager.getInstance().addActivity(this);
		// Android requires window features to be requested before setContentView, otherwise it
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fox_search_activity);
		// init must follow setContentView, since findViewById can only find views once the layout
		// is inflated.
		init();
	}

	private void init() {
		mReturn = (ImageButton) findViewById(R.id.search_return_button);
		mReturn.setOnClickListener(this);

		search_bg_tv=(TextView)findViewById(R.id.search_bg);
		search_list_layout = (LinearLayout) findViewById(R.id.search_list_layout);
		search_user_addLayout = (LinearLayout) findViewById(R.id.search_user_addlayout);
		search_topic_addLayout = (LinearLayout) findViewById(R.id.search_topic_addlayout);
		search_drip_addLayout = (LinearLayout) findViewById(R.id.search_drip_addlayout);
		user_more_layout = (LinearLayout) findViewById(R.id.search_user_loadmore_layout);
		user_more_layout.setOnClickListener(this);
		topic_more_layout = (LinearLayout) findViewById(R.id.search_topic_loadmore_layout);
		topic_more_layout.setOnClickListener(this);
		drip_more_layout = (LinearLayout) findViewById(R.id.search_drip_loadmore_layout);
		drip_more_layout.setOnClickListener(this);

		searchButton = (ImageButton) findViewById(R.id.search_search_button);
		searchButton.setOnClickListener(this);
		mInput=(EditText)findViewById(R.id.search_title_edit);
		// This listener is attached only after search_bg_tv and search_list_layout have been
		// looked up, because the listener uses them.
		mInput.setOnFocusChangeListener(onFocusAutoClearHintListener);

		// Returning false lets the EditText still do its default handling of the key.
		mInput.setOnKeyListener(new View.OnKeyListener(){//键盘上的enter键操作

			@Override
			public boolean onKey(View view, int keyCode, KeyEvent key) {
				// Only ACTION_DOWN is handled, so one press of Enter sends one request instead of
				// one for down and one for up.
				if(keyCode==KeyEvent.KEYCODE_ENTER&&key.getAction()==KeyEvent.ACTION_DOWN){//监听搜索
					// Old rows are removed before the new request so earlier results never mix
					// with the new ones.
					search_user_addLayout.removeAllViews();
					search_topic_addLayout.removeAllViews();
					search_drip_addLayout.removeAllViews();
					keyString=mInput.getText().toString();
					if(mInput.getText().toString()!=null&&!mInput.getText().toString().equals("")){
						String urlString=getString(R.string.url_webroot)+getString(R.string.action_search);
						HttpUtils httpUtils = new HttpUtils();
						Map<String, Object> parms = new HashMap<String, Object>();
						parms.put("keyString", keyString);
						// Asks for the first page of up to 20 results per category, though this
						// screen shows at most two of each.
						parms.put("pageIndex", 1);
						parms.put("pageSize", 20);
						// The reply comes back to handler with what set to
						// HANDLE_WAIT_FOR_SEARCH_ALL.
						httpUtils.httpPostContent(SearchActivity.this, urlString, parms, handler, HANDLE_WAIT_FOR_SEARCH_ALL, true);
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}else{
						Toast.makeText(SearchActivity.this, "搜索内容不能为空", Toast.LENGTH_SHORT).show();
					}

				}
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_return_button:
			DribsMainFragment.isRefurbishSurface = false;
			finish();
			break;
		case R.id.search_search_button:
			search_user_addLayout.removeAllViews();
			search_topic_addLayout.removeAllViews();
			search_drip_addLayout.removeAllViews();
			keyString=mInput.getText().toString();
			if(mInput.getText().toString()!=null&&!mInput.getText().toString().equals("")){
				String urlString=getString(R.string.url_webroot)+getString(R.string.action_search);
				HttpUtils httpUtils = new HttpUtils();
				Map<String, Object> parms = new HashMap<String, Object>();
				parms.put("keyString", keyString);
				parms.put("pageIndex", 1);
				parms.put("pageSize", 20);
				// Taps made while a request is pending are ignored here, but the rows above have
				// already been cleared.
				if (isEnableSearch) {
					httpUtils.httpPostContent(this, urlString, parms,
							handler, HANDLE_WAIT_FOR_SEARCH_ALL, true);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
					isEnableSearch = false;
				}
			}else{
				Toast.makeText(this, "搜索内容不能为空", Toast.LENGTH_SHORT).show();
			}

			break;
		case R.id.search_user_loadmore_layout:
			// The full list screens get the keyword of the last search through the "keyString"
			// extra.
			if(keyString!=null){
				Intent intent_user = new Intent();
				intent_user.setClass(this, SearchUserListViewActivity.class);
				intent_user.putExtra("keyString",keyString);
				startActivity(intent_user);
			}
			break;
		case R.id.search_topic_loadmore_layout:
			if(keyString!=null){
				Intent intent_topic = new Intent();
				intent_topic.setClass(this, SearchTopicListViewActivity.class);
				intent_topic.putExtra("keyString",keyString);
				startActivity(intent_topic);
			}
			break;
		case R.id.search_drip_loadmore_layout:
			if(keyString!=null){
				Intent intent_drip = new Intent();
				intent_drip.setClass(this, SearchDripListViewActivity.class);
				intent_drip.putExtra("keyString",keyString);
				startActivity(intent_drip);
			}
			break;
		}

	}
	
	private String userId;
	
	private String dripId;

	/**
	 * The Handler is created with the activity, so handleMessage runs on the UI thread and may
	 * touch views directly. It serves the search response and the two login-resume codes.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == HANDLE_WAIT_FOR_SEARCH_ALL) {
				try{
					// msg.obj is expected to be the HttpUtils that made the request; its raw bytes
					// are decoded with the platform's default charset.
					byte[] data = ((HttpUtils) msg.obj).getData();
					String dataString = new String(data);
					JSONObject jo = new JSONObject(dataString);
					Map<String, Object> map = new HashMap<String, Object>();
					// The whole reply is copied into a map; a missing key or a wrong type later on
					// throws and lands in the catch below.
					map = JsonHelper.jsonObjectToMap(jo, map);
					// If hasValue is anything other than "true", no views change and only the
					// search flag is reset.
					if (map.get("hasValue").toString().equals("true")) {
						search_bg_tv.setVisibility(View.GONE);
						search_list_layout.setVisibility(View.VISIBLE);
						// m is the index of the current row. Starting at -1, the first item makes
						// it 0 and the second 1; the third makes it 2 and breaks the loop, so each
						// section shows at most two rows.
						int m = -1;
						maps_user = (List<Map<String, Object>>) ((Map<String, Object>) map
								.get("data")).get("users");
						if (maps_user != null) {
							// 每类最多显示两条
							for (final Map<String, Object> itemMap_user : maps_user) {
								m += 1;
								if (m != 2) {
									// This keeps the id of the last row drawn; the click handler
									// sets it again so that it matches the row actually tapped.
									userId=itemMap_user.get("id").toString();
									View itemView_user = LayoutInflater.from(SearchActivity.this).inflate(R.layout.fox_tmp_search_user_item, null);
									ImageView user_headview = (ImageView) itemView_user.findViewById(R.id.search_user_headview);
									TextView user_nickName = (TextView) itemView_user.findViewById(R.id.search_user_name);
									user_nickName.setText(itemMap_user.get("account").toString());
									new HttpUtils().repeatBindImage(
											itemMap_user.get("logo").toString(), user_headview, true, 120);

									search_user_addLayout.addView(itemView_user);

									// A logged-in user goes straight to the profile. Otherwise the
									// login dialog gets message 85, which reaches the handler
									// later and opens the profile for the stored userId.
									itemView_user.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View view) {
											userId=itemMap_user.get("id").toString();
											if(NewFoxAppManager.getInstance().isLogin()){
												Intent intent_user = new Intent();
												intent_user.setClass(SearchActivity.this, OthersDataActivity.class);
												intent_user.putExtra("id", itemMap_user.get("id").toString());
												startActivity(intent_user);
											}else{
												Message message=Message.obtain();
												message.what=85;
												NewFoxAppManager.getInstance().showLoginDialog(SearchActivity.this, handler, message);
											}
										}
									}); 
								} else {
									break;
								}
							}
						}
						maps_topic = (List<Map<String, Object>>) ((Map<String, Object>) map
								.get("data")).get("topics");
						if (maps_topic != null) {
							// The counter is reset so the two-row limit applies to each category
							// on its own.
							m = -1;
							for (final Map<String, Object> itemMap_topic : maps_topic) {
								m += 1;
								if (m != 2) {
									View itemView_topic = LayoutInflater.from(SearchActivity.this).inflate(R.layout.fox_tmp_search_topic_item, null);
									ImageView topic_headview = (ImageView) itemView_topic.findViewById(R.id.search_topic_headview);
									TextView topic_title = (TextView) itemView_topic.findViewById(R.id.search_topic_title);
									TextView topic_from = (TextView) itemView_topic.findViewById(R.id.search_topic_from);
									TextView topic_time = (TextView) itemView_topic.findViewById(R.id.search_topic_lasttime);
									TextView topic_num = (TextView) itemView_topic.findViewById(R.id.search_topic_num);
							
									new HttpUtils().repeatBindImage(itemMap_topic.get("logo").toString(), topic_headview, true, 120);
									topic_title.setText(itemMap_topic.get("topic").toString());
									topic_from.setText(itemMap_topic.get("user").toString());
									topic_time.setText(itemMap_topic.get("date").toString());
									topic_num.setText(itemMap_topic.get("replyCount").toString());

									search_topic_addLayout.addView(itemView_topic);

									itemView_topic.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View view) {
											Intent intent_topic = new Intent();
											intent_topic.setClass(SearchActivity.this, CircleInThemeDetailActivity.class);
											// The topic screen gets the topic id, the poster's id
											// and a flag saying it was opened from search.
											intent_topic.putExtra("fID", itemMap_topic.get("topicid").toString());
											intent_topic.putExtra("fromId", itemMap_topic.get("userId").toString());
											intent_topic.putExtra("isSearch",true);
											startActivity(intent_topic);
										}
									});
								} else {
									break;
								}
							}
						}
						// Log entries come from the "logs" key of the data object.
						maps_drip = (List<Map<String, Object>>) ((Map<String, Object>) map.get("data")).get("logs");
						if (maps_drip != null) {
							m = -1;
							for (final Map<String, Object> itemMap_drip : maps_drip) {
								m += 1;
								if (m != 2) {
									View itemView_drip = LayoutInflater.from(SearchActivity.this).inflate(R.layout.fox_tmp_search_drip_item, null);
									ImageView drip_headview = (ImageView) itemView_drip.findViewById(R.id.search_drip_headview);
									TextView drip_name = (TextView) itemView_drip.findViewById(R.id.search_drip_name);
									TextView drip_signature = (TextView) itemView_drip.findViewById(R.id.search_drip_signature);
									TextView drip_lasttime = (TextView) itemView_drip.findViewById(R.id.search_drip_lasttime);
									ImageView drip_sex = (ImageView) itemView_drip.findViewById(R.id.search_drip_sex);
									
									new HttpUtils().repeatBindImage(
											itemMap_drip.get("logo").toString(),
											drip_headview, true, 120);
									drip_name.setText(itemMap_drip.get("user").toString());
									drip_signature.setText(itemMap_drip.get("content").toString());
									drip_lasttime.setText(itemMap_drip.get("date").toString());
									// String.valueOf makes both the number 1 and the string "1"
									// match; any other value, including null (which becomes
									// "null"), shows the girl icon.
									if("1".equals(String.valueOf(itemMap_drip.get("sex")))){
										drip_sex.setImageResource(R.drawable.dribs_main_nearby_people_sex_boy);
									}else{
										drip_sex.setImageResource(R.drawable.dribs_main_nearby_people_sex_girl);
									}
									search_drip_addLayout.addView(itemView_drip);
									
									itemView_drip.setOnClickListener(new View.OnClickListener(){

										@Override
										public void onClick(View view) {
											// Stored for message 68, so that after login the log
											// the user tapped is opened.
											dripId=itemMap_drip.get("id").toString();
											if(NewFoxAppManager.getInstance().isLogin()){
												Intent intent = new Intent();
												intent.setClass(SearchActivity.this, DripDetailActivity.class);
												intent.putExtra("drib_id",itemMap_drip.get("id").toString());
												startActivity(intent);
											}else{
												Message message=Message.obtain();
												message.what=68;
												NewFoxAppManager.getInstance().showLoginDialog(SearchActivity.this, handler, message);
											}
										}
									});
								} else {
									break;
								}
							}
						}
						// The not-found toast shows only when all three categories are null or
						// empty, and only inside the hasValue branch.
						if ((maps_user == null || maps_user.size() == 0)
								&& (maps_topic == null || maps_topic.size() == 0)
								&& (maps_drip == null || maps_drip.size() == 0)) {
							Toast toast = Toast.makeText(SearchActivity.this, "没有找到相关内容",
									Toast.LENGTH_LONG);
							// The toast is centred vertically and shifted up by 100 pixels.
							toast.setGravity(Gravity.CENTER_VERTICAL, 0, -100);
							toast.show();
						}
					}
					isEnableSearch = true;
				}catch(Exception e){
					isEnableSearch = true;
					
				}
			}
			// 登录后继续打开之前点击的内容
			if(msg.what==68){
				Intent intent = new Intent();
				intent.setClass(SearchActivity.this, DripDetailActivity.class);
				intent.putExtra("drib_id",dripId);
				startActivity(intent);
			} if(msg.what==85){
				Intent intent = new Intent();
				intent.setClass(SearchActivity.this, OthersDataActivity.class);
				intent.putExtra("id",userId);
				startActivity(intent);
			}
		}
	};

	/**
	 * 在界面空白处单击可使键盘隐藏
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Activity.onTouchEvent receives only touches that no view has consumed, so tapping empty
		// space hides the keyboard.
		InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		im.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		return super.onTouchEvent(event);
	}
	
}
