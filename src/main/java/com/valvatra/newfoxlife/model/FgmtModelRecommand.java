/*
 * Shows an advertising banner at the top of a recommendation page. It reads the last ad JSON from
 * a text cache and refreshes from the server when there is no cache or the cache is older than
 * five minutes. The server reply arrives on a Handler, is cached, and is then parsed: a single ad
 * shows as one image, and several ads show as a looping, auto-scrolling pager. Releasing a touch
 * on the outer scroll view passes that view and the banner height to the inner custom scroll view,
 * and auto-scroll stops on pause and restarts on resume.
 */
package com.valvatra.newfoxlife.model;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.baseActivity.BaseFragment;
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

public class FgmtModelRecommand extends BaseFragment implements
		View.OnTouchListener {
	private MyScrollView flowingScrollView = null;
	private ScrollView parentScroll = null;
	private View advLayout = null;

	private AutoScrollViewPager viewHead = null;
	private ImageView headviewOne = null;

	private final String CACHE_MODEL_ADVS = "model advs";

	private List<Map<String, Object>> adList = new ArrayList<Map<String, Object>>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.model_fgmt_main, container, false);
		this.flowingScrollView = (MyScrollView) view
				.findViewById(R.id.my_scroll_view);
		this.parentScroll = (ScrollView) view
				.findViewById(R.id.scrollView_model_recommand);
		this.advLayout = view
				.findViewById(R.id.linearLayout_modelFgmtMain_advWrap);
		this.parentScroll.setOnTouchListener(this);
		this.viewHead = (AutoScrollViewPager) view
				.findViewById(R.id.vp_model_fgmt_main);
		this.headviewOne = (ImageView) view
				.findViewById(R.id.vp_model_fgmt_main_one);

		FoxTextCache cache = new FoxTextCacheHelper(getActivity(),
				FgmtModelRecommand.class).getCache(CACHE_MODEL_ADVS);
		// Cached ads are drawn immediately even when stale; the refresh is requested afterwards,
		// and its reply redraws the banner.
		if (cache == null) {
			// 没有缓存直接请求数据
			requstAdsData();
		} else {
			// 有缓存就直接显示
			long before = cache.getLastModifyDate();
			long now = new Date().getTime();
			// Age is in whole seconds; e.g. a cache saved 400000 ms ago gives 400, which is over
			// 300, so a refresh follows.
			long seconds = (now - before) / 1000;
			String jsonString = cache.getValue();
			bindRecommandList(jsonString);
			// 5分钟没更新
			if (seconds > 5 * 60) {
				requstAdsData();
			}
		}
		return view;
	}

	// 绑定广告条数据
	@SuppressLint("HandlerLeak")
	private Handler advertHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Matches the what code that requstAdsData passes to httpGetContent.
			case MODEL_REQUEST_AD_DATA:
				// 请求广告条成功
				HttpUtils http = (HttpUtils) msg.obj;
				byte[] data = http.getData();
				// The bytes are decoded with the platform default charset.
				String jsonString = new String(data);

				// 缓存数据
				new FoxTextCacheHelper(getActivity(), FgmtModelRecommand.class)
						.saveCache(CACHE_MODEL_ADVS, jsonString);

				// 初始化广告视图数据
				bindRecommandList(jsonString);
				break;
			}
		}
	};

	private void bindRecommandList(String jsonString) {
		try {
			JSONObject jo;
			jo = new JSONObject(jsonString);
			Map<String, Object> map = new HashMap<String, Object>();
			map = JsonHelper.jsonObjectToMap(jo, map);
			// Only a hasValue of "true", in any letter case, replaces adList and redraws;
			// otherwise the previous ads stay in place.
			if (map.get("hasValue").toString().toLowerCase().equals("true")) {
				adList = (List<Map<String, Object>>) map.get("data");
				initAds();
			}

		} catch (JSONException e) {
		}
	}

	/**
	 * 请求广告条数据
	 */
	private final int MODEL_REQUEST_AD_DATA = 1;

	private void requstAdsData() {
		String urlString = getString(R.string.url_webroot)
				+ getString(R.string.action_model_GetModelAdvs)
				+ "?code=MODEL_HOME_ADVS";
		new HttpUtils().httpGetContent(getActivity(), urlString,
				advertHandler, MODEL_REQUEST_AD_DATA, true);
	}

	/**
	 * 初始化广告
	 */
	private void initAds() {
		// With zero ads neither branch runs, so both views keep their current visibility.
		if (adList.size() == 1) {
			this.viewHead.setVisibility(View.GONE);
			this.headviewOne.setVisibility(View.VISIBLE);
			String urlString = adList.get(0).get("img").toString()
					.toLowerCase().replaceAll("/m/", "/O/");
			new HttpUtils().repeatBindImage(urlString, headviewOne,
					true, getActivity(), true);
		} else if (adList.size() > 1) {
			this.headviewOne.setVisibility(View.GONE);
			this.viewHead.setVisibility(View.VISIBLE);
			this.viewHead.setAdapter(new ImagePagerAdapter(getActivity(),
					adList).setInfiniteLoop(true));

			// 设置自动滚动
			this.viewHead.setCycle(true);
			// 设置滚动间隔
			this.viewHead.setInterval(5000);
			this.viewHead.startAutoScroll();
			// Starts at adList.size() times 100, e.g. item 300 for three ads, far from position 0
			// of the looping adapter.
			this.viewHead.setCurrentItem(adList.size() * 100);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// The height is read at touch time, after layout, so it reflects the banner's current
			// size.
			int advHeight = this.advLayout.getHeight();
			this.flowingScrollView.forParentCall(this.parentScroll, advHeight);
		}
		// Returning false leaves the event unconsumed, so the ScrollView still handles its own
		// scrolling.
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the timer while the fragment is not visible; onResume starts it again.
		this.viewHead.stopAutoScroll();
	}

	@Override
	public void onResume() {
		super.onResume();
		this.viewHead.startAutoScroll();
	}
}
