/*
 * Shows the details of one match whose id comes from the launching intent. onCreate opens a
 * loading dialog and sends an HTTP GET with that id. uiHandler closes the dialog, parses the reply
 * and, when hasValue is true, fills the introduction and notice texts. The return button closes
 * the screen.
 */
package com.valvatra.newfoxlife.model;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.util.Log;

import com.brasavel.CommonUtils.Commons;
import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.baseActivity.ModelBaseActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelActDetailActivity extends ModelBaseActivity implements
		View.OnClickListener {
	private ImageButton returnbtn = null;
	private final int HANDLER_WHAT_FOR_GET_ACT_DETAIL = 1;
	@SuppressLint({ "HandlerLeak", "DefaultLocale" })
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Closed on any reply, so the dialog does not stay open when parsing fails.
			if (progressDialog != null)
				progressDialog.dismiss();
			if (msg.what == HANDLER_WHAT_FOR_GET_ACT_DETAIL) {
				try {
					HttpUtils helper = (HttpUtils) msg.obj;
					byte[] data = helper.getData();
					String jsonString = new String(data);
					JSONObject jo = new JSONObject(jsonString);
					Map<String, Object> map = new HashMap<String, Object>();
					map = JsonHelper.jsonObjectToMap(jo, map);
					// If hasValue is not "true", the texts stay empty and no message is shown.
					if (map.get("hasValue").toString().toLowerCase()
							.equals("true"))
						bindUi((Map<String, Object>) map.get("data"));
				} catch (JSONException e) {
					Log.e("ModelActDetailActivity", "Failed to parse match detail", e);
					Toast.makeText(ModelActDetailActivity.this,
							"Failed to load match details", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.model_act_detail);

		returnbtn = (ImageButton) findViewById(R.id.model_act_detail_return_imgbtn);
		returnbtn.setOnClickListener(this);

		// A missing extra gives id 0. For example, id 12 adds "?mid=12" to the detail action URL.
		int id = getIntent().getIntExtra("id", 0);
		String urlString = new StringBuilder(getString(R.string.url_webroot))
				.append(getString(R.string.action_model_GetMatchDetail))
				.append("?mid=").append(id).toString();
		// Opened before the request so the handler can close it when the reply arrives.
		showLoadProgressDialog(this);
		new HttpUtils().httpGetContent(this, urlString, uiHandler,
				HANDLER_WHAT_FOR_GET_ACT_DETAIL, true);
	}

	private void bindUi(Map<String, Object> map) {
		String intro = map.get("introduce").toString(); 
		// Both texts pass through Commons.removeShiftString before they are shown.
		intro=Commons.removeShiftString(intro);
		String notices = map.get("notices").toString();
		notices=Commons.removeShiftString(notices);
		((TextView) findViewById(R.id.textView_model_actDetalIntro)).setText(intro);
		((TextView) findViewById(R.id.textView_model_actDetalNotice)).setText(notices);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == returnbtn.getId()) {
			finish();
		}
	}
}
