/*
 * Lets the user choose pictures for BimpAlbum from the device's images. onCreate() copies the
 * current choice into selected and reads every image through loadBuckets(). It then builds two
 * screens, the album list and one album's grid, and swaps them with setContentView();
 * currentBucket is null exactly while the list shows. Taps change only selected and the items'
 * isSelected flags, and BimpAlbum changes only when the done button calls applyChoice(). Both
 * grids get thumbnails from loadThumb(), which decodes on a three-thread pool and caches results
 * by image path.
 */
package com.valvatra.photoalbum;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvatra.newfoxlife.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 相册选图：lists the device's albums (MediaStore images grouped by folder); an album shows its
 * photos, which are chosen or un-chosen by a tap, up to BimpAlbum.choseMax pictures in all
 * (pictures chosen before count, and show as chosen). 完成 writes the choice to BimpAlbum.drr
 * (GridAdapter.update() then loads the bitmaps); 取消 leaves the choice as it was.
 */
public class PhotoAlbumActivity extends Activity {

	// Cells are loaded about this large.
	private static final int THUMB_SIDE = 200;

	/**
	 * Albums in the order loadBuckets() met them; each holds at least one image, since a bucket is
	 * made only for an image being added.
	 */
	private List<ImageBucket> buckets = new ArrayList<ImageBucket>();
	private ImageBucket currentBucket;
	// The paths chosen so far, in order, starting with BimpAlbum.drr.
	private List<String> selected = new ArrayList<String>();

	private View choseView;
	private View gridView;
	private TextView albumName;
	private Button doneButton;
	private BucketAdapter bucketAdapter;
	private ImageGridAdapter imageAdapter;

	/**
	 * Created on the main thread, so posted thumbnail results run there, where the cache and the
	 * views are touched.
	 */
	private final Handler handler = new Handler();
	private ExecutorService pool = Executors.newFixedThreadPool(3);
	/**
	 * The budget is an eighth of the heap's maximum in bytes, and sizeOf() counts each bitmap in
	 * bytes, so the least recently used thumbnails are dropped beyond that.
	 */
	private LruCache<String, Bitmap> thumbCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Starting from the current choice makes earlier pictures count towards choseMax and show
		// as chosen.
		selected.addAll(BimpAlbum.drr);
		loadBuckets();

		LayoutInflater inflater = LayoutInflater.from(this);

		// 相册列表
		choseView = inflater.inflate(R.layout.activity_photo_album_chose, null);
		Button choseCancel = (Button) choseView.findViewById(R.id.activity_photo_album_chose_cancel);
		choseCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		GridView bucketGrid = (GridView) choseView.findViewById(R.id.activity_photo_album_chose_gridview);
		bucketAdapter = new BucketAdapter();
		bucketGrid.setAdapter(bucketAdapter);
		bucketGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showBucket(buckets.get(position));
			}
		});

		// 相册中的图片
		gridView = inflater.inflate(R.layout.activity_photo_album_grid, null);
		ImageButton back = (ImageButton) gridView.findViewById(R.id.activity_photo_album_grid_return_iamgeButton);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBuckets();
			}
		});
		albumName = (TextView) gridView.findViewById(R.id.activity_photo_album_grid_album);
		Button cancel = (Button) gridView.findViewById(R.id.activity_photo_album_grid_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		GridView imageGrid = (GridView) gridView.findViewById(R.id.gridview);
		imageAdapter = new ImageGridAdapter();
		imageGrid.setAdapter(imageAdapter);
		imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				toggle(currentBucket.imageList.get(position));
			}
		});
		doneButton = (Button) gridView.findViewById(R.id.bt);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only this button writes to BimpAlbum; both cancel buttons finish without
				// touching it.
				applyChoice();
				finish();
			}
		});
		// Before any tap the button already counts the earlier choice, e.g. "完成(2/9)" with two
		// pictures chosen before.
		updateDoneButton();

		showBuckets();
	}

	@Override
	protected void onDestroy() {
		// Stops queued thumbnail loads.
		pool.shutdownNow();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back in an album goes back to the album list.
		if (keyCode == KeyEvent.KEYCODE_BACK && currentBucket != null) {
			showBuckets();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reads the device's images, newest first, grouped by folder.
	 */
	private void loadBuckets() {
		ContentResolver cr = getContentResolver();

		// Maps an image id to the path of its system thumbnail; images without one get a null
		// thumbnailPath, and loadThumb() then uses the full file.
		Map<String, String> thumbnails = new HashMap<String, String>();
		Cursor thumbCursor = cr.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA }, null,
				null, null);
		if (thumbCursor != null) {
			while (thumbCursor.moveToNext()) {
				thumbnails.put(thumbCursor.getString(0), thumbCursor.getString(1));
			}
			thumbCursor.close();
		}

		// Keyed by bucket id. The linked map keeps first-seen order and rows come newest first, so
		// albums are ordered by their newest image and each album lists its images newest first.
		Map<String, ImageBucket> bucketMap = new LinkedHashMap<String, ImageBucket>();
		Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
						MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME },
				null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ImageItem item = new ImageItem();
				item.imageId = cursor.getString(0);
				item.imagePath = cursor.getString(1);
				item.thumbnailPath = thumbnails.get(item.imageId);
				String bucketId = cursor.getString(2);
				ImageBucket bucket = bucketMap.get(bucketId);
				if (bucket == null) {
					bucket = new ImageBucket();
					bucket.bucketName = cursor.getString(3);
					bucket.imageList = new ArrayList<ImageItem>();
					bucketMap.put(bucketId, bucket);
				}
				bucket.imageList.add(item);
				bucket.count++;
			}
			cursor.close();
		}
		buckets.addAll(bucketMap.values());
	}

	private void showBuckets() {
		// A null currentBucket tells onKeyDown() and ImageGridAdapter that the album list is
		// showing.
		currentBucket = null;
		// Refreshes the chosen markers, which may have changed inside an album.
		bucketAdapter.notifyDataSetChanged();
		setContentView(choseView);
	}

	private void showBucket(ImageBucket bucket) {
		currentBucket = bucket;
		for (ImageItem item : bucket.imageList) {
			// The flags are rebuilt from selected each time an album opens, so they match choices
			// made earlier or elsewhere.
			item.isSelected = selected.contains(item.imagePath);
		}
		albumName.setText(bucket.bucketName);
		imageAdapter.notifyDataSetChanged();
		setContentView(gridView);
	}

	private void toggle(ImageItem item) {
		if (item.isSelected) {
			item.isSelected = false;
			selected.remove(item.imagePath);
		} else if (selected.size() >= BimpAlbum.choseMax) {
			Toast.makeText(this, "最多只能选择" + BimpAlbum.choseMax + "张图片", Toast.LENGTH_SHORT).show();
			return;
		} else {
			item.isSelected = true;
			selected.add(item.imagePath);
		}
		imageAdapter.notifyDataSetChanged();
		updateDoneButton();
	}

	private void updateDoneButton() {
		doneButton.setText("完成(" + selected.size() + "/" + BimpAlbum.choseMax + ")");
	}

	/**
	 * Pictures un-chosen here leave BimpAlbum (path and bitmap), new ones are added after the rest.
	 */
	private void applyChoice() {
		// Walking backwards keeps the indexes still to visit valid after a removal. bmp is trimmed
		// at the same index so bmp.get(i) stays the bitmap of drr.get(i), and the bound check
		// covers a bmp shorter than drr.
		for (int i = BimpAlbum.drr.size() - 1; i >= 0; i--) {
			if (!selected.contains(BimpAlbum.drr.get(i))) {
				BimpAlbum.drr.remove(i);
				if (i < BimpAlbum.bmp.size()) {
					BimpAlbum.bmp.remove(i);
				}
			}
		}
		// New paths go after the kept ones, in the order they were tapped; GridAdapter.update()
		// later loads their bitmaps.
		for (String path : selected) {
			if (!BimpAlbum.drr.contains(path)) {
				BimpAlbum.drr.add(path);
			}
		}
	}

	/**
	 * Shows a small copy of the image in the view, loaded off the main thread (the thumbnail when
	 * the system has one).
	 */
	private void loadThumb(final ImageItem item, final ImageView imageView) {
		final String key = item.imagePath;
		// The tag records which image the possibly recycled view should show now; a late result
		// for another path only goes into the cache.
		imageView.setTag(key);
		Bitmap cached = thumbCache.get(key);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		// Clears a recycled view's old picture while this one loads.
		imageView.setImageBitmap(null);
		pool.execute(new Runnable() {
			@Override
			public void run() {
				String path = item.thumbnailPath;
				// Falls back to the full image when there is no system thumbnail or its file is
				// gone.
				if (path == null || !new File(path).exists()) {
					path = item.imagePath;
				}
				final Bitmap bitmap = decodeThumb(path);
				if (bitmap == null) {
					// A failed decode leaves the view empty and caches nothing, so the next call
					// for this path decodes again.
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						thumbCache.put(key, bitmap);
						if (key.equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private static Bitmap decodeThumb(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int scale = 1;
		// Doubles the scale while both halved sides stay at least THUMB_SIDE: for 4000×3000 the
		// scale goes 2, 4, 8 and stops because 3000/16 = 187, so the cell gets 500×375.
		while (options.outWidth / (scale * 2) >= THUMB_SIDE && options.outHeight / (scale * 2) >= THUMB_SIDE) {
			scale *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = scale;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * 相册
	 */
	private class BucketAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return buckets.size();
		}

		@Override
		public Object getItem(int position) {
			return buckets.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BucketHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(PhotoAlbumActivity.this).inflate(R.layout.item_photo_album_chosed,
						parent, false);
				holder = new BucketHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.item_photo_album_chosed_image);
				holder.isSelected = (ImageView) convertView.findViewById(R.id.item_photo_album_chosed_isselected);
				holder.name = (TextView) convertView.findViewById(R.id.item_photo_album_chosed_name);
				holder.count = (TextView) convertView.findViewById(R.id.item_photo_album_chosed_count);
				convertView.setTag(holder);
			} else {
				holder = (BucketHolder) convertView.getTag();
			}
			ImageBucket bucket = buckets.get(position);
			holder.name.setText(bucket.bucketName);
			holder.count.setText("(" + bucket.count + ")");
			// 标记含有已选图片的相册
			boolean hasSelected = false;
			for (ImageItem item : bucket.imageList) {
				// Marks an album that holds any chosen picture, checked by path on every
				// getView().
				if (selected.contains(item.imagePath)) {
					hasSelected = true;
					break;
				}
			}
			holder.isSelected.setVisibility(hasSelected ? View.VISIBLE : View.GONE);
			// The album cell shows the album's newest image.
			loadThumb(bucket.imageList.get(0), holder.image);
			return convertView;
		}
	}

	private static class BucketHolder {
		ImageView image;
		ImageView isSelected;
		TextView name;
		TextView count;
	}

	/**
	 * 相册中的图片
	 */
	private class ImageGridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Zero while the album list shows.
			return currentBucket == null ? 0 : currentBucket.imageList.size();
		}

		@Override
		public Object getItem(int position) {
			return currentBucket.imageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(PhotoAlbumActivity.this).inflate(R.layout.item_chosed_photo_grid,
						parent, false);
				holder = new ImageHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.item_chosed_photo_grid_image);
				holder.isSelected = (ImageView) convertView.findViewById(R.id.item_chosed_photo_grid_isselected);
				convertView.setTag(holder);
			} else {
				holder = (ImageHolder) convertView.getTag();
			}
			ImageItem item = currentBucket.imageList.get(position);
			holder.isSelected.setVisibility(item.isSelected ? View.VISIBLE : View.GONE);
			loadThumb(item, holder.image);
			return convertView;
		}
	}

	private static class ImageHolder {
		ImageView image;
		ImageView isSelected;
	}
}
