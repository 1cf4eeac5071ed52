/*
 * Tests the local text cache used for server replies. The first test fetches the circle list and
 * then stops the shared backend. It checks that a new circle screen shows the same names before
 * any idling and still shows them after the network-failure toast. The backend is restarted in a
 * finally block because other test classes share it. The second test starts the app three times to
 * check that a saved cache entry is cleared on one start only and survives the start after it.
 */
package com.valvatra.newfoxlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.valvatra.newfoxlife.msgdb.FoxTextCacheHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.FoxBackend;

/** Server replies cached in the local FoxTextCache table: shown at once next time, cleared on first run. */
@RunWith(RobolectricTestRunner.class)
public class TextCacheJobsTest {

	@BeforeClass
	public static void backend() {
		FoxTestSupport.startBackend();
	}

	@After
	public void tearDown() {
		FoxTestSupport.signOut();
	}

	@SuppressWarnings("unchecked")
	private static List<String> circleNames(AllCircleActivity screen) {
		// Each adapter item is a map whose name entry is collected, in list order, so two lists
		// can be compared with equals.
		ListAdapter adapter = ((ListView) screen.findViewById(R.id.show_all_circle_listView)).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(((Map<String, Object>) adapter.getItem(i)).get("name").toString());
		}
		return names;
	}

	@Test
	public void circleListShowsCachedReplyAtOnceWhileBackendIsDown() throws Exception {
		JSONObject login = FoxTestSupport.registerUser("13700000001", "pw1", "缓存");
		FoxTestSupport.signIn(login, "13700000001", "pw1");
		AllCircleActivity first = Robolectric.buildActivity(AllCircleActivity.class).setup().get();
		// Waits for the first reply from the backend before taking the names as the reference
		// list.
		FoxTestSupport.idleUntil(() -> circleNames(first).size() > 0);
		List<String> fetched = circleNames(first);
		assertTrue(fetched.contains("摄影爱好者"));

		// Other test classes share the backend: it is started again below, whatever happens.
		FoxBackend backend = FoxBackend.startOnce();
		assertNotNull(backend);
		backend.stop();
		try {
			AllCircleActivity again = Robolectric.buildActivity(AllCircleActivity.class).setup().get();
			// Checked right after setup, before any idling, so the names must already be on screen
			// from the cache.
			assertEquals(fetched, circleNames(again));
			// Once the request has failed and its toast has appeared, the cached list must still
			// be unchanged.
			FoxTestSupport.idleUntil(() -> "网络连接失败！！".equals(FoxTestSupport.lastToast()));
			assertEquals(fetched, circleNames(again));
		} finally {
			// Restarts the backend even when a check above fails, so later test classes still find
			// it running.
			assertNotNull(FoxBackend.startOnce());
		}
	}

	private static Intent launcher() {
		// The same launcher intent as the start-screen tests: action MAIN, category LAUNCHER,
		// aimed at StartUpActivity.
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.valvatra.newfoxlife", StartUpActivity.class.getName());
	}

	@Test
	public void firstRunClearsTheCacheOnceTheDbsFolderExists() {
		Context app = RuntimeEnvironment.getApplication();
		File dbs = new File(Environment.getExternalStorageDirectory(), "nfsh-data/dbs");
		// First start with no dbs folder: the folder is still missing after setup and the isFirst
		// flag still reads true, either because it is unset or because it was left true.
		Robolectric.buildActivity(StartUpActivity.class, launcher()).setup();
		assertFalse(dbs.exists());
		assertTrue(app.getSharedPreferences("isClean", Context.MODE_PRIVATE).getBoolean("isFirst", true));

		// The cache helper is built for AllCircleActivity, and entries are stored and read by key.
		FoxTextCacheHelper cache = new FoxTextCacheHelper(app, AllCircleActivity.class);
		cache.saveCache("all circles", "{\"hasValue\":true}");
		// With an entry saved, the next start empties the cache and records isFirst as false.
		Robolectric.buildActivity(StartUpActivity.class, launcher()).setup();
		assertNull(cache.getCache("all circles"));
		assertFalse(app.getSharedPreferences("isClean", Context.MODE_PRIVATE).getBoolean("isFirst", true));

		cache.saveCache("all circles", "{\"hasValue\":true}");
		// A third start leaves a newly saved entry alone, because isFirst is now false.
		Robolectric.buildActivity(StartUpActivity.class, launcher()).setup();
		assertEquals("{\"hasValue\":true}", cache.getCache("all circles").getValue());
	}
}
