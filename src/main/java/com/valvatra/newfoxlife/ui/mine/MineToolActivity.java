/*
 * Shows a tools menu with a back button and two rows, one opening a zoomable map image screen and
 * one opening a calendar screen. It extends Activity directly rather than FoxBaseActivity but
 * still registers with NewFoxAppManager, and onClick tells the views apart by comparing ids.
 */
package com.valvatra.newfoxlife.ui.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.valvatra.newfoxlife.CalendarActivity;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;

public class MineToolActivity extends Activity implements
		android.view.View.OnClickListener {
	private ImageButton btnBack;
	private LinearLayout btnDitu;
	private LinearLayout btnClander;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title bar is removed before setContentView, as Android requires for window feature
		// requests.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		NewFoxAppManager.getInstance().addActivity(this);
		setContentView(R.layout.mine_tool_activity);
		btnBack = (ImageButton) findViewById(R.id.imageButton_mine_tool_back);
		btnBack.setOnClickListener(this);

		btnDitu = (LinearLayout) findViewById(R.id.linearLayout_mine_tool_ditu);
		btnDitu.setOnClickListener(this);

		btnClander = (LinearLayout) findViewById(R.id.linearLayout_mine_tool_clander);
		btnClander.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		{
			// The inner block only groups the checks; every if runs on each click.
			if (v.getId() == btnBack.getId()) {
				this.finish();
			}
			if (v.getId() == btnDitu.getId()) {
				Log.i("MineSettingActivity.this", "MessageNotification");
				Intent intent = new Intent();
				intent.setClass(this, MineToolDituActivity.class);
				startActivity(intent);
			}
			if (v.getId() == btnClander.getId()) {
				Intent intent = new Intent();
				intent.setClass(this, CalendarActivity.class);
				startActivity(intent);
			}

		}
	}

}
