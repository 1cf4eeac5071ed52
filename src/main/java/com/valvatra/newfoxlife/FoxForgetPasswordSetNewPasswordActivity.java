/*
 * Sets a new password for the account passed in the "account" extra by the phone verification
 * screen. onClick requires both fields to be non-empty and equal, then modifyPassword posts the
 * account and password to the update URL while a progress dialog shows. HttpUtils reports back to
 * uiHandler with the what code. The handler dismisses the dialog and parses the JSON reply, then
 * either toasts success and closes the screen or toasts failure.
 */
package com.valvatra.newfoxlife;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.baseActivity.FoxBaseActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FoxForgetPasswordSetNewPasswordActivity extends FoxBaseActivity implements View.OnClickListener{
	private String account;
	
	private EditText firstPassword;
	private EditText confirmPassword;
	private Button btnNext;
	/**
	 * Tag passed to httpPostContent and matched in uiHandler to recognise this request's reply.
	 */
	private final int HANDLE_WHAT_FOR_MODIFY_PASSWORD = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fox_forget_password_set_new_password_activity);
		
		// Null if the screen is started without the extra; it is sent unchanged.
		this.account = this.getIntent().getStringExtra("account");
		this.firstPassword = (EditText)this.findViewById(R.id.editText_fox_forget_mpassword_set_new_mpassword_first);
		this.confirmPassword = (EditText)this.findViewById(R.id.editText_fox_forget_mpassword_set_new_mpassword_confirm);
		
		this.btnNext = (Button)this.findViewById(R.id.button_fox_forget_mpassword_set_new_mpassword_next);
		this.btnNext.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == this.btnNext.getId())
		{
			// Emptiness is tested on the raw text, so a password made only of spaces is accepted.
			if(this.firstPassword.getText() == null || this.firstPassword.getText().toString().length() == 0 || this.confirmPassword.getText() == null || this.confirmPassword.getText().toString().length() == 0)
			{
				new AlertDialog.Builder(this).setTitle("提示").setMessage("请输入密码").setPositiveButton("确定", null).show();
			}
			else if(this.firstPassword.getText().toString().equals(this.confirmPassword.getText().toString()))
			{
				this.modifyPassword();
			}
			else 
			{
				new AlertDialog.Builder(this).setTitle("提示").setMessage("密码不一致").setPositiveButton("确定", null).show();
			}
		}
	}
	
	private void modifyPassword()
	{
		HttpUtils httpUtils = new HttpUtils();
		// The endpoint is the web root string resource followed by the update action resource.
		String urlString = this.getString(R.string.url_webroot) + this.getString(R.string.action_updatePassword);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("account", this.account);
		// Both fields are equal at this point, so confirmPassword stands for either one.
		params.put("password", this.confirmPassword.getText().toString());
		
		this.showLoadProgressDialog(this);
		httpUtils.httpPostContent(this, urlString, params, uiHandler, HANDLE_WHAT_FOR_MODIFY_PASSWORD, true);
	}
	
	@SuppressLint("HandlerLeak")
	private Handler uiHandler = new Handler() {
		
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			
			if(FoxForgetPasswordSetNewPasswordActivity.this.progressDialog != null)
			{
				FoxForgetPasswordSetNewPasswordActivity.this.progressDialog.dismiss();
			}
			
			if(msg.what == HANDLE_WHAT_FOR_MODIFY_PASSWORD)
			{
				try{
					// The reply arrives as the HttpUtils object in msg.obj, and getData gives the
					// raw response bytes.
					HttpUtils tmp = (HttpUtils)msg.obj;
					byte[] result = tmp.getData();
					// Decoded with the platform default charset.
					String jsonString = new String(result);
					JSONObject jResultObject = new JSONObject(jsonString);
					Map<String, Object> map = new HashMap<String, Object>();
					map = JsonHelper.jsonObjectToMap(jResultObject, map);
										
					// Success requires the "hasValue" value to read exactly "true"; any other
					// value is treated as failure.
					if(map.get("hasValue").toString().equals("true"))
					{
						Log.i("msg", "修改密码成功");
						Toast.makeText(FoxForgetPasswordSetNewPasswordActivity.this, "修改密码成功", Toast.LENGTH_SHORT).show();
						// Only a successful change closes the screen; after a failure the user
						// stays here and can retry.
						FoxForgetPasswordSetNewPasswordActivity.this.finish();
					}
					else {
						Log.i("msg", "修改密码失败");
						Toast.makeText(FoxForgetPasswordSetNewPasswordActivity.this, "修改密码失败", Toast.LENGTH_SHORT).show();
					}
				}catch(JSONException e)
				{
					// A reply that is not valid JSON is shown to the user as the same failure
					// message.
					e.printStackTrace();
					Toast.makeText(FoxForgetPasswordSetNewPasswordActivity.this, "修改密码失败", Toast.LENGTH_SHORT).show();
				}				
			}
		}
	};

}
