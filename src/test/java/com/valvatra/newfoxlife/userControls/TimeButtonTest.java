/*
 * Checks that a started TimeButton countdown outlives its button: after the first is destroyed, a
 * new button on a new screen must still be disabled until the 60 s are up. Both buttons come from
 * one helper with the same id, texts and length, and the main looper's clock is advanced by hand.
 */
package com.valvatra.newfoxlife.userControls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The SMS code button stays disabled until its countdown ends, also when its screen is opened again. */
@RunWith(RobolectricTestRunner.class)
public class TimeButtonTest {

	private static TimeButton button(Activity screen) {
		TimeButton b = new TimeButton(screen);
		b.setId(4711);
		b.onCreate(null);
		// onCreate(null) runs before the texts and the 60 000 ms length are set through the
		// chained setters.
		b.setTextAfter("秒后重新获取").setTextBefore("获取验证码").setLenght(60 * 1000);
		return b;
	}

	@Test
	public void disabledUntilTheCountdownEnds() {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		TimeButton b = button(screen);
		b.startCountDown();
		assertFalse(b.isEnabled());
		assertEquals("60秒后重新获取", b.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals("40秒后重新获取", b.getText().toString());

		// the screen is left and opened again: the countdown goes on
		b.onDestroy();
		TimeButton again = button(Robolectric.buildActivity(Activity.class).setup().get());
		assertFalse(again.isEnabled());
		// 20 s passed before destroy; 39 more make 59 and the button stays disabled, and the last
		// second reaches 60 and restores the before text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(39));
		assertFalse(again.isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(again.isEnabled());
		assertEquals("获取验证码", again.getText().toString());
	}
}
