/*
 * Shows one drawable resource as a map image with zoom support, plus a back button that finishes
 * the screen. onCreate sets the drawable on the ImageView before wrapping the view in a
 * PhotoViewAttacher, and onDestroy releases that attacher.
 */
package com.valvatra.newfoxlife.ui.mine;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.photoview.PhotoViewAttacher;

public class MineToolDituActivity extends Activity {
	private ImageButton btnBack;
	static final String PHOTO_TAP_TOAST_STRING = "Photo Tap! X: %.2f %% Y:%.2f %%";
	private PhotoViewAttacher mAttacher;

	private ImageView mImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_tool_ditu_activity);

		mImageView = (ImageView) findViewById(R.id.iv_photo);
		btnBack = (ImageButton) findViewById(R.id.imageButton_mine_tool_ditu_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Drawable bitmap = getResources().getDrawable(
				R.drawable.mine_tool_zentaria_ditu);
		mImageView.setImageDrawable(bitmap);

		// Attach a PhotoViewAttacher, which takes care of all of the zooming
		// functionality.
		mAttacher = new PhotoViewAttacher(mImageView);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// mAttacher is assigned at the end of onCreate, so the cleanup below depends on onCreate
		// having run to completion.
		System.out.println("销毁成功");
		// Need to call clean-up
		mAttacher.cleanup();
	}
}
