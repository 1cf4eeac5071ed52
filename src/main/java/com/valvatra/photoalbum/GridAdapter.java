package com.valvatra.photoalbum;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.valvatra.newfoxlife.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 发布页的图片格子：one cell per chosen picture (BimpAlbum.bmp), then an "add" cell at position
 * bmp.size() while fewer than BimpAlbum.choseMax are chosen.
 * update() loads the bitmaps of newly chosen paths (BimpAlbum.drr) off the main thread; when they
 * are in bmp it sends message 1 to the screen's handler, which then calls notifyDataSetChanged().
 */
public class GridAdapter extends BaseAdapter {

	// The screen's handler refreshes the grid on this message.
	private static final int GRID_VIEW_REFUSH = 1;

	// Chosen pictures are loaded no larger than this on their longer side.
	private static final int MAX_SIDE = 1000;

	private LayoutInflater inflater;
	private Handler handler;

	/**
	 * @param alreadySelectImgs the screen's list of upload names (the screen fills it when it
	 *                          sends; the grid does not need it)
	 * @param urls              the screen's list of the files of those names (likewise)
	 */
	public GridAdapter(Context context, Handler handler, List<String> alreadySelectImgs, List<String> urls) {
		this.inflater = LayoutInflater.from(context);
		this.handler = handler;
	}

	/**
	 * 刷新已选图片：loads what was chosen since the last time. It runs after the current main-thread
	 * work, so a picture the screen adds in its onActivityResult right after onRestart is included.
	 */
	public void update() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				loading();
			}
		});
	}

	private void loading() {
		final List<String> paths = new ArrayList<String>();
		for (int i = BimpAlbum.bmp.size(); i < BimpAlbum.drr.size(); i++) {
			paths.add(BimpAlbum.drr.get(i));
		}
		if (paths.isEmpty()) {
			handler.sendEmptyMessage(GRID_VIEW_REFUSH);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<Bitmap> bitmaps = new ArrayList<Bitmap>();
				for (String path : paths) {
					bitmaps.add(decodeBitmap(path));
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A picture is added only if its path is still the next one without a bitmap
						// (the choice may have changed meanwhile).
						for (int i = 0; i < paths.size(); i++) {
							int index = BimpAlbum.bmp.size();
							if (bitmaps.get(i) != null && index < BimpAlbum.drr.size()
									&& BimpAlbum.drr.get(index).equals(paths.get(i))) {
								BimpAlbum.bmp.add(bitmaps.get(i));
							}
						}
						handler.sendEmptyMessage(GRID_VIEW_REFUSH);
					}
				});
			}
		}).start();
	}

	private static Bitmap decodeBitmap(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int scale = 1;
		while (options.outWidth / scale > MAX_SIDE || options.outHeight / scale > MAX_SIDE) {
			scale *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = scale;
		return BitmapFactory.decodeFile(path, options);
	}

	@Override
	public int getCount() {
		if (BimpAlbum.bmp.size() < BimpAlbum.choseMax) {
			return BimpAlbum.bmp.size() + 1;
		}
		return BimpAlbum.bmp.size();
	}

	@Override
	public Object getItem(int position) {
		return position < BimpAlbum.bmp.size() ? BimpAlbum.bmp.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_published_grid_photo, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.item_published_grid_photo_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (position == BimpAlbum.bmp.size()) {
			holder.image.setImageResource(R.drawable.bt_add_pic);
		} else {
			holder.image.setImageBitmap(BimpAlbum.bmp.get(position));
		}
		return convertView;
	}

	private static class ViewHolder {
		ImageView image;
	}
}
