/*
 * Shows a paged, searchable list of model users fetched by HTTP POST and keeps the first page of
 * results in a text cache. onCreateView creates the adapter, shows any cached first page at once
 * (or a loading dialog if there is none), and then always requests fresh data. getData posts the
 * current pageIndex, pageSize and search text, and the reply comes back through uiHandler to
 * bindUserList, which rebuilds or extends the shared list. onLoad moves to the next page when the
 * list reaches its end, and the search button restarts from page 1. Rows load avatars on the
 * shared pool, and a returned vote adds one to that user's flower count.
 */
package com.valvatra.newfoxlife.model;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class FgmtModelUserList extends Fragment implements
		AdapterView.OnItemClickListener, LoadListView.ILoadListener, View.OnClickListener {
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private ModelUserAdapter adapter = null;
	private LoadListView listView = null;
	private EditText searchkey = null;
	private ImageButton searchbtn = null;
	/**
	 * pageIndex starts at 1. pageCount is recomputed from recordCount on each successful reply and
	 * decides when onLoad stops fetching.
	 */
	private int pageIndex = 1, pageSize = 20, pageCount = 1;
	private final int HANDLER_WHAT_FOR_LOAD_MORE = 2;
	private ExecutorService pool = null;
	protected AlertDialog progressDialog = null;
	protected boolean isCancel = false;
	/**
	 * Set in getData and cleared by uiHandler, so onLoad starts no second request while one is
	 * pending.
	 */
	private boolean isRequesting = false;
	private final String MODEL_USER_LIST_CACHE = "model user cache";
	private int REQUEST_CODE = 30;
	private int RESULT_CODE = 40;
	private int firstVisiableItemPosition=0,lastVisiableItemPosition=0;
	@SuppressLint("HandlerLeak")
	private Handler uiHandler = new Handler() {
		@Override
		@SuppressLint("DefaultLocale")
		public void handleMessage(Message msg) {
			// Cleared before anything else, so even an unparsable reply lets the next onLoad fetch
			// again.
			isRequesting = false;
			if (progressDialog != null)
				progressDialog.dismiss();
			if (msg.what == HANDLER_WHAT_FOR_LOAD_MORE) {
				HttpUtils helper = (HttpUtils) msg.obj;
				byte[] data = helper.getData();
				// Decoded with the platform default charset.
				String jsonString = new String(data);
				if (pageIndex == 1) {			
					// skip rebinding only when the cached first page is already shown
					if (!list.isEmpty() && getMyCache() != null
							&& getMyCache().getValue().equals(jsonString))
						return;
					// This runs whenever the list is empty, including after a search clears it, so
					// the first page of search results is also stored as the cache.
					saveMyCache(jsonString);
				}
				bindUserList(jsonString, pageIndex);
			}
		}
	};
	private Map<String, Bitmap> partsImgs = new HashMap<String, Bitmap>();

	/**
	 * Page 1 replaces the list and later pages append to it. hasValue not "true" leaves the list as
	 * it is and does not call loadComplete. A JSON error leaves the list as it is, calls
	 * loadComplete and steps pageIndex back so a failed later page is requested again.
	 */
	private void bindUserList(String jsonString, int pageIndex) {
		try {
			JSONObject jo = new JSONObject(jsonString);
			Map<String, Object> map = new HashMap<String, Object>();
			map = JsonHelper.jsonObjectToMap(jo, map);
			if (map.get("hasValue").toString().toLowerCase().equals("true")) {
				int recordCount = Integer.parseInt(map.get("recordCount")
						.toString());
				// Ceiling division: recordCount 45 with pageSize 20 gives 45 % 20 = 5, so 2 + 1 =
				// 3 pages, while 40 gives exactly 2.
				pageCount = (recordCount % pageSize == 0) ? recordCount
						/ pageSize : recordCount / pageSize + 1;
				// recordCount 0 gives 0 pages, which is raised to 1 so that onLoad treats the list
				// as fully loaded.
				pageCount = pageCount == 0 ? 1 : pageCount;
				// Rows come from data.Info. Each row must carry the keys that getView reads,
				// including a partInfo list.
				List<Map<String, Object>> tmp = (List<Map<String, Object>>) ((Map<String, Object>) map.get("data")).get("Info");
						
				if (pageIndex == 1)
					list.clear();
				list.addAll(tmp);
				adapter.notifyDataSetChanged();
				listView.loadComplete();
			}
		} catch (JSONException e) {
			if (pageIndex > 1)
				this.pageIndex = pageIndex - 1;
			listView.loadComplete();
		}
	}

	/**
	 * The key gains the user's BUA_Id when logged in, so each account has its own entry. For
	 * example, id 7 gives "model user cache7". Callers treat null as no cache.
	 */
	private FoxTextCache getMyCache() {
		String key = NewFoxAppManager.getInstance().isLogin() ?MODEL_USER_LIST_CACHE+NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id"):MODEL_USER_LIST_CACHE;
		FoxTextCache cache = new FoxTextCacheHelper(getActivity(),FgmtModelUserList.class).getCache(key);
		return cache;
	}
	
	/**
	 * Uses the same key rule as getMyCache, so a saved value is what the next getMyCache returns.
	 */
	private void saveMyCache(String dataString) {
		String s = NewFoxAppManager.getInstance().isLogin() ?MODEL_USER_LIST_CACHE+NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id"):MODEL_USER_LIST_CACHE;
		new FoxTextCacheHelper(getActivity(),FgmtModelUserList.class).saveCache(s, dataString);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.model_fgmt_user_list, container,
				false);
		listView = (LoadListView) view
				.findViewById(R.id.listView_modelFgmtUserList);
		searchbtn = (ImageButton) view
				.findViewById(R.id.imgbtn_model_match_search);
		searchbtn.setOnClickListener(this);
		searchkey = (EditText) view
				.findViewById(R.id.edt_model_match_searchkey);
		searchkey.setText("");
		
		listView.setInterface(this);
		listView.setOnLoadListViewScrollListener(new LoadListView.IOnLoadListViewScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView scrollView, int scrollState) {
				//scrollState为滚动状态，SCROLL_STATE_FLING    正翻滚 SCROLL_STATE_IDLE 不滚动 SCROLL_STATE_TOUCH_SCROLL 手指拨动时
			}
			
			@Override
			public void onScroll(AbsListView scrollView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				//记录第一个可见元素和最后一个可见元素的位置
				firstVisiableItemPosition=firstVisibleItem;
				lastVisiableItemPosition=firstVisibleItem+visibleItemCount;
				
			}
		});
		// Created once and reused if the view is rebuilt. The adapter runs avatar downloads on it,
		// and onDestroy shuts it down.
		if (pool == null)
			pool = Executors.newFixedThreadPool(5);
		// Must run before the cached bind below, because bindUserList calls
		// adapter.notifyDataSetChanged and listView.loadComplete.
		bindData();// 绑定数据
		if (getMyCache() != null) {
			String jsonString = getMyCache().getValue();
			// pageIndex is 1 on first creation, so the cached page replaces the list.
			bindUserList(jsonString, pageIndex);
		} else
			showLoadProgressDialog(getActivity());
		// Requests fresh data even when the cache was shown. The handler then skips rebinding if
		// the reply matches the cache.
		getData();
		return view;
	}

	private void bindData() {
		adapter = new ModelUserAdapter(
				getActivity(),
				list,
				R.layout.tmp_model_fgmt_user_list_item,
				new String[] { "lifeImg", "name", "height", "weight", "intro",
						"flowers", "partInfo", "partInfo", "partInfo",
						"partInfo", "partInfo" },
				new int[] {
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
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long rowId) {
		// Only positions before the last one open a user. The id is read from the tag that getView
		// stores on each row view, and the result returns to onActivityResult.
		if (position < listView.getCount()-1) {
			int id = Integer.parseInt(v.getTag(R.string.model_user_id)
					.toString());
			Intent intent = new Intent(getActivity(), PicViewPopWindow.class);
			intent.putExtra("uid", id);
			intent.putExtra("isPlayer", false);
			intent.putExtra("isVoteFinshed", false);
			startActivityForResult(intent,REQUEST_CODE);
		}
	}

	class ModelUserAdapter extends SimpleAdapter {
		private LayoutInflater inflater = null;

		public ModelUserAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			inflater = LayoutInflater.from(getActivity());
		}

		class MLXViewHolder {
			public ImageView userLogo;
			public ImageView figure;
			public ImageView face;
			public ImageView handImageView;
			public ImageView footImageView;
			public ImageView legImageView;
			public TextView txtNickName;
			public TextView txtHeight;
			public TextView txtWeight;
			public TextView txtDes;
			public TextView txtFlower;
			public Button btnSendFlower;
		}

		/**
		 * Recycled rows may still show another user's highlighted icons, so every icon and the
		 * avatar are first set back to their default images. Each bitmap is decoded once and kept
		 * in partsImgs under a "src" key, separate from the highlighted versions.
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
			if (!partsImgs.containsKey(key)) {
				Bitmap bm = BitmapFactory.decodeResource(getResources(),
						R.drawable.model_standing);
				partsImgs.put(key, bm);
			}
			holder.figure.setImageBitmap(partsImgs.get(key));

			key = "srchand";
			if (!partsImgs.containsKey(key)) {
				Bitmap bm = BitmapFactory.decodeResource(getResources(),
						R.drawable.model_hand);
				partsImgs.put(key, bm);
			}
			holder.handImageView.setImageBitmap(partsImgs.get(key));

			key = "srcfoot";
			if (!partsImgs.containsKey(key)) {
				Bitmap bm = BitmapFactory.decodeResource(getResources(),
						R.drawable.model_foot);
				partsImgs.put(key, bm);
			}
			holder.footImageView.setImageBitmap(partsImgs.get(key));

			key = "srcleg";
			if (!partsImgs.containsKey(key)) {
				Bitmap bm = BitmapFactory.decodeResource(getResources(),
						R.drawable.model_leg);
				partsImgs.put(key, bm);
			}
			holder.legImageView.setImageBitmap(partsImgs.get(key));

			key = "srcdefault";
			if (!partsImgs.containsKey(key)) {
				Bitmap bm = BitmapFactory.decodeResource(getResources(),
						R.drawable.item_mlx_default);
				partsImgs.put(key, bm);
			}
			holder.userLogo.setImageBitmap(partsImgs.get(key));
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			MLXViewHolder holder;
			// Looks up the row's views once and keeps them in a holder stored as the view tag, so
			// recycled rows skip findViewById.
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
				convertView.setTag(holder);
			} else
				holder = (MLXViewHolder) convertView.getTag();
			resetImg(holder);
			final Map<String, Object> item = list.get(position);
			String url = item.get("lifeImg").toString();
			// An empty URL leaves the default avatar set by resetImg.
			if (url.length() > 0) {
				// Loads the avatar on the pool and asks the callback whether the row is still on
				// screen.
				new HttpUtils().repeatBindImageAsynLoadCache(pool, position,
						listView, new HttpUtils.ICheckItemVisiable() {
							
							@Override
							public boolean CheckItemVisiable(int position) {
								boolean visible = true;
								// lastVisiableItemPosition stays 0 until onScroll reports, so
								// before then every position counts as visible. With first 4 and 6
								// visible, last is 10, so positions 4 to 10 load and 3 or 11 do
								// not.
								if(lastVisiableItemPosition != 0){//ListView有数据了
									if(firstVisiableItemPosition > position || position > lastVisiableItemPosition){
										visible = false;
									}
								}
								Log.e("FrameworkTag", "first:"+firstVisiableItemPosition+",curr:"+position+",last:"+lastVisiableItemPosition+",是否加载："+visible);
								return visible;
							}
						}, url, holder.userLogo, 300, 300, true);
			}

			// Only indexes 1 to 5 are read, for face, standing, hand, foot and leg, so the list
			// needs at least six entries. A p_count above 0 swaps in the highlighted icon, and
			// otherwise the default from resetImg stays.
			List<Map<String, Object>> partInfos = (List<Map<String, Object>>) item
					.get("partInfo");
			boolean isFace = Integer.parseInt(partInfos.get(1).get("p_count")
					.toString()) > 0 ? true : false;
			boolean isStanding = Integer.parseInt(partInfos.get(2)
					.get("p_count").toString()) > 0 ? true : false;
			boolean isHand = Integer.parseInt(partInfos.get(3).get("p_count")
					.toString()) > 0 ? true : false;
			boolean isFoot = Integer.parseInt(partInfos.get(4).get("p_count")
					.toString()) > 0 ? true : false;
			boolean hasLeg = Integer.parseInt(partInfos.get(5).get("p_count")
					.toString()) > 0 ? true : false;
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
					Bitmap bm = BitmapFactory.decodeResource(getResources(),
							R.drawable.model_leg_true);
					partsImgs.put(key, bm);
				}
				holder.legImageView.setImageBitmap(partsImgs.get(key));
			}

			holder.txtNickName.setText(item.get("name").toString());
			holder.txtHeight.setText(item.get("height").toString());
			holder.txtWeight.setText(item.get("weight").toString());
			holder.txtDes.setText(item.get("intro").toString());
			holder.txtFlower.setText(item.get("flowers").toString());
			// Set again on every bind, so a recycled button always opens the user now in the row.
			holder.btnSendFlower.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int id = Integer.parseInt(item.get("id").toString());
					Intent intent = new Intent(getActivity(),
							PicViewPopWindow.class);
					intent.putExtra("uid", id);
					intent.putExtra("isPlayer", false);
					intent.putExtra("isVoteFinshed", false);
					startActivityForResult(intent,REQUEST_CODE);
				}
			});
			// Read back by onItemClick to find the tapped user.
			convertView.setTag(R.string.model_user_id, item.get("id"));
			return convertView;
		}
	}

	/**
	 * isCancel goes back to false on each show and becomes true if the user cancels the dialog.
	 */
	protected void showLoadProgressDialog(Context context) {
		isCancel = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// 用户强制取消
				isCancel = true;
			}
		});
		progressDialog = builder.show();
		// A touch outside the dialog does not close it.
		progressDialog.setCanceledOnTouchOutside(false);
		// The content view is replaced after show(), so the dialog displays the loading layout.
		progressDialog.getWindow().setContentView(
				R.layout.tmp_love_dialog_loading);
	}

	@Override
	public void onLoad() {
		// pageIndex moves forward before the reply arrives. For example, with 3 pages, loading
		// page 3 marks everything loaded at once.
		// While a reply is still pending, nothing more is fetched.
		if (isRequesting) {
			listView.loadComplete();
			return;
		}
		// With a single page, or an empty result raised to one page, there is nothing more to
		// fetch.
		if (pageCount == 1)
			listView.allLoadComplete();
		else {
			if (pageIndex < pageCount) {
				pageIndex++;
				getData();
			}
			// If pageIndex already equals pageCount, no request is sent and the list is only
			// marked as fully loaded.
			if (pageIndex == pageCount)
				listView.allLoadComplete();
			}
	}

	private void getData() {
		String urlString = new StringBuilder(getString(R.string.url_webroot))
				.append(getString(R.string.action_model_GetHomeRanking))
				.toString();
		Map<String, Object> parms = new HashMap<String, Object>();
		parms.put("pageIndex", pageIndex);
		parms.put("pageSize", pageSize);
		parms.put("keyString", searchkey.getText().toString().trim());
		// Marked before the post, so an onLoad that comes during the request is turned away.
		isRequesting = true;
		new HttpUtils().httpPostContent(getActivity(), urlString, parms,
				uiHandler, HANDLER_WHAT_FOR_LOAD_MORE, true);
	}

	@Override
	public void onClick(View v) {
		// Paging resets and the list empties at once. The reply then goes through the page-1 path
		// and replaces the list.
		if (v.getId() == searchbtn.getId()) {
			pageIndex = 1;
			pageSize = 20;
			pageCount = 1;
			list.clear();
			adapter.notifyDataSetChanged();
			showLoadProgressDialog(getActivity());
			getData();
		}
	}

	@Override
	public void onDestroy() {
		// shutdown() accepts no new downloads but lets queued ones finish.
		if (pool != null && !pool.isShutdown())
			pool.shutdown();
		super.onDestroy();
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The popup returns the voted user's id (0 if missing). Every row with that id gets one
		// more flower, for example 12 becomes 13, and the list is redrawn.
		if(requestCode==REQUEST_CODE && resultCode==RESULT_CODE){
			int id = data.getIntExtra("id", 0);
			for (Map<String, Object> item : list) {
				int curr_id = Integer.parseInt(item.get("id").toString()) ;
				if(curr_id == id){
					int count = Integer.parseInt(item.get("flowers").toString());
					item.put("flowers", count+1);
					adapter.notifyDataSetChanged();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
