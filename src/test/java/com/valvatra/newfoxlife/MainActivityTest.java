package com.valvatra.newfoxlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvatra.newfoxlife.bean.EnumMain;
import com.valvatra.newfoxlife.msg.MessageMainFragment;
import com.valvatra.newfoxlife.ui.logRecord.DribsMainFragment;
import com.valvatra.newfoxlife.ui.mine.MineMainFragment;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main screen: each bar item shows its own tab and is the one highlighted. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@BeforeClass
	public static void backend() {
		FoxTestSupport.startBackend();
	}

	@After
	public void tearDown() {
		FoxTestSupport.signOut();
	}

	@Test
	public void fourTabsSwitchAndHighlightTheirItem() throws Exception {
		FoxTestSupport.signIn(FoxTestSupport.registerUser("13740000001", "pw", "页签"), "13740000001", "pw");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		int[] items = { R.id.bottom_navigation_menu_life_layout, R.id.bottom_navigation_menu_dribs_and_drabs_layout,
				R.id.bottom_navigation_menu_message_layout, R.id.bottom_navigation_menu_my_layout };
		int[] icons = { R.id.bottom_navigation_menu_life_imageView, R.id.bottom_navigation_menu_dribs_and_drabs_iamgeView,
				R.id.bottom_navigation_menu_message_imageView, R.id.bottom_navigation_menu_my_imageView };
		int[] hover = { R.drawable.bottom_navigation_menu_life_hover, R.drawable.bottom_navigation_menu_dribs_and_drabs_hover,
				R.drawable.bottom_navigation_menu_message_hover, R.drawable.bottom_navigation_menu_my_hover };
		Class<?>[] tabs = { LifeMainFragment.class, DribsMainFragment.class, MessageMainFragment.class, MineMainFragment.class };
		EnumMain[] enums = { EnumMain.LIFEMAIN, EnumMain.DIRBSMAIN, EnumMain.MESSAGEMAIN, EnumMain.MINEMAIN };
		for (int tab : new int[] { 1, 2, 3, 0 }) {
			((LinearLayout) main.findViewById(items[tab])).performClick();
			FoxTestSupport.idleFor(100);
			assertEquals(tabs[tab], main.getFragmentManager().findFragmentById(R.id.main_content).getClass());
			assertEquals(enums[tab], main.getEnumMain());
			for (int i = 0; i < 4; i++) {
				int shown = shadowOf(((ImageView) main.findViewById(icons[i])).getDrawable()).getCreatedFromResId();
				assertTrue("item " + i + " on tab " + tab, (shown == hover[i]) == (i == tab));
			}
		}
	}
}
