package com.valvatra.newfoxlife;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvatra.newfoxlife.baseActivity.ContextUtil;
import com.valvatra.newfoxlife.baseActivity.NewFoxAppManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import backend.FoxBackend;

/** What the tests share: the backend replacement, waiting for the app's threads, a signed-in user. */
public final class FoxTestSupport {

	public static final String API = "http://localhost:8765/api/";

	private FoxTestSupport() {
	}

	public static void startBackend() {
		try {
			FoxBackend.startOnce();
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until the condition holds, for at most 15 s (HttpUtils and XMPP work on their own threads). */
	public static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in time");
			}
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static void idleFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Posts a form to the backend replacement, as a second device would, and returns the reply. */
	public static JSONObject post(String action, String... keyValues) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < keyValues.length; i += 2) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(API + action).openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			in.transferTo(buf);
			return new JSONObject(buf.toString("UTF-8"));
		}
	}

	/** Registers a phone account on the backend (as the register screens do) and returns its login reply. */
	public static JSONObject registerUser(String phone, String password, String nickName) throws Exception {
		post("register", "account", phone, "password", password, "nickName", nickName, "sex", "true");
		return post("login", "account", phone, "password", password);
	}

	/** Leaves the app signed in as this user, as LoginActivity leaves it after a login. */
	public static void signIn(JSONObject loginReply, String phone, String password) {
		Context context = ContextUtil.getInstance();
		NewFoxAppManager manager = NewFoxAppManager.getInstance();
		manager.LoginOut(context);
		manager.saveUserCache(context, loginReply.toString());
		context.getSharedPreferences("AP", Context.MODE_PRIVATE).edit()
				.putString("account", phone).putString("password", password).putString("openId", "").commit();
		manager.getBaseUser();
	}

	/** Signs out and forgets the screens a test left open (the app routes messages to the first one it knows). */
	public static void signOut() {
		NewFoxAppManager.getInstance().LoginOut(ContextUtil.getInstance());
		NewFoxAppManager.getInstance().getActivities().clear();
	}

	public static int userId(JSONObject loginReply) throws Exception {
		return loginReply.getJSONObject("data").getJSONObject("baseUser").getInt("BUA_Id");
	}

	/** The activity the app started last, built and shown, or null. */
	public static Activity followStarted(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			return null;
		}
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			return Robolectric.buildActivity(cls, next).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	public static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Every text the view tree shows, for checking that a screen lists what it should. */
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), sb);
			}
		}
	}
}
