/*
 * Keeps the app's login state in one lazily created instance: three user maps (base, fox and
 * model) held in static fields and restored from a JSON string in SharedPreferences whenever a
 * getter finds its map null or empty. After a server login by password, Weibo or QQ, it logs the
 * user into an XMPP server on a worker thread and then registers itself for messages and presence.
 * Network replies and thread results come back through one Handler keyed by message codes, which
 * drives the login dialog, progress bar and unread badge. Friend-request presence events and
 * service messages are stored through MsgHelper, then shown by refreshing the open list, updating
 * the MainActivity badge or posting a system notification. It also binds a location service and
 * reads coordinates from its binder.
 */
package com.valvatra.newfoxlife.baseActivity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brasavel.CommonUtils.AppManager;
import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.HttpUtils.MulFileUpload;
import com.brasavel.ThirdPartyLogin.QQLoginInfo;
import com.brasavel.ThirdPartyLogin.QQThirdPartyLogin;
import com.brasavel.ThirdPartyLogin.QQUserInfo;
import com.brasavel.ThirdPartyLogin.sina.openapi.UsersAPI;
import com.brasavel.ThirdPartyLogin.sina.openapi.models.User;
import com.brasavel.asmack.Msg;
import com.brasavel.asmack.MsgType;
import com.brasavel.asmack.NetLinkFailedException;
import com.brasavel.asmack.XmppUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.valvatra.newfoxlife.FoxForgetPasswordPhoneVerificationActivity;
import com.valvatra.newfoxlife.FoxRegisterPhoneVerificationActivity;
import com.valvatra.newfoxlife.LoginActivity;
import com.valvatra.newfoxlife.MainActivity;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.bean.EnumMain;
import com.valvatra.newfoxlife.msg.MsgFactory;
import com.valvatra.newfoxlife.msg.MsgParent;
import com.valvatra.newfoxlife.msg.NewFriendMsgActivity;
import com.valvatra.newfoxlife.msg.ServiceMsgActivity;
import com.valvatra.newfoxlife.msg.UpdateChatListener;
import com.valvatra.newfoxlife.msgdb.FoxMsg;
import com.valvatra.newfoxlife.msgdb.MsgHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance receives the XMPP message, presence and auto-login callbacks and the QQ login
 * callbacks, so every handler below shares the same user maps, dialog fields and mListenerHandler.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class NewFoxAppManager extends AppManager implements XmppUtils.AllMessageListener,
		XmppUtils.AllPresenceListener, QQThirdPartyLogin.OnLoginListener, XmppUtils.IAutoLoginOpenFire {

	/**
	 * Created on the first getInstance call; the constructor runs then, so the XMPP auto-login
	 * hook is installed at that point.
	 */
	private static NewFoxAppManager appManager = null;
	
	/**
	 * Shared XMPP helper; LoginOut closes and nulls it, and getXmppUtils fetches it again on the
	 * next call. Several methods read this field directly instead of calling getXmppUtils.
	 */
	private static XmppUtils xmppUtils = null;
	
	// 文件上传
	private MulFileUpload mulFileUpload = null;

	/**
	 * Static, yet written through instance setters; null or an empty map means no logged-in user,
	 * and isLogin tests exactly that.
	 */
	private static Map<String, Object> baseUser = null;

	/**
	 * An empty map marks a user who is not a fox user; isFoxUser and foxUserValue depend on this.
	 */
	private static Map<String, Object> foxUser = null;
	
	/**
	 * Same convention as foxUser: an empty map means not a model user, as tested by isModelUser.
	 */
	private static Map<String, Object> modelUser = null;
	
	protected List<Fragment> fragmentList = new ArrayList<Fragment>();
	
	public static NewFoxAppManager getInstance() {

		if (appManager == null) {

			appManager = new NewFoxAppManager();
		}
		return appManager;
	}
	
	
	/**
	 * Saves the location binder once the bound service connects; a disconnect leaves the old
	 * binder in place.
	 */
	private ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			binder = (com.valvatra.newfoxlife.baseActivity.LocationService.MyBinder) service;
		}
	};
	
	 /**
	  * Null until onServiceConnected runs after setLocationListener binds the service.
	  */
	 com.valvatra.newfoxlife.baseActivity.LocationService.MyBinder binder;

	
	/**
	 * Returns 0 while no binder has arrived; otherwise the service's current longitude.
	 */
	public double getLng(){
		return  binder == null ? 0 : binder.getLng();
	}
	
	/**
	 * Same fallback as getLng: 0 until the service connection delivers the binder.
	 */
	public double getLat(){
		return  binder == null ? 0 : binder.getLat();
	}
	
	/**
	 * Binds by action name; setPackage restricts the intent to this app, which newer Android
	 * versions require for implicit service intents, and BIND_AUTO_CREATE starts the service if it
	 * is not running. The binder arrives asynchronously, so getLat and getLng still read 0 right
	 * after this call.
	 */
	public  void  setLocationListener(Context context){
		
		Intent intent = new Intent();
		intent.setAction("COM.VALVATRA.NEWFOXLIFE.BASEACTIVITY.LOCATIONSERVICE");
		intent.setPackage(context.getPackageName());
		context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}
	/**
	 * 任务是否完成
	 */
	public boolean isTaskFinish = false;
	
	/**
	 * 设置任务是否完成
	 */
	public void setIsFinishTask(boolean isFinish){
		isTaskFinish = isFinish;
	}
	
	/**
	 * 获取任务是否完成
	 */
	public boolean getIsFinishTask(){
		return isTaskFinish;
	}
	
	/**
	 * getXmppUtils must run first so the static xmppUtils is non-null before this object is handed
	 * over as its IAutoLoginOpenFire.
	 */
	private NewFoxAppManager() {

		getXmppUtils();
		xmppUtils.setAutoLoginOpenFire(this);
	}
	
	/**
	 * Created on first request and reused afterwards; LoginOut does not reset it.
	 */
	public MulFileUpload getMulFileUpload(){
		
		if (mulFileUpload == null) {

			mulFileUpload = new MulFileUpload();

		}
		return mulFileUpload;
	}

	// 获取xmppUtils类
	public XmppUtils getXmppUtils() {

		// Refills the field after LoginOut has set it to null, so later callers get a usable
		// helper again.
		if (xmppUtils == null) {

			xmppUtils = XmppUtils.getInstance();
		}

		return xmppUtils;
	}

	public void setBaseUser(Map<String, Object> baseUser) {
		
		// Assigns the static field, so the value is seen through every reference to the singleton.
		this.baseUser = baseUser;

	}
	
	/**
	 * Stores the raw login JSON that serializUserInfo parses back into the three maps; commit
	 * writes synchronously. LoginOut passes an empty string, which serializUserInfo treats as
	 * nothing stored.
	 */
	public void saveUserCache(Context context,String jsonString){
		
		
		SharedPreferences share = context.getSharedPreferences("fsh_user_login_information", context.MODE_PRIVATE);

		SharedPreferences.Editor editor = share.edit();

		editor.putString("fsh_user_info", jsonString);
		editor.commit();
	}

	public Map<String, Object> getBaseUser(){

		// Reloads from the stored JSON only when the map is null or empty; if nothing valid is
		// stored the result stays null or empty, so callers must check isLogin or the size.
		if (baseUser == null ||( baseUser != null && baseUser.size() == 0)) {
			
			serializUserInfo();
			
		} 

		return baseUser;
	}

	/**
	 * XMPP login is attempted only when this call itself reloaded a non-empty base user; if the
	 * map was already loaded it is returned with no login. Example: after a cold start with a
	 * cached user and isNeedLogin true, the map is restored and loginOpenFire starts.
	 */
	public Map<String, Object> serUserAndLoginOpenFire(boolean isNeedLogin){

		if (baseUser == null ||( baseUser != null && baseUser.size() == 0)) {
			
			serializUserInfo();
			
			//登陆Openfire
			if(isNeedLogin && baseUser != null && baseUser.size() > 0){
				
				loginOpenFire();
			}
		} 

		return baseUser;
	}
	
	/**
	 * Registers this object again as auto-login handler on the helper getXmppUtils returns now,
	 * since LoginOut drops the old reference, then runs autoLoginOpenFire on a new thread because
	 * it does network work.
	 */
	public void loginOpenFire(){
		
		final NewFoxAppManager newFoxAppManager = NewFoxAppManager.getInstance();
		
		XmppUtils xmppUtils = newFoxAppManager.getXmppUtils() ;
		xmppUtils.setAutoLoginOpenFire(this);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				// Reads the static field directly; getXmppUtils above has already made it
				// non-null.
				NewFoxAppManager.xmppUtils.autoLoginOpenFire();
			}
		}).start();
	}
	
	/**
	 * Parses the cached login JSON: hasValue must read as true, then data holds baseUser,
	 * isFoxUser, foxUser, isModelUser and modelUser. A JSONException is swallowed, leaving the
	 * maps as they were.
	 */
	private void serializUserInfo(){
		
		SharedPreferences share = ContextUtil.getInstance().getSharedPreferences("fsh_user_login_information", Activity.MODE_PRIVATE);
		
		String userString = share.getString("fsh_user_info", "");

		
		// An empty string, which is both the default and what LoginOut writes, skips parsing and
		// leaves all maps unchanged.
		if (userString.length() != 0) {

			try	{
				
				JSONObject jsonUserInfo = new JSONObject(userString);

				// hasValue is read as a string and passed to parseBoolean, so "true" in any case
				// passes and any other text stops here.
				if (Boolean.parseBoolean(jsonUserInfo.getString("hasValue"))) {

					Map<String, Object> data = new HashMap<String, Object>();
					
					data = JsonHelper.jsonObjectToMap(jsonUserInfo.getJSONObject("data"), data);

					setBaseUser((Map<String, Object>)  data.get("baseUser"));
					
					// Compared in lower case, so "TRUE" counts as true; any other value stores an
					// empty map so isFoxUser reports false.
					boolean hasFoxUser = data.get("isFoxUser").toString().toLowerCase().equals("true");
					
					if(hasFoxUser){
						
						setFoxUser((Map<String, Object>)  data.get("foxUser"));

					}else {
						
						setFoxUser(new HashMap<String, Object>());
					}
					
					// Same rule as isFoxUser: anything but "true", ignoring case, stores an empty
					// model map.
					boolean hasModelUser = data.get("isModelUser").toString().toLowerCase().equals("true");
					
					if(hasModelUser){
						
						setModelUser((Map<String, Object>)  data.get("modelUser"));

					}else{
						
						getInstance().setModelUser(new HashMap<String, Object>());
					}
					
				}
			} catch (JSONException e)	{

			}
		}
	}
	

	public void setModelUser(Map<String, Object> modelUser){
		
		this.modelUser = modelUser;
	}
	
	public Map<String, Object> getModelUser(){

		// Same lazy reload as getBaseUser; one reload refreshes all three maps at once.
		if (modelUser == null ||( modelUser != null && modelUser.size() == 0)) {
			
			serializUserInfo();
		} 

		return modelUser;
	}
	
	public boolean isModelUser() {

		// Reads only the field, with no reload, so it is false until a getter or a login has
		// filled modelUser.
		return modelUser != null && modelUser.size() >0;
	}
	

	/**
	 * Ends the session: closes the XMPP connection, drops the helper, blanks the saved
	 * credentials, and clears all three maps and the cached JSON. The cache must be blanked too,
	 * otherwise the next getter would reload the old user from it.
	 */
	public void LoginOut(Context context) {

		// 要写到清除xmput用户的
		if (xmppUtils != null) {
			xmppUtils.closeConnection();
			xmppUtils = null;
		}
		

		// The "AP" file holds account, password and openId; all three are blanked rather than
		// removed.
		SharedPreferences share = context.getSharedPreferences("AP",Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = share.edit();
		editor.putString("account", "");
		editor.putString("password", "");
		
		editor.putString("openId", "");
		editor.commit();
		
		this.baseUser = null;
		this.foxUser = null;
		this.modelUser = null;
		
		saveUserCache(context, "");
	}

	public boolean isLogin() {
		
		// Like isModelUser, reads the field only and triggers no reload from the cache.
		return baseUser != null && baseUser.size() > 0;
	}
	

	/**
	 * 设置富生活用户信息
	 */
	public void setFoxUser(Map<String, Object> foxUser) {
		
		this.foxUser = foxUser;
	}
	
	/**
	 * 获取富生活用户信息
	 */
	public Map<String, Object> getFoxUser() {
		
		// Reloads all user maps from the cache when the fox map is null or empty; for a stored
		// non-fox user it stays empty after the reload.
		if (foxUser == null ||( foxUser != null && foxUser.size() == 0)) {
			
			serializUserInfo();
		} 

		return foxUser;
	}
	
	public boolean isFoxUser() {
		
		return foxUser != null && foxUser.size() >0;
	}
	
	/**
	 * Call only after a successful XMPP login: it routes all messages and presence events to this
	 * object and sets up packet filters through an inner PacketFilterManager of the same helper.
	 * It uses the static field directly, so xmppUtils must be non-null.
	 */
	public void setListener() {


		xmppUtils.setAllMessageListener(this);

		xmppUtils.setAllPresenceListener(this);

		XmppUtils.PacketFilterManager packet = xmppUtils.new PacketFilterManager();

		packet.setPacketFilterManager();
	}
	
	// 显示登录弹出框
	private int SHOW_DIALOG_LOGIN = 119;
	
	//显示未读消息
	private final int SHOW_UNREAD_COUNT = 1;

	/**
	 * With a context it logs out, opens LoginActivity and finishes the caller, which therefore
	 * must be an Activity; the credentials and maps are then cleared a second time. The other
	 * branch builds the login dialog and wires its buttons.
	 */
	@SuppressLint("DefaultLocale") public void showLoginDialog(Context context, Handler handler,
			Message msg) {
		
		
		//进入登录界面
		if(context != null){

			//退出登陆界面
			LoginOut(context);
			
			Intent intent = new Intent(context,LoginActivity.class);
			context.startActivity(intent);
			
			((Activity)context).finish();
			
			
			SharedPreferences share = context.getSharedPreferences("AP", Activity.MODE_PRIVATE); 
			SharedPreferences.Editor edit = share.edit();
			
			edit.putString("account", "");
			edit.putString("password", "");
			edit.putString("openId", "");
			
			edit.commit();
			getInstance().setBaseUser(null);
			getInstance().setFoxUser(null);
			getInstance().setModelUser(null);
			
		}else{

			// Stored so that code 136 in mListenerHandler can send uiHandlerMsg back through
			// uiHandler once the XMPP login thread finishes.
			uiHandler = handler;
			uiHandlerMsg = msg;
			mThirdLoginContext = context;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			LayoutInflater factory = LayoutInflater.from(context);
			final View textEntryView = factory.inflate(R.layout.fox_login_dialog,null);
			builder.setView(textEntryView);

			alertDialog = builder.create();
			
			// 获取用户名,密码
			final EditText accounText = (EditText) textEntryView.findViewById(R.id.show_login_dialog_account_edittext);
			final EditText passwordText = (EditText) textEntryView.findViewById(R.id.show_login_dialog_password_edittext);
			progressBar = (ProgressBar)  textEntryView.findViewById(R.id.show_login_dialog_progressBar);

			Button forgetButton = (Button) textEntryView.findViewById(R.id.show_login_dialog_forget_password_edittext);
			forgetButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {



					alertDialog.dismiss();
					
					Intent intent = new Intent();
					intent.setClass(context, FoxForgetPasswordPhoneVerificationActivity.class);
					context.startActivity(intent);
					
				}
			});

			Button loginButton = (Button) textEntryView.findViewById(R.id.show_login_dialog_login_button);
			loginButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// 判断用户和密码是不是为空
					if (accounText.getText().toString().equals("")) {

						// Account is checked before password, so with both empty only the account
						// toast appears.
						Toast.makeText(context, "用戶名不能为空",Toast.LENGTH_SHORT).show();
						
					} else if (passwordText.getText().toString().equals("")) {

						Toast.makeText(context, "用戶密码不能为空", Toast.LENGTH_SHORT).show();
						
					} else {

						// Shown before the request; codes 0 and 136 in mListenerHandler hide it
						// again.
						progressBar.setVisibility(View.VISIBLE);
						
						HttpUtils httpUtils = new HttpUtils();
						
						String urlString = context.getString(R.string.url_webroot)
								+ context.getString(R.string.action_login);
						
						Map<String,Object> params = new HashMap<String, Object>();
						params.put("account", accounText.getText().toString());
						params.put("password", passwordText.getText().toString());
						
						// The reply arrives on mListenerHandler with what set to SHOW_DIALOG_LOGIN
						// (119) and the HttpUtils object in obj.
						httpUtils.httpPostContent(context, urlString, params,mListenerHandler, SHOW_DIALOG_LOGIN, true,false);
					}
				}
			});

			// 实例化QQ第三方登陆
			qqThirdPartyLogin = new QQThirdPartyLogin(context,
					(Activity) context, APP_ID);
			// QQ results come back to this object; only onGetUserInfoComplete acts on them.
			qqThirdPartyLogin.setOnLoginListener(this);
			ImageButton qqLoginButton = (ImageButton) textEntryView
					.findViewById(R.id.show_login_dialog_qq_login_imageButton);
			qqLoginButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					qqThirdPartyLogin.Login();
				}
			});

			// 实例化微博第三方登陆
			final String REDIRECT_URL = "http://www.sina.com";
			final String SCOPE = "email,direct_messages_read,direct_messages_write,"
					+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
					+ "follow_app_official_microblog,"
					+ "invitation_write";
			// Weibo authorization uses APP_KEY, the redirect address and the scope list above; a
			// completed grant goes to AuthListener.
			mAuthInfo = new AuthInfo(context, APP_KEY, REDIRECT_URL,
					SCOPE);
			mSsoHandler = new SsoHandler((Activity) context, mAuthInfo);
			ImageButton weibLoginButton = (ImageButton) textEntryView
					.findViewById(R.id.show_login_dialog_weibo_login_imageButton);
			weibLoginButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mSsoHandler.authorize(new AuthListener());
				}
			});

			// 注册
			Button registerButton = (Button) textEntryView
					.findViewById(R.id.show_login_dialog_fox_rigester_button);
			registerButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent(context, FoxRegisterPhoneVerificationActivity.class);
					context.startActivity(intent);
				}
			});

			
			alertDialog.show();
		}
	}
	

	/**
	 * Caller's handler and message from showLoginDialog; code 136 delivers the message, so both
	 * must be set before a login completes.
	 */
	private Handler uiHandler = null;

	private Message uiHandlerMsg;

	/**
	 * Comes from the dialog layout; the QQ callback and codes 0 and 136 use it, so showLoginDialog
	 * must have set it first.
	 */
	private ProgressBar progressBar = null;
	
	// 第三方登陆接口
	private AuthInfo mAuthInfo;
	/**
	 * Token parsed from the Weibo grant; it is used to fetch the user's profile.
	 */
	private Oauth2AccessToken mAccessToken;
	private SsoHandler mSsoHandler;

	/**
	 * Context from showLoginDialog, used by the Weibo callbacks for toasts and for building the
	 * login URL.
	 */
	private Context mThirdLoginContext;
	private QQThirdPartyLogin qqThirdPartyLogin;

	/**
	 * 微博认证授权回调类。
	 */
	class AuthListener implements WeiboAuthListener {

		/**
		 * Only a valid session continues: the uid string is parsed as a long and the profile
		 * request's result goes to mListener. An invalid session ends silently.
		 */
		@Override
		public void onComplete(Bundle values) {
			// 从 Bundle 中解析 Token
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);

			if (mAccessToken.isSessionValid()) {
				
				UsersAPI usersAPI = new UsersAPI(getCurrActivity(), APP_KEY,
						mAccessToken);

				// Long.parseLong throws NumberFormatException if the token's uid is not numeric.
				long uid = Long.parseLong(mAccessToken.getUid());
				usersAPI.show(uid, mListener);
			}
		}

		@Override
		public void onCancel() {
			
			Log.i("","");
			Toast.makeText(mThirdLoginContext,R.string.action_aboutUs, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Log.i("","");
			Toast.makeText(mThirdLoginContext,"Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/** 显示用户信息的接口回调。 */
	private RequestListener mListener = new RequestListener() {
		
		@Override
		public void onWeiboException(WeiboException arg0) {
			Log.i("dwb", "dwb");
			arg0.getMessage();
		}
		
		// Builds the same login request as the password path but with the profile's id, nickname
		// and avatar, and posts it with HANDLER_WHAT_FOR_QQ_LOGIN, so Weibo and QQ replies share
		// one handler branch. An empty response sends nothing.
		@Override
		public void onComplete(String response) {

			Log.i(" ", " ");
			
			if (!TextUtils.isEmpty(response)) {
				
				User user = User.parse(response);
				
				String urlString = mThirdLoginContext.getString(R.string.url_webroot)
						+ mThirdLoginContext.getString(R.string.action_login);
				Map<String, Object> parms = new HashMap<String, Object>();
				parms.put("openId", user.idstr);
				parms.put("nickName", user.screen_name);
				parms.put("logoUrl", user.avatar_hd);
				// sex is a boolean: gender "m" gives true, any other value such as "f" gives
				// false.
				parms.put("sex", user.gender.equals("m"));

				new HttpUtils().httpPostContent(mThirdLoginContext, urlString, parms,
						mListenerHandler, HANDLER_WHAT_FOR_QQ_LOGIN, false);
				
			}
		}
	};

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the singleton,
	 * which must have one; every branch below runs on that thread. Codes: 1 unread badge, 119
	 * password login reply, 87 third-party login reply, 136 XMPP login finished, 0 failure.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mListenerHandler = new Handler() {

		@Override
		@SuppressLint({ "HandlerLeak", "DefaultLocale" })
		public void handleMessage(Message msg) {

			if (msg.what == SHOW_UNREAD_COUNT){
				
				final TextView textView = (TextView) msg.obj;
				// Concatenating with "" passes a string; setText with a bare int would look it up
				// as a string resource id. Example: arg1 3 shows "3".
				textView.setText(msg.arg1+"");
				textView.setVisibility(View.VISIBLE);
				
			}else if (msg.what == SHOW_DIALOG_LOGIN){
				
				HttpUtils httpUtils = (HttpUtils) msg.obj;
				byte[] dataBytes = httpUtils.getData();
				// Bytes are decoded with the platform default charset.
				String result = new String(dataBytes);

				try {

					JSONObject jsonObject = new JSONObject(result);

					// Only a true hasValue continues; on any other value nothing happens here.
					boolean bl = Boolean.parseBoolean(jsonObject.getString("hasValue"));

					if (bl) {
						

						Map<String, Object> data = new HashMap<String, Object>();
						
						data = JsonHelper.jsonObjectToMap(jsonObject.getJSONObject("data"), data);
						
						// 取出用户的信息
						setBaseUser((Map<String, Object>) (data.get("baseUser")));
						
						// Unlike serializUserInfo, a false isFoxUser leaves foxUser as it was
						// instead of storing an empty map.
						boolean isFoxUser = data.get("isFoxUser").toString().toLowerCase().equals("true");
						
						if(isFoxUser){
							
							setFoxUser((Map<String, Object>)(data.get("foxUser")));
						}
						
						boolean isModelUser = data.get("isModelUser").toString().toLowerCase().equals("true");
						
						if(isModelUser){
							
							setModelUser((Map<String, Object>)(data.get("modelUser")));
							
						}else{
							
							setModelUser(new HashMap<String, Object>());
						}
						

						// XMPP credentials come from the baseUser map; a missing key throws and
						// falls into the catch below.
						final String name = ((Map<String, Object>) (data.get("baseUser")))
								.get("BUA_OpenAccount").toString();
						final String passString = ((Map<String, Object>) (data.get("baseUser")))
								.get("BUA_OpenPassword").toString();
						
						
						// OpenFire 登陆
						new Thread(new Runnable() {

							@Override
							public void run() {

								// Login runs off the handler thread because it does network work;
								// success and failure both send 136, so the dialog closes either
								// way, and only success registers the listeners.
								boolean islogin = getXmppUtils().loginUser(name,passString);

								if(islogin){
									
									setListener();
									
									mListenerHandler.sendEmptyMessage(136);
									
								}else{

									mListenerHandler.sendEmptyMessage(136);
								}
							}
						}).start();
					}
				} catch (Exception e) {

					// Any parse, cast or missing-key error ends handling here with no message
					// sent, so the progress bar and dialog remain as they are.
					return;
				}
				
			}//结束登陆
			
			else if (msg.what == 0){


				// Failure code: hides the spinner and shows a toast over the current activity; the
				// dialog stays open for another try.
				progressBar.setVisibility(View.GONE);
				Toast.makeText(getCurrActivity(), "login failed", Toast.LENGTH_SHORT).show();

			}else if (msg.what == 136){ 


				// XMPP login finished: hides the spinner, closes the dialog and passes the
				// caller's message to its handler.
				progressBar.setVisibility(View.GONE);
				alertDialog.dismiss();

				uiHandler.sendMessage(uiHandlerMsg);
				
			}else if (msg.what == HANDLER_WHAT_FOR_QQ_LOGIN){

				// Third-party login reply, shared by QQ and Weibo. Unlike the password path,
				// foxUser is set from the reply without checking isFoxUser.
				HttpUtils httpUtils = (HttpUtils) msg.obj;
				byte[] dataBytes = httpUtils.getData();
				String result = new String(dataBytes);

				String resultString = result.toString();

				try {
					JSONObject resultJson = new JSONObject(resultString);
					String success = resultJson.getString("hasValue");

					boolean hasValue = Boolean.parseBoolean(success);

					if (hasValue) {
						
						JSONObject data = resultJson.getJSONObject("data");

						Map<String, Object> user = new HashMap<String, Object>();

						user = JsonHelper.jsonObjectToMap(data, user);

						// 取出用户的信息
						setBaseUser((Map<String, Object>) (user .get("baseUser")));
						setFoxUser((Map<String, Object>) (user .get("foxUser")));

						boolean isModelUser = user.get("isModelUser").toString().toLowerCase().equals("true");
												
						if(isModelUser){

							setModelUser((Map<String, Object>)(user.get("modelUser")));
						}else{
							
							getInstance().setModelUser(new HashMap<String, Object>());
						}
					
						final String BUA_openAccount = ((Map<String, Object>) (user
								.get("baseUser"))).get("BUA_OpenAccount").toString();
						final String BUA_OpenPassword = ((Map<String, Object>) (user
								.get("baseUser"))).get("BUA_OpenPassword")
								.toString();

						// OpenFire 注册
						new Thread(new Runnable() {

							@Override
							public void run() {

								Log.i("","");
								// The XMPP account is registered first; only a result of 1 or 3
								// goes on to log in, and any other result or a failed login sends
								// code 0.
								int openFireState = getXmppUtils().registerUser(
										BUA_openAccount, BUA_OpenPassword);

								if (openFireState == 3 || openFireState == 1) {

									boolean isLogin = getXmppUtils().loginUser(BUA_openAccount,BUA_OpenPassword);

									if (isLogin) {

										setListener();

										mListenerHandler.sendEmptyMessage(136);

									} else {
										
										Log.e(LoginActivity.class.getName(),
												"富生活用户登录成功，openfire用户未登录成功");
										mListenerHandler.sendEmptyMessage(0);

									}
								} else {

									mListenerHandler.sendEmptyMessage(0);

								}
							}
						}).start();
					} 
				} catch (JSONException e)	{
					// A malformed reply is printed and nothing else happens, so no code 0 is sent.
					e.printStackTrace();
				}
			}
		}

	};

	private AlertDialog alertDialog = null;

	private final String APP_ID = "YOUR_QQ_APP_ID";
	private static final String APP_KEY = "YOUR_WEIBO_APP_KEY";
	/**
	 * Shared by the QQ and Weibo profile callbacks as the what value of their login request.
	 */
	private int HANDLER_WHAT_FOR_QQ_LOGIN = 87;


	@Override
	public void availableHandle(Presence presence) {

		// Logs the sender of an available presence; no state changes.
		System.out.println("好友上线-->>" + presence.getFrom());
	}

	@Override
	public void errorHandle(Presence presence) {

		System.out.println("---------errorHandle");

	}

	/**
	 * 对方有添加你为好友的请求信息
	 * 相当于对方发给你一个类型为subscribe的请求
	 * 对方发给你一个subscribe请求，表示对方希望加你为好友 你应该接受同意他
	 */
	@Override
	public void subscribeHandle(Presence presence) {
		
		// Names are the local parts of the JIDs. The sender's profile and verification text come
		// from the VCard lookup; if it fails the request is ignored, and existing friends are
		// skipped as well.
		final String toOpenFireAccount = StringUtils.parseName(presence.getTo());
		final String fromOpenFireAccount = StringUtils.parseName(presence.getFrom());
		Map<String, Object> tMap = null;
		
		try {
			
			tMap = getXmppUtils().getUserVCardInfo(toOpenFireAccount,fromOpenFireAccount);
			
		} catch (NetLinkFailedException e) {
			tMap = null;
			e.printStackTrace();
		}
		
		
		if (tMap != null) {


			boolean isdeleteMyMap = false;

			try {

				// An error while checking friendship drops the event without storing anything.
				isdeleteMyMap = getXmppUtils().isMyFriend(fromOpenFireAccount);

			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			MsgHelper currMsgHelper = new MsgHelper(ContextUtil.getInstance());
			
			

			if (!isdeleteMyMap) {


				// If a request between these two accounts is already stored, it is updated instead
				// of adding a second row; when isExistRequest also matches the 好友申请 marker it
				// returns with no change and no notification.
				if (currMsgHelper.isExistRequest(toOpenFireAccount,fromOpenFireAccount)) {
					
					
					//比较消息是否一样
					if(currMsgHelper.isExistRequest(toOpenFireAccount,fromOpenFireAccount, "好友申请")){


						return;
					}


					FoxMsg tFoxMsg = currMsgHelper.getRequestMsg(toOpenFireAccount,fromOpenFireAccount);

				
					//在更新保存的信息
					String comMsg = tFoxMsg.getMsgContent();
					
					// Drops the five-character prefix, so the content must be at least that long.
					// Example: "请求成功:hi" becomes "hi"; if that equals the new verification text
					// nothing changes.
					comMsg = comMsg.replaceFirst(comMsg.substring(0, 5), "");
					
					// Verification text is stored in the VCard map under "from_to"; a missing key
					// gives an empty string.
					String currMsgString = tMap.get(fromOpenFireAccount+ "_"+ toOpenFireAccount) == null ? "" : tMap.get(fromOpenFireAccount+ "_"+ toOpenFireAccount).toString();
							
					if (currMsgString.toString().equals(comMsg)) {
						return;
					}

					currMsgHelper.updateFriendRequest(toOpenFireAccount,fromOpenFireAccount, "好友申请:" + currMsgString,false);
					Log.i("","");
				} else {
					

					// New request: sender id, nickname and logo come from the VCard map, this
					// user's from getBaseUser and foxUserValue, and the content is 好友申请: plus the
					// verification text, marked unread.
					int openFireAccountId = Integer.parseInt(tMap .get("BUA_Id").toString());
					String serializableMap = tMap.get(fromOpenFireAccount + "_"+ toOpenFireAccount) == null ? "" : tMap.get(fromOpenFireAccount + "_"+ toOpenFireAccount).toString();

					String otherNickName = tMap.get("nickName").toString();
					String otherLogoUrl = tMap.get("Logo").toString();
					String accountId = getBaseUser().get("BUA_Id").toString();
					String myNickName = foxUserValue("FUA_NickName");
					String myLogoUrl = foxUserValue("FUA_Logo");

					String time = Long.toString(new Date().getTime());

					FoxMsg msg = new FoxMsg(openFireAccountId,
							fromOpenFireAccount, otherNickName, otherLogoUrl,
							Integer.parseInt(accountId), toOpenFireAccount,
							myNickName, myLogoUrl, "好友申请:"
									+ serializableMap, time, MsgType.FRIENDREQ,
							true);
					
					msg.setRead(false);
					
					//保存添加好友消息
					currMsgHelper.saveMsgs(msg, true);
				}

				// Every stored request, new or updated, is then announced the same way.
				SystemServiceHelper.setNotificationType(ContextUtil.getInstance());
				
				//开启预通知
				SystemServiceHelper.startPreNotification();

				
				// ContextUtil's context is used instead when no activity is current.
				Context activityContext = getCurrActivity();
				
				if(activityContext == null){

					activityContext = ContextUtil.getInstance();
				}
				
				// MainActivity gets a list refresh or badge update; NewFriendMsgActivity refreshes
				// its list through chatListener, which must have been set.
				if(activityContext instanceof MainActivity){
					
					setNotificationAndShowCount(toOpenFireAccount, fromOpenFireAccount, currMsgHelper);
					
				}else if(activityContext instanceof NewFriendMsgActivity){
					
					chatListener.executeRefurbish(currMsgHelper.getRequestMsg(toOpenFireAccount, fromOpenFireAccount));
					
				}else{

					
					// Notification id R.string.app_name is reused, so each friend-request or
					// service notification replaces the previous one; tapping opens
					// NewFriendMsgActivity and auto-cancels it.
					NotificationManager notificationManager = (NotificationManager) ContextUtil.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
					Notification notification = new Notification(com.valvatra.newfoxlife.R.drawable.icon,
							currMsgHelper.getRequestMsg(toOpenFireAccount, fromOpenFireAccount, "好友申请:").getFromNickName()+ " 请求添加你为好友",System.currentTimeMillis());//通知显示在通知栏上的信息
					notification.flags = Notification.FLAG_AUTO_CANCEL;// 当用户点击了Notification后自动清除

					Intent intent = new Intent(ContextUtil.getInstance(),NewFriendMsgActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
					PendingIntent pi = PendingIntent.getActivity(ContextUtil.getInstance(), R.string.app_name, intent, PendingIntent.FLAG_CANCEL_CURRENT);
					
					String contextString = currMsgHelper.getRequestMsg(toOpenFireAccount, fromOpenFireAccount, "好友申请:").getMsgContent();

					// The body shows the stored content after its five-character prefix. Example:
					// "好友申请:hello" shows "验证信息:hello".
					notification.setLatestEventInfo(ContextUtil.getInstance(), 
							currMsgHelper.getRequestMsg(toOpenFireAccount, fromOpenFireAccount, "好友申请:").getFromNickName()+ " 请求添加你为好友", "验证信息:"+ contextString.replaceFirst(contextString.substring(0, 5), ""),pi);

					notificationManager.notify(R.string.app_name, notification);
				}
			}
		}
	}


	/**
	 * 对方添加你为好友。已同意对方的请求，你就会收到一个对方为subscribed的请求信息
	 */
	@Override
	public void subscribedHandle(Presence presence) {
		// Names are JID local parts; the peer accepted, so the stored request is marked 请求成功, or,
		// if none exists, one is created from the VCard with that content.
		String fromAccount = StringUtils.parseName(presence.getFrom());
		String toAccount = StringUtils.parseName(presence.getTo());

		final MsgHelper currMsgHelper = new MsgHelper(ContextUtil.getInstance());
		
		if (currMsgHelper.isExistRequest(toAccount,fromAccount)) {

			

			String result = "";
			FoxMsg msg = currMsgHelper.getRequestMsg(toAccount, fromAccount);

			// Keeps the verification text after the first colon. Example: "好友申请:hi" gives "hi";
			// "好友申请:" splits into one part because trailing empties are dropped, giving " ";
			// "好友申请:a:b" gives ":a:b".
			String [] cint = msg.getMsgContent().split(":");

			if(cint.length == 1){
				
				result = " ";
			} else if (cint.length == 2 ){

				result = cint[1];
				
			}else{

				result = msg.getMsgContent().replaceFirst(cint[0], "");
			}

			currMsgHelper.updateFriendRequest(toAccount,
					fromAccount, "请求成功:"+ result , false);

		} else {

			try {

				// No stored request: the new row gets content 请求成功: with no verification text; a
				// failed lookup returns before any notification.
				Map<String, Object> tMap = getXmppUtils().getUserVCardInfo(toAccount,fromAccount);
				int openFireAccountId = Integer.parseInt(tMap.get("BUA_Id").toString());
				String myBUA_Id = getBaseUser().get("BUA_Id").toString();

				String time = "" + System.currentTimeMillis();

				String otherNickName = tMap.get("nickName").toString();
				String otherLogoUrl = tMap.get("Logo").toString();

				FoxMsg friendRequest = new FoxMsg(openFireAccountId ,fromAccount, otherNickName ,
						otherLogoUrl ,Integer.parseInt(myBUA_Id),
						toAccount ,foxUserValue("FUA_NickName") ,
						foxUserValue("FUA_Logo"), "请求成功:", time,MsgType.FRIENDREQ, true);

				MsgHelper msgHelper = new MsgHelper(ContextUtil.getInstance());
				
				//保存
				msgHelper.saveMsgs(friendRequest, true);
				
				currMsgHelper.updateFriendRequest(toAccount,
						fromAccount, "请求成功:", false);

			} catch (NetLinkFailedException e) {
				e.printStackTrace();
				return;
			}
		}
		
		SystemServiceHelper.setNotificationType(ContextUtil.getInstance());

		
		//开启预通知
		SystemServiceHelper.startPreNotification();
		
		
		// Same routing as subscribeHandle, except the fallback notification goes through
		// SystemServiceHelper.
		Context activityContext = getCurrActivity();
		
		if(activityContext == null){

			activityContext = ContextUtil.getInstance();
		}	
		

		if(activityContext instanceof MainActivity){
			
			setNotificationAndShowCount(toAccount, fromAccount, currMsgHelper);

    			
		}else if(activityContext instanceof NewFriendMsgActivity){
			
			chatListener.executeRefurbish(currMsgHelper.getRequestMsg(toAccount, fromAccount));
			
		}else{

			SystemServiceHelper.sendAddFriendHandlerNotification("对方同意了你的添加请求", currMsgHelper.getRequestMsg(toAccount, fromAccount, "请求成功:").getFromNickName());
		}


	}

	@Override
	public void unavailableHandle(Presence presence) {
		System.out.println("---------unavailableHandle");

	}
	
	/**
	 * 被对方删除了好友提示
	 */
	@Override
	public void unsubscribeHandle(Presence presence) {

		// getTaDeleteVcard decides between two paths: when true, the peer is removed locally with
		// its chat and request history and no notice is shown; otherwise the removal result
		// decides whether the request is marked 请求失败 and announced.
		final String fromAccount = StringUtils.parseName(presence.getFrom());
		final String toAccount = StringUtils.parseName(presence.getTo());
		
		
		try {
			
			boolean isBiDeleteVcard = getXmppUtils().getTaDeleteVcard(toAccount,fromAccount);

			if(isBiDeleteVcard){

				//未做任何事件的删除
				try {
					// History rows are keyed "to_from"; for example, to a and from b gives "a_b".
					getXmppUtils().setMyDeleteVcard(fromAccount);
					getXmppUtils().removeUserFromGroup(fromAccount);
					
					//删除好友聊天数据
					new MsgHelper(ContextUtil.getInstance()).deleteHistoryMsg(toAccount+"_"+fromAccount,MsgType.FRIENDCHAT);
					//新的好友数据
					new MsgHelper(ContextUtil.getInstance()).deleteHistoryMsg(toAccount+"_"+fromAccount,MsgType.FRIENDREQ);
					
				} catch (NetLinkFailedException e) {
					e.printStackTrace();
				}
				
				
			}else{
				
				boolean isDelete = false;
				
				try {
					// A network failure counts as not removed, so nothing is stored or shown.
					isDelete = getXmppUtils().removeUserFromGroup(fromAccount);
				} catch (NetLinkFailedException e1) {
					isDelete = false;
					e1.printStackTrace();
				}
				
				if(isDelete){

					MsgHelper msgHelper = new MsgHelper(ContextUtil.getInstance());
					//删除成功
					FoxMsg foxMsg = msgHelper.getRequestMsg(toAccount, fromAccount);
					String content = null;
					
					if(foxMsg != null){

						// The three checks are separate ifs, but their lengths exclude each other.
						// Example: "好友申请:hi" gives "hi" and one part gives " "; with more parts,
						// replace removes every occurrence of the first part, not only the first.
						String[] cont = foxMsg.getMsgContent().split(":");

						if(cont.length == 1){
							
							content = " ";
						} if (cont.length == 2 ){
							
							content = cont[1];
							
						}if( cont.length > 2){
							
							content = foxMsg.getMsgContent().replace(cont[0], "");
						}

						msgHelper.updateFriendRequest(toAccount, fromAccount, "请求失败:"+content,false);
					}else{
						
							try {
								// No stored request: a new 请求失败 row is built from the VCard; a
								// failed lookup returns before any notification.
								Map<String, Object> tMap = getXmppUtils().getUserVCardInfo(StringUtils.parseName(presence.getTo()),fromAccount);
									
								int openFireAccountId = Integer.parseInt(tMap.get("BUA_Id").toString());

								String otherNickName = tMap.get("nickName").toString();
								String otherLogoUrl = tMap.get("Logo").toString();
								
								String currBUA_id = getBaseUser().get("BUA_Id").toString();
								
								String currUser = foxUserValue("FUA_NickName");
								String currFUA_Logo = foxUserValue("FUA_Logo");
								
								FoxMsg friendRequest = null;
								
								friendRequest = new FoxMsg(openFireAccountId ,fromAccount, otherNickName ,
										otherLogoUrl ,Integer.parseInt(currBUA_id),
										toAccount ,currUser , currFUA_Logo, "请求失败:", ""+System.currentTimeMillis(),
										MsgType.FRIENDREQ, true);
							
								new MsgHelper(ContextUtil.getInstance()).saveMsgs(friendRequest, true);
								
								msgHelper.updateFriendRequest(toAccount, fromAccount, "请求失败:",false);
								
							} catch (NetLinkFailedException e) {
								return;
							}
					}
					
					SystemServiceHelper.setNotificationType(ContextUtil.getInstance());
					//开启预通知
					SystemServiceHelper.startPreNotification();

					// Same routing as the other handlers; the fallback notice says the peer
					// declined.
					Context activityContext = getCurrActivity();
					
					if(activityContext == null){

						activityContext = ContextUtil.getInstance();
					}

					if(activityContext instanceof MainActivity){

						
						setNotificationAndShowCount(toAccount, fromAccount, msgHelper);
						
					}else if(activityContext instanceof NewFriendMsgActivity){
						
						chatListener.executeRefurbish(msgHelper.getRequestMsg(toAccount, fromAccount));
					}else{
						
						SystemServiceHelper.sendAddFriendHandlerNotification("对方拒绝了你的添加请求",msgHelper.getRequestMsg(toAccount, fromAccount, "请求失败").getFromNickName());
					}
				}
			}
		}  catch (NetLinkFailedException e) {
			// A failure in getTaDeleteVcard ends the handler with nothing changed.
			return;
		}
	}
	
	/**
	 * Callers check first that the current activity is MainActivity, since it is cast here. On the
	 * message tab the list is refreshed; otherwise the badge is found by position (bottom bar
	 * child 2, its child 0, whose child 1 is the TextView), so this depends on that layout order.
	 */
	private void setNotificationAndShowCount(String toAccount,String fromAccount,MsgHelper msgHelper){

		LinearLayout view = (LinearLayout) getCurrActivity().findViewById(R.id.fox_bottom_navigation_all_layout);
		
		if(((MainActivity)getCurrActivity()).getEnumMain() == EnumMain.MESSAGEMAIN){
			
			chatListener.executeRefurbish(msgHelper.getRequestMsg(toAccount, fromAccount));

		}else{
			
			FrameLayout linearLayout = (FrameLayout) ((LinearLayout) view.getChildAt(2)).getChildAt(0);
			
			final TextView textView = (TextView) linearLayout.getChildAt(1);
			
			// Counts unread messages for the local account; zero leaves the badge as it was. The
			// change goes through mListenerHandler so setText runs on that handler's thread.
			int unRead =	new MsgHelper(ContextUtil.getInstance()).getAllUnreadCount(toAccount);
			
			if(unRead != 0){
				
				Message message = Message.obtain();
				message.obj = textView;
				message.arg1 = unRead;
				message.what = SHOW_UNREAD_COUNT;
				
				mListenerHandler.sendMessage(message);
			}
		}
		
	}

	@Override
	public void unsubscribedHandle(Presence presence) {
		System.out.println("---------unsubscribedHandle");

	}

	/**
	 * Set by the screen that shows the message or request list; the refresh paths call it
	 * directly, so it must be set while such a screen is current.
	 */
	UpdateChatListener chatListener = null;
	
	public void setUpdateChatListener(UpdateChatListener chatListener){

		this.chatListener = chatListener;
	}
	
	@Override
	public void handlerUserMessage(Msg msgs) {
		
		//非法消息
		if(msgs.getType()!= MsgType.FRIENDCHAT){
			
			// Non-chat messages are checked by body shape: CIRCLEMSG and DIRBS bodies must split
			// on "___" into 4 or 2 parts. Example: "a___b" passes, "a___b___c" is dropped, and
			// "a___b___" counts as 2 since trailing empties are dropped. Other types pass
			// unchecked.
			if(msgs.getType() == MsgType.CIRCLEMSG){
				
				if(msgs.getBody().split("___").length != 4
						&& msgs.getBody().split("___").length != 2){

					return;
				}
				
			}else if(msgs.getType() == MsgType.DIRBS){
				
				String[] splString = msgs.getBody().split("___");
				
				if( splString.length != 4
						&& msgs.getBody().split("___").length != 4
						&& msgs.getBody().split("___").length != 2){
					
					return;
				}
				
				
			}else{
				
				if(msgs.getType() == MsgType.TASKMSG){
				}
			}
		}
		
		// MsgFactory picks the handler object for this message and receives chatListener and
		// mListenerHandler along with it.
		MsgFactory msgFactory = new MsgFactory(msgs, chatListener,mListenerHandler);
		MsgParent msgParent = msgFactory.getMsgHandler();
		msgParent.handlerUserMsg();
	}

	@Override
	public void handlerServiceMessage(Msg msgs) {

		// Service messages are stored with -1 as sender id and empty sender name and logo, marked
		// unread; a logged-in base user with BUA_Id is required.
		FoxMsg showMsg = new FoxMsg(-1, msgs.getFrom(), "", "", Integer.parseInt(getBaseUser().get("BUA_Id").toString()), msgs.getTo(), 
				foxUserValue("FUA_NickName"),foxUserValue("FUA_Logo"), msgs.getBody(), msgs.getTime(),msgs.getType(), true);
		showMsg.setRead(false);
		
		MsgHelper currMsgHelper = new MsgHelper(ContextUtil.getInstance());
		currMsgHelper.saveMsgs(showMsg, true);
		
		SystemServiceHelper.setNotificationType(ContextUtil.getInstance());
		//开启预通知
		SystemServiceHelper.startPreNotification();
		
		Context activityContext = getCurrActivity();
		
		if(activityContext == null){

			activityContext = ContextUtil.getInstance();
		}
		
		
		// Same routing as the presence handlers, but the badge counts unread messages for the
		// message's target account and the list screen here is ServiceMsgActivity.
		if(activityContext instanceof MainActivity){

			LinearLayout view = (LinearLayout) getCurrActivity().findViewById(R.id.fox_bottom_navigation_all_layout);
			if(((MainActivity)activityContext).getEnumMain() == EnumMain.MESSAGEMAIN){
				
				chatListener.executeRefurbish(showMsg);
				
			}else{
				
				LinearLayout linearLayout = (LinearLayout) view.getChildAt(2);
				FrameLayout itemNumPage = (FrameLayout) linearLayout.getChildAt(0);
					
				final TextView textView = (TextView) itemNumPage.getChildAt(1);
				
				int unRead =	new MsgHelper(ContextUtil.getInstance()).getAllUnreadCount(showMsg.getToOpenAccount());
				
				if(unRead != 0){
					
					Message message = Message.obtain();
					message.obj = textView;
					message.arg1 = unRead;
					message.what = SHOW_UNREAD_COUNT;
					
					mListenerHandler.sendMessage(message);
				}
				
				
			}
		}else if(activityContext instanceof ServiceMsgActivity){
			
			chatListener.executeRefurbish(showMsg);
			
		}else{
			
			String tickerText = "";
			// CIRCLEMSG gets the post-deleted text; every other type gets the other deletion text.
			if(showMsg.getMsgType() == MsgType.CIRCLEMSG){
				tickerText = "你的帖子被管理员删除啦,去看看原因吧";
			}else{
				tickerText = "你的点滴被管理员删除啦,去看看原因吧";
			}
			
			NotificationManager notificationManager = (NotificationManager) ContextUtil.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification(com.valvatra.newfoxlife.R.drawable.icon,
					tickerText,System.currentTimeMillis());//通知显示在通知栏上的信息
			notification.flags = Notification.FLAG_AUTO_CANCEL;

			Intent intent = new Intent(ContextUtil.getInstance(),ServiceMsgActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent pi = PendingIntent.getActivity(ContextUtil.getInstance(), R.string.app_name, intent, PendingIntent.FLAG_CANCEL_CURRENT);

			notification.setLatestEventInfo(ContextUtil.getInstance(), tickerText , "系统消息",pi);

			// Same id as the friend-request notification, so one replaces the other; tapping opens
			// ServiceMsgActivity.
			notificationManager.notify(R.string.app_name, notification);
		}
		
	}


	/**
	 * Returns "" when the fox map is null or lacks the key, so FoxMsg rows can be built for
	 * non-fox users; getFoxUser may first reload from the cache.
	 */
	public String foxUserValue(String key) {
		Map<String, Object> fox = getFoxUser();
		Object value = fox == null ? null : fox.get(key);
		return value == null ? "" : value.toString();
	}

	/**
	 * Of the QQ callbacks, only onGetUserInfoComplete does anything; the others are empty.
	 */
	@Override
	public void onLoginComplete(QQLoginInfo qqLoginInfo) {
	}

	@Override
	public void onLoginTestComplete(String info) {
	}

	@Override
	public void onLoginError() {
	}

	@Override
	public void onLoginCancel() {
	}

	@Override
	public void onGetUserInfoComplete(QQUserInfo qqUserInfo) {
		// 返回qqLoginInfo的信息
		Log.i("msg", "返回qqLoginInfo的信息" + qqUserInfo.getOpenId());

		// Needs progressBar from showLoginDialog. Posts the QQ profile to the login action with
		// HANDLER_WHAT_FOR_QQ_LOGIN; sex is true only for gender "男".
		progressBar.setVisibility(View.VISIBLE);
		
		String urlString = mThirdLoginContext.getString(R.string.url_webroot)
				+ mThirdLoginContext.getString(R.string.action_login);
		Map<String, Object> parms = new HashMap<String, Object>();
		parms.put("openId", qqUserInfo.getOpenId());
		parms.put("nickName", qqUserInfo.getNickname());
		parms.put("logoUrl", qqUserInfo.getQQIcon2());
		parms.put("sex", qqUserInfo.getGender().equals("男"));

		new HttpUtils().httpPostContent(ContextUtil.getInstance(), urlString, parms,
				mListenerHandler, HANDLER_WHAT_FOR_QQ_LOGIN, false);
	}

	@Override
	public void onGetUserInfoTestComplete(String info) {
	}

	@Override
	public void onGetUserInfoError() {
	}

	@Override
	public void onGetUserInfoCancel() {
	}

	// OpenFire自动登陆重写接口
	@Override
	public boolean OpenFireLogin() {
		
		// Auto-login hook for XmppUtils. With no stored user it returns true at once, so a guest
		// counts as success; otherwise it logs in with BUA_OpenAccount and BUA_OpenPassword and
		// registers listeners on success.
		boolean state = true;

		Map<String, Object> user =	getBaseUser();
		
		// The condition reduces to a non-null, non-empty map.
		if(user!= null && ( user == null || user.size( ) != 0) ){
			

			String account = getBaseUser().get("BUA_OpenAccount").toString();
			String password = getBaseUser().get("BUA_OpenPassword").toString();
			
			
			state = xmppUtils.loginUser(account, password);
			
			if(state){
				
				setListener();
			}
		}else{

			//未登录直接返回成功  
			Log.i("XMPP", "随便逛逛的用户!");
			
			return true;
		}
		
		return state;
	}
}
