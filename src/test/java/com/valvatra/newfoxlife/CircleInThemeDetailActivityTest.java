/*
 * Tests the topic detail screen end to end. A separate XMPP client logs in as the topic's author
 * and collects message packets, while the app, signed in as the replier, posts a text reply and
 * then an image reply; each one must reach the author as a notice whose body is joined with three
 * underscores. The test then collects the topic and finds it in the collection list under my
 * topics. Last, it checks that a reply posted straight to the backend by a third user appears
 * after the first two when the screen is opened again. tearDown closes both the app's XMPP
 * connection and the peer's.
 */
package com.valvatra.newfoxlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.brasavel.asmack.XmppUtils;
import com.valvatra.newfoxlife.ui.bbs.CircleInThemeDetailActivity;
import com.valvatra.newfoxlife.ui.mine.MyTopicActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** A topic: replies with text and with an image (the author is told over XMPP), collecting it, a second user's reply. */
@RunWith(RobolectricTestRunner.class)
public class CircleInThemeDetailActivityTest {

	/**
	 * The author's XMPP connection, kept in a field so that tearDown can disconnect it even when
	 * an assertion fails midway; it is still null if a test never got as far as creating it.
	 */
	private XMPPConnection peer;

	@BeforeClass
	public static void backend() {
		FoxTestSupport.startBackend();
	}

	@After
	public void tearDown() {
		FoxTestSupport.signOut();
		// XmppUtils is a singleton whose connection outlives the activity, so it is closed after
		// every test.
		XmppUtils.getInstance().closeConnection();
		if (peer != null) {
			peer.disconnect();
		}
	}

	/**
	 * The baseUser object of a login reply holds BUA_OpenAccount and BUA_OpenPassword, which serve
	 * as the user's XMPP credentials.
	 */
	private static JSONObject baseUser(JSONObject login) throws Exception {
		return login.getJSONObject("data").getJSONObject("baseUser");
	}

	private static CircleInThemeDetailActivity open(String topicId, String authorId) {
		// fID carries the topic id, fromId the author's user id, and isJion is set to true.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CircleInThemeDetailActivity.class)
				.putExtra("fID", topicId).putExtra("fromId", authorId).putExtra("isJion", true);
		return Robolectric.buildActivity(CircleInThemeDetailActivity.class, intent).setup().get();
	}

	private static String replies(Activity topic) {
		return LifeMainFragmentTest.rows((ListView) topic.findViewById(R.id.circle_in_theme_content));
	}

	@Test
	public void replyWithTextAndImageNotifyAuthorCollectAndSeeOthersInOrder() throws Exception {
		JSONObject author = FoxTestSupport.registerUser("13740000006", "pw", "楼主");
		JSONObject replier = FoxTestSupport.registerUser("13740000007", "pw", "回复者");
		JSONObject third = FoxTestSupport.registerUser("13740000008", "pw", "路人");
		String authorId = String.valueOf(FoxTestSupport.userId(author));
		// The author's topic is created in circle 1 straight through the backend, and its id is
		// read from data.id.
		String tid = FoxTestSupport.post("publishTopic", "title", "大家好我是新来的", "content", "请多多关照，一起交流",
				"uid", authorId, "gid", "1", "imgNames", "").getJSONObject("data").getString("id");

		// the author's phone, online on the chat server
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "localhost");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		peer = new XMPPConnection(config);
		peer.connect();
		peer.getAccountManager().createAccount(baseUser(author).getString("BUA_OpenAccount"), baseUser(author).getString("BUA_OpenPassword"));
		peer.login(baseUser(author).getString("BUA_OpenAccount"), baseUser(author).getString("BUA_OpenPassword"), "peer");
		// The collector buffers every Message packet from now on, so a notice that arrives before
		// nextResult is called is not lost.
		PacketCollector inbox = peer.createPacketCollector(new PacketTypeFilter(Message.class));

		FoxTestSupport.signIn(replier, "13740000007", "pw");
		// The replier is registered on the chat server before logging in, and the login must
		// return true.
		XmppUtils.getInstance().registerUser(baseUser(replier).getString("BUA_OpenAccount"), baseUser(replier).getString("BUA_OpenPassword"));
		assertTrue(XmppUtils.getInstance().loginUser(baseUser(replier).getString("BUA_OpenAccount"), baseUser(replier).getString("BUA_OpenPassword")));

		CircleInThemeDetailActivity topic = open(tid, authorId);
		FoxTestSupport.idleUntil(() -> FoxTestSupport.texts(topic.findViewById(R.id.theme_detail_all_fragment_listView_header_title)).contains("大家好我是新来的"));
		((EditText) topic.findViewById(R.id.theme_detail_all_fragment_input_edittext)).setText("欢迎欢迎");
		topic.findViewById(R.id.theme_detail_all_fragment_input_send_iamgebn).performClick();
		FoxTestSupport.idleUntil(() -> replies(topic).contains("欢迎欢迎"));
		// nextResult waits up to 10 s for the next buffered message. The expected body joins the
		// topic id, true, the topic title and the reply text: for topic id 7 it would be
		// "7___true___大家好我是新来的___欢迎欢迎".
		Message notice = (Message) inbox.nextResult(10000);
		assertEquals(tid + "___true___大家好我是新来的___欢迎欢迎", notice.getBody());

		// a reply with a picture from the gallery
		topic.findViewById(R.id.theme_detail_all_fragment_photo_imageButton).performClick();
		// The photo button opens a choice dialog, and item 1 is the gallery. The test takes the
		// pick intent, writes a real PNG, and returns it as the result's data Uri.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(topic).getNextStartedActivity();
		File photo = new File(topic.getCacheDir(), "reply-photo.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(topic).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		((EditText) topic.findViewById(R.id.theme_detail_all_fragment_input_edittext)).setText("看这张图");
		topic.findViewById(R.id.theme_detail_all_fragment_input_send_iamgebn).performClick();
		FoxTestSupport.idleUntil(() -> replies(topic).contains("看这张图"));
		// the notice of an image reply is sent once the image is up, with the reply's text
		assertEquals(tid + "___true___大家好我是新来的___看这张图", ((Message) inbox.nextResult(10000)).getBody());
		// With lookimg set to 1, the first reply the backend returns must carry the image reply's
		// text.
		JSONObject withImage = FoxTestSupport.post("getTopicReply", "id", tid, "lookimg", "1");
		assertEquals("看这张图", withImage.getJSONArray("data").getJSONObject(0).getString("content"));

		// collect it: it shows under my topics' collections
		topic.findViewById(R.id.theme_detail_all_fragment_listView_header_collection_layout).performClick();
		// Waits for the toast the app shows after a successful collect.
		FoxTestSupport.idleUntil(() -> "收藏成功...".equals(FoxTestSupport.lastToast()));
		// The screen is built directly while still signed in as the replier. The collection list
		// appears only after the tab is tapped, so the wait checks for null first.
		MyTopicActivity mine = Robolectric.buildActivity(MyTopicActivity.class).setup().get();
		mine.findViewById(R.id.mytopic_mycollection).performClick();
		FoxTestSupport.idleUntil(() -> mine.findViewById(R.id.mycollection_list) != null
				&& LifeMainFragmentTest.rows((ListView) mine.findViewById(R.id.mycollection_list)).contains("大家好我是新来的"));

		// a second user replies from another phone: the replies read in order
		FoxTestSupport.post("submitTopicReply", "tid", tid, "fromId", String.valueOf(FoxTestSupport.userId(third)),
				"toId", authorId, "content", "我也来报到");
		// A new screen loads every reply from scratch, so the order shown is the backend's.
		CircleInThemeDetailActivity again = open(tid, authorId);
		FoxTestSupport.idleUntil(() -> replies(again).contains("我也来报到"));
		String rows = replies(again);
		assertTrue(rows, rows.indexOf("欢迎欢迎") < rows.indexOf("看这张图") && rows.indexOf("看这张图") < rows.indexOf("我也来报到"));
	}
}
