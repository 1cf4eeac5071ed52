/*
 * Shows the signed-in user's joined circles in a grid placed as the list header, and the circles
 * they have not joined in the list below. Cached JSON from an earlier visit is bound first, then
 * both lists are fetched again. The shared handler writes each response back to the cache and
 * rebinds it. Both adapters hold the same list objects as mGrid and mList, so rebinding means
 * changing those lists and calling notifyDataSetChanged. Tapping a row's add button sends a join
 * request whose response goes through the same handler under code 51, which drops the row and
 * refetches the grid.
 */
package com.valvatra.newfoxlife.ui.bbs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brasavel.CommonUtils.ImageHelper;
import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.brasavel.userControls.NoScrollGridView;
import com.valvatra.newfoxlife.CircleDetailActivity;
import com.valvatra.newfoxlife.R;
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

@SuppressLint("NewApi")
public class PublishThemeListActivity extends Activity implements View.OnClickListener {

	/**
	 * Set only when logged in; otherwise it stays null, and the my-circle cache key becomes the
	 * prefix followed by the text "null".
	 */
	private String uid;
	private MyListAdapter listAdapter;
	private MyGridAdapter gridAdapter;
	/**
	 * The same instance is handed to MyListAdapter, so it must be changed in place (clear/add),
	 * never reassigned.
	 */
	private List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
	/**
	 * The same instance is handed to MyGridAdapter, with the same in-place rule as mList.
	 */
	private List<Map<String, Object>> mGrid = new ArrayList<Map<String, Object>>();
	private NoScrollGridView mGridView;
	private ListView mListView;
	private ImageButton mReturn;

	/**
	 * Message codes that tell the two fetch responses apart in the handler; they must differ from
	 * each other and from 51, which is used for join results.
	 */
	private final int HANDLE_WAHT_FOR_REQUEST_MY_CIRCLE = 1;
	private final int HANDLE_WAHT_FOR_REQUEST_OTHER_CIRCLE = 2;
	/**
	 * The my-circle key adds the user id so each user gets their own cache, while the other-circle
	 * key is this bare prefix and is shared by all users.
	 */
	private final String PUBLISH_KEY = "publish cache";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NewFoxAppManager.getInstance().addActivity(PublishThemeListActivity.this);
		// Android requires window features to be requested before setContentView; calling it later
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fox_publish_theme_list_activity);
		if (NewFoxAppManager.getInstance().isLogin()) {
			uid = NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id").toString();
		}
		// The grid lives inside the list header so it scrolls with the list rather than taking its
		// own fixed area.
		View headerView = LayoutInflater.from(this).inflate(R.layout.fox_publish_theme_header_gridview, null);
		mGridView = (NoScrollGridView) headerView.findViewById(R.id.publish_theme_list_my_circle);
		gridAdapter = new MyGridAdapter(this, mGrid);
		mGridView.setAdapter(gridAdapter);
		mReturn = (ImageButton) findViewById(R.id.publish_theme_list_return);
		mReturn.setOnClickListener(this);
		mListView = (ListView) findViewById(R.id.publish_theme_list_other_circle);
		listAdapter = new MyListAdapter(this, mList);
		// Older Android releases only accept header views added before setAdapter, so this order
		// is kept.
		mListView.addHeaderView(headerView);
		mListView.setAdapter(listAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions count the header, so the first circle row is position 1, not 0.
				Toast.makeText(PublishThemeListActivity.this, "--->>" + position, Toast.LENGTH_SHORT).show();
			}
		});
		// Show cached data first, then refresh from the server
		String key_mycircle = PUBLISH_KEY + uid;

		FoxTextCache cache_mycircle = new FoxTextCacheHelper(this, PublishThemeListActivity.class)
				.getCache(key_mycircle);
		String key_other = PUBLISH_KEY;
		FoxTextCache cache_other = new FoxTextCacheHelper(this, PublishThemeListActivity.class).getCache(key_other);
		// Cached data is shown only when both entries exist; both requests are sent on either
		// branch.
		if (cache_mycircle != null && cache_other != null) {
			bindMyCircle(cache_mycircle.getValue());
			bindOtherCircle(cache_other.getValue());
			requestMyCircle();
			requestOtherCircle();
		} else {
			requestMyCircle();
			requestOtherCircle();
		}
	}

	private void requestMyCircle() {
		// Guests send no request here, so the grid keeps whatever it already shows, or stays
		// empty.
		if (!NewFoxAppManager.getInstance().isLogin()) {
			return;
		}
		String urlString = getString(R.string.url_webroot) + getString(R.string.action_getMyGroups);
		Map<String, Object> params = new HashMap<String, Object>();
		// The stored id is converted to an int; a non-numeric id throws NumberFormatException.
		params.put("uid", Integer.parseInt(NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id").toString()));
		new HttpUtils().httpPostContent(this, urlString, params, handler, HANDLE_WAHT_FOR_REQUEST_MY_CIRCLE, true);
	}

	private void requestOtherCircle() {
		String urlString = getString(R.string.url_webroot) + getString(R.string.action_getAllGroups);
		Map<String, Object> params = new HashMap<String, Object>();
		// uid is optional for this request and is sent only when logged in.
		if (NewFoxAppManager.getInstance().isLogin()) {
			params.put("uid", Integer.parseInt(NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id").toString()));
		}
		new HttpUtils().httpPostContent(this, urlString, params, handler, HANDLE_WAHT_FOR_REQUEST_OTHER_CIRCLE, true);
	}

	private void bindMyCircle(String dataString) {
		try {
			JSONObject jo = new JSONObject(dataString);
			Map<String, Object> mapp = new HashMap<String, Object>();
			mapp = JsonHelper.jsonObjectToMap(jo, mapp);
			// Any reply whose hasValue is not "true" leaves the current grid unchanged, so cached
			// entries stay on screen.
			if (mapp.get("hasValue").toString().equals("true")) {
				// Cleared before addAll so a server refresh replaces the cached entries instead of
				// adding to them.
				mGrid.clear();
				List<Map<String, Object>> tmpList = (List<Map<String, Object>>) ((Map<String, Object>) mapp.get("data"))
						.get("groups");
				mGrid.addAll(tmpList);
				gridAdapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void bindOtherCircle(String dataString) {
		try {
			JSONObject jo = new JSONObject(dataString);
			Map<String, Object> mapp = new HashMap<String, Object>();
			mapp = JsonHelper.jsonObjectToMap(jo, mapp);
			if (mapp.get("hasValue").toString().equals("true")) {
				mList.clear();
				List<Map<String, Object>> tmpList = (List<Map<String, Object>>) ((Map<String, Object>) mapp.get("data"))
						.get("groups");
				// Only list circles the user has not joined yet
				for (Map<String, Object> tmpMap : tmpList) {
					// parseBoolean is true only for "true" in any case, so "True" is skipped as
					// joined, while "false" or any other text such as "1" is listed.
					if (!Boolean.parseBoolean(tmpMap.get("isJoin").toString().toLowerCase()))
						mList.add(tmpMap);
				}
				listAdapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created on the main thread during construction, so fetch and join responses bind on the UI
	 * thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == HANDLE_WAHT_FOR_REQUEST_MY_CIRCLE) {
				HttpUtils result = (HttpUtils) msg.obj;
				byte[] data = result.getData();
				// Decoded with the platform default charset.
				String dataString = new String(data);
				// The reply is saved before it is bound, so the next onCreate shows exactly what
				// was last received.
				String key = PUBLISH_KEY + uid;
				new FoxTextCacheHelper(PublishThemeListActivity.this, PublishThemeListActivity.class).saveCache(key,
						dataString);
				bindMyCircle(dataString);
			} else if (msg.what == HANDLE_WAHT_FOR_REQUEST_OTHER_CIRCLE) {
				HttpUtils result = (HttpUtils) msg.obj;
				byte[] data = result.getData();
				String dataString = new String(data);
				String key = PUBLISH_KEY;
				new FoxTextCacheHelper(PublishThemeListActivity.this, PublishThemeListActivity.class).saveCache(key,
						dataString);
				bindOtherCircle(dataString);
			} else if (msg.what == 51) {
				// Result of joining a circle
				try {
					HttpUtils result = (HttpUtils) msg.obj;
					byte[] data = result.getData();
					String dataString = new String(data);
					JSONObject jo = new JSONObject(dataString);
					Map<String, Object> mapp = new HashMap<String, Object>();
					mapp = JsonHelper.jsonObjectToMap(jo, mapp);
					if (mapp.get("hasValue").toString().equals("true")) {
						// List.remove uses Map.equals, so the first entry with equal contents is
						// removed. The grid is then refetched so the newly joined circle appears
						// there.
						mList.remove(tMap);
						listAdapter.notifyDataSetChanged();
						requestMyCircle();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};
	/**
	 * Set by a row's add button just before its join request, and set again to that request's
	 * circle when its response arrives. The code-51 branch reads it.
	 */
	private Map<String, Object> tMap;

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The return button only finishes this screen; nothing is passed back.
		case R.id.publish_theme_list_return:
			this.finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Reads the shared mGrid. getView inflates a new row every time and ignores convertView.
	 */
	private class MyGridAdapter extends BaseAdapter {

		private Context context;
		private final List<Map<String, Object>> maps;

		public MyGridAdapter(Context context, List<Map<String, Object>> maps) {
			this.context = context;
			this.maps = maps;
		}

		@Override
		public int getCount() {
			return maps.size();
		}

		@Override
		public Object getItem(int position) {
			return maps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View view = LayoutInflater.from(context).inflate(R.layout.tmp_publish_theme_list_my_circle_gridview_item,
					null);
			final Map<String, Object> map = maps.get(position);
			ImageView imageView = (ImageView) view.findViewById(R.id.publish_theme_my_circle_gridview_imageView);
			// A rounded default icon is shown at once. repeatBindImage then loads the logo URL
			// into the same ImageView with the same radius of 120.
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.fox_circle_default_icon);
			bitmap = ImageHelper.toRoundCorner(bitmap, 120);
			imageView.setImageBitmap(bitmap);
			new HttpUtils().repeatBindImage(map.get("logo").toString(), imageView, false, 120);
			TextView textView = (TextView) view.findViewById(R.id.publish_theme_my_circle_gridview_textView);
			textView.setText(map.get("name").toString());
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, PublishThemeActivity.class);
					// The id goes through int and back to a String, so a non-numeric id throws
					// here rather than being passed on.
					int id = Integer.parseInt(map.get("id").toString());
					intent.putExtra("circle_id", id + "");
					// tags is passed as a Serializable extra, so the stored list object must
					// actually be serializable.
					intent.putExtra("tags", (Serializable) (List<Map<String, Object>>) map.get("tags"));
					startActivity(intent);
				}
			});

			return view;
		}

	}

	/**
	 * Reads the shared mList, which holds only circles not yet joined. Like the grid, it builds a
	 * new row view for every call.
	 */
	private class MyListAdapter extends BaseAdapter {

		private Context context;
		private final List<Map<String, Object>> maps;

		public MyListAdapter(Context context, List<Map<String, Object>> maps) {
			this.context = context;
			this.maps = maps;
		}

		@Override
		public int getCount() {
			return maps.size();
		}

		@Override
		public Object getItem(int position) {
			return maps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Filled fresh on each getView and never stored as a view tag, so it only groups the row's
		 * views for that one call.
		 */
		private class Holder {
			ImageView icon;
			TextView name;
			TextView describe;
			TextView peopleCount;
			TextView allCount;
			TextView todayCount;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final Map<String, Object> map = maps.get(position);
			View view = LayoutInflater.from(context).inflate(R.layout.tmp_publish_theme_list_other_circle_listview_item,
					null);
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent mIntent = new Intent(PublishThemeListActivity.this, CircleDetailActivity.class);
					mIntent.putExtra("circle_id", map.get("id").toString());
					// The cast requires tags to be an ArrayList at runtime; any other List type
					// throws ClassCastException when the row is tapped.
					mIntent.putExtra("tags", (Serializable) (ArrayList<Map<String, Object>>) map.get("tags"));
					startActivity(mIntent);
				}
			});
			Holder holder = new Holder();
			holder.icon = (ImageView) view.findViewById(R.id.publish_theme_list_logo);
			holder.name = (TextView) view.findViewById(R.id.publish_theme_list_name);
			holder.describe = (TextView) view.findViewById(R.id.publish_theme_list_des);
			holder.peopleCount = (TextView) view.findViewById(R.id.publish_theme_list__people_count_textView);
			holder.allCount = (TextView) view.findViewById(R.id.publish_theme_list_report_theme_count_textView);
			holder.todayCount = (TextView) view.findViewById(R.id.publish_theme_list_today_report_theme_count_textView);
			ImageButton addButton = (ImageButton) view.findViewById(R.id.publish_theme_list_isAdd_imageButton);
			addButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// For guests the add button does nothing.
					if (!NewFoxAppManager.getInstance().isLogin()) {
						return;
					}
					String urlString = getString(R.string.url_webroot) + getString(R.string.action_joinGroup);
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("id", Integer.parseInt(map.get("id").toString()));
					params.put("uid", Integer.parseInt(NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id")
							.toString()));
					tMap = map;
					// The wrapper calls the shared handler's handleMessage directly instead of
					// posting to it, so the code-51 branch runs at once with tMap set to this row.
					new HttpUtils().httpPostContent(PublishThemeListActivity.this, urlString, params, new Handler() {
						public void handleMessage(Message msg) {
							tMap = map;
							handler.handleMessage(msg);
						}
					}, 51, true);
				}
			});

			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.fox_circle_default_icon);
			bitmap = ImageHelper.toRoundCorner(bitmap, 120);
			holder.icon.setImageBitmap(bitmap);
			// Same placeholder-then-logo loading as the grid items.
			new HttpUtils().repeatBindImage(map.get("logo").toString(), holder.icon, false, 120);
			// Every row needs name, des, userCount, topicCount and todayTopic present; toString on
			// a missing key throws.
			holder.name.setText(map.get("name").toString());
			holder.describe.setText(map.get("des").toString());
			holder.peopleCount.setText(map.get("userCount").toString());
			holder.allCount.setText(map.get("topicCount").toString());
			holder.todayCount.setText(map.get("todayTopic").toString());

			return view;
		}
	}
}
