/*
 * Lists help topics. onCreate first binds any cached JSON for the current key, then requests fresh
 * JSON over HTTP, and uiHandler rebinds only when the response is new or differs from the cache,
 * saving it first. bindHeplerList parses the text into dataList and rebuilds the adapter. Tapping
 * a row wraps that row's map in a SerializableMap and passes it under "detail" to
 * MineUseHelperDetailActivity. The cache key includes the user id when logged in, so each account
 * keeps its own cached copy.
 */
package com.valvatra.newfoxlife.ui.mine;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.baseActivity.FoxBaseActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.msgdb.FoxTextCache;
import com.valvatra.newfoxlife.msgdb.FoxTextCacheHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MineUseHelperActivity extends FoxBaseActivity implements View.OnClickListener {
	
	private ImageButton btnBack;
	private ListView    listView;
	private SimpleAdapter adapter;
	/**
	 * Code passed to httpGetContent and matched in uiHandler to recognise the help-list reply.
	 */
	private final int    HANDLE_WHAT_FOR_REQUEST_USE_HELPER = 1;
	/**
	 * Base of the cache key; getMyKey appends the user id to it when a user is logged in.
	 */
	private final String CACHE_MY_HELPER="my hepler cache";
	private List<Map<String, Object>> dataList=new ArrayList<Map<String,Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		NewFoxAppManager.getInstance().addActivity(this);
		setContentView(R.layout.mine_use_helper_activity);
		btnBack=(ImageButton)findViewById(R.id.imageButton_mine_use_helper_back);
		btnBack.setOnClickListener(this);
		listView=(ListView)findViewById(R.id.listview_mine_use_helper);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.i("MineUseHelperActivity", "点击帮助"+position);
				Intent intent=new Intent();
				intent.setClass(MineUseHelperActivity.this, MineUseHelperDetailActivity.class);
				Bundle bundle = new Bundle(); 
		        // position indexes dataList directly, which matches the rows only because the
		        // adapter was built from the same dataList that bindHeplerList last assigned.
		        Map<String, Object> detailMap=dataList.get(position);
		        SerializableMap tmpmap = new SerializableMap();
		        tmpmap.setMap(detailMap);
		        bundle.putSerializable("detail", tmpmap);
		        intent.putExtras(bundle); 
				startActivity(intent);
			}
		});
		
		
		
		
		// Binding the cached text first gives the list content before the network reply arrives.
		if(getMyCache()!=null){
			String jsonString=getMyCache().getValue();
			bindHeplerList(jsonString);
		}
		
		
		requestUseHelpData();
	}
	
	
	@SuppressLint("HandlerLeak")
	private Handler uiHandler=new Handler(){
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLE_WHAT_FOR_REQUEST_USE_HELPER:
				HttpUtils httpUtils=(HttpUtils)msg.obj;
				byte[] data=httpUtils.getData();
				// The reply bytes are decoded with the platform default charset.
				String datasString=new String(data);
				// A missing cache or a changed body is saved and then rebound; an identical body
				// is skipped, so unchanged data does not rebuild the list.
				if(getMyCache()==null){
					saveMyCache(datasString);
					bindHeplerList(datasString);
				}else if(!getMyCache().getValue().equals(datasString)){
					saveMyCache(datasString);
					bindHeplerList(datasString);
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Converts the JSON text to a map with JsonHelper. Only when its hasValue entry reads "true"
	 * does it replace dataList with the data entry and rebind. JSONException is printed and the
	 * current list stays as it was.
	 */
	private void bindHeplerList(String datasString) {
		JSONObject jo;
		try {
			jo = new JSONObject(datasString);
			Map<String , Object> map=new HashMap<String, Object>();
			map=JsonHelper.jsonObjectToMap(jo, map);
			String hasValue=map.get("hasValue").toString();
			if(hasValue.equals("true")){
				dataList=(List<Map<String, Object>>) map.get("data");
				bindUseHelpData();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Example: a logged-in user whose BUA_Id is 42 gets "my hepler cache42"; when no user is
	 * logged in, the base string alone is used.
	 */
	private String getMyKey(){
		return NewFoxAppManager.getInstance().isLogin()?CACHE_MY_HELPER+NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id"):CACHE_MY_HELPER;
	}
	
	 /**
         * 获取缓存用户专区内容
         */
        private FoxTextCache getMyCache(){
        	FoxTextCacheHelper msgCache=new FoxTextCacheHelper(this, MineUseHelperActivity.class);
        	FoxTextCache cache= msgCache.getCache(getMyKey());
        	return cache;
        }
        
        /**
         * Overwrites the entry under the current key with the raw response text.
         */
        private void saveMyCache(String dataString){
        	FoxTextCacheHelper msgCache=new FoxTextCacheHelper(this,MineUseHelperActivity.class);
        	msgCache.saveCache(getMyKey(), dataString);
        }
	
	
	
	@Override
	public void onClick(View v) {
		if(v.getId()==btnBack.getId()){
			finish();
		}
		
	}
	
	/**
	 * Builds the URL from two string resources; the reply comes back to uiHandler tagged with
	 * HANDLE_WHAT_FOR_REQUEST_USE_HELPER.
	 */
	private void requestUseHelpData(){
		String url_getSysHelper=getString(R.string.url_webroot)+getString(R.string.action_getSysHelp);
		HttpUtils httpUtils=new HttpUtils();
		httpUtils.httpGetContent(this, url_getSysHelper, uiHandler, HANDLE_WHAT_FOR_REQUEST_USE_HELPER, true);
	}
	
	/**
	 * Each row shows only the SH_Name value; the whole map, including SH_Desc, goes to the detail
	 * screen when the row is tapped.
	 */
	private void bindUseHelpData(){
		adapter=new SimpleAdapter(this, dataList, R.layout.tmp_of_use_helper_listview, 
				new String[]{"SH_Name"}, 
				new int[]{R.id.textview_tmp_of_use_helper_listView});
		listView.setAdapter(adapter);
	}

}
