/*
 * Exercises MsgHelper on the app's local message store under Robolectric, with the backend started
 * once for the class. Each test builds a fresh MsgHelper on the application context and saves
 * FoxMsg rows, built by chat or by hand. It then checks unread counts per account pair, the
 * last-message list, paged history, nicknames on converted batches and the in-place update of a
 * friend request.
 */
package com.valvatra.newfoxlife.msgdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brasavel.asmack.Msg;
import com.brasavel.asmack.MsgType;
import com.valvatra.newfoxlife.FoxTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local message store that the chat screens and the friend-request flow read and write. */
@RunWith(RobolectricTestRunner.class)
public class MsgHelperTest {

	/**
	 * ME is the local account, TA the peer, and OTHER a second recipient whose rows must stay
	 * apart from ME's.
	 */
	private static final String ME = "msgme";
	private static final String TA = "msgta";
	private static final String OTHER = "msgother";

	@BeforeClass
	public static void backend() {
		FoxTestSupport.startBackend();
	}

	/**
	 * Builds a one-to-one chat with fixed ids 1 and 2, each nickname being the account plus a
	 * fixed suffix, and the current time as a string. Incoming messages start unread and outgoing
	 * ones read, so only isIn rows can add to unread counts.
	 */
	private static FoxMsg chat(String from, String to, String text, boolean isIn) {
		FoxMsg m = new FoxMsg(1, from, from + "昵称", "", 2, to, to + "昵称", "", text, System.currentTimeMillis() + "",
				MsgType.FRIENDCHAT, isIn);
		m.setRead(!isIn);
		return m;
	}

	/**
	 * Keeps list order, so assertions check order as well as text.
	 */
	private static List<String> contents(List<FoxMsg> msgs) {
		List<String> texts = new ArrayList<String>();
		for (FoxMsg m : msgs) {
			texts.add(m.getMsgContent());
		}
		return texts;
	}

	@Test
	public void unreadCountsPerAccountAndHistoryPagesOldestFirst() {
		MsgHelper helper = new MsgHelper(RuntimeEnvironment.getApplication());
		helper.saveMsgs(chat(TA, ME, "一", true), true);
		helper.saveMsgs(chat(ME, TA, "二", false), false);
		helper.saveMsgs(chat(TA, ME, "三", true), true);
		helper.saveMsgs(chat(TA, OTHER, "别人的", true), true);

		// TA sent ME "一" and "三", giving 2. The outgoing "二" is saved read and "别人的" belongs to
		// OTHER, so neither counts.
		assertEquals(2, helper.getUnreadCount(ME, TA));
		assertEquals(2, helper.getAllUnreadCount(ME));
		assertEquals(1, helper.getUnreadCount(OTHER, TA));
		// One entry for the conversation with TA, carrying its newest text.
		assertEquals(List.of("三"), contents(helper.getLastMsgs(ME)));

		// RecordCount is an inner class, so it is created through the helper instance. getMsgs
		// stores the conversation's total of 3 in it.
		MsgHelper.RecordCount count = helper.new RecordCount();
		// Page 1 of size 2 takes the two newest of the three messages, returned oldest first ("二",
		// "三"). Page 2 then holds only "一".
		List<FoxMsg> newest = helper.getMsgs(TA, ME, 1, 2, count);
		assertEquals(3, count.recordCount);
		assertEquals(List.of("二", "三"), contents(newest));
		assertTrue(newest.get(1).isIn());
		assertFalse(newest.get(0).isIn());
		assertEquals(List.of("一"), contents(helper.getMsgs(TA, ME, 2, 2, count)));
		// Reading the history marks the ME/TA conversation read. OTHER's unread message from TA
		// stays at 1.
		assertEquals(0, helper.getUnreadCount(ME, TA));
		assertEquals(1, helper.getUnreadCount(OTHER, TA));
	}

	@Test
	public void convertedBatchGivesEachSideItsOwnProfile() {
		MsgHelper helper = new MsgHelper(RuntimeEnvironment.getApplication());
		helper.saveMsgs(chat(TA, ME, "你好", true), true);
		// The converted message must get TA's nickname on the from side and ME's on the to side,
		// matching the stored conversation.
		List<FoxMsg> converted = helper.convertToFoxMsg(List.of(new Msg(TA, ME, "在吗", MsgType.FRIENDCHAT, "1")), ME);
		assertEquals(TA + "昵称", converted.get(0).getFromNickName());
		assertEquals(ME + "昵称", converted.get(0).getToNickName());
	}

	@Test
	public void friendRequestIsSavedOnceThenUpdatedInPlace() {
		MsgHelper helper = new MsgHelper(RuntimeEnvironment.getApplication());
		FoxMsg request = new FoxMsg(2, TA, "对方", "", 1, ME, "我", "", "好友申请:你好", System.currentTimeMillis() + "",
				MsgType.FRIENDREQ, true);
		request.setRead(false);
		helper.saveMsgs(request, true);

		// The first argument is the recipient and the second the sender, so the swapped pair below
		// finds nothing. The three-argument form also matches the given text against the content.
		assertTrue(helper.isExistRequest(ME, TA));
		assertTrue(helper.isExistRequest(ME, TA, "好友申请"));
		assertFalse(helper.isExistRequest(TA, ME));
		assertEquals(1, helper.getUnreadCount(ME, TA, MsgType.FRIENDREQ));
		// Friend requests count only under their own type, not in the plain chat count.
		assertEquals(0, helper.getUnreadCount(ME, TA));

		// Rewrites the existing request rather than adding one. One row remains, with the new text
		// and type FRIENDREQ, marked read, and it no longer matches "好友申请".
		helper.updateFriendRequest(ME, TA, "请求成功:你好", true);
		List<FoxMsg> requests = helper.getRequestMsgs(ME);
		assertEquals(1, requests.size());
		assertEquals("请求成功:你好", helper.getRequestMsg(ME, TA).getMsgContent());
		assertEquals(MsgType.FRIENDREQ, requests.get(0).getMsgType());
		assertTrue(requests.get(0).isRead());
		assertFalse(helper.isExistRequest(ME, TA, "好友申请"));
		assertEquals(0, helper.getUnreadCount(ME, TA, MsgType.FRIENDREQ));
	}
}
