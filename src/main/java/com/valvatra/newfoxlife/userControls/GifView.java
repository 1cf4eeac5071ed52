/*
 * Draws an animated GIF with android.graphics.Movie. The constructor or setMovieResource decodes a
 * raw resource into mMovie; onMeasure picks one scale factor that fits the movie into the offered
 * size, onLayout centres it, and onDraw sets the movie time from the uptime clock and draws the
 * scaled frame. When not paused, each draw asks for the next frame, but only while mVisible is
 * true, so the loop stops when the view is hidden and the visibility callbacks start it again.
 */
package com.valvatra.newfoxlife.userControls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import com.valvatra.newfoxlife.R;

/**
 * 播放GIF动画的View (android.graphics.Movie). The GIF is a raw resource, from the "gif" attribute or
 * setMovieResource(); "paused" shows the current frame only. The movie is scaled down to fit the
 * space the layout gives and centred.
 */
public class GifView extends View {

	/**
	 * Used when the movie reports a duration of 0, so the modulo in updateAnimationTime never
	 * divides by zero.
	 */
	private static final int DEFAULT_MOVIE_DURATION = 1000;

	private int mMovieResourceId;
	private Movie mMovie;

	/**
	 * 0 means not started; the first unpaused draw sets it to the current uptime.
	 */
	private long mMovieStart;
	/**
	 * Kept between draws, so a paused view shows the frame at this time.
	 */
	private int mCurrentAnimationTime = 0;

	private float mLeft;
	private float mTop;
	private float mScale = 1f;
	private int mMeasuredMovieWidth;
	private int mMeasuredMovieHeight;

	private boolean mPaused = false;
	private boolean mVisible = true;

	public GifView(Context context) {
		this(context, null);
	}

	public GifView(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.gifViewStyle);
	}

	@SuppressLint("NewApi")
	public GifView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Movie cannot draw on a hardware-accelerated canvas.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.GifView, defStyle, 0);
		// -1 marks "no gif attribute"; then nothing is decoded and the view draws nothing.
		mMovieResourceId = array.getResourceId(R.styleable.GifView_gif, -1);
		mPaused = array.getBoolean(R.styleable.GifView_paused, false);
		array.recycle();
		if (mMovieResourceId != -1) {
			mMovie = decodeMovie(mMovieResourceId);
		}
	}

	public void setMovieResource(int movieResId) {
		this.mMovieResourceId = movieResId;
		mMovie = decodeMovie(mMovieResourceId);
		// Restarts the new movie from its first frame.
		mMovieStart = 0;
		// The measured size depends on the movie, so a new layout is needed as well as a redraw.
		requestLayout();
		invalidate();
	}

	private Movie decodeMovie(int resId) {
		InputStream is = getResources().openRawResource(resId);
		try {
			// The finally block closes the stream even if decoding throws.
			return Movie.decodeStream(is);
		} finally {
			try {
				is.close();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mMovie != null) {
			int movieWidth = mMovie.width();
			int movieHeight = mMovie.height();

			float scaleW = 1f;
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			// UNSPECIFIED sets no limit, so that axis keeps a factor of 1.
			if (widthMode != MeasureSpec.UNSPECIFIED) {
				int maximumWidth = MeasureSpec.getSize(widthMeasureSpec);
				if (movieWidth > maximumWidth) {
					scaleW = (float) movieWidth / (float) maximumWidth;
				}
			}
			float scaleH = 1f;
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			if (heightMode != MeasureSpec.UNSPECIFIED) {
				int maximumHeight = MeasureSpec.getSize(heightMeasureSpec);
				if (movieHeight > maximumHeight) {
					scaleH = (float) movieHeight / (float) maximumHeight;
				}
			}
			// Only shrinks, never enlarges, since both factors are at least 1. Example: a 400x200
			// movie in at most 200x200 gives scaleW 2 and scaleH 1, so mScale is 0.5 and the size
			// is 200x100.
			mScale = 1f / Math.max(scaleH, scaleW);
			mMeasuredMovieWidth = (int) (movieWidth * mScale);
			mMeasuredMovieHeight = (int) (movieHeight * mScale);
			setMeasuredDimension(mMeasuredMovieWidth, mMeasuredMovieHeight);
		} else {
			// Without a movie, the view takes only its suggested minimum size.
			setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Centres within the final size; example: width 300 and movie width 200 give mLeft 50.
		mLeft = (getWidth() - mMeasuredMovieWidth) / 2f;
		mTop = (getHeight() - mMeasuredMovieHeight) / 2f;
		mVisible = getVisibility() == View.VISIBLE;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mMovie != null) {
			if (!mPaused) {
				// The time is updated before drawing, and the next frame is requested after it.
				updateAnimationTime();
				drawMovieFrame(canvas);
				invalidateView();
			} else {
				drawMovieFrame(canvas);
			}
		}
	}

	@SuppressLint("NewApi")
	private void invalidateView() {
		if (mVisible) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				// On API 16 and up, the redraw is tied to the next display frame instead of
				// running at once.
				postInvalidateOnAnimation();
			} else {
				invalidate();
			}
		}
	}

	private void updateAnimationTime() {
		long now = SystemClock.uptimeMillis();
		if (mMovieStart == 0) {
			mMovieStart = now;
		}
		int dur = mMovie.duration();
		if (dur == 0) {
			dur = DEFAULT_MOVIE_DURATION;
		}
		// Example: duration 1200 ms and 2500 ms elapsed give frame time 100, so the movie loops.
		mCurrentAnimationTime = (int) ((now - mMovieStart) % dur);
	}

	private void drawMovieFrame(Canvas canvas) {
		mMovie.setTime(mCurrentAnimationTime);
		canvas.save();
		// The canvas is scaled, so the offset is divided by mScale to land at mLeft in view
		// pixels: mLeft 50 and mScale 0.5 draw at 100 scaled units, which is 50 px.
		canvas.scale(mScale, mScale);
		mMovie.draw(canvas, mLeft / mScale, mTop / mScale);
		canvas.restore();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// Becoming visible again calls invalidateView, which restarts the draw loop stopped while
		// hidden.
		mVisible = visibility == View.VISIBLE;
		invalidateView();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		mVisible = visibility == View.VISIBLE;
		invalidateView();
	}
}
