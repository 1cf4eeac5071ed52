/*
 * Drives the Mine tab and the screens reached from it in Robolectric, with data set up through
 * FoxTestSupport.post calls to a backend started once for the class. Most tests register and sign
 * in a fresh user under their own phone number, build a screen, click or touch its views, and wait
 * with idleUntil or idleFor for asynchronous loads before asserting. List contents are read by
 * asking each ListView's adapter for its rows, not from laid-out children. Backend state such as
 * coins or card use is read back directly to confirm what the UI did, and a sign-out after each
 * test clears the session.
 */
package com.valvatra.newfoxlife.ui.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valvatra.newfoxlife.CalendarActivity;
import com.valvatra.newfoxlife.FoxTestSupport;
import com.valvatra.newfoxlife.MainActivity;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.RegisterPerfectInformationActivity;
import com.valvatra.newfoxlife.SuggestMainActivity;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.ui.logRecord.DribsMyActivity;
import com.valvatra.newfoxlife.userControls.WiperButtonSwitch;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The Mine tab and the screens it opens, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class MineTabTest {

	@BeforeClass
	public static void backend() {
		// Runs once for the whole class, so the backend keeps what earlier tests stored; each test
		// here registers under its own phone number.
		FoxTestSupport.startBackend();
	}

	@After
	public void tearDown() {
		// Clears the signed-in user after every test, so the next one starts signed out.
		FoxTestSupport.signOut();
	}

	private static int newUser(String phone, String nick) throws Exception {
		// Registers with the fixed password "pw" and signs in with the same phone and password;
		// the returned id is what the backend calls later take as uid or id.
		JSONObject login = FoxTestSupport.registerUser(phone, "pw", nick);
		FoxTestSupport.signIn(login, phone, "pw");
		return FoxTestSupport.userId(login);
	}

	/** Clicks the view and builds the activity it starts. */
	private static Activity open(Activity from, int id) {
		// The click only records the start request; followStarted then builds the started
		// activity, so the caller gets a live screen to query.
		from.findViewById(id).performClick();
		return FoxTestSupport.followStarted(from);
	}

	private static View mineTab() {
		// setup() takes MainActivity through create, start and resume so its views exist before
		// the bottom-menu click switches to the Mine tab; the 100 ms idle lets the tab content
		// appear, and the returned view's context is this MainActivity.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.bottom_navigation_menu_my_layout).performClick();
		FoxTestSupport.idleFor(100);
		return main.findViewById(R.id.linearLayout_mine_main);
	}

	/** The rows the list's adapter makes, as the list would show them. */
	private static List<View> rows(ListView list) {
		List<View> rows = new ArrayList<View>();
		ListAdapter adapter = list.getAdapter();
		// A null adapter yields an empty list instead of failing, so callers can poll before the
		// data has loaded.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// A null convertView makes the adapter build a fresh row for each position, so every
			// row is rendered even if the list has not laid it out.
			rows.add(adapter.getView(i, null, list));
		}
		return rows;
	}

	private static String rowTexts(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (View row : rows(list)) {
			// Each row's texts end with '|', so two rows read like "rowA|rowB|" and stay apart in
			// one searchable string.
			sb.append(FoxTestSupport.texts(row)).append('|');
		}
		return sb.toString();
	}

	private static int coins(int uid) throws Exception {
		// Reads the coin count from the backend response, independent of what any screen shows.
		return FoxTestSupport.post("getfubinum", "id", "" + uid).getJSONObject("data").getInt("foxCoin");
	}

	private static boolean cardUsed(int uid, String cardId) {
		// True only when a card with this id is found and its isUse field is the string "true"; a
		// missing card reads as unused.
		try {
			JSONArray cards = FoxTestSupport.post("getGuaGuaCardAndOtherVirtualGoods", "id", "" + uid)
					.getJSONObject("data").getJSONArray("luckyCard");
			for (int i = 0; i < cards.length(); i++) {
				if (cards.getJSONObject(i).getString("id").equals(cardId)) {
					return cards.getJSONObject(i).getString("isUse").equals("true");
				}
			}
			return false;
		} catch (Exception e) {
			// Request or JSON failures become an AssertionError, so a broken response fails the
			// test instead of looking like an unused card.
			throw new AssertionError(e);
		}
	}

	private static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same instant with meta state 0; the event is recycled
		// after dispatch because obtain takes it from a pool.
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void mineTabShowsUserAndHeadOpensProfile() throws Exception {
		int uid = newUser("13760000001", "我的小狐");
		// Stores the prize of task 4 before the tab opens, so the coin label is expected to load
		// as 5.
		FoxTestSupport.post("saveTaskPrize", "uid", "" + uid, "taskid", "4");
		View tab = mineTab();
		TextView coins = tab.findViewById(R.id.textview_mine_main_fu_money);
		// The coin count arrives asynchronously, so the label is polled rather than read once.
		FoxTestSupport.idleUntil(() -> coins.getText().toString().equals("5"));
		assertEquals("我的小狐", ((TextView) tab.findViewById(R.id.textView_mine_main_name)).getText().toString());
		assertEquals("13760000001", ((TextView) tab.findViewById(R.id.textView_mine_main_account)).getText().toString());

		tab.findViewById(R.id.imageButton_mine_main_headImg).performClick();
		Activity main = (Activity) tab.getContext();
		// peekNextStartedActivity leaves the intent queued, so followStarted can still build the
		// profile screen from it.
		Intent profile = shadowOf(main).peekNextStartedActivity();
		assertEquals("2", profile.getStringExtra("passID"));
		assertTrue(FoxTestSupport.followStarted(main) instanceof RegisterPerfectInformationActivity);
	}

	@Test
	public void taskPrizeIsTakenOnceAndCoinsRise() throws Exception {
		int uid = newUser("13760000002", "任务狐");
		MineMyTaskActivity tasks = Robolectric.buildActivity(MineMyTaskActivity.class).setup().get();
		ListView list = tasks.findViewById(R.id.listView_mine_my_task);
		// The task list fills after its request returns; nine rows are expected.
		FoxTestSupport.idleUntil(() -> list.getAdapter().getCount() == 9);
		View login = null;
		for (View row : rows(list)) {
			String texts = FoxTestSupport.texts(row);
			if (texts.contains("发布点滴")) {
				// A user who has published nothing must see this task unfinished at 0/1 with its
				// 10-coin reward.
				assertTrue(texts, texts.contains("未完成") && texts.contains("0/1") && texts.contains("富币+10"));
			}
			if (texts.contains("每日登录")) {
				login = row;
			}
		}
		// Claiming through the daily-login row's button must pay 5 coins, both in the backend and
		// in the user cached by NewFoxAppManager.
		login.findViewById(R.id.button_tmp_listview_my_task_receive).performClick();
		FoxTestSupport.idleUntil(() -> rowTexts(list).contains("已领取"));
		assertEquals(5, coins(uid));
		assertEquals("5", NewFoxAppManager.getInstance().getFoxUser().get("FUA_FoxCoin").toString());

		// taken once: a second claim adds nothing
		FoxTestSupport.post("saveTaskPrize", "uid", "" + uid, "taskid", "4");
		assertEquals(5, coins(uid));

		// a scratch-card prize shows the prizes a card can win
		View circleTask = null;
		for (View row : rows(list)) {
			if (FoxTestSupport.texts(row).contains("刮刮卡+1")) {
				circleTask = row;
			}
		}
		// The row with the scratch-card reward has a browse link opening the list of prizes a card
		// can win; both named prizes must appear in it.
		circleTask.findViewById(R.id.ll_listview_my_task_browse_goods).performClick();
		Activity prizes = FoxTestSupport.followStarted(tasks);
		ListView prizeList = prizes.findViewById(R.id.listView_mine_goods_display);
		FoxTestSupport.idleUntil(() -> rowTexts(prizeList).contains("电影票两张") && rowTexts(prizeList).contains("富生活会员月卡"));
	}

	@Test
	public void scratchCardRevealsPrizeSavedOnceAndListsAsUsed() throws Exception {
		int uid = newUser("13760000003", "刮卡狐");
		// two cards (join a circle; reply three times): prizes are given in turn, so one of them wins
		FoxTestSupport.post("joinGroup", "id", "3", "uid", "" + uid);
		int tid = FoxTestSupport.post("publishTopic", "title", "刮卡狐的话题", "content", "c", "uid", "" + uid, "gid", "1",
				"imgNames", "").getJSONObject("data").getInt("id");
		for (int i = 0; i < 3; i++) {
			FoxTestSupport.post("submitTopicReply", "tid", "" + tid, "fromId", "" + uid, "content", "r" + i, "imgName", "");
		}
		FoxTestSupport.post("saveTaskPrize", "uid", "" + uid, "taskid", "2");
		FoxTestSupport.post("saveTaskPrize", "uid", "" + uid, "taskid", "6");

		View tab = mineTab();
		Activity main = (Activity) tab.getContext();
		tab.findViewById(R.id.linearLayout_mine_main_mall).performClick();
		// The controller is kept so the goods screen can later be paused and resumed;
		// getNextStartedActivity consumes the intent it is built from.
		ActivityController<MineMallMyGoods> goodsC = Robolectric.buildActivity(MineMallMyGoods.class,
				shadowOf(main).getNextStartedActivity()).setup();
		MineMallMyGoods goods = goodsC.get();
		ListView virtual = goods.findViewById(R.id.listView_mine_my_goods);
		FoxTestSupport.idleUntil(() -> virtual.getAdapter() != null && virtual.getAdapter().getCount() == 2);
		// A losing card's name is the string "null": if item 0 is such a card, winner is 1,
		// otherwise 0.
		int winner = ((Map<?, ?>) virtual.getAdapter().getItem(0)).get("name").equals("null") ? 1 : 0;
		String prize = ((Map<?, ?>) virtual.getAdapter().getItem(winner)).get("name").toString();
		String cardId = ((Map<?, ?>) virtual.getAdapter().getItem(winner)).get("id").toString();

		rows(virtual).get(winner).findViewById(R.id.button_tmp_my_goods_vertual_goods_use).performClick();
		// The use button's start request appears only after asynchronous work, so the test waits
		// for the intent.
		FoxTestSupport.idleUntil(() -> shadowOf(goods).peekNextStartedActivity() != null);
		GuaGuaKaActivity card = (GuaGuaKaActivity) FoxTestSupport.followStarted(goods);
		GuaGuaKa area = card.findViewById(R.id.scratch_area_gua_gua_ka);
		TextView result = card.findViewById(R.id.textView_gua_gua_ka_content);
		// Idling lets layout run so the scratch area has a nonzero size to stroke across.
		FoxTestSupport.idleFor(50);
		int w = area.getWidth();
		int h = area.getHeight();
		assertTrue(w > 0 && h > 0);
		// one stroke is not enough
		touch(area, MotionEvent.ACTION_DOWN, 0, h / 2);
		touch(area, MotionEvent.ACTION_MOVE, w, h / 2);
		touch(area, MotionEvent.ACTION_UP, w, h / 2);
		FoxTestSupport.idleFor(50);
		// After one stroke along the middle line, the result text must still be empty.
		assertEquals("", result.getText().toString());
		// scratching to and fro over the whole card reveals the prize and saves it
		touch(area, MotionEvent.ACTION_DOWN, 0, 0);
		// Moves zigzag down the card in steps of h / 10: with h = 100, y runs 0, 10, …, 100 and x
		// alternates w, 0, w, … as (y / 10) % 2 flips, covering the card row by row.
		for (int y = 0; y <= h; y += h / 10) {
			touch(area, MotionEvent.ACTION_MOVE, (y / (h / 10)) % 2 == 0 ? w : 0, y);
		}
		touch(area, MotionEvent.ACTION_UP, w, h);
		FoxTestSupport.idleUntil(() -> result.getText().toString().equals("恭喜中奖:" + prize));

		// saved once: the card is used, and using it again is refused
		FoxTestSupport.idleUntil(() -> cardUsed(uid, cardId));
		// A second save of the same card must report hasValue "false".
		assertEquals("false", FoxTestSupport.post("saveGuaGuaCardPrize", "uid", "" + uid, "lrid", cardId).getString("hasValue"));
		// Pausing and resuming makes the screen reload, after which the card row must read as used
		// with the prize in brackets.
		goodsC.pause().resume();
		FoxTestSupport.idleUntil(() -> rowTexts(virtual).contains("已使用\n幸运刮刮卡\n(" + prize + ")"));
		// the real goods page swipes in; the prize is listed on one of the pages, once
		goods.findViewById(R.id.button_real).performClick();
		ListView real = goods.findViewById(R.id.listView_mine_my_real_goods);
		FoxTestSupport.idleUntil(() -> real.getAdapter() != null);
		// Both lists are joined so the prize is counted across both pages, wherever it is filed.
		String all = rowTexts(virtual) + rowTexts(real);
		// Splitting with limit -1 keeps trailing empty parts, so length − 1 is the match count:
		// "a\nP\nb" split on "\nP\n" gives two parts, one match.
		assertEquals(all, 1, all.split("\n" + prize + "\n", -1).length - 1);
		assertTrue(FoxTestSupport.texts(goods.findViewById(R.id.textview_mine_my_goods_addr)).contains("领奖地址"));

		Activity explain = open(goods, R.id.button_goods_shuo_ming);
		// On the explanation screen the id listView_mine_my_task belongs to a TextView holding the
		// rules text.
		TextView text = explain.findViewById(R.id.listView_mine_my_task);
		FoxTestSupport.idleUntil(() -> text.getText().toString().contains("1. 完成任务可获得刮刮卡。\n2."));
	}

	@Test
	public void helpAboutAndSuggestionOpenFromSettings() throws Exception {
		newUser("13760000004", "帮助狐");
		MineSettingActivity settings = Robolectric.buildActivity(MineSettingActivity.class).setup().get();
		Activity help = open(settings, R.id.linearLayout_mine_setting_use_help);
		ListView list = help.findViewById(R.id.listview_mine_use_helper);
		// Three help entries are expected; performItemClick at position 1 opens the second, whose
		// detail title and body are checked.
		FoxTestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		list.performItemClick(null, 1, 1);
		Activity detail = FoxTestSupport.followStarted(help);
		assertEquals("如何发布点滴？", ((TextView) detail.findViewById(R.id.textview_mine_use_helper_detail_title)).getText().toString());
		assertTrue(FoxTestSupport.texts(detail.getWindow().getDecorView()).contains("在点滴页点右上角的发布按钮"));

		Activity about = open(settings, R.id.linearLayout_mine_setting_about_us);
		// The about text loads asynchronously; the version label must read v1.0.
		FoxTestSupport.idleUntil(() -> FoxTestSupport.texts(about.getWindow().getDecorView()).contains("富生活网络科技"));
		assertEquals("v1.0", ((TextView) about.findViewById(R.id.textview_mine_about_us_current_version)).getText().toString());

		assertTrue(open(settings, R.id.linearLayout_mine_setting_feedback) instanceof SuggestMainActivity);
	}

	@Test
	public void checkVersionFindsNewerAndDownloadsIt() throws Exception {
		newUser("13760000005", "版本狐");
		MineSettingActivity settings = Robolectric.buildActivity(MineSettingActivity.class).setup().get();
		Activity check = open(settings, R.id.linearLayout_mine_setting_check_version);
		View have = check.findViewById(R.id.linearLayout_mine_check_version_have_update);
		// The update panel turns visible only after the version check returns, and it must list
		// the new version's notes.
		FoxTestSupport.idleUntil(() -> have.getVisibility() == View.VISIBLE);
		assertTrue(FoxTestSupport.texts(have).contains("1. 新增模特大赛投票。\n2."));

		// Tapping download shows a confirm dialog; its positive button is pressed next, then the
		// install intent is awaited.
		check.findViewById(R.id.button_mine_check_version_download).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		FoxTestSupport.idleUntil(() -> shadowOf(check).peekNextStartedActivity() != null);
		Intent install = shadowOf(check).getNextStartedActivity();
		// The started intent must carry the APK MIME type and a file URI; that file, read as
		// UTF-8, must match the expected text exactly.
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("newfoxlife 1.1 package placeholder",
				new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()), "UTF-8"));
	}

	@Test
	public void checkVersionSaysSoWithoutNewerVersion() throws Exception {
		newUser("13760000006", "新版狐");
		PackageInfo installed = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
		// Sets the installed versionCode to 2 in Robolectric's package manager before the screen
		// is built, so the no-update panel must show and the update panel stay GONE.
		installed.versionCode = 2;
		MineCheckVersionActivity check = Robolectric.buildActivity(MineCheckVersionActivity.class).setup().get();
		View none = check.findViewById(R.id.linearLayout_mine_check_version_no_update);
		FoxTestSupport.idleUntil(() -> none.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, check.findViewById(R.id.linearLayout_mine_check_version_have_update).getVisibility());
		assertTrue(FoxTestSupport.texts(none).contains("当前已是最新版本"));
	}

	@Test
	public void notificationSwitchesKeepTheirState() throws Exception {
		newUser("13760000007", "设置狐");
		// All five switches of the notification screen, tapped in this order each round.
		int[] ids = { R.id.set_message_foxlife_message_slideswitch_button, R.id.set_message_chat_message_slideswitch_button,
				R.id.set_message_nodisturb_message_slideswitch_button, R.id.set_message_sound_message_slideswitch_button,
				R.id.set_message_vibrate_message_slideswitch_button };
		MineSettingActivity settings = Robolectric.buildActivity(MineSettingActivity.class).setup().get();
		// The screen is opened twice from the same settings screen; the second round starts from
		// what the first left.
		for (int round = 0; round < 2; round++) {
			Activity screen = open(settings, R.id.linearLayout_mine_setting_message_notification);
			for (int id : ids) {
				WiperButtonSwitch sw = screen.findViewById(id);
				// A down and up at the same point make one tap, which toggles the switch.
				touch(sw, MotionEvent.ACTION_DOWN, 1, 1);
				touch(sw, MotionEvent.ACTION_UP, 1, 1);
			}
			// each tap flips the state the screen opened with
			boolean flipped = round == 0;
			// The asserts imply four settings start on and no-disturb off, so round 0 expects
			// false, false, true, false, false and round 1 the reverse.
			assertEquals(!flipped, MineMySettingMessageNotification.isShowFoxLifeMsg(screen));
			assertEquals(!flipped, MineMySettingMessageNotification.isShowChartMsg(screen));
			assertEquals(flipped, MineMySettingMessageNotification.isOnDistroubleMsg(screen));
			assertEquals(!flipped, MineMySettingMessageNotification.isOnSoundeMsg(screen));
			assertEquals(!flipped, MineMySettingMessageNotification.isOnVibrateMsg(screen));
		}
	}

	@Test
	public void myDynamicListsMyDripsReleasesRepliesAndCollections() throws Exception {
		// The other user is only registered, not signed in, so the sign-in in newUser that follows
		// is the one the screens use.
		int other = FoxTestSupport.userId(FoxTestSupport.registerUser("13760000008", "pw", "别人"));
		int uid = newUser("13760000009", "动态狐");
		FoxTestSupport.post("publishDaily", "uid", "" + uid, "content", "动态狐的点滴", "lng", "0", "lat", "0", "imgNames", "");
		FoxTestSupport.post("publishTopic", "title", "动态狐发的话题", "content", "c", "uid", "" + uid, "gid", "1", "imgNames", "");
		// The replied and kept topics belong to the other user, so they can appear only through
		// the reply and the store call, not as own releases.
		int replied = FoxTestSupport.post("publishTopic", "title", "动态狐回复的话题", "content", "c", "uid", "" + other, "gid", "1",
				"imgNames", "").getJSONObject("data").getInt("id");
		int kept = FoxTestSupport.post("publishTopic", "title", "动态狐收藏的话题", "content", "c", "uid", "" + other, "gid", "2",
				"imgNames", "").getJSONObject("data").getInt("id");
		FoxTestSupport.post("submitTopicReply", "tid", "" + replied, "fromId", "" + uid, "content", "好", "imgName", "");
		FoxTestSupport.post("storeTopic", "uid", "" + uid, "tid", "" + kept);

		MineMyDynamicActivity dynamic = Robolectric.buildActivity(MineMyDynamicActivity.class).setup().get();
		// Each entry on the dynamic screen opens its own activity; the drips one must be
		// DribsMyActivity and list the published drip.
		Activity drips = open(dynamic, R.id.linearLayout_mine_my_dynamic_my_dribs);
		assertTrue(drips instanceof DribsMyActivity);
		FoxTestSupport.idleUntil(() -> FoxTestSupport.texts(drips.getWindow().getDecorView()).contains("动态狐的点滴"));

		Activity topics = open(dynamic, R.id.linearLayout_mine_my_dynamic_my_topic);
		ListView releases = topics.findViewById(R.id.myrelease_list);
		FoxTestSupport.idleUntil(() -> rowTexts(releases).contains("动态狐发的话题"));
		// Each tab's list must hold its own topic and not one of the other kinds.
		assertFalse(rowTexts(releases).contains("动态狐回复的话题"));
		topics.findViewById(R.id.mytopic_myreply).performClick();
		// The short idle after switching tabs lets that tab's list come up before it is looked up.
		FoxTestSupport.idleFor(50);
		ListView replies = topics.findViewById(R.id.myreply_list);
		FoxTestSupport.idleUntil(() -> rowTexts(replies).contains("动态狐回复的话题"));
		assertFalse(rowTexts(replies).contains("动态狐收藏的话题"));
		topics.findViewById(R.id.mytopic_mycollection).performClick();
		FoxTestSupport.idleFor(50);
		ListView kepts = topics.findViewById(R.id.mycollection_list);
		FoxTestSupport.idleUntil(() -> rowTexts(kepts).contains("动态狐收藏的话题"));
		assertFalse(rowTexts(kepts).contains("动态狐发的话题"));
	}

	@Test
	public void toolsOpenCalendarAndZoomableMap() throws Exception {
		newUser("13760000010", "工具狐");
		MineToolActivity tools = Robolectric.buildActivity(MineToolActivity.class).setup().get();
		assertTrue(open(tools, R.id.linearLayout_mine_tool_clander) instanceof CalendarActivity);
		Activity map = open(tools, R.id.linearLayout_mine_tool_ditu);
		ImageView photo = map.findViewById(R.id.iv_photo);
		assertNotNull(photo.getDrawable());
		// Idling first lets the photo view settle its matrix, so the copy taken next is its
		// resting state.
		FoxTestSupport.idleFor(50);
		Matrix before = new Matrix(photo.getImageMatrix());
		long t = SystemClock.uptimeMillis();
		// Two down/up pairs at one point, 60 ms apart, form a double tap; the 600 ms idle lets the
		// zoom run so the matrix differs from the copy.
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			MotionEvent e = MotionEvent.obtain(t, t + 60 * i, actions[i], 50, 50, 0);
			photo.dispatchTouchEvent(e);
		}
		FoxTestSupport.idleFor(600);
		assertFalse(before.equals(photo.getImageMatrix()));
	}

	@Test
	public void topicRankingListsItsRows() {
		// No user is signed in here, and the five rows are expected after a fixed 50 ms idle
		// rather than a poll.
		MineTopicRankingActivity ranking = Robolectric.buildActivity(MineTopicRankingActivity.class).setup().get();
		FoxTestSupport.idleFor(50);
		ListView list = ranking.findViewById(R.id.loadListView_mine_topic_ranking);
		assertEquals(5, list.getAdapter().getCount());
		assertTrue(rowTexts(list).contains("顺江小区吃鱼4"));
	}
}
