/*
 * Shows the privacy settings layout without a title bar and closes when its return button is
 * tapped.
 */
package com.valvatra.newfoxlife;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;

import com.valvatra.newfoxlife.baseActivity.BaseActivity;

/**
 * 隐私设置
 */
public class PowerSetActivity extends BaseActivity implements OnClickListener {

	private ImageButton mReturn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.powerset_activity);
		
		mReturn = (ImageButton) findViewById(R.id.powerset_return_button);
		mReturn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
	// Only the return button is handled, and any other id falls to default and does nothing.
	switch (v.getId()) {
		
		//返回
		case R.id.powerset_return_button:
			finish();
			break;
		
		default:
			break;
		}
	}

}
