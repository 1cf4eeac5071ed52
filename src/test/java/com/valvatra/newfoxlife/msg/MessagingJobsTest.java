package com.valvatra.newfoxlife.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brasavel.asmack.XmppUtils;
import com.valvatra.newfoxlife.AddFriendActivity;
import com.valvatra.newfoxlife.FoxTestSupport;
import com.valvatra.newfoxlife.LoginActivity;
import com.valvatra.newfoxlife.MainActivity;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.baseActivity.ContextUtil;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.msgdb.MsgHelper;
import com.valvatra.newfoxlife.ui.logRecord.MemberListActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The chat jobs over prosody: the app (under Robolectric) is one user, a plain Smack connection in
 * the test is the other, speaking the wire form XmppUtils speaks (properties msgType/msgTime, vCard
 * fields nickName/Logo/BUA_Id and Relation_<asker>_<asked>).
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingJobsTest {

	/**
	 * Every Smack connection the test opens is added here so `tearDown` can disconnect it.
	 */
	private final List<XMPPConnection> peers = new ArrayList<XMPPConnection>();
	/**
	 * Kept so the logout test can take the main screen through pause, stop and destroy.
	 */
	private ActivityController<MainActivity> mainScreen;

	@BeforeClass
	public static void backend() {
		FoxTestSupport.startBackend();
	}

	/** Screens other tests left open would be taken for the front one (AppManager matches by class). */
	@Before
	public void noOpenScreens() {
		NewFoxAppManager.getInstance().getActivities().clear();
	}

	@After
	public void tearDown() {
		for (XMPPConnection peer : peers) {
			peer.disconnect();
		}
		FoxTestSupport.signOut();
	}

	// ---- helpers ----

	private static String account(JSONObject login) throws Exception {
		return login.getJSONObject("data").getJSONObject("baseUser").getString("BUA_OpenAccount");
	}

	private static String pass(JSONObject login) throws Exception {
		return login.getJSONObject("data").getJSONObject("baseUser").getString("BUA_OpenPassword");
	}

	/** Signs the app in as LoginActivity does (backend login, chat server register + login + vCard), then opens the main screen, whose start installs the listeners. */
	MainActivity appLogin(JSONObject login, String phone) throws Exception {
		FoxTestSupport.signIn(login, phone, "pw");
		XmppUtils xmpp = NewFoxAppManager.getInstance().getXmppUtils();
		int code = xmpp.registerUser(account(login), pass(login));
		// Either code is accepted, because the chat server may already hold this account.
		assertTrue("register code " + code, code == 3 || code == 1);
		assertTrue(xmpp.loginUser(account(login), pass(login)));
		// The vCard carries the nickname, an empty logo and the backend user id.
		xmpp.setMyVcard(login.getJSONObject("data").getJSONObject("foxUser").getString("FUA_NickName"), "",
				String.valueOf(FoxTestSupport.userId(login)));
		mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
		// The main screen is marked as the top activity so the app routes incoming messages to it.
		front(mainScreen.get());
		return mainScreen.get();
	}

	/** The other user: a plain Smack connection with the account and profile the app would give it. */
	XMPPConnection peer(JSONObject login, String nick) throws Exception {
		// Plain TCP to the local server with encryption turned off, for the domain "localhost".
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "localhost");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection conn = new XMPPConnection(config);
		conn.connect();
		// The connection is recorded before the account calls, so it is closed even if one of them
		// fails.
		peers.add(conn);
		conn.getAccountManager().createAccount(account(login), pass(login));
		// The peer logs in with the resource "peer"; its vCard then gets the same three fields the
		// app writes.
		conn.login(account(login), pass(login), "peer");
		VCard card = new VCard();
		card.setField("nickName", nick);
		card.setField("Logo", "");
		card.setField("BUA_Id", String.valueOf(FoxTestSupport.userId(login)));
		card.save(conn);
		return conn;
	}

	/** The account notices come from (xmpp.serviceAccount, "service" by default). */
	XMPPConnection serviceAccount() throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "localhost");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection conn = new XMPPConnection(config);
		conn.connect();
		peers.add(conn);
		try {
			conn.getAccountManager().createAccount("service", "service");
		} catch (XMPPException exists) {
			// made by an earlier test
		}
		// Logs in with the resource "admin"; the account is the sender whose notices show as
		// coming from the administrator.
		conn.login("service", "service", "admin");
		return conn;
	}

	static Message chat(String to, String body, int type) {
		Message m = new Message(to + "@localhost", Message.Type.chat);
		m.setBody(body);
		m.setProperty("msgType", type);
		m.setProperty("msgTime", String.valueOf(System.currentTimeMillis()));
		return m;
	}

	/** What the system reports as the front activity (AppManager.getCurrActivity reads it). */
	static void front(Activity activity) {
		// A single task is set, so its top activity is the only candidate for the front screen.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(activity, activity.getClass());
		shadowOf((ActivityManager) ContextUtil.getInstance().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
	}

	static <T extends Activity> T open(Class<T> cls, Intent intent) {
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		front(a);
		return a;
	}

	/** Every row the list's adapter builds, as text. */
	static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		Adapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			sb.append(FoxTestSupport.texts(adapter.getView(i, null, list))).append("|");
		}
		return sb.toString();
	}

	/** The peer asks the app user for friendship as AddFriendActivity would: request text in its vCard, then subscribe. Returns the answers' collector. */
	static PacketCollector ask(XMPPConnection peer, JSONObject from, JSONObject to, String text) throws Exception {
		VCard card = new VCard();
		// The current card is loaded first, so saving keeps the peer's nickname, logo and id
		// beside the new relation field.
		card.load(peer);
		card.setField("Relation_" + account(from) + "_" + account(to), text);
		// A fresh packet id keeps the save's reply from being matched against the load's request.
		card.setPacketID(Packet.nextID());
		card.save(peer);
		// The collector exists before the roster entry sends the subscription, so no answer is
		// missed.
		PacketCollector answers = peer.createPacketCollector(new PacketTypeFilter(Presence.class));
		peer.getRoster().createEntry(account(to) + "@localhost", "", null);
		return answers;
	}

	/**
	 * Skips presences of other types. It fails if nothing arrives within 10 seconds of the
	 * previous packet.
	 */
	static void await(PacketCollector presences, Presence.Type type) {
		Presence p;
		do {
			p = (Presence) presences.nextResult(10000);
			assertNotNull("no " + type + " arrived", p);
		} while (p.getType() != type);
	}

	// ---- jobs ----

	@Test
	public void friendRequestAcceptedMakesBothFriends() throws Exception {
		JSONObject a = FoxTestSupport.registerUser("13720001", "pw", "阿甲");
		JSONObject b = FoxTestSupport.registerUser("13720002", "pw", "阿乙");
		// B is the app user; A acts as a peer and sends the request.
		MainActivity main = appLogin(b, "13720002");
		main.findViewById(R.id.bottom_navigation_menu_message_layout).performClick();
		ListView tab = (ListView) main.findViewById(R.id.lv_msg_main_content);

		XMPPConnection peerA = peer(a, "阿甲");
		PacketCollector answers = ask(peerA, a, b, "我是阿甲");

		// The message tab's row shows the request together with an unread count of 1.
		FoxTestSupport.idleUntil(() -> rows(tab).contains("阿甲  请求添加你为好友\n1\n"));
		tab.performItemClick(tab.getAdapter().getView(0, null, tab), 0, 0);
		Activity requests = FoxTestSupport.followStarted(main);
		// The request screen becomes the front screen, so the app's answer goes out while it is on
		// top.
		front(requests);
		ListView list = (ListView) requests.findViewById(R.id.lv_new_friend_msg_list);
		assertTrue(rows(list), rows(list).contains("阿甲\n我是阿甲\n接受"));
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.bt_new_friend_msg_receive).performClick();
		// Accepting turns the button into "已添加", and the peer then receives a `subscribed`
		// presence.
		assertEquals("已添加", ((TextView) row.findViewById(R.id.bt_new_friend_msg_receive)).getText().toString());
		await(answers, Presence.Type.subscribed);

		MemberListActivity bFriends = Robolectric.buildActivity(MemberListActivity.class).setup().get();
		ListView bList = (ListView) bFriends.findViewById(R.id.member_list_listView);
		FoxTestSupport.idleUntil(() -> rows(bList).contains("阿甲"));

		// Switches the app's session to A and checks that A's friend list shows B too.
		FoxTestSupport.signIn(a, "13720001", "pw");
		MemberListActivity aFriends = Robolectric.buildActivity(MemberListActivity.class).setup().get();
		ListView aList = (ListView) aFriends.findViewById(R.id.member_list_listView);
		FoxTestSupport.idleUntil(() -> rows(aList).contains("阿乙"));
	}

	@Test
	public void friendRequestRefusedShowsRefused() throws Exception {
		JSONObject a = FoxTestSupport.registerUser("13720003", "pw", "丙丙");
		JSONObject b = FoxTestSupport.registerUser("13720004", "pw", "丁丁");
		XMPPConnection peerB = peer(b, "丁丁");
		// The collector is created before the app logs in, so the subscription request A sends is
		// captured.
		PacketCollector requests = peerB.createPacketCollector(new PacketTypeFilter(Presence.class));
		appLogin(a, "13720003");

		Intent intent = new Intent().putExtra("openAccount", account(b)).putExtra("id", String.valueOf(FoxTestSupport.userId(b)))
				.putExtra("nickName", "丁丁").putExtra("logo", "");
		AddFriendActivity add = open(AddFriendActivity.class, intent);
		((EditText) add.findViewById(R.id.edittext_add_friend_verify_content)).setText("交个朋友");
		add.findViewById(R.id.imagebutton_add_friend_main_true).performClick();
		FoxTestSupport.idleUntil(add::isFinishing);
		// The add screen finishes and shows the sent toast once the request is out; the peer then
		// sees `subscribe`.
		assertEquals("请求已经发送，请等待", FoxTestSupport.lastToast());
		await(requests, Presence.Type.subscribe);

		NewFriendMsgActivity screen = open(NewFriendMsgActivity.class, new Intent());
		ListView list = (ListView) screen.findViewById(R.id.lv_new_friend_msg_list);
		assertTrue(rows(list), rows(list).contains("丁丁\n交个朋友\n已发送"));
		// B refuses by sending `unsubscribed` to A, and the row's status turns into "拒绝添加".
		Presence refuse = new Presence(Presence.Type.unsubscribed);
		refuse.setTo(account(a) + "@localhost");
		peerB.sendPacket(refuse);
		FoxTestSupport.idleUntil(() -> rows(list).contains("丁丁\n交个朋友\n拒绝添加"));

		// and the other way round: A refuses C's request with the row's dialog
		JSONObject c = FoxTestSupport.registerUser("13720018", "pw", "戊戊");
		PacketCollector answers = ask(peer(c, "戊戊"), c, a, "我是戊戊");
		// The newest request is listed first, so C's row is row 0.
		FoxTestSupport.idleUntil(() -> rows(list).startsWith("戊戊\n我是戊戊\n接受"));
		View row = list.getAdapter().getView(0, null, list);
		row.performClick();
		// Tapping the row opens a dialog; its negative button refuses, and C receives
		// `unsubscribed`.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		FoxTestSupport.idleUntil(() -> "已拒绝".equals(((TextView) row.findViewById(R.id.bt_new_friend_msg_receive)).getText().toString()));
		await(answers, Presence.Type.unsubscribed);
	}

	@Test
	public void chatShowsInOpenChatAndHistoryAfterReopening() throws Exception {
		JSONObject a = FoxTestSupport.registerUser("13720005", "pw", "小五");
		JSONObject b = FoxTestSupport.registerUser("13720006", "pw", "小六");
		XMPPConnection peerA = peer(a, "小五");
		// The collector exists before the app sends, so the reply is caught.
		PacketCollector inbox = peerA.createPacketCollector(new PacketTypeFilter(Message.class));
		appLogin(b, "13720006");
		Intent withA = new Intent().putExtra("fromOpenAcount", account(a)).putExtra("nickName", "小五");
		MessageChatActivity chat = open(MessageChatActivity.class, withA);
		ListView list = (ListView) chat.findViewById(R.id.message_chat_activity_listview);

		// a draft being typed stays when a message comes in
		((EditText) chat.findViewById(R.id.message_chat_activity_text)).setText("你好小五");
		peerA.sendPacket(chat(account(b), "你好小六", 1));
		FoxTestSupport.idleUntil(() -> rows(list).contains("你好小六"));
		// The typed draft survives the incoming message being added to the open chat.
		assertEquals("你好小五", ((EditText) chat.findViewById(R.id.message_chat_activity_text)).getText().toString());
		((Button) chat.findViewById(R.id.message_chat_activity_btsend)).performClick();
		Message got = (Message) inbox.nextResult(10000);
		assertEquals("你好小五", got.getBody());
		// Type 1 is what these tests send for plain friend chat.
		assertEquals(1, got.getProperty("msgType"));

		MessageChatActivity again = open(MessageChatActivity.class, withA);
		String history = rows((ListView) again.findViewById(R.id.message_chat_activity_listview));
		// On reopening, the history lists the received message before the one sent after it.
		assertTrue(history, history.indexOf("你好小六") >= 0 && history.indexOf("你好小六") < history.indexOf("你好小五"));
	}

	@Test
	public void chatToOtherScreenCountsUnreadOnTabAndList() throws Exception {
		JSONObject a = FoxTestSupport.registerUser("13720007", "pw", "七七");
		JSONObject b = FoxTestSupport.registerUser("13720008", "pw", "八八");
		XMPPConnection peerA = peer(a, "七七");
		MainActivity main = appLogin(b, "13720008");
		ViewGroup tabs = (ViewGroup) main.findViewById(R.id.fox_bottom_navigation_all_layout);
		// The badge is the second child of the first child of the third tab; this path is fixed by
		// the layout.
		TextView badge = (TextView) ((ViewGroup) ((ViewGroup) tabs.getChildAt(2)).getChildAt(0)).getChildAt(1);

		peerA.sendPacket(chat(account(b), "在吗", 1));
		peerA.sendPacket(chat(account(b), "在吗在吗", 1));
		// Two unread chats from one sender show as "2" on the message tab's badge.
		FoxTestSupport.idleUntil(() -> "2".equals(badge.getText().toString()) && badge.getVisibility() == View.VISIBLE);

		main.findViewById(R.id.bottom_navigation_menu_message_layout).performClick();
		ListView list = (ListView) main.findViewById(R.id.lv_msg_main_content);
		// The conversation row comes first and shows the latest message with a count of 2.
		FoxTestSupport.idleUntil(() -> rows(list).startsWith("七七\n") && rows(list).contains("\n在吗在吗\n2\n"));
	}

	@Test
	public void chatSentWhileDisconnectedIsKeptAsFailed() throws Exception {
		JSONObject a = FoxTestSupport.registerUser("13720009", "pw", "九九");
		JSONObject b = FoxTestSupport.registerUser("13720010", "pw", "十十");
		appLogin(b, "13720010");
		MessageChatActivity chat = open(MessageChatActivity.class, new Intent().putExtra("fromOpenAcount", account(a)));
		// The connection is closed after the chat screen is open, so the send happens while
		// offline.
		NewFoxAppManager.getInstance().getXmppUtils().closeConnection();

		MsgHelper helper = new MsgHelper(chat);
		// The earlier failed count is taken as a baseline, since other tests may have left failed
		// messages.
		int failedBefore = helper.getFaildMsgs().size();
		((EditText) chat.findViewById(R.id.message_chat_activity_text)).setText("断线了");
		chat.findViewById(R.id.message_chat_activity_btsend).performClick();
		FoxTestSupport.idleUntil(() -> helper.getFaildMsgs().size() == failedBefore + 1);
		String history = rows((ListView) open(MessageChatActivity.class, new Intent().putExtra("fromOpenAcount", account(a)))
				.findViewById(R.id.message_chat_activity_listview));
		// A reopened chat still lists the message that failed to send.
		assertTrue(history, history.contains("断线了"));
	}

	@Test
	public void noticesListOnMessageTabAndServiceScreen() throws Exception {
		JSONObject a = FoxTestSupport.registerUser("13720011", "pw", "回帖人");
		JSONObject b = FoxTestSupport.registerUser("13720012", "pw", "楼主乙");
		XMPPConnection peerA = peer(a, "回帖人");
		MainActivity main = appLogin(b, "13720012");
		main.findViewById(R.id.bottom_navigation_menu_message_layout).performClick();
		ListView tab = (ListView) main.findViewById(R.id.lv_msg_main_content);

		// Type 3 is a circle notice and type 4 a drip notice; both bodies have four "___" parts.
		peerA.sendPacket(chat(account(b), "5___true___周末爬山___我也去", 3));
		FoxTestSupport.idleUntil(() -> rows(tab).contains("\n你发布的帖子有了新的动态\n1\n"));
		peerA.sendPacket(chat(account(b), "9___楼主___今天下雨___记得带伞", 4));
		// Both notices fold into one row titled "消息通知", with an unread count of 2.
		FoxTestSupport.idleUntil(() -> rows(tab).startsWith("消息通知\n") && rows(tab).contains("\n你发布的点滴有了新的动态\n2\n"));

		tab.performItemClick(tab.getAdapter().getView(0, null, tab), 0, 0);
		Activity notices = FoxTestSupport.followStarted(main);
		front(notices);
		ListView list = (ListView) notices.findViewById(R.id.show_all_service_msg_listView);
		// The service screen lists each reply with its post title, the sender and the reply text.
		assertTrue(rows(list), rows(list).contains("今天下雨\n回帖人\n回复\n你\n：\n记得带伞") && rows(list).contains("周末爬山\n回帖人\n回复\n你\n：\n我也去"));

		XMPPConnection admin = serviceAccount();
		// Unlike a peer's notice, a body with no separators from the service account is shown as
		// an administrator removing the post.
		admin.sendPacket(chat(account(b), "帖子违规", 3));
		FoxTestSupport.idleUntil(() -> rows(list).contains("管理员\n删除了\n你的帖子\n：\n帖子违规"));
	}

	@Test
	public void logoutClosesConnectionAndLoginReceivesAgain() throws Exception {
		JSONObject a = FoxTestSupport.registerUser("13720014", "pw", "十四");
		JSONObject b = FoxTestSupport.registerUser("13720015", "pw", "十五");
		XMPPConnection peerA = peer(a, "十四");
		appLogin(b, "13720015");
		XMPPConnection conn = NewFoxAppManager.getInstance().getXmppUtils().getConnection();
		assertTrue(conn.isAuthenticated());

		// the Mine tab's 退出当前账户: NewFoxAppManager.LoginOut, then the main screen closes
		FoxTestSupport.signOut();
		// The main screen is destroyed after signing out, as the Mine tab's logout does; the chat
		// connection must then be closed.
		mainScreen.pause().stop().destroy();
		assertFalse(conn.isConnected());
		// This message is sent while B is signed out.
		peerA.sendPacket(chat(account(b), "回来了吗", 1));

		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.editText_login_userName)).setText("13720015");
		((EditText) login.findViewById(R.id.editText_login_password)).setText("pw");
		login.findViewById(R.id.button_login_loading).performClick();
		// The login screen starts the main screen only after its backend and chat logins succeed.
		FoxTestSupport.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		MainActivity again = (MainActivity) FoxTestSupport.followStarted(login);
		front(again);
		again.findViewById(R.id.bottom_navigation_menu_message_layout).performClick();
		ListView tab = (ListView) again.findViewById(R.id.lv_msg_main_content);
		// After logging back in through the login screen, the message sent while B was offline
		// appears on the message tab.
		FoxTestSupport.idleUntil(() -> rows(tab).contains("\n回来了吗\n1\n"));
	}
}
