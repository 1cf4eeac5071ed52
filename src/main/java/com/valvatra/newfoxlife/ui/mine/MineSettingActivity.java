/*
 * Shows the settings menu with a back button and five rows, each opening its own screen: message
 * notification, feedback, use help, version check and about us. onCreate finds each view and makes
 * the activity their click listener. onClick matches the clicked view's id against each field's
 * id, logs the choice and starts the matching activity.
 */
package com.valvatra.newfoxlife.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.SuggestMainActivity;
import com.valvatra.newfoxlife.baseActivity.FoxBaseActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;

public class MineSettingActivity extends FoxBaseActivity implements
		android.view.View.OnClickListener {

	private ImageButton btnBack;
	private LinearLayout btnMessageNotification;
    private LinearLayout btnFeedback;
    private LinearLayout btnUseHelp;
    private LinearLayout btnCheckVersion;
    private LinearLayout btnAboutUs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		NewFoxAppManager.getInstance().addActivity(this);
		setContentView(R.layout.mine_setting_activity);

		btnBack = (ImageButton) findViewById(R.id.imageButton_mine_setting_back);
		btnBack.setOnClickListener(this);

		btnMessageNotification = (LinearLayout) findViewById(R.id.linearLayout_mine_setting_message_notification);
		btnMessageNotification.setOnClickListener(this);
		
		btnFeedback = (LinearLayout) findViewById(R.id.linearLayout_mine_setting_feedback);
		btnFeedback.setOnClickListener(this);
		
		btnUseHelp = (LinearLayout) findViewById(R.id.linearLayout_mine_setting_use_help);
		btnUseHelp.setOnClickListener(this);
		
		btnCheckVersion = (LinearLayout) findViewById(R.id.linearLayout_mine_setting_check_version);
		btnCheckVersion.setOnClickListener(this);  
		
		btnAboutUs = (LinearLayout) findViewById(R.id.linearLayout_mine_setting_about_us);
		btnAboutUs.setOnClickListener(this);  
		

	} 

	@Override
	public void onClick(View v) {
		// Every branch is a separate if, so a click is checked against all six ids. Back finishes
		// this screen, while each of the others opens a new screen on top and leaves this one on
		// the back stack.
		if (v.getId() == btnBack.getId()) {
			this.finish();
		} 
		// The notification row opens MineMySettingMessageNotification, which reads and writes the
		// AP preferences.
		if (v.getId() == btnMessageNotification.getId()) {
			Log.i("MineSettingActivity.this", "MessageNotification");
			Intent intent = new Intent();
			intent.setClass(this, MineMySettingMessageNotification.class);
			startActivity(intent); 
		}   
		
		if (v.getId() == btnFeedback.getId()) {
			Log.i("MineSettingActivity.this", "btnFeedback");
			// The feedback, help, version and about rows build the intent with the two-argument
			// constructor, which sets the same explicit target that setClass does for the
			// notification row.
			Intent intent = new Intent(this, SuggestMainActivity.class);
			startActivity(intent); 
		}   
		
		if (v.getId() == btnUseHelp.getId()) {
			Log.i("MineSettingActivity.this", "btnUseHelp"); 
			Intent intent = new Intent(this, MineUseHelperActivity.class);
			startActivity(intent);
		} 
		
		
		if (v.getId() == btnCheckVersion.getId()) {
			Log.i("MineSettingActivity.this", "btnCheckVersion"); 
			Intent intent = new Intent(this, MineCheckVersionActivity.class);  
			startActivity(intent); 
		} 
		
		if (v.getId() == btnAboutUs.getId()) {
			Log.i("MineSettingActivity.this", "btnAboutUs"); 
			Intent intent = new Intent(this, MineAboutUsActivity.class);
			startActivity(intent);
		} 
	}

}
