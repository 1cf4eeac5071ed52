/*
 * Checks that a chat loads its newest messages first and pages in earlier ones on a pull at the
 * top. The test seeds 35 messages between two registered users straight into the local message
 * database through `MsgHelper`, with no chat server involved. It then opens the chat screen on the
 * other user and counts the list's rows, simulates a downward drag from the top, and counts again.
 */
package com.valvatra.newfoxlife.msg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.brasavel.asmack.MsgType;
import com.valvatra.newfoxlife.FoxTestSupport;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.msgdb.FoxMsg;
import com.valvatra.newfoxlife.msgdb.MsgHelper;
import com.valvatra.newfoxlife.userControls.UpLoadMoreListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A chat shows its last 30 messages and loads the earlier ones when pulled down at the top. */
@RunWith(RobolectricTestRunner.class)
public class MessageChatHistoryTest {

	/**
	 * Starts the shared backend once for the class; the user registrations below need it.
	 */
	@BeforeClass
	public static void backend() {
		FoxTestSupport.startBackend();
	}

	@After
	public void tearDown() {
		FoxTestSupport.signOut();
	}

	@Test
	public void pullingAtTheTopLoadsEarlierMessages() throws Exception {
		JSONObject me = FoxTestSupport.registerUser("13710002001", "pw", "我");
		JSONObject ta = FoxTestSupport.registerUser("13710002002", "pw", "她");
		FoxTestSupport.signIn(me, "13710002001", "pw");
		String mine = me.getJSONObject("data").getJSONObject("baseUser").getString("BUA_OpenAccount");
		String hers = ta.getJSONObject("data").getJSONObject("baseUser").getString("BUA_OpenAccount");
		MsgHelper helper = new MsgHelper(RuntimeEnvironment.getApplication());
		// Odd i are incoming from her and even i are outgoing from me. The time strings 1000000+i
		// keep the 35 messages distinct and in order.
		for (int i = 0; i < 35; i++) {
			boolean in = i % 2 == 1;
			FoxMsg m = in ? new FoxMsg(2, hers, "她", "", 1, mine, "我", "", "消息" + i, "" + (1000000 + i), MsgType.FRIENDCHAT, true)
					: new FoxMsg(1, mine, "我", "", 2, hers, "她", "", "消息" + i, "" + (1000000 + i), MsgType.FRIENDCHAT, false);
			helper.saveMsgs(m, in);
		}

		// The chat screen is keyed by the other user's open account, passed under the extra name
		// "fromOpenAcount".
		Intent intent = new Intent().putExtra("fromOpenAcount", hers).putExtra("nickName", "她");
		MessageChatActivity chat = Robolectric.buildActivity(MessageChatActivity.class, intent).setup().get();
		UpLoadMoreListView list = (UpLoadMoreListView) chat.findViewById(R.id.message_chat_activity_listview);
		FoxTestSupport.idleFor(50);
		// the pull-down header is row 0
		assertEquals(31, list.getCount());

		// The list is scrolled to the top and the looper drained before the gesture, so the drag
		// starts at the top.
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		long t = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f;
		// The gesture goes down at y=20, then makes ten moves of 40px every 30ms, and ends at
		// y=420: a 400px pull over 330ms.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, x, 20 + i * 40, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, x, 420, 0));
		FoxTestSupport.idleFor(50);
		// 36 rows are the header plus all 35 messages, so the 5 earlier ones were loaded.
		assertEquals(36, list.getCount());
	}
}
