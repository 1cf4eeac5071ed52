/*
 * Tests the app's start screen as the launcher opens it. Without a saved login the login screen is
 * started right away during setup. After a sign-in the main screen is started, but only after a
 * delay, so that test waits for the started intent.
 */
package com.valvatra.newfoxlife;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The program's start from the launcher intent: login screen without a saved login, main screen with one. */
@RunWith(RobolectricTestRunner.class)
public class StartUpActivityTest {

	@BeforeClass
	public static void backend() {
		FoxTestSupport.startBackend();
	}

	@After
	public void tearDown() {
		FoxTestSupport.signOut();
	}

	private static Intent launcher() {
		// An explicit launcher intent with action MAIN and category LAUNCHER, aimed at
		// StartUpActivity in the app's own package.
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.valvatra.newfoxlife", StartUpActivity.class.getName());
	}

	@Test
	public void withoutSavedLoginOpensLogin() {
		StartUpActivity start = Robolectric.buildActivity(StartUpActivity.class, launcher()).setup().get();
		// No idling is needed here, since the login screen's intent exists as soon as setup
		// returns.
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void withSavedLoginOpensMainAfterTimer() throws Exception {
		JSONObject login = FoxTestSupport.registerUser("13900000001", "pw1", "启动");
		FoxTestSupport.signIn(login, "13900000001", "pw1");
		// Clears the app manager's in-memory user, so the start screen cannot rely on a user held
		// in memory from signIn.
		NewFoxAppManager.getInstance().setBaseUser(null);
		ActivityController<StartUpActivity> c = Robolectric.buildActivity(StartUpActivity.class, launcher()).setup();
		// The main screen starts after a timer, so the test waits until an intent appears, then
		// checks it.
		FoxTestSupport.idleUntil(() -> shadowOf(c.get()).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
	}
}
