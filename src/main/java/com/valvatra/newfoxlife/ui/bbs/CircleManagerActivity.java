/*
 * Shows a circle-management screen with three fragments, switched by a radio group through
 * MyTopicFragmentTabAdapter, and a return button that finishes the activity. The confirm button is
 * visible only while the tab at index 0 is checked. onCreate also installs a process-wide crash
 * handler that toasts where possible, logs, and forwards to the earlier handler.
 */
package com.valvatra.newfoxlife.ui.bbs;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.valvatra.newfoxlife.CircleManagerInfoFragment;
import com.valvatra.newfoxlife.CircleManagerMemberFragment;
import com.valvatra.newfoxlife.CircleManagerTopicFragment;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.adpter.MyTopicFragmentTabAdapter;

import java.util.ArrayList;
import java.util.List;

public class CircleManagerActivity extends FragmentActivity {

	private RadioGroup rgs;
	public List<Fragment> fragments = new ArrayList<Fragment>();
	private ImageButton circlemanager_return_button;
	/**
	 * Static so it outlives each activity instance and keeps the handler that was current before
	 * the first create, not one installed by this class.
	 */
	private static Thread.UncaughtExceptionHandler previousHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Replaces the process-wide handler on every create, chaining the one found at the first
		// create, so uncaught exceptions are toasted and logged once, then passed on.
		if (previousHandler == null) {
			previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		}
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				// A toast needs a Looper on the crashing thread, so threads without one only log.
				if (Looper.myLooper() != null) {
					Toast.makeText(getApplicationContext(), "Crash: " + e.getMessage(), Toast.LENGTH_LONG).show();
				}
				Log.e("@", "Crash dump", e);
				if (previousHandler != null) {
					previousHandler.uncaughtException(t, e);
				}
			}
		});
		
		setContentView(R.layout.circlemanager_activity);
		
		// Added in tab order; the listener below ties index 0 to the confirm button.
		fragments.add(new CircleManagerInfoFragment());
		fragments.add(new CircleManagerMemberFragment());
		fragments.add(new CircleManagerTopicFragment());
		
		circlemanager_return_button = (ImageButton) findViewById(R.id.circlemanager_return_button);
		
		circlemanager_return_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CircleManagerActivity.this.finish();
			}
			
		});
		
		rgs = (RadioGroup) findViewById(R.id.tabs_rg); 
		// The adapter gets the fragment list, the tab_content container and the radio group; only
		// this local reference to it is held.
		MyTopicFragmentTabAdapter myTopicFragmentTabAdapter = new MyTopicFragmentTabAdapter(CircleManagerActivity.this, fragments, R.id.tab_content, rgs);
		myTopicFragmentTabAdapter.setOnRgsExtraCheckedChangedListener(new MyTopicFragmentTabAdapter.OnRgsExtraCheckedChangedListener() {
			@Override
			public void OnRgsExtraCheckedChanged(RadioGroup radioGroup, int checkedId, int index) {
				// The button is looked up on every tab change rather than kept in a field; any
				// index other than 0 sets it to GONE, so it takes no layout space.
				ImageButton inforConfirm = (ImageButton)findViewById(R.id.circlemanager_confirm_iamgeButton);
				
				if(0 == index)
				{
					inforConfirm.setVisibility(View.VISIBLE);
				}
				else
				{
					inforConfirm.setVisibility(View.GONE);
				}
			}
		});
	}
}
