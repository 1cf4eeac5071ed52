package com.valvatra.newfoxlife.ui.mine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Map;

/**
 * 刮刮卡: the prize is drawn under a grey cover, and touch moves scratch the cover away. The cover
 * is an offscreen bitmap; each stroke is drawn on it with a CLEAR paint, and the cells of a
 * GRID x GRID net that the stroke passes over are marked. When the finger lifts and at least
 * FINISH_PERCENT of the cells are marked, the rest is removed and the listener gets the card map
 * once.
 */
public class GuaGuaKa extends View {

	/**
	 * 刮开面积达到该百分比即视为刮完
	 */
	private static final int FINISH_PERCENT = 50;
	private static final int COVER_COLOR = Color.parseColor("#c0c0c0");
	private static final int GRID = 20;

	private Bitmap coverBitmap;
	private Canvas coverCanvas;
	private Paint scratchPaint;
	private Path scratchPath;
	private float lastX;
	private float lastY;
	private boolean[] scratched;

	private Paint awardPaint;
	private Paint textPaint;
	private Bitmap awardBitmap;
	private Map<String, Object> awardInfo;

	private boolean isComplete = false;
	private OnGuaGuaKaListener onGuaGuaKaListener;

	public GuaGuaKa(Context context) {
		this(context, null);
	}

	public GuaGuaKa(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GuaGuaKa(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scratchPath = new Path();

		scratchPaint = new Paint();
		scratchPaint.setAntiAlias(true);
		scratchPaint.setStyle(Paint.Style.STROKE);
		scratchPaint.setStrokeJoin(Paint.Join.ROUND);
		scratchPaint.setStrokeCap(Paint.Cap.ROUND);
		scratchPaint.setStrokeWidth(30 * context.getResources().getDisplayMetrics().density);
		scratchPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		awardPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.RED);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(22 * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * @param info  the card; it is what the listener receives once the card is scratched
	 * @param award the picture under the cover; may be null, then the card's name is written
	 */
	public void initAwardInfo(Map<String, Object> info, Bitmap award) {
		this.awardInfo = info;
		this.awardBitmap = award;
		invalidate();
	}

	public void setOnGuaGuaKaListener(OnGuaGuaKaListener onGuaGuaKaListener) {
		this.onGuaGuaKaListener = onGuaGuaKaListener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w <= 0 || h <= 0) {
			return;
		}
		// 初始化涂层
		coverBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		coverCanvas = new Canvas(coverBitmap);
		coverCanvas.drawColor(COVER_COLOR);
		scratched = new boolean[GRID * GRID];
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawAward(canvas);
		if (!isComplete && coverBitmap != null) {
			canvas.drawBitmap(coverBitmap, 0, 0, null);
		}
	}

	/**
	 * The prize bitmap is scaled to fit the view and centred; without one, the card's name is.
	 */
	private void drawAward(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		if (awardBitmap != null && !awardBitmap.isRecycled()) {
			float scale = Math.min((float) width / awardBitmap.getWidth(), (float) height / awardBitmap.getHeight());
			int w = (int) (awardBitmap.getWidth() * scale);
			int h = (int) (awardBitmap.getHeight() * scale);
			int left = (width - w) / 2;
			int top = (height - h) / 2;
			canvas.drawBitmap(awardBitmap, null, new Rect(left, top, left + w, top + h), awardPaint);
		} else if (awardInfo != null && awardInfo.get("name") != null) {
			Paint.FontMetrics fm = textPaint.getFontMetrics();
			float baseline = height / 2 - (fm.ascent + fm.descent) / 2;
			canvas.drawText(awardInfo.get("name").toString(), width / 2, baseline, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isComplete || coverCanvas == null) {
			return true;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			scratchPath.reset();
			scratchPath.moveTo(x, y);
			lastX = x;
			lastY = y;
			markScratched(x, y, x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			scratchPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
			markScratched(lastX, lastY, x, y);
			lastX = x;
			lastY = y;
			coverCanvas.drawPath(scratchPath, scratchPaint);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			scratchPath.lineTo(x, y);
			markScratched(lastX, lastY, x, y);
			coverCanvas.drawPath(scratchPath, scratchPaint);
			checkFinish();
			invalidate();
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Marks the cells whose centre lies within half a stroke of the segment from (x0, y0) to (x1, y1).
	 */
	private void markScratched(float x0, float y0, float x1, float y1) {
		float radius = scratchPaint.getStrokeWidth() / 2;
		float cellW = (float) getWidth() / GRID;
		float cellH = (float) getHeight() / GRID;
		float dx = x1 - x0;
		float dy = y1 - y0;
		float len2 = dx * dx + dy * dy;
		for (int row = 0; row < GRID; row++) {
			for (int col = 0; col < GRID; col++) {
				float cx = (col + 0.5f) * cellW;
				float cy = (row + 0.5f) * cellH;
				float t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((cx - x0) * dx + (cy - y0) * dy) / len2));
				float px = x0 + t * dx - cx;
				float py = y0 + t * dy - cy;
				if (px * px + py * py <= radius * radius) {
					scratched[row * GRID + col] = true;
				}
			}
		}
	}

	/**
	 * Counts the scratched cells. Once enough is scratched the whole prize shows and the listener
	 * is told, only this one time.
	 */
	private void checkFinish() {
		int cleared = 0;
		for (boolean cell : scratched) {
			if (cell) {
				cleared++;
			}
		}
		if (cleared * 100 / scratched.length >= FINISH_PERCENT) {
			isComplete = true;
			if (onGuaGuaKaListener != null) {
				onGuaGuaKaListener.onGuaGuaKaFinish(awardInfo);
			}
		}
	}

	/**
	 * 刮完后回调，map为传入的刮刮卡信息
	 */
	public interface OnGuaGuaKaListener {
		public void onGuaGuaKaFinish(Map<String, Object> map);
	}
}
