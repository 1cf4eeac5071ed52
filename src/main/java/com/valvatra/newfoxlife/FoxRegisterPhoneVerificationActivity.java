/*
 * Runs the first registration step: checking a mobile number, sending an SMS code and verifying it
 * before moving on. Tapping the get-code button validates the number and asks the server whether
 * the account exists. The handler's reply path then creates a random code and stores it with the
 * number and a timestamp in the "AP" preferences. It also starts the countdown and sends the SMS
 * on a background thread. The next button reads those same three preference entries back, so it
 * succeeds only after a get-code round trip; on success it forwards the number and passID to the
 * next registration activity.
 */
package com.valvatra.newfoxlife;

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
import android.widget.ImageButton;
import android.widget.Toast;

import com.brasavel.CommonUtils.Judgement_Network;
import com.brasavel.HttpUtils.HttpUtils;
import com.valvatra.newfoxlife.baseActivity.FoxBaseActivity;
import com.valvatra.newfoxlife.msgdb.SMSHelper;
import com.valvatra.newfoxlife.userControls.TimeButton;

import java.security.SecureRandom;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册——手机验证（第一步）
 */
public class FoxRegisterPhoneVerificationActivity extends FoxBaseActivity
		implements View.OnClickListener {

	private ImageButton btnBack;
	private TimeButton btnGetCode;
	private Button btnNext;
	private EditText phoneNum;
	private EditText verticateCode;
	private String passID;
	private String inputPhoneNum;
	private String phoneString;
	/**
	 * Accepts exactly eleven digits whose first three are 130–139, 147, 150–153, 155–159, 176–178
	 * or 180–189; e.g. 15412345678 fails because 154 is not listed.
	 */
	private static final String REGEX_MOBILEPHONE = "^((13[0-9])|147|(15[0-3])|(15[5-9])|(17[6-8])|(18[0-9]))\\d{8}$";
	private static Pattern PATTERN_MOBILEPHONE = Pattern
			.compile(REGEX_MOBILEPHONE);
	/**
	 * Drives two limits: 120 × 1000 = 120000 is given to the countdown button, and 120 / 4 = 30 is
	 * the expiry threshold in whole minutes checked in onClick.
	 */
	private final int timeDalay = 120;
	/**
	 * Overwritten by the handler before MyRunnable is started, so the SMS carries the freshly
	 * generated value.
	 */
	private String code = "53242";
	private final int HANDLER_FOR_CONFIRMATION_PHONE = 51;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView; Android rejects window features requested after content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		passID = getIntent().getStringExtra("passID");
		setContentView(R.layout.fox_register_phone_verification_activity);
		btnBack = (ImageButton) findViewById(R.id.imageButton_fox_register_moble_verrification_back);
		btnBack.setOnClickListener(this);

		btnGetCode = (TimeButton) findViewById(R.id.button_fox_register_moble_verrification_get_verticate_code);
		// The countdown button receives the activity's lifecycle calls here and in onDestroy.
		btnGetCode.onCreate(savedInstanceState);
		btnGetCode.setTextAfter("秒后重新获取").setTextBefore("获取验证码")
				.setLenght(timeDalay * 1000L);
		btnGetCode.setTextColor(0xffffffff);
		btnGetCode.setOnClickListener(this);

		btnNext = (Button) findViewById(R.id.button_fox_register_moble_verrification_next);
		btnNext.setOnClickListener(this);
		phoneNum = (EditText) findViewById(R.id.editText_fox_register_moble_verrification_phonenum);
		phoneNum.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				inputPhoneNum = phoneNum.getText().toString();
				// Only changes the background; onClick validates the number again on its own.
				if (inputPhoneNum.length() == 11 && isCellPhone(inputPhoneNum)) {
					btnGetCode
							.setBackgroundResource(R.drawable.register_btn_style);
				} else {
					btnGetCode
							.setBackgroundResource(R.drawable.tmp_forget_passwor_edit_border);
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
		verticateCode = (EditText) findViewById(R.id.editText_fox_register_moble_verrification_verticate_code);
	}

	@Override
	protected void onDestroy() {
		btnGetCode.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// The three checks are independent ifs comparing view ids, so each click is tested against
		// all of them.
		if (v.getId() == btnBack.getId()) {
			finish();
		}

		if (v.getId() == btnGetCode.getId()) {
			phoneString = phoneNum.getText().toString();
			if (!isCellPhone(phoneString)) {
				phoneNum.setError("请填写正确的手机号");
				return;
			}
			if (!(new Judgement_Network().networkStatusOK(this))) {
				Toast.makeText(this, "网络连接失败，请检查网络", Toast.LENGTH_SHORT)
						.show();
			}
			String url = getString(R.string.url_webroot)
					+ getString(R.string.action_isregister) + "?account="
					+ phoneNum.getText().toString();
			HttpUtils httpUtils = new HttpUtils();
			// The reply arrives on handler with what set to HANDLER_FOR_CONFIRMATION_PHONE, where
			// the dialog shown next is dismissed.
			httpUtils.httpGetContent(this, url, handler,
					HANDLER_FOR_CONFIRMATION_PHONE, false);
			showLoadProgressDialog(FoxRegisterPhoneVerificationActivity.this);
			
		}

		if (v.getId() == btnNext.getId()) {
			String tmpPhone = phoneNum.getText().toString();
			// 核对发送的验证码：号码、有效时间与输入
			SharedPreferences sp = getSharedPreferences("AP", 0);
			String validCode = sp.getString("validcode", "");
			// Integer division floors elapsed time to whole minutes; a missing timestart falls
			// back to 0, but an empty validcode is caught first.
			long mins = ((new Date()).getTime() - sp.getLong("timestart", 0)) / (60 * 1000);
			if (validCode.equals("")) {
				verticateCode.setError("请获取验证码");
			} else if (!tmpPhone.equals(sp.getString("phone", ""))) {
				phoneNum.setError("验证号码不匹配");
			} else if (mins > timeDalay / 4) {
				verticateCode.setError("验证码过期，请重新获取");
			} else if (!verticateCode.getText().toString().equals(validCode)) {
				verticateCode.setError("验证码输入错误");
			} else {
				Intent intent = new Intent();
				intent.putExtra("account", tmpPhone);
				intent.putExtra("passID", passID);
				intent.setClass(FoxRegisterPhoneVerificationActivity.this,
						FoxRegisterPhoneRegistActivity.class);
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * Runs off the UI thread, sending the current code field to the number in the edit box.
	 */
	public class MyRunnable implements Runnable {
		@Override
		public void run() {
			Boolean isSendValidCode = SMSHelper
					.getValidCode(phoneNum.getText().toString(), code,
							SMSHelper.ValidCodeType.Register);
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 取消dialog
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (HANDLER_FOR_CONFIRMATION_PHONE == msg.what) {
				HttpUtils httpUtils = (HttpUtils) msg.obj;
				byte[] data = httpUtils.getData();
				String jsonString = new String(data);

				JSONObject jObject = null;
				try {
					jObject = new JSONObject(jsonString);
					// 判断手机号是否被注册过
					if (!Boolean.parseBoolean(jObject.getString("hasValue"))) {
						// Yields 0 to 99999 with no zero padding, e.g. 4271 becomes the
						// four-character code "4271".
						code = new SecureRandom().nextInt(100000) + "";
						// 存入时间
						SharedPreferences sp = getSharedPreferences("AP", 0);
						SharedPreferences.Editor e=sp.edit();
						e.putString("validcode", code);
						// Stores phoneString from the click, not the current text, so editing the
						// number afterwards makes the next step report a mismatch.
						e.putString("phone", phoneString);
						e.putLong("timestart", (new Date()).getTime());
						e.commit();
						
						btnGetCode.startCountDown();
						Thread t = new Thread(new MyRunnable());
						t.start();
					} else {// 已被注册
						phoneNum.setError("账号已被注册");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			super.handleMessage(msg);
		}

	};

	// 手机号验证
	public static boolean isCellPhone(String str) {
		Matcher matcher = PATTERN_MOBILEPHONE.matcher(str);
		return matcher.matches();
	}

}
