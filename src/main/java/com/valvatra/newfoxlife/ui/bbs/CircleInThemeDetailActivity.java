/*
 * Shows one circle topic: a header with the starter's post, and below it a paged list of replies
 * filtered as all, starter-only or image-only, where a logged-in circle member can post a reply
 * with an optional picture. onCreate reads the extras and, for search entries, builds the
 * joined-group names from the cache, then asks for the topic detail. The shared handler fills the
 * header from that answer and only then requests the first reply page, while onLoad requests later
 * pages from the same paging counters. The reply target (toId, replyOpenAccount, replyTid,
 * isReplyLz) is chosen by the header or row reply buttons, sent with the input text, and reset to
 * the starter after each successful send. Images load on a lazily created shared thread pool that
 * onDestroy shuts down.
 */
package com.valvatra.newfoxlife.ui.bbs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.brasavel.CommonUtils.CacheHelper;
import com.brasavel.CommonUtils.FSHConstant;
import com.brasavel.CommonUtils.ImageHelper;
import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.asmack.MsgType;
import com.brasavel.asmack.NetLinkFailedException;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.AllImageShowActivity;
import com.valvatra.newfoxlife.LifeMainFragment;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.commons.FshImageNameHelper;
import com.valvatra.newfoxlife.commons.TopicShareHelper;
import com.valvatra.newfoxlife.msgdb.FaildMsg;
import com.valvatra.newfoxlife.msgdb.FoxTextCache;
import com.valvatra.newfoxlife.msgdb.FoxTextCacheHelper;
import com.valvatra.newfoxlife.msgdb.MsgHelper;
import com.valvatra.newfoxlife.ui.logRecord.OthersDataActivity;
import com.valvatra.newfoxlife.userControls.LoadListView;
import com.valvatra.newfoxlife.userControls.LoadListView.ILoadListener;
import com.valvatra.newfoxlife.viewpager.helper.SendMapByIntent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every button it wires up, and as the LoadListView paging listener
 * through onLoad.
 */
public class CircleInThemeDetailActivity extends Activity implements OnClickListener,ILoadListener{
	private ImageButton mReturn;
	private View mHeadView;
	private LoadListView mTopicListView;
	private TextView allButton,lzButton,imgButton;
	private MyListAdapter listAdapter;
	/**
	 * Static, so the value is shared by every instance. onCreate uses the current value as the
	 * default for the "isAdmin" extra, so an intent without that extra keeps whatever an earlier
	 * instance set. The adapter reads it to show or hide the shield action.
	 */
	public static boolean isAdmin=false;
	/**
	 * Keys are the names of groups the user has joined, and the values are always null. It is
	 * built only for search entries when the cached group list exists.
	 */
	private Map<String, Object> groupsMap;
	
	public EditText mInput;
	public ImageButton mExp,mPhoto;
	public Button mSendButton;
	
	private ImageView lzIcon,lzSex;
	private TextView lzTitle,lzName,lzTime,lzContent,qzName,lzCircle,lzCount;
	private LinearLayout lzIdent_layout,lzImages,lzReply;
	private LinearLayout lzCollectionLayout;
	/**
	 * Name of the picture prepared in onActivityResult. It is sent as "imgName" with the next
	 * reply and cleared at that moment.
	 */
	private String uploadImageName;
	/**
	 * Local file of the picked picture. When it is still set at the time the reply succeeds, the
	 * handler uploads this file before finishing the reply, and then clears it.
	 */
	private String imgPath;
	/**
	 * Reply text kept from the first answer, so the notification sent after the picture upload can
	 * reuse it.
	 */
	private String imgReplyContent;
	/**
	 * Set after any successful reply. The return button and the back key then finish with result
	 * code 153 instead of no result.
	 */
	private boolean hasReply = false;
	/**
	 * The same list instance is handed to the adapter, so clearing or appending here changes what
	 * the list shows once setDataChange is called.
	 */
	private List<Map<String, Object>> desList = new ArrayList<Map<String, Object>>();
	private ImageButton topicShare;
	/**
	 * The "data" object of the topic-detail answer. It stays null until that answer is parsed, so
	 * the share and header-reply clicks check it first.
	 */
	private Map<String, Object> hardMap = null;
	/**
	 * Topic id parsed from the "fID" extra. It is sent as "id" or "tid" in every request.
	 */
	private int fid;
	/**
	 * The what-codes passed with each request or login dialog. handleMessage branches on them.
	 */
	private final int HANDLER_REQUEST_THEME_DETAIL = 34;
	private final int HANDLER_REQUEST_LIST_DATA = 35;
	private final int HANDLER_PINGBI_THEME = 36;
	private final int HANDLER_CIRCLEINTHEMEDETAIL_ACTIVITY_LOGIN=9;
	private final int HANDLER_REQUEST_COLLECTION_TOPIC=85;
	private final int HANDLER_COMMENT_SUC=17;
	private final int HANDLER_LOGINED_COMMIT = 51;
	private final int HANDLER_UPLOAD_PINGLUN_IMG = 68;
	/**
	 * Five-thread pool created on the first asynchronous image bind, either in the header tags or
	 * in list rows.
	 */
	private ExecutorService pool = null;
	/**
	 * Send is refused unless this is true. It is set from "IsInGroup" or from a match in
	 * groupsMap.
	 */
	private boolean isJoinCircle = false;
	private boolean isSearch = false;
	/**
	 * Paging state: pageIndex starts at 1, allCount holds the server's "recordCount", and
	 * alreadyLoadCount counts the rows received. onLoad compares the last two.
	 */
	private int pageSize=10;
	private int pageIndex=1;
	private int allCount=0;
	private String replyOpenAccount;
	/**
	 * Id of the reply row being answered. It is sent as "replyTid" only when isReplyLz is false.
	 */
	private String replyTid;
	/**
	 * User id the reply is addressed to. It defaults to the starter's "lzId".
	 */
	private String toId;
	private int alreadyLoadCount=0;
	/**
	 * True while the reply targets the starter. It is also embedded in the chat notification body.
	 */
	private boolean isReplyLz = true;
	/**
	 * Active filter, one of CLASS_ALL, CLASS_LZ or CLASS_IMG. setInitData turns it into request
	 * parameters.
	 */
	private int CurrClass = 0x00;
	private int CLASS_ALL = 0x00;
	private int CLASS_LZ = 0x01;
	private int CLASS_IMG = 0x02;
	/**
	 * Cache key prefix. The current user's BUA_Id is appended to form the full key.
	 */
	private final String CACHE_JOIN_GROUP_WITH_LOGIN = "join goups with login new";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Integer.parseInt throws NumberFormatException when the "fID" extra is missing or not
		// numeric.
		fid = Integer.parseInt(getIntent().getStringExtra("fID"));
		isAdmin = getIntent().getBooleanExtra("isAdmin", isAdmin);
		isSearch = getIntent().getBooleanExtra("isSearch", false);
		// For search entries the joined state cannot come only from the detail answer. The cached
		// group list is read here, and setTopicHardViewValue matches its names against the topic's
		// "groupName".
		if(isSearch){
			String key = CACHE_JOIN_GROUP_WITH_LOGIN + NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id");
			FoxTextCache cache = new FoxTextCacheHelper(this, LifeMainFragment.class).getCache(key);
			if(cache != null){
				try {
					String jsonString = cache.getValue();				
					JSONObject jo = new JSONObject(jsonString);
					Map<String, Object> map = new HashMap<String, Object>();
					map = JsonHelper.jsonObjectToMap(jo, map);
					// "hasValue" is compared as lower-cased text, so both a Boolean true and the
					// string "True" pass.
					if(map.get("hasValue").toString().toLowerCase().equals("true")){
						Map<String, Object> dataList = (Map<String, Object>) map.get("data");
						ArrayList<Map<String,Object>> list = (ArrayList<Map<String, Object>>) dataList.get("groups");
						groupsMap = new HashMap<String, Object>();
						for (Map<String, Object> map2 : list) {
							// Only the group names are kept, because the later check only uses
							// containsKey.
							groupsMap.put(map2.get("name").toString(), null);
						}
					}
		        } catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// The window feature is requested before setContentView, which the platform requires.
		super.onCreate(savedInstanceState);
		NewFoxAppManager.getInstance().addActivity(this);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.life_circle_in_theme_detail_activity);
		// initTopicView must run before addHeaderView, because it creates mHeadView.
		initHardView();
		initButtomView();
		initTopicView();
		mTopicListView = (LoadListView) findViewById(R.id.circle_in_theme_content);
		mTopicListView.setInterface(this);
		// The header is added before setAdapter, because older platform versions reject
		// addHeaderView after an adapter is set.
		mTopicListView.addHeaderView(mHeadView);
		listAdapter = new MyListAdapter(this, desList);
		mTopicListView.setAdapter(listAdapter);
		// Only the detail is requested here. The first reply page is requested from the handler
		// once the header is filled.
		getThemeDetailData();
	}

	@Override
	protected void onDestroy() {
		// shutdownNow also interrupts image loads that are still queued or running once the screen
		// is gone.
		if(pool != null && !pool.isShutdown()){
			pool.shutdownNow();
		}
		super.onDestroy();
	}

	private void initHardView(){
		mReturn = (ImageButton) findViewById(R.id.circle_in_theme_return_button);
		mReturn.setOnClickListener(this);
		allButton = (TextView) findViewById(R.id.circle_in_theme_all);
		allButton.setOnClickListener(this);
		lzButton = (TextView) findViewById(R.id.circle_in_theme_lz);
		lzButton.setOnClickListener(this);
		imgButton = (TextView) findViewById(R.id.circle_in_theme_image);
		imgButton.setOnClickListener(this);
		// The All tab starts highlighted to match the initial CurrClass of CLASS_ALL.
		setTopBackGround(allButton);
		topicShare = (ImageButton) findViewById(R.id.circledetail_topic_share);
		topicShare.setOnClickListener(this);
	}
	
	private void initButtomView(){
		mInput = (EditText) findViewById(R.id.theme_detail_all_fragment_input_edittext);
		mExp = (ImageButton) findViewById(R.id.theme_detail_all_fragment_express_imageButton);
		mExp.setOnClickListener(this);
		mPhoto = (ImageButton) findViewById(R.id.theme_detail_all_fragment_photo_imageButton);
		mPhoto.setOnClickListener(this);
		mSendButton = (Button) findViewById(R.id.theme_detail_all_fragment_input_send_iamgebn);
		mSendButton.setOnClickListener(this);
		mInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The send button's background reflects whether the input is empty, and it is
				// re-evaluated on every text change.
				String inputString = mInput.getText().toString();
				if (inputString.equals("")) {
					mSendButton.setBackgroundResource(R.drawable.message_chat_send_button_background_img_hover);
				}else if (!inputString.equals("")) {
					mSendButton.setBackgroundResource(R.drawable.message_chat_send_button_background_img_normal);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	
	private void initTopicView(){
		// Inflated without a parent, because the list adopts it as a header view.
		mHeadView = LayoutInflater.from(this).inflate(R.layout.life_tmp_theme_detail_all_fragment_listview_header, null);
		lzIcon = (ImageView) mHeadView.findViewById(R.id.theme_detail_all_fragment_listView_header_icon);
		lzTitle = (TextView) mHeadView.findViewById(R.id.theme_detail_all_fragment_listView_header_title);
		lzIdent_layout = (LinearLayout) mHeadView.findViewById(R.id.theme_detail_all_fragment_listView_header_identification_layout);
		lzName = (TextView) mHeadView.findViewById(R.id.theme_detail_all_fragment_listView_header_name);
		qzName = (TextView) mHeadView.findViewById(R.id.theme_detail_all_fragment_listView_header_qz);
		// 4 is View.INVISIBLE, so the owner badge keeps its space until the detail answer says
		// "isQuanZhu".
		qzName.setVisibility(4);
		lzSex = (ImageView) mHeadView.findViewById(R.id.theme_detail_all_fragment_listView_header_sex);
		lzTime = (TextView) mHeadView.findViewById(R.id.theme_detail_all_fragment_listView_header_time);
		lzContent = (TextView) mHeadView.findViewById(R.id.theme_detail_all_fragment_listView_header_content);
		lzImages = (LinearLayout) mHeadView.findViewById(R.id.theme_detail_all_fragment_listView_header_images);
		lzCircle = (TextView) mHeadView.findViewById(R.id.theme_detail_all_fragment_listView_header_label);
		lzCount = (TextView) mHeadView.findViewById(R.id.theme_detail_all_fragment_listView_header_show_message_count);
		lzReply = (LinearLayout) mHeadView.findViewById(R.id.theme_detail_all_fragment_header_reply_button);
		lzReply.setTag(true);
		lzReply.setOnClickListener(this);
		lzCollectionLayout = (LinearLayout) mHeadView.findViewById(R.id.theme_detail_all_fragment_listView_header_collection_layout);
		// The tag records whether a collect request was already made. onClick sets it to true
		// before the request, and the handler resets it to false on failure.
		lzCollectionLayout.setTag(false);
		lzCollectionLayout.setOnClickListener(this);
	}
	
	/**
	 * Expects the answer's "data" object to carry every key read here. Only JSONException is
	 * caught, so a missing key that reaches toString stops the method early. Parsing the header
	 * also sets the default reply target (replyOpenAccount and toId) to the starter.
	 */
	private void setTopicHardViewValue(String jString){
		try {
			JSONObject jo = new JSONObject(jString);
			Map<String, Object> map = new HashMap<String, Object>();
			map = JsonHelper.jsonObjectToMap(jo, map);
			hardMap = (Map<String, Object>) map.get("data");
			// Compared as lower-cased text, so "True" and "true" both mark the user as a circle
			// member.
			if(hardMap.get("IsInGroup").toString().toLowerCase().equals("true")){
				isJoinCircle = true;
			}
			replyOpenAccount = hardMap.get("openAccount").toString();
			List<Map<String, Object>> tagsList = (List<Map<String, Object>>) hardMap.get("recommandType");
			if(tagsList != null){
				for (Map<String, Object> tagsMap : tagsList) {
					// The tag image is detached from its inflated template parent, because a View
					// may have only one parent and addView would throw otherwise.
					View mView = LayoutInflater.from(this).inflate(R.layout.tem_tag, null);
					ImageView image = (ImageView) mView.findViewById(R.id.image_tmp_tag);
					((ViewGroup)image.getParent()).removeView(image);
					lzIdent_layout.addView(image, lzIdent_layout.getChildCount());
					if(pool == null){
						pool = Executors.newFixedThreadPool(5);
					}
					// Tag icons use the shared pool, which is created on first use here or in the
					// adapter.
					new HttpUtils().repeatBindImageAsynLoadCache(pool,tagsMap.get("imgPath").toString(), image, true,5);
				}
			}
			String lzTitleString = hardMap.get("title").toString().trim();
			lzTitle.setText(lzTitleString);
			// A rounded default head is shown until the network logo is bound over it.
			Bitmap bitmap = ImageHelper.toRoundCorner(BitmapFactory.decodeResource(getResources(), R.drawable.dribs_main_show_default_head), 120);
			lzIcon.setImageBitmap(bitmap);
			// The starter's id is kept in the tag, so the header-icon click can open that profile.
			lzIcon.setTag(hardMap.get("lzId").toString());
			new HttpUtils().repeatBindImage(hardMap.get("userLogo").toString(), lzIcon, true,190);
			lzIcon.setOnClickListener(this);
			// A true "lzSex" selects the boy icon, and anything else selects the girl icon.
			if (Boolean.parseBoolean(hardMap.get("lzSex").toString().toLowerCase())) {
				lzSex.setImageResource(R.drawable.dribs_main_nearby_people_sex_boy);
			} else {
				lzSex.setImageResource(R.drawable.dribs_main_nearby_people_sex_girl);
			}
			lzName.setText(hardMap.get("nickName").toString());
			if(Boolean.parseBoolean(hardMap.get("isQuanZhu").toString())){
				qzName.setVisibility(View.VISIBLE);
			}
			lzTime.setText(hardMap.get("date").toString());
			lzContent.setText(hardMap.get("content").toString());
			// Declared final so each image's click listener can pass the whole list to the
			// gallery.
			final List<Map<String, Object>> imageList = (List<Map<String, Object>>) hardMap.get("imgs");
			if(imageList != null){
				for(int i=0; i<imageList.size();i++){
					ImageView imageView = new ImageView(this);
					LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
					layoutParams.setMargins(10,0,10,0);
					imageView.setAdjustViewBounds(true);           
					imageView.setLayoutParams(layoutParams);
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					imageView.setPadding(0, 0, 0, 10);
					Map<String, Object> itmap = new HashMap<String, Object>();
					// Each image carries its position. Tapping the third image, for example, opens
					// the gallery at index 2 with all images.
					itmap.put("index", i);
					imageView.setTag(itmap);
					new HttpUtils().repeatBindImage(imageList.get(i).get("path").toString(), imageView, true);
						imageView.setOnClickListener(new OnClickListener() {							
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(CircleInThemeDetailActivity.this, AllImageShowActivity.class);
								Map<String, Object> map = new HashMap<String, Object>();
								int index = Integer.parseInt(((Map<String, Object>)v.getTag()).get("index").toString());
								Map<String, Object> tMap = new HashMap<String, Object>();
								tMap.put("tmap",imageList);
								SendMapByIntent sMap = new SendMapByIntent();
								intent.putExtra("index", index);
								sMap.map = (HashMap<String, Object>) tMap;
								intent.putExtra("map", sMap.map);
								startActivity(intent);
							}
						});
					lzImages.addView(imageView);
				}
			}
			lzCircle.setText(hardMap.get("groupName").toString());
			// Search entries also count as joined when the topic's group name is among the cached
			// joined groups, even if "IsInGroup" was false.
			if(isSearch){
				if(groupsMap != null){
					if(groupsMap.containsKey(hardMap.get("groupName").toString())){
						isJoinCircle = true;
					}
				}
				
			}
			
			String replyCount = hardMap.get("replyCount").toString();
			// A JSON null arrives here as the text "null" and is shown as 0.
			if(replyCount.equals("null")){
				lzCount.setText("0");
			}else{
				lzCount.setText(replyCount);
			}
			toId = hardMap.get("lzId").toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void setInitData(int classify){
		// The three filters share "id", "pageIndex" and "pageSize". For example, page 2 of the
		// starter-only filter sends lookhost=1, id=fid, pageIndex=2, pageSize=10. Any other
		// classify value sends no parameters at all.
		String urlString = getString(R.string.url_webroot)+getString(R.string.action_getTopicReply);
		Map<String, Object> parms = new HashMap<String, Object>();
		HttpUtils httpUtils = new HttpUtils();
		if(classify == CLASS_ALL){
			parms.put("id", fid);
			parms.put("pageIndex", pageIndex);
			parms.put("pageSize", pageSize);
		}else if(classify == CLASS_LZ){
			parms.put("lookhost",1);
			parms.put("id", fid);
			parms.put("pageIndex", pageIndex);
			parms.put("pageSize", pageSize);
		}else if(classify == CLASS_IMG){
			parms.put("lookimg",1);
			parms.put("id", fid);
			parms.put("pageIndex", pageIndex);
			parms.put("pageSize", pageSize);
		}
		httpUtils.httpPostContent(this, urlString, parms, handler, HANDLER_REQUEST_LIST_DATA,true);
	}
	
	public void setOnClick(String name){
		if(NewFoxAppManager.getInstance().isLogin()){
			InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mInput.getWindowToken(), 0);// 如果一开始有软键盘存在
			mInput.requestFocus();
			imm.showSoftInput(mInput, 0);// 显示软键盘
		}else{
			Message msg = Message.obtain();
			msg.what = HANDLER_LOGINED_COMMIT;
			NewFoxAppManager.getInstance().showLoginDialog(this, handler, msg);
		}
		mInput.setHint("@"+name);
	}
	
	private void getThemeDetailData(){
		String urlString = getString(R.string.url_webroot)+getString(R.string.action_getTopicDetail);
		HttpUtils httpUtils = new HttpUtils();
		Map<String, Object> parms = new HashMap<String, Object>();
		parms.put("id", fid);
		if(NewFoxAppManager.getInstance().isLogin()){
			// The user id is sent only when logged in. Anonymous viewers get the detail without
			// it.
			String uid =  NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id").toString();
			parms.put("uid", uid);
		}
		httpUtils.httpPostContent(this, urlString, parms, handler, HANDLER_REQUEST_THEME_DETAIL,true);
	}
	
	/**
	 * Requests storing the topic for the current user. Callers check login first, because this
	 * reads the base user's BUA_Id.
	 */
	private void getCollectionData(){
		String urlString = getString(R.string.url_webroot)+getString(R.string.action_storeTopic);
		Map<String, Object> parms = new HashMap<String, Object>();
		parms.put("uid", NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id").toString());
		parms.put("tid", fid);
		new HttpUtils().httpPostContent(this, urlString, parms, handler, HANDLER_REQUEST_COLLECTION_TOPIC,true);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.circle_in_theme_return_button:
			// Result code 153 is set only after a reply, and the back key repeats the same choice.
			if(hasReply){
				Intent intent = new Intent();
				setResult(153, intent);
				finish();
			}else{
				finish();
			}
			break;
		case R.id.circledetail_topic_share:
			int uid = 0;
			if(NewFoxAppManager.getInstance().isLogin()){
				uid = fid;
			}
			// Share waits for the detail, because it needs the title from hardMap.
			if(hardMap == null){
				break;
			}
			String url = getString(R.string.topic_share_url);
			TopicShareHelper.TopicShareHelper(this,uid, url, hardMap.get("title").toString());
			break;
		case R.id.circle_in_theme_all:
			// A tab switch restarts paging and empties the list before requesting page 1. Without
			// this, onLoad would compare the new filter's total against counts from the old one.
			pageIndex=1;
			allCount=0;
			alreadyLoadCount=0;
			desList.clear();
			listAdapter.setDataChange(desList);
			CurrClass = CLASS_ALL;
			setTopBackGround(allButton);
			setInitData(CurrClass);
			break;
		case R.id.circle_in_theme_lz:
			pageIndex=1;
			allCount=0;
			alreadyLoadCount=0;
			desList.clear();
			listAdapter.setDataChange(desList);
			CurrClass = CLASS_LZ;
			setTopBackGround(lzButton);
			setInitData(CurrClass);
			break;
		case R.id.circle_in_theme_image:
			pageIndex=1;
			allCount=0;
			alreadyLoadCount=0;
			desList.clear();
			listAdapter.setDataChange(desList);
			CurrClass = CLASS_IMG;
			setTopBackGround(imgButton);
			setInitData(CurrClass);
			break;
		case R.id.theme_detail_all_fragment_listView_header_icon:
			if(!NewFoxAppManager.getInstance().isLogin()){
				Message msg = new Message();
	            msg.what = HANDLER_CIRCLEINTHEMEDETAIL_ACTIVITY_LOGIN;
	            NewFoxAppManager.getInstance().showLoginDialog(this, handler, msg);
			}else{
				Intent intent = new Intent();
				intent.setClass(CircleInThemeDetailActivity.this, OthersDataActivity.class);
				// The tag holds the starter's "lzId", set in setTopicHardViewValue.
				intent.putExtra("id", v.getTag().toString());
				startActivity(intent);	
			}	
			break;
		case R.id.theme_detail_all_fragment_header_reply_button:
			if(hardMap == null){
				break;
			}
			// The header reply button always points the target back at the starter and drops any
			// row target.
			setOnClick(hardMap.get("nickName").toString());
			toId = hardMap.get("lzId").toString();
			isReplyLz=true;
			replyOpenAccount = hardMap.get("openAccount").toString();
			break;
		case R.id.theme_detail_all_fragment_listView_header_collection_layout:
			if(!NewFoxAppManager.getInstance().isLogin()){
				Message msg = new Message();
	            msg.what = HANDLER_CIRCLEINTHEMEDETAIL_ACTIVITY_LOGIN;
	            NewFoxAppManager.getInstance().showLoginDialog(this, handler, msg);
			}else{
				// A true tag means a collect request was already sent, so only a notice is shown.
				boolean isCollectTopic = (Boolean) v.getTag();
				if(isCollectTopic){
					Toast.makeText(this, "已收藏", Toast.LENGTH_SHORT).show();
				}else{
					// The tag is set before the request, so repeated taps send at most one
					// request. The handler restores false if the request fails.
					v.setTag(true);
					getCollectionData();
				}
			}
			break;
		case R.id.theme_detail_all_fragment_photo_imageButton:
			// Request code 1 is the camera, which writes to tempCircle.jpg under CAMERA_PATH.
			// Request code 2 is the gallery picker. onActivityResult uses the same codes.
			final String[] mItems = new String[] { "相机", "相册" };
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("选择图片来源");
			builder.setItems(mItems, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						Intent camera_intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						camera_intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
								.fromFile(new File(
										FSHConstant.CAMERA_PATH,
										"tempCircle.jpg")));
						startActivityForResult(camera_intent, 1);
					} else if (which == 1) {
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						startActivityForResult(intent, 2);
					}
				}
			});
			AlertDialog mDetailAlertDialog = builder.create();
			mDetailAlertDialog.show();
			break;
		case R.id.theme_detail_all_fragment_input_send_iamgebn:
			final String inputString = mInput.getText().toString();
			// Sending requires login, circle membership and non-empty text. A picture alone is
			// refused by the empty-text check.
			if(NewFoxAppManager.getInstance().isLogin()){
				if(isJoinCircle){
					if(inputString.equals("")){
						Toast.makeText(this, "请输入回复内容", Toast.LENGTH_SHORT).show();
					}else{
						// The button stays disabled until an answer reaches the handler. The
						// success branch or the final catch-all branch enables it again.
						mSendButton.setEnabled(false);
						Map<String, Object> parms = new HashMap<String, Object>();
						parms.put("tid", fid);
						parms.put("fromId", NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id"));
						parms.put("toId", toId);
						if (!isReplyLz) {
							parms.put("replyTid", replyTid);
						}
						parms.put("content", inputString);
						// The image name travels with the text and is cleared here. The file
						// itself is uploaded only after the server returns the new reply's id.
						if(uploadImageName != null){
							parms.put("imgName",uploadImageName);
							uploadImageName = null;				
						}						
						sendMapToServer(inputString, parms);
					}					
				}else{
					Toast.makeText(this, "亲，要先加入圈子哦...", Toast.LENGTH_SHORT).show();
				}
			}else{
				Message msg = new Message();
	            // 119 matches no named handler branch. After login it reaches the final branch,
	            // which only re-enables a disabled send button.
	            msg.what = 119;
	            NewFoxAppManager.getInstance().showLoginDialog(this, handler, msg);
			}
			break;
		default:
			break;
		}
	}	
	
	
	/**
	 * Highlights the tapped tab and resets the other two. An id that is not one of the three tabs
	 * changes nothing.
	 */
	public void setTopBackGround(TextView view){
		switch (view.getId()) {
		case R.id.circle_in_theme_all:
			view.setBackgroundResource(R.color.circle_title_text_press);
			lzButton.setBackgroundResource(R.color.circle_title_text_background);
			imgButton.setBackgroundResource(R.color.circle_title_text_background);
			break;
		case R.id.circle_in_theme_lz:
			view.setBackgroundResource(R.color.circle_title_text_press);
			allButton.setBackgroundResource(R.color.circle_title_text_background);
			imgButton.setBackgroundResource(R.color.circle_title_text_background);
			break;
		case R.id.circle_in_theme_image:
			view.setBackgroundResource(R.color.circle_title_text_press);
			allButton.setBackgroundResource(R.color.circle_title_text_background);
			lzButton.setBackgroundResource(R.color.circle_title_text_background);
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks leave the photo button and the pending image state untouched.
		if(resultCode == RESULT_OK){
			if (requestCode == 1) {
				// The camera result is processed in a Runnable queued on mPhoto, so it runs later
				// on the UI thread.
				mPhoto.post(new Runnable() {
					@Override
					public void run() {
						String pathString = FSHConstant.CAMERA_PATH + "tempCircle.jpg";
						File file = new File(pathString);
						// BUA_Id is parsed as an int and widened to long for the image name.
						long uid = Integer.parseInt(NewFoxAppManager.getInstance()
								.getBaseUser().get("BUA_Id").toString());
						String newImgName = FshImageNameHelper.createNewImgName(uid);
						// The same source is compressed twice, with 80 and with 70. The first
						// result is saved under the new name and cached with the "O" prefix, and
						// the second is cached with the "M" prefix.
						Bitmap bitmap = ImageHelper.compressImage(pathString,80);
						ImageHelper.saveBitmap(bitmap, FSHConstant.CAMERA_PATH,
								newImgName);
						Bitmap tmpBitmap = ImageHelper.compressImage(pathString,70);
						uploadImageName = newImgName;
						imgPath = FSHConstant.CAMERA_PATH + uploadImageName;
						CacheHelper.saveBitmap(bitmap, "O" + newImgName);
						CacheHelper.saveBitmap(tmpBitmap, "M" + newImgName);
						mPhoto.setImageBitmap(bitmap);					
						// The temporary camera file is removed once its copy exists under the new
						// name.
						file.delete();
					}
				});	
			} else if (requestCode == 2) {
				// The gallery path follows the same steps as the camera path, but reads from the
				// returned content Uri instead of a file.
				Uri uri = data.getData();
				long uid = Integer.parseInt(NewFoxAppManager.getInstance()
						.getBaseUser().get("BUA_Id").toString());
				String newImgName = FshImageNameHelper.createNewImgName(uid);
				Bitmap bitmap = ImageHelper.compressImage(this, uri, 80);
				ImageHelper.saveBitmap(bitmap, FSHConstant.CAMERA_PATH, newImgName);
				CacheHelper.saveBitmap(bitmap, "O" + newImgName);
				Bitmap tmpBitmap = ImageHelper.compressImage(this, uri, 70);
				CacheHelper.saveBitmap(tmpBitmap, "M" + newImgName);
				uploadImageName = newImgName;
				imgPath = FSHConstant.CAMERA_PATH + uploadImageName;
				mPhoto.setImageBitmap(bitmap);
			}
		}
	}
	
	/**
	 * Posts the reply parameters and resets the photo button right away. imgPath is left set, so
	 * the handler can still upload the picture.
	 */
	private void sendMapToServer(String string,Map<String, Object> parms){
		String urlString = getString(R.string.url_webroot)+getString(R.string.action_submitTopicReply);
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.httpPostContent(this, urlString, parms, handler, HANDLER_COMMENT_SUC,true);
		mPhoto.setImageResource(R.drawable.publish_theme_camera_img_normal);
	}
	
	@Override  
	public boolean onTouchEvent(MotionEvent event)  
	{  
	    InputMethodManager im = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);  
	    // Activity.onTouchEvent only sees touches that no view consumed, so tapping empty space
	    // hides the keyboard.
	    im.hideSoftInputFromWindow(this.getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
	    return super.onTouchEvent(event);  
	}  

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes the screen the same way the return button does, and then still
		// passes the event to super.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if(hasReply){
				Intent intent = new Intent();
				setResult(153, intent);
				finish();
			}else{
				finish();
			}
			break;

		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onLoad() {
		// Example: with a recordCount of 23 and 20 rows loaded, page 3 is requested. When the two
		// counts are equal, the list is told that loading is complete. When more rows are loaded
		// than the total, nothing happens.
		if(allCount == alreadyLoadCount){
			mTopicListView.allLoadComplete();
		}else if(allCount > alreadyLoadCount){
			pageIndex++;
			setInitData(CurrClass);
		}
	}

	/**
	 * True when the list already holds every server row. Only then is a new reply appended
	 * locally, and otherwise it is left for paging to fetch.
	 */
	private boolean isUpload(){
		return allCount == alreadyLoadCount ? true : false;
	}
	
	private void closeInputView(){
		// peekDecorView returns null before the window's decor exists, so the keyboard is hidden
		// only when there is a window token.
		View view = getWindow().peekDecorView();
    	if(view != null){
    		InputMethodManager inputmanger = (InputMethodManager)getSystemService(CircleInThemeDetailActivity.this.INPUT_METHOD_SERVICE);  
    		inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
    	}
	}
	
	/**
	 * Created on the main thread during field initialization, so every network answer and login
	 * callback is handled on the UI thread, dispatched by msg.what.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The input is captured before HANDLER_COMMENT_SUC clears it. This text becomes the
			// content of the chat notification. The image upload answer uses the text kept when
			// the reply was sent.
			final String replyContString = msg.what == HANDLER_UPLOAD_PINGLUN_IMG ? imgReplyContent : mInput.getText().toString();
			if (msg.what == HANDLER_COMMENT_SUC) {
				// The input is cleared and the button re-enabled whether or not the answer reports
				// success.
				mInput.setText("");
				mSendButton.setEnabled(true);
				byte[] joindata = ((HttpUtils) msg.obj).getData();
				String jString = new String(joindata);	
				try {
					JSONObject jo = new JSONObject(jString);
					Map<String, Object> tmp_map = new HashMap<String, Object>();
					tmp_map = JsonHelper.jsonObjectToMap(jo, tmp_map);
					if(tmp_map.get("hasValue").equals("true")){
						// No picture is pending, so the reply is complete with this answer.
						if(imgPath == null || imgPath.equals("")){
							//不带图片
							Toast.makeText(CircleInThemeDetailActivity.this, "发送成功...", Toast.LENGTH_SHORT).show();
							
							List<Map<String, Object>> tmpList = (List<Map<String, Object>>) tmp_map.get("data");
							if(isUpload()){
								// Example: with 5 loaded out of 5, both counts become 6 and the
								// returned row is appended.
								allCount++;
								alreadyLoadCount++;
								desList.addAll(tmpList);
								listAdapter.setDataChange(desList);
								mTopicListView.loadComplete();
							}
							hasReply = true;
							// The header count is incremented from its own text, not from the
							// server's count.
							int replyCount = Integer.parseInt(lzCount.getText().toString()) + 1;
							lzCount.setText(replyCount + "");
							// No notification is sent when the reply is addressed to the sender
							// themselves.
							if(!NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id").toString().equals(toId)){
								String time = String.valueOf(System.currentTimeMillis());
									try {
										// The body joins the topic id, the starter flag, the title
										// and the reply text with "___". For example:
										// 42___true___Title___hello.
										NewFoxAppManager.getInstance().getXmppUtils().sendMessage(replyOpenAccount, fid+ "___" + isReplyLz + "___"+ lzTitle.getText().toString() + "___" + replyContString, MsgType.CIRCLEMSG, time);
									} catch (NetLinkFailedException e) {
										// When the link fails, the same message is stored as a
										// failed message instead of being lost.
										FaildMsg faildMsg = new FaildMsg();
										faildMsg.setName(replyOpenAccount);
										faildMsg.setBody(fid+ "___" + isReplyLz + "___"+ lzTitle.getText().toString() + "___" + replyContString);
										faildMsg.setMsgTime(time);
										faildMsg.setMsgType(MsgType.CIRCLEMSG);	
										new MsgHelper(CircleInThemeDetailActivity.this).saveFaildMsg(faildMsg);
									}
					    	}
							// The target and its reply flags fall back to the starter after each
							// send.
							toId = hardMap.get("lzId").toString();		
							isReplyLz = true;
							replyOpenAccount = hardMap.get("openAccount").toString();
							closeInputView();
						}else{
							// The file is captured before imgPath is cleared, then uploaded to the
							// reply-image action with uid and the new reply id from the first
							// "data" row as query parameters.
							File file2 = new File(imgPath);
							// the picked image belongs to this reply only
							imgPath = null;
							imgReplyContent = replyContString;
							List<Map<String, Object>> list = (List<Map<String, Object>>) tmp_map.get("data");
							String id = list.get(0).get("id").toString();
							StringBuilder sb = new StringBuilder();
							sb.append(getString(R.string.url_webroot))
							.append(getString(R.string.action_submitTopicReplyImg))
							.append("?uid=").append(NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id"))
							.append("&tid=").append(id);
							String urlString=sb.toString();													
							HttpUtils httpUtils = new HttpUtils();
							httpUtils.uploadFile(CircleInThemeDetailActivity.this, file2, "file", urlString, handler, HANDLER_UPLOAD_PINGLUN_IMG, true);
						}
					}									
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else if(msg.what == HANDLER_UPLOAD_PINGLUN_IMG){
				byte[] joindata = ((HttpUtils) msg.obj).getData();
				String jString = new String(joindata);
				// The keyboard is hidden whatever the upload result is.
				closeInputView();
				try {
					JSONObject jo = new JSONObject(jString);
					Map<String, Object> tmp_map = new HashMap<String, Object>();
					tmp_map = JsonHelper.jsonObjectToMap(jo, tmp_map);
					if (tmp_map.get("hasValue").equals("true")) {
						// Same bookkeeping as the text-only path, but it runs only after the
						// picture upload succeeds.
						List<Map<String, Object>> tmpList = (List<Map<String, Object>>) tmp_map.get("data");
						if(isUpload()){
							allCount++;
							alreadyLoadCount++;
							desList.addAll(tmpList);
							listAdapter.setDataChange(desList);
							mTopicListView.loadComplete();				
						}			
			    		hasReply = true;
			    		if(!NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id").toString().equals(toId)){
			    			String time = String.valueOf(System.currentTimeMillis());
								try {
									NewFoxAppManager.getInstance().getXmppUtils().sendMessage(replyOpenAccount, fid+ "___" + isReplyLz + "___"+ lzTitle.getText().toString() + "___" + replyContString, MsgType.CIRCLEMSG, time);
								} catch (NetLinkFailedException e) {
									FaildMsg faildMsg = new FaildMsg();
									faildMsg.setName(replyOpenAccount);
									faildMsg.setBody(fid+ "___" + isReplyLz + "___"+ lzTitle.getText().toString() + "___" + replyContString);
									faildMsg.setMsgTime(time);
									faildMsg.setMsgType(MsgType.CIRCLEMSG);	
									new MsgHelper(CircleInThemeDetailActivity.this).saveFaildMsg(faildMsg);
									
									Log.i("tag","保存发送失败消息");
								}
					    	}
						// The target falls back to the starter here as well, before the count and
						// the toast are updated.
						toId = hardMap.get("lzId").toString();
						isReplyLz = true;
						replyOpenAccount = hardMap.get("openAccount").toString();
						int replyCount = Integer.parseInt(lzCount.getText().toString()) + 1;
						lzCount.setText(replyCount + "");
						Toast.makeText(CircleInThemeDetailActivity.this, "发送成功...", Toast.LENGTH_SHORT).show();
					}					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else if(msg.what == HANDLER_REQUEST_THEME_DETAIL){
				byte[] joindata = ((HttpUtils) msg.obj).getData();
				String jString = new String(joindata);	
				// The header is filled first, so isJoinCircle and the default target are set
				// before the reply list is requested with the current filter.
				setTopicHardViewValue(jString);
				setInitData(CurrClass);
			}else if(msg.what == HANDLER_REQUEST_LIST_DATA){
				byte[] joindata = ((HttpUtils) msg.obj).getData();
				String jString = new String(joindata);
				try {
					JSONObject jo = new JSONObject(jString);
					Map<String, Object> tmp_map = new HashMap<String, Object>();
					tmp_map = JsonHelper.jsonObjectToMap(jo, tmp_map);
					if (tmp_map.get("hasValue").toString().equals("true")) {						
						List<Map<String, Object>> list = (List<Map<String, Object>>) tmp_map.get("data");
						// Example: a recordCount of 23 with a first page of 10 rows gives allCount
						// 23 and alreadyLoadCount 10, and the header count shows 23.
						allCount = Integer.parseInt(tmp_map.get("recordCount").toString());
						alreadyLoadCount += list.size();
						desList.addAll(list);
						listAdapter.setDataChange(desList);
						mTopicListView.loadComplete();
						lzCount.setText(allCount+"");
					}else{
						listAdapter.setDataChange(desList);
						mTopicListView.allLoadComplete();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A parse failure undoes the page increment from onLoad, so the next load
					// retries the same page. Page 1 is never decremented.
					if(pageIndex != 1){
						pageIndex--;
					}
					mTopicListView.loadComplete();
				}
			}else if(msg.what == HANDLER_LOGINED_COMMIT){
				// Runs after login from setOnClick and repeats its keyboard steps.
				InputMethodManager imm = (InputMethodManager) getSystemService(CircleInThemeDetailActivity.this.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mInput.getWindowToken(), 0);// 如果一开始有软键盘存在
				mInput.requestFocus();
				imm.showSoftInput(mInput, 0);// 显示软键盘
			}else if(msg.what == HANDLER_PINGBI_THEME){
				// Only a successful shield shows a toast, and every failure is caught and ignored.
				try {
					byte[] colByte = ((HttpUtils)msg.obj).getData();
					String colString = new String(colByte);
					JSONObject colJson = new JSONObject(colString);
					Map<String, Object> colMap =  new HashMap<String, Object>();
					colMap = JsonHelper.jsonObjectToMap(colJson,colMap);
					if(colMap.get("hasValue").toString().equals("true")){
						Toast.makeText(CircleInThemeDetailActivity.this, "屏蔽成功...", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {}
			}else if(msg.what == HANDLER_REQUEST_COLLECTION_TOPIC){
				try {
					byte[] colByte = ((HttpUtils)msg.obj).getData();
					String colString = new String(colByte);
					JSONObject colJson = new JSONObject(colString);
					Map<String, Object> colMap =  new HashMap<String, Object>();
					colMap = JsonHelper.jsonObjectToMap(colJson,colMap);
					if(colMap.get("hasValue").toString().equals("true")){
						Toast.makeText(CircleInThemeDetailActivity.this, "收藏成功...", Toast.LENGTH_SHORT).show();
					}else{
						// A failed collect request restores the false tag, so the user can tap
						// again.
						lzCollectionLayout.setTag(false);
						Toast.makeText(CircleInThemeDetailActivity.this, "收藏失败...", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					lzCollectionLayout.setTag(false);
					Toast.makeText(CircleInThemeDetailActivity.this, "收藏失败...", Toast.LENGTH_SHORT).show();
				}
			}else if(msg.what == HANDLER_CIRCLEINTHEMEDETAIL_ACTIVITY_LOGIN && msg.obj instanceof String){
				if(NewFoxAppManager.getInstance().isLogin()){
					Intent intent = new Intent();
					intent.setClass(CircleInThemeDetailActivity.this, OthersDataActivity.class);
					intent.putExtra("id", (String) msg.obj);
					startActivity(intent);
				}
			}else if(msg.what != HANDLER_CIRCLEINTHEMEDETAIL_ACTIVITY_LOGIN && !mSendButton.isEnabled()){
				mSendButton.setEnabled(true);
			}
		}
	};
	
	/**
	 * Feeds rows from desList. setDataChange swaps the list reference and refreshes the view.
	 */
	private class MyListAdapter extends BaseAdapter{
		private Context context;
		private List<Map<String, Object>> list;
		
		public MyListAdapter(Context context, List<Map<String, Object>> list){
			this.context = context;
			this.list = list;
		}
		
		private void setDataChange(List<Map<String, Object>> list){
			this.list = list;
			this.notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Map<String, Object> map = list.get(position);
			// Every call inflates a new row view, so all row state is rebuilt from the map each
			// time.
			View view = LayoutInflater.from(context).inflate( R.layout.tmp_theme_detail_all_fragment_listview_item, null);
			ImageView headView = (ImageView) view.findViewById(R.id.theme_detail_all_fragment_listView_item_icon);
			headView.setOnClickListener(new OnClickListener() {					
				@Override
				public void onClick(View v) {
						if(NewFoxAppManager.getInstance().isLogin()){
							Intent intent = new Intent();
							intent.setClass(context, OthersDataActivity.class);
							intent.putExtra("id", map.get("uid").toString());
							startActivity(intent);	
						}else{
							// Not logged in: the uid is passed as the message object, so the
							// handler can open the profile after login.
							Message msg = Message.obtain();
							msg.what = HANDLER_CIRCLEINTHEMEDETAIL_ACTIVITY_LOGIN;
			            	msg.obj = map.get("uid").toString();
			            	NewFoxAppManager.getInstance().showLoginDialog(context, handler, msg);
						}
				}
			});
			TextView nameTV = (TextView) view.findViewById(R.id.theme_detail_all_fragment_listView_item_name);
			TextView qz = (TextView) view.findViewById(R.id.theme_detail_all_fragment_listView_item_name_qz);
			qz.setVisibility(4);
			ImageView sexIMG = (ImageView) view.findViewById(R.id.theme_detail_all_fragment_listView_item_sex);
			TextView floorTV = (TextView) view.findViewById(R.id.theme_detail_all_fragment_listView_item_floor_count);
			TextView contentTV = (TextView) view.findViewById(R.id.theme_detail_all_fragment_listView_item_content);
			final TextView pingbiTV = (TextView) view.findViewById(R.id.theme_detail_all_fragment_listView_item_reply_manager);
			pingbiTV.setOnClickListener(new OnClickListener() {					
				@Override
				public void onClick(View v) {
					// Shielding posts the row id and relabels the row at once. A row already
					// labelled as shielded does nothing.
					if(pingbiTV.getText().equals("屏蔽")){
						String url = getString(R.string.url_webroot)+getString(R.string.action_ShieldingTopicReply);
						Map<String, Object> parms = new HashMap<String, Object>();
						parms.put("id", map.get("id").toString());
						new HttpUtils().httpPostContent(context, url, parms, handler, HANDLER_PINGBI_THEME, true);
						pingbiTV.setText("已屏蔽");
					}else if(pingbiTV.getText().equals("已屏蔽")){
						
					}
				}
			});
			TextView timeTV = (TextView) view.findViewById(R.id.theme_detail_all_fragment_listView_item_time);
			LinearLayout numLayout = (LinearLayout) view.findViewById(R.id.theme_detail_all_fragment_listView_item_show_reply_layout);
			numLayout.setOnClickListener(new OnClickListener() {					
				@Override
				public void onClick(View v) {
					// A row reply targets that row's author and id, and clears the starter flag so
					// "replyTid" is sent.
					setOnClick(map.get("from").toString());
					toId = map.get("uid").toString();	
					replyOpenAccount = map.get("openAccount").toString();
					replyTid = map.get("id").toString();
					isReplyLz = false;
				}
			});
			final ImageView contentIMG = (ImageView) view.findViewById(R.id.theme_detail_all_fragment_listView_item_hasimage_ImageView);
			contentIMG.setOnClickListener(new OnClickListener() {					
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					Map<String, Object> tMap = new HashMap<String, Object>();
			        List<Map<String,Object>> imageList = new ArrayList<Map<String,Object>>();
			        Map<String, Object> fMap = new HashMap<String, Object>();
			        // The row's single picture is shown in the gallery as a one-item list at index
			        // 0.
			        fMap.put("path", map.get("img").toString());
			        imageList.add(fMap);
			        tMap.put("tmap",imageList);						
					SendMapByIntent sMap = new SendMapByIntent();							
					intent.putExtra("index",0);
			        sMap.map = (HashMap<String, Object>) tMap;
			        intent.putExtra("map",sMap.map);
					intent.setClass(context, AllImageShowActivity.class);
					startActivity(intent);
				}
			});
			
			ImageView jianjiao = (ImageView) view.findViewById(R.id.theme_detail_all_fragment_listView_item_show_reply_linear_jianjiao);
			LinearLayout commentLayout = (LinearLayout) view.findViewById(R.id.theme_detail_all_fragment_listView_item_show_reply_linear);
			TextView item_nameTV = (TextView) view.findViewById(R.id.theme_detail_all_fragment_listView_item_show_reply_to_name);
			TextView item_timeTV = (TextView) view.findViewById(R.id.theme_detail_all_fragment_listView_item_show_reply_to_time);
			TextView item_floorTV = (TextView) view.findViewById(R.id.theme_detail_all_fragment_listView_item_show_reply_to_floor_count);
			TextView	item_contentTV = (TextView) view.findViewById(R.id.theme_detail_all_fragment_listView_item_show_reply_to_content);
			// Rows come in three forms: "isvalid" false is a deleted placeholder, "ischild" false
			// is a plain reply, and "ischild" true also shows the quoted parent reply.
			if(Boolean.parseBoolean(map.get("isvalid").toString())){
				if(!Boolean.parseBoolean(map.get("ischild").toString())){
					// 4 is View.INVISIBLE and 8 is View.GONE, so plain replies hide the pointer
					// and drop the quoted block.
					jianjiao.setVisibility(4);
					commentLayout.setVisibility(8);
					if(Boolean.parseBoolean(map.get("fromisQuanZhu").toString())){
						qz.setVisibility(View.VISIBLE);
					}
					if(pool == null){
						pool = Executors.newFixedThreadPool(5);
					}
					new HttpUtils().repeatBindImageAsynLoadCache(pool,map.get("logo").toString(), headView, true,120);
					nameTV.setText(map.get("from").toString());
					if (Boolean.parseBoolean(map.get("sex").toString())) {
						sexIMG.setImageResource(R.drawable.dribs_main_nearby_people_sex_boy);
					} else {
						sexIMG.setImageResource(R.drawable.dribs_main_nearby_people_sex_girl);
					}
					floorTV.setText(map.get("floor").toString());
					if(map.containsKey("content")){
						contentTV.setText(map.get("content").toString());
					}else{
						contentTV.setText("");
					}
					timeTV.setText(map.get("date").toString());
					// An empty "img" or the text "null" hides the picture view.
					if(map.get("img").toString().equals("") || map.get("img").toString() == null || map.get("img").toString().equals("null")){
						contentIMG.setVisibility(View.GONE);
					} else {
						if(pool == null){
							pool = Executors.newFixedThreadPool(5);
						}
						new HttpUtils().repeatBindImageAsynLoadCache(pool,map.get("img").toString(), contentIMG, true, 0);
					}
				}else if(Boolean.parseBoolean(map.get("ischild").toString())){
					if(pool == null){
						pool = Executors.newFixedThreadPool(5);
					}
					new HttpUtils().repeatBindImageAsynLoadCache(pool,map.get("logo").toString(), headView, true,200);
					nameTV.setText(map.get("from").toString());
					if (Boolean.parseBoolean(map.get("sex").toString())) {
						sexIMG.setImageResource(R.drawable.dribs_main_nearby_people_sex_boy);
					} else {
						sexIMG.setImageResource(R.drawable.dribs_main_nearby_people_sex_girl);
					}
					floorTV.setText(map.get("floor").toString());
					if(map.containsKey("content")){
						contentTV.setText(map.get("content").toString());
					}else{
						contentTV.setText("");
					}
					timeTV.setText(map.get("date").toString());
					if(map.get("img").toString().equals("") || map.get("img").toString() == null || map.get("img").toString().equals("null")){
						contentIMG.setVisibility(View.GONE);
					} else {
						if(pool == null){
							pool = Executors.newFixedThreadPool(5);
						}
						new HttpUtils().repeatBindImageAsynLoadCache(pool, map.get("img").toString(), contentIMG, true, 0);
					}
					// Child replies fill the quoted block from the parent's "p_" fields. A missing
					// "p_content" shows as empty text.
					item_nameTV.setText(map.get("p_from").toString());
					item_timeTV.setText(map.get("p_date").toString());
					item_floorTV.setText(map.get("p_floor").toString());
					if(map.containsKey("p_content")){
						item_contentTV.setText(map.get("p_content").toString());
					}else{
						item_contentTV.setText("");
					}
				}
			}else{
				contentIMG.setVisibility(View.GONE);
				commentLayout.setVisibility(View.GONE);
				nameTV.setText(map.get("from").toString());
				floorTV.setText(map.get("floor").toString());
				contentTV.setText("该条评论已被删除...");
				headView.setImageResource(R.drawable.dribs_main_show_default_head);
				// Deleted rows show their shield label as already shielded.
				pingbiTV.setText("已屏蔽");
			}
			// Runs after every branch, so the shield action is visible on every row for admins and
			// on none otherwise.
			if(isAdmin){
				pingbiTV.setVisibility(View.VISIBLE);
			}else{
				pingbiTV.setVisibility(View.GONE);
			}
			
			return view;
		}
	}
}
