/*
 * Shows the user's task list and a button to the user's goods, filling the list first from a local
 * text cache and then from the server. onCreate binds an empty adapter, then binds the cached
 * reply if one exists or otherwise shows a loading dialog, and always posts the task list request.
 * Both the list reply and the award reply arrive on uiHandler. It stores the raw JSON in the cache
 * under a per-user key and rebuilds the adapter from dataList.
 */
package com.valvatra.newfoxlife.ui.mine;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.baseActivity.FoxBaseActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.msgdb.FoxTextCache;
import com.valvatra.newfoxlife.msgdb.FoxTextCacheHelper;
import com.valvatra.newfoxlife.ui.mine.MyTaskAdapter.OnListViewButtOnClick;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MineMyTaskActivity extends FoxBaseActivity implements
		android.view.View.OnClickListener, OnListViewButtOnClick {

	private Button btnMyGoods;
	private ImageButton btnBack;
	private ListView listView;
	private int uid;
	/**
	 * Holds the task entries taken from the data field of the latest accepted reply; it is
	 * replaced, not appended to, on each successful parse.
	 */
	private List<Object> dataList = new ArrayList<Object>();
	private final int HANDLE_WHAT_FOR_REQUEST_TASK_LIST = 1;
	private final int HANDLE_WHAT_FOR_RECEIVE_AWWARD = 2;
	private final String CACHE_MY_TASK = "my task cache";

	@SuppressLint("HandlerLeak")
	private Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (msg.what == HANDLE_WHAT_FOR_REQUEST_TASK_LIST) {
				byte[] data = ((HttpUtils) msg.obj).getData();
				String dataString = new String(data);
				// An unchanged reply is dropped before parsing, so the list is not rebuilt; a
				// changed reply that is not a JSON object is also dropped and does not overwrite
				// the cache.
				if (getMyCache() != null && getMyCache().getValue().equals(dataString)) {
					return;
				} else {
					if (!JsonHelper.isJsonObject(dataString)) {
						return;
					}
					saveMyCache(dataString);
					bindTaskList(dataString);
				}

			}
			// 处理领取奖品
			if (msg.what == HANDLE_WHAT_FOR_RECEIVE_AWWARD) {
				try {
					byte[] data = ((HttpUtils) msg.obj).getData();
					String dataString = new String(data);
					JSONObject jo = new JSONObject(dataString);
					Map<String, Object> map = new HashMap<String, Object>();
					map = JsonHelper.jsonObjectToMap(jo, map);
					// Only the exact text true counts; any other hasValue empties the list, and
					// the reply is still cached and bound, so the screen then shows no tasks.
					if (map.get("hasValue").toString().equals("true")) {
						dataList = (List<Object>) map.get("data");
					} else {
						dataList.clear();
					}
					Log.i("msg", "领取奖品" + dataList.toString());
					saveMyCache(dataString);
					bindTaskData();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
	};

	// 绑定任务列表
	private void bindTaskList(String jsonString) {
		try {
			JSONObject jo = new JSONObject(jsonString);
			Map<String, Object> map = new HashMap<String, Object>();
			map = JsonHelper.jsonObjectToMap(jo, map);
			// When hasValue is not true, the current dataList and adapter are left as they were.
			if (map.get("hasValue").toString().equals("true")) {
				dataList = (List<Object>) map.get("data");
				bindTaskData();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	// 设置缓存中的key
	private String getMyKey() {

		// For a logged-in user the BUA_Id is appended to the base key, so an id of 42 gives my
		// task cache42; otherwise the bare base key is used, which keeps each user's cached list
		// apart.
		final String key = NewFoxAppManager.getInstance().isLogin() ? CACHE_MY_TASK + NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id") : CACHE_MY_TASK;
		return key;
	}

	// 得到缓存数据
	private FoxTextCache getMyCache() {
		FoxTextCache cache = new FoxTextCacheHelper(MineMyTaskActivity.this, MineMyTaskActivity.class).getCache(getMyKey());
		return cache;

	}

	// 添加缓存方法
	private void saveMyCache(String dataString) {

		new FoxTextCacheHelper(MineMyTaskActivity.this, MineMyTaskActivity.class).saveCache(getMyKey(), dataString);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		NewFoxAppManager.getInstance().addActivity(this);
		setContentView(R.layout.mine_my_task_activity);
		// Integer.parseInt throws NumberFormatException if BUA_Id is not a decimal integer string.
		uid = Integer.parseInt(NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id").toString());

		btnMyGoods = (Button) findViewById(R.id.button_mine__my_task_my_goods);
		btnMyGoods.setOnClickListener(this);

		btnBack = (ImageButton) findViewById(R.id.imageButton_mine_my_task_back);
		btnBack.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.listView_mine_my_task);

		// Binding the empty list first gives the ListView an adapter before any cached or server
		// data arrives.
		bindTaskData();

		if (getMyCache() != null) {

			String jsonString = getMyCache().getValue();
			bindTaskList(jsonString);
		} else {
			showLoadProgressDialog(this);
		}
		 
		// The request runs even when cached data was shown, so the cache is refreshed each time
		// the screen opens.
		requestTaskData();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == btnMyGoods.getId()) {
			Intent intent = new Intent();
			intent.setClass(this, MineMallMyGoods.class);
			intent.putExtra("uid", uid);
			startActivity(intent);
		}
		if (v.getId() == btnBack.getId()) {
			this.finish();
		}

	}

	// 请求任务数据
	private void requestTaskData() {
		String urlString = getString(R.string.url_webroot)
				+ getString(R.string.action_getTaskList);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uid", uid);
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.httpPostContent(this, urlString, params, uiHandler,
				HANDLE_WHAT_FOR_REQUEST_TASK_LIST, true);
	}

	// 绑定任务数据
	private void bindTaskData() {
		// A new adapter is built on each bind and is given the handler and the award code; the
		// handler's award branch expects the reply to come back with an HttpUtils in msg.obj.
		MyTaskAdapter myTaskAdapter = new MyTaskAdapter(dataList,
				MineMyTaskActivity.this, MineMyTaskActivity.this, uiHandler,
				HANDLE_WHAT_FOR_RECEIVE_AWWARD, uid);
		myTaskAdapter.setOnListViewbuttOnClick(this);
		listView.setAdapter(myTaskAdapter);
	}

	@Override
	public void onReceiveClick(int position) {

		// Called back by the adapter through its button listener; this only scrolls the list to
		// the given row.
		listView.setSelection(position);
	}

}
