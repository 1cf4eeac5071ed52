/*
 * Home screen of the model section, with an advert banner and buttons that open the ranking,
 * contest poster and profile screens. onCreate first shows any cached advert JSON, then requests
 * fresh adverts. advertHandler saves each reply in the cache under CACHE_MODEL_ADVS and passes it
 * to bindRecommandList, which fills adList and calls initAds. initAds shows a static image for one
 * advert or an auto-scrolling pager for several, and onPause and onResume stop and restart that
 * scrolling. When a touch on the outer ScrollView ends, the inner MyScrollView is handed that
 * ScrollView and the advert area's height.
 */
package com.valvatra.newfoxlife.model;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.baseActivity.BaseActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.msgdb.FoxTextCache;
import com.valvatra.newfoxlife.msgdb.FoxTextCacheHelper;
import com.valvatra.newfoxlife.viewpager.helper.ImagePagerAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 	模特儿 主UI
 *
 */
public class ModelMainActivity extends BaseActivity implements View.OnClickListener ,  View.OnTouchListener {

	private Button btnRecommand = null;
	private Button btnUserList = null;
	private Button btnAct = null;
	private ImageButton btnReturn = null;
	private ImageButton btnComplateInfo = null;
	private MyScrollView flowingScrollView = null;
	private ScrollView parentScroll = null;
	private View advLayout = null;

	private AutoScrollViewPager viewHead = null;
	private ImageView headviewOne = null;

	/**
	 * Cache key; onCreate reads the cache under the same literal text.
	 */
	private final String CACHE_MODEL_ADVS = "model advs";
	private List<Map<String, Object>> adList = new ArrayList<Map<String, Object>>();
	private final int MODEL_REQUEST_AD_DATA = 1;
	
	/**
	 *  Advert
	 */
	@SuppressLint("HandlerLeak")
	private Handler advertHandler = new Handler() {

		public void handleMessage(Message msg) {

			if (msg.what == MODEL_REQUEST_AD_DATA) {
				HttpUtils http = (HttpUtils) msg.obj;
				byte[] data = http.getData();
				// The raw reply is cached before parsing, so a reply with hasValue false still
				// replaces the cached copy.
				String jsonString = new String(data);
				// init cache
				new FoxTextCacheHelper(ModelMainActivity.this, ModelMainActivity.class).saveCache(CACHE_MODEL_ADVS, jsonString);
				// bind to UI
				bindRecommandList(jsonString);
			}
		};
	};

	private void bindRecommandList(String jsonString) {

		try {
			JSONObject jo = new JSONObject(jsonString);
			Map<String, Object> map = new HashMap<String, Object>();
			map = JsonHelper.jsonObjectToMap(jo, map);
			
			// refresh view
			if (map.get("hasValue").toString().toLowerCase().equals("true")) {
				adList = (List<Map<String, Object>>) map.get("data");
				initAds();
			}

		} catch (JSONException e) {
		}
	}

	private void requstAdsData() {

		String urlString = getString(R.string.url_webroot) + getString(R.string.action_model_GetModelAdvs) + "?code=MODEL_HOME_ADVS";
		HttpUtils http = new HttpUtils();
		http.httpGetContent(this, urlString, advertHandler, MODEL_REQUEST_AD_DATA,true);
	}
	
	/**
	 *  init Advert
	 *  when data returned assignment in {@link #bindRecommandList}
	 */
	private void initAds() {

		// An empty list changes nothing, one advert uses the static image, and more than one uses
		// the pager.
		if (adList.size() == 1) {
			this.viewHead.setVisibility(View.GONE);
			this.headviewOne.setVisibility(View.VISIBLE);

			// Lower-casing happens before the replace, so a /M/ path segment also becomes /O/.
			String urlString = adList.get(0).get("img").toString()
					.toLowerCase().replaceAll("/m/", "/O/");
			new HttpUtils().repeatBindImage(urlString, headviewOne, true,
					ModelMainActivity.this, true);

		} else if (adList.size() > 1) {

			this.headviewOne.setVisibility(View.GONE);
			this.viewHead.setVisibility(View.VISIBLE);

			this.viewHead.setAdapter(new ImagePagerAdapter(this, adList)
					.setInfiniteLoop(true));
			// Pages every 5000 ms, i.e. five seconds, and loops past the last page.
			this.viewHead.setCycle(true);
			this.viewHead.setInterval(5000);
			this.viewHead.startAutoScroll();

			// Starts at a large multiple of the advert count, e.g. 3 adverts gives position 300,
			// far from position 0 in the infinite loop.
			this.viewHead.setCurrentItem(adList.size() * 100);
		}
	}

	/**
	 *  MyScrollView 与ScrollView的嵌套处理
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		int action = event.getAction();
		// Acts only when the finger lifts; returning false keeps the ScrollView's own scrolling.
		if (action == MotionEvent.ACTION_UP) {

			int height = advLayout.getHeight();
			flowingScrollView.forParentCall(parentScroll, height);
		}
		return false;
	}

	/**
	 *  离开页面时停止轮播，返回时恢复
	 */
	@Override
	public void onPause()
	{
	     super.onPause();
	     viewHead.stopAutoScroll();
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		viewHead.startAutoScroll();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.model_main);
		
		this.btnRecommand = (Button)findViewById(R.id.btn_model_navBar_recommand);
		this.btnUserList = (Button)findViewById(R.id.btn_model_navBar_userList);
		this.btnAct = (Button)findViewById(R.id.btn_model_navBar_act);
		this.btnReturn = (ImageButton)findViewById(R.id.btn_modelMain_returnBack);
		this.btnComplateInfo = (ImageButton)findViewById(R.id.imageButton_modelMain_complateInfo);
		
		this.btnComplateInfo.setOnClickListener(this);
		this.btnRecommand.setOnClickListener(this);
		this.btnAct.setOnClickListener(this);
		this.btnUserList.setOnClickListener(this);
		this.btnReturn.setOnClickListener(this);
		
		this.flowingScrollView = (MyScrollView)findViewById(R.id.my_scroll_view);
		this.parentScroll = (ScrollView)findViewById(R.id.scrollView_model_recommand);
		this.advLayout = findViewById(R.id.linearLayout_modelFgmtMain_advWrap);

		// 全屏幕滑动按钮
		this.parentScroll.setOnTouchListener(this); 
		
		// 广告
		viewHead = (AutoScrollViewPager) findViewById(R.id.vp_model_fgmt_main);
		headviewOne = (ImageView) findViewById(R.id.vp_model_fgmt_main_one);
		
		// 首先获取缓存 - 如果有缓存则先加载缓存，之后再请求广告
		// 如果轮播缓存为空则进行加载
		FoxTextCache ftc = new FoxTextCacheHelper(ModelMainActivity.this,
				ModelMainActivity.class).getCache("model advs");
		// With no cache the banner stays empty until a request returns; with a cache the stored
		// JSON is bound first, so adverts show at once.
		if (ftc == null) {
			requstAdsData();
		} else {
			// load data from cache
			long before = ftc.getLastModifyDate();
			Date d = new Date();
			long now = d.getTime();
			// Cache age in seconds, e.g. a copy saved 400000 ms ago gives 400, which is above the
			// 300-second limit and triggers a refresh.
			long iv = (now - before) / 1000;
			String json = ftc.getValue();
			bindRecommandList(json);
			if (iv > 300) {
				// 缓存时间戳与当前时间超过5分钟则进行数据请求
				requstAdsData();
			}
		}
		requstAdsData();
	}

	@Override
	public void onClick(View v) {
		
		if (v.getId() == btnComplateInfo.getId()) {
			
			// Model users go to the profile update screen and others to the signup form; both get
			// the same extras, with imgStatus -1 and both flags false.
			if (NewFoxAppManager.getInstance().isModelUser()) {
				
				Intent intent = new Intent(this, ModelSignUpUpdateActivity.class);
				intent.putExtra("isSignup", false);
				intent.putExtra("imgStatus", -1);
		        intent.putExtra("isEditConInfo", false);
				startActivity(intent);
			}
			else {
				Intent intent = new Intent(this, ModelSignUpActivity.class);
				intent.putExtra("isSignup", false);
				intent.putExtra("imgStatus", -1);
		        intent.putExtra("isEditConInfo", false);
				startActivity(intent);
			}
		}

		if (v.getId() == this.btnUserList.getId()) {
			// This screen closes before the ranking opens, so going back from the ranking does not
			// return here.
			finish();
			Intent intent = new Intent(this, ModelUserRankActivity.class);
			startActivity(intent);
		}
		
		if (v.getId() == this.btnAct.getId()) {
			Intent intent = new Intent(getApplicationContext(), ModelActPosterActivity.class);
			startActivity(intent);
		}
		
		if (v.getId() == btnReturn.getId()) {
			finish();
		}
	}
	
	/**
	 * Gives all three nav buttons the unselected bottom drawable, then gives btn the selected one.
	 */
	private void switchBtn(Button btn) {
		
		Drawable unselected = getResources().getDrawable(R.drawable.model_nav_btn_bottom_unselected);
		Drawable selected = getResources().getDrawable(R.drawable.model_nav_btn_bottom_selected);
		
		btnAct.setCompoundDrawablesWithIntrinsicBounds(null, null, null, unselected);
		btnRecommand.setCompoundDrawablesWithIntrinsicBounds(null, null, null, unselected);
		btnUserList.setCompoundDrawablesWithIntrinsicBounds(null, null, null, unselected);
		
		btn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, selected);
	}
}
