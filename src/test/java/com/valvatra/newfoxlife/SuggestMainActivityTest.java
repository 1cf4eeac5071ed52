/*
 * Tests the suggestion form. A signed-in user's filled-in suggestion is confirmed in a dialog, the
 * screen then closes with a success toast, and the test looks the entry up in the backend's
 * feedback store. An empty suggestion changes only the field's hint: no dialog is shown and the
 * screen does not close.
 */
package com.valvatra.newfoxlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.FoxBackend;

/** Sending a suggestion from settings: accepted and kept by the backend; an empty one refused. */
@RunWith(RobolectricTestRunner.class)
public class SuggestMainActivityTest {

	@BeforeClass
	public static void backend() {
		FoxTestSupport.startBackend();
	}

	@After
	public void tearDown() {
		FoxTestSupport.signOut();
	}

	@Test
	public void suggestionIsAcceptedAndScreenCloses() throws Exception {
		JSONObject login = FoxTestSupport.registerUser("13770001301", "pw", "建议者");
		FoxTestSupport.signIn(login, "13770001301", "pw");
		SuggestMainActivity a = Robolectric.buildActivity(SuggestMainActivity.class).setup().get();
		((EditText) a.findViewById(R.id.et_suggest_main_content)).setText("希望增加夜间模式1377");
		((EditText) a.findViewById(R.id.et_suggest_main_qq)).setText("12345");
		// Submitting opens a confirmation dialog, and only its positive button sends the
		// suggestion.
		a.findViewById(R.id.bt_suggest_main_true).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Sending is asynchronous, so the test waits until the screen is finishing before reading
		// the toast.
		FoxTestSupport.idleUntil(a::isFinishing);
		assertEquals("反馈信息提交成功", FoxTestSupport.lastToast());
		boolean kept = false;
		// Scans every stored feedback entry for one with this content whose id is the signed-in
		// user's id as a string.
		for (Map<String, Object> f : FoxBackend.startOnce().store.feedback) {
			// The result is OR'ed across all entries, so a single matching entry is enough.
			kept |= "希望增加夜间模式1377".equals(f.get("content")) && String.valueOf(FoxTestSupport.userId(login)).equals(f.get("id"));
		}
		assertTrue(kept);
	}

	@Test
	public void emptySuggestionIsRefused() {
		// No one is signed in, and the content field is left empty.
		SuggestMainActivity a = Robolectric.buildActivity(SuggestMainActivity.class).setup().get();
		EditText content = a.findViewById(R.id.et_suggest_main_content);
		a.findViewById(R.id.bt_suggest_main_true).performClick();
		assertEquals("* 请填写有效的反馈信息", content.getHint().toString());
		// no confirmation, nothing sent, the form stays
		assertNull(ShadowDialog.getLatestDialog());
		// Idling gives any queued work time to run, so a late close of the screen would be seen by
		// the check below.
		FoxTestSupport.idleFor(200);
		assertFalse(a.isFinishing());
	}
}
