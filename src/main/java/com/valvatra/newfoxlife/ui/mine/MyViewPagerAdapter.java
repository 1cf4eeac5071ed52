/*
 * Backs a ViewPager with a caller-built list of views. instantiateItem adds page i's view to the
 * pager and returns that same view as the page key, isViewFromObject matches keys by identity, and
 * destroyItem removes the view again.
 */
package com.valvatra.newfoxlife.ui.mine;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager over a fixed list of views: page i is views.get(i).
 */
public class MyViewPagerAdapter extends PagerAdapter {

	/**
	 * Held by reference, so getCount follows later changes the caller makes to this list.
	 */
	private List<View> views;

	public MyViewPagerAdapter(List<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		((ViewPager) container).addView(views.get(position));
		// Returning the view itself as the key is what lets isViewFromObject use ==.
		return views.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}
}
