/*
 * Signs in as the seeded manager account and works through the circle manager screen opened from
 * circle 3's detail page. Each edit is checked on screen and also on the backend with backendHas.
 * Data is seeded with direct posts before the sign-in. row and isTop read list rows and items
 * through the adapter, and confirm taps the positive button of the latest dialog. One test shields
 * a reply from the topic screen. Another checks that an ordinary member gets no manage entry.
 */
package com.valvatra.newfoxlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valvatra.newfoxlife.ui.bbs.CircleManagerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Managing a circle as its manager (seed account 13800000001 manages circles 1 and 3), shielding a reply; others see no manage entry. */
@RunWith(RobolectricTestRunner.class)
public class CircleManagerActivityTest {

	@BeforeClass
	public static void backend() {
		FoxTestSupport.startBackend();
	}

	@After
	public void tearDown() {
		FoxTestSupport.signOut();
	}

	/**
	 * Posts the action and checks whether the reply's JSON text contains text anywhere. A failed
	 * request becomes an AssertionError, so the helper can be used inside idleUntil lambdas, which
	 * cannot throw checked exceptions.
	 */
	private static boolean backendHas(String text, String action, String... keyValues) {
		try {
			return FoxTestSupport.post(action, keyValues).toString().contains(text);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The row (as the list's adapter builds it) whose texts contain text. */
	private static View row(ListView list, String text) {
		// Each row is built with getView(i, null, list), so rows off screen are found too. The
		// first row that matches is returned, or null if none does.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (FoxTestSupport.texts(v).contains(text)) {
				return v;
			}
		}
		return null;
	}

	/** Whether the manager list shows the topic as pinned (its row then un-pins on a tap). */
	private static boolean isTop(ListView list, String title) {
		// Only the first item whose title matches decides the answer. Its isTop value is compared
		// as text, so a Boolean true and the string "true" both count; if no item has that title,
		// the result is false.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			java.util.Map<?, ?> item = (java.util.Map<?, ?>) list.getAdapter().getItem(i);
			if (title.equals(item.get("title"))) {
				return String.valueOf(item.get("isTop")).equals("true");
			}
		}
		return false;
	}

	private static void confirm() {
		// Lets the dialog appear before its button is tapped; the latest dialog must be an
		// AlertDialog or the cast fails.
		FoxTestSupport.idleFor(50);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void managerEditsInfoTagsTopicsAndMembers() throws Exception {
		JSONObject member = FoxTestSupport.registerUser("13740000010", "pw", "被移出的人");
		String memberId = String.valueOf(FoxTestSupport.userId(member));
		// The new member joins circle 3 and publishes there, so they show up in the manager's
		// member and topic lists.
		FoxTestSupport.post("joinGroup", "id", "3", "uid", memberId);
		String tid = FoxTestSupport.post("publishTopic", "title", "待管理的话题", "content", "这个话题会被置顶加精删除", "uid", memberId,
				"gid", "3", "imgNames", "").getJSONObject("data").getString("id");
		FoxTestSupport.signIn(FoxTestSupport.post("login", "account", "13800000001", "password", "123456"), "13800000001", "123456");

		CircleDetailActivity detail = CircleDetailActivityTest.open("3");
		View manage = detail.findViewById(R.id.textView_circle_detail_all_fragment_manage_layout);
		// The manage entry is only clicked once it has become VISIBLE.
		FoxTestSupport.idleUntil(() -> manage.getVisibility() == View.VISIBLE);
		manage.performClick();
		CircleManagerActivity manager = (CircleManagerActivity) FoxTestSupport.followStarted(detail);

		// introduction
		EditText intro = (EditText) manager.findViewById(R.id.editText_circlemanager_info_fragment_introduce);
		// Waits for the seeded introduction before editing, so that a late load cannot replace the
		// new text.
		FoxTestSupport.idleUntil(() -> intro.getText().toString().equals("分享家常菜和好吃的小店"));
		intro.setText("分享家常菜、好吃的小店和菜谱");
		manager.findViewById(R.id.circlemanager_confirm_iamgeButton).performClick();
		FoxTestSupport.idleUntil(() -> "信息已提交服务器".equals(FoxTestSupport.lastToast()));
		assertTrue(backendHas("分享家常菜、好吃的小店和菜谱", "GetGroupDetail", "id", "3"));
		// Puts the seeded name, introduction and rules back, so later screens see the original
		// circle 3 values.
		FoxTestSupport.post("UpdateCircleInfor", "id", "3", "gname", "美食天地", "intro", "分享家常菜和好吃的小店", "role", "发帖请附上图片，禁止广告。");

		// add a tag, then delete it
		ViewGroup tags = (ViewGroup) manager.findViewById(R.id.linearLayout_circle_manager_info_fragment_tab);
		manager.findViewById(R.id.cirle_manager_tag_addimage).performClick();
		FoxTestSupport.idleFor(50);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText_circlemanager_addtab_name)).setText("甜品");
		confirm();
		FoxTestSupport.idleUntil(() -> FoxTestSupport.texts(tags).contains("甜品"));
		assertTrue(backendHas("甜品", "GetGroupDetail", "id", "3"));
		// Tapping the new tag's view asks to delete it, and confirm accepts.
		for (int i = 0; i < tags.getChildCount(); i++) {
			if (FoxTestSupport.texts(tags.getChildAt(i)).contains("甜品")) {
				tags.getChildAt(i).performClick();
				break;
			}
		}
		confirm();
		FoxTestSupport.idleUntil(() -> !FoxTestSupport.texts(tags).contains("甜品"));
		assertFalse(backendHas("甜品", "GetGroupDetail", "id", "3"));

		// topics: on top and off, mark, delete
		manager.findViewById(R.id.circlemanager_topicmanager_btn).performClick();
		// The topic list exists only after the tab switch, so the wait checks that it can be found
		// before it is used.
		FoxTestSupport.idleUntil(() -> manager.findViewById(R.id.circlemanager_topic_list) != null);
		ListView topics = (ListView) manager.findViewById(R.id.circlemanager_topic_list);
		FoxTestSupport.idleUntil(() -> row(topics, "待管理的话题") != null);
		// The pin button toggles: after the first tap, both getTopTopics and the adapter item's
		// isTop must show the pin; after the second, neither may.
		row(topics, "待管理的话题").findViewById(R.id.circlemanager_topic_tag_zhiding).performClick();
		FoxTestSupport.idleUntil(() -> backendHas("待管理的话题", "getTopTopics", "id", "3") && isTop(topics, "待管理的话题"));
		row(topics, "待管理的话题").findViewById(R.id.circlemanager_topic_tag_zhiding).performClick();
		FoxTestSupport.idleUntil(() -> !backendHas("待管理的话题", "getTopTopics", "id", "3") && !isTop(topics, "待管理的话题"));
		row(topics, "待管理的话题").findViewById(R.id.circlemanager_topic_tag_jiajing).performClick();
		// A marked topic must appear in getGroupTopics when recommandType is 3.
		FoxTestSupport.idleUntil(() -> backendHas("待管理的话题", "getGroupTopics", "id", "3", "recommandType", "3"));
		// Lets the reply to the mark be handled before the delete begins.
		FoxTestSupport.idleFor(200);
		row(topics, "待管理的话题").findViewById(R.id.circlemanager_topic_tag_del).performClick();
		confirm();
		// Once the topic is deleted, the topic detail reply carries the 话题不存在 message.
		FoxTestSupport.idleUntil(() -> backendHas("话题不存在", "getTopicDetail", "id", tid));
		FoxTestSupport.idleUntil(() -> row(topics, "待管理的话题") == null);

		// remove a member
		manager.findViewById(R.id.circlemanager_circlemember_btn).performClick();
		FoxTestSupport.idleUntil(() -> manager.findViewById(R.id.member_manager_list_listView) != null);
		ListView members = (ListView) manager.findViewById(R.id.member_manager_list_listView);
		FoxTestSupport.idleUntil(() -> row(members, "被移出的人") != null);
		// The delete button on the member row removes them; both getGroupUsers and the list must
		// drop them.
		row(members, "被移出的人").findViewById(R.id.post_member_list_item_del).performClick();
		FoxTestSupport.idleUntil(() -> !backendHas("被移出的人", "getGroupUsers", "id", "3"));
		FoxTestSupport.idleUntil(() -> row(members, "被移出的人") == null);
	}

	@Test
	public void managerShieldsOneOfTwoReplies() throws Exception {
		String memberId = String.valueOf(FoxTestSupport.userId(FoxTestSupport.registerUser("13740000013", "pw", "回帖的人")));
		String tid = FoxTestSupport.post("publishTopic", "title", "有广告回复的话题", "content", "看看下面的回复", "uid", memberId,
				"gid", "3", "imgNames", "").getJSONObject("data").getString("id");
		// Two replies are posted in order, and only the first is shielded.
		FoxTestSupport.post("submitTopicReply", "tid", tid, "fromId", memberId, "toId", memberId, "content", "加我买便宜货");
		FoxTestSupport.post("submitTopicReply", "tid", tid, "fromId", memberId, "toId", memberId, "content", "这家店真不错");
		FoxTestSupport.signIn(FoxTestSupport.post("login", "account", "13800000001", "password", "123456"), "13800000001", "123456");

		CircleDetailActivity detail = CircleDetailActivityTest.open("3");
		ListView list = (ListView) detail.findViewById(R.id.listView_circle_detail_set_topic);
		// Waits until the detail screen reports the user as an admin, and until the topic's row is
		// present, before opening the topic.
		FoxTestSupport.idleUntil(() -> detail.getIsAdmin() && row(list, "有广告回复的话题") != null);
		// The click goes to the listener on the row view itself, which starts the topic screen.
		row(list, "有广告回复的话题").performClick();
		Activity topic = FoxTestSupport.followStarted(detail);
		ListView replies = (ListView) topic.findViewById(R.id.circle_in_theme_content);
		FoxTestSupport.idleUntil(() -> row(replies, "加我买便宜货") != null);
		TextView label = (TextView) row(replies, "加我买便宜货").findViewById(R.id.theme_detail_all_fragment_listView_item_reply_manager);
		// The label changes from 屏蔽 to 已屏蔽 as soon as it is clicked, before the backend answers.
		// Afterwards the first stored reply must have isvalid false and the second isvalid true.
		assertEquals("屏蔽", label.getText().toString());
		label.performClick();
		assertEquals("已屏蔽", label.getText().toString());
		FoxTestSupport.idleUntil(() -> "屏蔽成功...".equals(FoxTestSupport.lastToast()));
		JSONArray held = FoxTestSupport.post("getTopicReply", "id", tid).getJSONArray("data");
		assertEquals("false", held.getJSONObject(0).getString("isvalid"));
		assertEquals("true", held.getJSONObject(1).getString("isvalid"));
	}

	@Test
	public void nonManagerSeesNoManageEntry() throws Exception {
		FoxTestSupport.signIn(FoxTestSupport.registerUser("13740000011", "pw", "普通成员"), "13740000011", "pw");
		CircleDetailActivity detail = CircleDetailActivityTest.open("3");
		FoxTestSupport.idleUntil(() -> FoxTestSupport.texts(detail.findViewById(R.id.circledetail_all_circle_name)).contains("美食天地"));
		assertEquals(View.GONE, detail.findViewById(R.id.textView_circle_detail_all_fragment_manage_layout).getVisibility());
	}
}
