/*
 * Lists scratch-card prizes fetched from the server. onCreate builds the adapter over datalList,
 * sends the request and attaches the adapter to the list view. When the reply arrives, the handler
 * turns each item into a map with "img" and "name" and swaps the results into datalList. The
 * adapter's changeData then refreshes the list view.
 */
package com.valvatra.newfoxlife.ui.mine;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.adpter.MineGoodsDisplayAdapter;
import com.valvatra.newfoxlife.baseActivity.FoxBaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MineGoodsDisplayAcitivy  extends FoxBaseActivity {
	private SimpleAdapter adapter;
	private ListView listView;
	/**
	 * One shared list instance is handed to the adapter; the handler clears and refills this same
	 * object rather than replacing it.
	 */
	private List<Map<String,Object>> datalList = new ArrayList<Map<String,Object>>(); 
	private final static int HANDLE_WAIT_FOR_PRIZE_INFO = 0;
	private MineGoodsDisplayAdapter mineAdapter; 
	
	private Handler handler = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			// Any exception while reading the reply, including a missing key, leaves the current
			// list unchanged.
			try {
				if(what == HANDLE_WAIT_FOR_PRIZE_INFO){
					byte[] data = ((HttpUtils) msg.obj).getData();
					String dataString = new String(data);
					JSONObject jo = new JSONObject(dataString);
					Map<String, Object> map = new HashMap<String, Object>();
					map = JsonHelper.jsonObjectToMap(jo, map);
					if(map.get("hasValue").toString().equals("true")){
						List<Map<String,Object>> tempList = (List<Map<String, Object>>) map.get("data");
						List<Map<String,Object>> newList = new ArrayList<Map<String,Object>>();
						for(Map<String,Object> tmap:tempList){
							Map<String,Object> myMap = new HashMap<String, Object>();
							String urlImgString = tmap.get("goodsImg").toString().toLowerCase().replaceAll("/m/", "/o/");
							myMap.put("img", urlImgString);
							myMap.put("name", tmap.get("goodsName"));
							newList.add(myMap);
						}
						// The new list is built in full before the old entries are removed, so a
						// failure partway through the loop keeps the previous rows.
						datalList.clear();
						datalList.addAll(newList);
						mineAdapter.changeData(datalList);
					}			
				}
			} catch (Exception e) {

			}
		}
	};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.mine_goods_display_activity);
		mineAdapter = new MineGoodsDisplayAdapter(this,datalList);
		// The reply can only be handled after onCreate returns, so the adapter is attached before
		// any data is swapped in.
		requestDate();
		bindDate();
	}
	
	/**
	 * 请求中奖数据
	 */
	private void requestDate()
	{
		String urlString = new StringBuilder()
			.append(getString(R.string.url_webroot))
			.append(getString(R.string.action_getGuaGuaCarPrizeInfo)).toString();
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.httpGetContent(this, urlString, handler, HANDLE_WAIT_FOR_PRIZE_INFO, true);
	}
	
	/**
	 * 绑定界面数据
	 */
	private void bindDate()
	{
		listView = (ListView) findViewById(R.id.listView_mine_goods_display);
		listView.setAdapter(mineAdapter);
	}
}
