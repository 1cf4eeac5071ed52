package com.valvatra.newfoxlife.viewpager.helper;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * PagerAdapter whose pages are built by getView(position, convertView, container), as in a
 * ListView adapter: a page the pager destroys is kept and handed back as convertView for the next
 * page it builds. The page object is the page view itself.
 */
public abstract class RecyclingPagerAdapter extends PagerAdapter {

	// 回收的页面
	private final List<View> scrapViews = new ArrayList<View>();

	public RecyclingPagerAdapter() {
		super();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View convertView = null;
		if (!scrapViews.isEmpty()) {
			convertView = scrapViews.remove(scrapViews.size() - 1);
		}
		View view = getView(position, convertView, container);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View) object;
		container.removeView(view);
		scrapViews.add(view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * @param position    the page's position
	 * @param convertView a page view to reuse, or null
	 * @param container   the pager
	 * @return the page view
	 */
	public abstract View getView(int position, View convertView, ViewGroup container);
}
