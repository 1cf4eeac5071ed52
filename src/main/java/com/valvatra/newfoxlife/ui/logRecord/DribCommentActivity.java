/*
 * Shows a comment list whose adapter wraps dcmaps. onCreate posts DIRB_COMMENT_DATA, so the
 * handler hands dcmaps to the adapter once onCreate has finished. The return button opens
 * DripFriendListActivity, and the clear button shows a "数据已清空" toast.
 */
package com.valvatra.newfoxlife.ui.logRecord;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.adpter.DribCommentAdapter;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 评论页面
 */
public class DribCommentActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
	private ImageButton dcreturn;
	private ListView dcListView;
	private DribCommentAdapter dcAdapter;
	private List<Map<String,Object>> dcmaps = new ArrayList<Map<String,Object>>();
	private Button emptyBt;
	private static final int DIRB_COMMENT_DATA = 0;
	/**
	 * Runs on the main thread after onCreate returns, by which time dcAdapter has been created and
	 * set on the list.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == DIRB_COMMENT_DATA) {
				dcAdapter.changeData(dcmaps);				
			}
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NewFoxAppManager.getInstance().addActivity(this);
		this.setContentView(R.layout.my_drib_comment);
		this.dcreturn = (ImageButton) this.findViewById(R.id.imgbt_my_drib_comment_return);
		this.dcreturn.setOnClickListener(this);
		this.emptyBt = (Button) this.findViewById(R.id.bt_my_drib_comment_empty);
		this.emptyBt.setOnClickListener(this);
		this.dcListView = (ListView) this.findViewById(R.id.my_drib_comment_list);
		this.dcAdapter = new DribCommentAdapter(this,this.dcmaps);
		this.dcListView.setAdapter(this.dcAdapter);
		this.dcListView.setOnItemClickListener(this);
		this.handler.sendEmptyMessage(DIRB_COMMENT_DATA);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}

	@Override
	public void onClick(View v) {
		// Return starts DripFriendListActivity without finishing this activity, so this screen
		// stays in the back stack.
		if (v.getId() == this.dcreturn.getId()) {
			Intent intent = new Intent(DribCommentActivity.this, DripFriendListActivity.class);
			this.startActivity(intent);
		}
		if (v.getId() == R.id.bt_my_drib_comment_empty) {
			Toast.makeText(this, "数据已清空", Toast.LENGTH_SHORT).show();
		}
		
	}
}
