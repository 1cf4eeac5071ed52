package com.brasavel.cache;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import com.brasavel.CommonUtils.AppManager;
import com.valvatra.newfoxlife.FoxTestSupport;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** HttpUtils puts images through AppManager; screens read them through NewFoxAppManager. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ImageMemoryCacheTest {

	@BeforeClass
	public static void backend() {
		FoxTestSupport.startBackend();
	}

	@Test
	public void sharedBetweenManagersAndEvictsLeastRecentlyUsed() {
		Bitmap a = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		Bitmap c = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		AppManager.getInstance().getImageMemoryCache().addBitmapToMemoryCache("http://cache-test/a.png", a);
		AppManager.getInstance().getImageMemoryCache().addBitmapToMemoryCache("http://cache-test/c.png", c);
		ImageMemoryCache viaApp = NewFoxAppManager.getInstance().getImageMemoryCache();
		assertSame(a, viaApp.getBitmapFromMemoryCache("http://cache-test/a.png"));

		// 1 KB a row: together with a and c (1 KB each) this exceeds the capacity (1/8 of the heap,
		// in KB) by one small image, so c, used least recently, goes and a, just read, stays.
		long capacityKB = Runtime.getRuntime().maxMemory() / 1024 / 8;
		Bitmap big = Bitmap.createBitmap(256, (int) (capacityKB - 1), Bitmap.Config.ARGB_8888);
		AppManager.getInstance().getImageMemoryCache().addBitmapToMemoryCache("http://cache-test/big.png", big);

		assertNull(viaApp.getBitmapFromMemoryCache("http://cache-test/c.png"));
		assertSame(a, viaApp.getBitmapFromMemoryCache("http://cache-test/a.png"));
		assertNotNull(viaApp.getBitmapFromMemoryCache("http://cache-test/big.png"));
	}
}
