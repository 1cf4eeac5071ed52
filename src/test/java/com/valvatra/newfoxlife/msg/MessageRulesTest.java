/*
 * Checks three rules of the chat layer without opening any screen. The first is the chat server's
 * return codes when the same account registers twice. The second is which handler `MsgFactory`
 * picks for each message type. The third is that circle and drip notices whose bodies lack enough
 * "___" parts are not stored as service messages.
 */
package com.valvatra.newfoxlife.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brasavel.asmack.Msg;
import com.brasavel.asmack.MsgType;
import com.brasavel.asmack.XmppUtils;
import com.valvatra.newfoxlife.FoxTestSupport;
import com.valvatra.newfoxlife.baseActivity.ContextUtil;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.msgdb.MsgHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the chat jobs rest on: chat-server registration codes, routing by type, dropping malformed notices. */
@RunWith(RobolectricTestRunner.class)
public class MessageRulesTest {

	@BeforeClass
	public static void backend() {
		FoxTestSupport.startBackend();
	}

	@Before
	public void noOpenScreens() {
		// Screens left open by other tests are cleared so they don't affect how incoming messages
		// are handled.
		NewFoxAppManager.getInstance().getActivities().clear();
	}

	@After
	public void tearDown() {
		FoxTestSupport.signOut();
	}

	@Test
	public void registerUserAnswersNewThenExisting() throws Exception {
		JSONObject login = FoxTestSupport.registerUser("13720016", "pw", "注册");
		String account = login.getJSONObject("data").getJSONObject("baseUser").getString("BUA_OpenAccount");
		XmppUtils xmpp = NewFoxAppManager.getInstance().getXmppUtils();
		// A fresh account registers with code 3 and the same account a second time with 1.
		assertEquals(3, xmpp.registerUser(account, "secret"));
		assertEquals(1, xmpp.registerUser(account, "secret"));
	}

	@Test
	public void msgFactoryRoutesByType() {
		assertTrue(handler(MsgType.FRIENDCHAT) instanceof ChatMsgHandler);
		assertTrue(handler(MsgType.CIRCLEMSG) instanceof CircleMsgHandler);
		assertTrue(handler(MsgType.DIRBS) instanceof DribMsgHandler);
		assertTrue(handler(MsgType.TASKMSG) instanceof TaskMsgHandler);
		// A friend request gets no handler from the factory: the result is null.
		assertNull(handler(MsgType.FRIENDREQ));
	}

	private static MsgParent handler(MsgType type) {
		// Only the message type decides the handler here; the other two constructor arguments are
		// null.
		return new MsgFactory(new Msg("ta", "me", "body", type, "1"), null, null).getMsgHandler();
	}

	@Test
	public void malformedCircleAndDripNoticesAreDropped() throws Exception {
		JSONObject login = FoxTestSupport.registerUser("13720017", "pw", "收通知");
		FoxTestSupport.signIn(login, "13720017", "pw");
		String me = login.getJSONObject("data").getJSONObject("baseUser").getString("BUA_OpenAccount");
		NewFoxAppManager manager = NewFoxAppManager.getInstance();
		MsgHelper helper = new MsgHelper(ContextUtil.getInstance());

		// Three-part circle and drip bodies, and bodies with no separator at all, must all leave
		// the stored service messages at zero.
		manager.handlerUserMessage(new Msg("u1x", me, "5___true___只有三段", MsgType.CIRCLEMSG, "1"));
		manager.handlerUserMessage(new Msg("u1x", me, "坏消息", MsgType.CIRCLEMSG, "1"));
		manager.handlerUserMessage(new Msg("u1x", me, "9___楼主___只有三段", MsgType.DIRBS, "1"));
		manager.handlerUserMessage(new Msg("u1x", me, "坏消息", MsgType.DIRBS, "1"));
		assertEquals(0, helper.getServiceMsg(me).size());

		// A drip body with four parts is stored.
		manager.handlerUserMessage(new Msg("u1x", me, "9___楼主___四段___齐全", MsgType.DIRBS, "1"));
		assertEquals(1, helper.getServiceMsg(me).size());
	}
}
