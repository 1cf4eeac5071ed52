/*
 * Robolectric tests that drive MainActivity against a backend started once per class, signing in a
 * freshly registered user before building the activity. One test clicks the bottom bar's items and
 * checks the fragment placed in main_content, the activity's EnumMain value and which icon shows
 * its hover drawable. The other test opens the top bar's popup menu on each tab and checks which
 * activity each row starts, then repeats two rows as a guest. The public static helpers menu and
 * fromMenu open the same popup and follow a row's screen, and can be called from other test
 * classes.
 */
package com.valvatra.newfoxlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.valvatra.newfoxlife.bean.EnumMain;
import com.valvatra.newfoxlife.msg.MessageMainFragment;
import com.valvatra.newfoxlife.ui.logRecord.DribsMainFragment;
import com.valvatra.newfoxlife.ui.logRecord.DribsMyActivity;
import com.valvatra.newfoxlife.ui.logRecord.DribsSearchFriendsActivity;
import com.valvatra.newfoxlife.ui.logRecord.DribsSendDribActivity;
import com.valvatra.newfoxlife.ui.logRecord.DripFriendListActivity;
import com.valvatra.newfoxlife.ui.mine.MineMainFragment;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The main screen: each bar item shows its own tab and is the one highlighted; the top bar's menus. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Runs once before any test of the class, so both tests share one running backend.
	 */
	@BeforeClass
	public static void backend() {
		FoxTestSupport.startBackend();
	}

	/**
	 * Runs after every test, including failing ones, so a login made by one test is not still
	 * present when the next one starts.
	 */
	@After
	public void tearDown() {
		FoxTestSupport.signOut();
	}

	@Test
	public void fourTabsSwitchAndHighlightTheirItem() throws Exception {
		// registerUser returns the new user's JSON, which signIn takes together with the same
		// phone and password.
		FoxTestSupport.signIn(FoxTestSupport.registerUser("13740000001", "pw", "页签"), "13740000001", "pw");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The four arrays below are parallel and indexed by bar position: 0 life, 1 dribs and
		// drabs, 2 message, 3 mine.
		int[] items = { R.id.bottom_navigation_menu_life_layout, R.id.bottom_navigation_menu_dribs_and_drabs_layout,
				R.id.bottom_navigation_menu_message_layout, R.id.bottom_navigation_menu_my_layout };
		int[] icons = { R.id.bottom_navigation_menu_life_imageView, R.id.bottom_navigation_menu_dribs_and_drabs_iamgeView,
				R.id.bottom_navigation_menu_message_imageView, R.id.bottom_navigation_menu_my_imageView };
		int[] hover = { R.drawable.bottom_navigation_menu_life_hover, R.drawable.bottom_navigation_menu_dribs_and_drabs_hover,
				R.drawable.bottom_navigation_menu_message_hover, R.drawable.bottom_navigation_menu_my_hover };
		Class<?>[] tabs = { LifeMainFragment.class, DribsMainFragment.class, MessageMainFragment.class, MineMainFragment.class };
		EnumMain[] enums = { EnumMain.LIFEMAIN, EnumMain.DIRBSMAIN, EnumMain.MESSAGEMAIN, EnumMain.MINEMAIN };
		// Visits tabs 1, 2 and 3 and ends on 0, so the first tab is also checked after it has been
		// left and chosen again, not only in its start state.
		for (int tab : new int[] { 1, 2, 3, 0 }) {
			((LinearLayout) main.findViewById(items[tab])).performClick();
			// Gives queued main-thread work, such as the fragment transaction started by the
			// click, time to run before the checks.
			FoxTestSupport.idleFor(100);
			assertEquals(tabs[tab], main.getFragmentManager().findFragmentById(R.id.main_content).getClass());
			assertEquals(enums[tab], main.getEnumMain());
			for (int i = 0; i < 4; i++) {
				// The shadow of the drawable reports the resource id it was loaded from, which is
				// compared with the hover drawable's id.
				int shown = shadowOf(((ImageView) main.findViewById(icons[i])).getDrawable()).getCreatedFromResId();
				// Comparing the two booleans requires the hover drawable on the clicked item and
				// on no other. For tab 2, item 2 must show message_hover, and items 0, 1 and 3
				// must show something else.
				assertTrue("item " + i + " on tab " + tab, (shown == hover[i]) == (i == tab));
			}
		}
	}

	/** Opens the top bar's menu of the tab shown and returns it. */
	public static ViewGroup menu(MainActivity main) {
		// The same button id is clicked on every tab, and the popup read back is the one most
		// recently shown.
		main.findViewById(R.id.imagebutton_life_main_pop_menu).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return (ViewGroup) pop.getContentView();
	}

	/** Taps a row of the menu and returns the screen it started, built and shown. */
	public static Activity fromMenu(MainActivity main, int rowId) {
		menu(main).findViewById(rowId).performClick();
		return FoxTestSupport.followStarted(main);
	}

	/**
	 * Returns the class name of the activity the row started, or null if none.
	 * getNextStartedActivity removes the intent it returns, so the next call sees only the intent
	 * started by its own click.
	 */
	private static String started(MainActivity main, int rowId) {
		menu(main).findViewById(rowId).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void topBarMenusOpenTheirScreensAndAGuestIsSentToLogIn() throws Exception {
		FoxTestSupport.signIn(FoxTestSupport.registerUser("13740000012", "pw", "菜单"), "13740000012", "pw");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// On the life tab the menu has six rows: the five rows checked in the loop plus the share
		// row.
		assertEquals(6, menu(main).getChildCount());
		int[] life = { R.id.linearLayout_life_main_menu_add_say, R.id.linearLayout_life_main_menu_my_drip,
				R.id.linearLayout_life_main_menu_friend_drip, R.id.linearLayout_life_main_menu_add_friend,
				R.id.linearLayout_life_main_menu_suggest };
		int[] drips = { R.id.linearLayout_drib_main_menu_add_say, R.id.linearLayout_drib_main_menu_my_drip,
				R.id.linearLayout_drib_main_menu_friend_drip, R.id.linearLayout_drib_main_menu_add_friend,
				R.id.linearLayout_drib_main_menu_suggest };
		// The life and drips row arrays list the same five screens in the same order, so both
		// loops share this array.
		Class<?>[] screens = { DribsSendDribActivity.class, DribsMyActivity.class, DripFriendListActivity.class,
				DribsSearchFriendsActivity.class, SuggestMainActivity.class };
		for (int i = 0; i < life.length; i++) {
			assertEquals(screens[i].getName(), started(main, life[i]));
		}
		// sharing goes to the share panel, which opens no screen of the app
		assertNull(started(main, R.id.linearLayout_life_main_menu_share));

		// On the dribs and drabs tab the menu has one row fewer, with no share row, and its rows
		// still open the same five screens.
		main.findViewById(R.id.bottom_navigation_menu_dribs_and_drabs_layout).performClick();
		assertEquals(5, menu(main).getChildCount());
		for (int i = 0; i < drips.length; i++) {
			assertEquals(screens[i].getName(), started(main, drips[i]));
		}
		main.findViewById(R.id.bottom_navigation_menu_my_layout).performClick();
		// On the mine tab the menu button is hidden rather than opening a menu.
		assertEquals(View.GONE, main.findViewById(R.id.imagebutton_life_main_pop_menu).getVisibility());

		// A guest's main screen: the suggestion row still opens its screen, while the friends'
		// drips row starts the login screen instead.
		FoxTestSupport.signOut();
		MainActivity guest = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(SuggestMainActivity.class.getName(), started(guest, R.id.linearLayout_life_main_menu_suggest));
		assertEquals(LoginActivity.class.getName(), started(guest, R.id.linearLayout_life_main_menu_friend_drip));
	}
}
