/*
 * Shows a list of search results from the searchTopics action. It starts from SearchActivity's
 * static maps_topic list and the keyString extra of the launching intent. A new search, from the
 * button or the Enter key, posts the box text with page 1 and size 20. HttpUtils hands the reply
 * to the handler, which parses it and swaps the adapter's list. Tapping a row opens
 * CircleInThemeDetailActivity with the row's id and userId, with no login check on the way.
 */
package com.valvatra.newfoxlife;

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
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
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
import com.valvatra.newfoxlife.ui.bbs.CircleInThemeDetailActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SearchTopicListViewActivity extends BaseActivity implements
OnClickListener {
	private String keyString;//搜索的字符串
	private SearchTopicListViewAdapter searchtopicAdapter;//Listview适配器
	private ListView topic_listview;//列表
	/**
	 * Message codes that route replies: 1 answers a search for the saved keyString and ignores
	 * failures, while 2 answers a search the user typed and reports no match or failure in a
	 * toast.
	 */
	private final int HANDLER_WHAT_FOR_INTENT_GET_KEYSTRING = 1;
	private final int HANDLER_WHAT_FOR_POST_KEYSTRING = 2;
	/**
	 * maps_intent starts as the same list object as SearchActivity.maps_topic and is replaced by
	 * code 1 replies; maps_post holds code 2 replies.
	 */
	private List<Map<String, Object>> maps_intent = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> maps_post = new ArrayList<Map<String, Object>>();
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The reply is decoded with the platform default charset and mapped by JsonHelper;
			// only a hasValue that prints as true swaps in the data list, and anything else,
			// exceptions included, leaves the rows as they were.
			if (msg.what == HANDLER_WHAT_FOR_INTENT_GET_KEYSTRING) {
				try {
					HttpUtils h = (HttpUtils) msg.obj;
					byte[] byte_intent = h.getData();
					String intentString = new String(byte_intent);
					JSONObject jo_intent = new JSONObject(intentString);
					Map<String, Object> map_intent = new HashMap<String, Object>();
					map_intent = JsonHelper.jsonObjectToMap(jo_intent,
							map_intent);
					if (map_intent.get("hasValue").toString().equals("true")) {
						maps_intent = (List<Map<String, Object>>) map_intent
								.get("data");
						searchtopicAdapter.changData(maps_intent);
					}
				} catch (Exception e) {

				}
			}

			// A hasValue of true swaps in the data list, any other hasValue shows the no-match
			// toast 100 pixels above centre, and bad JSON or a missing hasValue key throws into
			// the failure toast.
			if (msg.what == HANDLER_WHAT_FOR_POST_KEYSTRING) {
				try {
					HttpUtils h = (HttpUtils) msg.obj;
					byte[] byte_post = h.getData();
					String postString = new String(byte_post);
					JSONObject jo_post = new JSONObject(postString);
					Map<String, Object> map_post = new HashMap<String, Object>();
					map_post = JsonHelper.jsonObjectToMap(jo_post, map_post);
					if (map_post.get("hasValue").toString().equals("true")) {
						maps_post = (List<Map<String, Object>>) map_post
								.get("data");
						searchtopicAdapter.changData(maps_post);
					} else {
						Toast t = Toast.makeText(SearchTopicListViewActivity.this, "没有找到相关内容",
								Toast.LENGTH_LONG);
						t.setGravity(Gravity.CENTER_VERTICAL, 0, -100);
						t.show();
					}
				} catch (Exception e) {
					Toast.makeText(SearchTopicListViewActivity.this, "搜索失败",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	private ImageButton topic_return_button;//返回
	private EditText inPut;//搜索框
	private ImageButton searchButton;//搜索按钮
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Must come before setContentView, since Android rejects window features requested after
		// the content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The launching intent must carry a keyString extra, or toString on the null result throws
		// inside onCreate.
		keyString = getIntent().getStringExtra("keyString").toString();
		setContentView(R.layout.fox_search_more_topic_listview_activity);
		topic_return_button = (ImageButton) findViewById(R.id.search_topic_return_button);
		topic_return_button.setOnClickListener(this);
		topic_listview = (ListView) findViewById(R.id.topic_listview);

		// Opening the screen sends no request; the adapter shares SearchActivity's list object
		// until a reply replaces it.
		maps_intent = SearchActivity.maps_topic;
		searchtopicAdapter = new SearchTopicListViewAdapter(this, maps_intent);
		topic_listview.setAdapter(searchtopicAdapter);
		// 搜索按钮事件
		searchButton = (ImageButton) findViewById(R.id.search_search_topic_button);
		searchButton.setOnClickListener(this);
		// 设置搜索框中的文案
		inPut = (EditText) findViewById(R.id.search_topic_title_edit);
		inPut.setText(keyString);
		// 设置键盘事件
		inPut.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Reacting only to ACTION_DOWN sends one request per Enter press, not one for the
				// down event and one for the up event.
				if (keyCode == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					String postKeyString = inPut.getText().toString();
					// Only an exactly empty string is refused; text of only spaces is still
					// posted.
					if ((inPut.getText().toString()) != null
							&& !(inPut.getText().toString()).equals("")) {
						String postUrlString = getString(R.string.url_webroot)
								+ getString(R.string.action_searchTopics);
						Map<String, Object> postParms = new HashMap<String, Object>();
						postParms.put("keyString", postKeyString);
						postParms.put("pageIndex", 1);
						postParms.put("pageSize", 20);
						// The reply arrives on handler code 2, where the list, the no-match toast
						// or the failure toast is chosen.
						new HttpUtils().httpPostContent(
								SearchTopicListViewActivity.this,
								postUrlString, postParms, handler,
								HANDLER_WHAT_FOR_POST_KEYSTRING, true);
						// Hides the keyboard from the focused view's window after sending;
						// HIDE_NOT_ALWAYS keeps it up if it was shown with SHOW_FORCED.
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getCurrentFocus()
								.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					} else {
						Toast.makeText(SearchTopicListViewActivity.this,
								"搜索内容不能为空", Toast.LENGTH_SHORT).show();
					}
				}

				// Returning false lets the EditText handle Enter as well.
				return false;
			}
		});
		inPut.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});

	}
	//网络请求
	public void getData() {
		// Posts the saved keyString rather than the box text, and routes the reply to code 1,
		// whose failures are silent.
		String urlString = getString(R.string.url_webroot)
				+ getString(R.string.action_searchTopics);
		Map<String, Object> parms = new HashMap<String, Object>();
		parms.put("keyString", keyString);
		parms.put("pageIndex", 1);
		parms.put("pageSize", 20);
		new HttpUtils().httpPostContent(SearchTopicListViewActivity.this,
				urlString, parms, handler, HANDLER_WHAT_FOR_INTENT_GET_KEYSTRING,
				true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_topic_return_button:
			finish();
			break;
		case R.id.search_search_topic_button:
			// Same request as the Enter key path, built from the current box text and answered on
			// code 2.
			String postKeyString = inPut.getText().toString();
			if ((inPut.getText().toString()) != null
					&& !(inPut.getText().toString()).equals("")) {
				String postUrlString = getString(R.string.url_webroot)
						+ getString(R.string.action_searchTopics);
				Map<String, Object> postParms = new HashMap<String, Object>();
				postParms.put("keyString", postKeyString);
				postParms.put("pageIndex", 1);
				postParms.put("pageSize", 20);
				new HttpUtils().httpPostContent(
						SearchTopicListViewActivity.this, postUrlString,
						postParms, handler, HANDLER_WHAT_FOR_POST_KEYSTRING, true);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			} else {
				Toast.makeText(SearchTopicListViewActivity.this, "搜索内容不能为空",
						Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Holds one list reference at a time; changData replaces it and notifies the ListView, so each
	 * reply is shown as a whole new list.
	 */
	class SearchTopicListViewAdapter extends BaseAdapter {
		private Context context;
		private List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();

		private SearchTopicListViewAdapter(Context context,
				List<Map<String, Object>> maps) {
			this.context = context;
			this.maps = maps;
		}

		private void changData(List<Map<String, Object>> maps) {
			this.maps = maps;
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// Every list handed to the adapter must be non-null, or this throws when the ListView
			// asks for the count.
			return maps.size();
		}

		@Override
		public Object getItem(int position) {
			return maps.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they refer to different rows after each swap.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is ignored, so the Holder only
			// groups this call's views.
			View view = LayoutInflater.from(context).inflate(
					R.layout.fox_search_more_topic_listview_item, null);
			Holder holder = new Holder();
			holder.search_item_topic_headview = (ImageView) view
					.findViewById(R.id.search_item_topic_headview);
			holder.search_item_topic_title = (TextView) view
					.findViewById(R.id.search_item_topic_title);
			holder.search_item_topic_from = (TextView) view
					.findViewById(R.id.search_item_topic_from);
			holder.search_item_topic_lasttime = (TextView) view
					.findViewById(R.id.search_item_topic_lasttime);
			holder.search_item_topic_num = (TextView) view
					.findViewById(R.id.search_item_topic_num);
			// Each row needs the keys logo, topic, user, date and replyCount, since a missing one
			// makes toString throw while the row is drawn; the map is final so the click listener
			// reads this row.
			final Map<String, Object> map = maps.get(position);
			new HttpUtils().repeatBindImage(map.get("logo").toString(),
					holder.search_item_topic_headview, true, 120);
			holder.search_item_topic_title.setText(map.get("topic").toString());
			holder.search_item_topic_from.setText((map.get("user").toString()));
			holder.search_item_topic_lasttime
					.setText((map.get("date").toString()));
			holder.search_item_topic_num.setText((map.get("replyCount")
					.toString()));
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(SearchTopicListViewActivity.this,
							CircleInThemeDetailActivity.class);
					// The map must hold both id and userId, or the tap throws before the detail
					// opens.
					intent.putExtra("fID", map.get("id").toString());
					intent.putExtra("fromId", map.get("userId").toString());
					startActivity(intent);
				}
			});
			return view;
		}

		private class Holder {
			ImageView search_item_topic_headview;
			TextView search_item_topic_title;
			TextView search_item_topic_from;
			TextView search_item_topic_lasttime;
			TextView search_item_topic_num;
		}
	}
}
