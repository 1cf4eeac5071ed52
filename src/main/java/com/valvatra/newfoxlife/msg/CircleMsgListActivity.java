/*
 * Shows a list screen for circle messages. A ListView is backed by a CircleMsgAdapter over dmMaps,
 * and the return button finishes the screen. The DRIP_MSG_DATA message sent to the handler makes
 * the adapter reload from dmMaps.
 */
package com.valvatra.newfoxlife.msg;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.adpter.CircleMsgAdapter;
import com.valvatra.newfoxlife.baseActivity.BaseActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CircleMsgListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private ListView dmListView;
	private ImageButton cmRetrun;
	private List<Map<String, Object>> dmMaps;
	private final static int DRIP_MSG_DATA = 0;
	/**
	 * Created during construction on the main thread, so handleMessage runs on the UI thread,
	 * where touching the adapter is allowed.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case DRIP_MSG_DATA:
				// Passes the current dmMaps list to the adapter. Any future data loading should
				// fill dmMaps first and then send DRIP_MSG_DATA.
				dMsgAdapter.changeData(dmMaps);
				break;
			}
		}
	};
	private CircleMsgAdapter dMsgAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this screen with NewFoxAppManager before the layout is set.
		NewFoxAppManager.getInstance().addActivity(this);
		setContentView(R.layout.cricle_msg_list);

		initialize();

	}

	private void initialize() {
		dmListView = (ListView) findViewById(R.id.lv_cricle_msg_list);
		cmRetrun = (ImageButton) findViewById(R.id.imgbt_cricle_msg_list_return);
		cmRetrun.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		dmMaps = new ArrayList<Map<String, Object>>();
		dMsgAdapter = new CircleMsgAdapter(this, dmMaps);

		dmListView.setAdapter(dMsgAdapter);
		dmListView.setOnItemClickListener(this);

		// The refresh is queued rather than called directly, so it runs on a later pass of the
		// main loop, after onCreate has returned.
		handler.sendEmptyMessage(DRIP_MSG_DATA);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

}
