/*
 * Shows, as a list, the topics linked to the current user that carry replies. When the view is
 * created, any cached JSON for the current user is bound at once, and then a POST for the first
 * page is sent. The response comes back through uiHandler, which stores it in the per-user text
 * cache and rebinds the list only when it differs from the cached copy. bindReplyList turns the
 * server rows into the display maps that MyReplyAdapter shows.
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
import com.valvatra.newfoxlife.adpter.MyReplyAdapter;
import com.valvatra.newfoxlife.baseActivity.BaseFragment;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.msgdb.FoxTextCache;
import com.valvatra.newfoxlife.msgdb.FoxTextCacheHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyReplyFragment extends BaseFragment {
	
	/**
	 * Message code passed with the request and checked in uiHandler, so only the reply to getData
	 * is handled there.
	 */
	private final int HANDLE_WHAT_FOR_MYREPLY_TOPIC=1;
	
	private final String CACHE_MY_REPLY_FRAGMENT="my reply fragment cache";
	
	//ListView框架
	private ListView myreply_list;
	//ListView中每条数据的表示数据的数组
	private List<Map<String,Object>> maps=new ArrayList<Map<String,Object>>();//从服务器端获取的数据
	private List<Map<String,Object>> listMaps=new ArrayList<Map<String,Object>>();//用来显示
	//与ListView绑定的Adapter
	private  MyReplyAdapter myreplyAdapter;
	
	private int uid;
	
	/**
	 * Parses the response JSON into nested maps and rebuilds listMaps from the data array only
	 * when hasValue is the string true. Clearing listMaps first makes each call replace the rows
	 * instead of appending to them. Each row copies fields under the keys the adapter reads, plus
	 * the topic id and its author id. A missing field or malformed JSON throws into the empty
	 * catch, so changeData is not reached for that call.
	 */
	private void bindReplyList(String dataString){
		try{
			JSONObject jo=new JSONObject(dataString);
	        Map<String, Object> map = new HashMap<String, Object>();
		    map = JsonHelper.jsonObjectToMap(jo, map);
		    if(map.get("hasValue").toString().equals("true")){
		        maps=(List<Map<String, Object>>) (map.get("data"));  //解析该用户被回复的帖子
		        if(listMaps!=null&&listMaps.size()>0){
		        	
		        	listMaps.clear();
		        }
		        for(Map<String, Object> itemMap:maps){
		        	Map<String, Object> putmap=new HashMap<String, Object>();
		        	putmap.put("myreply_headview", itemMap.get("logo").toString());
				    putmap.put("myreply_title", itemMap.get("title").toString());
					putmap.put("myreply_title_LZname", itemMap.get("from").toString());
					putmap.put("myreply_lasttime", itemMap.get("FT_CreateDate").toString());
					putmap.put("myreply_num", itemMap.get("replyCount").toString());
					putmap.put("myreply_title_tag_image", itemMap.get("recommend"));
					putmap.put("id", itemMap.get("id").toString());//帖子id
					putmap.put("fromId", itemMap.get("fromId").toString());//lz的id
					listMaps.add(putmap);
		        }
		        
		        myreplyAdapter.changeData(listMaps);
			}
		}catch(Exception e){
			
		}
	}
	
	private String getMyKey(){
		// Keys the cache per user: with BUA_Id 42 the key is the base string followed by 42, while
		// a logged-out state uses the base string alone.
		return NewFoxAppManager.getInstance().isLogin()?(CACHE_MY_REPLY_FRAGMENT+NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id")):CACHE_MY_REPLY_FRAGMENT;
	}
	
	private FoxTextCache getMyCache(){
		FoxTextCache cache=new FoxTextCacheHelper(getActivity(),MyReplyFragment.class).getCache(getMyKey());
		return cache;
	}
	
	private void saveMyCache(String dataString){
		new FoxTextCacheHelper(getActivity(),MyReplyFragment.class).saveCache(getMyKey(), dataString);
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		// With no container there is nowhere to attach the view, so nothing is built and no
		// request is sent.
		if (container == null) {
	            return null;
	        }
		// Requires a logged-in user whose BUA_Id parses as an int; getData sends it as uid.
		uid=Integer.parseInt(NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id").toString());
		View view=inflater.inflate(R.layout.myreply_fragment, container, false);
		//找到ListView框架
		myreply_list=(ListView) view.findViewById(R.id.myreply_list);
		//初始化ListView的Adapter
		myreplyAdapter=new MyReplyAdapter(getActivity(), maps);
		//绑定ListView与Adapter
		myreply_list.setAdapter(myreplyAdapter);
		// Showing the cached copy first fills the list before the network answers.
		if(getMyCache()!=null){
			String jsonString=getMyCache().getValue();
			bindReplyList(jsonString);
		}
		
		getData();//在这里请求数据服务器端数据
		return view;
        
	}
	
	private Handler uiHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
        		if(msg.what==HANDLE_WHAT_FOR_MYREPLY_TOPIC){
        			byte[] byte_data=((HttpUtils)msg.obj).getData();
						String dataString=new String(byte_data);
						// Skipping an unchanged response avoids rewriting the cache and rebuilding
						// the rows.
						if(getMyCache()==null||!getMyCache().getValue().equals(dataString)){
							saveMyCache(dataString);
							bindReplyList(dataString);
						}
        		}
        }
	};
	
	private void getData(){
		
		//请求参数:用户id,页码,每页请求最大数量
		String urlString=getString(R.string.url_webroot)+getString(R.string.action_getTopicsRelationWithMe);
		Map<String,Object> parms=new HashMap<String,Object>();
		parms.put("uid", uid);
		parms.put("pageIndex", 1);
		// Only the first page, of up to 20 topics, is requested.
		parms.put("pageSize", 20);
		new HttpUtils().httpPostContent(getActivity(), urlString, parms, uiHandler, HANDLE_WHAT_FOR_MYREPLY_TOPIC,true);
		
	}
}
