/*
 * Shows the prize explanation text. onCreate sets up the view, then sends a GET request through
 * HttpUtils tagged HANDLER_PRIZE_SHUO_MING. uiHandler parses the JSON reply and writes
 * data.prizeExplain into a TextView. The back button only finishes the activity.
 */
package com.valvatra.newfoxlife.ui.mine;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brasavel.HttpUtils.HttpUtils;
import com.brasavel.jsonHelper.JsonHelper;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.baseActivity.FoxBaseActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MineGoodsShuoMing extends FoxBaseActivity implements
		View.OnClickListener {
	private static final int HANDLER_PRIZE_SHUO_MING = 0;
	private ImageButton btnShuoMingBack;
	private TextView jiangpingshuoming;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title window feature is requested before super.onCreate and setContentView,
		// because Android accepts window features only before content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_goods_shuoming_activity);
		btnShuoMingBack = (ImageButton) findViewById(R.id.imageButton_mine_goods_shuoming_back);
		btnShuoMingBack.setOnClickListener(this);
		// The explanation is shown in the TextView with id listView_mine_my_task.
		jiangpingshuoming = (TextView) findViewById(R.id.listView_mine_my_task);
		// The request is sent last because the handler writes into jiangpingshuoming, which must
		// already be assigned.
		requestDate();
	}

	/**
	 * 请求奖品说明
	 */
	private void requestDate() {
		// The two string resources are joined with no separator, so the base resource must end
		// where the action path begins.
		String urlString = new StringBuilder(getString(R.string.url_webroot))
				.append(getString(R.string.action_getprizeexplain)).toString();
		HttpUtils httpUtil = new HttpUtils();
		httpUtil.httpGetContent(this, urlString, uiHandler,
				HANDLER_PRIZE_SHUO_MING, true);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == btnShuoMingBack.getId()) {
			finish();
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == HANDLER_PRIZE_SHUO_MING) {
				try {

					HttpUtils data = (HttpUtils) msg.obj;
					byte[] rawData = data.getData();
					String jString = new String(rawData);
					JSONObject jo = new JSONObject(jString);
					Map<String, Object> map = new HashMap<String, Object>();
					map = JsonHelper.jsonObjectToMap(jo, map);
					// 如果查询成功，绑定数据
					if (map.get("hasValue").toString().equals("true")) {
						Map<String, Object> quMap = new HashMap<String, Object>();
						String shuoString = ((Map<String, Object>) map.get("data"))
								.get("prizeExplain").toString();
						// Turns each literal two-character backslash-n sequence from the server
						// into a real line break. For example, "a\nb" shows as two lines.
						shuoString = shuoString.replace("\\n", "\n");
						jiangpingshuoming.setText(shuoString);

					}
				} catch (JSONException e) {
					// A malformed reply is only logged, and the TextView keeps its layout text.
					e.printStackTrace();
				}
			}
		}
	};

}
