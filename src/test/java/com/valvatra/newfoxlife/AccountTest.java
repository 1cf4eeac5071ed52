/*
 * Drives the login, registration, forgotten-password and logout screens through Robolectric
 * against the test backend, following each started activity to the next screen. Verification codes
 * are not read from the app: the test reads them back from the SMS outbox file, the file the
 * backend is asked to write each message to. Results are checked on three sides: the screens, the
 * backend's store reached through FoxBackend.startOnce, and NewFoxAppManager's login state. Each
 * test signs out afterwards, and uses its own phone number because the outbox and the user store
 * persist between tests.
 */
package com.valvatra.newfoxlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;
import com.valvatra.newfoxlife.ui.mine.MineMainFragment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.FoxBackend;

/** The account: register, log in, browse as a guest, forgotten password, log out, QQ / Weibo. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * The backend is started once per class; each test still registers its own number because the
	 * store keeps users across tests.
	 */
	@BeforeClass
	public static void backend() {
		FoxTestSupport.startBackend();
	}

	/**
	 * Signing out after each test keeps a login from one test from leaking into the next through
	 * the shared manager.
	 */
	@After
	public void tearDown() {
		FoxTestSupport.signOut();
	}

	/**
	 * Reads the outbox from the directory named by the sms.outbox.dir property, or from the temp
	 * directory, and keeps only the lines addressed to this phone. The trailing space in the
	 * prefix keeps a number from matching a longer one that starts with it. A missing file yields
	 * an empty list.
	 */
	private static List<String> outbox(String phone) throws Exception {
		File f = new File(System.getProperty("sms.outbox.dir", System.getProperty("java.io.tmpdir")), "sms-outbox.txt");
		List<String> lines = new ArrayList<String>();
		if (f.exists()) {
			for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
				if (line.startsWith("to=" + phone + " ")) {
					lines.add(line);
				}
			}
		}
		return lines;
	}

	/** Taps 获取验证码 and returns the code the SMS gateway was asked to send. */
	private static String requestCode(Activity screen, int phoneId, int buttonId, String phone) throws Exception {
		// Earlier sends to the same number stay in the file, so the wait compares against this
		// count rather than against an empty outbox.
		int before = outbox(phone).size();
		((EditText) screen.findViewById(phoneId)).setText(phone);
		screen.findViewById(buttonId).performClick();
		// The tap sends the request off the main thread, so the test idles the looper until a new
		// line for the phone appears.
		FoxTestSupport.idleUntil(() -> {
			try {
				return outbox(phone).size() > before;
			} catch (Exception e) {
				// The lambda cannot throw the checked IOException, so it is rethrown as an
				// AssertionError to fail the test.
				throw new AssertionError(e);
			}
		});
		List<String> lines = outbox(phone);
		// Uses the newest line and keeps what follows " data="; the code is the part before the
		// first comma, so "... data=123456,..." gives 123456.
		String data = lines.get(lines.size() - 1).replaceAll(".* data=", "");
		return data.substring(0, data.indexOf(','));
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Logs in on LoginActivity; returns it once it has answered (started a screen or shown a toast). */
	private static LoginActivity login(String account, String password) {
		// Each call builds a fresh LoginActivity, so one test can log in more than once and check
		// each attempt apart.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.editText_login_userName, account);
		type(login, R.id.editText_login_password, password);
		// Toasts are counted before the tap, so a toast from an earlier step cannot end the wait.
		int toasts = ShadowToast.shownToastCount();
		login.findViewById(R.id.button_login_loading).performClick();
		// Either outcome ends the wait: a started screen means success, and a new toast covers
		// refusals.
		FoxTestSupport.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > toasts);
		return login;
	}

	private static void assertStarted(Activity from, Class<?> cls) {
		Intent next = shadowOf(from).peekNextStartedActivity();
		// Comparing class names, with null when nothing started, gives a readable failure instead
		// of a NullPointerException.
		assertEquals(cls.getName(), next == null ? null : next.getComponent().getClassName());
	}

	private static MineMainFragment openMine(MainActivity main) {
		main.findViewById(R.id.bottom_navigation_menu_my_layout).performClick();
		// The fragment swap after the tab tap is posted, so the looper is idled briefly before the
		// fragment is looked up in main_content.
		FoxTestSupport.idleFor(100);
		return (MineMainFragment) main.getFragmentManager().findFragmentById(R.id.main_content);
	}

	/**
	 * Walks the whole registration chain: phone verification, nickname and password, sex, interest
	 * tags, then profile. It then logs in both through the backend and through the screen the
	 * chain returns to.
	 */
	@Test
	public void registerWithNewPhoneThenLogIn() throws Exception {
		String phone = "13730000001";
		LoginActivity start = Robolectric.buildActivity(LoginActivity.class).setup().get();
		start.findViewById(R.id.button_login_register).performClick();
		Activity verify = FoxTestSupport.followStarted(start);
		String code = requestCode(verify, R.id.editText_fox_register_moble_verrification_phonenum,
				R.id.button_fox_register_moble_verrification_get_verticate_code, phone);
		// a wrong code keeps the screen
		type(verify, R.id.editText_fox_register_moble_verrification_verticate_code, "000000");
		verify.findViewById(R.id.button_fox_register_moble_verrification_next).performClick();
		// A wrong code is reported as an error on the code field itself, not as a toast.
		assertEquals("验证码输入错误", ((EditText) verify.findViewById(R.id.editText_fox_register_moble_verrification_verticate_code)).getError().toString());
		assertNull(shadowOf(verify).peekNextStartedActivity());
		type(verify, R.id.editText_fox_register_moble_verrification_verticate_code, code);
		verify.findViewById(R.id.button_fox_register_moble_verrification_next).performClick();

		Activity regist = FoxTestSupport.followStarted(verify);
		type(regist, R.id.editText_fox_register_phone_regist_first_nickname, "新狐");
		type(regist, R.id.editText_fox_register_phone_regist_first_password, "pw1");
		type(regist, R.id.editText_fox_register_phone_regist_confirm_password, "pw1");
		regist.findViewById(R.id.button_fox_register_phone_regist).performClick();
		FoxTestSupport.idleUntil(() -> shadowOf(regist).peekNextStartedActivity() != null);

		Activity sex = FoxTestSupport.followStarted(regist);
		RadioGroup group = (RadioGroup) sex.findViewById(R.id.radioGroup_register_set_member_info);
		((RadioButton) group.getChildAt(1)).setChecked(true);
		sex.findViewById(R.id.linearLayout_register_set_member_info_next).performClick();
		FoxTestSupport.idleUntil(() -> shadowOf(sex).peekNextStartedActivity() != null);

		Activity tags = FoxTestSupport.followStarted(sex);
		GridView grid = (GridView) tags.findViewById(R.id.gridView_registerChooseTag_tags);
		FoxTestSupport.idleUntil(() -> grid.getChildCount() >= 2);
		grid.getChildAt(0).findViewById(R.id.imageview_register_choose_tag).performClick();
		grid.getChildAt(2).findViewById(R.id.imageview_register_choose_tag).performClick();
		// The dialog showing before the submit is kept, so the wait below ends only once a
		// different dialog, the server's answer, appears.
		AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
		tags.findViewById(R.id.button_register_choose_tags_submit).performClick();
		FoxTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != loading);
		// The answer dialog has to be confirmed before the tag screen moves on.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		FoxTestSupport.idleUntil(() -> shadowOf(tags).peekNextStartedActivity() != null);

		Activity profile = FoxTestSupport.followStarted(tags);
		assertEquals("新狐", ((EditText) profile.findViewById(R.id.editText_register_perfect_information_nickName)).getText().toString());
		type(profile, R.id.editText_register_perfect_information_signature, "爱吃爱玩");
		// a head image from the album
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri picked = Uri.parse("content://media/external/images/media/1373");
		// The shadow resolver serves the PNG bytes for this URI, so the profile screen can read
		// the picked image as it would from the album.
		shadowOf(profile.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
		profile.findViewById(R.id.imageView_register_perfect_information_head).performClick();
		// Item 1 of the head-image dialog starts a pick for a result; the result is then fed
		// straight back with the registered URI.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
		profile.findViewById(R.id.button_register_perfect_information_confirm).performClick();
		FoxTestSupport.idleUntil(() -> shadowOf(profile).peekNextStartedActivity() != null);
		assertStarted(profile, LoginActivity.class);

		// Logging in through the backend directly checks the stored account without going through
		// the screens.
		JSONObject reply = FoxTestSupport.post("login", "account", phone, "password", "pw1");
		assertEquals("true", reply.getString("hasValue"));
		// Clicking grid items 0 and 2 stored tags 1 and 3 for the user.
		assertEquals(Arrays.asList(1, 3), FoxBackend.startOnce().store.users.get(FoxTestSupport.userId(reply)).tags);
		String logo = reply.getJSONObject("data").getJSONObject("foxUser").getString("FUA_Logo");
		// The logo URL must serve a non-empty body, which shows the uploaded head image was
		// stored.
		assertTrue(new URL(logo).openStream().readAllBytes().length > 0);

		// the login screen it comes back to holds the new account and logs it in
		LoginActivity again = (LoginActivity) FoxTestSupport.followStarted(profile);
		// The login screen is not filled in here; the account and password it holds come from the
		// registration chain.
		again.findViewById(R.id.button_login_loading).performClick();
		FoxTestSupport.idleUntil(() -> shadowOf(again).peekNextStartedActivity() != null);
		MainActivity main = (MainActivity) FoxTestSupport.followStarted(again);
		MineMainFragment mine = openMine(main);
		assertEquals("新狐", ((TextView) mine.getView().findViewById(R.id.textView_mine_main_name)).getText().toString());
		assertEquals(phone, ((TextView) mine.getView().findViewById(R.id.textView_mine_main_account)).getText().toString());
		// Tapping the head image opens the profile screen again, filled from the server, so the
		// signature and sex saved during registration can be checked.
		mine.getView().findViewById(R.id.imageButton_mine_main_headImg).performClick();
		Activity shown = FoxTestSupport.followStarted(main);
		assertEquals("爱吃爱玩", ((EditText) shown.findViewById(R.id.editText_register_perfect_information_signature)).getText().toString());
		RadioGroup shownSex = (RadioGroup) shown.findViewById(R.id.radioGroup_register_perfect_information);
		assertTrue(((RadioButton) shownSex.getChildAt(1)).isChecked());
	}

	@Test
	public void takenNumberIsRefused() throws Exception {
		String phone = "13730000002";
		// The number is registered directly through the backend first, so the screen meets an
		// account that already exists.
		FoxTestSupport.registerUser(phone, "pw", "占号");
		Activity verify = Robolectric.buildActivity(FoxRegisterPhoneVerificationActivity.class).setup().get();
		EditText phoneNum = (EditText) verify.findViewById(R.id.editText_fox_register_moble_verrification_phonenum);
		int before = outbox(phone).size();
		phoneNum.setText(phone);
		verify.findViewById(R.id.button_fox_register_moble_verrification_get_verticate_code).performClick();
		// The refusal arrives asynchronously as an error on the phone field.
		FoxTestSupport.idleUntil(() -> phoneNum.getError() != null);
		assertEquals("账号已被注册", phoneNum.getError().toString());
		// Idling a while before recounting gives a send that should not happen time to reach the
		// file.
		FoxTestSupport.idleFor(200);
		assertEquals(before, outbox(phone).size());

		// going on anyway, the server refuses the registration and the screen stays
		Intent intent = new Intent().putExtra("account", phone).putExtra("passID", "1");
		Activity regist = Robolectric.buildActivity(FoxRegisterPhoneRegistActivity.class, intent).setup().get();
		type(regist, R.id.editText_fox_register_phone_regist_first_nickname, "再来");
		type(regist, R.id.editText_fox_register_phone_regist_first_password, "pw2");
		type(regist, R.id.editText_fox_register_phone_regist_confirm_password, "pw2");
		regist.findViewById(R.id.button_fox_register_phone_regist).performClick();
		FoxTestSupport.idleUntil(() -> FoxTestSupport.lastToast() != null);
		assertEquals("该账号已被注册", FoxTestSupport.lastToast());
		assertNull(shadowOf(regist).peekNextStartedActivity());
	}

	@Test
	public void loginChecksFieldsThenPassword() throws Exception {
		String phone = "13730000003";
		FoxTestSupport.registerUser(phone, "right", "登录者");
		LoginActivity empty = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The empty-field checks answer at once, without a server call, so the toast is read
		// without idling.
		empty.findViewById(R.id.button_login_loading).performClick();
		assertEquals("用戶名不能为空", FoxTestSupport.lastToast());
		type(empty, R.id.editText_login_userName, phone);
		empty.findViewById(R.id.button_login_loading).performClick();
		assertEquals("用戶密码不能为空", FoxTestSupport.lastToast());

		LoginActivity wrong = login(phone, "wrong");
		assertEquals("用户名或密码错误", FoxTestSupport.lastToast());
		assertNull(shadowOf(wrong).peekNextStartedActivity());
		// After a refused login the screen neither starts anything nor finishes.
		assertFalse(wrong.isFinishing());
		assertFalse(NewFoxAppManager.getInstance().isLogin());

		LoginActivity right = login(phone, "right");
		assertStarted(right, MainActivity.class);
		assertTrue(right.isFinishing());
		assertEquals(phone, NewFoxAppManager.getInstance().getFoxUser().get("BUA_Account").toString());
		// A successful login also authenticates the XMPP connection held by the manager.
		assertTrue(NewFoxAppManager.getInstance().getXmppUtils().getConnection().isAuthenticated());
	}

	@Test
	public void browseWithoutLoggingIn() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.button_login_browsing).performClick();
		assertTrue(login.isFinishing());
		MainActivity main = (MainActivity) FoxTestSupport.followStarted(login);
		// the default circles, as a guest sees them
		String first = FoxBackend.startOnce().store.circles.get(1).name;
		FoxTestSupport.idleUntil(() -> FoxTestSupport.texts(main.getWindow().getDecorView()).contains(first));
		assertFalse(NewFoxAppManager.getInstance().isLogin());
	}

	@Test
	public void guestAskedToLogInLogsInTheSameWay() throws Exception {
		String phone = "13730000004";
		FoxTestSupport.registerUser(phone, "pw4", "访客");
		// MainActivity is opened with no login, so tapping the Mine tab sends the guest to the
		// login screen.
		MainActivity guest = Robolectric.buildActivity(MainActivity.class).setup().get();
		guest.findViewById(R.id.bottom_navigation_menu_my_layout).performClick();
		assertTrue(guest.isFinishing());
		LoginActivity login = (LoginActivity) FoxTestSupport.followStarted(guest);
		type(login, R.id.editText_login_userName, phone);
		type(login, R.id.editText_login_password, "pw4");
		login.findViewById(R.id.button_login_loading).performClick();
		FoxTestSupport.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		MainActivity main = (MainActivity) FoxTestSupport.followStarted(login);
		assertEquals("访客", ((TextView) openMine(main).getView().findViewById(R.id.textView_mine_main_name)).getText().toString());
	}

	@Test
	public void forgottenPasswordSetsANewOne() throws Exception {
		String phone = "13730000005";
		FoxTestSupport.registerUser(phone, "old5", "健忘");
		LoginActivity start = Robolectric.buildActivity(LoginActivity.class).setup().get();
		start.findViewById(R.id.button_login_forget_password).performClick();
		Activity verify = FoxTestSupport.followStarted(start);
		String code = requestCode(verify, R.id.editText_fox_forget_mpassword_mphone_verrification_phonenum,
				R.id.button_fox_forget_password_phone_verrification_get_verticate_code, phone);
		type(verify, R.id.editText_fox_forget_mpassword_mphone_verrification_verticate_code, code);
		verify.findViewById(R.id.button_fox_password_phone_verrification_next).performClick();

		Activity set = FoxTestSupport.followStarted(verify);
		type(set, R.id.editText_fox_forget_mpassword_set_new_mpassword_first, "new5");
		type(set, R.id.editText_fox_forget_mpassword_set_new_mpassword_confirm, "new5");
		set.findViewById(R.id.button_fox_forget_mpassword_set_new_mpassword_next).performClick();
		// The new-password screen finishes once the server has accepted the change.
		FoxTestSupport.idleUntil(set::isFinishing);
		assertEquals("修改密码成功", FoxTestSupport.lastToast());

		// The old password now starts nothing, while the new one reaches MainActivity.
		assertNull(shadowOf(login(phone, "old5")).peekNextStartedActivity());
		assertStarted(login(phone, "new5"), MainActivity.class);
	}

	@Test
	public void logOutBackToLoginAndStaysOut() throws Exception {
		String phone = "13730000006";
		FoxTestSupport.registerUser(phone, "pw6", "告辞");
		LoginActivity login = login(phone, "pw6");
		MainActivity main = (MainActivity) FoxTestSupport.followStarted(login);
		MineMainFragment mine = openMine(main);
		((Button) mine.getView().findViewById(R.id.mine_exit_curr_Account)).performClick();
		assertStarted(main, LoginActivity.class);
		assertTrue(main.isFinishing());
		assertFalse(NewFoxAppManager.getInstance().isLogin());

		// A launcher intent mimics a cold start, so StartUpActivity decides the first screen as it
		// would at startup; after logout it picks login.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.valvatra.newfoxlife", StartUpActivity.class.getName());
		StartUpActivity next = Robolectric.buildActivity(StartUpActivity.class, launcher).setup().get();
		assertStarted(next, LoginActivity.class);
	}

	@Test
	public void qqAndWeiboStayOnLoginScreen() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.button_login_qq_loading).performClick();
		login.findViewById(R.id.button_login_sina_loading).performClick();
		FoxTestSupport.idleFor(100);
		// Only the last toast is read; it is the about-us text, and no screen starts or closes.
		assertEquals(login.getString(R.string.action_aboutUs), FoxTestSupport.lastToast());
		assertNull(shadowOf(login).peekNextStartedActivity());
		assertFalse(login.isFinishing());
		assertFalse(NewFoxAppManager.getInstance().isLogin());
	}
}
