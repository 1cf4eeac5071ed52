/*
 * Shows a paged, searchable list of users, each row with a photo, name, height, weight, intro,
 * vote count and five part markers, and opens PicViewPopWindow for a tapped row or its vote
 * button. onCreate binds any cached first-page reply at once and then always requests page one.
 * uiHandler receives each reply: first-page replies are cached and rebuild the adapter through
 * bindUsers, while pages fetched by onLoad are appended to the same userList. pageIndex, pageCount
 * and userList are the state these paths share, and the search button resets them. Row images load
 * on a lazily made five-thread pool that onDestroy shuts down.
 */
package com.valvatra.newfoxlife.model;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.baseActivity.ModelBaseActivity;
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

public class ModelMatchActivity extends ModelBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, LoadListView.ILoadListener {

	private LoadListView listView = null;
	ImageButton returnbtn = null;
	private EditText searchkey = null;
	private ImageButton searchbtn = null;
	private ExecutorService pool = null;
	/**
	 * One-based index of the page last requested; onLoad raises it before sending, and a failed
	 * load-more parse lowers it back.
	 */
	private int pageIndex = 1;
	private int pageSize = 20;
	/**
	 * Number of pages the server reports, kept at 1 or more after any successful bind; onLoad
	 * stops asking once pageIndex reaches it.
	 */
	private int pageCount = 1;
	protected boolean isCancel = false;
	/**
	 * getView reads rows from this field, not from the adapter, so it must be the same list object
	 * the current adapter was built on: bindUsers replaces it only together with a new adapter,
	 * while load-more and search change it in place.
	 */
	private List<Map<String, Object>> userList = new ArrayList<Map<String, Object>>();
	/**
	 * The first code marks a first-page reply that replaces the list; the second marks a later
	 * page that is appended.
	 */
	private final int HANDLER_WHAT_FOR_MODELMATCH_GET_USER = 1;
	private final int HANDLER_WHAT_FOR_MODELMATCH_LOAD_MORE = 2;
	MatchUserAdapter adapter;
	private boolean isVoteFinshed = false;
	/**
	 * Key of the cached first-page reply; replies to a search are saved under the same key.
	 */
	private final String CACHE_MACHE_RESULT="model match result";

	@SuppressLint("HandlerLeak")
	private Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Every reply closes the spinner, including one that is skipped below as unchanged.
			if (progressDialog != null)
				progressDialog.dismiss();

			if (msg.what == HANDLER_WHAT_FOR_MODELMATCH_GET_USER) {
				HttpUtils hu = (HttpUtils) msg.obj;
				byte[] data = hu.getData();
				String jsonString = new String(data);
				FoxTextCache cache=new FoxTextCacheHelper(ModelMatchActivity.this, ModelMatchActivity.class).getCache(CACHE_MACHE_RESULT);
				// An identical reply is skipped only while rows are showing; after a search
				// empties userList, the same text is bound again.
				if(cache!=null&&cache.getValue().equals(jsonString)&&!userList.isEmpty())
					return;
				new FoxTextCacheHelper(ModelMatchActivity.this, ModelMatchActivity.class).saveCache(CACHE_MACHE_RESULT, jsonString);
				bindUsers(jsonString);

			}

			if (msg.what == HANDLER_WHAT_FOR_MODELMATCH_LOAD_MORE) {
				try {
					HttpUtils hu = (HttpUtils) msg.obj;
					byte[] data = hu.getData();
					String jsonString = new String(data);
					JSONObject jo = new JSONObject(jsonString);
					Map<String, Object> map = new HashMap<String, Object>();
					map = JsonHelper.jsonObjectToMap(jo, map);
					if (map.get("hasValue").toString().toLowerCase().equals("true")) {

						int recordCount = Integer.parseInt(map.get("recordCount").toString());
						// Same ceiling page count as in bindUsers.
						pageCount = recordCount % pageSize == 0 ? (recordCount / pageSize) : (recordCount / pageSize + 1);
						pageCount = pageCount == 0 ? 1 : pageCount;
						List<Map<String, Object>> tmp = (List<Map<String, Object>>) ((Map<String, Object>) map.get("data")).get("Info");
						// Appends to the list the adapter already holds, so notifying it is enough
						// to show the new rows.
						userList.addAll(tmp);
						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					// Undoes the increment made in onLoad, so the next onLoad asks for this page
					// again.
					if (pageIndex > 1)
						pageIndex--;
				}
			}

		}

	};

	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

	/**
	 * Parses a first-page reply and, when hasValue reads "true" in any letter case, sets pageCount
	 * and rebuilds the list; on a JSON error, or when hasValue is anything else, the current list
	 * stays as it is.
	 */
	private void bindUsers(String jsonString) {
		try {
			JSONObject jo = new JSONObject(jsonString);
			Map<String, Object> map = new HashMap<String, Object>();
			map = JsonHelper.jsonObjectToMap(jo, map);
			if (map.get("hasValue").toString().toLowerCase().equals("true")) {

				int recordCount = Integer.parseInt(map.get("recordCount").toString());
				// Ceiling division: 45 records over pages of 20 gives 45 % 20 = 5, so 45 / 20 + 1
				// = 3 pages; 40 records give exactly 2; 0 records give 0, raised to 1 on the next
				// line.
				pageCount = recordCount % pageSize == 0 ? (recordCount / pageSize) : (recordCount / pageSize + 1);
				pageCount = pageCount == 0 ? 1 : pageCount;
				// The new list comes from data.Info, and bindData builds a fresh adapter on it,
				// keeping field and adapter in step.
				userList = (List<Map<String, Object>>) ((Map<String, Object>) map.get("data")).get("Info");
				bindData();
			}
		} catch (JSONException e) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NewFoxAppManager.getInstance().addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		setContentView(R.layout.model_match);
		// Read once from the starting intent, defaulting to false; it disables every vote button
		// and is passed on to the detail screen.
		isVoteFinshed = getIntent().getBooleanExtra("isVoteFinshed", false);
		returnbtn = (ImageButton) findViewById(R.id.imgbtn_model_match_return);
		returnbtn.setOnClickListener(this);

		searchbtn = (ImageButton) findViewById(R.id.btn_model_match_search);
		searchkey = (EditText) findViewById(R.id.edit_model_match_search_key);
		searchbtn.setOnClickListener(this);
		searchkey.setText("");

		for (int i = 0; i < 10; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			data.add(map);
		}

		listView = (LoadListView) findViewById(R.id.listView_model_match);
		// Makes LoadListView call onLoad when the user asks for more rows.
		listView.setInterface(this);
		// A cached reply is shown before the network answers; the spinner appears only when
		// nothing is cached, and the request below is sent in both cases.
		FoxTextCache cache=new FoxTextCacheHelper(this,ModelMatchActivity.class).getCache(CACHE_MACHE_RESULT);
		if(cache!=null)
		{
			bindUsers(cache.getValue());	
		}
		else
		{
			showLoadProgressDialog(this);	
		}
		
		getData();
	}

	@Override
	protected void onDestroy() {
		if (pool != null && !pool.isShutdown()) {
			pool.shutdownNow();
		}
		super.onDestroy();
	}

	/**
	 * Both callers run with pageIndex at 1, and the reply is tagged as a first page, so it
	 * replaces the list rather than appending.
	 */
	private void getData() {
		String urlString = getString(R.string.url_webroot) + getString(R.string.action_model_GetProudList);
		Map<String, Object> parms = new HashMap<String, Object>();
		parms.put("pageIndex", pageIndex);
		parms.put("pageSize", pageSize);
		parms.put("keyString", searchkey.getText().toString().trim());
		new HttpUtils().httpPostContent(this, urlString, parms, uiHandler, HANDLER_WHAT_FOR_MODELMATCH_GET_USER, true);

	}

	private void bindData() {
		// The key and view-id arrays go to SimpleAdapter, but the overriding getView fills each
		// row itself.
		adapter = new MatchUserAdapter(this, userList, R.layout.tmp_model_match_item, new String[] { "lifeImg", "name", "height", "weight", "intro", "flowers",
				"partInfo", "partInfo", "partInfo", "partInfo", "partInfo" }, new int[] { R.id.icon_tmp_model_match_img, R.id.tmp_model_match_txt_nickname,
				R.id.tmp_model_match_txt_heigh, R.id.tmp_model_match_txt_weight, R.id.tmp_model_match_txt_des, R.id.tmp_model_match_txt_votecounts,
				R.id.tmp_model_match_img_face, R.id.tmp_model_match_img_standing, R.id.tmp_model_match_img_hand, R.id.tmp_model_match_img_foot,
				R.id.tmp_model_match_img_leg });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgbtn_model_match_return:
			finish();
			break;
		case R.id.btn_model_match_search:
			// Paging returns to page one; userList is cleared in place, so the old adapter shows
			// an empty list until the reply rebuilds it.
			pageIndex = 1;
			pageSize = 20;
			pageCount = 1;
			userList.clear();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			showLoadProgressDialog(this);
			getData();
			break;
		}
	}

	@Override
	protected void showLoadProgressDialog(Context context) {

		// Reset for each new dialog; the cancel listener sets it to true when the user cancels.
		isCancel = false;
		AlertDialog.Builder progressBuilder = new AlertDialog.Builder(context);
		progressBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				isCancel = true;

			}
		});
		progressDialog = progressBuilder.show();
		// A touch outside does not close the dialog; uiHandler dismisses it when a reply arrives.
		progressDialog.setCanceledOnTouchOutside(false);
		// The builder's content is swapped for the loading layout after the dialog is shown.
		progressDialog.getWindow().setContentView(R.layout.tmp_love_dialog_loading);
	}

	class MatchUserAdapter extends SimpleAdapter {

		public MatchUserAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder = null;
			// Views are inflated and looked up only for a new row; a recycled row reuses the
			// holder kept in its tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(ModelMatchActivity.this).inflate(R.layout.tmp_model_match_item, null);
				viewHolder = new ViewHolder();

				viewHolder.userLogo = (ImageView) convertView.findViewById(R.id.icon_tmp_model_match_img);
				viewHolder.txtNickName = (TextView) convertView.findViewById(R.id.tmp_model_match_txt_nickname);
				viewHolder.txtHeight = (TextView) convertView.findViewById(R.id.tmp_model_match_txt_heigh);
				viewHolder.txtWeight = (TextView) convertView.findViewById(R.id.tmp_model_match_txt_weight);
				viewHolder.txtDes = (TextView) convertView.findViewById(R.id.tmp_model_match_txt_des);
				viewHolder.txtVoteCounts = (TextView) convertView.findViewById(R.id.tmp_model_match_txt_votecounts);
				viewHolder.voteButton = (Button) convertView.findViewById(R.id.tmp_model_match_btn_vote);
				// Each part image's alpha is recorded straight after inflation, before any
				// setAlpha, so a recycled row can return to the layout's value instead of keeping
				// the 1 set for an earlier row.
				viewHolder.faceAlpha = convertView.findViewById(R.id.tmp_model_match_img_face).getAlpha();
				viewHolder.standingAlpha = convertView.findViewById(R.id.tmp_model_match_img_standing).getAlpha();
				viewHolder.handAlpha = convertView.findViewById(R.id.tmp_model_match_img_hand).getAlpha();
				viewHolder.footAlpha = convertView.findViewById(R.id.tmp_model_match_img_foot).getAlpha();
				viewHolder.legAlpha = convertView.findViewById(R.id.tmp_model_match_img_leg).getAlpha();

				convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			Map<String, Object> item = userList.get(position);
			// 支持部位信息
			List<Map<String, Object>> partInfos = (List<Map<String, Object>>) item.get("partInfo");
			boolean isFace = false;
			if (Integer.parseInt(partInfos.get(1).get("p_count").toString()) > 0) {
				isFace = true;
			}
			boolean isStanding = false;
			if (Integer.parseInt(partInfos.get(2).get("p_count").toString()) > 0) {
				isStanding = true;
			}
			boolean isHand = false;
			if (Integer.parseInt(partInfos.get(3).get("p_count").toString()) > 0) {
				isHand = true;
			}
			boolean isFoot = false;
			if (Integer.parseInt(partInfos.get(4).get("p_count").toString()) > 0) {
				isFoot = true;
			}
			boolean hasLeg = false;
			if (Integer.parseInt(partInfos.get(5).get("p_count").toString()) > 0) {
				hasLeg = true;
			}

			// Parts whose count is positive show at full alpha; others keep the layout's alpha.
			convertView.findViewById(R.id.tmp_model_match_img_face).setAlpha(isFace ? 1 : viewHolder.faceAlpha);
			convertView.findViewById(R.id.tmp_model_match_img_standing).setAlpha(isStanding ? 1 : viewHolder.standingAlpha);
			convertView.findViewById(R.id.tmp_model_match_img_hand).setAlpha(isHand ? 1 : viewHolder.handAlpha);
			convertView.findViewById(R.id.tmp_model_match_img_foot).setAlpha(isFoot ? 1 : viewHolder.footAlpha);
			convertView.findViewById(R.id.tmp_model_match_img_leg).setAlpha(hasLeg ? 1 : viewHolder.legAlpha);

			bindData(item, viewHolder);
			// The row's id is stored under this key for onItemClick to read.
			convertView.setTag(R.string.model_user_id, item.get("id"));
			return convertView;
		}

		class ViewHolder {
			ImageView userLogo;
			TextView txtNickName;
			TextView txtHeight;
			TextView txtWeight;

			TextView txtDes;
			TextView txtVoteCounts;
			Button voteButton;
			float faceAlpha, standingAlpha, handAlpha, footAlpha, legAlpha;

		}

		private void bindData(final Map<String, Object> item, ViewHolder viewHolder) {
			String url = item.get("lifeImg").toString();
			// One pool of five threads is made on first use, shared by all rows, and shut down in
			// onDestroy.
			if (pool == null)
				pool = Executors.newFixedThreadPool(5);
			HttpUtils hp = new HttpUtils();
			// The photo loads asynchronously into the holder's image view, so a recycled row
			// starts a load for its new url on every bind.
			hp.repeatBindImageAsynLoadCache(pool, url, viewHolder.userLogo, true);

			viewHolder.txtNickName.setText(item.get("name").toString());
			viewHolder.txtHeight.setText(item.get("height").toString());
			viewHolder.txtWeight.setText(item.get("weight").toString());

			// The text "null" in any letter case counts as no intro, and the view is cleared.
			if (!item.get("intro").toString().toLowerCase().equals("null")) {
				viewHolder.txtDes.setText(item.get("intro").toString());
			} else {
				viewHolder.txtDes.setText("");
			}
			viewHolder.txtVoteCounts.setText("当前投票数：" + item.get("voteNumbers").toString());
			// isVoteFinshed is set only in onCreate, so every row gets the same button state.
			if (isVoteFinshed) {
				viewHolder.voteButton.setEnabled(false);
			}

			// A new listener is set on every bind, so a recycled button opens the row it currently
			// shows.
			viewHolder.voteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					int id = Integer.parseInt(item.get("id").toString());
					Intent intent = new Intent(ModelMatchActivity.this, PicViewPopWindow.class);
					intent.putExtra("uid", id);
					intent.putExtra("isPlayer", true);
					intent.putExtra("isVoteFinshed", isVoteFinshed);
					startActivity(intent);
				}
			});
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
		// Uses the id tag set in getView, so no lookup into userList is needed.
		int id = Integer.parseInt(view.getTag(R.string.model_user_id).toString());
		Intent intent = new Intent(ModelMatchActivity.this, PicViewPopWindow.class);
		intent.putExtra("uid", id);
		intent.putExtra("isPlayer", true);
		intent.putExtra("isVoteFinshed", isVoteFinshed);
		startActivity(intent);

	}

	@Override
	public void onLoad() {

		// When only one page exists, the list is marked fully loaded without a request.
		if (pageCount == 1)
			listView.allLoadComplete();
		else {

			if (pageIndex < pageCount) {
				pageIndex++;
				String urlString = getString(R.string.url_webroot) + getString(R.string.action_model_GetProudList);
				Map<String, Object> parms = new HashMap<String, Object>();
				parms.put("pageIndex", pageIndex);
				parms.put("pageSize", pageSize);
				parms.put("keyString", searchkey.getText().toString().trim());
				new HttpUtils().httpPostContent(this, urlString, parms, uiHandler, HANDLER_WHAT_FOR_MODELMATCH_LOAD_MORE, true);
				// The list's loading state ends as soon as the request is sent, not when the reply
				// comes.
				listView.loadComplete();
			}
			// With pageCount 3, onLoad from page 1 requests page 2; the next call requests page 3,
			// which equals pageCount and ends loading.
			if (pageIndex == pageCount)
				listView.allLoadComplete();
		}

	}
}
