/*
 * A small dialog screen that leads to the background picker. Tapping its layout opens
 * DribsBackgroundActivity and closes the dialog. Any touch that no view consumes, such as one
 * outside the layout, closes it without opening anything.
 */
package com.valvatra.newfoxlife.ui.logRecord;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;

import com.valvatra.newfoxlife.R;

/**
 * 自定义背景对话框页面
 *
 */
public class DribsDialogActivity extends Activity {

	private LinearLayout layout_dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dribs_dialog_activity);
		
		layout_dialog = (LinearLayout) findViewById(R.id.layout_dialog);
		layout_dialog.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(DribsDialogActivity.this, DribsBackgroundActivity.class);
				startActivity(intent);
				// Finishing here means that closing the picker returns to the screen beneath the
				// dialog, not to the dialog.
				finish();
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		finish();
		return true;
	}
	
	

}
