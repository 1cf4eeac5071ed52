/*
 * Runs end-to-end tests of drips on a backend started once for the class. Real activities are
 * driven under Robolectric, and results are checked both on screen and through server calls made
 * with FoxTestSupport.post. Helpers post drips directly, place the device through the shadow
 * LocationManager and a bound real LocationService, and lay lists out on a tall screen to read
 * their rows. They can also open a second chat session for an owner on the local XMPP server to
 * catch the notices and presence packets the app sends. tearDown disconnects those sessions,
 * clears the static BimpAlbum selection and signs out, so no test leaks state into the next.
 */
package com.valvatra.newfoxlife.ui.logRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.valvatra.newfoxlife.AddFriendActivity;
import com.valvatra.newfoxlife.FoxTestSupport;
import com.valvatra.newfoxlife.MainActivity;
import com.valvatra.newfoxlife.MainActivityTest;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.baseActivity.LocationService;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.photoalbum.BimpAlbum;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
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
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** Drips: publishing, the nearby tab, the detail (likes, comments, notices), photos, deleting, friends' drips, others' pages, search. */
@RunWith(RobolectricTestRunner.class)
public class DripsTest {

	/**
	 * Chat sessions opened by ownerDevice during one test, kept so tearDown can disconnect each.
	 */
	private final List<XMPPConnection> owners = new ArrayList<XMPPConnection>();

	@BeforeClass
	public static void backend() {
		FoxTestSupport.startBackend();
	}

	@After
	public void tearDown() {
		for (XMPPConnection c : owners) {
			c.disconnect();
		}
		// The photo selection is static and would otherwise carry into the next test.
		BimpAlbum.clearBimp();
		FoxTestSupport.signOut();
	}

	// ------------------------------------------------------------------ helpers

	private static JSONObject base(JSONObject login) throws Exception {
		// The account record inside a registration response, holding the chat account and password
		// used below.
		return login.getJSONObject("data").getJSONObject("baseUser");
	}

	/**
	 * Registers with password "pw" and signs in. Returns the registration response for later
	 * userId and base lookups.
	 */
	private static JSONObject signedIn(String phone, String nick) throws Exception {
		JSONObject login = FoxTestSupport.registerUser(phone, "pw", nick);
		FoxTestSupport.signIn(login, phone, "pw");
		return login;
	}

	/** A drip posted as another device would post it; returns its id. */
	private static String drip(JSONObject login, String content, double lng, double lat, String imgNames) throws Exception {
		// Publishes through the server API as the given user, so the drip exists without the app.
		// imgNames is empty or comma-separated names (the photo test passes a trailing comma). The
		// id is read from data.log.DRL_Id as a string.
		JSONObject r = FoxTestSupport.post("publishDaily", "uid", "" + FoxTestSupport.userId(login), "content", content,
				"lng", "" + lng, "lat", "" + lat, "imgNames", imgNames);
		return r.getJSONObject("data").getJSONObject("log").get("DRL_Id").toString();
	}

	/** The device's position: the location manager's test fix, served by the real LocationService that the app binds. */
	private static void placeAt(double lng, double lat) {
		Application app = RuntimeEnvironment.getApplication();
		// Grants both location permissions and enables GPS, with a last-known location at the
		// given point stamped now. When the app binds the LocationService, it receives this
		// instance's binder.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(lng);
		fix.setLatitude(lat);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		LocationService service = Robolectric.buildService(LocationService.class).create().get();
		// (the intent-keyed variant does not match the app's implicit intent here)
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class),
				service.onBind(new Intent()));
	}

	/** The list laid out on a tall screen: its attached rows (header and footer included). */
	private static List<View> rows(ListView lv) {
		// Runs pending main-looper work first, so the adapter's latest data is laid out. Measuring
		// at 720x6000 attaches every row as a child; getChildAt only sees attached rows, so a
		// short height would hide later drips.
		FoxTestSupport.idleFor(0);
		lv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 720, 6000);
		List<View> out = new ArrayList<View>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			out.add(lv.getChildAt(i));
		}
		return out;
	}

	private static String listText(ListView lv) {
		// Ends each row's texts with '|', so whole-list contains checks work and indexOf can
		// compare row order.
		StringBuilder sb = new StringBuilder();
		for (View v : rows(lv)) {
			sb.append(FoxTestSupport.texts(v)).append('|');
		}
		return sb.toString();
	}

	private static View row(ListView lv, String text) {
		// First row whose texts contain the given text. On failure the error lists every row to
		// show what was there.
		for (View v : rows(lv)) {
			if (FoxTestSupport.texts(v).contains(text)) {
				return v;
			}
		}
		throw new AssertionError("no row with " + text + " in " + listText(lv));
	}

	private static ListView list(Activity a, int id) {
		return (ListView) a.findViewById(id);
	}

	/** The drips tab of the main screen. */
	private static ListView dripsTab(MainActivity main) {
		// Switches the main screen's bottom bar to drips before returning that tab's nearby list.
		main.findViewById(R.id.bottom_navigation_menu_dribs_and_drabs_layout).performClick();
		return list(main, R.id.dribs_main_show_nearby_people_listView);
	}

	/** The owner's second device on the chat server, collecting what reaches it. */
	private PacketCollector ownerDevice(JSONObject login, Class<?> packetType) throws Exception {
		// Connects to localhost 5222 with security disabled, using the owner's chat account and
		// password from the login response. Creating the account fails harmlessly if it already
		// exists, hence the empty catch. The collector is created before login so nothing that
		// arrives during login is lost. Resource "second" keeps this session apart from any other
		// session of the account.
		ConnectionConfiguration cfg = new ConnectionConfiguration("127.0.0.1", 5222, "localhost");
		cfg.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection c = new XMPPConnection(cfg);
		c.connect();
		owners.add(c);
		String account = base(login).getString("BUA_OpenAccount");
		String password = base(login).getString("BUA_OpenPassword");
		try {
			c.getAccountManager().createAccount(account, password);
		} catch (Exception exists) {
		}
		PacketCollector collector = c.createPacketCollector(new PacketTypeFilter(packetType));
		c.login(account, password, "second");
		return collector;
	}

	/** The app's own chat login, as LoginActivity does it. */
	private static void appChatLogin(JSONObject login) throws Exception {
		// Registers the chat account through the app's XMPP utility, then requires OpenFireLogin
		// to succeed. The app needs this session to send notices and friend requests.
		String account = base(login).getString("BUA_OpenAccount");
		String password = base(login).getString("BUA_OpenPassword");
		NewFoxAppManager.getInstance().getXmppUtils().registerUser(account, password);
		assertTrue(NewFoxAppManager.getInstance().OpenFireLogin());
	}

	private static Message nextMessage(PacketCollector c, String bodyPart) {
		// Polls in 500 ms steps for up to 10 s, skipping bodiless messages and those without the
		// text, and fails if none match.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			Message m = (Message) c.nextResult(500);
			if (m != null && m.getBody() != null && m.getBody().contains(bodyPart)) {
				return m;
			}
		}
		throw new AssertionError("no message with " + bodyPart);
	}

	/**
	 * Only the status code is read, enough to tell an uploaded image is served.
	 */
	private static int status(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		return c.getResponseCode();
	}

	/**
	 * A 40x30 JPEG of one colour in the app's cache directory, standing in for a photo picked from
	 * the album.
	 */
	private static File albumPicture(String name) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bm.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(f)) {
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void publishWithTwoPhotosShowsInMyDripsAndToSomeoneNearby() throws Exception {
		JSONObject a = signedIn("13750001", "滴主drips发");
		placeAt(104.0651, 30.6590);
		NewFoxAppManager.getInstance().setLocationListener(RuntimeEnvironment.getApplication());
		// The exact longitude shows the app has read the placed position.
		FoxTestSupport.idleUntil(() -> NewFoxAppManager.getInstance().getLng() == 104.0651);

		DribsMyActivity my = Robolectric.buildActivity(DribsMyActivity.class).setup().get();
		ListView myList = list(my, R.id.dribs_other_show_all_listView);
		// Row 0 of the personal list is its header, which holds the compose button; compose is
		// started for a result.
		rows(myList).get(0).findViewById(R.id.drib_my_list_send_drib_imageButton).performClick();
		IntentForResult toSend = shadowOf(my).getNextStartedActivityForResult();
		ActivityController<DribsSendDribActivity> sendC = Robolectric.buildActivity(DribsSendDribActivity.class, toSend.intent).setup();
		DribsSendDribActivity send = sendC.get();

		// no text: refused, nothing sent
		send.findViewById(R.id.imageButton_dribs_send_drib_confirm).performClick();
		assertEquals("请输入内容", FoxTestSupport.lastToast());
		FoxTestSupport.idleFor(300);
		// The server still holds no drip for this user.
		assertEquals(0, FoxTestSupport.post("getPersonalDailyLog", "id", "" + FoxTestSupport.userId(a), "pageIndex", "1",
				"pageSize", "20").getInt("recordCount"));

		// two pictures chosen in the album, back to the screen
		BimpAlbum.drr.add(albumPicture("dripsa.jpg").getPath());
		BimpAlbum.drr.add(albumPicture("dripsb.jpg").getPath());
		// Cycling the screen through stop and resume makes it load the two selected paths into
		// bitmaps, waited for through bmp.
		sendC.pause().stop().restart().resume();
		FoxTestSupport.idleUntil(() -> BimpAlbum.bmp.size() == 2);

		((EditText) send.findViewById(R.id.editText_dribs_send_drib_content)).setText("drips 两张照片的点滴");
		send.findViewById(R.id.imageButton_dribs_send_drib_confirm).performClick();
		FoxTestSupport.idleUntil(send::isFinishing);
		// Result 31 reports a published drip. Handing it to the personal list makes the new drip
		// appear there.
		assertEquals(31, shadowOf(send).getResultCode());
		shadowOf(my).receiveResult(toSend.intent, 31, shadowOf(send).getResultIntent());
		assertTrue(listText(myList).contains("drips 两张照片的点滴"));

		String id = shadowOf(send).getResultIntent().getStringExtra("drib_id");
		JSONArray imgs = FoxTestSupport.post("getDaily", "id", id).getJSONObject("data").getJSONObject("imgs").getJSONArray("imgs");
		assertEquals(2, imgs.length());
		// Each image URL is polled until it returns 200, since the upload may finish after the
		// post.
		for (int i = 0; i < 2; i++) {
			String url = imgs.getJSONObject(i).getString("path");
			FoxTestSupport.idleUntil(() -> {
				try {
					return status(url) == 200;
				} catch (Exception e) {
					return false;
				}
			});
		}

		// someone a few metres away sees it in the drips tab
		FoxTestSupport.signOut();
		signedIn("13750002", "邻居drips");
		// The neighbour stands 0.0001 degrees off in both axes.
		placeAt(104.0652, 30.6591);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView nearby = dripsTab(main);
		FoxTestSupport.idleUntil(() -> listText(nearby).contains("drips 两张照片的点滴"));
		// The row shows the author's nickname as well as the text.
		assertTrue(FoxTestSupport.texts(row(nearby, "drips 两张照片的点滴")).contains("滴主drips发"));
	}

	@Test
	public void nearbyListsEveryonesDripsNearestFirst() throws Exception {
		JSONObject far = FoxTestSupport.registerUser("13750011", "pw", "远drips");
		JSONObject near = FoxTestSupport.registerUser("13750012", "pw", "近drips");
		JSONObject mid = FoxTestSupport.registerUser("13750013", "pw", "中drips");
		// All sit at latitude 31.23 and the viewer is at 121.47. The longitude gaps are 0.05,
		// 0.001 and 0.01 degrees; at about 95 km per degree there, that is roughly 4.8 km, 95 m
		// and 950 m, so the expected order is near, mid, far.
		drip(far, "drips 五公里外", 121.5200, 31.2300, "");
		drip(near, "drips 一百米", 121.4710, 31.2300, "");
		drip(mid, "drips 一公里", 121.4600, 31.2300, "");
		signedIn("13750014", "看drips");
		placeAt(121.4700, 31.2300);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView nearby = dripsTab(main);
		// Waiting for the farthest drip means all three have loaded.
		FoxTestSupport.idleUntil(() -> listText(nearby).contains("drips 五公里外"));
		String text = listText(nearby);
		assertTrue(text.indexOf("drips 一百米") < text.indexOf("drips 一公里"));
		assertTrue(text.indexOf("drips 一公里") < text.indexOf("drips 五公里外"));
	}

	@Test
	public void openDripLikeCommentReplyAndTheOwnerIsNotified() throws Exception {
		JSONObject owner = FoxTestSupport.registerUser("13750021", "pw", "楼主drips");
		String lid = drip(owner, "drips 请评论", 104.0, 30.6, "");
		// The owner's own comment, posted directly, gives the reader a comment to reply to.
		FoxTestSupport.post("replyDaily", "lid", lid, "from", "" + FoxTestSupport.userId(owner), "content", "drips 楼主先说");
		// The collector must exist before the reader comments, or the notice could be missed.
		PacketCollector ownerInbox = ownerDevice(owner, Message.class);
		JSONObject me = signedIn("13750022", "读者drips");
		// Without the reader's chat session the app could not send the owner a notice.
		appChatLogin(me);

		DripDetailActivity detail = Robolectric.buildActivity(DripDetailActivity.class,
				new Intent().putExtra("drib_id", lid)).setup().get();
		ListView lv = list(detail, R.id.dripdetail_comment_listview);
		FoxTestSupport.idleUntil(() -> listText(lv).contains("drips 楼主先说"));
		// Row 0 is the drip header; its like row's first child holds the like button.
		ViewGroup likes = (ViewGroup) rows(lv).get(0).findViewById(R.id.dripdetail_Like_Button);

		// like: my head joins the like row; a second like is refused
		likes.getChildAt(0).findViewById(R.id.dribdetail_likeButton_button).performClick();
		// Two children after liking: the button and the reader's head.
		FoxTestSupport.idleUntil(() -> likes.getChildCount() == 2);
		likes.getChildAt(0).findViewById(R.id.dribdetail_likeButton_button).performClick();
		assertEquals("亲，不能重复赞哦", FoxTestSupport.lastToast());

		// comment on the drip: shown, and the owner gets the notice
		EditText input = (EditText) detail.findViewById(R.id.dripdetail_input_edittext);
		input.setText("drips 沙发");
		detail.findViewById(R.id.dripdetail_comment_send_img).performClick();
		FoxTestSupport.idleUntil(() -> listText(lv).contains("drips 沙发"));
		Message notice = nextMessage(ownerInbox, "drips 沙发");
		// The body joins the drip id, a marker, the drip text and the comment with "___", and
		// carries msgType 4. For the reply below, the marker is "非楼主" instead of "楼主".
		assertEquals(lid + "___楼主___drips 请评论___drips 沙发", notice.getBody());
		assertEquals(4, notice.getProperty("msgType"));

		// reply to the owner's comment: shown under it, and the owner gets that notice too
		row(lv, "drips 楼主先说").findViewById(R.id.dripdetail_relative_item).performClick();
		FoxTestSupport.idleFor(0);
		input.setText("drips 回楼主");
		detail.findViewById(R.id.dripdetail_comment_send_img).performClick();
		FoxTestSupport.idleUntil(() -> FoxTestSupport.texts(row(lv, "drips 楼主先说")).contains("drips 回楼主"));
		assertEquals(lid + "___非楼主___drips 请评论___drips 回楼主", nextMessage(ownerInbox, "drips 回楼主").getBody());
	}

	@Test
	public void photosOpenLargeSwipeAndOneLikePerUser() throws Exception {
		JSONObject owner = FoxTestSupport.registerUser("13750031", "pw", "摄影drips");
		// Two image names, with the trailing comma the upload format uses.
		String lid = drip(owner, "drips 两张大图", 104.0, 30.6, "dripsx.jpg,dripsy.jpg,");
		JSONObject me = signedIn("13750032", "看图drips");
		ActivityController<DripDetailMaxPhotoActivity> c = Robolectric.buildActivity(DripDetailMaxPhotoActivity.class,
				new Intent().putExtra("lid", lid)).setup();
		Gallery gallery = (Gallery) c.get().findViewById(R.id.dripdetail_maxphoto_gallery);
		// Two gallery items once the drip has loaded, and its text appears on the screen.
		FoxTestSupport.idleUntil(() -> gallery.getAdapter().getCount() == 2);
		assertTrue(FoxTestSupport.texts(c.get().getWindow().getDecorView()).contains("drips 两张大图"));

		// Without a measured size the gallery has no width to fling across.
		gallery.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
		gallery.layout(0, 0, 720, 900);
		// the fling animates on the main looper: step its clock frame by frame until it settles
		gallery.onFling(null, null, -4000, 0);
		// At most 300 frames of 16 ms (4.8 s), stopping as soon as item 1 is selected.
		for (int i = 0; i < 300 && gallery.getSelectedItemPosition() != 1; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertEquals(1, gallery.getSelectedItemPosition());

		// praise once, then again: the second is refused by the server, so no praise shows
		c.get().findViewById(R.id.dripdetail_maxphoto_good).performClick();
		FoxTestSupport.idleUntil(() -> "给你32个赞...".equals(FoxTestSupport.lastToast()));
		// Clearing toasts makes a null lastToast prove the second click showed none.
		org.robolectric.shadows.ShadowToast.reset();
		c.get().findViewById(R.id.dripdetail_maxphoto_good).performClick();
		FoxTestSupport.idleFor(500);
		assertEquals(null, FoxTestSupport.lastToast());
		// The server holds exactly one fav, and its id is the viewer's user id.
		assertEquals(1, FoxTestSupport.post("getDaily", "id", lid).getJSONObject("data").getJSONObject("favs")
				.getJSONArray("favs").length());
		assertEquals(FoxTestSupport.userId(me), FoxTestSupport.post("getDaily", "id", lid).getJSONObject("data")
				.getJSONObject("favs").getJSONArray("favs").getJSONObject(0).getInt("id"));
	}

	@Test
	public void deleteMyDripFromTheDripsTab() throws Exception {
		JSONObject me = signedIn("13750041", "删除drips");
		// Posted 0.0001 degrees from where the device is placed, so it appears in the nearby tab.
		String lid = drip(me, "drips 要删的", 113.2601, 23.1301, "");
		placeAt(113.2600, 23.1300);
		ActivityController<MainActivity> mainC = Robolectric.buildActivity(MainActivity.class).setup();
		ListView nearby = dripsTab(mainC.get());
		FoxTestSupport.idleUntil(() -> listText(nearby).contains("drips 要删的"));

		row(nearby, "drips 要删的").performClick();
		// The row opens the detail screen for a result, which is replayed into main below.
		IntentForResult toDetail = shadowOf(mainC.get()).getNextStartedActivityForResult();
		DripDetailActivity detail = Robolectric.buildActivity(DripDetailActivity.class, toDetail.intent).setup().get();
		ListView lv = list(detail, R.id.dripdetail_comment_listview);
		// The delete button only becomes visible after the detail has loaded.
		FoxTestSupport.idleUntil(() -> rows(lv).get(0).findViewById(R.id.dripdetail_delete).getVisibility() == View.VISIBLE);
		rows(lv).get(0).findViewById(R.id.dripdetail_delete).performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		FoxTestSupport.idleUntil(detail::isFinishing);
		// Result 32 reports the deletion. Main gets the result and then a pause and resume, after
		// which its nearby list must drop the drip.
		assertEquals(32, shadowOf(detail).getResultCode());

		shadowOf(mainC.get()).receiveResult(toDetail.intent, 32, shadowOf(detail).getResultIntent());
		mainC.pause().resume();
		FoxTestSupport.idleUntil(() -> !listText(nearby).contains("drips 要删的"));

		DribsMyActivity my = Robolectric.buildActivity(DribsMyActivity.class).setup().get();
		FoxTestSupport.idleFor(500);
		assertFalse(listText(list(my, R.id.dribs_other_show_all_listView)).contains("drips 要删的"));
		// getDaily reports hasValue "false" for the deleted drip.
		assertEquals("false", FoxTestSupport.post("getDaily", "id", lid).getString("hasValue"));
	}

	@Test
	public void friendsSeeEachOthersDripsAndCommentThere() throws Exception {
		JSONObject a = FoxTestSupport.registerUser("13750051", "pw", "友甲drips");
		JSONObject b = FoxTestSupport.registerUser("13750052", "pw", "友乙drips");
		JSONObject stranger = FoxTestSupport.registerUser("13750053", "pw", "路人drips");
		// Makes a and b friends on the server; the stranger stays unrelated.
		FoxTestSupport.post("add_friend", "id", "" + FoxTestSupport.userId(b), "fopenAccount", base(a).getString("BUA_OpenAccount"));
		drip(a, "drips 甲的点滴", 104.0, 30.6, "");
		drip(b, "drips 乙的点滴", 104.0, 30.6, "");
		drip(stranger, "drips 路人的点滴", 104.0, 30.6, "");

		FoxTestSupport.signIn(b, "13750052", "pw");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Opens the friends' drips screen from the main menu.
		Activity friends = MainActivityTest.fromMenu(main, R.id.linearLayout_life_main_menu_friend_drip);
		ListView lv = list(friends, R.id.lv_friend_drip_new_msg);
		FoxTestSupport.idleUntil(() -> listText(lv).contains("drips 甲的点滴"));
		assertTrue(listText(lv).contains("drips 乙的点滴"));
		// Friends' and own drips show; the stranger's must not.
		assertFalse(listText(lv).contains("drips 路人的点滴"));
		// the list's head opens the comments screen
		rows(lv).get(0).findViewById(R.id.ll_friend_drip_new_msg).performClick();
		assertTrue(FoxTestSupport.followStarted(friends) instanceof DribCommentActivity);

		// The comment button on a's drip opens a popup window for the text.
		row(lv, "drips 甲的点滴").findViewById(R.id.imgbt_friend_drip_pl).performClick();
		FoxTestSupport.idleFor(0);
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((EditText) pop.getContentView().findViewById(R.id.et_dribs_other_pop_input)).setText("drips 乙评甲");
		pop.getContentView().findViewById(R.id.bt_dribs_other_pop_send).performClick();
		FoxTestSupport.idleUntil(() -> FoxTestSupport.texts(row(lv, "drips 甲的点滴")).contains("drips 乙评甲"));

		FoxTestSupport.signOut();
		FoxTestSupport.signIn(a, "13750051", "pw");
		DripFriendListActivity aFriends = Robolectric.buildActivity(DripFriendListActivity.class).setup().get();
		ListView alv = list(aFriends, R.id.lv_friend_drip_new_msg);
		FoxTestSupport.idleUntil(() -> listText(alv).contains("drips 乙的点滴"));
		// Seen by a, the comment shows as b's nickname, ": ", then the text.
		assertTrue(FoxTestSupport.texts(row(alv, "drips 甲的点滴")).contains("友乙drips: drips 乙评甲"));
	}

	@Test
	public void fromADripsAuthorOpenTheirDataAndDripsAndAskToBeFriends() throws Exception {
		JSONObject author = FoxTestSupport.registerUser("13750061", "pw", "作者drips");
		String lid = drip(author, "drips 作者的点滴", 104.0, 30.6, "");
		// The author's second session collects presence packets, where a friend request arrives as
		// subscribe.
		PacketCollector authorPresence = ownerDevice(author, Presence.class);
		JSONObject me = signedIn("13750062", "访客drips");
		appChatLogin(me);

		DripDetailActivity detail = Robolectric.buildActivity(DripDetailActivity.class,
				new Intent().putExtra("drib_id", lid)).setup().get();
		ListView lv = list(detail, R.id.dripdetail_comment_listview);
		FoxTestSupport.idleUntil(() -> listText(lv).contains("作者drips"));
		// The header's head image opens the author's data page, which must offer "加好友".
		rows(lv).get(0).findViewById(R.id.dripdetail_headview).performClick();
		Activity data = FoxTestSupport.followStarted(detail);
		FoxTestSupport.idleUntil(() -> FoxTestSupport.texts(data.getWindow().getDecorView()).contains("作者drips"));
		assertTrue(FoxTestSupport.texts(data.getWindow().getDecorView()).contains("加好友"));

		data.findViewById(R.id.other_data_activity_drip_imagebutton).performClick();
		Activity drips = FoxTestSupport.followStarted(data);
		ListView dlv = list(drips, R.id.dribs_other_show_all_listView);
		// Also waits for the add-friend strip in row 0 to become visible.
		FoxTestSupport.idleUntil(() -> listText(dlv).contains("drips 作者的点滴")
				&& rows(dlv).get(0).findViewById(R.id.drib_other_add_friend_linearlayout).getVisibility() == View.VISIBLE);

		rows(dlv).get(0).findViewById(R.id.drib_other_add_friend_linearlayout).performClick();
		Activity add = FoxTestSupport.followStarted(drips);
		assertTrue(add instanceof AddFriendActivity);
		add.findViewById(R.id.imagebutton_add_friend_main_true).performClick();
		FoxTestSupport.idleUntil(add::isFinishing);
		assertEquals("请求已经发送，请等待", FoxTestSupport.lastToast());
		// Polls in 500 ms steps for up to 10 s, until a subscribe presence arrives.
		long end = System.currentTimeMillis() + 10000;
		Presence p = null;
		while (System.currentTimeMillis() < end && (p == null || p.getType() != Presence.Type.subscribe)) {
			p = (Presence) authorPresence.nextResult(500);
		}
		assertNotNull(p);
		assertEquals(Presence.Type.subscribe, p.getType());
		// The sender is the visitor's chat account, followed by "@" and the server part.
		assertTrue(p.getFrom().startsWith(base(me).getString("BUA_OpenAccount") + "@"));
	}

	@Test
	public void searchFriendsByNickname() throws Exception {
		JSONObject found = FoxTestSupport.registerUser("13750071", "pw", "寻人drips小明");
		FoxTestSupport.registerUser("13750073", "pw", "寻人drips小红");
		// The searcher's nickname does not contain the query, so it must not be listed.
		signedIn("13750072", "找人drips");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.bottom_navigation_menu_dribs_and_drabs_layout).performClick();
		Activity search = MainActivityTest.fromMenu(main, R.id.linearLayout_drib_main_menu_add_friend);
		((EditText) search.findViewById(R.id.btn_dribs_search_friends_input)).setText("寻人drips");
		search.findViewById(R.id.btn_dribs_search_friends_search).performClick();
		ListView lv = list(search, R.id.listView_dribs_search_friends);
		// Waits for the adapter and for both matching nicknames.
		FoxTestSupport.idleUntil(() -> lv.getAdapter() != null && listText(lv).contains("寻人drips小明") && listText(lv).contains("寻人drips小红"));
		assertFalse(listText(lv).contains("找人drips"));
		row(lv, "寻人drips小明").performClick();
		Intent next = shadowOf(search).getNextStartedActivity();
		// Tapping a result opens OthersDataActivity with that user's id as the string extra "id".
		assertEquals(OthersDataActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("" + FoxTestSupport.userId(found), next.getStringExtra("id"));
	}
}
