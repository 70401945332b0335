package com.zentavex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.zentavex.constant.Constants;
import com.zentavex.iaskuseniormath.MainTabActivity;
import com.zentavex.iaskuseniormath.WelcomeActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** What the tests share: waiting for the app's threads, a fresh state, and the stub server's test call. */
public final class TestSupport {
	private TestSupport() {
	}

	/** Runs the main looper until the condition holds (the app answers the service on plain threads). */
	public static void waitFor(String what, BooleanSupplier condition) {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Lets the looper and threads run for a while, for things that must not happen. */
	public static void settle() {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The app's flags and what start-up sets, as after a start; a fresh preference file. */
	public static void reset() {
		Constants.USER_ISLOGIN = false;
		Constants.USER_IS_VIP = false;
		Constants.USER_LOGIN_FIRST = false;
		Constants.PAY_OFF = false;
		Constants.IS_PLAYRECORD = false;
		Constants.isNeedCheckUpdate = false;
		WelcomeActivity.screenWidth = 480;
		WelcomeActivity.screenHeight = 800;
		WelcomeActivity.QUE_PATH = "http://web.example/que/";
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
	}

	/** Runs the start-up (WelcomeActivity) until it opens its next screen: sets QUE_PATH and the banners. */
	public static Intent startUp() {
		Activity welcome = Robolectric.setupActivity(WelcomeActivity.class);
		Intent[] next = new Intent[1];
		waitFor("the screen after the start", () -> (next[0] = shadowOf(welcome).getNextStartedActivity()) != null);
		return next[0];
	}

	/** The main tabs as login opens them for this user. */
	public static ActivityController<MainTabActivity> mainTabs(String userid) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class);
		intent.putExtra("userid", userid);
		return Robolectric.buildActivity(MainTabActivity.class, intent).setup();
	}

	/** The activity the given one started last, built and shown, or null. */
	public static Activity startNext(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			return null;
		}
		try {
			Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(cls, next).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The test's own call to the billing stand-in: marks the order paid. */
	public static void markPaid(String orderid) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://web.example/stub/pay?orderid=" + orderid).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		OutputStream out = conn.getOutputStream();
		out.close();
		if (conn.getResponseCode() != 200) {
			throw new AssertionError("stub/pay: HTTP " + conn.getResponseCode());
		}
		conn.disconnect();
	}
}
