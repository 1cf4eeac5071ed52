/*
 * Registers an account in two stages, an HTTP post to the server and then an XMPP registration and
 * login, before opening RegisterSetMemberInfoActivity. onClick checks that account and password
 * are non-empty, shows the loading layout and progress dialog, and posts them; the reply reaches
 * handler as HANDLER_WHAT_FOR_REGISTER. handler parses the JSON and on success runs the XMPP calls
 * on worker threads, which report back to the same handler with the CORRECT or ERROR codes, so
 * view changes happen on the main thread. The loginInfoMap and id fields carry the server's user
 * data from the reply to the final screen switch.
 */
package com.valvatra.newfoxlife;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.baseActivity.FoxBaseActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends FoxBaseActivity implements View.OnClickListener{
	
	/**
	 * Message codes shared by the HTTP callback and the worker threads; handler dispatches on
	 * msg.what against them.
	 */
	private final int HANDLER_WHAT_FOR_REGISTER = 0x0011;
	
	private final int HANDLER_WHAT_FOR_REGISTER_ERROR = 0x0000;
	private final int HANDLER_WHAT_FOR_REGISTER_CORRECT = 0x0022;
	
	private ImageButton btnBack;
	private Button btnRegist;
	private EditText account;
	private EditText password;
	
	private RelativeLayout layout;
	/**
	 * BUA_Id from the server reply, set before XMPP registration and passed to the next screen.
	 */
	private int id;
	private TextView agreementTextView;
	
	private Map<String, Object> loginInfoMap = new HashMap<String, Object>();
	
	@SuppressLint("HandlerLeak") private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	// Any incoming message ends the wait, so the dialog is dismissed before the branch is
        	// chosen.
        	if (progressDialog != null) {
				progressDialog.dismiss();
			}
        	if(msg.what == HANDLER_WHAT_FOR_REGISTER){            	
            	HttpUtils httpUtils = (HttpUtils) msg.obj;//获取请求结果
        		byte[] byteData = httpUtils.getData();//获取数据
        		// new String(byte[]) decodes with the platform default charset.
        		String jsonString = new String(byteData);//把字节类型强转为字符串类型
        		try {
					JSONObject jsonObject = new JSONObject(jsonString);//解析为json对象
										
					// hasValue arrives as a string and Boolean.parseBoolean is true only for
					// "true" in any letter case, so any other text takes the failure branch; a
					// missing key throws JSONException into the catch.
					boolean hasValue = Boolean.parseBoolean(jsonObject.getString("hasValue"));
					if (hasValue) {
						// Copies data.user into loginInfoMap, which must contain BUA_Id,
						// BUA_OpenAccount and BUA_OpenPassword for the lines below.
						loginInfoMap = JsonHelper.jsonObjectToMap(jsonObject.getJSONObject("data").getJSONObject("user"), loginInfoMap);
						id = Integer.parseInt(loginInfoMap.get("BUA_Id").toString());
						final String accountString = loginInfoMap.get("BUA_OpenAccount").toString();
						final String passwordString = loginInfoMap.get("BUA_OpenPassword").toString();
						// 在新线程里面进行联网处理
                        new Thread(new Runnable(){
                                @Override
                                public void run() {
                                    // registerUser runs on this worker thread; code 3 forwards the
                                    // user map as CORRECT, codes -1, 0, 1 and 2 send ERROR with a
                                    // matching text, and any other code sends nothing, leaving the
                                    // loading layout shown.
                                    int registerResult = NewFoxAppManager.getInstance().getXmppUtils().registerUser(accountString, passwordString);
                                    Message msg;
                                    if(registerResult == 3){                                    	
										msg = Message.obtain();
										msg.obj = loginInfoMap;
										msg.what = HANDLER_WHAT_FOR_REGISTER_CORRECT;
										handler.sendMessage(msg);
                                    }else if(registerResult == -1){
                                        msg = Message.obtain();
                                        msg.what = HANDLER_WHAT_FOR_REGISTER_ERROR;
                                        msg.obj = "未连接到服务器";
                                        handler.sendMessage(msg);
                                    }else if(registerResult == 0){
                                        msg = Message.obtain();
                                        msg.what = HANDLER_WHAT_FOR_REGISTER_ERROR;
                                        msg.obj = "服务器未返回结果";
                                        handler.sendMessage(msg);
                                    }else if(registerResult == 1){
                                        msg = Message.obtain();
                                        msg.what = HANDLER_WHAT_FOR_REGISTER_ERROR;
                                        msg.obj = "账号已经存在";
                                        handler.sendMessage(msg);
                                    }else if(registerResult == 2){
                                        msg = Message.obtain();
                                        msg.what = HANDLER_WHAT_FOR_REGISTER_ERROR;
                                        msg.obj = "注册失败";
                                        handler.sendMessage(msg);
                                    }
                                }
                        }).start();
						
					}else {//如果返回false			
						// When hasValue is false the server's data.msg text is shown as the
						// reason.
						Map<String, Object> map = new HashMap<String, Object>();
						map = JsonHelper.jsonObjectToMap(jsonObject.getJSONObject("data"), map);
						
						Toast.makeText(RegisterActivity.this, map.get("msg").toString(), Toast.LENGTH_SHORT).show();
						layout.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					// On unparsable JSON the stack trace is printed and the loading layout is hidden.
					e.printStackTrace();
					Toast.makeText(RegisterActivity.this, "注册失败", Toast.LENGTH_SHORT).show();
					layout.setVisibility(View.GONE);
				}
            }else if(msg.what == HANDLER_WHAT_FOR_REGISTER_CORRECT){//成功
            	Log.i(RegisterActivity.class.getName(), "注册成功");
            	layout.setVisibility(View.GONE);
            	
            	// The loginInfoMap sent by the worker thread on code 3.
            	final Map<String, Object> map = (Map<String, Object>) msg.obj;
				final String USERID = map.get("BUA_OpenAccount").toString();
				final String PWD = map.get("BUA_OpenPassword").toString();
				// Logs in with the server-issued account and password on a worker thread, and only
				// a successful login posts back to switch screens, so a failed login stays here
				// with no message.
				new Thread(new Runnable(){
					@Override
					public void run() {
				if(NewFoxAppManager.getInstance().getXmppUtils().loginUser(USERID, PWD)){
					handler.post(new Runnable(){
						@Override
						public void run() {
					// The user map is stored before the next screen starts, and that screen
					// receives the id saved from the reply.
					NewFoxAppManager.getInstance().setBaseUser(map);
					
					Intent intent = new Intent(RegisterActivity.this,RegisterSetMemberInfoActivity.class);
					intent.putExtra("BUA_Id", id);
					startActivity(intent);
					finish();
						}
					});
				}
					}
				}).start();
            	
            }else if(msg.what == HANDLER_WHAT_FOR_REGISTER_ERROR){//失败
            	// ERROR messages always carry a String set by the worker thread.
            	String str = (String) msg.obj;            	
				Toast.makeText(RegisterActivity.this, str, Toast.LENGTH_SHORT).show();
				layout.setVisibility(View.GONE);
				
            }
        }
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fox_register_activity);
		
		btnBack = (ImageButton) findViewById(R.id.imageButton_register_back);
		btnBack.setOnClickListener(this);
		
		btnRegist = (Button) findViewById(R.id.button_register_regist);
		btnRegist.setOnClickListener(this);
		
		account = (EditText) findViewById(R.id.editText_fox_register_activity_account);
		password = (EditText) findViewById(R.id.editText_fox_register_activity_password);
		agreementTextView = (TextView) findViewById(R.id.textView_fox_register_activity_agreement);
		agreementTextView.setOnClickListener(this);
		
		layout = (RelativeLayout)findViewById(R.id.relative_fox_register_activity);
		
	}

	@Override
	public void onClick(View v) {
		// Independent ifs compare the clicked view's id with each control's id.
		if(v.getId() == btnBack.getId()){
			finish();
		}
		if(v.getId() == btnRegist.getId()){
			if(account.getText().toString().equals("")){
				Toast.makeText(RegisterActivity.this, "用户名不能为空", Toast.LENGTH_SHORT).show();
			}else if (password.getText().toString().equals("")) {
				Toast.makeText(RegisterActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
			}else {
				// Hidden again on a false hasValue, on a JSON parse error, on an ERROR message and
				// when registration succeeds.
				layout.setVisibility(View.VISIBLE);
				HttpUtils httpUtils = new HttpUtils();
	        	// The endpoint is the webroot string resource followed by the register action
	        	// resource.
	        	String urlString = getString(R.string.url_webroot) + getString(R.string.action_register);
	        	Map<String,Object> map = new HashMap<String, Object>();
				map.put("account", account.getText().toString());
				map.put("password", password.getText().toString());
				
				showLoadProgressDialog(RegisterActivity.this);
				// The reply is delivered to handler as HANDLER_WHAT_FOR_REGISTER, which dismisses
				// the dialog opened just before.
				httpUtils.httpPostContent(RegisterActivity.this, urlString, map, handler, HANDLER_WHAT_FOR_REGISTER,true,false);		
			}
		}
		if (v.getId() == agreementTextView.getId()) {
			
		}
	}
}
