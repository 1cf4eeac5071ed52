package com.valvatra.newfoxlife.userControls;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.Button;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取验证码按钮：startCountDown() disables it and shows "<n>" + textAfter each second until the
 * length has passed, then enables it again with textBefore. Clicks still go to the caller's
 * OnClickListener; the caller starts the countdown once the code is on its way.
 *
 * The activity passes on its onCreate/onDestroy: a countdown still running when the screen is
 * destroyed goes on when the screen is opened again (per button id), so leaving and coming back
 * does not allow another code before the time is up.
 */
public class TimeButton extends Button {

	// End time (SystemClock.elapsedRealtime) of countdowns whose screen was destroyed, by view id.
	private static final Map<Integer, Long> sEndTimes = new HashMap<Integer, Long>();

	private long lenght = 60 * 1000;
	private String textBefore = "获取验证码";
	private String textAfter = "秒后重新获取";

	private long endTime = 0;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			long remain = endTime - SystemClock.elapsedRealtime();
			if (remain <= 0) {
				endTime = 0;
				setEnabled(true);
				setText(textBefore);
			} else {
				setText(((remain + 999) / 1000) + textAfter);
				handler.postDelayed(this, Math.min(1000, remain));
			}
		}
	};

	public TimeButton(Context context) {
		super(context);
	}

	public TimeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimeButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Call from the activity's onCreate: continues a countdown left running by an earlier screen.
	 */
	public void onCreate(Bundle savedInstanceState) {
		Long end = sEndTimes.remove(getId());
		if (end != null && end > SystemClock.elapsedRealtime()) {
			endTime = end;
			setEnabled(false);
			handler.post(tick);
		}
	}

	/**
	 * Call from the activity's onDestroy: stops the ticks and keeps a running countdown's end time.
	 */
	public void onDestroy() {
		handler.removeCallbacks(tick);
		if (endTime > SystemClock.elapsedRealtime()) {
			sEndTimes.put(getId(), endTime);
		}
	}

	public TimeButton setTextAfter(String textAfter) {
		this.textAfter = textAfter;
		return this;
	}

	public TimeButton setTextBefore(String textBefore) {
		this.textBefore = textBefore;
		return this;
	}

	/**
	 * @param lenght 倒计时长度（毫秒）
	 */
	public TimeButton setLenght(long lenght) {
		this.lenght = lenght;
		return this;
	}

	/**
	 * 开始倒计时
	 */
	public void startCountDown() {
		handler.removeCallbacks(tick);
		endTime = SystemClock.elapsedRealtime() + lenght;
		setEnabled(false);
		tick.run();
	}
}
