/*
 * Shows the logged-in user's own dribs as a paged list under a header with avatar, nickname,
 * friend count, a stored background choice and a send button. onCreate binds any cached first page
 * at once, then sends a friend-count request and a page-1 request. HttpUtils hands each response
 * back to uiHandler, where msg.what picks the branch. Page 1 replaces the list and is cached per
 * user; onLoad fetches later pages, which are appended. The adapter reads the shared list field,
 * and changeData points that field at listLoad after each update.
 */
package com.valvatra.newfoxlife.ui.logRecord;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.baseActivity.FoxBaseActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.msgdb.FoxTextCache;
import com.valvatra.newfoxlife.msgdb.FoxTextCacheHelper;
import com.valvatra.newfoxlife.userControls.LoadListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class DribsMyActivity extends FoxBaseActivity implements
		View.OnClickListener, LoadListView.ILoadListener {

	/**
	 * Message codes that route HttpUtils responses in uiHandler: 1 is the friend list, 2 is the
	 * first dribs page (cached), and 3 is a further page (appended).
	 */
	private final int HANDLE_WHAT_FOR_REQUEST_PERSON_INFO = 1;
	private final int HANDLE_WHAT_FOR_REQUEST_PERSON_DRIBS = 2;
	private final int HANDLE_WHAT_FOR_REQUEST_PERSON_DRIBS_LOAD = 3;
	/**
	 * Prefix of the text-cache key; getKey appends the user id when logged in.
	 */
	private final String CACHE_MY_DRIB = "my dribs cache new";

	// 我的haederView的控件
	
	private ImageView mHeaderHead;
	private TextView mHeaderNum;
	private LinearLayout mHeaderMyFriend;
	private ImageButton mSendDribs;
	/**
	 * Static, so it holds the background view of the most recently created instance until it is destroyed.
	 */
	public static RelativeLayout mBackground;
	/**
	 * Filled with the size of the friend list returned for HANDLE_WHAT_FOR_REQUEST_PERSON_INFO.
	 */
	private TextView countFriend;
	/**
	 * Index read from the "AP" preferences; values 0 to 8 choose a drawable in onCreate.
	 */
	private int background;

	// 列表控件
	private LoadListView mListView;
	// 返回按钮;
	private ImageButton mReturn;
	private TextView mName;

	// 适配器
	private DirbOtherAdapter adapter;
	// 返回的列表
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

	/**
	 * Rows gathered across all loaded pages; after changeData it is the same list the adapter
	 * displays.
	 */
	private List<Map<String, Object>> listLoad = new ArrayList<Map<String, Object>>();

	/**
	 * Shared by the send screen and the detail screen; the result code tells the two outcomes
	 * apart in onActivityResult.
	 */
	private int REQUEST_CODE = 30;
	private int RESULT_CODE = 32;
	private int RESULT_CODE_DRIBSEND = 31;

	// 基本变量定义

	private int pageSize = 20;// 每次返回的信息数量
	/**
	 * Paging state, e.g. with 45 records and pageSize 20: page 1 leaves alreadyLoadCount at 20,
	 * onLoad brings it to 40, then 45, and the next onLoad stops because allCount <=
	 * alreadyLoadCount.
	 */
	private int pageIndex = 1; // 需要显示的页码
	private int allCount = 0;// 共有多少信息
	private int alreadyLoadCount = 0;// 已经加载了多少信息
	private final String myDribs = "myDribs";

	public DribsMyActivity() {

	}

	// 处理各种返回结果;
	private Handler uiHandler = new Handler() {
		// Every message first dismisses the progress dialog, which onCreate shows only when no
		// cache exists.
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			// Code 34 only redraws the list with its current data.
			if (msg.what == 34) {
				adapter.notifyDataSetChanged();
			}

			// 查询自己的朋友数量
			if (msg.what == HANDLE_WHAT_FOR_REQUEST_PERSON_INFO) {

				HttpUtils httpUtils = (HttpUtils) msg.obj;
				byte[] data = httpUtils.getData();
				String dataString = new String(data);
				JSONObject jo;
				try {
					jo = new JSONObject(dataString);
					java.util.Map<String, Object> map = new HashMap<String, Object>();
					// The response is turned into a map; a hasValue other than "true" leaves the
					// friend count text unchanged.
					map = JsonHelper.jsonObjectToMap(jo, map);
					if (map.get("hasValue").toString().equals("true")) {

						int count;
						List<Map<String, Object>> flist = (List<Map<String, Object>>) map
								.get("data");
						// A missing data array is shown as zero friends.
						if (flist == null)
							countFriend.setText("0");
						else {
							count = flist.size();
							countFriend.setText("" + count);
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// 查询自己的drib
			if (msg.what == HANDLE_WHAT_FOR_REQUEST_PERSON_DRIBS) {

				HttpUtils httpUtils = (HttpUtils) msg.obj;
				byte[] data = httpUtils.getData();
				String dataString = new String(data);

				// 与缓存相同则不再刷新
				if (getCache() != null) {
					if (getCache().getValue().equals(dataString)) {
						return;
					}
				}

				// A body that is not a JSON object is dropped before saving, so it never replaces
				// the cached page.
				if (!JsonHelper.isJsonObject(dataString)) {
					return;
				}
				FoxTextCacheHelper miFoxTextCacheHelper = new FoxTextCacheHelper(
						DribsMyActivity.this, DribsMyActivity.class);
				// The cache is written under the per-user key before binding, so the next launch
				// shows this page immediately.
				miFoxTextCacheHelper.saveCache(getKey(), dataString);

				bindMyDribsList(dataString);

			}

			// Appends a further page: list briefly holds only the new rows, then changeData points
			// it back at the grown listLoad.
			if (msg.what == HANDLE_WHAT_FOR_REQUEST_PERSON_DRIBS_LOAD) {

				HttpUtils httpUtils = (HttpUtils) msg.obj;
				byte[] data = httpUtils.getData();
				String dataString = new String(data);
				JSONObject jo;
				try {
					jo = new JSONObject(dataString);
					java.util.Map<String, Object> map = new HashMap<String, Object>();
					map = JsonHelper.jsonObjectToMap(jo, map);
					if (map.get("hasValue").toString().equals("true")) {

						list = (List<Map<String, Object>>) map.get("data");
						allCount = Integer
								.parseInt(map.get("recordCount").toString());

						alreadyLoadCount += list.size();
						listLoad.addAll(list);

						adapter.changeData(listLoad);

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Called whether or not parsing succeeded, so the list footer always leaves its
				// loading state.
				mListView.loadComplete();
			}

		}
	};

	/**
	 * Created lazily in onCreate only when there is an avatar to load, and shut down in onDestroy.
	 */
	private ExecutorService pool = null;

	/**
	 * Replaces the whole list with a first page, from cache or from the network. It resets
	 * pageIndex to 1 and alreadyLoadCount to the page size, so onLoad continues from page 2.
	 */
	private void bindMyDribsList(String dataString) {
		JSONObject jo;
		try {
			jo = new JSONObject(dataString);
			java.util.Map<String, Object> map = new HashMap<String, Object>();
			map = JsonHelper.jsonObjectToMap(jo, map);
			if (map.get("hasValue").toString().equals("true")) {

				list = (List<Map<String, Object>>) map.get("data");
				allCount = Integer.parseInt(map.get("recordCount").toString());

				// 列表被整体替换，已加载数量随之重置
				alreadyLoadCount = list.size();
				pageIndex = 1;
				listLoad.clear();
				listLoad.addAll(list);

				adapter.changeData(listLoad);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Logged-in users get the prefix plus their BUA_Id, so accounts do not share cached pages;
	 * otherwise only the prefix is used.
	 */
	private String getKey() {
		if (NewFoxAppManager.getInstance().isLogin()) {
			return CACHE_MY_DRIB
					+ NewFoxAppManager.getInstance().getBaseUser()
							.get("BUA_Id");
		} else {
			return CACHE_MY_DRIB;
		}
	}

	/**
	 * Returns the cached entry for getKey(), or null when none was stored; callers check for null
	 * before reading the value.
	 */
	private FoxTextCache getCache() {
		FoxTextCacheHelper miFoxTextCacheHelper = new FoxTextCacheHelper(this,
				DribsMyActivity.class);
		FoxTextCache miFoxTextCache = miFoxTextCacheHelper.getCache(getKey());
		return miFoxTextCache;
	}

	/**
	 * Appends rows from a response without touching pageIndex, allCount or alreadyLoadCount.
	 */
	private void bindMyDribs(String data) {
		JSONObject jo;
		try {
			jo = new JSONObject(data);
			java.util.Map<String, Object> map = new HashMap<String, Object>();
			map = JsonHelper.jsonObjectToMap(jo, map);
			if (map.get("hasValue").toString().equals("true")) {

				list = (List<Map<String, Object>>) map.get("data");
				listLoad.addAll(list);
				adapter.changeData(listLoad);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The adapter must be created before the cached page is bound, because bindMyDribsList calls
	 * adapter.changeData.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NewFoxAppManager.getInstance().addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.drib_other_activity);

		//得到用户数据和基础用户数据
		Map<String, Object> foxMap = NewFoxAppManager.getInstance().getFoxUser();
		Map<String, Object> baseMap = NewFoxAppManager.getInstance().getBaseUser();
		// 初始化界面====================================================================
		String mTitleNameString="";
		String mIconString="";
		// 如果是狐友用户
	   	if(NewFoxAppManager.getInstance().isFoxUser()){
	   		mIconString = foxMap.get("FUA_Logo").toString();
			mTitleNameString=foxMap.get("FUA_NickName").toString();
	   	
	    }
		
		mReturn=(ImageButton) findViewById(R.id.dribs_other_return_button);
		mReturn.setOnClickListener(this);
		// 自己选择的名字
		mName = (TextView) findViewById(R.id.dribs_other_show_Top_name_textView);
		mName.setText(mTitleNameString);
		

		// The header is inflated without a parent and later added to the list with addHeaderView.
		View view = LayoutInflater.from(this).inflate(R.layout.drib_my_header,
				null);

		// 个人背景======================================================================
		mBackground = (RelativeLayout) view
				.findViewById(R.id.drib_my_background);
		// Background index 0 is the default drawable; 1 to 8 pick the numbered backgrounds, and
		// any other value leaves the layout's own background.
		SharedPreferences pre = this.getSharedPreferences("AP", Context.MODE_PRIVATE);
		background = pre.getInt("dribsbackground", 0);
		if (background == 0) {
			mBackground.setBackgroundResource(R.drawable.dribs_main_show_bg);
		} else if (background == 1)
			mBackground.setBackgroundResource(R.drawable.dribsbackground_01);
		else if (background == 2)
			mBackground.setBackgroundResource(R.drawable.dribsbackground_02);
		else if (background == 3)
			mBackground.setBackgroundResource(R.drawable.dribsbackground_03);
		else if (background == 4)
			mBackground.setBackgroundResource(R.drawable.dribsbackground_04);
		else if (background == 5)
			mBackground.setBackgroundResource(R.drawable.dribsbackground_05);
		else if (background == 6)
			mBackground.setBackgroundResource(R.drawable.dribsbackground_06);
		else if (background == 7)
			mBackground.setBackgroundResource(R.drawable.dribsbackground_07);
		else if (background == 8)
			mBackground.setBackgroundResource(R.drawable.dribsbackground_08);
		// 个人头像
		mHeaderHead = (ImageView) view
				.findViewById(R.id.dribs_my_header_show_head_imageButton);
		//设置头像监听
		mHeaderHead.setOnClickListener(this);
		//动态绑定图片
		if (mIconString.equals("") || mIconString.equals("null")) {
		} else {
			// The pool is shared by avatar loads and is created only on first need.
			if (pool == null){
				pool = Executors.newFixedThreadPool(5);
			}
			new HttpUtils().repeatBindImageAsynLoadCache(pool,mIconString,
					mHeaderHead, true, 120);
		}
		// 绑定我的昵称
		mHeaderNum = (TextView) view
				.findViewById(R.id.drib_my_account_number_textView);
		mHeaderNum.setText(mTitleNameString);
		//我的好友数
		countFriend = (TextView) view.findViewById(R.id.drib_my_friend_count);

		//我的好友
		mHeaderMyFriend = (LinearLayout) view
				.findViewById(R.id.drib_my_add_friend_linearlayout);
		//监听好友列表点击
		mHeaderMyFriend.setOnClickListener(this);
		//发日志按钮
		mSendDribs = (ImageButton) view
				.findViewById(R.id.drib_my_list_send_drib_imageButton);
		//监听发drib点击
		mSendDribs.setOnClickListener(this);
			
		// 适配器====================================================================================
		mListView = (LoadListView) findViewById(R.id.dribs_other_show_all_listView);
		//listview插入头部
		mListView.addHeaderView(view);
		// Registers this activity as the load listener, so scrolling to the end calls onLoad.
		mListView.setInterface(this);
		adapter = new DirbOtherAdapter();
		mListView.setAdapter(adapter);

		// 获得数据=====================================================================================
		//判断是否有本地缓存
		if (getCache() != null) {
			String jsonString = getCache().getValue();
			bindMyDribsList(jsonString);
		} else {
			showLoadProgressDialog(this);
		}


		//查询所有好友的action
		requestMyFriendCount();
		// 查询自己的日志
		requestPersonalDribs();
	}

	@Override
	protected void onDestroy() {
		// shutdownNow also stops avatar loads that are still queued.
		if(pool != null && ! pool.isShutdown()){
			pool.shutdownNow();
		}
		// The field is static, so it is cleared only while it still holds this instance's view; a
		// newer instance's background is left in place.
		if (mBackground != null && mBackground.getContext() == this) {
			mBackground = null;
		}
		super.onDestroy();
	}

	/**
	 * A GET request with the user id as the uid query parameter; the reply arrives as message 1.
	 */
	private void requestMyFriendCount() {
		String urlString;
		String uid = NewFoxAppManager.getInstance().getBaseUser()
				.get("BUA_Id").toString();
		urlString = getString(R.string.url_webroot)		
				+ getString(R.string.action_get_friend) + "?uid=" + uid;
		new HttpUtils().httpGetContent(this, urlString, uiHandler,
				HANDLE_WHAT_FOR_REQUEST_PERSON_INFO, false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.drib_my_add_friend_linearlayout:
			Intent intent = new Intent(this,MemberListActivity.class);
			startActivity(intent);
			break;
		case R.id.drib_my_list_send_drib_imageButton:

			Intent send_intent = new Intent(this,
					DribsSendDribActivity.class);
			// The send screen can return RESULT_CODE_DRIBSEND with the new entry, which
			// onActivityResult puts at the top.
			startActivityForResult(send_intent, this.REQUEST_CODE);
			break;
		case R.id.dribs_other_return_button:
			this.finish();
			break;
		default:
			break;
		}
	}

	// 请求个人的日志
	private void requestPersonalDribs() {
		String urlString;
		urlString = getString(R.string.url_webroot)
				+ getString(R.string.action_getPersonalDailyLog);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id"));
		params.put("pageIndex", pageIndex);
		params.put("pageSize", pageSize);

		HttpUtils httpUtils = new HttpUtils();
		httpUtils.httpPostContent(this, urlString, params, uiHandler,
				HANDLE_WHAT_FOR_REQUEST_PERSON_DRIBS, true);

	}

	/**
	 * listView滚动到底分页
	 */
	@Override
	public void onLoad() {
		// Stops when nothing has been loaded yet or every record is already shown, and still calls
		// loadComplete so the footer resets.
		if (alreadyLoadCount == 0
				|| allCount <= alreadyLoadCount) {
			mListView.loadComplete();
			return;
		}
		// The page number advances before the request; the reply is appended through message 3.
		pageIndex++;
		String urlString;
		urlString = getString(R.string.url_webroot)
				+ getString(R.string.action_getPersonalDailyLog);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id"));
		params.put("pageIndex", pageIndex);
		params.put("pageSize", pageSize);

		HttpUtils httpUtils = new HttpUtils();
		httpUtils.httpPostContent(this, urlString, params, uiHandler,
				HANDLE_WHAT_FOR_REQUEST_PERSON_DRIBS_LOAD, true);

	}

	// 跳转返回刷新列表
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The detail screen returns RESULT_CODE with the id of an entry to drop; the send screen
		// returns RESULT_CODE_DRIBSEND with a new entry.
		if (requestCode == REQUEST_CODE) {
			if (resultCode == RESULT_CODE) {
				String id = data.getStringExtra("id");
				for (Map<String, Object> item : listLoad) {
					if (item.get("id").toString().equals(id)) {
						// The loop breaks right after removing, because advancing the for-each
						// iterator after a removal throws ConcurrentModificationException.
						listLoad.remove(item);
						adapter.notifyDataSetChanged();
						break;
					}
				}
			}
			if (resultCode == RESULT_CODE_DRIBSEND) {

				String id = "";
				id = data.getStringExtra("drib_id");
				Map<String, Object> dribMap = new HashMap<String, Object>();
				dribMap = (Map) data.getSerializableExtra("dribmap");
				// The new entry goes first in the list and is not added to alreadyLoadCount.
				listLoad.add(0, dribMap);
				adapter.changeData(listLoad);
			}

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// 适配器
	public class DirbOtherAdapter extends BaseAdapter {

		/**
		 * Points the activity's list field at the given list, so every adapter method reads that
		 * list afterwards.
		 */
		public void changeData(List<Map<String, Object>> list) {
			DribsMyActivity.this.list = list;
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
			// Uses the row position as its id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Whether the date is shown depends on the previous row, so rows with the same date
			// show it only once.
			Boolean showDate = checkIsShowDate(position);

			View view;
			Map<String, Object> map = list.get(position);

			// 判断是否加载photo
			if (map.get("isPhoto").toString().equals("true")) {
				view = LayoutInflater.from(DribsMyActivity.this).inflate(
						R.layout.drib_other_listview_has_photo_item, null);
				TextView dayText = (TextView) view
						.findViewById(R.id.drib_other_listView_hasphoto_item_show_time_textView);
				TextView monthText = (TextView) view
						.findViewById(R.id.drib_other_listView_hasphoto_item_show_month_textView2);

				// 图片
				ImageView img = (ImageView) view
						.findViewById(R.id.drib_other_listView_has_photo_item_show_photo_imageView);

				TextView content = (TextView) view
						.findViewById(R.id.drib_other_listView_has_photo_item_show_content_textView);

				// 评论number
				TextView number = (TextView) view
						.findViewById(R.id.dribs_other_listview_people_show_pl_num);

				if (showDate) {
					// "今天" and "明天" are shown whole in the day view. Any other date puts its first
					// two characters in the day view and the rest in the month view; for a
					// five-character value, characters 0 and 1 become the day and 2 to 4 the
					// month.
					if (map.get("date").toString().equals("今天")
							|| map.get("date").toString().equals("明天")) {
						dayText.setText(map.get("date").toString());
						monthText.setVisibility(View.INVISIBLE);
					} else {
						dayText.setText(map.get("date").toString()
								.substring(0, 2));
						monthText.setText(map.get("date").toString().substring(2));
						monthText.setVisibility(View.VISIBLE);
					}
				} else {
					// Hidden rather than gone, so these rows keep the same width as dated rows.
					dayText.setVisibility(View.INVISIBLE);
					monthText.setVisibility(View.INVISIBLE);
				}

				// The image is bound from the row's img URL.
				new HttpUtils().repeatBindImage(map.get("img").toString(),
						img, true);

				content.setText(map.get("content").toString());
				
				number.setText(map.get("replyCounts").toString());
				content.setMaxLines(4);
				content.setEllipsize(TextUtils.TruncateAt.END);

			} else {
				view = LayoutInflater.from(DribsMyActivity.this).inflate(
						R.layout.drib_other_listview_nophoto_item, null);
				TextView dayText = (TextView) view
						.findViewById(R.id.drib_other_listView_nophoto_item_show_time_textView);
				TextView monthText = (TextView) view
						.findViewById(R.id.drib_other_listView_nophoto_item_show_mouth_textView2);
				TextView content = (TextView) view
						.findViewById(R.id.drib_other_listView_nophoto_item_show_content_textView);

				TextView number = (TextView) view
						.findViewById(R.id.dribs_other_listview_nophoto_people_show_pl_num);
				if (showDate) {

					if (map.get("date").toString().equals("今天")
							|| map.get("date").toString().equals("明天")) {
						dayText.setText(map.get("date").toString());
						monthText.setVisibility(View.INVISIBLE);
					} else {
						dayText.setText(map.get("date").toString()
								.substring(0, 2));
						monthText.setText(map.get("date").toString().substring(2));
						monthText.setVisibility(View.VISIBLE);
					}
				} else {
					dayText.setVisibility(View.INVISIBLE);
					monthText.setVisibility(View.INVISIBLE);
				}
				content.setText(map.get("content").toString());
				content.setMaxLines(4);
				content.setEllipsize(TextUtils.TruncateAt.END);
				number.setText(map.get("replyCounts").toString());
			}
			// The row map is kept as the tag, so the click handler can read its id.
			view.setTag(map);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Map<String, Object> tmap = (Map<String, Object>) v.getTag();
					Intent intent = new Intent(DribsMyActivity.this,
							DripDetailActivity.class);
					intent.putExtra("drib_id", tmap.get("id").toString());

					// Started with REQUEST_CODE, so a deletion reported by the detail screen
					// removes the row through onActivityResult.
					startActivityForResult(intent, DribsMyActivity.this.REQUEST_CODE);
				}
			});
			return view;
		}

		/**
		 * Returns true when the row's date is not "今天" and it is either the first row or differs
		 * from the previous row's date. For example, dates [今天, 今天, A, A, B] give false, false,
		 * true, false, true.
		 */
		private Boolean checkIsShowDate(int position) {
			Boolean showDate = false;
			String date = ((Map<String, Object>) list.get(position)).get(
					"date").toString();
			if (!date.equals("今天")) {
				if (position == 0) {
					if (!date.equals("今天")) {
						showDate = true;
					}
				} else {

					String uptime = ((Map<String, Object>) list
							.get(position - 1)).get("date").toString();
					if (!date.equals(uptime)) {
						showDate = true;
					}
				}
			}

			return showDate;
		}

	}

}
