/*
 * Lets a user prove they own a phone number before resetting a password. Tapping the code button
 * with an 11-character number queues a message to the activity's own handler. The handler makes a
 * random code and saves it in the "AP" preferences with the number and a timestamp, then starts
 * the button's countdown and sends the code by SMS on a background thread. Tapping next reads
 * those saved values back and checks the phone, the code and its age in turn. On success it opens
 * the new-password screen with the number as "account".
 */
package com.valvatra.newfoxlife;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.valvatra.newfoxlife.baseActivity.FoxBaseActivity;
import com.valvatra.newfoxlife.msgdb.SMSHelper;
import com.valvatra.newfoxlife.userControls.TimeButton;

import java.security.SecureRandom;
import java.util.Date;

public class FoxForgetPasswordPhoneVerificationActivity extends
		FoxBaseActivity implements View.OnClickListener {

	private EditText phoneNum;
	private EditText verrificateCode;
	private TimeButton btnGetCode;
	private Button btnNext;
	private String inputNum;
	
	/**
	 * Countdown length in seconds: the button is given 120 * 1000 = 120000, and the expiry check
	 * in onClick uses a quarter of it, 120 / 4 = 30 minutes.
	 */
	private final int timeDalay = 120;

	/**
	 * Replaced by a fresh random value each time the handler runs, before the SMS thread reads it.
	 */
	private String code = "150209";
	private final int HANDLER_FOR_FORGETPASSWORD_PHONE = 0;
	private String phoneString;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fox_forget_password_phone_verification_activity);
		
		this.phoneNum = (EditText)this.findViewById(R.id.editText_fox_forget_mpassword_mphone_verrification_phonenum);
		this.verrificateCode = (EditText)this.findViewById(R.id.editText_fox_forget_mpassword_mphone_verrification_verticate_code);
		
		this.btnGetCode = (TimeButton)this.findViewById(R.id.button_fox_forget_password_phone_verrification_get_verticate_code);
		// The TimeButton gets the saved state here and the matching onDestroy call in this
		// activity's onDestroy.
		this.btnGetCode .onCreate(savedInstanceState);
		//init TimeButton value
		this.btnGetCode.setTextAfter("秒后重新获取").setTextBefore("获取验证码").setLenght(timeDalay * 1000);
		this.btnGetCode.setOnClickListener(this);
		
		this.btnNext = (Button)this.findViewById(R.id.button_fox_password_phone_verrification_next);
		this.btnNext.setOnClickListener(this);
		this.phoneNum.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// This only changes the button background as a hint; the click handler does its
				// own length check and does not call isCellPhone.
				inputNum = phoneNum.getText().toString();
				if(inputNum.length()==11 && FoxRegisterPhoneVerificationActivity.isCellPhone(inputNum)){
					btnGetCode.setBackgroundResource(R.drawable.register_btn_style);
				}else{
					btnGetCode.setBackgroundResource(R.drawable.tmp_forget_passwor_edit_border);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {			
			}
		});
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == this.btnGetCode.getId())
		{	
			phoneString = this.phoneNum.getText().toString();
			
			// Only the length is checked, so any 11-character text passes here.
			if(this.phoneNum.getText().toString() == null || this.phoneNum.getText().toString().length() == 0 || this.phoneNum.getText().toString().length() != 11)
			{
				new AlertDialog.Builder(this).setTitle("提示").setMessage("请填写正确的手机号").setPositiveButton("确定", null).show();
			}
			else
			{
				Message msg = new Message();
				msg.what = HANDLER_FOR_FORGETPASSWORD_PHONE;
				// The message goes onto the main-thread queue, so the progress dialog below is
				// shown first and the handler dismisses it when it runs.
				this.handler.sendMessage(msg);
				this.showLoadProgressDialog(this);
			}
		}
		
		if(v.getId() == this.btnNext.getId())
		{
			// Reads what the handler saved at the last code request; missing keys default to 0 and
			// "", and an empty code means no code was requested yet.
			SharedPreferences sharedPreferences = this.getSharedPreferences("AP", MODE_PRIVATE);
			long start = sharedPreferences.getLong("changetimestart", 0);
			String validCode = sharedPreferences.getString("changevalidcode", "");
			long now = new Date().getTime();
			// Whole minutes, truncated: 31 min 59 s gives 31, which exceeds 30 and is rejected,
			// while 30 min 59 s gives 30 and passes.
			long mins = (now - start) / (60*1000);
			String tmpPhone = sharedPreferences.getString("changephone", "");
			
			// Checks run in order and only the first failure is shown: phone length, code
			// requested, code entered, phone equal to the one the code was sent to, code age, code
			// value.
			if(this.phoneNum.getText().toString() == null || this.phoneNum.getText().toString().length() == 0 || this.phoneNum.getText().toString().length() != 11)
			{
				new AlertDialog.Builder(this).setTitle("提示").setMessage("请填写正确的手机号").setPositiveButton("确定", null).show();
			}
			else if(validCode.equals(""))
			{
				this.verrificateCode.setError("请获取验证码");
			}
			else if(this.verrificateCode.getText().toString().length() == 0)
			{
				this.verrificateCode.setError("请输入验证码");
			}
			else if(!this.phoneNum.getText().toString().equals(tmpPhone))
			{
				this.phoneNum.setError("验证号码不匹配");
			}
			else if(mins > timeDalay / 4)
			{
				this.verrificateCode.setError("验证码过期，请重新获取");
			}
			else if(!this.verrificateCode.getText().toString().equals(validCode))
			{
				this.verrificateCode.setError("验证码输入错误");
			}
			else {
				Intent intent = new Intent();
				intent.setClass(this, FoxForgetPasswordSetNewPasswordActivity.class);
				// The verified number becomes the account key the next screen sends with the new
				// password.
				intent.putExtra("account", this.phoneNum.getText().toString());
				this.startActivity(intent);
				// Finished so that back navigation from the next screen skips this verification
				// step.
				this.finish();
			}
		}
	}

	public class MyRunnable implements Runnable {
		@Override
		public void run() {
			// Runs off the main thread; it reads the phone field at run time and the code the
			// handler has just stored.
			SMSHelper.getValidCode(FoxForgetPasswordPhoneVerificationActivity.this.phoneNum.getText().toString(), FoxForgetPasswordPhoneVerificationActivity.this.code, SMSHelper.ValidCodeType.RememberPassword);
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			if(FoxForgetPasswordPhoneVerificationActivity.this.progressDialog != null)
			{
				FoxForgetPasswordPhoneVerificationActivity.this.progressDialog.dismiss();
			}
			if (msg.what == HANDLER_FOR_FORGETPASSWORD_PHONE) {
				// nextInt(100000) yields 0 to 99999 with no zero padding, so a draw of 42 becomes
				// "42" and the user must type exactly that.
				FoxForgetPasswordPhoneVerificationActivity.this.code = ""+new SecureRandom().nextInt(100000);
				SharedPreferences sharedPreferences = FoxForgetPasswordPhoneVerificationActivity.this.getSharedPreferences("AP", MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("changevalidcode", FoxForgetPasswordPhoneVerificationActivity.this.code);
				editor.putString("changephone", FoxForgetPasswordPhoneVerificationActivity.this.phoneString);
				editor.putLong("changetimestart", new Date().getTime());
				// commit writes synchronously, so the stored values are in place before the SMS
				// thread starts.
				editor.commit();
				// The countdown starts only after a code has been generated and saved.
				btnGetCode.startCountDown();
				
				Thread t = new Thread(new MyRunnable());
				t.start();
				
			}
		}
	};
	@Override
	protected void onDestroy(){
		this.btnGetCode.onDestroy();
		super.onDestroy();
	}
}
