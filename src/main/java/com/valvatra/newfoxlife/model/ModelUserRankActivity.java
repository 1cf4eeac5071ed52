/*
 * Shows a searchable, paged ranking of model users that it fetches by HTTP POST, and keeps the
 * first page in a text cache so the list can be filled before the network replies. onCreate binds
 * the adapter to the shared row list, shows any cached first page, then calls getData. getData
 * marks a request as pending and posts; the reply comes back to uiHandler, which clears that mark,
 * dismisses the progress dialog, refreshes the cache for page 1 and hands the JSON to
 * bindUserList. Scrolling to the end calls onLoad, which steps pageIndex towards pageCount. The
 * adapter draws each row from that list, with part icons shared in partsImgs and avatars loaded on
 * the thread pool.
 */
package com.valvatra.newfoxlife.model;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.AbsListView;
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
import com.valvatra.newfoxlife.baseActivity.BaseActivity;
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

/**
 * [达人排行榜]
 *
 */
public class ModelUserRankActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		LoadListView.ILoadListener, View.OnClickListener {

	/**
	 * Navigation and header buttons; onCreate finds each one and gives it this activity as click
	 * listener, and onClick tells them apart by view id.
	 */
	private Button btnRecommand = null;
	private Button btnUserList = null;
	private Button btnAct = null;
	private ImageButton btnReturn = null;
	private ImageButton btnComplateInfo = null;

	/**
	 * Rows shared by the adapter, bindUserList, onActivityResult and getView; each row is one map
	 * from data.Info, and getView reads keys lifeImg, name, height, weight, intro, flowers, id and
	 * partInfo from it.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private ModelUserAdapter adapter = null;
	private LoadListView listView = null;

	private EditText searchkey = null;
	private ImageButton searchbtn = null;

	/**
	 * 1-based index of the page most recently requested; bindUserList clears the rows only when
	 * this is 1.
	 */
	private int pageIndex = 1;
	private int pageSize = 20;
	/**
	 * Derived from recordCount in bindUserList and kept at least 1.
	 */
	private int pageCount = 1;
	/**
	 * The message what that getData hands to HttpUtils and that uiHandler acts on.
	 */
	private final int HANDLER_WHAT_FOR_LOAD_MORE = 2;
	/**
	 * Created in onCreate with five threads, used by the adapter for avatar loads and shut down in
	 * onDestroy.
	 */
	private ExecutorService pool = null;
	protected AlertDialog progressDialog = null;
	protected boolean isCancel = false;
	/**
	 * True from getData until uiHandler receives a message; onLoad sends nothing while it is set.
	 */
	private boolean isRequesting = false;

	/**
	 * Cache key prefix; when a user is logged in the user's BUA_Id is appended, so each account
	 * keeps its own first page.
	 */
	private final String MODEL_USER_LIST_CACHE = "model user cache";

	/**
	 * Used for both ways of opening PicViewPopWindow; onActivityResult acts only when this request
	 * code comes back with result code 40.
	 */
	private int REQUEST_CODE = 30;
	private int RESULT_CODE = 40;
	// 记录可视的第一条数据索引和最后一条数据索引
	private int firstVisiableItemPosition = 0;
	/**
	 * One past the last visible position, as set by the scroll listener; 0 means no scroll event
	 * yet, and CheckItemVisiable then treats every row as visible.
	 */
	private int lastVisiableItemPosition = 0;

	public ModelUserRankActivity() {
		// The field has no initializer, so the constructor creates it before onCreate and before
		// the first getView.
		partsImgs = new HashMap<String, Bitmap>();
	}

	/**
	 * Built with no Looper argument on the thread that constructs the activity, so handleMessage
	 * runs on that thread and may touch views.
	 */
	@SuppressLint("HandlerLeak")
	private Handler uiHandler = new Handler() {

		@SuppressLint("DefaultLocale")
		@Override
		public void handleMessage(Message msg) {

			// Cleared for every message, before the what check, so a later onLoad can request
			// again.
			isRequesting = false;
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			HttpUtils hp;

			// Only this what carries the HttpUtils object holding the response bytes.
			if (msg.what == HANDLER_WHAT_FOR_LOAD_MORE) {
				hp = (HttpUtils) msg.obj;
				byte[] data = hp.getData();
				String jsonString = new String(data);

				// Only page 1 is compared with the cache. A new or different reply is saved and
				// bound. An identical reply is skipped only when rows are already shown, e.g.
				// bound from the cache in onCreate; after a search has emptied the list it is
				// bound again.
				if (pageIndex == 1) {
					FoxTextCache cache = getMyCache();
					if (cache == null || !cache.getValue().equals(jsonString)) {
						saveMyCache(jsonString);
					} else if (!list.isEmpty()) {
						// 与已显示的缓存相同时无需重新绑定
						return;
					}
				}

				// The field pageIndex is passed; inside bindUserList the parameter of the same
				// name hides it.
				bindUserList(jsonString, pageIndex);

			}

		}

	};

	/**
	 * Parses one page of the ranking response and merges it into the shared row list. A response
	 * whose hasValue is not "true" (any case) leaves the list, pageCount and the footer as they
	 * were. A JSON error ends the footer's loading state and steps a later page back so it is
	 * requested again.
	 */
	private void bindUserList(String jsonString, int pageIndex) {
		try {
			JSONObject jo = new JSONObject(jsonString);
			Map<String, Object> map = new HashMap<String, Object>();
			map = JsonHelper.jsonObjectToMap(jo, map);
			if (map.get("hasValue").toString().toLowerCase().equals("true")) {
				int recordCount = Integer.parseInt(map.get("recordCount")
						.toString());

				// Ceiling division: 45 records at 20 per page gives 45 / 20 + 1 = 3 pages, while
				// 40 records gives exactly 2.
				pageCount = (recordCount % pageSize == 0) ? recordCount
						/ pageSize : (recordCount / pageSize) + 1;

				// Zero records gives 0 pages; clamping to 1 makes onLoad take its single-page
				// branch.
				pageCount = pageCount == 0 ? 1 : pageCount;

				// Assumes data is an object holding an Info array; any other shape throws a
				// ClassCastException, which this catch does not handle.
				List<Map<String, Object>> tmp = (List<Map<String, Object>>) ((Map<String, Object>) map
						.get("data")).get("Info");

				// Page 1 replaces the rows, whether from a first load, a cache refresh or a new
				// search; later pages append.
				if (pageIndex == 1) {
					list.clear();
				}

				list.addAll(tmp); // 存放主数据的list

				adapter.notifyDataSetChanged();

				listView.loadComplete();
			}
		} catch (JSONException e) {
			if (pageIndex > 1) {
				// The qualified name is needed because the parameter hides the field.
				ModelUserRankActivity.this.pageIndex = pageIndex - 1;
			}
			listView.loadComplete();
		}
	}

	private FoxTextCache getMyCache() {
		// Same key rule as saveMyCache; the two must stay alike or a saved page is never found.
		String key = NewFoxAppManager.getInstance().isLogin() ? MODEL_USER_LIST_CACHE
				+ NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id")
				: MODEL_USER_LIST_CACHE;
		FoxTextCacheHelper helper = new FoxTextCacheHelper(this,
				ModelUserRankActivity.class);
		// Callers treat null as nothing cached for this key.
		FoxTextCache cache = helper.getCache(key);
		return cache;
	}

	private void saveMyCache(String dataString) {
		String key = NewFoxAppManager.getInstance().isLogin() ? MODEL_USER_LIST_CACHE
				+ NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id")
				: MODEL_USER_LIST_CACHE;
		FoxTextCacheHelper helper = new FoxTextCacheHelper(this,
				ModelUserRankActivity.class);
		helper.saveCache(key, dataString);
	}

	private void bindData() {
		// getView below inflates and fills rows itself, so these arrays only feed the
		// SimpleAdapter base; the five partInfo entries line up with the five part icon ids.
		adapter = new ModelUserAdapter(this, list,
				R.layout.tmp_model_fgmt_user_list_item, new String[] {
						"lifeImg", "name", "height", "weight", "intro",
						"flowers", "partInfo", "partInfo", "partInfo",
						"partInfo", "partInfo" }, new int[] {
						R.id.imageView_model_fgmtUserList_item_UserLogo,
						R.id.textView_model_fgmtUserList_item_nickName,
						R.id.textView_model_fgmtUserList_item_height,
						R.id.textView_model_fgmtUserList_item_weight,
						R.id.textView_model_fgmtUserList_item_des,
						R.id.textView_model_fgmtUserList_item_flower,
						R.id.imageView_model_fgmtUserList_item_face,
						R.id.imageView_model_fgmtUserList_item_standing,
						R.id.imageView_model_fgmtUserList_item_hand,
						R.id.imageView_model_fgmtUserList_item_foot,
						R.id.imageView_model_fgmtUserList_item_leg });

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(ModelUserRankActivity.this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long rowId) {

		// Clicks at the list view's last position are ignored; other rows carry the user id that
		// getView tags on them.
		if (position < listView.getCount() - 1) {

			int id = Integer.parseInt(v.getTag(R.string.model_user_id)
					.toString());

			// Opened for a result so that a flower sent there can be counted in onActivityResult.
			Intent intent = new Intent(this, PicViewPopWindow.class);
			intent.putExtra("uid", id);
			intent.putExtra("isPlayer", false);
			intent.putExtra("isVoteFinshed", false);
			startActivityForResult(intent, REQUEST_CODE);

		}

	}

	@Override
	protected void showLoadProgressDialog(Context context) {
		// Reset each time a dialog is shown; only the cancel listener sets it to true.
		isCancel = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				isCancel = true;
			}
		});
		// The builder has no content, so the window's content view is replaced after show. A touch
		// outside cannot cancel it, but the back key still can, since a builder is cancelable by
		// default.
		progressDialog = builder.show();
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.getWindow().setContentView(
				R.layout.tmp_love_dialog_loading);
	}

	@Override
	public void onLoad() {
		// With a single page, only the end state is shown. Otherwise the next page is fetched, and
		// the end is marked on the call that reaches the last page. With 3 pages, the call from
		// page 2 fetches page 3 and marks the end in the same call.
		// While a reply is still pending, nothing more is fetched.
		if (isRequesting) {
			// Ends the footer's loading state without sending a second request.
			listView.loadComplete();
			return;
		}
		if (pageCount == 1) {
			listView.allLoadComplete();
		} else {
			if (pageIndex < pageCount) {
				pageIndex++;
				getData();
			}

			if (pageIndex == pageCount) {
				listView.allLoadComplete();
			}
		}
	}

	private void getData() {
		// The URL comes from string resources: the web root followed by the ranking action.
		String urlString = new StringBuilder()
				.append(getString(R.string.url_webroot))
				.append(getString(R.string.action_model_GetHomeRanking))
				.toString();
		Map<String, Object> parms = new HashMap<String, Object>();
		parms.put("pageIndex", pageIndex);
		parms.put("pageSize", pageSize);
		// Read on every call, so later pages use whatever text the box holds at that moment.
		parms.put("keyString", searchkey.getText().toString().trim());
		// Set before posting so that an onLoad arriving before the reply is turned away.
		isRequesting = true;
		new HttpUtils().httpPostContent(this, urlString, parms, uiHandler,
				HANDLER_WHAT_FOR_LOAD_MORE, true);
	}

	@Override
	public void onClick(View v) {
		// Separate ifs, not else-if; only the matching id triggers an action.
		if (v.getId() == btnReturn.getId()) {
			finish();
		}
		if (v.getId() == searchbtn.getId()) {
			// Search resets paging and empties the list before fetching page 1; with the list
			// empty, uiHandler always binds the reply even when it matches the cache.
			pageIndex = 1;
			pageSize = 20;
			pageCount = 1;
			list.clear();
			adapter.notifyDataSetChanged();
			showLoadProgressDialog(this);
			getData();
		}
		if (v.getId() == btnAct.getId()) {
			Intent intent = new Intent(getApplicationContext(),
					ModelActPosterActivity.class);
			startActivity(intent);

		}
		if (v.getId() == btnRecommand.getId()) {
			// Finishes this screen before opening the main model screen, so the ranking does not
			// stay behind it.
			finish();
			Intent intent = new Intent(this, ModelMainActivity.class);
			startActivity(intent);

		}
		if (v.getId() == btnComplateInfo.getId()) {
			// Model users go to the update screen and others to sign-up, both with the same
			// extras.
			if (NewFoxAppManager.getInstance().isModelUser()) {
				Intent intent = new Intent(this, ModelSignUpUpdateActivity.class);
				intent.putExtra("isSignup", false);
				intent.putExtra("imgStatus", -1);
				intent.putExtra("isEditConInfo", false);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, ModelSignUpActivity.class);
				intent.putExtra("isSignup", false);
				intent.putExtra("imgStatus", -1);
				intent.putExtra("isEditConInfo", false);
				startActivity(intent);
			}

		}
	}

	@Override
	public void onDestroy() {
		if (pool != null && !pool.isShutdown()) {
			// shutdown lets running loads finish but accepts no new tasks.
			pool.shutdown();
		}
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE && resultCode == RESULT_CODE) {
			// A missing id reads as 0. The loop does not stop at a match, so every row with this
			// id gets one more flower.
			int id = data.getIntExtra("id", 0);
			for (Map<String, Object> item : list) {
				if (Integer.parseInt(item.get("id").toString()) == id) {
					// 更新list列表中对应模特的鲜花数量，再刷新界面
					int count = Integer.parseInt(item.get("flowers").toString());
					// Stored as an Integer; getView and later parses only call toString, so the
					// changed type does no harm.
					item.put("flowers", count + 1);
					adapter.notifyDataSetChanged();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which the framework requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.model_user_rank);

		btnRecommand = (Button) findViewById(R.id.btn_model_navBar_recommand);
		btnUserList = (Button) findViewById(R.id.btn_model_navBar_userList);
		btnAct = (Button) findViewById(R.id.btn_model_navBar_act);
		btnReturn = (ImageButton) findViewById(R.id.btn_modelMain_returnBack);
		btnComplateInfo = (ImageButton) findViewById(R.id.imageButton_modelMain_complateInfo);
		// 绑定事件
		btnComplateInfo.setOnClickListener(this);
		btnRecommand.setOnClickListener(this);
		btnAct.setOnClickListener(this);
		btnUserList.setOnClickListener(this);
		btnReturn.setOnClickListener(this);

		listView = (LoadListView) findViewById(R.id.listView_modelFgmtUserList);

		searchbtn = (ImageButton) findViewById
				(R.id.imgbtn_model_match_search);
		searchbtn.setOnClickListener(this);

		searchkey = (EditText) findViewById
				(R.id.edt_model_match_searchkey);
		searchkey.setText("");

		// Lets the list call onLoad when it scrolls to its end.
		listView.setInterface(this);
		listView.setOnLoadListViewScrollListener(new LoadListView.IOnLoadListViewScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {
				firstVisiableItemPosition = firstVisibleItem;
				// Worked example: first visible 3 and 5 visible gives 8, so positions 3 to 8 count
				// as visible.
				lastVisiableItemPosition = firstVisibleItem + visibleItemCount;
			}

		});

		if (pool == null) {
			pool = Executors.newFixedThreadPool(5);
		}

		// Must run before any bindUserList, which notifies the adapter.
		bindData();
		// A cached first page is shown at once without a dialog; the dialog appears only when
		// nothing is cached, and getData then refreshes in both cases.
		if (getMyCache() != null) {
			String jsonString = getMyCache().getValue();
			bindUserList(jsonString, pageIndex);
		} else {
			showLoadProgressDialog(this);
		}

		getData();
	}

	// 加载img资源的图片
	private Map<String, Bitmap> partsImgs;

	// 利用list，key对应布局中的label id，value对应目标id插入到布局中
	class ModelUserAdapter extends SimpleAdapter {

		private LayoutInflater inflater = null;

		@SuppressWarnings({ "rawtypes", "unchecked" })
		public ModelUserAdapter(Context context, List<? extends Map<String, ?>> data,
							 int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			// Inflates from the activity itself, not from the context argument.
			inflater = LayoutInflater.from(ModelUserRankActivity.this);
		}

		/**
		 * Views found once per inflated row and kept as the row's untagged view tag, so recycled
		 * rows skip findViewById.
		 */
		class MLXViewHolder {
			public ImageView userLogo;// 用户头像
			public TextView txtNickName;// 用户昵称
			public TextView txtHeight;// 模特身高
			public TextView txtWeight;// 模特体重
			public TextView txtDes;// 模特描述
			public TextView txtFlower;// 模特花朵
			public Button btnSendFlower;

			public ImageView face;
			public ImageView figure;
			public ImageView handImageView;
			public ImageView footImageView;
			public ImageView legImageView;
		}

		/**
		 * Puts the default icons and avatar on every row before binding, because a recycled row
		 * still shows the highlighted icons and avatar of the row it showed before. Each bitmap is
		 * decoded once and shared through partsImgs under its src key.
		 */
		private void resetImg(MLXViewHolder holder) {
			String key = "srcface";
			boolean isExist = partsImgs.containsKey(key);
			if (!isExist) {
				Bitmap bm = BitmapFactory.decodeResource(getResources(),
						R.drawable.model_face);
				partsImgs.put(key, bm);
			}
			holder.face.setImageBitmap(partsImgs.get(key));

			key = "srcstanding";
			isExist = partsImgs.containsKey(key);
			if (!isExist) {
				Bitmap bm = BitmapFactory.decodeResource(getResources(),
						R.drawable.model_standing);
				partsImgs.put(key, bm);
			}
			holder.figure.setImageBitmap(partsImgs.get(key));

			key = "srchand";
			isExist = partsImgs.containsKey(key);
			if (!isExist) {
				Bitmap bm = BitmapFactory.decodeResource(getResources(),
						R.drawable.model_hand);
				partsImgs.put(key, bm);
			}
			holder.handImageView.setImageBitmap(partsImgs.get(key));

			key = "srcfoot";
			isExist = partsImgs.containsKey(key);
			if (!isExist) {
				Bitmap bm = BitmapFactory.decodeResource(getResources(),
						R.drawable.model_foot);
				partsImgs.put(key, bm);
			}
			holder.footImageView.setImageBitmap(partsImgs.get(key));

			key = "srcleg";
			isExist = partsImgs.containsKey(key);
			if (!isExist) {
				Bitmap bm = BitmapFactory.decodeResource(
						getResources(), R.drawable.model_leg);
				partsImgs.put(key, bm);
			}
			holder.legImageView.setImageBitmap(partsImgs.get(key));

			key = "srcdefault";
			isExist = partsImgs.containsKey(key);
			if (!isExist) {
				Bitmap bm = BitmapFactory.decodeResource(getResources(),
						R.drawable.item_mlx_default);
				partsImgs.put(key, bm);
			}
			holder.userLogo.setImageBitmap(partsImgs.get(key));
		}

		@SuppressWarnings("unchecked")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MLXViewHolder holder;
			// A recycled view brings the holder stored by setTag below.
			if (convertView == null) {
				holder = new MLXViewHolder();
				convertView = inflater.inflate(
						R.layout.tmp_model_fgmt_user_list_item, null);
				holder.userLogo = (ImageView) convertView
						.findViewById(R.id.imageView_model_fgmtUserList_item_UserLogo);
				holder.face = (ImageView) convertView
						.findViewById(R.id.imageView_model_fgmtUserList_item_face);
				holder.figure = (ImageView) convertView
						.findViewById(R.id.imageView_model_fgmtUserList_item_standing);
				holder.handImageView = (ImageView) convertView
						.findViewById(R.id.imageView_model_fgmtUserList_item_hand);
				holder.footImageView = (ImageView) convertView
						.findViewById(R.id.imageView_model_fgmtUserList_item_foot);
				holder.legImageView = (ImageView) convertView
						.findViewById(R.id.imageView_model_fgmtUserList_item_leg);

				holder.txtNickName = (TextView) convertView
						.findViewById(R.id.textView_model_fgmtUserList_item_nickName);
				holder.txtHeight = (TextView) convertView
						.findViewById(R.id.textView_model_fgmtUserList_item_height);
				holder.txtWeight = (TextView) convertView
						.findViewById(R.id.textView_model_fgmtUserList_item_weight);
				holder.txtDes = (TextView) convertView
						.findViewById(R.id.textView_model_fgmtUserList_item_des);
				holder.txtFlower = (TextView) convertView
						.findViewById(R.id.textView_model_fgmtUserList_item_flower);
				holder.btnSendFlower = (Button) convertView
						.findViewById(R.id.btn_model_fgmtUserList_item_sendFlower);

				// This keyless tag is separate from the keyed user id tag set at the end of
				// getView.
				convertView.setTag(holder);
			} else {
				holder = (MLXViewHolder) convertView.getTag();
			}

			resetImg(holder); // 重置img

			Map<String, Object> item = list.get(position);
			String url = item.get("lifeImg").toString();
			// An empty URL leaves the default avatar set by resetImg.
			if (url.length() > 0) {
				HttpUtils hp = new HttpUtils();
				// The callback reports whether a position lies in the range last recorded by the
				// scroll listener; size 300 by 300 is passed with it.
				hp.repeatBindImageAsynLoadCache(pool, position, listView,
						new HttpUtils.ICheckItemVisiable() {

							@Override
							public boolean CheckItemVisiable(int position) {
								boolean flag = lastVisiableItemPosition == 0
										|| (firstVisiableItemPosition <= position && position <= lastVisiableItemPosition);
								return flag;
							}
						}, url, holder.userLogo, 300f, 300f, true);
			}

			// Entries 1 to 5 drive face, standing, hand, foot and leg; entry 0 is not read, and a
			// list shorter than six entries throws IndexOutOfBoundsException.
			List<Map<String, Object>> partInfos = (List<Map<String, Object>>) item
					.get("partInfo");
			boolean isFace = Integer.parseInt(partInfos.get(1).get("p_count")
					.toString()) > 0;
			boolean isStanding = Integer.parseInt(partInfos.get(2)
					.get("p_count").toString()) > 0;
			boolean isHand = Integer.parseInt(partInfos.get(3).get("p_count")
					.toString()) > 0;
			boolean isFoot = Integer.parseInt(partInfos.get(4).get("p_count")
					.toString()) > 0;
			boolean hasLeg = Integer.parseInt(partInfos.get(5).get("p_count")
					.toString()) > 0;

			// Only a positive count swaps in the highlighted icon; otherwise the default from
			// resetImg stays.
			if (isFace) {
				String key = "face";
				boolean isExist = partsImgs.containsKey(key);
				if (!isExist) {
					Bitmap bm = BitmapFactory.decodeResource(getResources(),
							R.drawable.model_face_true);
					partsImgs.put(key, bm);
				}
				holder.face.setImageBitmap(partsImgs.get(key));
			}

			if (isStanding) {
				String key = "standing";
				boolean isExist = partsImgs.containsKey(key);
				if (!isExist) {
					Bitmap bm = BitmapFactory.decodeResource(getResources(),
							R.drawable.model_figure_true);
					partsImgs.put(key, bm);
				}
				holder.figure.setImageBitmap(partsImgs.get(key));
			}

			if (isHand) {
				String key = "hand";
				boolean isExist = partsImgs.containsKey(key);
				if (!isExist) {
					Bitmap bm = BitmapFactory.decodeResource(getResources(),
							R.drawable.model_hand_true);
					partsImgs.put(key, bm);
				}
				holder.handImageView.setImageBitmap(partsImgs.get(key));
			}

			if (isFoot) {
				String key = "foot";
				boolean isExist = partsImgs.containsKey(key);
				if (!isExist) {
					Bitmap bm = BitmapFactory.decodeResource(getResources(),
							R.drawable.model_foot_true);
					partsImgs.put(key, bm);
				}
				holder.footImageView.setImageBitmap(partsImgs.get(key));
			}

			if (hasLeg) {
				String key = "leg";
				boolean isExist = partsImgs.containsKey(key);
				if (!isExist) {
					Bitmap bm = BitmapFactory.decodeResource(
							getResources(), R.drawable.model_leg_true);
					partsImgs.put(key, bm);
				}
				holder.legImageView.setImageBitmap(partsImgs.get(key));
			}

			// Each value is shown with toString, so a missing key throws NullPointerException.
			holder.txtNickName.setText(item.get("name").toString());
			holder.txtHeight.setText(item.get("height").toString());
			holder.txtWeight.setText(item.get("weight").toString());
			holder.txtDes.setText(item.get("intro").toString());
			holder.txtFlower.setText(item.get("flowers").toString());

			// A new listener is set on each bind and holds this position's row, so a recycled
			// button never opens the previous user.
			holder.btnSendFlower.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int id = Integer.parseInt(item.get("id").toString());
					Intent intent = new Intent(ModelUserRankActivity.this,
							PicViewPopWindow.class);
					intent.putExtra("uid", id);
					intent.putExtra("isPlayer", false);
					intent.putExtra("isVoteFinshed", false);
					startActivityForResult(intent, REQUEST_CODE);

				}
			});

			// Read back by onItemClick to get the user id of the clicked row.
			convertView.setTag(R.string.model_user_id, item.get("id"));

			return convertView;
		}
	}


}
