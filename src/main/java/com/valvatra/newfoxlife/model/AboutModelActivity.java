/*
 * Shows the static about screen without a title bar and registers the activity with the app-wide
 * activity manager.
 */
package com.valvatra.newfoxlife.model;

import android.os.Bundle;
import android.view.Window;

import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.baseActivity.ModelBaseActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;

public class AboutModelActivity extends ModelBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		// requestWindowFeature must run before setContentView, or Android throws when the feature
		// is requested.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 不显示程序的标题栏
		
		super.onCreate(savedInstanceState);
		NewFoxAppManager.getInstance().addActivity(this);
		setContentView(R.layout.model_about);
	}
	

}
