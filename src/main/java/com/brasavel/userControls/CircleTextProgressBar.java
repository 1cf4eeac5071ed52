/*
 * Draws a grey full ring and, for a non-negative value, a white arc sweeping clockwise from the
 * top by that percentage with the number centred inside. setProgress stores the value and
 * invalidate schedules onDraw to repaint.
 */
package com.brasavel.userControls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆形进度条，圆环表示进度，中间显示百分比文字。
 * 
 * setProgress 的值是百分比；服务器不给长度时值为负，此时只画底环、不显示文字。
 * 超过 100 按 100 画。
 */
public class CircleTextProgressBar extends View {

	private int progress = 0;
	private final Paint ringPaint = new Paint();
	private final Paint progressPaint = new Paint();
	private final Paint textPaint = new Paint();
	private final RectF oval = new RectF();

	public CircleTextProgressBar(Context context) {
		this(context, null);
	}

	public CircleTextProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;

		ringPaint.setAntiAlias(true);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(4 * density);
		ringPaint.setColor(Color.LTGRAY);

		progressPaint.setAntiAlias(true);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeWidth(4 * density);
		progressPaint.setColor(Color.WHITE);

		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(14 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * 设置进度（百分比），可在UI线程反复调用。
	 */
	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float stroke = ringPaint.getStrokeWidth();
		float size = Math.min(getWidth(), getHeight());
		// The ring is centred on the shorter side and inset by half the stroke so the stroke stays
		// inside the view. For example, 200×100 with stroke 8 gives an oval from (54,4) to
		// (146,96).
		float left = (getWidth() - size) / 2 + stroke / 2;
		float top = (getHeight() - size) / 2 + stroke / 2;
		oval.set(left, top, left + size - stroke, top + size - stroke);

		canvas.drawArc(oval, 0, 360, false, ringPaint);
		if (progress >= 0) {
			int shown = Math.min(progress, 100);
			// -90 starts the arc at twelve o'clock; 25% sweeps 360 × 25 / 100 = 90 degrees.
			canvas.drawArc(oval, -90, 360f * shown / 100, false, progressPaint);
			// The baseline is moved by half of ascent plus descent so the text's visual middle
			// sits on the view's centre line.
			float y = getHeight() / 2 - (textPaint.descent() + textPaint.ascent()) / 2;
			canvas.drawText(shown + "%", getWidth() / 2, y, textPaint);
		}
	}
}
