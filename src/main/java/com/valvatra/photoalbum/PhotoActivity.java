package com.valvatra.photoalbum;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.valvatra.newfoxlife.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 预览已选图片：pages through the chosen pictures (BimpAlbum.bmp), starting at the int extra "ID".
 * 删除 takes the shown picture out of the preview; 确定 applies the removals to BimpAlbum and
 * closes; 取消 closes and keeps the choice as it was.
 */
public class PhotoActivity extends Activity implements View.OnClickListener {

	private ViewPager pager;
	private MyPageAdapter adapter;

	// The pictures still in the preview, with their index in BimpAlbum.
	private List<Bitmap> bmps = new ArrayList<Bitmap>();
	private List<Integer> indexes = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_photo_show);

		for (int i = 0; i < BimpAlbum.bmp.size(); i++) {
			bmps.add(BimpAlbum.bmp.get(i));
			indexes.add(i);
		}

		Button exit = (Button) findViewById(R.id.activity_photo_show_photo_bt_exit);
		Button del = (Button) findViewById(R.id.activity_photo_show_photo_bt_del);
		Button enter = (Button) findViewById(R.id.activity_photo_show_photo_bt_enter);
		exit.setOnClickListener(this);
		del.setOnClickListener(this);
		enter.setOnClickListener(this);

		pager = (ViewPager) findViewById(R.id.activity_photo_show_viewpager);
		adapter = new MyPageAdapter();
		pager.setAdapter(adapter);
		pager.setCurrentItem(getIntent().getIntExtra("ID", 0));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_photo_show_photo_bt_exit:
			finish();
			break;
		case R.id.activity_photo_show_photo_bt_del:
			if (bmps.size() > 0) {
				int position = pager.getCurrentItem();
				bmps.remove(position);
				indexes.remove(position);
				adapter.notifyDataSetChanged();
			}
			if (bmps.size() == 0) {
				applyRemovals();
				finish();
			}
			break;
		case R.id.activity_photo_show_photo_bt_enter:
			applyRemovals();
			finish();
			break;
		}
	}

	/**
	 * Takes the pictures deleted here out of BimpAlbum (path and bitmap alike).
	 */
	private void applyRemovals() {
		int count = BimpAlbum.bmp.size();
		for (int i = count - 1; i >= 0; i--) {
			if (!indexes.contains(i) && i < BimpAlbum.drr.size()) {
				BimpAlbum.bmp.remove(i);
				BimpAlbum.drr.remove(i);
			}
		}
	}

	private class MyPageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return bmps.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(PhotoActivity.this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setImageBitmap(bmps.get(position));
			container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// Pages are rebuilt after a delete.
			return POSITION_NONE;
		}
	}
}
