/*
 * Feedback form that posts a message, with optional QQ and phone fields, to the feedback action
 * once the user confirms a dialog. The reply comes back to uiHandler, which first dismisses the
 * loading dialog on every message. It then closes the screen on success or shows a retry alert
 * through SubmitFail. Touches that reach the activity hide the soft keyboard.
 */
package com.valvatra.newfoxlife;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.baseActivity.FoxBaseActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SuggestMainActivity extends FoxBaseActivity implements View.OnClickListener
{

	//返回
	private ImageButton returnButton;
	///提交按钮
	private Button tureButton;
	///反馈意见
	private EditText feedbackContent;
	///qq输入框
	private EditText editTextQQ;
	///phone输入框
	private EditText editTextPhone;

	/**
	 * 状态标识
	 * */
	////反馈意见的状态标识
	private final int HANDLER_WHAT_FOR_FEEDBACK = 1;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		NewFoxAppManager.getInstance().addActivity(this);

		setContentView(R.layout.fox_suggest_main_activity);
		initialize();

	}

	@SuppressLint("ShowToast")
	private void initialize()
	{
		returnButton = (ImageButton) findViewById(R.id.imgbt_suggest_main_return);
		returnButton.setOnClickListener(this);
		tureButton = (Button) findViewById(R.id.bt_suggest_main_true);
		tureButton.setOnClickListener(this);
		feedbackContent = (EditText) findViewById(R.id.et_suggest_main_content);
		// Clearing the layout hint means the warning prompt set in onClick appears only after an
		// empty submit.
		feedbackContent.setHint("");
		editTextQQ = (EditText) findViewById(R.id.et_suggest_main_qq);
		editTextPhone = (EditText) findViewById(R.id.et_suggest_main_phone);
	}

	@SuppressLint("ShowToast")
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.imgbt_suggest_main_return:
			// Opens MainActivity without finishing this screen, so the form stays in the back
			// stack.
			Intent intent = new Intent(SuggestMainActivity.this, MainActivity.class);
			this.startActivity(intent);
			break;
		case R.id.bt_suggest_main_true:
			// An empty box only swaps in a warning hint, which is visible because the box is
			// empty, and no request is sent; text made only of spaces counts as content.
			if (feedbackContent == null || feedbackContent.getText().toString().length() == 0)
			{
				feedbackContent.setHint("* 请填写有效的反馈信息");

			}else{
				AlertDialog.Builder build = new AlertDialog.Builder(this);
				build.setTitle("提示");
				build.setMessage("您确定要提交反馈意见吗？");
				build.setPositiveButton("确定", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								String urlString=getString(R.string.url_webroot)+
										getString(R.string.action_feedback);
								Map<String, Object> parms=new HashMap<String, Object>();
								// The base user's BUA_Id is sent as id only when logged in;
								// otherwise the id key is left out.
								if(NewFoxAppManager.getInstance().isLogin()){

									String sid=NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id").toString();
									parms.put("id",sid );
								}


								// The three fields are read when Confirm is tapped, and are put as
								// the EditText Editable objects rather than as Strings.
								parms.put("content", feedbackContent.getText());
								parms.put("qq", editTextQQ.getText());
								parms.put("tel", editTextPhone.getText());
								// Shows a loading dialog before posting; uiHandler dismisses
								// progressDialog when the reply arrives.
								showLoadProgressDialog(SuggestMainActivity.this);
								new HttpUtils().httpPostContent(SuggestMainActivity.this, urlString, parms,
										uiHandler, HANDLER_WHAT_FOR_FEEDBACK,true);
							}

				});
				build.setNegativeButton("放弃", null);
				build.show();
			}
			break;
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler uiHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{

			// The dialog is dismissed before the what check, so it closes for every message,
			// including ones this handler does not otherwise act on.
			if(progressDialog!=null){
				progressDialog.dismiss();
			}
			if (msg.what==HANDLER_WHAT_FOR_FEEDBACK) {

					try {
						byte[] data = ((HttpUtils)msg.obj).getData();
						String dataString = new String(data);
						JSONObject jo = new JSONObject(dataString);
						Map<String,Object>map = new HashMap<String, Object>();
						map = JsonHelper.jsonObjectToMap(jo, map);
						// A hasValue of "true" means success: a toast, then the screen finishes.
						// Any other value, or a reply that is not valid JSON, shows the SubmitFail
						// alert and keeps the form so the user can send again.
						if(map.get("hasValue").toString().equals("true"))
						{
							Log.i("msg","反馈信息提交成功");
							Toast.makeText(SuggestMainActivity.this, "反馈信息提交成功", Toast.LENGTH_SHORT).show();
							SuggestMainActivity.this.finish();
						}
						else {
							SubmitFail();
						}
					} catch (JSONException e) {

							e.printStackTrace();
							SubmitFail();

					}

			}
		}
	};
	/**
	 * Shows a one-button alert and leaves the form with its text, so the user can submit again.
	 */
	public void SubmitFail()
	{
		AlertDialog.Builder build=new AlertDialog.Builder(this);
		build.setTitle("提示");
		build.setMessage("吼吼~服务器走神咯，亲，请重新输入。");
		build.setPositiveButton("确定",null);
		build.show();
	}
	/** 判断手机号 **/
	private static final String REGEX_MOBILEPHONE = "^0?1[3458]\\d{9}$";
	/**
	 * Compiled once and shared; each call makes its own Matcher, so calls do not share match
	 * state.
	 */
	private static Pattern PATTERN_MOBILEPHONE = Pattern.compile(REGEX_MOBILEPHONE);
	public static boolean isCellPhone(String number)
	{
		Matcher match = PATTERN_MOBILEPHONE.matcher(number);
		return match.matches();

	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    // Runs only for touches that no view consumed, hiding the keyboard for the focused view's
	    // window before the default handling.
	    InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    im.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    return super.onTouchEvent(event);
	}
}
