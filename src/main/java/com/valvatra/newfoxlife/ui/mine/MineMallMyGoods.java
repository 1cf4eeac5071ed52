/*
 * Lists the user's goods on two ViewPager pages. Page 0 shows virtual goods, with lucky cards and
 * other items merged. Page 1 shows real goods plus a pickup address. An indicator strip of
 * ImageViews is rebuilt on every page change. Virtual goods are requested in onCreate and again in
 * each onResume. Real goods are requested only when page 1 is selected and no cached data exists.
 * Both requests post the uid, and uiHandler tells the replies apart by their what code.
 */
package com.valvatra.newfoxlife.ui.mine;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.baseActivity.FoxBaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MineMallMyGoods extends FoxBaseActivity implements View.OnClickListener {
	/**
	 * Reply codes for uiHandler: 1 for real goods, 3 for virtual goods.
	 */
	private final int HANDLE_WHAT_FOR_REQUEST_REAL_GOODS = 1;
	private final int HANDLE_WHAT_FOR_REQUEST_LUCKYCARD_AND_OTHER_VIRTUAL_GOODS = 3;
	ImageButton btnBack;
	private int screenWidth, screenHeight;
	private LinearLayout linearLayout;
	private ViewPager viewPager;
	/**
	 * Index 0 is the virtual-goods page and index 1 the real-goods page. The bind methods find
	 * their ListView by these indexes.
	 */
	List<View> list = new ArrayList<View>();
	List<Map<String, Object>> vertualGoodsData = new ArrayList<Map<String, Object>>();
	List<Map<String, Object>> realGoodsData = new ArrayList<Map<String, Object>>();
	/**
	 * Cached address label. Together with a non-empty realGoodsData, it lets page 1 rebind without
	 * a new request.
	 */
	private String addtext;

	private Button btnVertual;
	private Button btnReal;
	/**
	 * Static reference set in onCreate and handed to MyVertualGoodsAdaper.
	 */
	protected static Activity activity = null;

	private Button btnShuoming;
	// 虚拟商品页面
	List<Map<String, Object>> luckCardList = new ArrayList<Map<String, Object>>();
	List<Map<String, Object>> otherVertuilGoodsList = new ArrayList<Map<String, Object>>();
	// 虚拟商品界面两个列表合并后的数据
	List<Map<String, Object>> allVertuilGoodsList = new ArrayList<Map<String, Object>>();
	private ListView listView;
	private int uid;
	/**
	 * Assigned only when page 1 is selected. The real-goods reply handler writes into it.
	 */
	private TextView addrTextView;// 真实商品页面的领奖地址

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_mall_my_goods);
		// Falls back to 0 when the caller passed no "uid" extra.
		uid = (int) getIntent().getIntExtra("uid", 0);
		activity = this;
		btnBack = (ImageButton) findViewById(R.id.imageButton_mine_mall_my_goods_back);
		btnBack.setOnClickListener(this);

		btnVertual = (Button) findViewById(R.id.button_vertual);
		btnVertual.setOnClickListener(this);

		btnReal = (Button) findViewById(R.id.button_real);
		btnReal.setOnClickListener(this);

		btnShuoming = (Button) findViewById(R.id.button_goods_shuo_ming);
		btnShuoming.setOnClickListener(this);

		WindowManager wm = this.getWindowManager();
		screenWidth = wm.getDefaultDisplay().getWidth();
		screenHeight = wm.getDefaultDisplay().getHeight();

		linearLayout = (LinearLayout) findViewById(R.id.layout_trh);
		viewPager = (ViewPager) findViewById(R.id.viewpager_row_line);
		list.add(LayoutInflater.from(this).inflate(
				R.layout.mine_my_goods_listview, null));
		list.add(LayoutInflater.from(this).inflate(
				R.layout.mine_my_real_goods_listview, null));

		// Builds one indicator per page, each screenWidth / 2 pixels wide and 30 high. For
		// example, a 1080-pixel screen gives two 540-pixel bars. The first bar starts focused.
		for (int i = 0; i < list.size(); i++) {
			ImageView imageView = new ImageView(this);
			imageView.setLayoutParams(new ActionBar.LayoutParams(screenWidth
					/ list.size(), 30));
			imageView
					.setBackgroundResource(R.drawable.mine_my_goods_line_unfocused);
			if (i == 0) {
				imageView
						.setBackgroundResource(R.drawable.mine_my_goods_line_focused);
			}
			linearLayout.addView(imageView);
		}

		MyViewPagerAdapter adapter = new MyViewPagerAdapter(list);

		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int position) {
				// The strip is rebuilt from scratch, and only the bar at the selected position
				// gets the focused drawable.
				linearLayout.removeAllViews();
				for (int i = 0; i < list.size(); i++) {
					ImageView imageView = new ImageView(MineMallMyGoods.this);
					imageView
							.setBackgroundResource(R.drawable.mine_my_goods_line_unfocused);
					imageView.setLayoutParams(new ActionBar.LayoutParams(screenWidth
							/ list.size(), 30));
					if (i == position) {
						imageView
								.setBackgroundResource(R.drawable.mine_my_goods_line_focused);
					}

					linearLayout.addView(imageView);
				}
				// listView always refers to the list on the most recently selected page; each
				// bind method writes to its own page's list.
				if (position == 0) {
					LinearLayout layout = (LinearLayout) list.get(position);
					listView = (ListView) layout
							.findViewById(R.id.listView_mine_my_goods);
					// 当viewpager滑动的时候则显示绑定虚拟商品数据
					bindAllVirtualGoods();
				}
				if (position == 1) {

					LinearLayout layout = (LinearLayout) list.get(position);
					addrTextView = (TextView) layout
							.findViewById(R.id.textview_mine_my_goods_addr);
					listView = (ListView) layout
							.findViewById(R.id.listView_mine_my_real_goods);
					// Rebinds from the cache when both goods and address exist, and otherwise
					// requests. addrTextView is assigned just above, before any request, because
					// the reply handler writes into it.
					if (realGoodsData.size() > 0 && addtext != null) {
						addrTextView.setText(addtext);
						bindRealGoods();
					} else {
						requestRealGoods();
					}

				}

			}
		});
		// Points listView at page 0 before the first request.
		listView = (ListView) ((LinearLayout) list.get(0))
				.findViewById(R.id.listView_mine_my_goods);
		// Starts the first virtual-goods load for page 0.
		requestVirtualGoodsIncludeLuckyCardAndOthers();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == btnBack.getId()) {
			finish();
		}
		if (v.getId() == btnVertual.getId()) {
			// ViewPager calls onPageSelected only when the page actually changes, so tapping the
			// button for the current page does not rebind.
			viewPager.setCurrentItem(0);
		}
		if (v.getId() == btnReal.getId()) {
			viewPager.setCurrentItem(1);
		}
		if (v.getId() == btnShuoming.getId()) {
			Intent intent = new Intent();
			intent.setClass(MineMallMyGoods.this, MineGoodsShuoMing.class);
			startActivity(intent);
		}
	}

	/** 绑定虚拟商品数据 */
	private void bindAllVirtualGoods() {
		// Binds through list.get(0) rather than the listView field, so the virtual page gets its
		// data whichever page is showing.
		MyVertualGoodsAdaper myVertualGoodsAdaper = new MyVertualGoodsAdaper(
				allVertuilGoodsList, this, activity);
		((ListView) list.get(0).findViewById(R.id.listView_mine_my_goods))
				.setAdapter(myVertualGoodsAdaper);

	}

	/** 请求真实商品数据 */
	private void requestRealGoods() {
		String urlString = new StringBuilder(getString(R.string.url_webroot))
				.append(getString(R.string.action_getRealGoods)).toString();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", uid);
		HttpUtils httpUtil = new HttpUtils();
		httpUtil.httpPostContent(this, urlString, params, uiHandler,
				HANDLE_WHAT_FOR_REQUEST_REAL_GOODS, true);
	}

	/** 绑定真实商品数据 */
	private void bindRealGoods() {
		// A new adapter is needed because the reply handler replaces the realGoodsData reference
		// rather than refilling the old list.
		MyRealGoodsAdapter myRealGoodsAdapter = new MyRealGoodsAdapter(
				realGoodsData, this);
		((ListView) list.get(1).findViewById(R.id.listView_mine_my_real_goods))
				.setAdapter(myRealGoodsAdapter);
	}

	/** 请求虚拟物品,包括：幸运刮刮卡、其他虚拟物品 */
	private void requestVirtualGoodsIncludeLuckyCardAndOthers() {
		String urlString = new StringBuilder(getString(R.string.url_webroot))
				.append(getString(R.string.action_getGuaGuaCardAndOtherVirtualGoods))
				.toString();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", uid);
		HttpUtils httpUtil = new HttpUtils();
		httpUtil.httpPostContent(this, urlString, params, uiHandler,
				HANDLE_WHAT_FOR_REQUEST_LUCKYCARD_AND_OTHER_VIRTUAL_GOODS, true);
	}

	@SuppressLint("HandlerLeak")
	private Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			// 获取到真实物品
			if (msg.what == HANDLE_WHAT_FOR_REQUEST_REAL_GOODS) {
				try {
					HttpUtils data = (HttpUtils) msg.obj;
					byte[] rawData = data.getData();
					String dataString = new String(rawData);
					JSONObject jo = new JSONObject(dataString);
					Map<String, Object> map = new HashMap<String, Object>();
					map = JsonHelper.jsonObjectToMap(jo, map);
					// 如果查询成功，绑定数据
					if (map.get("hasValue").toString().equals("true")) {
						Map<String, Object> quMap = new HashMap<String, Object>();
						quMap = (Map<String, Object>) map.get("data");
						realGoodsData = (List<Map<String, Object>>) quMap
								.get("realGoods");
						addtext = "领奖地址：" + quMap.get("address").toString();
						addrTextView.setText(addtext);
						bindRealGoods();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// 获取到虚拟物品，包括：幸运刮刮卡、其他
			if (msg.what == HANDLE_WHAT_FOR_REQUEST_LUCKYCARD_AND_OTHER_VIRTUAL_GOODS) {
				try {
					HttpUtils data = (HttpUtils) msg.obj;
					byte[] rawData = data.getData();
					String dataString = new String(rawData);
					JSONObject jo = new JSONObject(dataString);
					Map<String, Object> map = new HashMap<String, Object>();
					map = JsonHelper.jsonObjectToMap(jo, map);
					// 如果查询成功，绑定数据
					if (map.get("hasValue").toString().equals("true")) {
						// Clearing first keeps repeated replies from duplicating rows, since
						// onCreate and onResume both request on first launch.
						luckCardList.clear();
						otherVertuilGoodsList.clear();
						allVertuilGoodsList.clear();
						Map<String, Object> dataMap = new HashMap<String, Object>();
						dataMap = (Map<String, Object>) map.get("data");
						// 添加幸运刮刮卡
						if (dataMap.get("luckyCard") != null
								&& dataMap.get("luckyCard").toString() != null
								&& !dataMap.get("luckyCard").toString()
										.equals("null")
								&& dataMap.get("luckyCard").toString().length() != 0) {
							// The server's list replaces luckCardList. Its entries are copied
							// ahead of the other goods, so 2 lucky cards and 3 others give 5 rows
							// with the cards at positions 0 and 1.
							luckCardList = (List<Map<String, Object>>) dataMap
									.get("luckyCard");
							// 添加幸运刮刮卡的数据到listView列表数据集合中
							for (int i = 0; i < luckCardList.size(); i++) {
								allVertuilGoodsList.add(luckCardList.get(i));
							}
						}
						// 添加其他虚拟商品
						if (dataMap.get("other") != null
								&& dataMap.get("other").toString() != null
								&& !dataMap.get("other").toString()
										.equals("null")
								&& dataMap.get("other").toString().length() != 0) {
							otherVertuilGoodsList = (List<Map<String, Object>>) dataMap
									.get("other");
							allVertuilGoodsList.addAll(otherVertuilGoodsList);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// 绑定虚拟商品数据
				bindAllVirtualGoods();
			}
		};
	};

	@Override
	protected void onResume() {
		// Returns to page 0, which rebinds if page 1 was showing, and re-requests virtual goods.
		// Clearing realGoodsData makes the next page-1 selection fetch again.
		viewPager.setCurrentItem(0);
		requestVirtualGoodsIncludeLuckyCardAndOthers();
		realGoodsData.clear();
		Log.i("msg", "onResume");
		super.onResume();
	}

}
