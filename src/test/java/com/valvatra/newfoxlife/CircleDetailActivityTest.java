/*
 * Drives the circle detail screen under Robolectric against the local backend replacement, seeding
 * data through direct form posts and then checking what the screens show. The static helpers open
 * and topics build the screen as a circle list row would and read its topic rows, and
 * CircleManagerActivityTest calls them too. One test follows the header, the info dialog and the
 * member list, then publishes a topic with a photo and checks on the backend that the topic, its
 * tag and its image were stored. The other test pins and then un-pins a topic and checks where it
 * shows each time. After each test the user is signed out, so no screen or login carries over.
 */
package com.valvatra.newfoxlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.valvatra.newfoxlife.ui.bbs.PublishThemeActivity;
import com.valvatra.photoalbum.BimpAlbum;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A circle: its header, info dialog, members, topic list (pinned topics first, un-pinned ones back in the list), publishing a topic with a photo. */
@RunWith(RobolectricTestRunner.class)
public class CircleDetailActivityTest {

	/**
	 * Runs once per class, before any test; startBackend turns an IOException from starting the
	 * backend into an AssertionError.
	 */
	@BeforeClass
	public static void backend() {
		FoxTestSupport.startBackend();
	}

	@After
	public void tearDown() {
		// signOut also clears the app's list of open activities, so screens built by this test are
		// not reused by the next one.
		FoxTestSupport.signOut();
	}

	/** Opens a circle as its row in a circle list does. */
	static CircleDetailActivity open(String circleId, String... tagIdNames) {
		// tagIdNames is read as alternating id and name values: open("1", "1", "报到", "2", "建议")
		// gives two maps, {id=1, name=报到} and {id=2, name=建议}. An odd count fails on the last pair
		// with an ArrayIndexOutOfBoundsException.
		ArrayList<Map<String, Object>> tags = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < tagIdNames.length; i += 2) {
			Map<String, Object> tag = new HashMap<String, Object>();
			tag.put("id", tagIdNames[i]);
			tag.put("name", tagIdNames[i + 1]);
			tags.add(tag);
		}
		// The circle id and the tag maps travel as the extras circle_id and tags; setup() creates,
		// starts and resumes the activity, so its loading has begun by the time it is returned.
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), CircleDetailActivity.class)
				.putExtra("circle_id", circleId).putExtra("tags", tags);
		return Robolectric.buildActivity(CircleDetailActivity.class, intent).setup().get();
	}

	/** Titles of the topic list rows, in order. */
	static String topics(CircleDetailActivity detail) {
		// rows builds every adapter row, including rows off screen, so indexOf on the result
		// follows the list order.
		return LifeMainFragmentTest.rows((ListView) detail.findViewById(R.id.listView_circle_detail_set_topic));
	}

	/**
	 * Only visible views are read, so a hidden pinned block gives an empty string.
	 */
	static String topBlock(Activity detail) {
		return FoxTestSupport.texts(detail.findViewById(R.id.linearlayout_circle_detail_set_top));
	}

	@Test
	public void openReadInfoAndMembersThenPublishWithPhoto() throws Exception {
		// Each test registers its own phone number, because the backend is shared by every test
		// class.
		JSONObject login = FoxTestSupport.registerUser("13740000004", "pw", "发帖人");
		FoxTestSupport.signIn(login, "13740000004", "pw");
		String uid = String.valueOf(FoxTestSupport.userId(login));
		// The earlier topic goes into circle 1 straight through the backend before the screen
		// opens, so the list has a row to order the new topic against.
		FoxTestSupport.post("publishTopic", "title", "早先的一个话题", "content", "早先的话题内容写在这里", "uid", uid, "gid", "1", "imgNames", "");

		CircleDetailActivity detail = open("1", "1", "报到", "2", "建议");
		// Waits, pumping the main looper for up to 15 s, until both the header's circle name and
		// the seeded topic are on screen.
		FoxTestSupport.idleUntil(() -> FoxTestSupport.texts(detail.findViewById(R.id.circledetail_all_circle_name)).contains("新人报到")
				&& topics(detail).contains("早先的一个话题"));

		detail.findViewById(R.id.circledetail_all_title_image).performClick();
		// followStarted builds and shows the activity the tap started, so the info dialog runs its
		// own requests.
		Activity info = FoxTestSupport.followStarted(detail);
		assertEquals(CircleDetailDialogActivity.class, info.getClass());
		FoxTestSupport.idleUntil(() -> FoxTestSupport.texts(info.getWindow().getDecorView()).contains("圈主小狐"));
		assertTrue(FoxTestSupport.texts(info.getWindow().getDecorView()).contains("友善发言，禁止广告。"));

		// The member count area opens the member list screen.
		detail.findViewById(R.id.textView_circle_detail_all_people_layout).performClick();
		Activity members = FoxTestSupport.followStarted(detail);
		assertEquals(PostMemberListActivity.class, members.getClass());
		ListView memberList = (ListView) members.findViewById(R.id.post_member_list_listView);
		// members in join order: the seeded manager heads the first page whatever other tests added
		FoxTestSupport.idleUntil(() -> LifeMainFragmentTest.rows(memberList).contains("圈主小狐"));

		// The publish screen is built from the intent the detail screen started, and its
		// controller is kept so its lifecycle can be driven later.
		detail.findViewById(R.id.circle_detail_publised_topic).performClick();
		Intent publishIntent = shadowOf(detail).getNextStartedActivity();
		ActivityController<PublishThemeActivity> c = Robolectric.buildActivity(PublishThemeActivity.class, publishIntent).setup();
		PublishThemeActivity publish = c.get();
		// a photo chosen in the album: the album leaves its path in BimpAlbum.drr and the screen comes back
		publish.findViewById(R.id.publish_theme_camera_imageButton).performClick();
		// Lets the album launch settle before the photo file is written.
		FoxTestSupport.idleFor(50);
		// A real 8x8 PNG is written to the cache so that the publish screen can decode it. Its
		// path then goes into BimpAlbum.drr, as the album leaves it.
		File photo = new File(publish.getCacheDir(), "topic-photo.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		BimpAlbum.drr.add(photo.getPath());
		// Pausing, stopping and then restarting the activity stands for coming back from the
		// album; the wait then checks that exactly one bitmap was loaded into BimpAlbum.bmp.
		c.pause().stop().restart().start().resume();
		FoxTestSupport.idleUntil(() -> BimpAlbum.bmp.size() == 1);

		((EditText) publish.findViewById(R.id.publish_theme_title)).setText("周末一起去爬山吧");
		((EditText) publish.findViewById(R.id.editText_feedback_comment)).setText("周六早上八点在山脚下集合，带好水。");
		// Opens the label picker and taps the flow layout's second child; the later query with tid
		// 2 checks that the topic was filed under that tag.
		publish.findViewById(R.id.publish_theme_label_imageButton).performClick();
		FoxTestSupport.idleFor(50);
		ViewGroup labels = (ViewGroup) publish.findViewById(R.id.publish_theme_flowlayout);
		labels.getChildAt(1).performClick();
		publish.findViewById(R.id.publish_theme_confirm_iamgeButton).performClick();
		FoxTestSupport.idleUntil(publish::isFinishing);
		// The publish screen must finish with result code 153. The same code is handed to the
		// detail screen with receiveResult, because the two activities were built separately and
		// Robolectric does not pass the result between them.
		assertEquals(153, shadowOf(publish).getResultCode());
		shadowOf(detail).receiveResult(publishIntent, 153, new Intent());
		FoxTestSupport.idleUntil(() -> topics(detail).startsWith("周末一起去爬山吧"));
		// The new topic must come before the earlier one in the list.
		assertTrue(topics(detail).indexOf("周末一起去爬山吧") < topics(detail).indexOf("早先的一个话题"));

		// The first topic on page one of circle 1 is taken as the new one, matching the order the
		// screen just showed.
		JSONObject topic = FoxTestSupport.post("getGroupTopics", "id", "1", "pageIndex", "1", "pageSize", "20")
				.getJSONObject("data").getJSONArray("topics").getJSONObject(0);
		assertTrue(FoxTestSupport.post("getGroupTopics", "id", "1", "tid", "2").toString().contains("周末一起去爬山吧"));
		// Polls until the topic's first image path downloads with at least one byte. Any exception
		// while the image is not yet listed or fetchable counts as not ready, so idleUntil keeps
		// trying until its 15 s limit.
		FoxTestSupport.idleUntil(() -> {
			try {
				String path = FoxTestSupport.post("getTopicDetail", "id", topic.getString("id")).getJSONObject("data")
						.getJSONArray("imgs").getJSONObject(0).getString("path");
				return fetch(path) > 0;
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void pinnedTopicsComeFirstAndOnlyOnce() throws Exception {
		// Nobody is signed in here: all data is seeded through backend posts and the screen is
		// opened as a guest.
		JSONObject login = FoxTestSupport.registerUser("13740000005", "pw", "置顶");
		String uid = String.valueOf(FoxTestSupport.userId(login));
		JSONObject pinned = FoxTestSupport.post("publishTopic", "title", "置顶的公告话题", "content", "公告内容写得足够长", "uid", uid, "gid", "2", "imgNames", "");
		FoxTestSupport.post("publishTopic", "title", "后来的普通话题", "content", "普通内容写得足够长", "uid", uid, "gid", "2", "imgNames", "");
		// TopTopic pins the first topic, using the id that its publish reply returned.
		FoxTestSupport.post("TopTopic", "id", pinned.getJSONObject("data").getString("id"));

		// No tag pairs are given, so the tags extra holds an empty list.
		CircleDetailActivity detail = open("2");
		FoxTestSupport.idleUntil(() -> topBlock(detail).contains("置顶的公告话题") && topics(detail).contains("后来的普通话题"));
		// the pinned block is in the list's header, above the rows, and the rows leave the pinned topic out
		assertFalse(topics(detail).contains("置顶的公告话题"));

		// un-pinned, it leaves the header on the next visit and comes back among the rows
		FoxTestSupport.post("UnTopTopic", "id", pinned.getJSONObject("data").getString("id"));
		// A new screen is opened because the un-pin happened on the backend only and the first
		// screen is not reloaded.
		CircleDetailActivity next = open("2");
		FoxTestSupport.idleUntil(() -> topics(next).contains("置顶的公告话题") && !topBlock(next).contains("置顶的公告话题"));
	}

	/**
	 * Reads the whole response body and returns its length; any network error is thrown to the
	 * caller.
	 */
	private static int fetch(String url) throws Exception {
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			return in.readAllBytes().length;
		}
	}
}
