/*
 * Tests the search screen against a backend seeded, before the tests, with one user, one topic and
 * one drip that all contain the same word. search opens SearchActivity from the main screen and
 * submits a word. firstRowOfMore follows a 'more' row to its list screen. opened and shows click a
 * result row and check the screen it starts. One test follows each kind of result from the search
 * screen through its full list to its detail screen. The other covers an empty keyword and a word
 * no content contains.
 */
package com.valvatra.newfoxlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valvatra.newfoxlife.ui.bbs.CircleInThemeDetailActivity;
import com.valvatra.newfoxlife.ui.logRecord.DripDetailActivity;
import com.valvatra.newfoxlife.ui.logRecord.OthersDataActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** One keyword across users, topics and drips, each kind's full list, and what a result opens. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	/**
	 * The word is placed in the author's nickname, a topic title and a drip's text, so a single
	 * search matches all three kinds.
	 */
	private static final String WORD = "琥珀猫";
	private static JSONObject author;
	private static int topicId;
	private static int dripId;

	@BeforeClass
	public static void backend() throws Exception {
		FoxTestSupport.startBackend();
		// what the search finds is created by another user, as the app's screens would create it
		author = FoxTestSupport.registerUser("13770001201", "pw", WORD + "阿七");
		String uid = String.valueOf(FoxTestSupport.userId(author));
		// Publishes into circle 2 as the author and keeps the new topic's id from data.id, for
		// checking the intent that opens it.
		topicId = FoxTestSupport.post("publishTopic", "uid", uid, "gid", "2", "title", WORD + "的下午茶", "content", "一起喝茶",
				"imgNames", "").getJSONObject("data").getInt("id");
		// A drip's id comes back nested under data.log as DRL_Id.
		dripId = FoxTestSupport.post("publishDaily", "uid", uid, "content", "今天遇见" + WORD, "lng", "120.1", "lat", "30.2",
				"imgNames", "").getJSONObject("data").getJSONObject("log").getInt("DRL_Id");
	}

	@After
	public void tearDown() {
		FoxTestSupport.signOut();
	}

	/** Opens the search from the main screen's top bar and searches the word. */
	private static SearchActivity search(String word) {
		// A new main screen is built for every search, and the search screen is reached by its
		// top-bar button as a user would.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.imagebutton_life_main_search).performClick();
		SearchActivity a = (SearchActivity) FoxTestSupport.followStarted(main);
		EditText input = a.findViewById(R.id.search_title_edit);
		// the user taps the box (Robolectric's activity reports the focused view only when told)
		input.requestFocus();
		shadowOf(a).setCurrentFocus(input);
		input.setText(word);
		a.findViewById(R.id.search_search_button).performClick();
		return a;
	}

	/** Clicks a 'more' row and returns the first row of the list screen it opens. */
	private static View firstRowOfMore(SearchActivity a, int moreId, int listId, String expectedScreen) {
		a.findViewById(moreId).performClick();
		// Peek leaves the intent in place, so followStarted can still build the screen it names.
		Intent next = shadowOf(a).peekNextStartedActivity();
		assertEquals(expectedScreen, next.getComponent().getClassName());
		// The list screen receives the keyword through the keyString extra.
		assertEquals(WORD, next.getStringExtra("keyString"));
		Activity more = FoxTestSupport.followStarted(a);
		ListView list = more.findViewById(listId);
		FoxTestSupport.idleUntil(() -> list.getChildCount() > 0);
		// Only one seeded item contains the word, so each full list must hold exactly one result.
		assertEquals(1, list.getCount());
		return list.getChildAt(0);
	}

	private static Intent opened(View row) {
		row.performClick();
		// A row's context is the activity that hosts it, so the intent is looked up on whichever
		// screen the row sits in.
		return shadowOf((Activity) row.getContext()).peekNextStartedActivity();
	}

	/** The screen a result opened shows what was found. */
	private static void shows(View row, String text) {
		Activity shown = FoxTestSupport.followStarted((Activity) row.getContext());
		// Waits until some text anywhere in the opened screen's view tree contains the expected
		// text. Its data is loaded asynchronously.
		FoxTestSupport.idleUntil(() -> FoxTestSupport.texts(shown.getWindow().getDecorView()).contains(text));
	}

	@Test
	public void wordFoundInEachKindListsItAndOpensIt() throws Exception {
		JSONObject me = FoxTestSupport.registerUser("13770001202", "pw", "搜索者");
		FoxTestSupport.signIn(me, "13770001202", "pw");
		SearchActivity a = search(WORD);
		LinearLayout users = a.findViewById(R.id.search_user_addlayout);
		// Results arrive asynchronously, so the test waits for the first user row before reading
		// any of the three result areas.
		FoxTestSupport.idleUntil(() -> users.getChildCount() > 0);
		assertTrue(FoxTestSupport.texts(users).contains(WORD + "阿七"));
		assertTrue(FoxTestSupport.texts(a.findViewById(R.id.search_topic_addlayout)).contains(WORD + "的下午茶"));
		assertTrue(FoxTestSupport.texts(a.findViewById(R.id.search_drip_addlayout)).contains("今天遇见" + WORD));

		// a row of the search screen opens its user
		Intent user = opened(users.getChildAt(0));
		assertEquals(OthersDataActivity.class.getName(), user.getComponent().getClassName());
		assertEquals(String.valueOf(FoxTestSupport.userId(author)), user.getStringExtra("id"));
		// Removes the intent for the user screen, so the next peek in firstRowOfMore sees the
		// 'more' screen's intent.
		shadowOf(a).getNextStartedActivity();

		// each 'more' lists the whole kind, and its row opens the user, topic or drip
		View userRow = firstRowOfMore(a, R.id.search_user_loadmore_layout, R.id.user_listview, SearchUserListViewActivity.class.getName());
		assertTrue(FoxTestSupport.texts(userRow).contains(WORD + "阿七"));
		// opened only peeks, so shows below can still follow the same intent to the user's screen.
		assertEquals(OthersDataActivity.class.getName(), opened(userRow).getComponent().getClassName());
		shows(userRow, WORD + "阿七");

		View topicRow = firstRowOfMore(a, R.id.search_topic_loadmore_layout, R.id.topic_listview, SearchTopicListViewActivity.class.getName());
		assertTrue(FoxTestSupport.texts(topicRow).contains(WORD + "的下午茶"));
		Intent topic = opened(topicRow);
		assertEquals(CircleInThemeDetailActivity.class.getName(), topic.getComponent().getClassName());
		// A topic is opened by its id in the fID extra, and a drip below by its id in drib_id.
		assertEquals(String.valueOf(topicId), topic.getStringExtra("fID"));
		shows(topicRow, WORD + "的下午茶");

		View dripRow = firstRowOfMore(a, R.id.search_drip_loadmore_layout, R.id.drip_listview, SearchDripListViewActivity.class.getName());
		assertTrue(FoxTestSupport.texts(dripRow).contains("今天遇见" + WORD));
		Intent drip = opened(dripRow);
		assertEquals(DripDetailActivity.class.getName(), drip.getComponent().getClassName());
		assertEquals(String.valueOf(dripId), drip.getStringExtra("drib_id"));
		shows(dripRow, "今天遇见" + WORD);
	}

	@Test
	public void emptyKeywordAndUnknownWord() {
		// No one is signed in for this test. An empty keyword is refused with a toast before
		// anything is sent.
		SearchActivity a = search("");
		assertEquals("搜索内容不能为空", FoxTestSupport.lastToast());
		// nothing was sent: the result area stays hidden
		assertEquals(View.GONE, a.findViewById(R.id.search_list_layout).getVisibility());

		a = search("无人写过的词1377");
		// An effectively final copy of a for the lambda below, since a itself was reassigned.
		SearchActivity shown = a;
		FoxTestSupport.idleUntil(() -> "没有找到相关内容".equals(FoxTestSupport.lastToast()));
		// The result area is shown for a word that was sent, even when nothing was found and no
		// user rows were added.
		assertEquals(View.VISIBLE, shown.findViewById(R.id.search_list_layout).getVisibility());
		assertEquals(0, ((LinearLayout) shown.findViewById(R.id.search_user_addlayout)).getChildCount());
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
