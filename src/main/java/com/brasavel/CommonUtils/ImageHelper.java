/*
 * Loads, downsamples, recompresses, reshapes and saves bitmaps, and maps image Uris to file paths.
 * Every method is static and independent of the others. The two public compressImage overloads
 * differ only in how they obtain the bitmap, then share the private re-encode step. The loading
 * methods read the bounds first with inJustDecodeBounds and then decode again with a sample size,
 * so each file is opened twice.
 */
package com.brasavel.CommonUtils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片处理工具
 */
public class ImageHelper {

	/**
	 * 缩放方式
	 */
	public enum ZoomType {
		/** 按比例缩放，整张图片放进目标宽高之内 */
		Proportion
	}

	/**
	 * 圆角图片。pixels 是圆角半径，例如 120 对头像来说就是圆形。
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		// The output is a new ARGB_8888 bitmap of the same size, so the corners outside the
		// rounded shape stay transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = pixels;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.BLACK);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// The black rounded rectangle acts as a mask: with SRC_IN the bitmap is drawn only where
		// the mask has alpha, and the black is replaced by the bitmap's colors.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * 按目标大小采样读取图片文件。newHeight、newWidth 为 0 时按原大小读取。
	 * 文件不存在或不是图片时返回 null。
	 * 例如 1600x1200 的图片，目标 400x300，采样率为 4，读出 400x300。
	 */
	public static Bitmap getimage(String srcPath, float newHeight, float newWidth) {
		if (!new File(srcPath).exists()) {
			return null;
		}
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		// This first pass fills only outWidth and outHeight without allocating pixels.
		newOpts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, newOpts);
		int w = newOpts.outWidth;
		int h = newOpts.outHeight;

		// The factor is taken from the longer side: a landscape image is checked by width, a
		// portrait or square one by height. Integer division truncates, so 1000 wide into 400
		// gives 2, not 2.5.
		int be = 1;
		if (newHeight > 0 && newWidth > 0) {
			if (w > h && w > newWidth) {
				be = (int) (w / newWidth);
			} else if (w <= h && h > newHeight) {
				be = (int) (h / newHeight);
			}
			if (be <= 0) {
				be = 1;
			}
		}
		newOpts.inJustDecodeBounds = false;
		newOpts.inSampleSize = be;
		return BitmapFactory.decodeFile(srcPath, newOpts);
	}

	/**
	 * 读取图片文件并按 quality (0-100) 压缩成 JPEG，返回压缩后的图片。
	 * 文件读不出图片时返回 null。
	 */
	public static Bitmap compressImage(String filePath, int quality) {
		// decodeFile gives null for a missing or undecodable file, and the private overload passes
		// that null through.
		Bitmap bitmap = BitmapFactory.decodeFile(filePath);
		return compressImage(bitmap, quality);
	}

	/**
	 * 同上，图片来自 Uri（例如相册选取的 content://）。读不出图片时返回 null。
	 */
	public static Bitmap compressImage(Context context, Uri uri, int quality) {
		Bitmap bitmap = null;
		try {
			// When the Uri cannot be opened, the exception is only logged and bitmap stays null,
			// so the result is null.
			InputStream is = context.getContentResolver().openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (FileNotFoundException e) {
			Log.w("ImageHelper", "FileNotFoundException: " + uri);
		} catch (IOException e) {
			Log.w("ImageHelper", "IOException: " + uri);
		}
		return compressImage(bitmap, quality);
	}

	/**
	 * Round-trips through an in-memory JPEG so the returned bitmap carries the quality loss. The
	 * compressed byte size itself is not returned.
	 */
	private static Bitmap compressImage(Bitmap bitmap, int quality) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
		return BitmapFactory.decodeStream(isBm);
	}

	/**
	 * 把图片保存为 dir + fileName（dir 以分隔符结尾），目录不存在时先创建。
	 * 文件名含 ".png" 时存 PNG，否则存 JPEG。
	 */
	public static void saveBitmap(Bitmap bitmap, String dir, String fileName) {
		File dirFile = new File(dir);
		if (!dirFile.exists()) {
			// The result of mkdirs is ignored. If it fails, the FileOutputStream below throws
			// FileNotFoundException, which is only logged.
			dirFile.mkdirs();
		}
		File file = new File(dir + fileName);
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
			// This is a substring match, so "a.png.jpg" is also saved as PNG. PNG ignores the
			// quality value of 100.
			if (fileName.toLowerCase().contains(".png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} else {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			}
			out.flush();
			} finally {
				// close runs in finally, so the file handle is released even when compress or
				// flush throws.
				out.close();
			}
		} catch (FileNotFoundException e) {
			Log.w("ImageHelper", "FileNotFoundException: " + file.getPath());
		} catch (IOException e) {
			Log.w("ImageHelper", "IOException: " + file.getPath());
		}
	}

	/**
	 * 读取图片文件，宽高都缩到 1000 像素以内（采样率取 2 的幂）。
	 * 例如 3000x2000 的图片采样率为 4，读出 750x500。
	 */
	public static Bitmap revitionImageSize(String path) throws IOException {
		// The stream is opened again for the real decode because the bounds pass has already
		// consumed this one.
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(new File(path)));
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(in, null, options);
		in.close();
		// i is a power-of-two shift that halves both sides on each step until both are at most
		// 1000. For example, 1200x800 stops at i=1 (600x400), giving inSampleSize 2.
		int i = 0;
		Bitmap bitmap = null;
		while (true) {
			if ((options.outWidth >> i <= 1000) && (options.outHeight >> i <= 1000)) {
				in = new BufferedInputStream(new FileInputStream(new File(path)));
				options.inSampleSize = (int) Math.pow(2.0D, i);
				options.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeStream(in, null, options);
				in.close();
				break;
			}
			i += 1;
		}
		return bitmap;
	}

	/**
	 * 由图片的 Uri 取得文件路径：file:// 直接取路径，content:// 查询媒体库的 DATA 列。
	 * 查不到时返回 null。
	 */
	public static String getPath(Context context, Uri uri) {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		if (cursor != null) {
			// Only the first row is read. An empty cursor or a null cursor leaves path null.
			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				path = cursor.getString(columnIndex);
			}
			cursor.close();
		}
		return path;
	}

	/**
	 * 缩放图片。Proportion：保持宽高比，整张图片放进 width x height 之内。
	 * 例如 1800x1440 缩放到 900x1440 之内得到 900x720。
	 */
	public static Bitmap resize(Bitmap bitmap, int width, int height, ZoomType zoomType) {
		int bw = bitmap.getWidth();
		int bh = bitmap.getHeight();
		// The smaller ratio picks the limiting side. For 1000x500 into 400x400, the ratios are 0.4
		// and 0.8, so 0.4 applies and the result is 400x200.
		float scale = Math.min((float) width / (float) bw, (float) height / (float) bh);
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		// With filter true, the scaled pixels are smoothed instead of nearest-sampled.
		return Bitmap.createBitmap(bitmap, 0, 0, bw, bh, matrix, true);
	}
}
