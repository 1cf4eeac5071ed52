/*
 * Shows the ranked results list with each user's photo, name, height, weight, intro, reward and
 * rank, and opens PicViewPopWindow when a row is tapped. onCreate binds any cached reply, then
 * always sends the results request, whose reply comes back through uiHandler. A reply that differs
 * from the cache is saved and bound by bindResult, which replaces userList and builds a new
 * adapter on it. Row photos load on a lazily created five-thread pool that onDestroy shuts down.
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.baseActivity.ModelBaseActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.msgdb.FoxTextCache;
import com.valvatra.newfoxlife.msgdb.FoxTextCacheHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelMatchResultActivity extends ModelBaseActivity implements View.OnClickListener {

	private ListView listView = null;
	private List<Map<String, Object>> userList = new ArrayList<Map<String, Object>>();
	ImageButton returnbtn = null;
	/**
	 * Sent as the request's id; getData sets it to 1 before every request.
	 */
	private int matchId = 0;
	private ExecutorService pool = null;
	private final int HANDLER_WHAT_FOR_MODELRESULT_GET_USER = 1;
	MatchResultAdapter adapter;
	/**
	 * A separate key, so these results and the match list keep separate cached replies.
	 */
	private final String CACHE_MACHE_RESULT = "model match result activity";

	@SuppressLint("HandlerLeak")
	private Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Every reply, skipped or not, closes the spinner.
			if (progressDialog != null)
				progressDialog.dismiss();
			if (msg.what == HANDLER_WHAT_FOR_MODELRESULT_GET_USER) {
				HttpUtils hu = (HttpUtils) msg.obj;
				byte[] data = hu.getData();
				String jsonString = new String(data);

				// A reply identical to the cached text under this key was already bound by onCreate.
				FoxTextCache cache = new FoxTextCacheHelper(ModelMatchResultActivity.this, ModelMatchResultActivity.class).getCache(CACHE_MACHE_RESULT);
				if (cache != null && cache.getValue().equals(jsonString))
					return;
				new FoxTextCacheHelper(ModelMatchResultActivity.this, ModelMatchResultActivity.class).saveCache(CACHE_MACHE_RESULT, jsonString);
				bindResult(jsonString);

			}

		}

	};

	/**
	 * Parses the reply and, when hasValue reads "true" in any letter case, binds the list; on a
	 * JSON error, or any other hasValue, the current rows stay.
	 */
	private void bindResult(String jsonString) {

		try {
			JSONObject jo = new JSONObject(jsonString);
			Map<String, Object> map = new HashMap<String, Object>();
			map = JsonHelper.jsonObjectToMap(jo, map);
			if (map.get("hasValue").toString().toLowerCase().equals("true")) {

				// Rows come from the list under data.data, and bindData builds a new adapter on
				// it, so the field and the adapter hold the same list.
				userList = (List<Map<String, Object>>) ((Map<String, Object>) map.get("data")).get("data");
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
		setContentView(R.layout.model_result);

		returnbtn = (ImageButton) findViewById(R.id.model_result_return_imgbtn);
		returnbtn.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.model_result_listView);

		// Cached results are bound at once; the spinner is shown only when nothing is cached under
		// this key. The request runs either way.
		FoxTextCache cache = new FoxTextCacheHelper(this, ModelMatchResultActivity.class).getCache(CACHE_MACHE_RESULT);
		if (cache == null) {
			showLoadProgressDialog(this);
		} else {
			bindResult(cache.getValue());
		}

		// The request is sent even when cached rows were just bound, so a newer reply can replace
		// them.
		getData();
	}

	@Override
	protected void onDestroy() {
		if (pool != null && !pool.isShutdown()) {
			pool.shutdownNow();
		}
		super.onDestroy();
	}

	private void getData() {
		matchId = 1;
		String urlString = getString(R.string.url_webroot) + getString(R.string.action_model_GetCompetitionResults);
		Map<String, Object> parms = new HashMap<String, Object>();
		parms.put("id", matchId);

		new HttpUtils().httpPostContent(this, urlString, parms, uiHandler, HANDLER_WHAT_FOR_MODELRESULT_GET_USER, true);

	}

	private void bindData() {
		// The key and view-id arrays go to SimpleAdapter, but the overriding getView fills every
		// row itself.
		adapter = new MatchResultAdapter(this, userList, R.layout.tmp_model_result_item, new String[] { "nickName", "height", "weight", "level", "reward",
				"img_url", "intro" }, new int[] { R.id.tmp_model_result_txt_nickname, R.id.tmp_model_result_txt_heigh, R.id.tmp_model_result_txt_weight,
				R.id.tmp_model_reslut_btn_ranking, R.id.tmp_model_result_txt_award, R.id.tmp_model_result_img_icon, R.id.tmp_model_result_txt_award });
		listView.setAdapter(adapter);

	}

	@Override
	protected void showLoadProgressDialog(Context context) {

		// isCancel is inherited, reset for each dialog and set to true by the cancel listener.
		isCancel = false;
		AlertDialog.Builder progressBuilder = new AlertDialog.Builder(context);
		progressBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				isCancel = true;

			}
		});
		progressDialog = progressBuilder.show();
		// Touches outside do not close the dialog; uiHandler dismisses it.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.getWindow().setContentView(R.layout.tmp_love_dialog_loading);
	}

	class MatchResultAdapter extends SimpleAdapter {

		public MatchResultAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder = null;
			// Views are inflated and looked up only for a new row; a recycled row reuses the
			// holder in its tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(ModelMatchResultActivity.this).inflate(R.layout.tmp_model_result_item, null);
				viewHolder = new ViewHolder();

				viewHolder.txtNickName = (TextView) convertView.findViewById(R.id.tmp_model_result_txt_nickname);
				viewHolder.txtHeight = (TextView) convertView.findViewById(R.id.tmp_model_result_txt_heigh);
				viewHolder.txtWeight = (TextView) convertView.findViewById(R.id.tmp_model_result_txt_weight);
				viewHolder.txtDes = (TextView) convertView.findViewById(R.id.tmp_model_result_txt_des);

				viewHolder.txtAward = (TextView) convertView.findViewById(R.id.tmp_model_result_txt_award);
				viewHolder.rankingbtn = (Button) convertView.findViewById(R.id.tmp_model_reslut_btn_ranking);
				viewHolder.userLogo = (ImageView) convertView.findViewById(R.id.tmp_model_result_img_icon);

				convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Map<String, Object> item = userList.get(position);

			bindData(item, viewHolder);
			// The id tag is what the click listener below reads.
			convertView.setTag(R.string.model_user_id, item.get("id"));
			// A new listener is set on every bind, and it always passes isVoteFinshed as true,
			// since results are shown only after voting.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					int id = Integer.parseInt(v.getTag(R.string.model_user_id).toString());
					Intent intent = new Intent(ModelMatchResultActivity.this, PicViewPopWindow.class);
					intent.putExtra("uid", id);
					intent.putExtra("isPlayer", true);
					intent.putExtra("isVoteFinshed", true);

					startActivity(intent);
				}
			});
			return convertView;
		}

		class ViewHolder {
			ImageView userLogo;
			TextView txtNickName;
			TextView txtHeight;
			TextView txtWeight;
			TextView txtDes;
			TextView txtAward;
			Button rankingbtn;

		}

		private void bindData(final Map<String, Object> item, ViewHolder viewHolder) {
			// The pool is made on first use, shared by all rows, and shut down in onDestroy.
			if (pool == null)
				pool = Executors.newFixedThreadPool(5);
			String url = item.get("img_url").toString();
			HttpUtils hp = new HttpUtils();
			// The photo loads asynchronously, so a recycled row starts a load for its new url on
			// each bind.
			hp.repeatBindImageAsynLoadCache(pool, url, viewHolder.userLogo, true);

			viewHolder.txtNickName.setText(item.get("nickName").toString());
			viewHolder.txtHeight.setText(item.get("height").toString());
			viewHolder.txtWeight.setText(item.get("weight").toString());
			viewHolder.txtDes.setText(item.get("intro").toString());
			// The reward text is indented by a leading tab.
			viewHolder.txtAward.setText("\t" + item.get("reward").toString());
			// A level of 2 shows as "第 2 名" on the ranking button.
			viewHolder.rankingbtn.setText("第 " + item.get("level").toString() + " 名");

		}
	}

	@Override
	public void onClick(View v) {
		// Only the return button is registered with this listener; it closes the screen.
		if (v.getId() == returnbtn.getId()) {
			finish();
		}
	}

}
