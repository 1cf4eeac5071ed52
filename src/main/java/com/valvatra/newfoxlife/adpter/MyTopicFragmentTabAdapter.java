package com.valvatra.newfoxlife.adpter;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.widget.RadioGroup;

import java.util.List;

/**
 * Switches fragments with the buttons of a RadioGroup: the i-th child of the group shows the i-th
 * fragment in the container. The first fragment is shown at once. Fragments are added the first
 * time they are chosen and then only hidden and shown, so each keeps its state.
 */
public class MyTopicFragmentTabAdapter implements RadioGroup.OnCheckedChangeListener {

	private List<Fragment> fragments;
	private RadioGroup rgs;
	private Activity activity;
	private int fragmentContentId;
	private int currentTab = 0;

	private OnRgsExtraCheckedChangedListener onRgsExtraCheckedChangedListener;

	public MyTopicFragmentTabAdapter(Activity activity, List<Fragment> fragments, int fragmentContentId, RadioGroup rgs) {
		this.activity = activity;
		this.fragments = fragments;
		this.fragmentContentId = fragmentContentId;
		this.rgs = rgs;

		// 默认显示第一页
		FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
		ft.add(fragmentContentId, fragments.get(0));
		ft.commit();

		rgs.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		// The tab index is the position of the checked button among the group's children.
		for (int i = 0; i < rgs.getChildCount(); i++) {
			if (rgs.getChildAt(i).getId() == checkedId) {
				showTab(i);
				if (onRgsExtraCheckedChangedListener != null) {
					onRgsExtraCheckedChangedListener.OnRgsExtraCheckedChanged(radioGroup, checkedId, i);
				}
				break;
			}
		}
	}

	private void showTab(int index) {
		if (index == currentTab || index >= fragments.size()) {
			return;
		}
		FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
		Fragment fragment = fragments.get(index);
		if (!fragment.isAdded()) {
			ft.add(fragmentContentId, fragment);
		}
		for (int i = 0; i < fragments.size(); i++) {
			if (i == index) {
				ft.show(fragments.get(i));
			} else if (fragments.get(i).isAdded()) {
				ft.hide(fragments.get(i));
			}
		}
		ft.commit();
		currentTab = index;
	}

	public void setOnRgsExtraCheckedChangedListener(OnRgsExtraCheckedChangedListener onRgsExtraCheckedChangedListener) {
		this.onRgsExtraCheckedChangedListener = onRgsExtraCheckedChangedListener;
	}

	/**
	 * Called after the tab has changed, with the index of the tab now shown (0 is the first).
	 */
	public interface OnRgsExtraCheckedChangedListener {
		public void OnRgsExtraCheckedChanged(RadioGroup radioGroup, int checkedId, int index);
	}
}
