/*
 * Shows one circle's page: a header with rotating image ads, logo, name, counts, tag strip, admin
 * entry, text ads and pinned hot topics, above a paged topic list that can be filtered by the All,
 * Fresh or Essence tab and by tag. Two POST requests feed it, one for circle detail and one for
 * topic pages, and every reply arrives on a single Handler that branches on msg.what. Each
 * first-page and detail reply is compared with a text cache keyed by prefix, circle id and user
 * id, so cached data is drawn first and rebinding is skipped when nothing changed. Detail data
 * flows through setBindCircleDetailData into circleData and then initHeadView, while topic pages
 * flow through setBindData or the load-more branch into setTopicList and the adapter. The paging
 * fields, tid, recommandType and topicKey are shared state that tab and tag clicks reset before
 * requesting page one.
 */
package com.valvatra.newfoxlife;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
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
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.brasavel.CommonUtils.ImageHelper;
import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.adpter.CircleDetailAllAdapter;
import com.valvatra.newfoxlife.baseActivity.BaseActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.msgdb.FoxTextCache;
import com.valvatra.newfoxlife.msgdb.FoxTextCacheHelper;
import com.valvatra.newfoxlife.ui.bbs.CircleInThemeDetailActivity;
import com.valvatra.newfoxlife.ui.bbs.CircleManagerActivity;
import com.valvatra.newfoxlife.ui.bbs.PublishThemeActivity;
import com.valvatra.newfoxlife.ui.mine.MineMyTaskActivity;
import com.valvatra.newfoxlife.userControls.LoadListView;
import com.valvatra.newfoxlife.userControls.MyLoadListView;
import com.valvatra.newfoxlife.viewpager.helper.ImagePagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the list's load listener, so reaching the list end calls onLoad for the next page, and
 * as the single click listener for the top bar and header, dispatching on view id.
 */
public class CircleDetailActivity extends BaseActivity implements LoadListView.ILoadListener, View.OnClickListener {
	private ImageButton mReturn;
	private ImageButton mEditor;
	private TextView mAllTV;
	private TextView mNewTV;
	private TextView mEssenceTV;
	private MyLoadListView setTopicListView;
	private View headView;
	private ImageView circleLogo;
	private TextView circleTitle;
	private TextView circleIntroduce;
	private ImageView circleExit;
	private LinearLayout memberLayout;
	private TextView memberText;
	private TextView commentText;
	private LinearLayout tagLayout;
	private HorizontalScrollView horizontalScrollView;
	private LinearLayout itemTagLayout;
	private LinearLayout managerLayout;
	private LinearLayout setAdsLayout;
	private LinearLayout setTopLayout;
	/**
	 * Backs the adapter and holds only non-pinned topics; a first-page bind replaces it and a
	 * load-more reply appends to it.
	 */
	private List<Map<String, Object>> setTopicList = new ArrayList<Map<String, Object>>();
	/**
	 * Entries whose isTop parses true are gathered here and then removed from the page's list, so
	 * they never reach setTopicList.
	 */
	private List<Map<String, Object>> setTopList = new ArrayList<Map<String, Object>>();
	private CircleDetailAllAdapter allAdapter;
	/**
	 * Snapshot of circleData taken at the start of each initHeadView; every header lookup reads
	 * from it.
	 */
	private Map<String, Object> mCircleData = new HashMap<String, Object>();
	/**
	 * Created lazily with five threads by the first image load and shared by all later ones;
	 * onDestroy shuts it down.
	 */
	private ExecutorService pool = null;
	private AutoScrollViewPager viewPager; 
	/**
	 * Auto-scroll interval of the image ad pager, in milliseconds.
	 */
	private final int ADSTIMER = 5000;
	private List<Map<String, Object>> setImgAdsList = new ArrayList<Map<String, Object>>();
	/**
	 * allCount is the server's recordCount and alreadyLoadCount the topics received for the
	 * current list; onLoad asks for another page only while alreadyLoadCount is non-zero and below
	 * allCount.
	 */
	private int allCount = 0;
	private int alreadyLoadCount = 0;
	private int pageIndex = 1;
	/**
	 * Example: with recordCount 20, pages of 8 bring alreadyLoadCount to 8, 16 and then 24, and
	 * after the third page onLoad stops requesting.
	 */
	private int pageSize = 8;
	/**
	 * Zero means no tag filter; a non-zero value also keeps first-page replies out of the cache,
	 * whose keys do not include the tag.
	 */
	private int tid = 0; // 标签Id
	private int recommandType = 0;// 0全部，1新鲜，3精华
	// 传递参数
	private String mCircleId;
	/**
	 * Both codes are handler message ids: the first is handed to the login dialog, and the second
	 * is one the handler posts to itself to rebuild the header.
	 */
	private int HANDLER_LOGIN_WHAT = 0x11;
	private int HANDLER_FRAGMENT_WHAT = 0x22;
	private String uid;
	private ArrayList<Map<String,Object>> mLabelList; 
	private FragmentManager fm;
	private FragmentTransaction ft;
	/**
	 * Taken from detail.isMember on each detail bind and changed by successful join or exit
	 * replies; it decides the join icon and whether publishing is allowed.
	 */
	private boolean isJionCircle = false;
	private boolean isAdmin=false;
	private final int HANDLER_WHAT_FOR_CIRCLE_DETAIL_DATA = 1;		//圈子详细信息
	private final int HANDLER_WHAT_FOR_CIRCLE_TOPIC = 0x3;			//圈子主题首次加载
	private final int HANDLER_WHAT_FOR_CIRCLE_TOPIC_LOAD = 0x4;		//圈子主题加载更多
	private final int HANDLER_WHAT_FOR_CIRCLE_EXIT = 0x5;			//退出圈子
	private final int HANDLER_WHAT_FOR_CIRCLE_ADD = 0x6;			//添加圈子
	/**
	 * The data object of the latest detail reply that had hasValue true; it stays empty until a
	 * reply or a cached copy is bound.
	 */
	private Map<String, Object> circleData = new HashMap<String, Object>();

	/**
	 * Key prefixes; getMyKey appends the circle id and, when logged in, the user id before any
	 * cache read or write.
	 */
	private String CACHE_DETAIL_KEY = "circle detail information";
	private String CACHE_TOPIC_ALL_KEY = "circle topic all information";
	private String CACHE_TOPIC_NEW_KEY = "circle topic new information";
	private String CACHE_TOPIC_ESSENCE_KEY = "circle topic essence information";
	/**
	 * Prefix of the tab now shown; the first-page handler branch uses it to compare with and save
	 * into the matching cache entry.
	 */
	private String topicKey;
	private boolean isLoadFragment = false;
	/**
	 * True when login was started from the join icon, false when it was started from the publish
	 * button; after login the handler sends a join request only when it is true.
	 */
	private boolean joinAfterLogin = false;
	
	/**
	 * Builds a new helper on each call and returns its entry for the composed key; callers treat
	 * null as no cached data.
	 */
	private FoxTextCache getMyCache(String keyString){
		FoxTextCacheHelper foxTextCacheHelper = new FoxTextCacheHelper(this, MineMyTaskActivity.class);
		FoxTextCache cache = foxTextCacheHelper.getCache(getMyKey(keyString));
		return cache;
	}
	
	/**
	 * Writes under the same composed key that getMyCache reads, so a later read with the same
	 * prefix returns this string.
	 */
	private void saveMyCache(String dataString,String keyString){
		FoxTextCacheHelper 	foxTextCacheHelper =new FoxTextCacheHelper(this, MineMyTaskActivity.class);
		foxTextCacheHelper.saveCache(getMyKey(keyString), dataString);
	}
	
	/**
	 * Example: prefix "circle topic all information", circle id "15" and user id 42 give "circle
	 * topic all information1542"; logged-out users get the key without the id, so login state at
	 * call time picks the entry.
	 */
	private String getMyKey(String kString){
		String keyString = kString + mCircleId;
		if(NewFoxAppManager.getInstance().isLogin()){
			keyString = keyString + NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id");
		}
		
		return keyString;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Extras and uid are read before super.onCreate; uid stays null for a logged-out user and
		// the tags list is only passed on to the publish screen.
		mCircleId = getIntent().getStringExtra("circle_id");
		if(NewFoxAppManager.getInstance().isLogin()){
			uid = NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id").toString();
		}
		
		mLabelList = (ArrayList<Map<String, Object>>) getIntent().getSerializableExtra("tags");
		super.onCreate(savedInstanceState);
		NewFoxAppManager.getInstance().addActivity(this);
		// The no-title feature has to be requested before setContentView adds content, or Android
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.life_circledetail_activity);

		mReturn = (ImageButton) findViewById(R.id.circle_detail_return_button);
		mReturn.setOnClickListener(this);
		mEditor = (ImageButton) findViewById(R.id.circle_detail_publised_topic);
		mEditor.setOnClickListener(this);
		mAllTV = (TextView) findViewById(R.id.circle_detail_all);
		mAllTV.setOnClickListener(this);
		mNewTV = (TextView) findViewById(R.id.circle_detail_fresh);
		mNewTV.setOnClickListener(this);
		mEssenceTV = (TextView) findViewById(R.id.circle_detail_essence);
		mEssenceTV.setOnClickListener(this);
		
		mAllTV.setBackgroundResource(R.color.circle_title_text_press);
		// 初始化主题头
		headView = LayoutInflater.from(this).inflate(
				R.layout.circledetail_all_fragment_headview, null);
		// Fills the header from cached detail data; with no cache circleData is empty, so the
		// header stays unbound until the detail reply arrives.
		initHeadView();

		// 设置主题数据
		setTopicListView = (MyLoadListView) findViewById(R.id.listView_circle_detail_set_topic);
		setTopicListView.setInterface(this);
		// The header is added before setAdapter, which older ListView versions require.
		setTopicListView.addHeaderView(headView);
		allAdapter = new CircleDetailAllAdapter(CircleDetailActivity.this,
				setTopicList);
		setTopicListView.setAdapter(allAdapter);
		// Starting state equals the All tab: first page, no recommend filter and no counted
		// topics.
		pageIndex = 1;
		recommandType = 0;
		allCount = 0;
		alreadyLoadCount = 0;
		
		topicKey = CACHE_TOPIC_ALL_KEY;
		// A cached first page is bound at once and counted, so an identical server reply later is
		// ignored; the progress dialog shows only when there is no cache.
		if(getMyCache(CACHE_TOPIC_ALL_KEY) != null){
			String jsonString = getMyCache(CACHE_TOPIC_ALL_KEY).getValue();
			setBindData(jsonString, true);
		}else {
			showLoadProgressDialog(CircleDetailActivity.this);
		}
		// Both requests go out together; their replies can arrive in either order because each has
		// its own handler branch.
		getTopicData();
		httpCircleData();
			
	
	}

	/**
	 * Does nothing when no detail data exists; otherwise it rebuilds every header part and is
	 * called again from the handler after each changed detail reply. It expects detail, advs,
	 * sites and hot maps inside circleData.
	 */
	private void initHeadView() {
		mCircleData = getCircleDetailData();
		if(!mCircleData.isEmpty()){
			// 初始化头部
			Map<String, Object> map = (Map<String, Object>) mCircleData.get("advs");
			// hasValue is compared as lowercased text, so "True" and "true" both enable the ad
			// pager.
			if(map.get("hasValue").toString().toLowerCase().equals("true")) {
				List<Map<String, Object>> advs = (List<Map<String, Object>>) map.get("advs");
				// 设置广告图片
				initAds(advs);
			}		
			
			// 绑定圈子头部信息
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.fox_circle_default_icon);
			// The rounded default icon is shown until the asynchronous load places the real logo
			// into the same view.
			bitmap = ImageHelper.toRoundCorner(bitmap, 120);
			circleLogo = (ImageView) headView
					.findViewById(R.id.circledetail_all_title_image);
			circleLogo.setImageBitmap(bitmap);
			circleLogo.setOnClickListener(this);
			if (pool == null) {
				pool = Executors.newFixedThreadPool(5);
			}
			HttpUtils httpUtils = new HttpUtils();
			// The logo URL comes from detail.logo and is loaded on the shared pool into
			// circleLogo.
			httpUtils.repeatBindImageAsynLoadCache(pool, ((Map<String, Object>) mCircleData.get("detail"))
					.get("logo").toString(), circleLogo, true, 120);
			circleTitle = (TextView) headView
					.findViewById(R.id.circledetail_all_circle_name);
			circleTitle.setText(((Map<String, Object>) mCircleData.get("detail")).get("name")
					.toString());
			circleIntroduce = (TextView) headView
					.findViewById(R.id.circledetail_all_circle_introduce);
			circleIntroduce.setText(((Map<String, Object>) mCircleData.get("detail"))
					.get("description").toString());
			circleExit = (ImageView) headView
					.findViewById(R.id.circledetail_all_title_exit);
			// Circles "1" and "2" have no join or leave icon; the publish button also lets anyone
			// post there without joining.
			if(!mCircleId.equals("1") && !mCircleId.equals("2") ){
				circleExit.setVisibility(View.VISIBLE);
				// The icon mirrors isJionCircle as set by the last detail bind.
				if(getIsJionCircle()){
					circleExit
					.setImageResource(R.drawable.all_circle_item_show_added_img);
				}else {
					circleExit
					.setImageResource(R.drawable.all_circle_item_show_add_img_normal);
				}		
				circleExit.setOnClickListener(this);
			}else {
				circleExit.setVisibility(View.GONE);
			}
			memberLayout = (LinearLayout) headView
					.findViewById(R.id.textView_circle_detail_all_people_layout);
			memberLayout.setOnClickListener(this);
			memberText = (TextView) headView
					.findViewById(R.id.textView_circle_detail_all_people);
			// A userCount whose text reads "null" in any case is displayed as 0.
			if (!"null".equals(((Map<String, Object>) mCircleData.get("detail")).get("userCount").toString()
					.toLowerCase())) {
				memberText.setText(((Map<String, Object>) mCircleData.get("detail")).get("userCount")
						.toString());
			} else {
				memberText.setText("0");
			}

			commentText = (TextView) headView
					.findViewById(R.id.textView_circle_detail_all_msg);
			commentText.setText(((Map<String, Object>) mCircleData.get("detail")).get("topicCount")
					.toString());
			tagLayout = (LinearLayout) headView
					.findViewById(R.id.textView_circle_detail_all_label_layout);
			// The layout's view tag holds a Boolean expanded flag, starting false; onClick flips
			// it and shows or hides the tag strip.
			tagLayout.setTag(false);
			tagLayout.setOnClickListener(this);
			horizontalScrollView = (HorizontalScrollView) headView
					.findViewById(R.id.horizontalScrollView_circledtail_all_fragment_tab);
			itemTagLayout = (LinearLayout) headView
					.findViewById(R.id.linearLayout_circledtail_all_fragment_tab);
			setTagsTextView();
			managerLayout = (LinearLayout) headView
					.findViewById(R.id.textView_circle_detail_all_fragment_manage_layout);
			// Only admins see the manager entry and get a click listener on it.
			if(getIsAdmin()){
				managerLayout.setVisibility(View.VISIBLE);
				managerLayout.setOnClickListener(this);
			}else {
				managerLayout.setVisibility(View.GONE);
			}


			// 设置文字广告
			setAdsLayout = (LinearLayout) headView
					.findViewById(R.id.linearlayout_circle_detail_set_ads);
			// Text ads are rebuilt only when sites.hasValue parses true; otherwise the layout
			// keeps whatever rows it already had.
			if (Boolean.parseBoolean(((Map<String, Object>) mCircleData.get("sites")).get("hasValue")
					.toString())) {
				setAdsData((List<Map<String, Object>>) ((Map<String, Object>) mCircleData.get("sites"))
						.get("sites"));
			}

			// 热门主题置顶
			setTopLayout = (LinearLayout) headView
					.findViewById(R.id.linearlayout_circle_detail_set_top);
			// Pinned hot topics come from hot.topics; without a value the layout is emptied.
			if (Boolean.parseBoolean(((Map<String, Object>) mCircleData.get("hot")).get("hasValue")
					.toString())) {
				setTopData((List<Map<String, Object>>) ((Map<String, Object>) mCircleData.get("hot"))
						.get("topics"));
			} else {
				setTopLayout.removeAllViews();
			}
		}
	}

	// 点击事件
	@Override
	public void onClick(View v) {
		// Header views and top-bar buttons share this one listener, so every id handled here must
		// be set on a view that registered this.
		switch (v.getId()) {

		case R.id.circledetail_all_title_image:
			// 点击显示圈子详细信息
			Intent DetailIntent = new Intent(this,
					CircleDetailDialogActivity.class);
			DetailIntent.putExtra("id", mCircleId);
			this.startActivity(DetailIntent);
			break;
		// When logged in, the join or exit request is sent and the icon switched before the reply;
		// the handler switches it back if the reply cannot be parsed. Otherwise login is opened
		// with the login message code and a join queued for afterwards.
		case R.id.circledetail_all_title_exit:
			// 加入或退出圈子
			if (NewFoxAppManager.getInstance().isLogin()) {
				if(getIsJionCircle()){
					// 退出圈子
					getExitData();
					circleExit
					.setImageResource(R.drawable.all_circle_item_show_add_img_normal);
				}else {
					// 加入圈子
					getAddData();
					circleExit
					.setImageResource(R.drawable.all_circle_item_show_added_img);
				}
			} else {
				Message message = Message.obtain();
				message.what = HANDLER_LOGIN_WHAT;
				joinAfterLogin = true;
				NewFoxAppManager.getInstance().showLoginDialog(CircleDetailActivity.this, handler, message);
			}

			break;
		case R.id.textView_circle_detail_all_people_layout:
			Intent intent = new Intent(CircleDetailActivity.this,
					PostMemberListActivity.class);
			intent.putExtra("id", mCircleId);
			startActivity(intent);
			break;
		case R.id.textView_circle_detail_all_label_layout:
			// Reads the Boolean tag that initHeadView set to false, so the first tap shows the tag
			// strip.
			boolean b = (Boolean) v.getTag();
			if (b) {
				v.setTag(false);
				horizontalScrollView.setVisibility(View.GONE);
			} else {
				v.setTag(true);
				horizontalScrollView.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.textView_circle_detail_all_fragment_manage_layout:
			Intent manage_intent = new Intent(CircleDetailActivity.this,
					CircleManagerActivity.class);
			manage_intent.putExtra("id", mCircleId);
			startActivity(manage_intent);
			break;
		case R.id.circle_detail_return_button:
			// 返回
			CircleDetailActivity.this.finish();
			break;
		// Each tab switch resets paging and the tag filter, binds that tab's cached first page if
		// one exists, then asks for a fresh first page.
		case R.id.circle_detail_all:
			// 全部圈子
			setTopNavigation((TextView) v);
			topicKey = CACHE_TOPIC_ALL_KEY;
			tid = 0;
			pageIndex = 1;
			recommandType = 0;
			allCount = 0;
			alreadyLoadCount = 0;
			if(getMyCache(topicKey)!=null){
				String jsonString = getMyCache(topicKey).getValue();
				setBindData(jsonString, true);
			}else {
				showLoadProgressDialog(CircleDetailActivity.this);
			}
			
			getTopicData();
			break;		
		case R.id.circle_detail_fresh:
			// 新鲜
			setTopNavigation((TextView) v);
			topicKey = CACHE_TOPIC_NEW_KEY;
			tid = 0;
			pageIndex = 1;
			// Fresh uses recommend type 1 and Essence uses 3; getTopicData sends the type only for
			// these two values.
			recommandType = 1;
			allCount = 0;
			alreadyLoadCount = 0;

			if(getMyCache(topicKey)!=null){

				String jsonString = getMyCache(topicKey).getValue();
				setBindData(jsonString, true);
			}else {
				showLoadProgressDialog(CircleDetailActivity.this);
			}
			getTopicData();
			break;
		case R.id.circle_detail_essence:
			// 精华
			setTopNavigation((TextView) v);
			topicKey = CACHE_TOPIC_ESSENCE_KEY;
			tid = 0;
			pageIndex = 1;
			recommandType = 3;
			allCount = 0;
			alreadyLoadCount = 0;
			if(getMyCache(topicKey)!=null){

				String jsonString  = getMyCache(topicKey).getValue();
				setBindData(jsonString, true);
			}else {
				showLoadProgressDialog(CircleDetailActivity.this);
			}
			getTopicData();
			break;
		// A null base user means not logged in; joinAfterLogin is cleared so logging in here never
		// sends a join.
		case R.id.circle_detail_publised_topic:
			if(NewFoxAppManager.getInstance().getBaseUser()==null){
				joinAfterLogin = false;
				Message message = Message.obtain();
				message.what = HANDLER_LOGIN_WHAT;
				NewFoxAppManager.getInstance().showLoginDialog(CircleDetailActivity.this, handler, message);
			}else{
				// Request code 120+16 is matched in onActivityResult together with result code
				// 120+33.
				if(mCircleId.equals("1")|| mCircleId.equals("2")|| isJionCircle ){
					Intent publishIntent = new Intent(
							CircleDetailActivity.this,
							PublishThemeActivity.class);
					publishIntent.putExtra("circle_id", mCircleId);
					publishIntent.putExtra("tags", mLabelList);
					startActivityForResult(publishIntent, 120+16);
				}else {
					Toast.makeText(CircleDetailActivity.this, "亲，要先加入圈子哦...", Toast.LENGTH_SHORT).show();
				}
			}

			// 切换回全部主题并刷新
			setTopNavigation(mAllTV);
			topicKey = CACHE_TOPIC_ALL_KEY;
			tid = 0;
			pageIndex = 1;
			recommandType = 0;
			allCount = 0;
			alreadyLoadCount = 0;
			if(getMyCache(topicKey)!=null){
				String jsonString = getMyCache(topicKey).getValue();
				setBindData(jsonString, true);
			}else {
				showLoadProgressDialog(CircleDetailActivity.this);
			}
			getTopicData();
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the publish request returning the expected result code refreshes the detail data
		// and the All tab; other results go straight to the superclass.
		if(requestCode==120+16 &&resultCode==120+33){
			// 刷新发布主题成功后操作
			httpCircleData();
			setTopNavigation(mAllTV);
			topicKey = CACHE_TOPIC_ALL_KEY;
			tid = 0;
			pageIndex = 1;
			recommandType = 0;
			allCount = 0;
			alreadyLoadCount = 0;
			if(getMyCache(topicKey)!=null){
				String jsonString = getMyCache(topicKey).getValue();
				setBindData(jsonString, true);
			}else {
				showLoadProgressDialog(CircleDetailActivity.this);
			}
			
			getTopicData();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sends the circle id, plus uid only when known; the reply's detail.isAdmin and
	 * detail.isMember then set the admin and member flags. It always opens the progress dialog,
	 * which the handler dismisses on any message.
	 */
	private void httpCircleData() {
		String urlCircle = getString(R.string.url_webroot)
				+ getString(R.string.action_getGroupDetail);
		Map<String, Object> parmsCircle = new HashMap<String, Object>();
		if(uid!=null){
			parmsCircle.put("uid", uid);
		}
		parmsCircle.put("id", mCircleId);
		showLoadProgressDialog(CircleDetailActivity.this);
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.httpPostContent(this, urlCircle, parmsCircle, handler,
				HANDLER_WHAT_FOR_CIRCLE_DETAIL_DATA,true);
	}

	/**
	 * Every message first dismisses the progress dialog, then runs the branch matching msg.what;
	 * code 520 matches no branch, so it only dismisses.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (msg.what == 520) {
				
			}else {
				// After a login this opens the publish screen if the user is already a member,
				// otherwise it shows the join hint.
				if (msg.what == HANDLER_LOGIN_WHAT) {
					if(isJionCircle){
						Intent intent = new Intent(
								CircleDetailActivity.this,
								PublishThemeActivity.class);
						intent.putExtra("circle_id", mCircleId);
						intent.putExtra("tags", mLabelList);
						CircleDetailActivity.this.startActivity(intent);
					}else {
						Toast.makeText(CircleDetailActivity.this, "亲，要先加入圈子哦...", Toast.LENGTH_SHORT).show();
					}
				} 
				// A detail reply equal to the cached one returns early, because the header was
				// already built from that cache. Bytes are decoded with the platform default
				// charset, UTF-8 on Android.
				if(msg.what == HANDLER_WHAT_FOR_CIRCLE_DETAIL_DATA){
					HttpUtils hu = (HttpUtils) msg.obj;
					byte[] byteData = hu.getData();
					String jsonString = new String(byteData);
					FoxTextCache foxTextCache = getMyCache(CACHE_DETAIL_KEY);
					if(foxTextCache != null){
						if(foxTextCache.getValue().equals(jsonString)){
							return;
						}
					}
					saveMyCache(jsonString, CACHE_DETAIL_KEY);
					setBindCircleDetailData(jsonString);
					// The header rebuild is posted as a separate message rather than called
					// directly, so it runs after the bind has finished.
					handler.sendEmptyMessage(HANDLER_FRAGMENT_WHAT);
				} 
				if(msg.what == HANDLER_FRAGMENT_WHAT){
					initHeadView();
				} 
			}
			
			// An exit reply with hasValue true clears membership; an exception from parsing or a
			// missing key restores the joined icon and keeps the flag.
			if(msg.what==HANDLER_WHAT_FOR_CIRCLE_EXIT){
				try {
					HttpUtils hu = (HttpUtils) msg.obj;
					byte[] byteExit = hu.getData();
					String stringExit = new String(byteExit);
					JSONObject joExit = new JSONObject(stringExit);
					Map<String, Object> mapExit = new HashMap<String, Object>();
					mapExit = JsonHelper.jsonObjectToMap(joExit, mapExit);
					if (mapExit.get("hasValue").toString().equals("true")) {
						Toast.makeText(CircleDetailActivity.this, "已退出该圈子...", Toast.LENGTH_SHORT).show();
						setIsJionCircle(false);
					}
				} catch (Exception e) {
					circleExit.setImageResource(R.drawable.all_circle_item_show_added_img);
				}
			}
			// Mirrors the exit branch: success marks membership, and an exception resets the icon
			// to the not-joined image.
			if(msg.what==HANDLER_WHAT_FOR_CIRCLE_ADD){
				try {
					HttpUtils hu = (HttpUtils) msg.obj;
					byte[] byteAdd = hu.getData();
					String stringAdd = new String(byteAdd);
					JSONObject joAdd = new JSONObject(stringAdd);
					Map<String, Object> mapAdd = new HashMap<String, Object>();
					mapAdd = JsonHelper.jsonObjectToMap(joAdd, mapAdd);
					if (mapAdd.get("hasValue").toString().equals("true")) {
						Toast.makeText(CircleDetailActivity.this, "已加入该圈子...", Toast.LENGTH_SHORT).show();
						setIsJionCircle(true);
					}
				} catch (Exception e) {
					circleExit.setImageResource(R.drawable.all_circle_item_show_add_img_normal);
				}
			}
			// Handles page one of any tab or tag request.
			if (msg.what == HANDLER_WHAT_FOR_CIRCLE_TOPIC) {
				HttpUtils hu = (HttpUtils) msg.obj;
				byte[] byteData = hu.getData();
				String jsonString = new String(byteData);
				FoxTextCache foxTextCache = getMyCache(topicKey);
				
				if(foxTextCache != null){
					// An identical unfiltered first-page response, once the cache has been bound and
					// counted, means the cached list already on screen is current.
					if(tid == 0 && alreadyLoadCount != 0 && foxTextCache.getValue().equals(jsonString)){
						return;
					}
				}
				// Reset so the following setBindData counts only this page's topics.
				alreadyLoadCount = 0; 
				// Only unfiltered pages are cached, so a page for tag 7 never overwrites the tab's
				// entry.
				if(tid == 0){
					saveMyCache(jsonString, topicKey);
				}
				setBindData(jsonString, true);
			} if (msg.what == HANDLER_WHAT_FOR_CIRCLE_TOPIC_LOAD) {		
				try {
					HttpUtils hu = (HttpUtils) msg.obj;
					byte[] byteData = hu.getData();
					String jsonString = new String(byteData);
					JSONObject jo = new JSONObject(jsonString);
					Map<String, Object> map = new HashMap<String, Object>();
					map = JsonHelper.jsonObjectToMap(jo, map);
					if (map.get("hasValue").toString().equals("true")) {
						List<Map<String, Object>> list = (List<Map<String, Object>>) ((Map<String, Object>) map
								.get("data")).get("topics");
						// Example: allCount 20 and alreadyLoadCount 8, a page of 8 makes it 16,
						// and onLoad still allows one more page.
						allCount = Integer.parseInt(map.get("recordCount")
								.toString());
						alreadyLoadCount = alreadyLoadCount + list.size();
						setTopList.clear();
						for(Map<String, Object> topMap:list){		
							if(Boolean.parseBoolean(topMap.get("isTop").toString())){
								setTopList.add(topMap);
							}
						}
						list.removeAll(setTopList);
						setTopicList.addAll(list);
						allAdapter.changeData(setTopicList);
						setTopicListView.loadComplete();
						
					} else {
						setTopicListView.loadComplete();
					}
				} catch (Exception e) {
					setTopicListView.loadComplete();
				}
			}
			// This block runs for the same login message as the block above. It takes the uid of
			// the user who just logged in. When the login began from the join button, it sends a
			// join request and shows the joined icon before the server replies.
			if (msg.what == HANDLER_LOGIN_WHAT) {
				uid = NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id")
						.toString();
				if (joinAfterLogin) {
					joinAfterLogin = false;
					getAddData();
					circleExit
							.setImageResource(R.drawable.all_circle_item_show_added_img);
				}
			}
		}

	};

	public void setIsJionCircle(boolean isJion){
		isJionCircle = isJion;
	}

	public boolean getIsJionCircle(){
		return isJionCircle;
	}
	public void setIsAdmin(boolean isAdmin){
		this.isAdmin = isAdmin;
	}
	public boolean getIsAdmin(){
		return isAdmin;
	}
	/**
	 * Binds the cached detail reply when circleData is null or empty, and may still return an
	 * empty map when no cache exists or the cached reply lacked hasValue true.
	 */
	public Map<String, Object> getCircleDetailData(){
		if(circleData ==null ||(circleData!=null && circleData.isEmpty())){
			FoxTextCache foxTextCache = getMyCache(CACHE_DETAIL_KEY);
			if(foxTextCache!=null){
				String jsonString = foxTextCache.getValue();
				setBindCircleDetailData(jsonString);
			}
		}
		
		return circleData;
	}
	/**
	 * Only a reply with hasValue true replaces circleData and sets the admin and member flags from
	 * detail; on a JSON parse error or any other hasValue the previous state stays.
	 */
	private void setBindCircleDetailData(String stringCircle){
		JSONObject joCircle;
		try {
			joCircle = new JSONObject(stringCircle);
			Map<String, Object> mapCircle = new HashMap<String, Object>();
			mapCircle = JsonHelper.jsonObjectToMap(joCircle, mapCircle);
			if (mapCircle.get("hasValue").toString().equals("true")) {
				this.circleData = (Map<String, Object>) mapCircle.get("data");
				String isA =  ((Map<String, Object>) circleData.get("detail")).get("isAdmin").toString().toLowerCase();
				setIsAdmin(Boolean.parseBoolean(isA));
				String isj =  ((Map<String, Object>) circleData.get("detail")).get("isMember").toString().toLowerCase();
				setIsJionCircle(Boolean.parseBoolean(isj));
			}
		} catch (JSONException e) {

		}
	}

	public void setCircleDetailData(Map<String, Object> circleData){
		this.circleData =  circleData;
	}
	/**
	 * Highlights the tab whose id matches and gives every other child of the same parent the
	 * normal background, so all tabs must share one parent.
	 */
	private void setTopNavigation(TextView textView) {
		ViewGroup view = (ViewGroup) textView.getParent();
		for (int i = 0; i < view.getChildCount(); i++) {
			if (view.getChildAt(i).getId() == textView.getId()) {
				view.getChildAt(i).setBackgroundResource(
						R.color.circle_title_text_press);
			} else {
				view.getChildAt(i).setBackgroundResource(
						R.color.circle_title_text_background);
			}
		}
	}

	/**
	 * Requests page pageIndex of the current tab without a tid, so it is always unfiltered;
	 * recommandType 0 is omitted and the reply comes back as the first-page message.
	 */
	private void getTopicData() {
		String urlTopic = getString(R.string.url_webroot)
				+ getString(R.string.action_getGroupTopics);
		Map<String, Object> parmsTopic = new HashMap<String, Object>();
		if(recommandType==1 || recommandType==3){
			parmsTopic.put("recommandType", recommandType);
		}
		parmsTopic.put("id", mCircleId);
		parmsTopic.put("pageIndex", pageIndex);
		parmsTopic.put("pageSize", pageSize);
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.httpPostContent(this, urlTopic, parmsTopic, handler,
				HANDLER_WHAT_FOR_CIRCLE_TOPIC,true);

	}

	/**
	 * Replaces the whole list with the topics of one reply and updates allCount; every caller
	 * passes isIndex true, so the page size is always counted. A reply without hasValue true
	 * empties the list.
	 */
	private void setBindData(String stringTopic, boolean isIndex) {
		JSONObject joTopic;
		try {
			joTopic = new JSONObject(stringTopic);
			Map<String, Object> mapTopic = new HashMap<String, Object>();
			mapTopic = JsonHelper.jsonObjectToMap(joTopic, mapTopic);
			if (mapTopic.get("hasValue").toString().equals("true")) {
				List<Map<String, Object>> list = (List<Map<String, Object>>) ((Map<String, Object>) mapTopic
						.get("data")).get("topics");
				allCount = Integer.parseInt(mapTopic.get("recordCount")
						.toString());
				if(isIndex){
					alreadyLoadCount += list.size();

				}
				
				for(Map<String, Object> topMap:list){		
					if(Boolean.parseBoolean(topMap.get("isTop").toString())){
						setTopList.add(topMap);
					}
				}
				list.removeAll(setTopList);
				setTopicList.clear();
				setTopicList.addAll(list);
				allAdapter.changeData(setTopicList);

			} else {
				setTopicList.clear();
				allAdapter.changeData(setTopicList);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Posts the circle id and the current uid, which comes from onCreate or from the login branch
	 * of the handler; the reply arrives as the exit message.
	 */
	private void getExitData() {
		String urlExit = getString(R.string.url_webroot)
				+ getString(R.string.action_exitGroup);
		Map<String, Object> parmsExit = new HashMap<String, Object>();
		parmsExit.put("id", mCircleId);
		parmsExit.put("uid", uid);
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.httpPostContent(this, urlExit, parmsExit, handler,
				HANDLER_WHAT_FOR_CIRCLE_EXIT,true);

	}

	/**
	 * Same request shape as getExitData but to the join action, answered as the add message.
	 */
	private void getAddData() {
		String urlAdd = getString(R.string.url_webroot)
				+ getString(R.string.action_joinGroup);
		Map<String, Object> parmsAdd = new HashMap<String, Object>();
		parmsAdd.put("id", mCircleId);
		parmsAdd.put("uid", uid);
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.httpPostContent(this, urlAdd, parmsAdd, handler,
				HANDLER_WHAT_FOR_CIRCLE_ADD,true);

	}

	/**
	 * 初始化广告，自动循环播放
	 */
	private void initAds(List<Map<String, Object>> tlist) {
		// The pager loops endlessly and starts at item size×100, e.g. 300 for three ads, far from
		// position 0 so the user can swipe backward right away.
		viewPager = (AutoScrollViewPager) headView
				.findViewById(R.id.vp_circledetail_all);
		viewPager.setAdapter(new ImagePagerAdapter(this, tlist)
				.setInfiniteLoop(true));
		viewPager.setInterval(ADSTIMER);
		viewPager.startAutoScroll();
		viewPager.setCurrentItem(tlist.size() * 100);
		
	}

	/**
	 * Rebuilds all text ad rows; each row loads its icon on the shared pool and opens
	 * WebViewActivity with the ad's url on click.
	 */
	private void setAdsData(List<Map<String, Object>> adsList) {
		setAdsLayout.removeAllViews();
		for (final Map<String, Object> adsMap : adsList) {
			View adsView = LayoutInflater.from(this).inflate(
					R.layout.tmp_circle_detail_all_fragment_set_ads, null);
			ImageView imageADS = (ImageView) adsView
					.findViewById(R.id.imageView_circledetail_all_setads);
			TextView titleADS = (TextView) adsView
					.findViewById(R.id.textView_circledetail_all_setads_content);

			if (pool == null) {
				pool = Executors.newFixedThreadPool(5);
			}

			HttpUtils httpUtils = new HttpUtils();
			httpUtils.repeatBindImageAsynLoadCache(pool, adsMap
					.get("icon").toString(), imageADS, true, 10);
			titleADS.setText(adsMap.get("title").toString());
			setAdsLayout.addView(adsView);
			adsView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("url", adsMap.get("url")
							.toString());
					intent.setClass(CircleDetailActivity.this,
							WebViewActivity.class);
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * Rebuilds pinned rows; a click opens the topic with its id and fromId plus the membership
	 * flag as it is at click time, not at build time.
	 */
	private void setTopData(List<Map<String, Object>> topList) {
		setTopLayout.removeAllViews();
		for (final Map<String, Object> topMap : topList) {
			View topView = LayoutInflater.from(this).inflate(
					R.layout.tmp_circle_detail_all_fragment_set_top, null);
			TextView titleZD = (TextView) topView
					.findViewById(R.id.textView_circledetail_all_settop_content);
			titleZD.setText(topMap.get("title").toString());
			setTopLayout.addView(topView);
			topView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(
							CircleDetailActivity.this,
							CircleInThemeDetailActivity.class);
					intent.putExtra("fID", topMap.get("id")
							.toString());
					intent.putExtra("fromId", topMap.get("fromId")
							.toString());
					boolean isjion = getIsJionCircle();
					intent.putExtra("isJion",isjion);
					CircleDetailActivity.this
							.startActivity(intent);

				}
			});

		}
	}

	/**
	 * The first child, "全部", carries no tag map, so a null view tag later means no filter; the
	 * listeners are attached in a separate pass so that child gets the same handler as the tag
	 * rows.
	 */
	private void setTagsTextView() {
		final List<Map<String, Object>> maps = (List<Map<String, Object>>) ((Map<String, Object>) mCircleData
				.get("detail")).get("tags");
		itemTagLayout.removeAllViews();
		View all = LayoutInflater.from(this).inflate(
				R.layout.tmp_circle_detail_all_fragment_tag, null);
		TextView allText = (TextView) all
				.findViewById(R.id.textview_tmp_circle_detail_all_fragment_tag);
		allText.setText("全部");
		allText.setBackgroundResource(R.drawable.circledetail_tags);
		itemTagLayout.addView(all);

		for (Map<String, Object> tagMap : maps) {
			View view = LayoutInflater.from(this).inflate(
					R.layout.tmp_circle_detail_all_fragment_tag, null);
			TextView textView = (TextView) view
					.findViewById(R.id.textview_tmp_circle_detail_all_fragment_tag);
			textView.setText(tagMap.get("name")
					.toString());
			view.setTag(tagMap);
			itemTagLayout.addView(view);
		}

		for (int i = 0; i < itemTagLayout.getChildCount(); i++) {
			View view = (View) itemTagLayout.getChildAt(i);
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// A tag click restarts paging at page one and highlights only the tapped tag.
					allCount = 0;
					alreadyLoadCount = 0;
					pageIndex = 1;
					for (int i = 0; i < itemTagLayout.getChildCount(); i++) {
						itemTagLayout
								.getChildAt(i)
								.findViewById(
										R.id.textview_tmp_circle_detail_all_fragment_tag)
								.setBackgroundResource(R.drawable.corner_white_style);
					}
					v.findViewById(
							R.id.textview_tmp_circle_detail_all_fragment_tag)
							.setBackgroundResource(
									R.drawable.circledetail_tags);

					Map<String, Object> tMap = (Map<String, Object>) v.getTag();
					// The All entry calls getTopicData; a real tag sends the same request plus tid
					// and keeps the current recommend type. Both replies use the first-page code,
					// and a non-zero tid keeps them out of the cache.
					if (tMap == null) {
						tid = 0;
						getTopicData();
					} else {
						int ttid = Integer.parseInt(tMap.get("id").toString());
						tid = ttid;
						String urlTagTopic = getString(R.string.url_webroot)
								+ getString(R.string.action_getGroupTopics);
						Map<String, Object> parmsTagTopic = new HashMap<String, Object>();
						parmsTagTopic.put("id", mCircleId);
						parmsTagTopic.put("tid", ttid);
						if(recommandType==1 || recommandType==3){
							parmsTagTopic.put("recommandType", recommandType);
						}
						parmsTagTopic.put("pageIndex", pageIndex);
						parmsTagTopic.put("pageSize", pageSize);
						HttpUtils httpUtils = new HttpUtils();
						httpUtils.httpPostContent(CircleDetailActivity.this, urlTagTopic,
								parmsTagTopic, handler, HANDLER_WHAT_FOR_CIRCLE_TOPIC,true);
					}
				}
			});
		}
	}

	/**
	 * alreadyLoadCount 0 means no first page has been counted yet, so only loadComplete is called;
	 * otherwise page index advances and the tag filter is sent when one is set.
	 */
	@Override
	public void onLoad() {
		if (alreadyLoadCount != 0 && allCount > alreadyLoadCount) {
			pageIndex++;
			String urlTopic = getString(R.string.url_webroot)
					+ getString(R.string.action_getGroupTopics);
			Map<String, Object> parmsTopic = new HashMap<String, Object>();
			if(tid !=0){
				parmsTopic.put("tid", tid);
			}
			if(recommandType==1 || recommandType==3){
				parmsTopic.put("recommandType", recommandType);
			}
			parmsTopic.put("id", mCircleId);
			parmsTopic.put("pageIndex", pageIndex);
			parmsTopic.put("pageSize", pageSize);
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.httpPostContent(this, urlTopic, parmsTopic, handler,
					HANDLER_WHAT_FOR_CIRCLE_TOPIC_LOAD,true);
		} else {
			setTopicListView.loadComplete();
		}
	}
	@Override
	protected void onDestroy() {
		// shutdownNow also interrupts image loads still running for views of this activity.
		if(pool!=null && !pool.isShutdown()){
			pool.shutdownNow();
		}
		super.onDestroy();
	}

}
