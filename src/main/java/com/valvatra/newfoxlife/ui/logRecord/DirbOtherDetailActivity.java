/*
 * Shows another user's profile header and a paged list of their log entries. onCreate first binds
 * any JSON cached for this uid, then sends two requests whose replies come back to uiHandler. The
 * profile reply fills the header through bindPersonInfo. The first-page reply replaces the cache
 * and rebinds only when it differs from the cache. Later pages requested from onLoad are appended
 * to listLoad. The list, listLoad, allCount and alreadyLoadCount fields carry paging state between
 * these callbacks, and the inner adapter reads list directly.
 */
package com.valvatra.newfoxlife.ui.logRecord;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.AddFriendActivity;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 别人的log
 */
public class DirbOtherDetailActivity extends FoxBaseActivity implements
		View.OnClickListener, LoadListView.ILoadListener {
	private ImageButton mReturn;
	private TextView mName;
	

	private LoadListView mListView;
	private DirbOtherAdapter adapter;

	/**
	 * Target user's id, read from the "uid" extra (0 when absent); it goes into every request,
	 * forms the cache key and is passed to the screens opened from here.
	 */
	private int Uid;

	/**
	 * Message codes given to HttpUtils so uiHandler can tell the replies apart; they must stay
	 * distinct from each other and from the other codes uiHandler checks (34 and
	 * HANDLER_ADD_FRIEND).
	 */
	private final int HANDLE_WHAT_FOR_REQUEST_PERSON_INFO = 1;
	private final int HANDLE_WHAT_FOR_REQUEST_PERSON_DRIBS = 2;
	private final int HANDLE_WHAT_FOR_REQUEST_PERSON_DRIBS_LOAD = 3;
	
	/**
	 * uiHandler handles these two codes: success shows a toast and closes this screen, and failure
	 * shows a retry toast.
	 */
	private final int HANDLER_DRIBOTHERDETAIL_OPENFIRE_SUCCESS = 4;
	private final int HANDLER_DRIBOTHERDETAIL_OPENFIRE_FAIL = 5;

	private ImageView mHeaderHead;
	private TextView mHeaderNum;
	private LinearLayout mHeaderAddFriend;

	/**
	 * pageIndex is 1-based and is advanced in onLoad before each further request. allCount is the
	 * server's recordCount, and alreadyLoadCount counts the items received. With recordCount 45
	 * and pageSize 20, pages 1 to 3 bring 20+20+5 = 45, and onLoad then stops.
	 */
	private int pageSize = 20;
	private int pageIndex = 1;
	private int allCount = 0;
	private int alreadyLoadCount = 0;
	/**
	 * The adapter reads whatever list refers to; changeData points it at listLoad, which
	 * accumulates every page shown, while the reply handlers briefly reassign list to a freshly
	 * parsed page.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> listLoad = new ArrayList<Map<String, Object>>();
	
	/**
	 * Stays empty until the profile reply is bound; both add-friend paths check it and show a wait
	 * toast while it is empty.
	 */
	private String openAcount = "";
	/**
	 * Code for the message handed to the login dialog, so uiHandler can continue the add-friend
	 * step once login is done.
	 */
	private int HANDLER_ADD_FRIEND = 35;

	/**
	 * Prefix of the per-user cache key; for uid 7 the key is "otherDribs new7".
	 */
	private String otherDribs = "otherDribs new";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Uid = this.getIntent().getIntExtra("uid", 0);
		super.onCreate(savedInstanceState);
		NewFoxAppManager.getInstance().addActivity(this);
		// requestWindowFeature has to run before setContentView, which is the order kept here.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.drib_other_activity);
		this.mReturn = (ImageButton) this
				.findViewById(R.id.dribs_other_return_button);
		mReturn.setOnClickListener(this);
		this.mName = (TextView) this
				.findViewById(R.id.dribs_other_show_Top_name_textView);

		this.mListView = (LoadListView) this
				.findViewById(R.id.dribs_other_show_all_listView);

		// The header is inflated without a parent and added with addHeaderView, so it scrolls with
		// the list; the add-friend area inside has its own listener.
		View view = LayoutInflater.from(this).inflate(
				R.layout.drib_other_header, null);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DirbOtherDetailActivity.this,
						OthersDataActivity.class);
				intent.putExtra("id", Uid + "");
				startActivity(intent);
			}
		});
		this.mHeaderHead = (ImageView) view
				.findViewById(R.id.dribs_other_header_show_head_imageButton);
		this.mHeaderNum = (TextView) view
				.findViewById(R.id.drib_other_account_number_textView);
		this.mHeaderAddFriend = (LinearLayout) view
				.findViewById(R.id.drib_other_add_friend_linearlayout);
		mHeaderAddFriend.setOnClickListener(this);
		this.mListView.addHeaderView(view);
		// Lets LoadListView call onLoad when the user reaches the end of the list.
		this.mListView.setInterface(this);

		this.adapter = this.new DirbOtherAdapter();
		this.mListView.setAdapter(this.adapter);

		// show cached dribs first, refreshed once the request returns
		String key = otherDribs + Uid;
		// Uses the same key and helper class as the first-page reply handler, so the body saved
		// there is what gets read here on the next visit.
		FoxTextCacheHelper foxTextCacheHelper = new FoxTextCacheHelper(this,
				DirbOtherDetailActivity.class);
		FoxTextCache foxTextCache = foxTextCacheHelper.getCache(key);
		if (foxTextCache != null) {
			String jsonString = foxTextCache.getValue();
			bindOthreDribs(jsonString);
		}

		// uiHandler dismisses the dialog on any message, so whichever of the two replies arrives
		// first closes it.
		this.showLoadProgressDialog(this);
		requestPersonInfo();
		requestPersonalDribs();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dribs_other_return_button:
			DribsMainFragment.isRefurbishSurface = false;
			this.finish();
			break;
		case R.id.drib_other_add_friend_linearlayout:
			// When logged in, the add-friend screen opens only after openAcount has arrived.
			// Otherwise the login dialog carries message 35, and uiHandler repeats the same
			// openAcount check.
			if (NewFoxAppManager.getInstance().isLogin()) {
				if (!openAcount.equals("")) {
					Intent intent = new Intent();
					intent.setClass(DirbOtherDetailActivity.this,
							AddFriendActivity.class);
					intent.putExtra("id", Uid + "");
					intent.putExtra("openAccount", openAcount);
					// The nickname comes from the header text, so it is empty until bindPersonInfo
					// has run or when the server gave no name.
					intent.putExtra("nickName", this.mHeaderNum.getText()
							.toString());
					startActivity(intent);
				} else {
					Toast.makeText(this, "等待获取数据", Toast.LENGTH_SHORT).show();
				}

			} else {
				Message msg = Message.obtain();
				msg.what = HANDLER_ADD_FRIEND;
				NewFoxAppManager.getInstance().showLoginDialog(this,
						this.uiHandler, msg);
			}
			break;
		default:
			break;
		}
	}

	// 请求用户信息
	private void requestPersonInfo() {
		String urlString = this.getString(R.string.url_webroot)
				+ this.getString(R.string.action_getDailyHomeUser);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uid", Uid);
		// Sends the viewer's own "BUA_Id" as "id" next to the target "uid".
		params.put("id",
				NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id")
						.toString());
		(new HttpUtils()).httpPostContent(this, urlString, params,
				this.uiHandler, this.HANDLE_WHAT_FOR_REQUEST_PERSON_INFO, true);

	}

	// 绑定用户信息
	private void bindPersonInfo(Map<String, Object> map) {
		// Reads openAccount, logo, nickName and isMyFriend; each must be present, since a null
		// value fails on toString.
		openAcount = map.get("openAccount").toString();
		(new HttpUtils()).repeatBindImage(map.get("logo").toString(),
				this.mHeaderHead, true, 120);
		// A nickName of "" or the text "null" leaves the header name blank.
		if (!map.get("nickName").toString().equals("") && !map.get("nickName").toString().equals("null") && !map.get("nickName").toString().equals(null)) {
			this.mHeaderNum.setText(map.get("nickName").toString());
		} else {
			this.mHeaderNum.setText("");
		}
		try {
			// Any value other than "true", in any letter case, counts as not a friend and shows
			// the add-friend area.
			boolean isFriend = Boolean.parseBoolean(map.get("isMyFriend")
					.toString().toLowerCase());
			if (isFriend) {
				this.mHeaderAddFriend.setVisibility(View.GONE);
			} else {
				this.mHeaderAddFriend.setVisibility(View.VISIBLE);
			}
		} catch (NumberFormatException e) {
			this.mHeaderAddFriend.setVisibility(View.GONE);
		}

	}

	// 请求个人drib
	private void requestPersonalDribs() {
		String urlString = this.getString(R.string.url_webroot)
				+ this.getString(R.string.action_getPersonalDailyLog);
		Map<String, Object> params = new HashMap<String, Object>();
		// Only onCreate calls this, while pageIndex is still 1; the second code routes the reply
		// through the cache check.
		params.put("id", Uid);
		params.put("pageIndex", pageIndex);
		params.put("pageSize", pageSize);
		(new HttpUtils()).httpPostContent(this, urlString, params,
				this.uiHandler, HANDLE_WHAT_FOR_REQUEST_PERSON_DRIBS, true);
	}

	// 加载下一页
	@Override
	public void onLoad() {
		// Ends paging when nothing has loaded yet or all recordCount items are present. With
		// allCount 45 and alreadyLoadCount 40, page 3 is requested; with 45 of 45, allLoadComplete
		// is called.
		if (alreadyLoadCount == 0 || allCount <= alreadyLoadCount) {
			this.mListView.allLoadComplete();
		} else {
			// Incremented before the request, not when the reply arrives.
			pageIndex++;
			String urlString = this.getString(R.string.url_webroot)
					+ this.getString(R.string.action_getPersonalDailyLog);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("id", Uid);
			params.put("pageIndex", pageIndex);
			params.put("pageSize", pageSize);
			(new HttpUtils()).httpPostContent(this, urlString, params,
					this.uiHandler,
					HANDLE_WHAT_FOR_REQUEST_PERSON_DRIBS_LOAD, true);
		}
	}

	private class DirbOtherAdapter extends BaseAdapter {

		/**
		 * Repoints the outer list at maps. After the first bind this is listLoad, so later addAll
		 * calls on listLoad are shown by notifyDataSetChanged.
		 */
		public void changeData(List<Map<String, Object>> maps) {
			list = maps;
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

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			boolean b = checkIsShowDate(position);
			Map<String, Object> map = list.get(position);
			View view = null;
			// A new row is inflated on every call rather than reusing convertView; only an
			// "isPhoto" of "true" selects the layout with an image.
			if (map.get("isPhoto").toString().equals("true")) {
				view = LayoutInflater.from(DirbOtherDetailActivity.this)
						.inflate(R.layout.drib_other_listview_has_photo_item,
								null);
				TextView data = (TextView) view
						.findViewById(R.id.drib_other_listView_hasphoto_item_show_time_textView);
				TextView data2 = (TextView) view
						.findViewById(R.id.drib_other_listView_hasphoto_item_show_month_textView2);
				ImageView img = (ImageView) view
						.findViewById(R.id.drib_other_listView_has_photo_item_show_photo_imageView);
				TextView content = (TextView) view
						.findViewById(R.id.drib_other_listView_has_photo_item_show_content_textView);
				TextView number = (TextView) view
						.findViewById(R.id.dribs_other_listview_people_show_pl_num);
				if (b) {
					// The two fixed day words are shown whole. Any other date is split after two
					// characters, so "1203" shows "12" in data and "03" in data2; a date shorter
					// than two characters would throw.
					if (map.get("date").toString().equals("今天")
							|| map.get("date").toString().equals("明天")) {
						data.setText(map.get("date").toString());
						data2.setVisibility(View.INVISIBLE);
					} else {
						data.setText(map.get("date").toString().substring(0, 2));
						data2.setText(map.get("date").toString().substring(2));
						data2.setVisibility(View.VISIBLE);
					}
				} else {
					// INVISIBLE hides a repeated date but keeps its space, so rows stay aligned.
					data.setVisibility(View.INVISIBLE);
					data2.setVisibility(View.INVISIBLE);
				}

				(new HttpUtils()).repeatBindImage(map.get("img").toString(),
						img, true);
				content.setText(map.get("content").toString());
				number.setText(map.get("replyCounts").toString());
			} else {
				view = LayoutInflater.from(DirbOtherDetailActivity.this)
						.inflate(R.layout.drib_other_listview_nophoto_item,
								null);
				TextView data = (TextView) view
						.findViewById(R.id.drib_other_listView_nophoto_item_show_time_textView);
				TextView data2 = (TextView) view
						.findViewById(R.id.drib_other_listView_nophoto_item_show_mouth_textView2);
				TextView content = (TextView) view
						.findViewById(R.id.drib_other_listView_nophoto_item_show_content_textView);
				TextView number = (TextView) view
						.findViewById(R.id.dribs_other_listview_nophoto_people_show_pl_num);
				if (b) {
					if (map.get("date").toString().equals("今天")
							|| map.get("date").toString().equals("明天")) {
						data.setText(map.get("date").toString());
						data2.setVisibility(View.INVISIBLE);
					} else {
						data.setText(map.get("date").toString().substring(0, 2));
						data2.setText(map.get("date").toString().substring(2));
						data2.setVisibility(View.VISIBLE);
					}
				} else {
					data.setVisibility(View.INVISIBLE);
					data2.setVisibility(View.INVISIBLE);
				}

				content.setText(map.get("content").toString());
				number.setText(map.get("replyCounts").toString());
			}
			// The row's map is kept as its tag, so the click reads that entry's "id" to open
			// DripDetailActivity.
			view.setTag(map);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Map<String, Object> map = (Map<String, Object>) v.getTag();
					Intent intent = new Intent(DirbOtherDetailActivity.this,
							DripDetailActivity.class);
					intent.putExtra("drib_id", map.get("id").toString());
					startActivity(intent);
				}
			});
			return view;
		}

		// the date is shown only on the first item of each day
		private boolean checkIsShowDate(int position) {
			// Compares with the previous row's date string. Position 0 always shows its date, so
			// dates A, A, B show on rows 0 and 2 only.
			String date = list.get(position).get("date").toString();
			if (position == 0
					|| !date.equals(list.get(position - 1).get("date")
							.toString())) {
				return true;
			} else {
				return false;
			}
		}
	}

	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (msg.what == 34) {
				adapter.notifyDataSetChanged();
			}

			if (msg.what == HANDLE_WHAT_FOR_REQUEST_PERSON_INFO) {
				try {
					byte[] data = ((HttpUtils) msg.obj).getData();
					String dataString = new String(data);
					JSONObject jo = new JSONObject(dataString);
					Map<String, Object> map = new HashMap<String, Object>();
					map = JsonHelper.jsonObjectToMap(jo, map);
					// The header is bound only when "hasValue" is "true"; otherwise it keeps its
					// current state, and a parse error is only printed.
					if (map.get("hasValue").toString().equals("true")) {
						Map<String, Object> personInfoMap = new HashMap<String, Object>();
						personInfoMap = (Map<String, Object>) map.get("data");
						bindPersonInfo(personInfoMap);
					}
				} catch (JSONException e) {

					e.printStackTrace();
				}
			}

			if (msg.what == HANDLE_WHAT_FOR_REQUEST_PERSON_DRIBS) {
				byte[] data = ((HttpUtils) msg.obj).getData();
				String dataString = new String(data);

				String key = otherDribs + Uid;
				FoxTextCacheHelper foxTextCacheHelper = new FoxTextCacheHelper(
						DirbOtherDetailActivity.this, DirbOtherDetailActivity.class);

				FoxTextCache foxTextCache = foxTextCacheHelper.getCache(key);
				// A reply identical to the cached body returns early because onCreate already
				// bound it. A body that is not a JSON object also returns, leaving the cached rows
				// shown.
				if (foxTextCache != null
						&& foxTextCache.getValue().equals(dataString)) {
					return;
				}
				if (!JsonHelper.isJsonObject(dataString)) {
					return;
				}

				foxTextCacheHelper = new FoxTextCacheHelper(
						DirbOtherDetailActivity.this, DirbOtherDetailActivity.class);
				// The new body is saved under the same key before binding, so the next visit shows
				// it at once.
				foxTextCacheHelper.saveCache(key, dataString);
				bindOthreDribs(dataString);
			}

			if (msg.what == HANDLE_WHAT_FOR_REQUEST_PERSON_DRIBS_LOAD) {
				byte[] data = ((HttpUtils) msg.obj).getData();
				String dataString = new String(data);
				try {
					JSONObject jo = new JSONObject(dataString);
					Map<String, Object> map = new HashMap<String, Object>();
					map = JsonHelper.jsonObjectToMap(jo, map);
					if (map.get("hasValue").toString().equals("true")) {
						// The parsed page goes into list, its size is added to alreadyLoadCount,
						// and it is appended to listLoad; changeData then points list back at
						// listLoad.
						list = (List<Map<String, Object>>) map.get("data");
						allCount = Integer.parseInt(map.get("recordCount")
								.toString());
						alreadyLoadCount += list.size();
						listLoad.addAll(list);
						adapter.changeData(listLoad);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Called after every page reply, even when hasValue is not "true" or parsing
				// fails, so the list's loading state always ends.
				mListView.loadComplete();
			}
			
			// Continues after login from the dialog. Unlike onClick, it passes no nickName to
			// AddFriendActivity.
			if (HANDLER_ADD_FRIEND == msg.what) {
				if (!openAcount.equals("")) {
					Intent intent = new Intent();
					intent.setClass(DirbOtherDetailActivity.this,
							AddFriendActivity.class);
					intent.putExtra("id", Uid + "");
					intent.putExtra("openAccount", openAcount);
					DirbOtherDetailActivity.this.startActivity(intent);
					Toast.makeText(DirbOtherDetailActivity.this, "添加好友",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(DirbOtherDetailActivity.this, "等待获取数据",
							Toast.LENGTH_SHORT).show();
				}
			}
			
			// On success the toast is shown and this screen is closed.
			if (msg.what == HANDLER_DRIBOTHERDETAIL_OPENFIRE_SUCCESS) {
				Toast.makeText(DirbOtherDetailActivity.this, "请求已经发送，请等待", Toast.LENGTH_SHORT).show();
				DirbOtherDetailActivity.this.finish();
			}
			//发送失败
			else if (msg.what == HANDLER_DRIBOTHERDETAIL_OPENFIRE_FAIL) {
				Toast.makeText(DirbOtherDetailActivity.this, "发送失败，请重试", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Binds both the cached and the fresh first-page JSON. It resets alreadyLoadCount and clears
	 * listLoad, so a fresh first page replaces cached rows instead of being appended. pageIndex is
	 * left unchanged.
	 */
	private void bindOthreDribs(String dataString) {
		try {
			JSONObject jo = new JSONObject(dataString);
			Map<String, Object> map = new HashMap<String, Object>();
			map = JsonHelper.jsonObjectToMap(jo, map);
			if (map.get("hasValue").toString().equals("true")) {
				list = (List<Map<String, Object>>) map.get("data");
				allCount = Integer.parseInt(map.get("recordCount").toString());
				alreadyLoadCount = list.size();
				listLoad.clear();
				listLoad.addAll(list);
				adapter.changeData(listLoad);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
