/*
 * Runs the sign-in screen: a user signs in with an account and password, or through QQ or Sina
 * Weibo, and each path posts to the same server login action. The server's reply arrives on the
 * main-thread handler. On success, setNewAppManagerValue stores the user maps in the shared
 * NewFoxAppManager and the raw reply is cached. A background thread then registers and logs in the
 * chat (XMPP) account whose credentials came in that reply. That thread reports back through
 * handler messages, so saving preferences, opening MainActivity and clearing state on failure all
 * happen on the main thread.
 */
package com.valvatra.newfoxlife;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.ThirdPartyLogin.QQLoginInfo;
import com.brasavel.ThirdPartyLogin.QQThirdPartyLogin;
import com.brasavel.ThirdPartyLogin.QQUserInfo;
import com.brasavel.ThirdPartyLogin.sina.openapi.UsersAPI;
import com.brasavel.ThirdPartyLogin.sina.openapi.models.User;
import com.brasavel.asmack.NetLinkFailedException;
import com.brasavel.asmack.XmppUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.valvatra.newfoxlife.baseActivity.FoxBaseActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面
 */
@SuppressLint("HandlerLeak")
public class LoginActivity extends FoxBaseActivity implements View.OnClickListener,QQThirdPartyLogin.OnLoginListener {
	private EditText usernamEditText, passwordEditText;
	private Button btnForget, btnLoading, btnRegister,btnBrowsing;
	private ImageButton btnQQLoading,btnSinaLoading;
	/**
	 * Sent as the "passID" extra when the registration screen is opened.
	 */
	private String passID = "1";
	/**
	 * The what codes below route each message to a branch of handleMessage; they must stay
	 * distinct.
	 */
	private final int HANDLER_WHAT_FOR_LOGIN_FAILD=0;
	private final int HANDLER_WHAT_FOR_FOX_LOGIN=34;
	private final int HANDLER_WHAT_FOR_OPENFIRE_LOGIN=51;
	private final int HANDLER_WHAT_FOR_QQ_LOGIN=68;
	private QQThirdPartyLogin qqThirdPartyLogin;
	/**
	 * Handed to the QQThirdPartyLogin constructor in onCreate.
	 */
	private final String APP_ID="YOUR_QQ_APP_ID";
    /**
     * Set by AuthListener.onComplete from the Bundle returned by Weibo authorization.
     */
    private Oauth2AccessToken mAccessToken;
    /**
     * Built in onCreate; onClick starts authorization with it and onActivityResult feeds the
     * result back to it.
     */
    private SsoHandler mSsoHandler;
    
    private AuthInfo mAuthInfo;	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires requestWindowFeature before setContentView, so the no-title flag must
		// come first.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		NewFoxAppManager.getInstance().addActivity(this);
		setContentView(R.layout.fox_login_activity);
		NewFoxAppManager.getInstance().addActivity(this);
		usernamEditText = (EditText) findViewById(R.id.editText_login_userName);
		passwordEditText = (EditText) findViewById(R.id.editText_login_password);
		// Shows the forget-password button only while the password field is empty.
		passwordEditText.addTextChangedListener(watcher);
		btnForget = (Button) findViewById(R.id.button_login_forget_password);
		btnForget.setOnClickListener(this);
		btnLoading = (Button) findViewById(R.id.button_login_loading);
		btnLoading.setOnClickListener(this);
		btnQQLoading = (ImageButton) findViewById(R.id.button_login_qq_loading);
		btnQQLoading.setOnClickListener(this);
		
		//QQ登录
		qqThirdPartyLogin = new QQThirdPartyLogin(this, this, APP_ID);
		// Gets the login and user-info callbacks; onGetUserInfoComplete is the one that calls the
		// server.
		qqThirdPartyLogin.setOnLoginListener(this);
		
		//sina微博登录
		btnSinaLoading = (ImageButton) findViewById(R.id.button_login_sina_loading);
		btnSinaLoading.setOnClickListener(this);
		
		btnRegister = (Button) findViewById(R.id.button_login_register);
		btnRegister.setOnClickListener(this);
		btnBrowsing=(Button)findViewById(R.id.button_login_browsing);
		btnBrowsing.setOnClickListener(this);
		

		// 判断是否登陆过
		SharedPreferences share = getSharedPreferences("AP", Context.MODE_PRIVATE);
		String account = share.getString("account", "");
		String password = share.getString("password", "");
		if (!account.equals("") && !password.equals("")) {
			usernamEditText.setText(account);
			passwordEditText.setText(password);
		}
		
		/** 创建weiboAPI对象 */
        mAuthInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "http://www.sina.com",
        		"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        // Needs mAuthInfo, so it must be built after it.
        mSsoHandler = new SsoHandler(LoginActivity.this, mAuthInfo);
	}

	/**
	 * Copies the server's "data" map into NewFoxAppManager. baseUser is always set. foxUser and
	 * modelUser are set only when their flags read "true" in any case; otherwise they get an empty
	 * map, not null, which the password branch checks later. canGet uses parseBoolean, so any text
	 * other than "true" gives false. A missing flag key makes toString throw before the later
	 * fields are set.
	 */
	@SuppressLint("DefaultLocale")
	private void setNewAppManagerValue(Map<String, Object> map) {

		NewFoxAppManager.getInstance().setBaseUser((Map<String, Object>) map.get("baseUser"));

		boolean isFoxUser = map.get("isFoxUser").toString().toLowerCase().equals("true");
		if (isFoxUser) {
			NewFoxAppManager.getInstance().setFoxUser((Map<String, Object>) map.get("foxUser"));
		}else {
			NewFoxAppManager.getInstance().setFoxUser(new HashMap<String, Object>());
		}

		boolean isModelUser =  map.get("isModelUser").toString().toLowerCase().equals("true");
		if (isModelUser) {
			NewFoxAppManager.getInstance().setModelUser(
					(Map<String, Object>) map.get("modelUser"));
		}else {
			NewFoxAppManager.getInstance().setModelUser(new HashMap<String, Object>());
		}

		boolean isTask = Boolean.parseBoolean(map.get("canGet").toString()
				.toLowerCase());
		NewFoxAppManager.getInstance().setIsFinishTask(isTask);
	}

	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Typing "a" gives length 1 and hides the button; deleting it gives length 0 and shows
			// it again.
			if (s.length() != 0)
				btnForget.setVisibility(View.INVISIBLE);
			else
				btnForget.setVisibility(View.VISIBLE);

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	};

	/**
	 * Created while the activity is built on the main thread, so every branch runs on the UI
	 * thread and may touch views. Messages with any other what code are ignored.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Both QQ and Weibo replies arrive here, since both post with this code. msg.obj is
			// the HttpUtils that made the request, and its bytes are decoded with the platform
			// default charset.
			if (msg.what == HANDLER_WHAT_FOR_QQ_LOGIN) {
				HttpUtils httpUtils = (HttpUtils) msg.obj;
				byte[] byteData = httpUtils.getData();
				String str = new String(byteData);
				try {
					JSONObject jsonObject = new JSONObject(str);
					// hasValue is read as text, so only "true" in any case counts as success. Any
					// other value shows the server's data.msg instead.
					boolean bl = Boolean.parseBoolean(jsonObject.getString("hasValue"));

					if (bl) {
						Map<String, Object> map = (Map<String, Object>) new HashMap();
						map = (Map<String, Object>) JsonHelper.jsonObjectToMap(jsonObject.getJSONObject("data"), map);
						setNewAppManagerValue(map);
						
						NewFoxAppManager.getInstance().saveUserCache(
								LoginActivity.this, str);
						
						// 先注册openfire与登录
						final String BUA_openAccount = ((Map<String, Object>) map.get("baseUser")).get("BUA_OpenAccount").toString();
						final String BUA_OpenPassword = ((Map<String, Object>) map.get("baseUser")).get("BUA_OpenPassword").toString();
						// Registration and login go over the network, so they run off the main
						// thread and report back only through handler messages.
						new Thread(new Runnable() {
							@Override
							public void run() {
								XmppUtils xmppUtils=NewFoxAppManager.getInstance().getXmppUtils();
								int result=  xmppUtils.registerUser(BUA_openAccount,BUA_OpenPassword);
								// This local holds the base-user map. The nickname and id come
								// from it, and the logo comes from the fox-user map, blank when
								// absent.
								Map<String, Object> foxUser=NewFoxAppManager.getInstance().getBaseUser();
								// Only results 1 and 3 go on to login; any other code ends as a
								// failure message.
								if(result==3||result==1){
									// 继续登入
									boolean loginResult = NewFoxAppManager
											.getInstance().getXmppUtils()
											.loginUser(BUA_openAccount, BUA_OpenPassword);
									if (loginResult) {
										// A vCard upload error is only printed; the login still
										// counts as successful.
										if(foxUser!=null){
											try {
												Object foxLogo = NewFoxAppManager.getInstance().getFoxUser().get("FUA_Logo");
												xmppUtils.setMyVcard(foxUser.get("BUA_NickName").toString(), foxLogo == null ? "" : foxLogo.toString(),foxUser.get("BUA_Id").toString());
											} catch (NetLinkFailedException e) {
												e.printStackTrace();
											}
										}
										handler.sendEmptyMessage(HANDLER_WHAT_FOR_OPENFIRE_LOGIN);
									}  else {
										Log.e(LoginActivity.class.getName(), "富生活用户登录成功，openfire用户未登录成功");
										handler.sendEmptyMessage(HANDLER_WHAT_FOR_LOGIN_FAILD);
									}
								}else {
									handler.sendEmptyMessage(HANDLER_WHAT_FOR_LOGIN_FAILD);
								}
							}
						}).start();
					} else {
						// Close the dialog before the toast, because no later message will close
						// it on this path.
						if(progressDialog!=null){
							progressDialog.dismiss();
						}
						Map<String, Object> map = (Map<String, Object>) new HashMap();
						map = (Map<String, Object>) JsonHelper.jsonObjectToMap(jsonObject.getJSONObject("data"), map);
						Toast.makeText(LoginActivity.this, map.get("msg").toString(), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					// Bad JSON in the reply goes through the same failure branch, which also
					// clears the stored user maps.
					handler.sendEmptyMessage(HANDLER_WHAT_FOR_LOGIN_FAILD);
					e.printStackTrace();
				}
			}else if (msg.what == HANDLER_WHAT_FOR_FOX_LOGIN) {
				// The reply to a password login has the same shape as the third-party reply.
				HttpUtils httpUtils = (HttpUtils) msg.obj;
				byte[] byteData = httpUtils.getData();
				String str = new String(byteData);
				try {
					JSONObject jsonObject = new JSONObject(str);
					boolean bl = Boolean.parseBoolean(jsonObject.getString("hasValue"));

					if (bl) {
						Map<String, Object> loginMap = new HashMap();
						loginMap = JsonHelper.jsonObjectToMap(jsonObject.getJSONObject("data"), loginMap);
						setNewAppManagerValue(loginMap);
						
						NewFoxAppManager.getInstance().saveUserCache(
								LoginActivity.this, str);
						
						// A missing baseUser key throws here, and the broad catch below turns that
						// into the failure message.
						final String openname = ((Map<String, Object>) loginMap.get("baseUser")).get("BUA_OpenAccount").toString();
						final String openpassString = ((Map<String, Object>) loginMap.get("baseUser")).get("BUA_OpenPassword").toString();
						new Thread(new Runnable() {
							@Override
							public void run() {
								
								XmppUtils xmppUtils=NewFoxAppManager.getInstance().getXmppUtils();
								int result = xmppUtils.registerUser(openname, openpassString);
								if(result == 3||result == 1){
									//开始登入
									boolean loginResult = xmppUtils.loginUser(openname, openpassString);
									if (loginResult) {
										// An empty fox-user map means isFoxUser was not "true".
										// That user is sent to RegisterSetMemberInfoActivity with
										// the parsed int BUA_Id, passID "1" and BUA_Account, and
										// no handler message is sent.
										if(NewFoxAppManager.getInstance().getFoxUser() != null && !NewFoxAppManager.getInstance().getFoxUser().isEmpty()){
											try {
												xmppUtils.setMyVcard(NewFoxAppManager.getInstance().getFoxUser().get("FUA_NickName").toString(),NewFoxAppManager.getInstance().getFoxUser().get("FUA_Logo").toString(),NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id").toString());
											} catch (NetLinkFailedException e) {
												e.printStackTrace();
											}
											handler.sendEmptyMessage(HANDLER_WHAT_FOR_OPENFIRE_LOGIN);
										} else{

											Intent intent = new Intent(LoginActivity.this,RegisterSetMemberInfoActivity.class);
											intent.putExtra("BUA_Id", Integer.parseInt(NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id").toString()));
											intent.putExtra("passID", "1");
											intent.putExtra("num", NewFoxAppManager.getInstance().getBaseUser().get("BUA_Account").toString());
											startActivity(intent);
										}
									} else {
										Log.e(LoginActivity.class.getName(), "富生活用户登录成功，openfire用户未登录成功");
										handler.sendEmptyMessage(HANDLER_WHAT_FOR_LOGIN_FAILD);
									}
								}else {
									handler.sendEmptyMessage(HANDLER_WHAT_FOR_LOGIN_FAILD);
								}
							}
						}).start();
					} else {
						if(progressDialog!=null){
							progressDialog.dismiss();
						}
						Map<String, Object> map = (Map<String, Object>) new HashMap();
						map = (Map<String, Object>) JsonHelper.jsonObjectToMap(jsonObject.getJSONObject("data"), map);
						Toast.makeText(LoginActivity.this, map.get("msg").toString(), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(HANDLER_WHAT_FOR_LOGIN_FAILD);
				}
			}else if(msg.what==HANDLER_WHAT_FOR_OPENFIRE_LOGIN){
				if(progressDialog!=null){
					progressDialog.dismiss();
				}
				SharedPreferences.Editor editor = getSharedPreferences("AP", Context.MODE_PRIVATE).edit();
				// A non-empty BUA_OpenId after trim marks a third-party sign-in. For example, a
				// password login with BUA_OpenId "" keeps the typed account and password, while a
				// QQ login with an id blanks both, and openId is stored either way.
				String Openpassword = NewFoxAppManager.getInstance().getBaseUser().get("BUA_OpenId").toString().trim();
				editor.putString("account",usernamEditText.getText().toString());
				editor.putString("password", passwordEditText.getText().toString());
				editor.putString("openId", NewFoxAppManager.getInstance().getBaseUser().get("BUA_OpenId").toString());
				if(Openpassword.length()>0){
					editor.putString("account", "");
					editor.putString("password","");
				}
				// commit writes to disk synchronously before the next screen opens.
				editor.commit();
				Intent intent = new Intent(LoginActivity.this, MainActivity.class);
				startActivity(intent);
				// Finishing removes the login screen, so Back from MainActivity does not return
				// here.
				finish();
			}else if(msg.what==HANDLER_WHAT_FOR_LOGIN_FAILD){
				// Clears all three user maps to null, not to empty maps, and closes the chat
				// connection left by a partial login.
				if(progressDialog!=null){
					progressDialog.dismiss();
				}
				Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
				NewFoxAppManager.getInstance().setBaseUser(null);
				NewFoxAppManager.getInstance().setFoxUser(null);
				NewFoxAppManager.getInstance().setModelUser(null);
				NewFoxAppManager.getInstance().getXmppUtils().closeConnection(null);
			}
		};
	};
	
	@Override
	public void onClick(View v) {
		// Each button is checked in its own if, and the first match does not return early; only
		// one id can match a given view.
		if (v.getId() == btnForget.getId()) {
			Intent intent = new Intent();
			intent.setClass(this, FoxForgetPasswordPhoneVerificationActivity.class);
			startActivity(intent);
		}
		if (v.getId() == btnLoading.getId()) {
			// Only an exactly empty field is rejected, so a value of spaces still gets sent.
			if (usernamEditText.getText().toString().equals("")) {
				Toast.makeText(LoginActivity.this, "用戶名不能为空", Toast.LENGTH_SHORT).show();
			} else if (passwordEditText.getText().toString().equals("")) {
				Toast.makeText(LoginActivity.this, "用戶密码不能为空", Toast.LENGTH_SHORT).show();
			}else{
				HttpUtils httpUtils=new HttpUtils();
				String path = getString(R.string.url_webroot)+ getString(R.string.action_login);
				Map<String, Object> map=new HashMap<String, Object>();
				map.put("account", usernamEditText.getText().toString());
				map.put("password", passwordEditText.getText().toString());
				// The dialog opens before the post; a handler branch closes it when the reply or
				// failure arrives.
				showLoadProgressDialog(LoginActivity.this);
				// The reply comes back to handler with the FOX_LOGIN code, and msg.obj is this
				// HttpUtils.
				httpUtils.httpPostContent(LoginActivity.this, path, map, handler, HANDLER_WHAT_FOR_FOX_LOGIN, false, false);
			}
		}
		if(v.getId()==btnQQLoading.getId()){
			// The server is called only after QQ reports user info, in onGetUserInfoComplete.
			qqThirdPartyLogin.Login();
		}
		if(v.getId() == btnSinaLoading.getId()){
			// The Weibo result comes back through onActivityResult, which hands it to mSsoHandler,
			// which calls AuthListener.
			mSsoHandler.authorize(new AuthListener());
		}
		if (v.getId() == btnRegister.getId()) {
			Intent intent = new Intent(LoginActivity.this,FoxRegisterPhoneVerificationActivity.class);
			intent.putExtra("passID", passID);
			startActivity(intent);
		}
		// Opens MainActivity without signing in and sets no user state.
		if(v.getId() == btnBrowsing.getId()){
			Intent intent = new Intent();
			intent.setClass(this, MainActivity.class);
			startActivity(intent);
			finish();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that reach the activity rather than a child view hide the soft keyboard, then go
		// on to the default handling.
		InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		im.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		return super.onTouchEvent(event);
	}

	@Override
	public void onLoginComplete(QQLoginInfo qqLoginInfo) {
		// Only shows the progress dialog; the handler closes it once the server replies.
		this.showLoadProgressDialog(LoginActivity.this);
	}

	@Override
	public void onLoginTestComplete(String info) {
		Log.i("msg", "返回的信息"+info);
	}

	@Override
	public void onLoginError() {
		
	}

	@Override
	public void onLoginCancel() {
		
	}

	@Override
	public void onGetUserInfoComplete(QQUserInfo qqUserInfo) {
		Log.i("msg", "返回qqLoginInfo的信息"+qqUserInfo.getOpenId());

		// Uses the same login action as the password form but sends the QQ open id, nickname, icon
		// and sex instead. Sex is true only when the gender equals "男".
		String path = getString(R.string.url_webroot)+ getString(R.string.action_login);
		Map<String, Object> parms=new HashMap<String, Object>();
		parms.put("openId", qqUserInfo.getOpenId());
		parms.put("nickName", qqUserInfo.getNickname());
		parms.put("logoUrl", qqUserInfo.getQQIcon2());
		parms.put("sex", qqUserInfo.getGender().equals("男")?true:false);
		HttpUtils httpUtils=new HttpUtils();
		// Uses the QQ_LOGIN code, so the handler's third-party branch handles the reply.
		httpUtils.httpPostContent(LoginActivity.this, path, parms, handler, HANDLER_WHAT_FOR_QQ_LOGIN, false);
	}

	@Override
	public void onGetUserInfoTestComplete(String info) {
		Log.i("msg", "--返回onGetUserInfoTestComplete--的信息:"+info);
	}

	@Override
	public void onGetUserInfoError() {
		
	}

	@Override
	public void onGetUserInfoCancel() {
		
	}
	
	/**
	 * Every result is also handed to mSsoHandler so that Weibo SSO can finish and call
	 * AuthListener.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// SSO 授权回调
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Receives the result of Weibo authorization started from onClick.
	 */
	class AuthListener implements WeiboAuthListener {
        @Override
        public void onComplete(Bundle values) {
        	// The dialog stays open until the handler or one of the error paths below closes it.
        	showLoadProgressDialog(LoginActivity.this);
            // 从 Bundle 中解析 Token
            mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            mAccessToken.getUid();
            // With a valid token, the numeric uid is read from it and the user's profile is
            // requested; the result goes to mListener.
            if (mAccessToken.isSessionValid()) {
            	/**Users API   */
                UsersAPI mUsersAPI = new UsersAPI(LoginActivity.this,"YOUR_WEIBO_APP_KEY", mAccessToken);
                long uid = Long.parseLong(mAccessToken.getUid());
                mUsersAPI.show(uid, mListener);
            } else {
                // An invalid session ends here with the dialog closed and a failure toast.
                if(progressDialog!=null){
                    progressDialog.dismiss();
                }
                Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onCancel() {
            Toast.makeText(LoginActivity.this,R.string.action_aboutUs, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Toast.makeText(LoginActivity.this,
                    "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
	
	/**   微博 OpenAPI 回调接口。   */
    private RequestListener mListener = new RequestListener() {
        @Override
        public void onComplete(String response) {
            if (!TextUtils.isEmpty(response)) {
                // 调用 User#parse 将JSON串解析成User对象
                User user = User.parse(response);
        		String path = getString(R.string.url_webroot)+ getString(R.string.action_login);
        		Map<String, Object> parms=new HashMap<String, Object>();
        		parms.put("openId", user.idstr);
        		parms.put("nickName", user.screen_name);
        		parms.put("logoUrl", user.avatar_hd);
        		String sexString = user.gender;
        		boolean isMale=false;
        		// Only "m" counts as male; any other gender value sends false.
        		if(sexString.equals("m")){ // m：男
        			isMale=true;
        		}
        		parms.put("sex", isMale);
        		HttpUtils httpUtils=new HttpUtils();
        		httpUtils.httpPostContent(LoginActivity.this, path, parms, handler, HANDLER_WHAT_FOR_QQ_LOGIN, false);
            }
        }
        @Override
        public void onWeiboException(WeiboException exception) {
        	Log.i("dwb", "dwb");
        	exception.getMessage();
        	// A Weibo API error closes the dialog opened in AuthListener.onComplete and shows the
        	// generic failure toast.
        	if(progressDialog!=null){
        		progressDialog.dismiss();
        	}
        	Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
        }
    };
    
}
