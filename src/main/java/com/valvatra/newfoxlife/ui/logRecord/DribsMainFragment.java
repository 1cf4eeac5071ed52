/*
 * A fragment that lists nearby daily entries beneath a header holding a chosen background and the
 * user's avatar. On resume, onResume shows the cached first page under DRIBS_CACHE and then
 * requests it again; uiHandler rebinds the list only if the reply differs from the cache.
 * Scrolling loads more pages through onLoad, setLoadData and HANDLER_LOCATION, which append to
 * maps until allCount is reached. Public static fields are shared with other screens:
 * DribsBackgroundActivity repaints mHeaderLayout, and refushReplayCount consumes isRefush,
 * replyCount and refushPosition to patch one row's reply count.
 */
package com.valvatra.newfoxlife.ui.logRecord;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.adpter.DribsMainAdapter;
import com.valvatra.newfoxlife.baseActivity.BaseFragment;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.msgdb.FoxTextCache;
import com.valvatra.newfoxlife.msgdb.FoxTextCacheHelper;
import com.valvatra.newfoxlife.userControls.LoadListView;
import com.valvatra.newfoxlife.userControls.LoadListView.ILoadListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class DribsMainFragment extends BaseFragment implements OnClickListener, ILoadListener
{
	private LoadListView mNearbyListView;
	private ImageButton mDefalutHead;
	/**
	 * This is the single backing list handed to the adapter: bindDribsList replaces its contents,
	 * and paging appends to it.
	 */
	private List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
	private DribsMainAdapter adapter;
	/**
	 * The page number is 1-based. onResume resets it to 1, and setLoadData increments it before
	 * each request for the next page.
	 */
	private int pageIndex = 1;
	private int pageSize = 10;
	private Context context;
	/**
	 * These are message codes that uiHandler switches on; HANDLER_LIST_HEAD and HANDLER_LIST_ITEM
	 * are also given to the adapter so it can report row clicks.
	 */
	private int HANDLER_LOCATION = 68;
	private int HANDLER_INIT_DATA = 51;
	private int HANDLER_INIT_REDATA = 34;
	private int HANDLER_MY_LOGIN = 102;
	private int HANDLER_LIST_ITEM = 136;
	private int HANDLER_LIST_HEAD = 153;
	private ExecutorService pool;
	/**
	 * allCount is the server's recordCount and alreadyLoadCount is the number of rows received.
	 * Example: with recordCount 25 and pageSize 10, page 1 gives 10, page 2 gives 20, page 3 gives
	 * 25, and then setLoadData calls allLoadComplete.
	 */
	private int allCount = 0;
	private int alreadyLoadCount = 0;
	private final String DRIBS_CACHE = "dribs cache";
	/**
	 * While this is true, every onResume reloads the list; refushReplayCount sets it to false, and
	 * nothing in this class sets it back.
	 */
	public static boolean isRefurbishSurface = true;//是否刷新界面
	/**
	 * This holds the index of the chosen header background, read from preferences, and matches the
	 * order of imgs in DribsBackgroundActivity.
	 */
	public static int background;
	public static RelativeLayout mHeaderLayout;
	
	/**
	 * 是否评过论刷新
	 */
	public static  boolean isRefush = false;
	/**
	 * 评论整数
	 */
	public static int replyCount = 0;
	
	/**
	 * 刷新列表回复条目位置
	 */
	public static int refushPosition = -1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.drib_main_fragment, container, false);
		initialize(view);
		// initialize runs first and may already have created the pool for the avatar download, so
		// this check keeps a second pool from being made.
		if (pool == null)
		{
			pool = Executors.newFixedThreadPool(5);
		}
		
		return view;
	}
	@Override
	public void onDestroy()
	{
		if (pool != null && !pool.isShutdown())
		{
			// shutdownNow interrupts image loads that are still running, so they stop once the
			// fragment is gone.
			pool.shutdownNow();
		}
		super.onDestroy();
		try
		{
			this.finalize();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler uiHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (msg.what == HANDLER_INIT_DATA)
			{// 加载列表
				byte[] data_byte = ((HttpUtils) msg.obj).getData();
				// The bytes are decoded with the platform default charset, and a reply that is not
				// a JSON object is dropped without being cached.
				String jsonString = new String(data_byte);
				if (!JsonHelper.isJsonObject(jsonString))
				{
					return;
				}
				
				// 缓存最新消息接口缓存
				FoxTextCacheHelper ftCacheHelper = new FoxTextCacheHelper(getActivity(), DribsMainFragment.class);
				ftCacheHelper.saveCache(DRIBS_CACHE, jsonString);
				bindDribsList(jsonString);
			}
			else if (msg.what == HANDLER_INIT_REDATA)
			{// 加载列表
				byte[] data_byte = ((HttpUtils) msg.obj).getData();
				String jsonString = new String(data_byte);
				
				FoxTextCacheHelper cacheHelper = new FoxTextCacheHelper(getActivity(), DribsMainFragment.class);
				FoxTextCache fc = cacheHelper.getCache(DRIBS_CACHE);
				if (fc != null)
				{
					String oldValue = fc.getValue();
					
					if (!oldValue.equals(jsonString))
					{
						if (!JsonHelper.isJsonObject(jsonString))
						{
							return;
						}

						FoxTextCacheHelper ftCacheHelper = new FoxTextCacheHelper(getActivity(), DribsMainFragment.class);
						ftCacheHelper.saveCache(DRIBS_CACHE, jsonString);
						
						//重新构建
						bindDribsList(jsonString);
						mNearbyListView.setSelection(0);
					}
				}
			}
			else if (msg.what == HANDLER_LOCATION)
			{// 获取附近人
				byte[] data_byte = ((HttpUtils) msg.obj).getData();
				String jsonString = new String(data_byte);
				try
				{
					JSONObject jsonObject = new JSONObject(jsonString);

					// hasValue is read as a string; Boolean.parseBoolean gives true only for
					// "true", in any letter case.
					boolean hasValue = Boolean.parseBoolean(jsonObject.getString("hasValue"));

					if (hasValue)
					{
						Map<String, Object> map = new HashMap<String, Object>();
						map = JsonHelper.jsonObjectToMap(jsonObject, map);
						List<Map<String, Object>> list = (List<Map<String, Object>>) map.get("data");

						allCount = Integer.parseInt(map.get("recordCount").toString());
						alreadyLoadCount = alreadyLoadCount + list.size();

						maps.addAll(list);
						adapter.setDataChange(maps);
					}
				}
				catch (Exception e)
				{
				}
				mNearbyListView.loadComplete();
			}
			else if (msg.what == HANDLER_MY_LOGIN)
			{// 我
				Intent intent = new Intent(context, DribsMyActivity.class);
				startActivity(intent);
			}
			else if (msg.what == HANDLER_LIST_ITEM)
			{// 进入内容详细页
				// The adapter sends the entry id in arg1.
				String dirb_id = msg.arg1 + "";
				Intent intent = new Intent(context, DripDetailActivity.class);
				intent.putExtra("drib_id", dirb_id);
				context.startActivity(intent);
			}
			else if (msg.what == HANDLER_LIST_HEAD)
			{// 进入头像详情页
				String uidString = msg.arg1 + "";
				// The ids are compared as strings: the user's own id opens their own page, and any
				// other id opens the other-user page with the id parsed back to an int.
				String myUidString = NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id").toString();
				if (uidString.equals(myUidString))
				{
					Intent intent = new Intent(context, DribsMyActivity.class);
					context.startActivity(intent);
				}
				else
				{
					Intent intent = new Intent(context, DirbOtherDetailActivity.class);
					intent.putExtra("uid", Integer.parseInt(uidString));
					context.startActivity(intent);
				}
			}
		}
	};

	protected void initialize(View view)
	{
		context = getActivity();
		// mHeaderLayout is kept static, which is why DribsBackgroundActivity can repaint it
		// directly.
		View headerView = LayoutInflater.from(context).inflate(R.layout.drib_main_listview_header, null);
		mHeaderLayout = (RelativeLayout) headerView.findViewById(R.id.dribs_main_header_background_layout);
		SharedPreferences sharePre = getActivity().getSharedPreferences("AP", Context.MODE_PRIVATE);
		// The default is 0, which means dribs_main_show_bg if nothing has been stored yet.
		background = sharePre.getInt("dribsbackground", 0);
		// The index maps to a drawable in the same order as imgs in DribsBackgroundActivity; any
		// value outside 0 to 8 leaves the layout's own background.
		if (background == 0)
		{
			mHeaderLayout.setBackgroundResource(R.drawable.dribs_main_show_bg);
		}
		else if (background == 1)
		{
			mHeaderLayout.setBackgroundResource(R.drawable.dribsbackground_01);
		}
		else if (background == 2)
		{
			mHeaderLayout.setBackgroundResource(R.drawable.dribsbackground_02);
		}
		else if (background == 3)
		{
			mHeaderLayout.setBackgroundResource(R.drawable.dribsbackground_03);
		}
		else if (background == 4)
		{
			mHeaderLayout.setBackgroundResource(R.drawable.dribsbackground_04);
		}
		else if (background == 5)
		{
			mHeaderLayout.setBackgroundResource(R.drawable.dribsbackground_05);
		}
		else if (background == 6)
		{
			mHeaderLayout.setBackgroundResource(R.drawable.dribsbackground_06);
		}
		else if (background == 7)
		{
			mHeaderLayout.setBackgroundResource(R.drawable.dribsbackground_07);
		}
		else if (background == 8)
		{
			mHeaderLayout.setBackgroundResource(R.drawable.dribsbackground_08);
		}
		//自定义背景
		mHeaderLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), DribsDialogActivity.class);
				startActivity(intent);
			}
		});
		
		mDefalutHead = (ImageButton) headerView.findViewById(R.id.dribs_main_show_default_head_imageButton);
		mDefalutHead.setOnClickListener(this);
		mNearbyListView = (LoadListView) view.findViewById(R.id.dribs_main_show_nearby_people_listView);
		mNearbyListView.setInterface(this);
		// The header is added before setAdapter, which ListView on older Android versions
		// requires.
		mNearbyListView.addHeaderView(headerView);
		adapter = new DribsMainAdapter(context, maps, uiHandler, HANDLER_LIST_HEAD, HANDLER_LIST_ITEM);
		mNearbyListView.setAdapter(adapter);

		// 加载头像

		if (NewFoxAppManager.getInstance().isLogin())
		{
			String nickName = NewFoxAppManager.getInstance().getBaseUser().get("BUA_NickName").toString();
			if (NewFoxAppManager.getInstance().getFoxUser().get("FUA_Logo") != null)
			{
				if (NewFoxAppManager.getInstance().getFoxUser().get("FUA_Logo").toString().length() > 0)
				{
					if (pool == null)
					{
						pool = Executors.newFixedThreadPool(5);
					}
					new HttpUtils().repeatBindImageAsynLoadCache(pool, NewFoxAppManager.getInstance().getFoxUser().get("FUA_Logo").toString(), mDefalutHead, true, 120);
				}
				else
				{
					mDefalutHead.setImageResource(R.drawable.dribs_main_show_default_head);
				}
			}
			else
			{
				mDefalutHead.setImageResource(R.drawable.dribs_main_show_default_head);
			}
		}
		else
		{
			mDefalutHead.setImageResource(R.drawable.dribs_main_show_default_head);
		}

	}

	private void setData(boolean isReload)
	{
		// This requests the first page (pageIndex is reset to 1 by onResume) with the user's
		// location. isReload chooses whether the reply is compared with the cache
		// (HANDLER_INIT_REDATA) or simply stored (HANDLER_INIT_DATA).
		String urlString = getString(R.string.url_webroot) + getString(R.string.action_getNearbyDaily);
		HttpUtils httpUtils = new HttpUtils();
		Map<String, Object> map_updata = new HashMap<String, Object>();

		map_updata.put("pageIndex", pageIndex);
		map_updata.put("pageSize", pageSize);
		map_updata.put("lng", NewFoxAppManager.getInstance().getLng());
		map_updata.put("lat", NewFoxAppManager.getInstance().getLat());
		int handler = 0;
		if (isReload)
		{
			handler = HANDLER_INIT_REDATA;
		}
		else
		{
			handler = HANDLER_INIT_DATA;
		}
		httpUtils.httpPostContent(context, urlString, map_updata, uiHandler, handler, true);
	}

	private void setLoadData()
	{
		// A next page is requested only while fewer rows have arrived than the server's total;
		// otherwise the list is told that everything has loaded.
		if (allCount - alreadyLoadCount > 0)
		{
			pageIndex++;
			String urlString = getString(R.string.url_webroot) + getString(R.string.action_getNearbyDaily);
			HttpUtils httpUtils = new HttpUtils();
			Map<String, Object> map_updata = new HashMap<String, Object>();
			map_updata.put("pageIndex", pageIndex);
			map_updata.put("pageSize", pageSize);
			map_updata.put("lng", NewFoxAppManager.getInstance().getLng());
			map_updata.put("lat", NewFoxAppManager.getInstance().getLat());
			httpUtils.httpPostContent(context, urlString, map_updata, uiHandler, HANDLER_LOCATION, true);
		}
		else
		{
			mNearbyListView.allLoadComplete();
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.dribs_main_show_default_head_imageButton:// 我
			// Logged-in users go straight to their own page; otherwise the login dialog is shown
			// and sends HANDLER_MY_LOGIN back through uiHandler.
			if (NewFoxAppManager.getInstance().isLogin())
			{
				Intent intent = new Intent(context, DribsMyActivity.class);
				startActivity(intent);
			}
			else
			{
				Message message = Message.obtain();
				message.what = HANDLER_MY_LOGIN;
				NewFoxAppManager.getInstance().showLoginDialog(context, uiHandler, message);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onLoad()
	{
		// This is the LoadListView load callback, and it just asks for the next page.
		setLoadData();
	}

	@Override
	public void onResume()
	{
		// 获取主页背景
		SharedPreferences sharePre = getActivity().getSharedPreferences("AP", Context.MODE_PRIVATE);
		// The index is read again because DribsBackgroundActivity may have stored a new one while
		// this fragment was in the background.
		background = sharePre.getInt("dribsbackground", 0);
		

		boolean isLogin = NewFoxAppManager.getInstance().isLogin();
		
		//判断评论后刷新
		
		refushReplayCount();
		
		// An empty list always triggers a reload, even when isRefurbishSurface is false.
		if(isRefurbishSurface ||maps.size()==0)
		{
			pageIndex = 1;
			allCount = 0;
			alreadyLoadCount = 0;

			FoxTextCacheHelper ftCacheHelper = new FoxTextCacheHelper(getActivity(), DribsMainFragment.class);
			FoxTextCache fc = ftCacheHelper.getCache(DRIBS_CACHE);
			// With no cache, only a plain fetch is made; otherwise the cached JSON is shown first
			// and then re-requested as a reload.
			if (fc == null)
			{
				setData(false);
			}
			else
			{
				long nowMillis = 0;
				long lastModifyMillis = 0;
				long ageSeconds = 0;
				long lastModifyDate = fc.getLastModifyDate();
				Date nowDate = new Date();
				lastModifyMillis = lastModifyDate;
				nowMillis = nowDate.getTime();
				ageSeconds = nowMillis - lastModifyMillis;
				ageSeconds = ageSeconds / 1000;
				String jsonString = fc.getValue();
				bindDribsList(jsonString);
				setData(true);
				
			}
		}
		
		super.onResume();
	}
	
	/**
	 * 重新评论,刷新条目该记录
	 */
	private void refushReplayCount()
	{
		// This acts only when all three signals are set. The child index adds 1 for the header
		// view: with refushPosition 5 and first visible position 3, the row is child 3. If that
		// row is off screen, the count is not changed, but the flags are still reset.
		if (isRefush && replyCount > 0 && refushPosition>=0)
		{
			isRefurbishSurface = false;
			int firstPosition = mNearbyListView.getFirstVisiblePosition();
			View view = mNearbyListView.getChildAt(refushPosition-firstPosition+1);
			if (view != null)
			{
				TextView replyNum = (TextView) view.findViewById(R.id.dribs_main_nearby_people_show_pl_num);
				if (replyNum != null)
				{
					Map<String, Object> map = maps.get(refushPosition);
					// 再次重新刷新
					int newReplaynNum = Integer.parseInt(map.get("replyCount").toString()) + replyCount;
					map.put("replyCount", newReplaynNum);
					replyNum.setText(newReplaynNum+"");
				}
			}
			// 是否再次评论
			isRefush = false;
			replyCount = 0;
			refushPosition = -1;
		}
	}

	/**
	 * This replaces the whole list from a first-page reply and resets alreadyLoadCount to its
	 * size. A parse error or a false hasValue leaves the current rows and counters unchanged.
	 */
	private void bindDribsList(String jsonString)
	{
		try
		{
			JSONObject jsonObject = new JSONObject(jsonString);

			boolean hasValue = Boolean.parseBoolean(jsonObject.getString("hasValue"));

			if (hasValue)
			{
				Map<String, Object> map = new HashMap<String, Object>();
				map = JsonHelper.jsonObjectToMap(jsonObject, map);
				List<Map<String, Object>> list = (List<Map<String, Object>>) map.get("data");

				allCount = Integer.parseInt(map.get("recordCount").toString());
				// 列表整体替换，已加载数同步重置
				alreadyLoadCount = list.size();

				maps.clear();
				maps.addAll(list);
				adapter.setDataChange(maps);
			}
		}
		catch (Exception e)
		{
		}
	}
}
