/*
 * Shows a set of images full screen in a swipeable pager, starting at the image chosen by the
 * caller. The intent carries a serialized map whose "tmap" list holds one map per image with a
 * "path", plus an "index" for the first page. Each page is a zoomable PhotoView loaded from its
 * path. A long press opens a bottom dialog that can save that image to external storage and the
 * media store. When there is more than one image, a row of dots tracks the current page through
 * the shared index field.
 */
package com.valvatra.newfoxlife;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brasavel.CommonUtils.CacheHelper;
import com.brasavel.HttpUtils.HttpUtils;
import com.polites.android.GestureImageView;
import com.valvatra.newfoxlife.baseActivity.BaseActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.photoview.PhotoView;
import com.valvatra.newfoxlife.viewpager.helper.SendMapByIntent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AllImageShowActivity extends BaseActivity {
	private List<View> imgViews;
	private List<Map<String, Object>> urlList;
	private ViewPager vPager;
	private ImageView mImageView;
	private LinearLayout labelLin;
	private ImageView[] dots;
	private int index = 0;
	private int all = 0;
	private String imgUrlStr;
	private ProgressBar mProgressBar;
	private View tView;
	private String saveLocalImg;
	private Bitmap bitmap;
	private GestureImageView gsiView;
	private LinearLayout vpLayout;
	private AlertDialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The extras are read before super.onCreate, so the image list and start index are set
		// before the layout is built.
		final Bundle bundle = this.getIntent().getExtras();
		SendMapByIntent sMap = new SendMapByIntent();
		sMap.map = (HashMap) bundle.getSerializable("map");
		urlList = (List<Map<String, Object>>) sMap.map.get("tmap");
		index = bundle.getInt("index");
		super.onCreate(savedInstanceState);

		NewFoxAppManager.getInstance().addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fox_all_show_max_image_activity);
		labelLin = (LinearLayout) findViewById(R.id.imageView_all_show_max_image_label);
		imgViews = new ArrayList<View>();
		LayoutInflater inflater = LayoutInflater.from(this);
		// One view per entry is inflated; the adapter's count comes from this list, so it matches
		// the number of image paths.
		for (int i = 0; i < urlList.size(); i++) {
			Map<String, Object> map = urlList.get(i);
			tView = inflater.inflate(R.layout.tmp_dribs_allimageshow_item, null);
			imgViews.add(tView);
		}

		vpLayout = (LinearLayout) findViewById(R.id.imageView_all_show_vplayout);
		vPager = (ViewPager) findViewById(R.id.imageView_all_show_max_image_vp);
		AllImagePagerAdapter aPagerAdapter = new AllImagePagerAdapter(imgViews, urlList);
		vPager.setAdapter(aPagerAdapter);
		vPager.setCurrentItem(index);
		if (urlList.size() > 1) {
			initDots();
		}
		vPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				// The enclosing layout is redrawn on each scroll step so it keeps up with the
				// pager while a page is moving.
				if (vpLayout != null) {
					vpLayout.invalidate();
				}
			}

			@Override
			public void onPageSelected(int arg0) {
				setCurrentDot(arg0);
			}
		});
		vpLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Touches anywhere on the enclosing layout are passed to the pager, so swipes
				// outside the pager's own bounds still turn pages.
				boolean result = vPager.dispatchTouchEvent(arg1);
				return result;
			}
		});
	}

	public class AllImagePagerAdapter extends PagerAdapter {

		private List<View> list;
		private List<Map<String, Object>> strList;
		private LayoutInflater inflater;
		private Button saveBtn;
		private Button saveCancel;

		public AllImagePagerAdapter(List<View> list, List<Map<String, Object>> strList) {
			super();
			this.list = list;
			this.strList = strList;
			inflater = LayoutInflater.from(AllImageShowActivity.this);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself as its key, so identity is enough to
			// match them.
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The path is lower-cased and "/m/" becomes "/O/", e.g. "img/M/a.JPG" becomes
			// "img/m/a.jpg" and then "img/O/a.jpg".
			String urlString = strList.get(position).get("path").toString();
			urlString = urlString.toLowerCase();
			if (urlString.contains("/m/")) {
				urlString = urlString.replaceAll("/m/", "/O/");
			}
			// The pager also builds neighbouring pages, so this field holds the last page built
			// rather than the one shown. Each view therefore keeps its own path in its tag, and
			// the save dialog reads it from there.
			saveLocalImg = urlString;
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			PhotoView photoView = new PhotoView(AllImageShowActivity.this);
			photoView.setMaxScale(2.0F);
			photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			photoView.setLayoutParams(layoutParams);
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.repeatBindImage(urlString, photoView, true, AllImageShowActivity.this, true);
			photoView.setTag(saveLocalImg);
			container.addView(photoView);
			photoView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(final View v) {
					View dlgView = inflater.inflate(R.layout.tmp_allimageshowactivity_saveimg, null);
					final String pathString = v.getTag().toString();
					saveBtn = (Button) dlgView.findViewById(R.id.btn_tmp_allimg_saveimg);
					saveCancel = (Button) dlgView.findViewById(R.id.btn_tmp_allimg_saveimg_cancel);
					saveBtn.setTag(pathString);
					saveBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							SaveImg(pathString);
							if (dialog != null) {
								dialog.dismiss();
							}
						}
					});
					saveCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (dialog != null) {
								dialog.dismiss();
							}
						}
					});
					AlertDialog.Builder builder = new AlertDialog.Builder(AllImageShowActivity.this);
					// Each long press builds a new dialog into the shared field, so both buttons
					// dismiss whichever dialog is current. It cannot be cancelled by the back key,
					// so one of the two buttons must close it.
					dialog = builder.create();
					dialog.setCancelable(false);
					dialog.setView(dlgView, 0, 0, 0, 0);
					dialog.getWindow().setGravity(Gravity.BOTTOM);
					dialog.show();
					// Returning false reports the long click as not handled.
					return false;
				}
			});
			return photoView;
		}
	}

	/**
	 * Copies the stream to the file in 1024-byte chunks until read returns -1. Both streams are
	 * closed even if copying fails, the output first and then the input.
	 */
	public static void readAsFile(InputStream inSream, File file) throws Exception {
		FileOutputStream outStream = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[1024];
			int len = -1;
			while ((len = inSream.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
		} finally {
			try {
				outStream.close();
			} finally {
				inSream.close();
			}
		}
	}

	/**
	 * Builds one dot per page with 5 pixel side margins. The dot at the start index gets the check
	 * drawable and the others the checked drawable.
	 */
	private void initDots() {
		dots = new ImageView[imgViews.size()];
		final View v = findViewById(R.id.imageView_all_show_max_image_label);
		for (int i = 0; i < imgViews.size(); i++) {
			ImageView imgView = new ImageView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			params.setMargins(5, 0, 5, 0);
			imgView.setLayoutParams(params);
			dots[i] = imgView;

			if (i == index) {
				dots[i].setBackgroundResource(R.drawable.fox_all_show_maximage_img_check);
			} else {
				dots[i].setBackgroundResource(R.drawable.fox_all_show_maximage_img_checked);
			}

			((ViewGroup) v).addView(dots[i]);
		}
	}

	private void setCurrentDot(int position) {
		// Out-of-range or unchanged positions are ignored. Otherwise the drawables are swapped,
		// e.g. with index 0 and page 2 selected, dot 2 gets the check drawable, dot 0 the checked
		// one, and index becomes 2.
		if (position < 0 || position > imgViews.size() - 1 || index == position) {
			return;
		}
		dots[position].setBackgroundResource(R.drawable.fox_all_show_maximage_img_check);
		dots[index].setBackgroundResource(R.drawable.fox_all_show_maximage_img_checked);
		index = position;
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
		}
	};

	public void SaveImg(String str) {
		String sdcard = Environment.getExternalStorageDirectory().getPath();
		// The folder is created when missing; mkdir makes only the last level, under the external
		// storage root.
		String fileName = sdcard + "/fsh_picture/";
		File file = new java.io.File(fileName);
		if (!file.exists()) {
			file.mkdir();
		}
		// The file name is the part of the path from a fixed offset on. If that file already
		// exists, nothing is written and a toast is shown instead.
		String picSavePath = fileName + str.substring(72);
		File fileImg = new File(picSavePath);
		if (fileImg.exists()) {
			Toast.makeText(AllImageShowActivity.this, "图片已存在", Toast.LENGTH_SHORT).show();
		} else {
			// The bitmap is taken from the image cache by the same path the page loaded, not
			// downloaded again.
			Bitmap sourceIamge = CacheHelper.getImage(str);
			try {
				FileOutputStream fout = new FileOutputStream(fileImg);
				Bitmap bitmap = sourceIamge;
				try {
				// PNG is lossless, so the quality value 90 does not change the output. The stream
				// is flushed and then closed in the finally block even if writing fails.
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, fout);
				fout.flush();
				} finally {
					fout.close();
				}
				// Besides the file, a copy is added to the system media store so it shows in the
				// gallery.
				MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, picSavePath, null);
				Toast.makeText(AllImageShowActivity.this, "已保存到本地图库", Toast.LENGTH_SHORT).show();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Toast.makeText(AllImageShowActivity.this, "图片保存失败", Toast.LENGTH_SHORT).show();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(AllImageShowActivity.this, "图片保存失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
