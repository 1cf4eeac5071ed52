/*
 * Drives the model-contest screens end to end under Robolectric against a backend replacement that
 * is started once for the class. Helpers create fixture models: each is registered, gets a model
 * profile posted straight to the backend, and has a life photo pushed through the app's own
 * multi-file uploader. Other helpers create signed-in viewers. Each test then opens activities,
 * fills forms, answers dialogs and relays activity results by hand. Because replies arrive
 * asynchronously, the tests poll with `idleUntil`, and the static `uploaded` map lets them wait
 * until photos reach the backend. `tearDown` signs out after every test so the next one starts
 * with no session.
 */
package com.valvatra.newfoxlife.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvatra.newfoxlife.FoxTestSupport;
import com.valvatra.newfoxlife.MainActivity;
import com.valvatra.newfoxlife.R;
import com.valvatra.newfoxlife.baseActivity.ContextUtil;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.FoxBackend;

/** The model contest: entry from the Life tab, signing up and editing, flowers and votes, the match screens. */
@RunWith(RobolectricTestRunner.class)
public class ModelContestTest {

	/** The files the backend replacement received. */
	private static java.util.Map<String, byte[]> uploaded;

	/**
	 * Runs once before any test, so every test shares one backend and its stored files.
	 */
	@BeforeClass
	public static void backend() throws Exception {
		FoxTestSupport.startBackend();
		// The test keeps the store's map itself rather than a snapshot, so uploads made later by
		// the app show up here. Its keys are the uploaded file names, which `model` and the
		// sign-up test wait on.
		uploaded = FoxBackend.startOnce().store.files;
	}

	@After
	public void tearDown() {
		FoxTestSupport.signOut();
	}

	/**
	 * Writes a real, decodable 40x60 JPEG at quality 90, so the app's uploader and image loading
	 * get an actual photo. Parent directories are created first because the cache subfolder may
	 * not exist yet.
	 */
	private static void photo(File file) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** Another user who became a model on their own phone: profile, and a life photo sent with the app's uploader. */
	private static JSONObject model(String phone, String name, boolean player) throws Exception {
		// The user id comes back from the registration reply and is used as a string in the
		// profile, the file name and the upload URL.
		String uid = String.valueOf(FoxTestSupport.userId(FoxTestSupport.registerUser(phone, "pw", name)));
		// The same name is listed in `imgNames` and used for the uploaded file, so the backend can
		// tie the photo to the profile. The wait below checks for exactly this key.
		String file = uid + "_life.jpg";
		// The `player` flag is sent as `isSignup`; the part id 1 in `imgNames` matches `pId=1` in
		// the upload URL.
		FoxTestSupport.post("model_RegisterModelUser", "BUA_Id", uid, "MU_Name", name, "MU_NickName", name, "MU_Sex", "false",
				"MU_BirthDay", "1998-5-6", "MU_Height", "170", "MU_Weight", "50", "MU_QQ", "", "MU_Tel", phone, "MU_Intro", name + "的简介",
				"isSignup", String.valueOf(player), "imgNames", file + "|1,");
		File f = new File(ContextUtil.getInstance().getCacheDir(), file);
		photo(f);
		NewFoxAppManager.getInstance().getMulFileUpload()
				.addTask(FoxTestSupport.API + "model_UploadPartImgs?uId=" + uid + "&pId=1&isPlayer=", "file", f.getPath());
		// Starts the app uploader's queued tasks; the argument 5 is passed through as the uploader
		// takes it.
		NewFoxAppManager.getInstance().getMulFileUpload().start(5);
		FoxTestSupport.idleUntil(() -> uploaded.containsKey(file));
		// Logs in again after the profile exists, so the returned reply reflects the model user;
		// the match-detail test signs in with it.
		return FoxTestSupport.post("login", "account", phone, "password", "pw");
	}

	/**
	 * Returns the registration reply, not the sign-in result, so callers can read the user id from
	 * it.
	 */
	private static JSONObject signedIn(String phone, String nick) throws Exception {
		JSONObject login = FoxTestSupport.registerUser(phone, "pw", nick);
		FoxTestSupport.signIn(login, phone, "pw");
		return login;
	}

	/**
	 * Passes both when no dialog has ever been shown and when the latest one has been closed.
	 * Callers use it to wait out a screen's loading dialog before touching its views.
	 */
	private static void waitForLoading() {
		FoxTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Assumes the latest dialog is an `AlertDialog`; any other dialog type would throw a
	 * `ClassCastException`. The sign-up test uses it to accept the birthday picker's default date.
	 */
	private static void positive() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static String texts(Activity a) {
		return FoxTestSupport.texts(a.getWindow().getDecorView());
	}

	/** A list screen's row for this model, found with the screen's own search box. */
	private static View row(Activity a, int keyId, int searchId, int listId, String name) {
		// Lets the screen's initial loading dialog close before typing into the search box and
		// searching.
		waitForLoading();
		((EditText) a.findViewById(keyId)).setText(name);
		a.findViewById(searchId).performClick();
		ListView list = a.findViewById(listId);
		FoxTestSupport.idleUntil(() -> list.getChildCount() > 0 && FoxTestSupport.texts(list.getChildAt(0)).contains(name));
		return list.getChildAt(0);
	}

	private static View rankRow(Activity a, String name) {
		// The ranking screen's search key, search button and list ids.
		return row(a, R.id.edt_model_match_searchkey, R.id.imgbtn_model_match_search, R.id.listView_modelFgmtUserList, name);
	}

	/** Picks a photo from the gallery for every part slot of the form, as the gallery app would hand it back. */
	private static void photoEachPart(Activity form, ViewGroup slots) throws Exception {
		for (int i = 0; i < slots.getChildCount(); i++) {
			slots.getChildAt(i).findViewWithTag("img").performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			Intent gallery = shadowOf(form).getNextStartedActivity();
			assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
			File picked = new File(form.getCacheDir(), "gallery" + i + ".jpg");
			photo(picked);
			shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		}
	}

	/**
	 * The Life list's items are maps, and the contest entry is the one carrying the key
	 * `isModelEnter`. The method returns -1 while the list has not loaded it yet, and the caller
	 * polls until the result is 0 or more.
	 */
	private static int entry(BaseAdapter rows) {
		for (int i = 0; i < rows.getCount(); i++) {
			if (((java.util.Map<?, ?>) rows.getItem(i)).containsKey("isModelEnter")) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void contestOpensFromLifeTabWithAdvertsAndRanking() throws Exception {
		// The fixture is not a player (`false`), yet the test still expects it in the ranking.
		model("13770001401", "排行模特1377", false);
		signedIn("13770001402", "看客");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// the Life tab lists the contest entry among the circles; the user scrolls to it and taps it
		ListView life = main.findViewById(R.id.listview_life_main_joincrowd);
		// A `ListView` with headers wraps its adapter, so positions are counted in the wrapped
		// adapter, which holds no header rows.
		BaseAdapter rows = (BaseAdapter) ((HeaderViewListAdapter) life.getAdapter()).getWrappedAdapter();
		FoxTestSupport.idleUntil(() -> entry(rows) >= 0);
		// The row view is built from the adapter and clicked directly, since the entry's tap
		// handler sits on the row view.
		rows.getView(entry(rows), null, life).performClick();
		ModelMainActivity contest = (ModelMainActivity) FoxTestSupport.followStarted(main);
		// the seed holds one advert: shown as a still image
		FoxTestSupport.idleUntil(() -> contest.findViewById(R.id.vp_model_fgmt_main_one).getVisibility() == View.VISIBLE);
		// With a single advert, the still-image view shows and the pager stays hidden.
		assertEquals(View.GONE, contest.findViewById(R.id.vp_model_fgmt_main).getVisibility());

		contest.findViewById(R.id.btn_model_navBar_userList).performClick();
		Activity rank = FoxTestSupport.followStarted(contest);
		assertTrue(rank instanceof ModelUserRankActivity);
		// `model` posted the intro as the name followed by "的简介", so the ranking row must show it.
		assertTrue(FoxTestSupport.texts(rankRow(rank, "排行模特1377")).contains("排行模特1377的简介"));
	}

	@Test
	public void signUpMakesAModelUserShownInRankingAndEditShows() throws Exception {
		// Every file the app uploads for this user starts with "<uid>_", which the upload count
		// further down relies on.
		String photoPrefix = FoxTestSupport.userId(signedIn("13770001501", "报名者")) + "_";
		// Precondition: a fresh account is not yet a model user, so the contest button opens the
		// sign-up form rather than the update form.
		assertFalse(NewFoxAppManager.getInstance().isModelUser());
		ModelMainActivity contest = Robolectric.buildActivity(ModelMainActivity.class).setup().get();
		contest.findViewById(R.id.imageButton_modelMain_complateInfo).performClick();
		ModelSignUpActivity form = (ModelSignUpActivity) FoxTestSupport.followStarted(contest);
		waitForLoading();
		((EditText) form.findViewById(R.id.editText_model_signUp_name)).setText("林小美");
		((EditText) form.findViewById(R.id.editText_model_signUp_nickname)).setText("小美1377");
		((EditText) form.findViewById(R.id.editText_model_signUp_height)).setText("168");
		((EditText) form.findViewById(R.id.editText_model_signUp_weight)).setText("48");
		((EditText) form.findViewById(R.id.editText_model_signUp_desc)).setText("喜欢拍照");
		// Tapping the birthday field opens a date dialog; `positive` accepts its preset date.
		form.findViewById(R.id.editText_model_signUp_birthday).performClick();
		positive();

		// proud parts: the pop window lists the parts after the life photo; the user picks 脸部
		form.findViewById(R.id.editText_model_signUp_proud).performClick();
		// The proud-part field starts the pop-window activity. The test builds that activity from
		// the same intent and later relays its result back to the form.
		Intent choose = shadowOf(form).getNextStartedActivity();
		ModelChoiceProudPartPopWindow pop = Robolectric.buildActivity(ModelChoiceProudPartPopWindow.class, choose).setup().get();
		ListView parts = pop.findViewById(R.id.listView_model_choice_proud_part);
		assertTrue(FoxTestSupport.texts(parts).contains("脸部"));
		// Row 0 is the face part, as the proud field's text "脸部," confirms after the result comes
		// back.
		parts.performItemClick(parts.getChildAt(0), 0, 0);
		// `idleFor(0)` runs the main looper tasks the click queued before submit is pressed.
		FoxTestSupport.idleFor(0);
		pop.findViewById(R.id.btn_model_choiceProudPart_submit).performClick();
		shadowOf(form).receiveResult(choose, shadowOf(pop).getResultCode(), shadowOf(pop).getResultIntent());
		ViewGroup slots = form.findViewById(R.id.linearLayout_model_signUp_replaceHolder);
		// There are two slots: the life photo plus one for the single chosen part.
		assertEquals(2, slots.getChildCount());
		assertEquals("脸部,", ((TextView) form.findViewById(R.id.editText_model_signUp_proud)).getText().toString());
		photoEachPart(form, slots);

		form.findViewById(R.id.btn_model_signUp_submit).performClick();
		// The form finishes itself only once the sign-up succeeds, so this waits for the backend
		// reply.
		FoxTestSupport.idleUntil(form::isFinishing);
		assertTrue(NewFoxAppManager.getInstance().isModelUser());
		// the cached login is replaced by the one the sign-up answered with
		SharedPreferences cache = ContextUtil.getInstance().getSharedPreferences("fsh_user_login_information", 0);
		JSONObject cached = new JSONObject(cache.getString("fsh_user_info", ""));
		assertEquals("true", cached.getJSONObject("data").getString("isModelUser"));
		assertEquals("小美1377", cached.getJSONObject("data").getJSONObject("modelUser").getString("MU_NickName"));
		// both photos reach the backend
		FoxTestSupport.idleUntil(() -> uploaded.keySet().stream()
				.filter(k -> k.startsWith(photoPrefix)).count() == 2);

		// A fresh ranking screen loads from the backend, so the row proves the new model is stored
		// there.
		ModelUserRankActivity rank = Robolectric.buildActivity(ModelUserRankActivity.class).setup().get();
		assertTrue(FoxTestSupport.texts(rankRow(rank, "小美1377")).contains("喜欢拍照"));

		// edit: the contest screen now opens the update form for a model user
		contest.findViewById(R.id.imageButton_modelMain_complateInfo).performClick();
		// The same button now leads to the update form, because `isModelUser` turned true at
		// sign-up.
		ModelSignUpUpdateActivity edit = (ModelSignUpUpdateActivity) FoxTestSupport.followStarted(contest);
		// The update form rebuilds both photo slots from the stored profile; waiting for them
		// means its data has loaded.
		FoxTestSupport.idleUntil(() -> ((ViewGroup) edit.findViewById(R.id.linearLayout_model_signUpdate_replaceHolder)).getChildCount() == 2);
		EditText intro = edit.findViewById(R.id.editText_model_signUpdate_desc);
		assertEquals("喜欢拍照", intro.getText().toString());
		intro.setText("喜欢拍照和旅行");
		edit.findViewById(R.id.btn_model_signUpdate_submit).performClick();
		FoxTestSupport.idleUntil(edit::isFinishing);
		// The app manager's in-memory model user carries the new intro after the update, not only
		// the backend.
		assertEquals("喜欢拍照和旅行", NewFoxAppManager.getInstance().getModelUser().get("MU_Intro"));
		rank = Robolectric.buildActivity(ModelUserRankActivity.class).setup().get();
		assertTrue(FoxTestSupport.texts(rankRow(rank, "小美1377")).contains("喜欢拍照和旅行"));
	}

	/** A photo window opened from a row's button, once its photos and counts have arrived. */
	private static PicViewPopWindow photos(View row, int buttonId) {
		row.findViewById(buttonId).performClick();
		Activity list = (Activity) row.getContext();
		// The intent is peeked before it is followed, so its `uid` extra can be compared with the
		// one the window received. The defaults 0 and -1 differ, so a missing extra fails the
		// check.
		Intent open = shadowOf(list).peekNextStartedActivity();
		PicViewPopWindow window = (PicViewPopWindow) FoxTestSupport.followStarted(list);
		assertEquals(open.getIntExtra("uid", 0), window.getIntent().getIntExtra("uid", -1));
		// The window's vote button is used as the signal that its photos and counts have arrived.
		FoxTestSupport.idleUntil(() -> window.findViewById(R.id.btn_modelPicViewer_Vote).isEnabled());
		return window;
	}

	/**
	 * The text carries its unit: "朵" for flowers and "票" for votes.
	 */
	private static String count(PicViewPopWindow window) {
		return ((TextView) window.findViewById(R.id.txt_model_pic_votenumber)).getText().toString();
	}

	@Test
	public void flowerAndVoteRaiseCountsAndSecondVoteIsRefused() throws Exception {
		// The model is created as a player so that it also appears in the match list.
		model("13770001601", "花语1377", true);
		signedIn("13770001602", "粉丝");

		// a flower from the ranking
		ModelUserRankActivity rank = Robolectric.buildActivity(ModelUserRankActivity.class).setup().get();
		View rankRow = rankRow(rank, "花语1377");
		PicViewPopWindow flowers = photos(rankRow, R.id.btn_model_fgmtUserList_item_sendFlower);
		// The first photo shown is the life photo that `model` uploaded.
		assertEquals("生活照", ((TextView) flowers.findViewById(R.id.picview_name)).getText().toString());
		assertEquals("0朵", count(flowers));
		flowers.findViewById(R.id.btn_modelPicViewer_Vote).performClick();
		FoxTestSupport.idleUntil(() -> "1朵".equals(count(flowers)));
		// The flower window was started for a result, so the test hands that result back to the
		// ranking screen; the row's flower count then reads 1.
		shadowOf(rank).receiveResult(shadowOf(rank).getNextStartedActivityForResult().intent, shadowOf(flowers).getResultCode(),
				shadowOf(flowers).getResultIntent());
		FoxTestSupport.idleFor(0);
		assertEquals("1", ((TextView) rankRow.findViewById(R.id.textView_model_fgmtUserList_item_flower)).getText().toString());

		// votes from the match list: two photo windows open on the same player, one vote each
		ModelMatchActivity match = Robolectric.buildActivity(ModelMatchActivity.class).setup().get();
		View matchRow = row(match, R.id.edit_model_match_search_key, R.id.btn_model_match_search, R.id.listView_model_match, "花语1377");
		// Both windows are opened on the same player before either of them votes.
		PicViewPopWindow first = photos(matchRow, R.id.tmp_model_match_btn_vote);
		PicViewPopWindow second = photos(matchRow, R.id.tmp_model_match_btn_vote);
		assertEquals("0票", count(first));
		first.findViewById(R.id.btn_modelPicViewer_Vote).performClick();
		FoxTestSupport.idleUntil(() -> "1票".equals(count(first)));
		// The second vote is refused by the backend with a toast, and that window's own count
		// stays at "0票".
		second.findViewById(R.id.btn_modelPicViewer_Vote).performClick();
		FoxTestSupport.idleUntil(() -> "您已经投过票了".equals(FoxTestSupport.lastToast()));
		assertEquals("0票", count(second));
		// A fresh match screen reads the stored count, which shows that only the first vote
		// counted.
		match = Robolectric.buildActivity(ModelMatchActivity.class).setup().get();
		matchRow = row(match, R.id.edit_model_match_search_key, R.id.btn_model_match_search, R.id.listView_model_match, "花语1377");
		assertTrue(FoxTestSupport.texts(matchRow).contains("当前投票数：1"));
	}

	@Test
	public void matchDetailPosterApplyResultsAndAbout() throws Exception {
		// A model user who is not yet a player, so the poster offers to apply directly.
		JSONObject login = model("13770001701", "参赛1377", false);
		FoxTestSupport.signIn(login, "13770001701", "pw");
		ModelActPosterActivity poster = Robolectric.buildActivity(ModelActPosterActivity.class).setup().get();
		TextView step = poster.findViewById(R.id.linearLayout_model_actPoster_stepWrap).findViewWithTag("step0");
		FoxTestSupport.idleUntil(() -> step.getText().length() > 0);
		// Step 0's text combines the step name with the dates shown on the poster.
		assertEquals("报名\n6.1-6.30", step.getText().toString());
		// the current step (1, sign-up) picks its image by name
		ImageView stepImage = poster.findViewById(R.id.imageView_model_actPosterStep);
		assertEquals(R.drawable.model_act_poster_steps1, shadowOf(stepImage.getDrawable()).getCreatedFromResId());

		// a model user not yet in the match applies directly
		TextView apply = poster.findViewById(R.id.btn_model_actInfo_gotoSignup);
		assertEquals("马上报名", apply.getText().toString());
		apply.performClick();
		// After applying, the button turns into the edit-profile action.
		FoxTestSupport.idleUntil(() -> "修改资料".equals(apply.getText().toString()));

		poster.findViewById(R.id.btn_model_actInfo_goToDetail).performClick();
		Activity detail = FoxTestSupport.followStarted(poster);
		FoxTestSupport.idleUntil(() -> texts(detail).contains("上传生活照和最满意的部位照片即可报名"));

		// the results rank the players, the new one among them
		ModelMatchResultActivity results = Robolectric.buildActivity(ModelMatchResultActivity.class).setup().get();
		// The new player appears in the results, and some row reads "第 1 名".
		FoxTestSupport.idleUntil(() -> texts(results).contains("参赛1377"));
		assertTrue(texts(results).contains("第 1 名"));
		// opened again, the saved results show at once, with no loading dialog, and stay after the same reply
		AlertDialog lastDialog = ShadowAlertDialog.getLatestAlertDialog();
		ModelMatchResultActivity again = Robolectric.buildActivity(ModelMatchResultActivity.class).setup().get();
		assertSame(lastDialog, ShadowAlertDialog.getLatestAlertDialog());
		// Half a second lets the repeated reply arrive; the saved results must still be shown
		// after it.
		FoxTestSupport.idleFor(500);
		assertTrue(texts(again).contains("参赛1377"));

		AboutModelActivity about = Robolectric.buildActivity(AboutModelActivity.class).setup().get();
		// The about screen shows its fixed description string from resources.
		assertTrue(texts(about).contains(about.getString(R.string.model_about_des)));
	}
}
