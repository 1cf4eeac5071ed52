/*
 * Shows a paged feed of friends' posts with their images and comments, and lets the user reply to
 * a post in a popup. onCreate builds the list, binds the cached first page if there is one, then
 * asks the server for page pageIndex. One Handler receives every HTTP result by message code and
 * either rebuilds mList or refreshes the comments of one post. Scrolling to the end calls onLoad,
 * which advances pageIndex until it reaches pageCount. A sent reply posts through setCommData, and
 * a successful reply triggers getcommdata for the same lid, whose result replaces that post's
 * comment list in mList.
 */
package com.valvatra.newfoxlife.ui.logRecord;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.MainActivity;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.adpter.FriendDripWeChatAdapter;
import com.valvatra.newfoxlife.baseActivity.FoxBaseActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.bean.FriendDripCommInfo;
import com.valvatra.newfoxlife.bean.FriendDripImsInfo;
import com.valvatra.newfoxlife.bean.FriendDripUserInfo;
import com.valvatra.newfoxlife.msgdb.FoxTextCache;
import com.valvatra.newfoxlife.msgdb.FoxTextCacheHelper;
import com.valvatra.newfoxlife.userControls.LoadListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DripFriendListActivity extends FoxBaseActivity implements View.OnClickListener,LoadListView.ILoadListener{

	
	private FriendDripWeChatAdapter mWeChatAdapter;
	/**
	 * Holds every loaded post across all pages; the adapter is given this same list, and both
	 * parsers in this class change it in place.
	 */
	List< FriendDripUserInfo> mList = new ArrayList<FriendDripUserInfo>();
	/**
	 * Page number sent to the server, starting at 1; page 1 is the only page that is cached and
	 * the only one that clears mList.
	 */
	private  int pageIndex=1;
    private final int pageSize=10;
	/**
	 * Total page count worked out from recordCount in bindDripData; it stays 1 until a response
	 * has been parsed, so onLoad loads nothing more before then.
	 */
	private int  pageCount=1;
	private LoadListView friendDripListView=null;
	/**
	 * Base of the cache key; getMyKey appends the logged-in user's BUA_Id so each account keeps
	 * its own cached first page.
	 */
	private final String FRIEND_DRIP_LIST_CACHE="friend drip cache";
	private PopupWindow commPopupWindow;
	private String inputString;
	private EditText etinput;
	private Button sendbt;
	/**
	 * Current user's id, read in initialize; it is sent as the feed owner and as the "from" of
	 * every reply.
	 */
	private int mid;
	/**
	 * Id of the post being replied to; it is set when the popup opens and read again when the
	 * refreshed comments arrive, to find which post in mList to update.
	 */
	private int lid;
	private ImageButton photoButton;
	private ImageButton returnButton;
	private LinearLayout llButton;
	
	/**
	 * These codes are passed to httpPostContent and come back as msg.what, which decides how
	 * handleMessage parses the response.
	 */
	private static final int HANDLE_WAIT_FOR_MY_FRIEND_DRIP = 0; //消息类型
    private static final int HANDLE_WAIT_FOR_FRIEND_DRIP_REPLY = 1; //消息类型
    private static final int HANDLE_WAIT_FOR_DRIP_DAILY_REPLY = 2; //消息类型
    
    
    /**
     * Receives both the HTTP results and the reply requests from the adapter, since the adapter is
     * built with this same handler.
     */
    private Handler  handler=new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			// Each request except the feed fetch in onLoad shows the progress dialog first, so
			// every message closes it here before its result is handled.
			if (progressDialog != null)
		        progressDialog.dismiss();

			// Code 11 carries a map with at least "lid" and "view", and optionally "hint", "to"
			// and "replyId"; it opens the reply popup at the bottom of that view with the keyboard
			// resizing the window.
			if (msg.what==11)
			{
				Map<String, Object> map = new HashMap<String, Object>();
				map = (Map<String, Object>)msg.obj;
				lid = Integer.parseInt(map.get("lid").toString());
				initmPopupWindowView(map);
				commPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
				commPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				commPopupWindow.showAtLocation((View) map.get("view"), Gravity.BOTTOM,0, 0);
			}
			
			// Any parse or cast failure in the branches below is caught and ends handling of this
			// message without changing the list.
			try 
			{
				if (msg.what == HANDLE_WAIT_FOR_MY_FRIEND_DRIP) 
				{
					byte[] data = ((HttpUtils) msg.obj).getData();
					String jString = new String(data);
				    
					 // For page 1, a response identical to the cache is not bound again, because
					 // initialize already bound the cached copy; a response that is not a JSON
					 // object is dropped and not cached.
					 if ( pageIndex == 1 )
			         {
			             // read the cache
			             if (getMyCache() != null && getMyCache().getValue().equals( jString ) )
			                 return ;
			             if ( !JsonHelper.isJsonObject( jString ) )
			                 return ;
			             saveMyCache( jString );
			         }
				    
				    //1.bind data
					bindDripData(jString,pageIndex);
			    	
				}
				
				 if (msg.what == HANDLE_WAIT_FOR_FRIEND_DRIP_REPLY) 
			     {
					byte[] data = ((HttpUtils) msg.obj).getData();
					String jString = new String(data);
					
				    JSONObject jo = new JSONObject(jString);
					Map<String, Object> map = new HashMap<String, Object>();
					map = JsonHelper.jsonObjectToMap(jo, map);
	
					// A successful reply reloads only the comments of the post that was replied
					// to, using the lid stored when the popup opened.
					if (map.get("hasValue").toString().toLowerCase().equals("true")) {
					
						getcommdata(lid);
					}
			     }
				 
				 if (msg.what == HANDLE_WAIT_FOR_DRIP_DAILY_REPLY) 
			     {
					byte[] data = ((HttpUtils) msg.obj).getData();
					String jString = new String(data);
					
					JSONObject jo = new JSONObject(jString);
					Map<String, Object> map = new HashMap<String, Object>();
					map = JsonHelper.jsonObjectToMap(jo, map);
					FriendDripUserInfo newuerInfo = new FriendDripUserInfo();
					FriendDripUserInfo olduerInfo =new  FriendDripUserInfo();
					
					int i = 0;
					
					// The "data" array holds the post's full new comment list, so it replaces the
					// old list rather than adding to it.
					if (map.get("hasValue").toString().toLowerCase().equals("true"))
					{
						List<FriendDripCommInfo> changeCommInfos=new ArrayList<FriendDripCommInfo>();
						changeCommInfos.clear();
						
						List<Map<String, Object>> tList = new ArrayList<Map<String, Object>>();
						tList.clear();
						tList = (List<Map<String, Object>>) map.get("data");
						
						FriendDripCommInfo changecommInfo = new FriendDripCommInfo();
						ArrayList<Map<String, Object>> arrayList = null;
						
						for (Map<String, Object> tcmap : tList) 
						{   
							changecommInfo = new FriendDripCommInfo();
							
							changecommInfo.setId(Integer.parseInt(tcmap.get("id").toString()));
							changecommInfo.setFrom(tcmap.get("from").toString());
							changecommInfo.setTo(tcmap.get("to").toString());
							changecommInfo.setContent(tcmap.get("content").toString());
							arrayList = (ArrayList<Map<String, Object>>) tcmap.get("items");
							changecommInfo.setItems(arrayList);
							changeCommInfos.add(changecommInfo);
						}
						
						// i counts the posts passed before the match; if no post id equals lid, i
						// ends at mList.size() and the check below fails, so nothing is moved.
						for (FriendDripUserInfo tmList:mList)
						{
							if (Integer.parseInt(tmList.getId()) == lid)
							{
								olduerInfo = tmList;
								newuerInfo = tmList; 
								newuerInfo.setCommlist(changeCommInfos);
								break;
							}
							i++;
						}
					}

					// When hasValue is false, i stays 0 and olduerInfo is a new object that is not
					// in mList, so this test fails as well.
					if (i < mList.size() && mList.get(i) == olduerInfo) {
						mList.remove(olduerInfo);
						mList.add(i,newuerInfo);
					}

					// The adapter is given the list and set again on the list view so that it
					// redraws with the new comments.
					mWeChatAdapter.changeData(mList);
					friendDripListView.setAdapter(mWeChatAdapter);
		        }
			} catch (Exception ex) {

			} 
			
		}
	};

	/**
	 * Parses one page of the feed into FriendDripUserInfo objects; page 1 replaces mList and later
	 * pages are added after it.
	 */
	private void bindDripData(String jString,int pageIndex) {
		try
		{
				 JSONObject jo = new JSONObject(jString);
				Map<String, Object> map = new HashMap<String, Object>();
				map = JsonHelper.jsonObjectToMap(jo, map);

				if (map.get("hasValue").toString().toLowerCase().equals("true")) 
				{
					int recordCount = Integer.parseInt(map.get("recordCount").toString());
					// Rounds up. For example, recordCount 25 with pageSize 10 gives 2 remainder 5,
					// so pageCount is 3; recordCount 20 gives exactly 2.
					pageCount = recordCount % pageSize == 0 ? recordCount / pageSize: recordCount / pageSize + 1;
		
					// With zero records the division gives 0, which is raised to 1 so that onLoad
					// treats the feed as a single page.
					pageCount=pageCount==0?1:pageCount;
					
					Map<String, Object> tMap = new HashMap<String, Object>();

					FriendDripUserInfo userInfo=null;
					FriendDripImsInfo mImsInfo= null;
					FriendDripCommInfo commInfo= null;
					
					List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
					list.clear();
					list = (List<Map<String, Object>>) map.get("data");

					// Uses the parameter, not the field; both are passed the same value, so
					// clearing happens only when the first page is bound.
					if (pageIndex==1)
					{
						mList.clear();
					}
					
					for (Map<String, Object> item : list) 
					{
						 userInfo=new  FriendDripUserInfo();
						 userInfo.setName(item.get("friendName").toString());
						 userInfo.setIcon(item.get("friendLogo").toString());
						 userInfo.setSex(item.get("sex").toString());
						 userInfo.setContent(item.get("content").toString());
						 userInfo.setTime(item.get("date").toString());
						 userInfo.setId(item.get("id").toString());
						 userInfo.setMfId(item.get("mfId").toString());
						 
						// "imgs" and "comments" are each nested objects that carry their own
						// hasValue flag; their arrays are read only when that flag is "true".
						tMap = (Map<String, Object>) item.get("imgs");
						if (tMap.get("hasValue").toString().toLowerCase().equals("true")) 
						{
							ArrayList<Map<String,Object>>  imgList = new ArrayList<Map<String,Object>>();
							imgList.clear();
							imgList = (ArrayList<Map<String,Object>>) tMap.get("imgs");
						
							for (Map<String,Object> imgitemMap : imgList)
							{
								mImsInfo = new FriendDripImsInfo();
								mImsInfo.setId(Integer.parseInt(imgitemMap.get("id").toString()));
								mImsInfo.setUrlimg(imgitemMap.get("path").toString());
								userInfo.getUi().add(mImsInfo);
							}
						}
						
						 tMap= (Map<String, Object>) item.get("comments");
						if (tMap.get("hasValue").toString().toLowerCase().equals("true")) 
						{
							List<Map<String,Object>> commlist = new ArrayList<Map<String,Object>>();
							commlist.clear();
							commlist =  (List<Map<String, Object>>) tMap.get("commons");
							ArrayList<Map<String,Object>> arrayList=null;
							
							for (Map<String, Object> comMap : commlist)
							{
								commInfo = new FriendDripCommInfo();
								commInfo.setId(Integer.parseInt(comMap.get("id").toString()));
								commInfo.setFrom(comMap.get("from").toString());
								commInfo.setFromId(Integer.parseInt(comMap.get("fromId").toString()));
								commInfo.setTo(comMap.get("to").toString());
								commInfo.setContent(comMap.get("content").toString());
							    arrayList= (ArrayList<Map<String, Object>>) comMap.get("items");
							    commInfo.setItems(arrayList);
							    userInfo.getCommlist().add(commInfo);
							}
						}
						 mList.add(userInfo);
					}
				   
				}
				
				// Every page calls changeData here.
				mWeChatAdapter.changeData(mList);
				
		
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs whether or not parsing succeeded, so the list view's loading state is always
		// cleared.
		friendDripListView.loadComplete();
	}
    
	private String getMyKey()
	{
		// Without a login the key is only the base string, so all logged-out use shares one cache
		// entry.
		return  NewFoxAppManager.getInstance().isLogin()?(FRIEND_DRIP_LIST_CACHE+ NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id")):FRIEND_DRIP_LIST_CACHE;
	}
	private FoxTextCache getMyCache()
	{
		FoxTextCache cache=new FoxTextCacheHelper(this ,DripFriendListActivity.class).getCache(this.getMyKey());
		return cache;
	}
	private void saveMyCache(String dataString)
	{
	    new FoxTextCacheHelper(this,DripFriendListActivity.class).saveCache(getMyKey(), dataString);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			NewFoxAppManager.getInstance().addActivity(this);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.friend_drip_new_msg);
			initialize();
	}
	
	public void  initialize() 
	{
		  returnButton =(ImageButton)findViewById(R.id.imgbt_friend_drip_new_msg_return);
		  photoButton = (ImageButton)findViewById(R.id.imgbt_friend_drip_new_msg_photo);

		  returnButton.setOnClickListener(this);
		  photoButton.setOnClickListener(this);

		  friendDripListView=(LoadListView)findViewById(R.id.lv_friend_drip_new_msg);
		 
		 friendDripListView.setInterface(this);
		 friendDripListView.addHeaderView(getheadView());
		 
	    // getBaseUser is read with no login check, so this screen expects a logged-in user.
	    mid = Integer.parseInt(NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id").toString());
	    // The adapter must be in place before the cached page is bound, because bindDripData calls
	    // changeData on it.
	    bindData();
		
		// Cached data is shown at once with no dialog; the progress dialog appears only when there
		// is nothing cached, and the handler closes it.
		if (getMyCache() != null)
		{
			String jsonString = getMyCache().getValue();
			bindDripData(jsonString,pageIndex);
		}
		else
		{
			showLoadProgressDialog(this);
		}
		// The server is always asked for the current page, even after the cache has been shown;
		// the handler then skips binding if the result is unchanged.
		getmfdData();
		
	}
	private void bindData() {
		mWeChatAdapter=new FriendDripWeChatAdapter(this,handler);
		mWeChatAdapter.setData(mList);
		friendDripListView.setAdapter(mWeChatAdapter);
	  }
    @Override
    public void onLoad()
   {
       // With one page there is nothing more to load. Otherwise, for pageCount 3, the first call
       // moves pageIndex from 1 to 2 and fetches; the second moves it to 3, fetches, and then
       // marks loading complete.
       if(pageCount==1){
    	   friendDripListView.allLoadComplete();
    	   return;
           }
       else{

       if(pageIndex<pageCount){
    	   
    	   pageIndex++;
    	   getmfdData();
    	   
           }
       if(pageIndex==pageCount){
    	   friendDripListView.allLoadComplete();
    	   return;
           }
       }
   }
    
    private void getmfdData() 
	{
		   String urlString = this.getString(R.string.url_webroot) + this.getString(R.string.action_getMyFriendDaily);
		   Map<String, Object> map = new HashMap<String, Object>();
		   map.put("id", mid);
		   map.put("pageIndex", pageIndex);
		   map.put("pageSize", pageSize);
		   new HttpUtils().httpPostContent(this, urlString, map, handler, HANDLE_WAIT_FOR_MY_FRIEND_DRIP, true);
	 }
    
    /**
     * Posts the reply built by the popup's send button; the result comes back as
     * HANDLE_WAIT_FOR_FRIEND_DRIP_REPLY.
     */
    private void setCommData(Map<String, Object> map) 
	{
		   String urlString = this.getString(R.string.url_webroot) + this.getString(R.string.action_replyDaily);
		   showLoadProgressDialog(this);
		   new HttpUtils().httpPostContent(this, urlString, map, handler, HANDLE_WAIT_FOR_FRIEND_DRIP_REPLY, true);
	 }
    
    /**
     * Fetches the full current comment list of post id; the handler puts it into the matching
     * entry of mList.
     */
    protected void getcommdata(int id) 
	{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", id);
		String urlString = this.getString(R.string.url_webroot) + this.getString(R.string.action_getDailyReply);
		showLoadProgressDialog(this);
		new HttpUtils().httpPostContent(this, urlString, map, handler, HANDLE_WAIT_FOR_DRIP_DAILY_REPLY, true);
	}
    
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
			case R.id.ll_friend_drip_new_msg:
				  Intent lintent = new Intent(this, DribCommentActivity.class);
				  startActivity(lintent);
			break;
			
			// Opens MainActivity as a new screen rather than finishing this one.
			case R.id.imgbt_friend_drip_new_msg_return://返回
				  Intent intent = new Intent(this, MainActivity.class);
				  startActivity(intent);
			break;
			
			case R.id.imgbt_friend_drip_new_msg_photo:
				  Intent intent2 = new Intent(this, DribsSendDribActivity.class);
				  startActivity(intent2);
			break;
		    default:
			break;
		}
	}
	
	/**
	 * 
	 * 获取列表视图的头view
	 */
	private View getheadView()
	{
		 // The header row holds ll_friend_drip_new_msg, whose click is handled in onClick and
		 // opens DribCommentActivity.
		 View view = LayoutInflater.from(this).inflate(R.layout.friend_drip_list_view_head,null);
		 llButton  =(LinearLayout)view.findViewById(R.id.ll_friend_drip_new_msg);
		 llButton.setOnClickListener(this);
		 return view;
	}
	
	/**
	 * 
	 * 初始化发表对话框
	 */
	public void initmPopupWindowView(final Map<String, Object> rsmap)
	{
		 // A new popup is built each time a reply is started, and its send button keeps rsmap, so
		 // each reply goes to the post it was opened for.
		 View customView = getLayoutInflater().inflate(R.layout.friend_drip_comm_popupwindow,null,false);
	        // 创建一个PopuWidow对象 
	      
		 commPopupWindow = new PopupWindow(customView,LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		 

	        // 使其聚集 
	        commPopupWindow.setFocusable(true);
	        // 设置允许在外点击消失 
	       //咱也不知道是干啥的，好像和Back键有关系。
	       commPopupWindow.setBackgroundDrawable(new BitmapDrawable());
	       // 设置允许在外点击消失
	       commPopupWindow.setOutsideTouchable(true);  
	       etinput = (EditText) customView.findViewById(R.id.et_dribs_other_pop_input);
	       // Cleared so that text from an earlier popup cannot be sent; it is set again only by
	       // the text watcher.
	       inputString = null;
	       InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	       // Toggles the soft keyboard so it shows together with the popup and its focused input
	       // field.
	       imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	       etinput.requestFocus();
	       if (rsmap.containsKey("hint")){
	    	   // The hint names the person being answered.
	    	   etinput.setHint("回复" + rsmap.get("hint").toString() + "："); 
	       }
	       sendbt = (Button) customView.findViewById(R.id.bt_dribs_other_pop_send);
		   etinput.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before,int count) {
				    	// An empty field shows the hover image on the send button and any text
				    	// shows the normal one.
				    	inputString = etinput.getText().toString();
				    	if(inputString.equals(""))
				    	{
				    		sendbt.setBackgroundResource(R.drawable.message_chat_send_button_background_img_hover);    		
				    	}	
					    else if(!inputString.equals("")) 
					    {		    		
				    		sendbt.setBackgroundResource(R.drawable.message_chat_send_button_background_img_normal);  		
				    	}
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				@Override
				public void afterTextChanged(Editable s) {
					
				}
			});
	        
    	   sendbt.setOnClickListener(new View.OnClickListener() 
    	    {
				@Override
				public void onClick(View v) 
				{
					// Empty input is refused with a toast; otherwise the popup's lid, to and
					// optional replyId go into the request with mid as the sender.
					if (inputString != null && !inputString.equals(""))
					{
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("lid", rsmap.get("lid"));
						map.put("to", rsmap.get("to"));
						map.put("from", mid);
						map.put("content", inputString);
						if (rsmap.containsKey("replyId")) {
							map.put("replyId", rsmap.get("replyId"));
						}
						setCommData(map);
						commPopupWindow.dismiss();
						// Set to null so that onTouchEvent does not try to dismiss it again.
						commPopupWindow=null;
					}
					else
					{
						Toast toast = Toast.makeText(DripFriendListActivity.this, "请输入内容", Toast.LENGTH_SHORT);
						toast.show();
					}
				}
			});
	     
	   
	}

	/**
	 * 触摸屏幕时关闭弹窗并收起键盘
	 */ 
	public boolean onTouchEvent(MotionEvent event) 
	{
		// Any touch that reaches the activity closes an open reply popup and hides the soft
		// keyboard, then passes the event on as normal.
		if(commPopupWindow !=null&&commPopupWindow.isShowing())
		{
		  commPopupWindow.dismiss();
		  commPopupWindow=null;
		}
		
		InputMethodManager im  = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (getCurrentFocus() != null)
			im.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		return super.onTouchEvent(event);
		
	}
}
