/*
 * Shows another user's profile, picked by the id extra, and offers messaging, adding a friend or
 * opening a detail screen. onCreate reads the signed-in uid, builds the views and POSTs id and
 * myId to the server. uiHandler closes the loading dialog and parses the reply, and setViewData
 * fills the views. The isMyFriend flag sets the send button's label, which onClick later reads
 * back to choose between the chat screen and the add-friend screen. The avatar is loaded on a
 * thread pool created on first use and shut down in onDestroy.
 */
package com.valvatra.newfoxlife.ui.logRecord;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.AddFriendActivity;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.baseActivity.FoxBaseActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.msg.MessageChatActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@SuppressLint("DefaultLocale") public class OthersDataActivity extends FoxBaseActivity implements View.OnClickListener {

	/**
	 * Message code the request and uiHandler share.
	 */
	private final int HANDLER_WHAT_FOR_OTHERSDATA = 1;

	private String id;
	private String uid;
	private String openAccount;
	private String logoString;

	private ImageButton mReturn;
	private Button mDrip;
	private Button mSend;
	private TextView nickName;
	private TextView account;
	private ImageView headview;
	private TextView sex;
	private TextView signature;
	private TextView birthday;
	private TextView constellation;
	private TextView hobby;
	/**
	 * Set from the reply; until the reply is parsed it stays false, so tapping the head view does
	 * nothing.
	 */
	private boolean isFriend ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		uid =NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id").toString();
		Intent intent = getIntent();
		// Profile id to show; compared with uid to detect the user's own profile and parsed as an
		// int for the detail screen, so it must be numeric there.
		id = intent.getStringExtra("id").toString();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.othersdata_activity);
		this.init();
		this.getData();
	}

	/**
	 * Created on first avatar load in setViewData and reused for later loads.
	 */
	ExecutorService pool = null;

	/**
	 * Set in onDestroy so a reply that arrives afterwards does not create a new pool.
	 */
	private boolean destroyed = false;

	@Override
	protected void onDestroy() {
		destroyed = true;
		if (pool != null && !pool.isShutdown()) {
			pool.shutdownNow();
		}
		super.onDestroy();
	}

	public void init() {
		mReturn = (ImageButton) findViewById(R.id.othersdata_return_button);
		mReturn.setOnClickListener(this);
		mSend = (Button) findViewById(R.id.other_data_activity_sendMessage_imagebutton);
		// Viewing one's own profile hides the send button.
		if(uid.equals(id)){
			mSend.setVisibility(View.INVISIBLE);
		}
		mSend.setOnClickListener(this);
		mDrip = (Button) findViewById(R.id.other_data_activity_drip_imagebutton);
		mDrip.setOnClickListener(this);
		nickName = (TextView) findViewById(R.id.othersdata_name);
		account = (TextView) findViewById(R.id.othersdata_account);
		headview = (ImageView) findViewById(R.id.othersdata_headview);
		sex = (TextView) findViewById(R.id.othersdata_sex);
		signature = (TextView) findViewById(R.id.othersdata_signature);
		birthday = (TextView) findViewById(R.id.othersdata_birthday);
		constellation = (TextView) findViewById(R.id.othersdata_constellation);
		hobby = (TextView) findViewById(R.id.othersdata_hobby);
		headview.setOnClickListener(this);
	}

	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The dialog is closed for every message before its code is checked. Any parse or
			// field error is swallowed, leaving the layout's default texts.
			if (OthersDataActivity.this.progressDialog != null) {
				OthersDataActivity.this.progressDialog.dismiss();
			}
			if (msg.what == HANDLER_WHAT_FOR_OTHERSDATA) {
				try {
					byte[] byte_data = ((HttpUtils) msg.obj).getData();
					String dataString = new String(byte_data);
					JSONObject jo = new JSONObject(dataString);
					Map<String, Object> map = new HashMap<String, Object>();
					map = JsonHelper.jsonObjectToMap(jo, map);
					if (map.get("hasValue").toString().equals("true")) {
						Map<String, Object> map1 = (Map<String, Object>) map
								.get("data");
						setViewData(map1);
					}
				} catch (Exception e) {
				}
			}
		}
	};

	private void getData() {
		String urlString = this.getString(R.string.url_webroot)
				+ this.getString(R.string.action_getpersonalInfo);
		Map<String, Object> parms = new HashMap<String, Object>();
		parms.put("id", id);
		parms.put("myId", uid);
		// The dialog shown here is closed by uiHandler when the reply arrives.
		this.showLoadProgressDialog(this);
		new HttpUtils().httpPostContent(this, urlString, parms, uiHandler, HANDLER_WHAT_FOR_OTHERSDATA, true);
	}

	private void setViewData(Map<String, Object> map) {
		Object nickValue=map.get("FUA_NickName");
		// A missing, empty or "null" nick name falls back to a placeholder text.
		String tmpString=nickValue==null||nickValue.toString().equals("")||nickValue.toString().equals("null")?null:nickValue.toString();
		if(tmpString!=null){
			nickName.setText(tmpString);
		}else {
			nickName.setText("未填写");
		}
		tmpString=map.get("account").toString();
		if(tmpString!=null&&!tmpString.equals("null")){
			// mask characters 3..6 of the account
			String tmp = tmpString;
			// For example, "abcdefghij" is shown as "abc****hij" and "abcdefg" as "abc****";
			// accounts shorter than 7 characters are shown as they are.
			if (tmpString.length() >= 7) {
				tmp = tmpString.substring(0,3) + "****" + tmpString.substring(7);
			}
			if(tmpString!=null&&!tmpString.equals("")&&!tmpString.equals("null")){
				account.setText(tmp);
			}	
		}else {
			account.setText("来自第三方帐号登录");
		}
		
		// parseBoolean is true only for "true", ignoring case; every other value, including
		// "null", picks the second label.
		tmpString=map.get("FUA_Sex").toString().toLowerCase();
		if(tmpString!=null){
			if(Boolean.parseBoolean(tmpString) == true){
				sex.setText("男");
			}else {
				sex.setText("女");
			}
		}
		tmpString=map.get("FUA_Signature").toString();
		if(tmpString!=null&&!tmpString.equals("")&&!tmpString.equals("null")){
			signature.setText(tmpString);
		}
		tmpString=map.get("FUA_Birthday").toString();
		if(tmpString!=null&&!tmpString.equals("")&&!tmpString.equals("null")){
			birthday.setText(tmpString);
		}
		tmpString=map.get("FUA_Constellation").toString();
		if(tmpString!=null&&!tmpString.equals("")&&!tmpString.equals("null")){
			constellation.setText(tmpString);
		}
		tmpString=map.get("FUA_Hobby").toString();
		if(tmpString!=null&&!tmpString.equals("")&&!tmpString.equals("null")){
			hobby.setText(tmpString);
		}
		openAccount=map.get("openAccount").toString().toLowerCase();
		// The label chosen here also serves as state: onClick compares the button text to decide
		// what to open.
		isFriend=Boolean.parseBoolean(map.get("isMyFriend").toString().toLowerCase());
		if(isFriend){
			mSend.setText("发消息");
		}else {
			mSend.setText("加好友");
		}
		tmpString=map.get("FUA_Logo").toString();
		logoString=tmpString;
		// Skips loading when the activity is already destroyed or no logo is given; the pool holds
		// 5 threads.
		if(!destroyed&&tmpString!=null&&!tmpString.equals("")&&!tmpString.equals("null")){
			if (pool == null) {
				pool = Executors.newFixedThreadPool(5);
			}
			new HttpUtils().repeatBindImageAsynLoadCache(pool,
					tmpString, headview,true,160);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.othersdata_return_button:
			this.finish();
			break;
			case R.id.othersdata_headview:
				// Only a signed-in friend's head view opens the detail screen, and this screen
				// then closes.
				if(NewFoxAppManager.getInstance().isLogin() && isFriend){
				Intent nintent = new Intent(this, DirbOtherDetailActivity.class);
				nintent.putExtra("uid", Integer.parseInt(id));
				startActivity(nintent);
				this.finish();
				}
				break;
			case R.id.other_data_activity_sendMessage_imagebutton:
				// Branches on the current label. The activity finishes afterwards whatever the
				// label, even if it matched neither text.
				if (((Button) v).getText().toString().equals("发消息")) {
					Intent intent = new Intent(this,MessageChatActivity.class);
					intent.putExtra("fromOpenAcount", openAccount);
					intent.putExtra("fromId", id);
					intent.putExtra("nickName", nickName.getText().toString());
					intent.putExtra("logo", logoString);
					startActivity(intent);
				} else if (((Button) v).getText().toString().equals("加好友")) {
					Intent intent = new Intent();
					intent.setClass(this, AddFriendActivity.class);
					intent.putExtra("id", id);
					intent.putExtra("openAccount", openAccount);
					intent.putExtra("nickName", nickName.getText().toString());
					intent.putExtra("logo", logoString);
					startActivity(intent);
				}
				this.finish();
				break;
			case R.id.other_data_activity_drip_imagebutton:
				if(NewFoxAppManager.getInstance().isLogin()){
				String tmpUidString = id;
				String tmpMyUidString = uid;
					// One's own id opens the user's own page; any other id opens the detail screen
					// with the id as an int.
					if (tmpUidString.equals(tmpMyUidString)) {
						Intent intent = new Intent(this,DribsMyActivity.class);
						startActivity(intent);
					} else {
						Intent intent = new Intent(this,DirbOtherDetailActivity.class);
						intent.putExtra("uid", Integer.parseInt(id));
						startActivity(intent);
					}
				}else {
					Toast.makeText(this, "网络连接失败，请重新登录", Toast.LENGTH_SHORT).show();
				}
				
			break;
		default:
			break;
		}

	}
}
