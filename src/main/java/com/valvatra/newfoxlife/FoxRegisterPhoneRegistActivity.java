/*
 * Final step of phone registration: collects a nickname and password for the account passed in the
 * "account" extra. A valid form is posted to the register URL, and the reply reaches the handler
 * as what 1. On success, a background thread registers the server-issued open account with the
 * XMPP server through NewFoxAppManager's XmppUtils. That thread reports back as what 34 for
 * success or what 0 with an error text. what 34 saves the credentials in the "AP" preferences and
 * moves on to RegisterSetMemberInfoActivity, and the progress dialog stays up across the HTTP call
 * and the XMPP step until one of these outcomes or a server failure reply arrives.
 */
package com.valvatra.newfoxlife;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.asmack.XmppUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.baseActivity.FoxBaseActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FoxRegisterPhoneRegistActivity extends FoxBaseActivity implements View.OnClickListener{

	private ImageButton btnBack;
	private Button btnRegist;
	private EditText nickName;
	private EditText firstPassword;
	private EditText confirmPassword;
	private TextView agreementTextView;
	/**
	 * Phone number from the previous screen; sent as the account and saved to preferences after
	 * success.
	 */
	private String accountString;
	/**
	 * BUA_Id taken from the server reply and passed to the next screen.
	 */
	private int id;
	/**
	 * Received from the previous screen and only passed on to RegisterSetMemberInfoActivity.
	 */
	private String passID;
	private Map<String,Object> maps;
	private XmppUtils xm;
	/**
	 * Value 1, distinct from the 0 and 34 codes the same handler uses for XMPP results.
	 */
	private final int HANDLE_WHAT_FOR_REGISTER = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.fox_register_phone_regist_activity);
		this.passID = this.getIntent().getStringExtra("passID");
		this.accountString = this.getIntent().getStringExtra("account");
		this.btnBack = (ImageButton)this.findViewById(R.id.imageButton_fox_register_phone_regist_back);
		this.btnBack.setOnClickListener(this);
		this.btnRegist = (Button)this.findViewById(R.id.button_fox_register_phone_regist);
		this.btnRegist.setOnClickListener(this);
		this.nickName = (EditText)this.findViewById(R.id.editText_fox_register_phone_regist_first_nickname);
		this.firstPassword = (EditText)this.findViewById(R.id.editText_fox_register_phone_regist_first_password);
		this.confirmPassword = (EditText)this.findViewById(R.id.editText_fox_register_phone_regist_confirm_password);
		this.agreementTextView = (TextView)this.findViewById(R.id.textView_fox_register_phone_regist_agreement);
		this.agreementTextView.setOnClickListener(this);
		
	}
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			if(msg.what == HANDLE_WHAT_FOR_REGISTER){
				HttpUtils tmp = (HttpUtils)msg.obj;
				byte[] byteData = tmp.getData();
				String jsonString = new String(byteData);					
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(jsonString);
					// hasValue is read as a string and parsed; parseBoolean accepts "true" in any
					// letter case and treats everything else as false.
					if(Boolean.parseBoolean(jsonObject.getString("hasValue"))){
						Map<String,Object> map1 = new HashMap<String,Object>();
						JSONObject data = jsonObject.getJSONObject("data");
						JSONObject user = data.getJSONObject("user");
						map1 = JsonHelper.jsonObjectToMap(user, map1);
						// parseInt needs the value to be integer text, such as "123".
						id = Integer.parseInt(map1.get("BUA_Id").toString());
						// This local name is scoped to this block, so the accountString used in
						// the what 34 branch is the field holding the phone number.
						final String accountString = map1.get("BUA_OpenAccount").toString();
						final String passwordString = map1.get("BUA_OpenPassword").toString();
						// XMPP registration runs off the main thread, and its results return to
						// the main thread only through handler messages.
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								// Result codes map as: 3 is success (what 34); -1 not connected, 0
								// no reply, 1 account exists and 2 failed each go as what 0 with a
								// message; any other value sends nothing.
								int f = NewFoxAppManager.getInstance().getXmppUtils().registerUser(accountString, passwordString);
								if (f == 3) {
									handler.sendEmptyMessage(34);
								} else if (f == -1) {
									Message message=Message.obtain();
									message.what = 0;
									message.obj = "未连接到服务器";
									handler.sendMessage(message);
								} else if (f == 0) {
									Message message=Message.obtain();
									message.what = 0;
									message.obj = "服务器未返回结果";
									handler.sendMessage(message);
								} else if (f == 1) {
									Message message=Message.obtain();
									message.what = 0;
									message.obj = "账号已经存在";
									handler.sendMessage(message);
								} else if (f == 2) {
									Message message=Message.obtain();
									message.what = 0;
									message.obj = "注册失败";
									handler.sendMessage(message);
								}
							}
						}).start();
					}else{
						// Failure reply: the server's data.msg text is shown as the error.
						if(FoxRegisterPhoneRegistActivity.this.progressDialog != null){
							FoxRegisterPhoneRegistActivity.this.progressDialog.dismiss();
						}
						
						Map<String,Object> map = new HashMap<String,Object>();
						JSONObject data = jsonObject.getJSONObject("data");
						map = JsonHelper.jsonObjectToMap(data, map);
						Toast.makeText(FoxRegisterPhoneRegistActivity.this, map.get("msg").toString(), Toast.LENGTH_SHORT).show();
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A malformed reply goes through the same what 0 path as XMPP errors, which
					// dismisses the dialog.
					Message message=Message.obtain();
					message.obj = "网络错误";
					message.what = 0;
					handler.sendMessage(message);
				}
			} else if (msg.what == 34) {
				if(FoxRegisterPhoneRegistActivity.this.progressDialog != null){
					FoxRegisterPhoneRegistActivity.this.progressDialog.dismiss();				
				}
				Toast.makeText(FoxRegisterPhoneRegistActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
				SharedPreferences sharedPreferences = FoxRegisterPhoneRegistActivity.this.getSharedPreferences("AP", MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("account", FoxRegisterPhoneRegistActivity.this.accountString);
				// Stores the password the user typed, not the server-issued open password, next to
				// the phone number.
				editor.putString("password", confirmPassword.getText().toString());
				editor.commit();
				//传出BUA_ID，然后再退出当前页面
				Intent intent = new Intent(FoxRegisterPhoneRegistActivity.this,RegisterSetMemberInfoActivity.class);
				intent.putExtra("BUA_Id", id);
				intent.putExtra("passID", passID);
				intent.putExtra("nickName", nickName.getText().toString());
				intent.putExtra("account", accountString);
				startActivity(intent);
				// Finishing keeps the user from returning to this form after registering.
				FoxRegisterPhoneRegistActivity.this.finish();
			} else if (msg.what == 0) {
				if(FoxRegisterPhoneRegistActivity.this.progressDialog != null){
					FoxRegisterPhoneRegistActivity.this.progressDialog.dismiss();
				}
				String string = (String) msg.obj;
				Toast.makeText(FoxRegisterPhoneRegistActivity.this, string, Toast.LENGTH_SHORT).show();						
			}
		};
	};

	@Override
	public void onClick(View v) {
		if(v.getId() == this.btnBack.getId())
		{
			this.finish();
		}
		if(v.getId() == this.btnRegist.getId()){
			boolean isPass = true;
			// Both required-field checks run before returning, so each empty field shows its own
			// error at once.
			if (this.nickName.getText().toString().trim().length() == 0) {				
				this.nickName.setError("请输入昵称");
				isPass = false;
			}
			if (this.firstPassword.getText().toString().trim().length() == 0) {						
				this.firstPassword.setError("请输入密码");
				// Clears any old confirm error, because the mismatch check below is skipped while
				// the password is missing.
				this.confirmPassword.setError(null);
				isPass = false;
			}
			if (!isPass) {
				return;
			}
			// Emptiness uses trimmed text but equality compares raw text, so "abc" and "abc " are
			// reported as a mismatch.
			if (this.confirmPassword.getText().toString().trim().length() == 0 || !this.firstPassword.getText().toString().equals(this.confirmPassword.getText().toString())) {
				this.confirmPassword.setError("两次输入密码不一致");
	
			} else {
				HttpUtils httpUtils = new HttpUtils();
				String urlString = this.getString(R.string.url_webroot) + this.getString(R.string.action_register);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("account", this.accountString);
				map.put("password", this.confirmPassword.getText().toString());
				map.put("nickName", nickName.getText().toString());
				
				this.showLoadProgressDialog(this);
				// 调用网络访问层传入handler
				this.showLoadProgressDialog(this);
				// The reply comes back to handler as what HANDLE_WHAT_FOR_REGISTER.
				httpUtils.httpPostContent(this, urlString, map, handler, HANDLE_WHAT_FOR_REGISTER, true, false);
			}
		}
		if(v.getId() == this.agreementTextView.getId()){
			Toast.makeText(this, "你戳了用户协议", Toast.LENGTH_SHORT).show();
		}
	}

}
