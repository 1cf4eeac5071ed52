/*
 * Builds the "my topics" screen: a back button that closes the activity, and three fragments
 * (releases, replies, collections) passed to MyTopicFragmentTabAdapter together with the
 * tab_content container id and the tabs_rg radio group.
 */
package com.valvatra.newfoxlife.ui.mine;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.adpter.MyTopicFragmentTabAdapter;
import com.valvatra.newfoxlife.baseActivity.FoxBaseActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的话题：我的发布、我的回复、我的收藏三个页签。
 */
public class MyTopicActivity extends FoxBaseActivity implements View.OnClickListener {

	private ImageButton btnBack;
	private RadioGroup rgs;
	/**
	 * Public and filled once in onCreate; the list the adapter receives is this same object.
	 */
	public List<Fragment> fragments = new ArrayList<Fragment>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, or the window feature cannot be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Registration comes after super.onCreate and before the layout is set.
		NewFoxAppManager.getInstance().addActivity(this);
		setContentView(R.layout.mytopic_activity);

		btnBack = (ImageButton) findViewById(R.id.mytopic_return_button);
		btnBack.setOnClickListener(this);

		// The order matches the radio buttons: 0 releases, 1 replies, 2 collections.
		fragments.add(new MyReleaseFragment());
		fragments.add(new MyReplyFragment());
		fragments.add(new MyCollectionFragment());

		rgs = (RadioGroup) findViewById(R.id.tabs_rg);
		// The adapter object is not kept in a field; only the fragment list and radio group it was
		// given stay reachable here.
		new MyTopicFragmentTabAdapter(this, fragments, R.id.tab_content, rgs);
	}

	@Override
	public void onClick(View v) {
		// Compared by view id, so only the back button closes the screen.
		if (v.getId() == btnBack.getId()) {
			finish();
		}
	}
}
