/*
 * Lets the user type a reply to one entry and post it to the server's reply action. The request
 * carries the entry id, the current user's id as sender and the entry author's id as recipient.
 * onCreate reads those ids from the user store and the launching intent, and init wires the two
 * buttons. A submit click shows a progress dialog and then calls getComData. The handler gets the
 * response, closes the dialog and shows a toast when the response's hasValue is "true".
 */
package com.valvatra.newfoxlife.ui.logRecord;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.baseActivity.FoxBaseActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DripDetailCommentActivity extends FoxBaseActivity implements
		OnClickListener {
	private String lid;
	private String uid;
	private String drip_uid;
	private ImageButton mReturn;
	private ImageButton mSubmit;
	private EditText mInput;

	/**
	 * The what code sent with the request; handleMessage parses only messages that carry it.
	 */
	private final int HANDLER_WHAT_FOR_DRIPDETAILCOMMENT = 0x01;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NewFoxAppManager.getInstance().addActivity(this);
		// This call must come before setContentView below, or Android throws when the window
		// feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		uid=NewFoxAppManager.getInstance().getBaseUser().get("BUA_Id").toString();
		// Both "lid" and "drip_uid" come from the launching intent; DripDetailMaxPhotoActivity
		// puts both extras on it.
		lid = getIntent().getStringExtra("lid");
		drip_uid=getIntent().getStringExtra("drip_uid");
		setContentView(R.layout.dripdetail_comment_activity);
		init();
	}

	private void init() {
		mReturn = (ImageButton) findViewById(R.id.dripdetail_comment_return_button);
		mReturn.setOnClickListener(this);
		mSubmit = (ImageButton) findViewById(R.id.dripdetail_comment_summit);
		mSubmit.setOnClickListener(this);
		mInput = (EditText) findViewById(R.id.dripdetail_comment_edt);
	}

	private void getComData() {

		String urlString = getString(R.string.url_webroot)
				+ getString(R.string.action_replyDaily);
		Map<String, Object> parms = new HashMap<String, Object>();
		parms.put("lid", lid);
		parms.put("from", uid);
		parms.put("to", drip_uid);
		// The text is read at click time, and nothing checks it first, so an empty reply is still
		// sent.
		parms.put("content", mInput.getText().toString());
		// The response comes back as a Message to the handler field below, tagged with
		// HANDLER_WHAT_FOR_DRIPDETAILCOMMENT.
		new HttpUtils().httpPostContent(this, urlString, parms,
				this.handler, HANDLER_WHAT_FOR_DRIPDETAILCOMMENT, true);
	}

	 private Handler handler = new Handler() {
		 @Override
		 public void handleMessage(Message msg) {
			 
			 // The dialog is closed before the what check, so any message ends the spinner started
			 // in onClick.
			 if (progressDialog != null) {
				 progressDialog.dismiss();
			 }
			 
			 if (msg.what == HANDLER_WHAT_FOR_DRIPDETAILCOMMENT) {

	                try {
	                    HttpUtils htr = (HttpUtils) msg.obj;
	                    byte[] byte_reply = htr.getData();
	                    String dataString_reply = new String(byte_reply);
	                    JSONObject jo_reply = new JSONObject(dataString_reply);
	                    Map<String, Object> map_reply = new HashMap<String, Object>();
	                    map_reply = JsonHelper.jsonObjectToMap(jo_reply, map_reply);

	                    // Comparing the string form matches both a Boolean true and the string
	                    // "true"; a missing key throws here and falls into the catch.
	                    if (map_reply.get("hasValue").toString().equals("true")) {

	                        Toast.makeText(DripDetailCommentActivity.this, "评论成功...", Toast.LENGTH_SHORT).show();
	                    } 
	                } catch (Exception e) {
	                	
	                }
	            }
		 }
	 };


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dripdetail_comment_return_button:
			this.finish();
			break;
		case R.id.dripdetail_comment_summit:
			// The dialog is opened here and closed by handleMessage when the reply response
			// arrives.
			showLoadProgressDialog(this);// 发送前，显示进度
			getComData();
			break;
		default:
			break;
		}

	}

}
