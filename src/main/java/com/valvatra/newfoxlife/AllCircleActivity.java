/*
 * Shows every circle (group) in a list and lets the user join or quit one from its check box. On
 * create it shows any cached list at once, then always asks the server for a fresh one, so the
 * cache only fills the screen until the reply comes. The list adapter reports taps to the shared
 * handler with the join or quit codes; the handler posts the request and receives the reply under
 * JUMPED_REFUSH. It then reloads the list on success, or puts the tapped check box back on
 * failure. Network failures arrive as 500 or 520 and also revert the box.
 */
package com.valvatra.newfoxlife;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;

import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.adpter.AllCircleAdapter;
import com.valvatra.newfoxlife.baseActivity.FoxBaseActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.msgdb.FoxTextCache;
import com.valvatra.newfoxlife.msgdb.FoxTextCacheHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AllCircleActivity extends FoxBaseActivity {
	private ListView mListView;
	private ImageButton mReturnLife;
	private ImageButton mSearch;
	private AllCircleAdapter allCircleAdapter;
	private List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
	/**
	 * Handler message codes: 17 for the list reply, 34 for a join tap, 51 for a quit tap and 69
	 * for a join or quit reply. They must differ from each other and from the 500 and 520 failure
	 * codes the handler also checks.
	 */
	private int REQUEST_ALL_CIRCLE_DADA = 17;
	private int REQUEST_JUMP_CIRCLE = REQUEST_ALL_CIRCLE_DADA * 2;
	private int REQUEST_QUIT_CIRCLE = REQUEST_JUMP_CIRCLE + 17;
	private int JUMPED_REFUSH = REQUEST_QUIT_CIRCLE + 18;
	private boolean isJoinNewGroup = false;
	private final String CACHE_ALL_CIRCEL = "all circles";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NewFoxAppManager.getInstance().addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fox_all_circle);

		mListView = (ListView) this.findViewById(R.id.show_all_circle_listView);
		mReturnLife = (ImageButton) this.findViewById(R.id.return_button);
		mReturnLife.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Result 512 with the flag is set only when the adapter reports a new join, so the
				// caller can tell whether to reload its own circles; otherwise the default result
				// is returned.
				isJoinNewGroup = allCircleAdapter.isJoinNewGroup();
				if (isJoinNewGroup) {
					Intent intent = new Intent();
					intent.putExtra("isJoinNewGroup", isJoinNewGroup);
					setResult(512, intent);
				}
				AllCircleActivity.this.finish();
			}
		});
		mSearch = (ImageButton) this.findViewById(R.id.all_circle_search_imageButton);
		mSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AllCircleActivity.this, SearchActivity.class);
				startActivity(intent);
				// Finishes itself, so going back from search does not land on this list.
				AllCircleActivity.this.finish();
			}
		});
		allCircleAdapter = new AllCircleAdapter(this, maps, handler, REQUEST_JUMP_CIRCLE, REQUEST_QUIT_CIRCLE);
		mListView.setAdapter(allCircleAdapter);
		// The cache key is per user, e.g. "all circles42" for user 42, or plain "all circles" when
		// logged out, so one account never sees another's cached list.
		String key = "";
		if (NewFoxAppManager.getInstance().isLogin()) {
			key = CACHE_ALL_CIRCEL + NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id");
		} else {
			key = CACHE_ALL_CIRCEL;
		}
		FoxTextCache cache = new FoxTextCacheHelper(this, AllCircleActivity.class).getCache(key);
		// The progress dialog is shown only when there is no cached list; with a cache hit the old
		// list stays visible while the refresh runs.
		if (cache == null) {
			inetObtainData();
			showLoadProgressDialog(this);
		} else {
			String jsonString = cache.getValue();
			bindCircelList(jsonString);
			inetObtainData();
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Any message closes the progress dialog, including failures, so it never stays up
			// once the request ends.
			if (progressDialog != null)
				progressDialog.dismiss();
			if (msg.what == REQUEST_ALL_CIRCLE_DADA) {
				HttpUtils httpUtils = (HttpUtils) msg.obj;
				byte[] byteData = httpUtils.getData();
				String jsonString = new String(byteData);
				String key = "";
				if (NewFoxAppManager.getInstance().isLogin()) {
					key = CACHE_ALL_CIRCEL + NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id");
				} else {
					key = CACHE_ALL_CIRCEL;
				}
				FoxTextCache cache = new FoxTextCacheHelper(AllCircleActivity.this, AllCircleActivity.class)
						.getCache(key);
				// The cache is saved and the list rebuilt only when the reply differs from the
				// stored text, so an unchanged reply leaves the list and its scroll state as they
				// are.
				if (cache == null || !cache.getValue().equals(jsonString)) {
					new FoxTextCacheHelper(AllCircleActivity.this, AllCircleActivity.class).saveCache(key, jsonString);
					bindCircelList(jsonString);
				}

			} else if (msg.what == REQUEST_JUMP_CIRCLE) {
				int id = msg.arg1;

				String actionRequestURL = getString(R.string.url_webroot) + getString(R.string.action_joinGroup);
				HttpUtils httpUtils = new HttpUtils();
				Map<String, Object> params = new HashMap<String, Object>();
				Map<String, Object> userInfo = NewFoxAppManager.getInstance().getBaseUser();
				// Join and quit read BUA_Id from getBaseUser(), so they assume a logged-in user.
				params.put("uid", userInfo.get("BUA_Id").toString());
				params.put("id", id);
				httpUtils.httpPostContent(AllCircleActivity.this, actionRequestURL, params, handler, JUMPED_REFUSH,
						true, false);

			} else if (msg.what == REQUEST_QUIT_CIRCLE) {
				int id = msg.arg1;

				String actionRequestURL = getString(R.string.url_webroot) + getString(R.string.action_exitGroup);
				HttpUtils httpUtils = new HttpUtils();
				Map<String, Object> params = new HashMap<String, Object>();
				Map<String, Object> userInfo = NewFoxAppManager.getInstance().getBaseUser();
				params.put("uid", userInfo.get("BUA_Id").toString());
				params.put("id", id);
				httpUtils.httpPostContent(AllCircleActivity.this, actionRequestURL, params, handler, JUMPED_REFUSH,
						true, false);

			} else if (msg.what == JUMPED_REFUSH) {
				HttpUtils httpUtils = (HttpUtils) msg.obj;
				byte[] byteData = httpUtils.getData();
				String jsonString = new String(byteData);
				try {
					JSONObject jsonObject = new JSONObject(jsonString);
					boolean hasValue = Boolean.parseBoolean(jsonObject.getString("hasValue"));
					if (hasValue) {
						inetObtainData();
						Map<String, Object> changeCircle = allCircleAdapter.getChangeCircle();
						// On success the tapped box is only re-enabled; its checked state already
						// shows the new membership, and the reload above brings the rest up to
						// date.
						refushListView(changeCircle, mListView, true);
					} else {
						revertChangedCircle();
					}
				} catch (Exception e) {
					revertChangedCircle();
				}

			} else if (msg.what == 500 || msg.what == 520) {
				// 网络失败后刷新加入按钮状态
				revertChangedCircle();
			}
		}
	};

	/**
	 * Puts the check box of the circle that was just tapped back as it was, when the join or quit
	 * did not go through.
	 */
	private void revertChangedCircle() {
		Map<String, Object> changeCircle = allCircleAdapter.getChangeCircle();
		if (changeCircle.containsKey("position")) {
			refushListView(changeCircle, mListView, false);
		}
	}

	/**
	 * Only a visible row can be updated: the child index is position minus the first visible
	 * position, e.g. row 12 with row 10 at the top is child 2. With isRefush false the box is set
	 * back to the opposite of isJoin, the state it had before the tap.
	 */
	private void refushListView(Map<String, Object> map, ListView listView, boolean isRefush) {
		int position = (Integer) map.get("position");
		boolean isJoin = (Boolean) map.get("isJoin");
		int firstPosition = listView.getFirstVisiblePosition();
		int lastPositon = listView.getLastVisiblePosition();
		if (position >= firstPosition && position <= lastPositon) {
			CheckBox checkBox = (CheckBox) listView.getChildAt(position - firstPosition).findViewById(
					R.id.all_circle_item_isAdd_imageButton);
			if (isRefush) {
				checkBox.setEnabled(true);
			} else {
				checkBox.setEnabled(true);
				if (isJoin) {
					checkBox.setChecked(false);
				} else {
					checkBox.setChecked(true);
				}
			}

		}
	}

	/**
	 * The uid is sent only when a user is present, so a logged-out request has no uid.
	 */
	public void inetObtainData() {

		String actionRequestURL = getString(R.string.url_webroot) + getString(R.string.action_getAllGroups);
		HttpUtils httpUtils = new HttpUtils();
		Map<String, Object> map = new HashMap<String, Object>();
		Map<String, Object> user = NewFoxAppManager.getInstance().getBaseUser();
		if (user != null) {
			map.put("uid", Integer.parseInt(user.get("BUA_Id").toString()));
		}
		httpUtils.httpPostContent(this, actionRequestURL, map, handler, REQUEST_ALL_CIRCLE_DADA, true, false);
	}

	/**
	 * Expects a reply with a "hasValue" string of "true" and a data.groups list. Any parse failure
	 * is swallowed, leaving the list as it was.
	 */
	private void bindCircelList(String jsonString) {
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			boolean hasValue = Boolean.parseBoolean(jsonObject.getString("hasValue"));
			if (hasValue) {

				Map<String, Object> map = new HashMap<String, Object>();
				map = JsonHelper.jsonObjectToMap(jsonObject.getJSONObject("data"), map);
				// The field is replaced by the parsed list and passed to the adapter, which then
				// shows the new rows.
				maps = (List<Map<String, Object>>) map.get("groups");
				allCircleAdapter.setDataChange(maps);

			}
		} catch (Exception e) {
		}
	}
}
