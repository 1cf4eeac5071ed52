/*
 * Builds the life home screen: a joined-groups list whose header holds an auto-scrolling ad pager
 * and whose footer holds a recommended-groups list, all filled from server JSON. Each data set is
 * first bound from a text cache when one exists, then requested over HTTP. Responses come back to
 * the main-thread handler keyed by message code, where text equal to the cached copy is dropped
 * and anything else is bound and, if binding succeeded, saved back. The bind methods share the
 * bindOk flag, which the handler reads right after each bind. While the fragment is started, a
 * scheduled task advances the ad page index every five seconds through the same handler.
 */
package com.valvatra.newfoxlife;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.adpter.LifeMainAdpter;
import com.valvatra.newfoxlife.baseActivity.BaseFragment;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.msgdb.FoxTextCache;
import com.valvatra.newfoxlife.msgdb.FoxTextCacheHelper;
import com.valvatra.newfoxlife.viewpager.helper.ImagePagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**生活首页Fragment
 */
@SuppressLint("DefaultLocale")
public class LifeMainFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Activity captured in onCreateView; the inflater, adapters and URL lookups below all need it
	 * set first.
	 */
	private Context context;
	private ListView  recommenListView, joinListView;
	/**
	 * Both lists use the same adapter class; the join adapter backs the outer list that also
	 * carries the header and footer.
	 */
	private LifeMainAdpter recommenAdpter,joinAdpter;
	
	private View headerView,footView;
	private TextView joinCircle,recommendCircle;
	/**
	 * Assigned only in initAds, so it stays null until ad text from the cache or the network has
	 * been bound.
	 */
	private AutoScrollViewPager viewFlipper;
	private LinearLayout allCrowdLayoutButton ;

	/**
	 * Codes 0 to 3 mark HTTP responses routed back to handler; msg.obj is then the HttpUtils whose
	 * getData holds the response body.
	 */
	private static final int HANDLE_WAIT_FOR_JOIN_CIRCLE = 0;
	private static final int HANDLE_WAIT_FOR_MY_CIRCLE = 1;
	private static final int HANDLE_WAIT_FOR_RECOMMAN_CIRCLE = 2;
	private static final int HANDLE_WAIT_FOR_HOME_ADV = 3;
	
	/**
	 * Cache keys; the logged-in key gets the user's BUA_Id appended, so each user has a separate
	 * entry.
	 */
	private final String CACHE_ADVS = "home advs";
	private final String CACHE_JOIN_GROUP_WITH_LOGIN = "join goups with login";
	private final String CACHE_JOIN_GROUP_WITHOUT_LOGIN = "join goups without login";
	private final String CACHE_RECOMMAND_GROUPS = "recommand groups";
	
	private ExecutorService  pool = null ;
	/**
	 * Upper bound for viewChange: only positions 0 to count - 1 (0 to 2) are accepted.
	 */
	private int count = 3;
	private int pointcurrent = 0;
	/**
	 * Ad page index, written by ScrollTask on the scheduler thread and by onPageSelected, and read
	 * by the handler on the main thread.
	 */
	private int currentItem = 0;
	private View view;
	protected static final int LIFE_MAIN_CHANGE_LIST = 6;
	private static final int LIFE_MAIN_CHANGE_IMG = 7;
	private Timer timer;
	private List<Map<String,Object>> joinMaps = new ArrayList<Map<String, Object>>();
	private List<Map<String,Object>> recommendMaps = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> adList = new ArrayList<Map<String,Object>>();
	private List<View> scrollImgs;
	private String ModelNum;
	private int advertPagerIndex;
	/**
	 * Set to true at the start of each bind method and to false on any exception or a null group
	 * list; read right after the bind to decide whether the text is cached.
	 */
	private boolean bindOk;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		// Runs on the main thread, so binding and view updates happen here.
		public void handleMessage(Message msg) {
			if (msg.what == LIFE_MAIN_CHANGE_IMG) {
				// Sent by ScrollTask; moves the pager to the index the task computed.
				viewFlipper.setCurrentItem(currentItem);// 切换当前显示的图片
			} else if (msg.what == HANDLE_WAIT_FOR_JOIN_CIRCLE) {
				joinCircle.setVisibility(View.VISIBLE);
				byte[] data = ((HttpUtils) msg.obj).getData();
				// Decodes the bytes with the platform default charset.
				String jString = new String(data);
				FoxTextCache cache = new FoxTextCacheHelper(getActivity(), LifeMainFragment.class).getCache(CACHE_JOIN_GROUP_WITHOUT_LOGIN);
				if (cache !=null) {
					// A response identical to the cached text was already bound from the cache, so
					// the handler returns without rebinding or rewriting it.
					if (jString.equals(cache.getValue())) {
						return;
					}
				}
				bindGroupWithoutLogin(jString);
				if (bindOk) {
					new FoxTextCacheHelper(getActivity(), LifeMainFragment.class).saveCache(CACHE_JOIN_GROUP_WITHOUT_LOGIN, jString);
				}
			
			} else if (msg.what == HANDLE_WAIT_FOR_MY_CIRCLE) {
				joinCircle.setVisibility(View.VISIBLE);
				byte[] data = ((HttpUtils) msg.obj).getData();
				String jString = new String(data);
				
				// Example: user id 42 gives the key "join goups with login42".
				String key = CACHE_JOIN_GROUP_WITH_LOGIN+NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id");
				FoxTextCache cache = new FoxTextCacheHelper(getActivity(), LifeMainFragment.class).getCache(key);
				
				if (cache != null) {
					if (cache.getValue().equals(jString)) {
						return;
					}
				}
				
				bindGroupWithLogin(jString);
				if (bindOk) {
					new FoxTextCacheHelper(getActivity(), LifeMainFragment.class).saveCache(key, jString);
				}
			}
			// Unlike the other responses, recommended groups are not compared with the cache;
			// every response is bound and, on success, saved.
			if (msg.what == HANDLE_WAIT_FOR_RECOMMAN_CIRCLE) {
				recommendCircle.setVisibility(View.VISIBLE);
				byte[] data = ((HttpUtils) msg.obj).getData();
				String jString = new String(data);
				bindRecommandGroup(jString);
				if (bindOk) {
					new FoxTextCacheHelper(getActivity(), LifeMainFragment.class).saveCache(CACHE_RECOMMAND_GROUPS, jString);
				}
			}
			
			if (msg.what == HANDLE_WAIT_FOR_HOME_ADV) {
				byte[] advdata = ((HttpUtils) msg.obj).getData();
				String adString = new String(advdata);
				FoxTextCache cache = new FoxTextCacheHelper(getActivity(), LifeMainFragment.class).getCache(CACHE_ADVS);
				if (cache != null) {
					String cacheText = cache.getValue();
					if (adString.equals(cacheText)) {
						return;
					}
				}
				bindAdvs(adString);
				if (bindOk) {
					new FoxTextCacheHelper(getActivity(), LifeMainFragment.class).saveCache(CACHE_ADVS, adString);
				}
			}
		};
	};
	private ScheduledExecutorService scheduledExecutorService;
	MainActivity.MyOnTouchListener myOnTouchListener;
	private GestureDetector gestureDetector;





	/**
	 * Parses the response into maps and, when hasValue is exactly "true", swaps in data.groups and
	 * resizes the nested list so it fits every row. Any parse, cast or missing-key exception sets
	 * bindOk to false. A hasValue other than "true" leaves bindOk true, so such a response is
	 * still cached.
	 */
	private void bindRecommandGroup(String jsonString) {
		bindOk = true;
		try {
			JSONObject jo = new JSONObject(jsonString);
			Map<String, Object> map = new HashMap<String, Object>();
			map = JsonHelper.jsonObjectToMap(jo, map);
			if (map.get("hasValue").toString().equals("true")) {
				recommendMaps = (ArrayList<Map<String, Object>>) ((Map<String, Object>)map.get("data")).get("groups");
				recommenAdpter.changeData(recommendMaps);
				setListViewAddChildrenListView(recommenListView);
			}
		} catch (Exception e) {
			bindOk = false;
			
		}
	}

	/**
	 * Reads the user count and group list from data; hasValue is matched case-insensitively. A
	 * null group list sets bindOk to false, so that text is not cached.
	 */
	private void bindGroupWithLogin(String jsonString) {
		bindOk = true;
		try {
			JSONObject jo = new JSONObject(jsonString);
			Map<String, Object> map = new HashMap<String, Object>();
			map = JsonHelper.jsonObjectToMap(jo, map);
			if (map.get("hasValue").toString().toLowerCase().equals("true")) {
				ModelNum = ((Map<String, Object>)map.get("data")).get("modelShowUserCount").toString();
				List<Map<String, Object>> tMaps = (ArrayList<Map<String, Object>>) ((Map<String, Object>)map.get("data")).get("groups");
				if (tMaps == null) {
					bindOk = false;
					return;
				}
				// joinMaps is emptied first, so the merge adds nothing and the result is tMaps
				// itself, which the insert below changes.
				joinMaps.clear();
				joinMaps = getMyjionMaps(joinMaps, tMaps);
				Map<String, Object> modelEnter = new HashMap<String, Object>();
				modelEnter.put("ModelNum", ModelNum);
				modelEnter.put("isModelEnter", true);
				// The model entry is an extra row flagged isModelEnter that carries ModelNum. With
				// no groups it is the only row; otherwise it goes second, so [A, B] becomes [A,
				// entry, B].
				if (joinMaps.size() == 0) {
					joinMaps.add(modelEnter);
				} else {
					joinMaps.add(1, modelEnter);
				}
				
				joinAdpter.changeData(joinMaps);
			}
			
		} catch (Exception e) {
			bindOk = false;
		}
		
	}

	private void bindGroupWithoutLogin(String jsonString) {
		bindOk = true;
		try {
			JSONObject jo = new JSONObject(jsonString);
			Map<String, Object> map = new HashMap<String, Object>();
			map = JsonHelper.jsonObjectToMap(jo, map);
			if (map.get("hasValue").toString().toLowerCase().equals("true")) {
				List<Map<String, Object>> groups = (ArrayList<Map<String, Object>>) ((Map<String, Object>)map.get("data")).get("groups");
				// Read before the null check; a data map without modelShowUserCount throws here
				// and ends with bindOk false.
				ModelNum = ((Map<String, Object>)map.get("data")).get("modelShowUserCount").toString();
				if (groups == null) {
					bindOk = false;
					return;
				}
				// The parsed list itself becomes joinMaps and receives the model entry in place.
				joinMaps = groups;
				Map<String, Object> modelEnter = new HashMap<String, Object>();
				modelEnter.put("ModelNum", ModelNum);
				modelEnter.put("isModelEnter", true);
				if (joinMaps.size() == 0) {
					joinMaps.add(modelEnter);
				} else {
					joinMaps.add(1, modelEnter);
				}
				
				joinAdpter.changeData(joinMaps);
			}
		} catch (Exception e) {
			bindOk = false;
			e.printStackTrace();
		}
		
	}
	
	/**
	 * When hasValue is exactly "true", replaces adList with data.advs and rebuilds the pager; any
	 * exception sets bindOk to false.
	 */
	private void bindAdvs(String jsonString) {
		bindOk = true;
		try {
			JSONObject adJSON = new JSONObject(jsonString);
			Map<String, Object> adMap = new HashMap<String, Object>();
			adMap = JsonHelper.jsonObjectToMap(adJSON, adMap);
			if (adMap.get("hasValue").toString().equals("true")) {
				adList = (List<Map<String, Object>>) ((Map<String, Object>)adMap.get("data")).get("advs");
				initAds();
			}
		} catch (Exception e) {
			bindOk = false;
			
		} 
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.life_main, container, false);
		// Must be set before initlist, which uses it for the inflater, the adapters and the URLs.
		context = this.getActivity();
		initlist(view);
		return view;
	}

	protected void initlist(View view) {
		
   		LayoutInflater listInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   		// The header holds the joined-groups title and the ad pager; the footer holds the
   		// recommended title and its own ListView, so the whole screen scrolls as one list.
   		headerView = listInflater.inflate(R.layout.life_main_header_join_crowd, null);
   		footView = listInflater.inflate(R.layout.life_main_foot_listview, null);
   		
   		allCrowdLayoutButton = (LinearLayout) view.findViewById(R.id.linearlayout_life_main_all_crowd);
   		allCrowdLayoutButton.setOnClickListener(this);
   		
   		joinCircle = (TextView) headerView.findViewById(R.id.life_main_joincircle);
   		recommendCircle = (TextView) footView.findViewById(R.id.life_main_recommendcircle);
   		
   		//推荐圈子
   		recommenListView = (ListView) footView.findViewById(R.id.listview_life_main_recommendcrowd);
   		// Adapters start on the current list objects; later binds assign new lists and pass them
   		// in through changeData.
   		recommenAdpter = new LifeMainAdpter(context, recommendMaps);
   		recommenListView.setAdapter(recommenAdpter);

   		//默认加入的圈子
   		joinListView = (ListView) view.findViewById(R.id.listview_life_main_joincrowd);
   		joinAdpter = new LifeMainAdpter(context, joinMaps);
   		// Header and footer are added before setAdapter, which ListView required before Android
   		// 4.4.
   		joinListView.addHeaderView(headerView);
   		joinListView.addFooterView(footView);
   		joinListView.setAdapter(joinAdpter);
   		
   		inetGainCircleData();
   		
 		//广告页
 		FoxTextCache cache = new FoxTextCacheHelper(getActivity(), LifeMainFragment.class).getCache(CACHE_ADVS);
 		// Cached ad text is bound at once so the pager shows before the network answers; a request
 		// is sent in both branches.
 		if (cache == null) {
 			getAdvsData(false);
 		} else {
 			String jsonString = cache.getValue();
 			bindAdvs(jsonString);
 			getAdvsData(true);
 		}

	}
	
	/**
	 * Loads joined groups according to login state, then recommended groups. For each set, cached
	 * text is bound first. Joined groups are always requested again; recommended groups are
	 * requested only when none are cached or the cache's time span exceeds 5 * 60 = 300.
	 */
	private void inetGainCircleData() {
		FoxTextCache  cache = null;
		//未登录获取默认加入圈子
 		if (!NewFoxAppManager.getInstance().isLogin()) {
 			cache = new FoxTextCacheHelper(getActivity(), LifeMainFragment.class).getCache(CACHE_JOIN_GROUP_WITHOUT_LOGIN);
 			if (cache == null) {
 				String urlString1 = context.getString(R.string.url_webroot)+ context.getString(R.string.action_getDefaultJoinGroups);
 				new HttpUtils().httpGetContent(context, urlString1, handler, HANDLE_WAIT_FOR_JOIN_CIRCLE, true);
 			} else {
 				String jsonString = cache.getValue();
 				bindGroupWithoutLogin(jsonString);
 				String urlString1 = context.getString(R.string.url_webroot)+ context.getString(R.string.action_getDefaultJoinGroups);
 				new HttpUtils().httpGetContent(context, urlString1, handler, HANDLE_WAIT_FOR_JOIN_CIRCLE, true);
 			}
 			
 		}
 		
 		//登陆后获取用户加入的圈子
 		if (NewFoxAppManager.getInstance().isLogin()) {

			
 			// When logged in, the cache key and the POST body's uid both use the user's BUA_Id.
 			String key = CACHE_JOIN_GROUP_WITH_LOGIN+NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id");
 			cache = new FoxTextCacheHelper(getActivity(), LifeMainFragment.class).getCache(key);
 			if (cache == null) {
 				Map<String, Object> map = new HashMap<String, Object>();
 				map.put("uid", NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id"));
 				String urlString2 = context.getString(R.string.url_webroot)+ context.getString(R.string.action_getMyGroups);
 				new HttpUtils().httpPostContent(context, urlString2, map, handler, HANDLE_WAIT_FOR_MY_CIRCLE, true);
 			} else {
 				String jsonString = cache.getValue();
 				bindGroupWithLogin(jsonString);
 				Map<String, Object> map = new HashMap<String, Object>();
 				map.put("uid", NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id"));
 				String urlString2 = context.getString(R.string.url_webroot)+ context.getString(R.string.action_getMyGroups);
 				new HttpUtils().httpPostContent(context, urlString2, map, handler, HANDLE_WAIT_FOR_MY_CIRCLE, true);
 			}
 		}
 		cache = new FoxTextCacheHelper(getActivity(), LifeMainFragment.class).getCache(CACHE_RECOMMAND_GROUPS);
 		if (cache == null) {
 			String urlString = context.getString(R.string.url_webroot)+ context.getString(R.string.action_getRecommandGroups);
 			new HttpUtils().httpGetContent(context, urlString, handler, HANDLE_WAIT_FOR_RECOMMAN_CIRCLE, true);
 		} else {
 			String jsonString = cache.getValue();
 			bindRecommandGroup(jsonString);
 			// A cache at or below the threshold skips the request altogether.
 			if (cache.getTimeSpace() > 5 * 60) {
	 			String urlString = context.getString(R.string.url_webroot)+ context.getString(R.string.action_getRecommandGroups);
	 			new HttpUtils().httpGetContent(context, urlString, handler, HANDLE_WAIT_FOR_RECOMMAN_CIRCLE, true);
 			}
 		}
 		
	}

	/**
	 * Posts num = 3 to the ads action; the response arrives in the handler as
	 * HANDLE_WAIT_FOR_HOME_ADV.
	 */
	private void getAdvsData(boolean isReload) {
		String urlString = context.getString(R.string.url_webroot)+ context.getString(R.string.action_getAdvs);
		Map<String, Object> parms = new HashMap<String, Object>();
		parms.put("num", 3);
		new HttpUtils().httpPostContent(context, urlString, parms, handler, HANDLE_WAIT_FOR_HOME_ADV, true);
	}
	

    /**
     * Looks up the pager in the header on every call, wraps adList in a looping ImagePagerAdapter
     * and auto-scrolls it every 5000 ms.
     */
    private void initAds() {
	//init ads
  		viewFlipper = (AutoScrollViewPager) headerView.findViewById(R.id.vp_life_mian);
  		viewFlipper.setAdapter(new ImagePagerAdapter(getActivity(), adList).setInfiniteLoop(true));
  		
		//set viewpager interval time
  		viewFlipper.setInterval(5000);
  		viewFlipper.startAutoScroll();
  		// Starts at adList.size() * 100, for example 300 for 3 ads: a multiple of the ad count,
  		// far from position 0.
  		viewFlipper.setCurrentItem(adList.size() * 100);
 	}	


	@Override
	public void onStart() {

		
		// Each onStart creates a new single-thread scheduler that runs ScrollTask at once and then
		// every 5 seconds; onStop shuts it down, so the scrolling runs only while the fragment is
		// started.
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		// 立即启动任务，每隔5秒执行
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 0, 5, TimeUnit.SECONDS);
		
		super.onStart();
	}

	@Override
	public void onStop() {
		scheduledExecutorService.shutdown();
		super.onStop();
	}

	/**
	 * Stores the position only when it lies within 0 to count - 1; any other position is ignored.
	 */
	public void viewChange(int position) {
		if (position >= 0 && position <= count - 1) {
			if (pointcurrent != position) {
				pointcurrent = position;
			}
		}
	}
	

	//动态listview
	public void setListViewAddChildrenListView(ListView listView) {
		// Sets the ListView's height to the sum of every row's measured height plus the dividers,
		// so a list nested inside another list shows all its rows. Example: three 100 px rows with
		// a 2 px divider give 300 + 2 * 2 = 304.
		ListAdapter adapter = listView.getAdapter();
		if (adapter != null) {
			int totalHeight = 0;
			for (int i = 0; i < adapter.getCount(); i++) {
				View listItem = adapter.getView(i, null, listView);
				
				// measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural size.
				listItem.measure(0, 0);
				totalHeight = totalHeight + listItem.getMeasuredHeight();
			}
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
			((ViewGroup.MarginLayoutParams) params).setMargins(0, 0, 0, 0);
			listView.setLayoutParams(params);
			System.out.println(params.height+"===" + adapter.getCount());

		}
	}

	/**
	 * A pager adapter over views. Its count comes from the list passed in, but its pages are taken
	 * from the outer scrollImgs, so both must hold the same views.
	 */
	private class MyAdvertadapter extends PagerAdapter{
		
		private List<View> mViews;

		public MyAdvertadapter(List<View> mViews) {
			this.mViews = mViews;
		}

		@Override
		public int getCount() {
			return mViews.size();
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			((ViewPager)container).addView(scrollImgs.get(position));
			return scrollImgs.get(position);
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// A page's key object is its view, since instantiateItem returns that view.
			return arg0==arg1;
		}
		
		@Override
		public void startUpdate(ViewGroup container) {
		}
		
		@Override
		public void finishUpdate(ViewGroup container) {
		}
		
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}
		
		@Override
		public Parcelable saveState() {
			// No pager state is saved or restored.
			return null;
		}
	}
	
	/**
	 * Records the selected page in currentItem and wraps around at the ends after a manual drag.
	 */
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener{

		private int oldPosition = 0;
		boolean isAutoPlay = false;

		@Override
		public void onPageScrolled(int position, float arg1, int arg2) {
			
		}
		
		@Override
		public void onPageSelected(int position) {
			currentItem = position;
		}
		
		@Override
		public void onPageScrollStateChanged(int arg0) {
			// DRAGGING clears isAutoPlay and SETTLING sets it. On IDLE with isAutoPlay false, the
			// last page jumps to 0 and page 0 jumps to the last; with 5 pages, for example, idling
			// on page 4 moves to page 0.
			switch (arg0) {
			case ViewPager.SCROLL_STATE_IDLE:
				if (viewFlipper.getCurrentItem() == viewFlipper.getAdapter().getCount()-1 && !isAutoPlay) {
					viewFlipper.setCurrentItem(0);
				}else if (viewFlipper.getCurrentItem() == 0 && !isAutoPlay) {
					viewFlipper.setCurrentItem(viewFlipper.getAdapter().getCount()-1);
				}
				break;
			case ViewPager.SCROLL_STATE_DRAGGING:
				isAutoPlay = false;
				break;
			case ViewPager.SCROLL_STATE_SETTLING:
				isAutoPlay = true;
				break;
			default:
				break;
			}
		}
	}	

	/**
	 * Runs on the scheduler thread. It advances currentItem by one modulo the image count (2 of 3
	 * becomes 0) and posts LIFE_MAIN_CHANGE_IMG, so the handler moves the pager on the main
	 * thread.
	 */
	private class ScrollTask implements Runnable {  
		   
        public void run() {  
            synchronized (viewFlipper) {  
                System.out.println("currentItem: " + currentItem);
                currentItem = (currentItem + 1) % scrollImgs.size();  
                handler.sendEmptyMessage(LIFE_MAIN_CHANGE_IMG);  
            }  
        }
	  
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The all-groups row opens AllCircleActivity.
		case R.id.linearlayout_life_main_all_crowd:
			Intent intent = new Intent(context, AllCircleActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
		
	}
	
	/*
	 * 把disMaps中toMaps还没有的圈子加到toMaps的前面，返回toMaps
	 */
	public List<Map<String, Object>> getMyjionMaps(List<Map<String, Object>> disMaps,List<Map<String, Object>> toMaps) {
		// Each disMaps entry not equal (by Map.equals) to one already in toMaps is inserted at
		// index 0, so later entries end up first: disMaps [X, Y] and toMaps [A] give [Y, X, A].
		// toMaps is changed in place and returned.
		for (int i = 0; i < disMaps.size(); i++) {
			if (toMaps.contains(disMaps.get(i))) {
			} else {
				toMaps.add(0, disMaps.get(i));
			}
		}
		return toMaps;
	}
	
	@Override
	public void onResume() {
		// Runs on every resume, so returning to the screen rebinds cached groups and requests them
		// again.
		inetGainCircleData();
		super.onResume();
	}
	

}
