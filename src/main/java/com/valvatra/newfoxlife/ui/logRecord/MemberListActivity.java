/*
 * Shows the signed-in user's friends as a list sorted by the first letter of each name's pinyin
 * spelling. onCreate binds any cached reply at once, then requests the friend list for this uid in
 * either branch. The shared handler receives the reply, saves it in the text cache and rebinds
 * only when it differs from the cached text. setBindData parses the JSON into SortModel rows,
 * filledData gives each row a section letter, and the comparator orders the rows before the
 * adapter is refreshed. MyRunnable is a second path: it reads chat contacts and asks the server
 * for their profiles through the same handler.
 */
package com.valvatra.newfoxlife.ui.logRecord;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;

import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.SearchActivity;
import com.valvatra.newfoxlife.adpter.CharacterParser;
import com.valvatra.newfoxlife.adpter.PinyinComparator;
import com.valvatra.newfoxlife.adpter.SortAdapter;
import com.valvatra.newfoxlife.adpter.SortModel;
import com.valvatra.newfoxlife.baseActivity.FoxBaseActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.baseActivity.SystemServiceHelper;
import com.valvatra.newfoxlife.msgdb.FoxTextCache;
import com.valvatra.newfoxlife.msgdb.FoxTextCacheHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberListActivity extends FoxBaseActivity implements View.OnClickListener {

	/**
	 * Message codes the handler switches on; the adapter also receives the handler together with
	 * WHAT_HANDLER_GET_MYFRIEND.
	 */
	private final int REQUEST_HEADER = 17;
	private final int REQUST_FRIENDS_HANDLER = 34;
	private final int WITHOUT_FRIEND = 51;
	private final int WHAT_HANDLER_GET_MYFRIEND = 136;

	/**
	 * Prefix for text-cache keys, so the friend list for uid 42 is stored under member_list_42.
	 */
	private String CACHE_KEY = "member_list_";
	private String uid;
	private ImageButton mReturn;
	private ImageButton mSearch;
	private ListView sortListView;
	private CharacterParser characterParser;
	private PinyinComparator pinyinComparator;
	private List<SortModel> SourceDateList;
	private SortAdapter adapter;
	/**
	 * Captured once in onCreate and only used there to pick a branch.
	 */
	private boolean isNetWork = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NewFoxAppManager.getInstance().addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.drib_member_list_activity);
		isNetWork = SystemServiceHelper.isNetworkConnected(this);
		mReturn = (ImageButton) findViewById(R.id.member_list_return_button);
		mReturn.setOnClickListener(this);
		mSearch = (ImageButton) findViewById(R.id.member_list_search_imageButton);
		mSearch.setOnClickListener(this);

		uid = NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id")
				.toString();

		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();

		SourceDateList = new ArrayList<SortModel>();
		sortListView = (ListView) findViewById(R.id.member_list_listView);

		// handler is a field initializer, so it already exists when onCreate passes it to the
		// adapter here.
		adapter = new SortAdapter(this, SourceDateList,handler, WHAT_HANDLER_GET_MYFRIEND);
		sortListView.setAdapter(adapter);

		String key = CACHE_KEY + uid;
		FoxTextCache cache = new FoxTextCacheHelper(this,
				MemberListActivity.class).getCache(key);
		// Both branches send the same request. The else branch first fills the list from the cache
		// so rows show before the reply arrives; with no cache and no network it still sends the
		// request.
		if (cache == null && isNetWork) {

			String urlString = this.getString(R.string.url_webroot)
					+ this.getString(R.string.action_get_friend) + "?uid="
					+ this.uid;
			new HttpUtils().httpGetContent(this, urlString, handler,
					WHAT_HANDLER_GET_MYFRIEND, true);

		} else {
			if (cache != null) {
				setBindData(cache.getValue());
			}
			String urlString = this.getString(R.string.url_webroot)
					+ this.getString(R.string.action_get_friend) + "?uid="
					+ this.uid;
			new HttpUtils().httpGetContent(this, urlString, handler,
					WHAT_HANDLER_GET_MYFRIEND, true);
		}
	}

	/**
	 * Gives each model a section letter from the first character of its name's spelling: a
	 * spelling starting with z gives Z, and one starting with a digit or symbol gives #. Models
	 * are changed in place and returned in a new list in the same order.
	 */
	private List<SortModel> filledData(List<SortModel> list) {
		List<SortModel> mSortList = new ArrayList<SortModel>();

		for (int i = 0; i < list.size(); i++) {
			SortModel sortModel = list.get(i);
			String pinyin = characterParser.getSelling(sortModel.getName());
			String sortString = pinyin.substring(0, 1).toUpperCase();

			if (sortString.matches("[A-Z]")) {
				sortModel.setSortLetters(sortString.toUpperCase());
			} else {
				sortModel.setSortLetters("#");
			}

			mSortList.add(sortModel);
		}
		return mSortList;

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.member_list_return_button:
			this.finish();
			break;
		case R.id.member_list_search_imageButton:
			Intent intent = new Intent(this, SearchActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Created during activity construction, so it runs on the main thread and may update views;
	 * msg.what selects the branch.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == REQUEST_HEADER) {

				byte[] data_byte = ((HttpUtils) msg.obj).getData();
				String jsonString = new String(data_byte);

				String key = CACHE_KEY + NewFoxAppManager.getInstance()
						.getBaseUser().get("BUA_Account");
				FoxTextCache cache = new FoxTextCacheHelper(
						MemberListActivity.this, MemberListActivity.class)
						.getCache(key);
				// This reply is cached under the account value rather than the uid, and it is
				// saved and rebound only when its text is new or differs from the cached text.
				if (cache == null || !cache.getValue().equals(jsonString)) {
					new FoxTextCacheHelper(MemberListActivity.this,
							MemberListActivity.class).saveCache(key,
							jsonString);
					setBindData(jsonString);
				}

			} else if (msg.what == REQUST_FRIENDS_HANDLER) {
				@SuppressWarnings("unchecked")
				List<String> Names = (List<String>) msg.obj;
				String urlString = MemberListActivity.this
						.getString(R.string.url_webroot)
						+ MemberListActivity.this
								.getString(R.string.action_getUserInfo);
				Map<String, Object> parms = new HashMap<String, Object>();
				String openAcounts = "";
				// Joins the names with commas and drops the trailing one, so [a, b] becomes "a,b";
				// an empty list stays empty, sends no request and only closes the loading dialog.
				for (String string : Names) {
					openAcounts += string + ",";
				}
				if (!openAcounts.equals("")) {
					openAcounts = openAcounts.substring(0,
							openAcounts.length() - 1);
				}

				if (!openAcounts.equals("")) {
					parms.put("openAccounts", openAcounts);
					new HttpUtils().httpPostContent(MemberListActivity.this,
							urlString, parms, handler, REQUEST_HEADER, true);
				} else {
					if (MemberListActivity.this.progressDialog != null) {
						MemberListActivity.this.progressDialog.dismiss();
					}
				}
			} else if (WITHOUT_FRIEND == msg.what) {
				if (MemberListActivity.this.progressDialog != null) {
					MemberListActivity.this.progressDialog.dismiss();
				}
			}else if (msg.what == WHAT_HANDLER_GET_MYFRIEND) {
				byte[] data_byte = ((HttpUtils) msg.obj).getData();
				String jsonString = new String(data_byte);
				String key = CACHE_KEY + uid;
				FoxTextCache cache = new FoxTextCacheHelper(
						MemberListActivity.this, MemberListActivity.class)
						.getCache(key);
				// Keyed by uid, the same key onCreate reads. If onCreate already bound a cached
				// reply and the server returns identical text, the list is not refreshed a second
				// time.
				if (cache == null || !cache.getValue().equals(jsonString)) {
					new FoxTextCacheHelper(MemberListActivity.this,
							MemberListActivity.class).saveCache(key,
							jsonString);
					setBindData(jsonString);
				}
			}
			
		}
	};

	private void setBindData(String jsonString) {
		JSONObject jsonObject ;
		try {
			jsonObject = new JSONObject(jsonString);
			Map<String, Object> map = new HashMap<String, Object>();
			map = JsonHelper.jsonObjectToMap(jsonObject, map);
			// The list is cleared before hasValue is checked, but the adapter only gets a new list
			// when at least one row was parsed.
			SourceDateList.clear();
			if (map.get("hasValue").toString().equals("true")) {
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> tmpList = (List<Map<String, Object>>) map
						.get("data");
				for (Map<String, Object> item : tmpList) {
					String nickName = (item.get("nickName")).toString();
					// Empty or literal "null" nick names become "#" so every row has a name to
					// sort by.
					if (nickName == null || nickName.equals("")
							|| nickName.equals("null")) {
						nickName = "#";
					}
					SortModel model = new SortModel();
					model.setName(nickName);
					model.setOpenAcount(item.get("openAccount").toString());
					model.setUid(item.get("id").toString());
					model.setUrlString(item.get("logo").toString());
					SourceDateList.add(model);
				}
				if (SourceDateList.size() > 0) {
					// filledData returns a new list, so SourceDateList no longer refers to the
					// list the adapter was built with; updateListView hands it the new one.
					SourceDateList = filledData(SourceDateList);
					Collections.sort(SourceDateList, pinyinComparator);
					adapter.updateListView(SourceDateList);
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Reads contact names from the chat connection and hands them to the handler. A list is posted
	 * as REQUST_FRIENDS_HANDLER and null as WITHOUT_FRIEND; if reading throws, nothing is posted.
	 */
	private class MyRunnable implements Runnable {

		@Override
		public void run() {
			List<String> allContacts = null;
			try {
				allContacts = NewFoxAppManager.getInstance().getXmppUtils()
						.getAllContacts();
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			List<String> Names = allContacts;
			if (Names != null) {
				Message message=Message.obtain();
				message.what=REQUST_FRIENDS_HANDLER;
				message.obj=Names;
				handler.sendMessage(message);
			} else {
				handler.sendEmptyMessage(WITHOUT_FRIEND);
			}
		}
	}
}
