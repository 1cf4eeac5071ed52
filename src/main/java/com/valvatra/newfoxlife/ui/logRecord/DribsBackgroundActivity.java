/*
 * Shows a grid of header backgrounds and stores the picked index in the "AP" preferences under
 * "dribsbackground". The pick is applied at once to DribsMainFragment's static header layout. The
 * item that starts checked is the index DribsMainFragment last read from those preferences. Both
 * buttons just close the screen.
 */
package com.valvatra.newfoxlife.ui.logRecord;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;

import com.brasavel.userControls.NoScrollGridView;
import com.valvatra.newfoxlife.R;

/**
 * 选择背景页面
 *
 */
public class DribsBackgroundActivity extends Activity {

	private Button btn_sure;
	private ImageButton btn_return;
	private NoScrollGridView gridView;
	/**
	 * Drawable ids indexed by the stored background number, so the order must match the if-chain
	 * in DribsMainFragment.initialize: index 0 is dribs_main_show_bg, index 1 is
	 * dribsbackground_01, and so on up to 8.
	 */
	private Integer [] imgs = new Integer[]{
			
			R.drawable.dribs_main_show_bg,
			R.drawable.dribsbackground_01,
			R.drawable.dribsbackground_02,
			R.drawable.dribsbackground_03,
			R.drawable.dribsbackground_04,
			R.drawable.dribsbackground_05,
			R.drawable.dribsbackground_06,
			R.drawable.dribsbackground_07,
			R.drawable.dribsbackground_08
	};
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dribs_background_activity);
		init();
	}
	private void init() {
		btn_sure = (Button) findViewById(R.id.dribs_background_sure_button);
		btn_sure.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		btn_return = (ImageButton) findViewById(R.id.dribs_background_return_button);
		btn_return.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		gridView = (NoScrollGridView) findViewById(R.id.dribs_background_img_gridview);
		
		BaseAdapter adapter = new BaseAdapter() {
			
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				
				// A new item view is inflated on every call and convertView is ignored, so the
				// checkbox listeners below always belong to this position.
				View view = LayoutInflater.from(DribsBackgroundActivity.this).inflate(R.layout.dribs_background_gridview_item, null);
				final CheckBox cb = (CheckBox) view.findViewById(R.id.dribs_background_checkbox);
				// The checked mark comes from the static index DribsMainFragment read from
				// preferences in initialize or onResume; clicks on this screen do not change that
				// field.
				int p = DribsMainFragment.background;
				if(position==p){
					cb.setChecked(true);
				}
				cb.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Unchecks the checkbox in each child view the grid currently holds, so
						// only the tapped item ends up checked.
						for(int i=0;i<gridView.getChildCount();i++){
							CheckBox cbox = (CheckBox) gridView.getChildAt(i).findViewById(R.id.dribs_background_checkbox);
						if(cbox.isChecked()){
								cbox.setChecked(false);
							}
							
						}
						@SuppressWarnings("static-access")
						SharedPreferences sharedPreferences=getSharedPreferences("AP", Context.MODE_PRIVATE); 
						Editor editor = sharedPreferences.edit();
						editor.putInt("dribsbackground", position);
						// commit writes synchronously, so the index is stored before the
						// fragment's next onResume reads it.
						editor.commit();
						cb.setChecked(true);
						// DribsMainFragment.mHeaderLayout must have been set by that fragment's
						// initialize first; the header changes immediately, without waiting for
						// the fragment to resume.
						DribsMainFragment.mHeaderLayout.setBackgroundResource(imgs[position]);
					}
				});
				
				ImageButton ib = (ImageButton) view.findViewById(R.id.dribs_background_grid_item_imageView);
				ib.setImageResource(imgs[position]);
				// Does the same as the checkbox listener, so tapping the picture and tapping the
				// box have the same effect; mode 0 below is the value of Context.MODE_PRIVATE.
				ib.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						for(int i=0;i<gridView.getChildCount();i++){
							CheckBox cbox = (CheckBox) gridView.getChildAt(i).findViewById(R.id.dribs_background_checkbox);
						if(cbox.isChecked()){
								cbox.setChecked(false);
							}
							
						}
						@SuppressWarnings("static-access")
						SharedPreferences sharedPreferences=getSharedPreferences("AP", 0); 
						Editor editor = sharedPreferences.edit();
						editor.putInt("dribsbackground", position);
						editor.commit();
						cb.setChecked(true);
						DribsMainFragment.mHeaderLayout.setBackgroundResource(imgs[position]);
					}
				});
				return view;
			}
			
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public Object getItem(int position) {
				// The item is the drawable id, and the item id is the position, which is also the
				// value stored in preferences.
				return imgs[position];
			}
			
			@Override
			public int getCount() {
				return imgs.length;
			}
		};
		gridView.setAdapter(adapter);
	}
	
}
