/*
 * Shows a list of search results from the searchDailys action. It starts from the list that
 * SearchActivity left in its static maps_drip field and the keyword from the launching intent. A
 * new search, from the button or the Enter key, posts the edit box text with page 1 and size 20.
 * HttpUtils hands the reply to the handler, which parses it and swaps the adapter's list. Tapping
 * a row opens DripDetailActivity with that row's id, at once when logged in. Otherwise it passes
 * message 68 to the login dialog, and the handler opens the detail when that message arrives,
 * using the id saved in drib_id.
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
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.ui.logRecord.DripDetailActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SearchDripListViewActivity extends BaseActivity implements
OnClickListener {
	private ImageButton drip_return_button;//返回
	private ListView drip_listview;//列表
	private SearchDripListViewAdapter searchdripAdapter;//列表适配器
	private String keyString;//搜索的字符串
	/**
	 * Message codes that route replies in the handler: 1 answers a search for the saved keyString
	 * and ignores failures, while 2 answers a search the user typed and reports no match or
	 * failure in a toast.
	 */
	private final int HANDLER_WHAT_FOR_INTENT_GET_KEYSTRING = 1;
	private final int HANDLER_WHAT_FOR_POST_KEYSTRING = 2;
	/**
	 * maps_intent starts as the same list object as SearchActivity.maps_drip and is replaced by
	 * code 1 replies; maps_post holds code 2 replies, and the adapter shows whichever list it was
	 * given last.
	 */
	private List<Map<String, Object>> maps_intent = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> maps_post = new ArrayList<Map<String, Object>>();
	private EditText inPut;//搜索框
	private ImageButton searchButton;//搜索按钮
	/**
	 * Id of the row last tapped, written before the login check so the code 68 branch can open
	 * that row afterwards.
	 */
	private String drib_id;//点击事件
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Reply bytes are decoded with the platform default charset and turned into a map by
			// JsonHelper; only a hasValue that prints as true replaces the list, and any other
			// outcome, thrown exceptions included, leaves the current rows unchanged.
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
						searchdripAdapter.changData(maps_intent);
					}
				} catch (Exception e) {

				}
			}

			// Parsed as above, but every outcome shows: a hasValue of true swaps in its data list,
			// any other hasValue shows the no-match toast shifted 100 pixels up from centre, and
			// bad JSON or a missing hasValue key throws into the failure toast.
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
						searchdripAdapter.changData(maps_post);
					} else {
						Toast t = Toast.makeText(SearchDripListViewActivity.this, "没有找到相关内容",
								Toast.LENGTH_LONG);
						t.setGravity(Gravity.CENTER_VERTICAL, 0, -100);
						t.show();
					}
				} catch (Exception e) {
					Toast.makeText(SearchDripListViewActivity.this, "搜索失败，请稍后重试",
							Toast.LENGTH_SHORT).show();
				}
			}
			// The row click passes a message with what 68 to showLoginDialog; when such a message
			// reaches this handler, the detail opens for the id saved in drib_id.
			if (msg.what == 68) {
				Intent intent = new Intent();
				intent.setClass(SearchDripListViewActivity.this,
						DripDetailActivity.class);
				intent.putExtra("drib_id", drib_id);
				startActivity(intent);
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NewFoxAppManager.getInstance().addActivity(this);
		// Must run before setContentView, since Android rejects window features requested after
		// the content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The launching intent must carry a keyString extra; without it getStringExtra returns
		// null and toString throws inside onCreate.
		keyString = getIntent().getStringExtra("keyString").toString();
		setContentView(R.layout.fox_search_more_drip_listview_activity);
		drip_return_button = (ImageButton) findViewById(R.id.search_drip_return_button);
		drip_return_button.setOnClickListener(this);
		drip_listview = (ListView) findViewById(R.id.drip_listview);
		// First rows come from SearchActivity's static list, so opening the screen sends no
		// request; the adapter shares that list object until a reply replaces it.
		maps_intent = SearchActivity.maps_drip;
		searchdripAdapter = new SearchDripListViewAdapter(this, maps_intent);
		drip_listview.setAdapter(searchdripAdapter);

		// 搜索按钮事件
		searchButton = (ImageButton) findViewById(R.id.search_search_drip_button);
		searchButton.setOnClickListener(this);
		// 设置搜索框中的文案
		inPut = (EditText) findViewById(R.id.search_drip_title_edit);
		inPut.setText(keyString);
		// 设置键盘事件
		inPut.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Checking ACTION_DOWN sends one request per Enter press instead of one for the
				// down event and one for the up event.
				if (keyCode == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					String postKeyString = inPut.getText().toString();
					// Only an exactly empty string is refused; text made only of spaces is still
					// sent as the keyword.
					if ((inPut.getText().toString()) != null
							&& !(inPut.getText().toString()).equals("")) {
						String postUrlString = getString(R.string.url_webroot)
								+ getString(R.string.action_searchDailys);
						Map<String, Object> postParms = new HashMap<String, Object>();
						postParms.put("keyString", postKeyString);
						postParms.put("pageIndex", 1);
						postParms.put("pageSize", 20);
						// The reply comes back on handler code 2, so new rows, no match and
						// failure all surface there.
						new HttpUtils().httpPostContent(
								SearchDripListViewActivity.this, postUrlString,
								postParms, handler, HANDLER_WHAT_FOR_POST_KEYSTRING,
								true);
						// Hides the keyboard from the focused view's window once the request is
						// out; HIDE_NOT_ALWAYS keeps it up if it was shown with SHOW_FORCED.
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getCurrentFocus()
								.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					} else {
						Toast.makeText(SearchDripListViewActivity.this,
								"搜索内容不能为空", Toast.LENGTH_SHORT).show();
					}
				}

				// Returning false lets the EditText handle the key as well, so Enter is not
				// consumed here.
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

	// 接口请求数据
	private void getData() {
		// Posts the saved keyString rather than the box text, and routes the reply to code 1,
		// whose failures stay silent.
		String urlString = getString(R.string.url_webroot)
				+ getString(R.string.action_searchDailys);
		Map<String, Object> parms = new HashMap<String, Object>();
		parms.put("keyString", keyString);
		parms.put("pageIndex", 1);
		parms.put("pageSize", 20);
		new HttpUtils().httpPostContent(SearchDripListViewActivity.this,
				urlString, parms, handler, HANDLER_WHAT_FOR_INTENT_GET_KEYSTRING,
				true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_search_drip_button:
			// Same request as the Enter key path, built from the current box text and answered on
			// handler code 2.
			String postKeyString = inPut.getText().toString();
			if ((inPut.getText().toString()) != null
					&& !(inPut.getText().toString()).equals("")) {
				String postUrlString = getString(R.string.url_webroot)
						+ getString(R.string.action_searchDailys);
				Map<String, Object> postParms = new HashMap<String, Object>();
				postParms.put("keyString", postKeyString);
				postParms.put("pageIndex", 1);
				postParms.put("pageSize", 20);
				new HttpUtils().httpPostContent(SearchDripListViewActivity.this,
						postUrlString, postParms, handler,
						HANDLER_WHAT_FOR_POST_KEYSTRING, true);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			} else {
				Toast.makeText(SearchDripListViewActivity.this, "搜索内容不能为空",
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.search_drip_return_button:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Holds a reference to one list at a time; changData swaps that reference and notifies the
	 * ListView, so the handler passes in a whole new list instead of editing the shown one.
	 */
	class SearchDripListViewAdapter extends BaseAdapter {
		private Context context;
		private List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();

		private SearchDripListViewAdapter(Context context,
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
			// Every list given to the adapter must be non-null, or this throws when the ListView
			// asks for the count.
			return maps.size();
		}

		@Override
		public Object getItem(int position) {
			return maps.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are just positions, so they change meaning whenever the list is swapped.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored, so the Holder only
			// groups this call's views and is never kept as a tag.
			View view = LayoutInflater.from(context).inflate(
					R.layout.fox_search_more_drip_listview_item, null);
			Holder holder = new Holder();
			holder.search_item_drip_headview = (ImageView) view
					.findViewById(R.id.search_item_drip_headview);
			holder.search_item_drip_name = (TextView) view
					.findViewById(R.id.search_item_drip_name);
			holder.search_item_drip_sex = (ImageView) view
					.findViewById(R.id.search_item_drip_sex);
			holder.search_item_drip_signature = (TextView) view
					.findViewById(R.id.search_item_drip_signature);
			holder.search_item_drip_lasttime = (TextView) view
					.findViewById(R.id.search_item_drip_lasttime);

			// Each row needs the keys logo, user, content and date, and a missing one throws.
			// The map is final so the click listener reads this row's id.
			final Map<String, Object> map = maps.get(position);
			new HttpUtils().repeatBindImage(map.get("logo").toString(),
					holder.search_item_drip_headview, true, 120);
			holder.search_item_drip_name.setText(map.get("user").toString());
			// Only "1" shows the boy icon. Any other value, including a missing one, shows
			// the girl icon.
			if ("1".equals(String.valueOf(map.get("sex")))) {
				holder.search_item_drip_sex
						.setImageResource(R.drawable.dribs_main_nearby_people_sex_boy);
			} else {
				holder.search_item_drip_sex
						.setImageResource(R.drawable.dribs_main_nearby_people_sex_girl);
			}
			holder.search_item_drip_signature.setText((map.get("content")
					.toString()));
			holder.search_item_drip_lasttime
					.setText((map.get("date").toString()));

			// drib_id is set before the login check so the deferred code 68 path opens the same
			// row the user tapped.
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					drib_id = map.get("id").toString();
					if (NewFoxAppManager.getInstance().isLogin()) {
						Intent intent = new Intent();
						intent.setClass(SearchDripListViewActivity.this,
								DripDetailActivity.class);
						intent.putExtra("drib_id", map.get("id").toString());
						startActivity(intent);
					} else {
						// 登录后由 handler 打开详情
						Message msg = Message.obtain();
						msg.what = 68;
						NewFoxAppManager.getInstance().showLoginDialog(
								SearchDripListViewActivity.this, handler,
								msg);
					}
				}
			});
			return view;
		}

		private class Holder {
			ImageView search_item_drip_headview;
			TextView search_item_drip_name;
			ImageView search_item_drip_sex;
			TextView search_item_drip_signature;
			TextView search_item_drip_lasttime;
		}
	}
}
