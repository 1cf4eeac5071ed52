/*
 * Drives the drip-compose screen through the photo album and the preview screen, then checks the
 * image the server actually stored. FakeMediaStore feeds the album two solid-colour PNGs; the test
 * picks both, deletes the first in the preview, posts, and reads the drip back by id through
 * getDaily. While a child activity is in front, the compose controller is paused and stopped, then
 * restarted and resumed. This follows a real screen switch and lets the compose screen pick up the
 * selection held in BimpAlbum. The downloaded image's centre pixel must be blue, showing the red
 * photo was dropped.
 */
package com.valvatra.newfoxlife.ui.logRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;

import com.valvatra.newfoxlife.FoxTestSupport;
import com.valvatra.newfoxlife.R;
import com.valvatra.photoalbum.BimpAlbum;
import com.valvatra.photoalbum.PhotoActivity;
import com.valvatra.photoalbum.PhotoAlbumActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A drip with photos picked from the album: one is removed in the preview, the post carries the other. */
@RunWith(RobolectricTestRunner.class)
public class DribsSendDribPhotosTest {

	/** The device's image store: two photos in one album; no thumbnails. */
	public static class FakeMediaStore extends ContentProvider {
		/**
		 * Set by the test before the provider is registered. Values are matched to the caller's
		 * projection by position, so their order must follow the columns the album queries.
		 */
		static String[][] rows;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(projection);
			if (!uri.toString().contains("thumbnails")) {
				for (String[] row : rows) {
					c.addRow(row);
				}
			}
			return c;
		}

		/**
		 * Returning true marks the provider as loaded. The write methods below change nothing.
		 */
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@BeforeClass
	public static void backend() {
		FoxTestSupport.startBackend();
	}

	@After
	public void tearDown() {
		// Leaves the next test logged out.
		FoxTestSupport.signOut();
	}

	/**
	 * Writes a 40x30 PNG of one colour into DCIM/Camera on external storage and returns its path.
	 * A solid colour lets the centre pixel identify the photo even after resizing on upload.
	 */
	private static String photo(String name, int color) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		dir.mkdirs();
		File f = new File(dir, name);
		Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(f)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f.getPath();
	}

	/**
	 * Returns the body only for status 200, and null for any other status or exception, so callers
	 * can poll until the file is served.
	 */
	private static byte[] fetch(String url) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			if (c.getResponseCode() != 200) {
				return null;
			}
			try (InputStream in = c.getInputStream()) {
				return in.readAllBytes();
			}
		} catch (Exception e) {
			return null;
		}
	}

	@Test
	public void pickTwoRemoveOneAndThePostCarriesTheOther() throws Exception {
		JSONObject login = FoxTestSupport.registerUser("13710000001", "pw", "相册");
		FoxTestSupport.signIn(login, "13710000001", "pw");
		FakeMediaStore.rows = new String[][] { { "1", photo("red.png", Color.RED), "7", "Camera" },
				{ "2", photo("blue.png", Color.BLUE), "7", "Camera" } };
		// Registered under the MediaStore authority, so the album's media queries reach
		// FakeMediaStore.
		Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);

		ActivityController<DribsSendDribActivity> c = Robolectric.buildActivity(DribsSendDribActivity.class).setup();
		DribsSendDribActivity send = c.get();
		GridView grid = (GridView) send.findViewById(R.id.dribs_send_image_gridview);
		// Lets start-up work finish before the grid is clicked.
		FoxTestSupport.idleFor(50);
		// the add cell, then 本地图片 in the dialog
		grid.performItemClick(null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_tmp_dribs_send_uploadPhoto_localPhoto).performClick();
		// The album started by the compose screen; the compose screen is then paused and stopped
		// as in a real switch.
		PhotoAlbumActivity album = (PhotoAlbumActivity) FoxTestSupport.followStarted(send);
		c.pause().stop();
		GridView buckets = (GridView) album.findViewById(R.id.activity_photo_album_chose_gridview);
		// Opens the first bucket, selects photos 0 and 1, and confirms, which must finish the
		// album.
		buckets.performItemClick(null, 0, 0);
		GridView photos = (GridView) album.findViewById(R.id.gridview);
		photos.performItemClick(null, 0, 0);
		photos.performItemClick(null, 1, 1);
		album.findViewById(R.id.bt).performClick();
		assertTrue(album.isFinishing());
		c.restart().resume();
		// Back on the compose screen: two bitmaps loaded and three grid cells, the two photos plus
		// the add cell.
		FoxTestSupport.idleUntil(() -> BimpAlbum.bmp.size() == 2 && grid.getAdapter().getCount() == 3);

		// preview the first (red) photo and delete it
		grid.performItemClick(null, 0, 0);
		// Cell 0 is the red photo, so the preview opens on it; the delete then the confirm button
		// remove it.
		PhotoActivity preview = (PhotoActivity) FoxTestSupport.followStarted(send);
		c.pause().stop();
		preview.findViewById(R.id.activity_photo_show_photo_bt_del).performClick();
		preview.findViewById(R.id.activity_photo_show_photo_bt_enter).performClick();
		assertTrue(preview.isFinishing());
		c.restart().resume();
		// Two cells remain (blue photo plus add cell), and only one path is left selected.
		FoxTestSupport.idleUntil(() -> grid.getAdapter().getCount() == 2);
		assertEquals(1, BimpAlbum.drr.size());

		((EditText) send.findViewById(R.id.editText_dribs_send_drib_content)).setText("两张留一张");
		send.findViewById(R.id.imageButton_dribs_send_drib_confirm).performClick();
		FoxTestSupport.idleUntil(send::isFinishing);
		// The finished screen returns the new drip's id under "drib_id".
		String dripId = shadowOf(send).getResultIntent().getStringExtra("drib_id");

		JSONObject imgs = FoxTestSupport.post("getDaily", "id", dripId).getJSONObject("data").getJSONObject("imgs");
		assertEquals(1, imgs.getJSONArray("imgs").length());
		String url = imgs.getJSONArray("imgs").getJSONObject(0).getString("path");
		byte[][] image = new byte[1][];
		// Polls until the upload can be downloaded; the one-element array lets the lambda keep the
		// bytes it fetched.
		FoxTestSupport.idleUntil(() -> (image[0] = fetch(url)) != null);
		Bitmap uploaded = BitmapFactory.decodeByteArray(image[0], 0, image[0].length);
		int pixel = uploaded.getPixel(uploaded.getWidth() / 2, uploaded.getHeight() / 2);
		// Blue above 200 and red below 50 only fits the blue photo.
		assertTrue("the kept photo is the blue one", Color.blue(pixel) > 200 && Color.red(pixel) < 50);
	}
}
