/*
 * Shows the logged-in user's collected topics. onCreateView reads the user id, attaches a
 * MyCollectionAdapter, binds any cached JSON for this user, then posts a request for page 1 with
 * 20 items per page. uiHandler saves and rebinds the reply only when it is new or differs from the
 * cache. bindCollectList turns each server item into a row map with the keys the adapter reads,
 * then hands the list to changeData. The uid sent and the cache key both come from the base user's
 * BUA_Id.
 */
package com.valvatra.newfoxlife.ui.mine;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.adpter.MyCollectionAdapter;
import com.valvatra.newfoxlife.baseActivity.BaseFragment;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.msgdb.FoxTextCache;
import com.valvatra.newfoxlife.msgdb.FoxTextCacheHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyCollectionFragment extends BaseFragment {
	
	private ListView mycollection_list;
	private MyCollectionAdapter mycollectionAdapter;
	
	private final int HANDLER_WHAT_FOR_MYCOLLECTION=1;
	/**
	 * Set from BUA_Id in onCreateView; getData sends it as the uid parameter.
	 */
	private int uid=0;
	private final String CACHE_MY_COLLECT_FRAGMENT="my collection fragment cache";
	/**
	 * maps holds the raw server items from the data entry; listMaps holds the reshaped rows given
	 * to the adapter and is refilled on each bind.
	 */
	private List<Map<String, Object>> maps=new ArrayList<Map<String, Object>>(); 
	private List<Map<String, Object>> listMaps=new ArrayList<Map<String, Object>>(); 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v=null;
		// With no container there is nothing to attach a view to, so nothing is inflated and no
		// request is sent.
		if (container == null) {
			return null;
		}
		// A BUA_Id that is not a whole number makes parseInt throw NumberFormatException.
		uid=Integer.parseInt(NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id").toString());
		v=  inflater.inflate(R.layout.mycollection_fragment, container, false);
		mycollection_list=(ListView)v.findViewById(R.id.mycollection_list);
		mycollectionAdapter=new MyCollectionAdapter(getActivity(), maps);
		mycollection_list.setAdapter(mycollectionAdapter);
		
		// Binding the cache before the network call shows the last saved list straight away.
		if(getMyCache()!=null){
			String jsonString=getMyCache().getValue();
			bindCollectList(jsonString);
		}
		
		getData();
		return v;
	}
	private void getData() {
		// Only the first page is requested, with pageIndex 1 and pageSize 20.
		final String url_getTopicsCollection=getString(R.string.url_webroot)+getString(R.string.action_getTopicsCollection);
		Map<String , Object> parms=new HashMap<String, Object>();
		parms.put("uid", uid);
		parms.put("pageIndex", 1);
		parms.put("pageSize", 20);
		HttpUtils httpUtils=new HttpUtils();
		httpUtils.httpPostContent(getActivity(), url_getTopicsCollection, parms, uiHandler, HANDLER_WHAT_FOR_MYCOLLECTION, true);
	}
	
	
	
	private Handler uiHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_WHAT_FOR_MYCOLLECTION:
				HttpUtils httpUtils=(HttpUtils)msg.obj;
				byte[] byte_data=httpUtils.getData();
				String dataString=new String(byte_data);
				// A new or changed body is saved and then rebound; an identical body leaves the
				// list as it is.
				if(getMyCache()==null){
					saveMyCache(dataString);
					bindCollectList(dataString);
				}else if(!getMyCache().getValue().equals(dataString)){
					saveMyCache(dataString);
					bindCollectList(dataString);
				}
				break;

			default:
				break;
			}
		}
	};
	
	@SuppressWarnings("unchecked")
	private void bindCollectList(String dataString) {
		try {
			JSONObject jo=new JSONObject(dataString);
			Map<String , Object> map=new HashMap<String, Object>();
			map=JsonHelper.jsonObjectToMap(jo, map);
			String hasValue=map.get("hasValue").toString();
			if(hasValue.equals("true")){
				maps=(List<Map<String, Object>>) map.get("data");
			    if(listMaps!=null && listMaps.size()>0){
			    	listMaps.clear();
			    }
			    for(Map<String, Object> itemMap : maps){
			    	Map<String, Object> putmap=new HashMap<String, Object>();
			    	putmap.put("mycollection_headview", itemMap.get("logo").toString());
			    	putmap.put("mycollection_title", itemMap.get("title").toString());
			    	putmap.put("mycollection_title_tag_tv", itemMap.get("forumName").toString());
			    	putmap.put("mycollection_lasttime", itemMap.get("FT_CreateDate").toString());
			    	putmap.put("mycollection_num", itemMap.get("replyCount").toString());
			    	putmap.put("mycollection_title_tag_image", itemMap.get("recommend"));
			    	putmap.put("id", itemMap.get("id").toString());
			    	putmap.put("fromId", itemMap.get("fromId").toString());
			    	listMaps.add(putmap);
			    }
			    // Hands the rebuilt rows to the adapter built in onCreateView.
			    mycollectionAdapter.changeData(listMaps);
			}
		} catch (Exception e) {
			// malformed data is ignored
		}
	}
	
	/**
	 * Example: a logged-in user whose BUA_Id is 7 gets "my collection fragment cache7"; when no
	 * user is logged in, the base string alone is used.
	 */
	private String getMyKey(){
		return NewFoxAppManager.getInstance().isLogin()?CACHE_MY_COLLECT_FRAGMENT+NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id"):CACHE_MY_COLLECT_FRAGMENT;
	}
	
	 /**
         * 获取缓存用户专区内容
         */
        private FoxTextCache getMyCache(){
        	FoxTextCacheHelper msgCache=new FoxTextCacheHelper(getActivity(), MyCollectionFragment.class);
        	FoxTextCache cache= msgCache.getCache(getMyKey());
        	return cache;
        }
        
        /**
         * Overwrites the entry under the current key with the raw response text.
         */
        private void saveMyCache(String dataString){
        	FoxTextCacheHelper msgCache=new FoxTextCacheHelper(getActivity(),MyCollectionFragment.class);
        	msgCache.saveCache(getMyKey(), dataString);
        }
}
