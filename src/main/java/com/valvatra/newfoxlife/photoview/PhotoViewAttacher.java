package com.valvatra.newfoxlife.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

/**
 * 图片缩放：makes an ImageView zoomable. The image is first fitted into the view and centred (the
 * base matrix); pinching zooms it between the minimum (1, the fitted size) and the maximum scale,
 * a double tap zooms to the maximum at the tapped point (or back to fitted), and a zoomed image can
 * be dragged. While the image is at a side edge (or not zoomed), a sideways drag is left to the
 * parent, so a ViewPager can still change pages. Create it after the drawable is set; call
 * cleanup() when done with the view.
 */
public class PhotoViewAttacher implements View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener {

	private static final float DEFAULT_MIN_SCALE = 1.0f;
	private static final float DEFAULT_MAX_SCALE = 3.0f;
	private static final int ZOOM_DURATION = 200;

	private static final int EDGE_NONE = -1;
	private static final int EDGE_LEFT = 0;
	private static final int EDGE_RIGHT = 1;
	private static final int EDGE_BOTH = 2;

	private ImageView mImageView;
	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleDetector;
	private final float mTouchSlop;

	private float mMinScale = DEFAULT_MIN_SCALE;
	private float mMaxScale = DEFAULT_MAX_SCALE;

	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mDrawMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	private final RectF mDisplayRect = new RectF();
	private final float[] mMatrixValues = new float[9];

	private int mIvTop, mIvRight, mIvBottom, mIvLeft;
	private int mScrollEdge = EDGE_BOTH;

	private float mLastTouchX, mLastTouchY;
	private int mLastPointerCount;
	private boolean mIsDragging;

	private View.OnLongClickListener mLongClickListener;

	public PhotoViewAttacher(ImageView imageView) {
		mImageView = imageView;
		mTouchSlop = ViewConfiguration.get(imageView.getContext()).getScaledTouchSlop();

		imageView.setOnTouchListener(this);
		imageView.getViewTreeObserver().addOnGlobalLayoutListener(this);
		// The image is drawn through the matrix only.
		imageView.setScaleType(ScaleType.MATRIX);

		mScaleDetector = new ScaleGestureDetector(imageView.getContext(),
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						onScaleBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
						return true;
					}
				});

		mGestureDetector = new GestureDetector(imageView.getContext(),
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public void onLongPress(MotionEvent e) {
						if (mLongClickListener != null && mImageView != null) {
							mLongClickListener.onLongClick(mImageView);
						}
					}

					@Override
					public boolean onDoubleTap(MotionEvent e) {
						float scale = getScale();
						if (scale < mMaxScale) {
							zoomTo(mMaxScale, e.getX(), e.getY());
						} else {
							zoomTo(mMinScale, e.getX(), e.getY());
						}
						return true;
					}
				});

		update();
	}

	/**
	 * 最大缩放比例
	 */
	public void setMaxScale(float maxScale) {
		mMaxScale = maxScale;
	}

	/**
	 * The view's touches go to this attacher, so the view's long-click listener is kept here.
	 */
	public void setOnLongClickListener(View.OnLongClickListener listener) {
		mLongClickListener = listener;
	}

	/**
	 * Call when the drawable changed: fits the new image and drops the zoom.
	 */
	public void update() {
		if (mImageView != null) {
			updateBaseMatrix(mImageView.getDrawable());
		}
	}

	/**
	 * 释放：detaches from the view.
	 */
	public void cleanup() {
		if (mImageView == null) {
			return;
		}
		ViewTreeObserver observer = mImageView.getViewTreeObserver();
		if (observer != null && observer.isAlive()) {
			observer.removeGlobalOnLayoutListener(this);
		}
		mImageView.setOnTouchListener(null);
		mImageView = null;
		mLongClickListener = null;
		mGestureDetector = null;
		mScaleDetector = null;
	}

	@Override
	public void onGlobalLayout() {
		if (mImageView == null) {
			return;
		}
		int top = mImageView.getTop();
		int right = mImageView.getRight();
		int bottom = mImageView.getBottom();
		int left = mImageView.getLeft();
		// Refit only when the view's size or place changed.
		if (top != mIvTop || bottom != mIvBottom || left != mIvLeft || right != mIvRight) {
			updateBaseMatrix(mImageView.getDrawable());
			mIvTop = top;
			mIvRight = right;
			mIvBottom = bottom;
			mIvLeft = left;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		if (mImageView == null || mImageView.getDrawable() == null) {
			return false;
		}
		ViewParent parent = v.getParent();

		mScaleDetector.onTouchEvent(ev);
		mGestureDetector.onTouchEvent(ev);

		// The drag follows the middle of all fingers.
		float x = 0, y = 0;
		int pointerCount = ev.getPointerCount();
		for (int i = 0; i < pointerCount; i++) {
			x += ev.getX(i);
			y += ev.getY(i);
		}
		x /= pointerCount;
		y /= pointerCount;
		if (pointerCount != mLastPointerCount) {
			mLastTouchX = x;
			mLastTouchY = y;
			mLastPointerCount = pointerCount;
		}

		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
			mIsDragging = false;
			mLastTouchX = x;
			mLastTouchY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = x - mLastTouchX;
			float dy = y - mLastTouchY;
			if (!mIsDragging) {
				mIsDragging = Math.sqrt(dx * dx + dy * dy) >= mTouchSlop;
			}
			if (mIsDragging) {
				if (!mScaleDetector.isInProgress()) {
					mSuppMatrix.postTranslate(dx, dy);
					checkAndDisplayMatrix();
					// At an edge the sideways drag belongs to the parent (e.g. the next page).
					if (parent != null && (mScrollEdge == EDGE_BOTH || (mScrollEdge == EDGE_LEFT && dx >= 1f)
							|| (mScrollEdge == EDGE_RIGHT && dx <= -1f))) {
						parent.requestDisallowInterceptTouchEvent(false);
					}
				}
				mLastTouchX = x;
				mLastTouchY = y;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsDragging = false;
			mLastPointerCount = 0;
			break;
		}
		return true;
	}

	private void onScaleBy(float scaleFactor, float focusX, float focusY) {
		float scale = getScale();
		float target = scale * scaleFactor;
		if (target > mMaxScale) {
			target = mMaxScale;
		} else if (target < mMinScale) {
			target = mMinScale;
		}
		float factor = target / scale;
		mSuppMatrix.postScale(factor, factor, focusX, focusY);
		checkAndDisplayMatrix();
	}

	private float getScale() {
		mSuppMatrix.getValues(mMatrixValues);
		return mMatrixValues[Matrix.MSCALE_X];
	}

	private void zoomTo(float scale, float focalX, float focalY) {
		if (mImageView != null) {
			mImageView.post(new AnimatedZoomRunnable(getScale(), scale, focalX, focalY));
		}
	}

	private Matrix getDrawMatrix() {
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		return mDrawMatrix;
	}

	private void checkAndDisplayMatrix() {
		checkMatrixBounds();
		if (mImageView != null) {
			mImageView.setImageMatrix(getDrawMatrix());
		}
	}

	/**
	 * Keeps the image on screen: centred on an axis where it is smaller than the view, otherwise
	 * with no gap at its edges. Records which side edges the image touches.
	 */
	private void checkMatrixBounds() {
		RectF rect = getDisplayRect(getDrawMatrix());
		if (rect == null) {
			return;
		}
		float height = rect.height(), width = rect.width();
		float deltaX = 0, deltaY = 0;

		int viewHeight = getImageViewHeight();
		if (height <= viewHeight) {
			deltaY = (viewHeight - height) / 2 - rect.top;
		} else if (rect.top > 0) {
			deltaY = -rect.top;
		} else if (rect.bottom < viewHeight) {
			deltaY = viewHeight - rect.bottom;
		}

		int viewWidth = getImageViewWidth();
		if (width <= viewWidth) {
			deltaX = (viewWidth - width) / 2 - rect.left;
			mScrollEdge = EDGE_BOTH;
		} else if (rect.left > 0) {
			mScrollEdge = EDGE_LEFT;
			deltaX = -rect.left;
		} else if (rect.right < viewWidth) {
			deltaX = viewWidth - rect.right;
			mScrollEdge = EDGE_RIGHT;
		} else {
			mScrollEdge = EDGE_NONE;
		}

		mSuppMatrix.postTranslate(deltaX, deltaY);
	}

	private RectF getDisplayRect(Matrix matrix) {
		if (mImageView == null) {
			return null;
		}
		Drawable d = mImageView.getDrawable();
		if (d == null) {
			return null;
		}
		mDisplayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(mDisplayRect);
		return mDisplayRect;
	}

	/**
	 * Fits the drawable into the view, centred (as FIT_CENTER), and drops the zoom.
	 */
	private void updateBaseMatrix(Drawable d) {
		if (mImageView == null || d == null) {
			return;
		}
		float viewWidth = getImageViewWidth();
		float viewHeight = getImageViewHeight();
		int drawableWidth = d.getIntrinsicWidth();
		int drawableHeight = d.getIntrinsicHeight();

		mBaseMatrix.reset();
		RectF src = new RectF(0, 0, drawableWidth, drawableHeight);
		RectF dst = new RectF(0, 0, viewWidth, viewHeight);
		mBaseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);

		mSuppMatrix.reset();
		checkAndDisplayMatrix();
	}

	private int getImageViewWidth() {
		return mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
	}

	private int getImageViewHeight() {
		return mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
	}

	private static void postOnAnimation(View view, Runnable runnable) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			SDK16.postOnAnimation(view, runnable);
		} else {
			view.postDelayed(runnable, 16);
		}
	}

	/**
	 * 双击缩放动画
	 */
	private class AnimatedZoomRunnable implements Runnable {
		private final Interpolator mInterpolator = new AccelerateDecelerateInterpolator();
		private final float mFocalX, mFocalY;
		private final long mStartTime;
		private final float mZoomStart, mZoomEnd;

		public AnimatedZoomRunnable(float currentZoom, float targetZoom, float focalX, float focalY) {
			mFocalX = focalX;
			mFocalY = focalY;
			mStartTime = SystemClock.uptimeMillis();
			mZoomStart = currentZoom;
			mZoomEnd = targetZoom;
		}

		@Override
		public void run() {
			if (mImageView == null) {
				return;
			}
			float t = Math.min(1f, (SystemClock.uptimeMillis() - mStartTime) / (float) ZOOM_DURATION);
			t = mInterpolator.getInterpolation(t);
			float scale = mZoomStart + t * (mZoomEnd - mZoomStart);
			float deltaScale = scale / getScale();
			mSuppMatrix.postScale(deltaScale, deltaScale, mFocalX, mFocalY);
			checkAndDisplayMatrix();
			if (t < 1f) {
				postOnAnimation(mImageView, this);
			}
		}
	}
}
