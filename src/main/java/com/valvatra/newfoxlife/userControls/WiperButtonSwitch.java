/*
 * Draws a two-image switch and turns touch gestures into a checked state. nowChoose is the stored
 * state; while a drag is on (onSlip), onDraw() follows the finger in nowX instead. ACTION_UP turns
 * the gesture into a new state and calls the listener only when that state differs.
 */
package com.valvatra.newfoxlife.userControls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.valvatra.newfoxlife.R;

/**
 * 开关按钮：a track (on/off image) with a white knob. A tap toggles it; the knob can also be
 * dragged, and the side it is let go on decides the state. Each change made by the user is
 * reported to the OnChangedListener; setChecked() is not reported.
 */
public class WiperButtonSwitch extends View {

	public interface OnChangedListener {
		void OnChanged(WiperButtonSwitch wiperButtonSwitch, boolean checkState);
	}

	private Bitmap bgOn;
	private Bitmap bgOff;
	private Bitmap slipBtn;
	private final Paint paint = new Paint();

	/**
	 * onSlip turns true only after the finger moves more than touchSlop from downX; shorter moves
	 * count as a tap.
	 */
	private boolean nowChoose = false; // 当前状态
	private boolean onSlip = false;    // 是否正在拖动
	private float downX;
	private float nowX;
	private int touchSlop;

	private OnChangedListener changedListener;

	public WiperButtonSwitch(Context context) {
		super(context);
		init(context);
	}

	public WiperButtonSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WiperButtonSwitch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		bgOn = BitmapFactory.decodeResource(getResources(), R.drawable.add_friend_wiper_button_on_btn_1);
		bgOff = BitmapFactory.decodeResource(getResources(), R.drawable.add_friend_wiper_button_off_btn_1);
		slipBtn = BitmapFactory.decodeResource(getResources(), R.drawable.add_friend_wiper_button_white_btn_1);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setChecked(boolean checked) {
		nowChoose = checked;
		invalidate();
	}

	public void setOnChangedListener(OnChangedListener listener) {
		changedListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored: the view is always exactly the size of the "on" track
		// image.
		setMeasuredDimension(bgOn.getWidth(), bgOn.getHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int trackWidth = bgOn.getWidth();
		int btnWidth = slipBtn.getWidth();
		float btnX;
		boolean showOn;
		if (onSlip) {
			showOn = nowX >= trackWidth / 2f;
			// Example with a 100 px track and a 40 px knob: the finger at 90 gives btnX 70,
			// clamped to 60, and the "on" track shows because 90 ≥ 50.
			btnX = nowX - btnWidth / 2f;
		} else {
			showOn = nowChoose;
			btnX = nowChoose ? trackWidth - btnWidth : 0;
		}
		if (btnX < 0) {
			btnX = 0;
		} else if (btnX > trackWidth - btnWidth) {
			btnX = trackWidth - btnWidth;
		}
		canvas.drawBitmap(showOn ? bgOn : bgOff, 0, 0, paint);
		// The knob is centred vertically on the track.
		canvas.drawBitmap(slipBtn, btnX, (bgOn.getHeight() - slipBtn.getHeight()) / 2f, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (getParent() != null) {
				// Keeps a scrolling parent from taking the gesture away mid-drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			downX = event.getX();
			nowX = downX;
			onSlip = false;
			break;
		case MotionEvent.ACTION_MOVE:
			nowX = event.getX();
			if (!onSlip && Math.abs(nowX - downX) > touchSlop) {
				onSlip = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			boolean newChoose;
			if (onSlip) {
				// After a drag, the side the finger is lifted on decides, whatever the previous
				// state was.
				newChoose = event.getX() >= bgOn.getWidth() / 2f;
			} else {
				newChoose = !nowChoose;
				performClick();
			}
			onSlip = false;
			// A drag that ends on the side already chosen changes nothing and is not reported.
			if (newChoose != nowChoose) {
				nowChoose = newChoose;
				if (changedListener != null) {
					changedListener.OnChanged(this, nowChoose);
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture keeps the previous state.
			onSlip = false;
			break;
		}
		invalidate();
		// Returning true receives the whole gesture; invalidate() above redraws after every event.
		return true;
	}
}
