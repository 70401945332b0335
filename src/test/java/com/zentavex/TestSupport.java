package com.zentavex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.zentavex.aliay.MobileSecurePayCommit;
import com.zentavex.constant.Constants;
import com.zentavex.fragment.FragmentExeUser;
import com.zentavex.util.SoapUtil;
import com.zentavex.iaskuseniormath.MainTabActivity;
import com.zentavex.iaskuseniormath.R;
import com.zentavex.iaskuseniormath.UserLoginActivity;
import com.zentavex.iaskuseniormath.WelcomeActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.ksoap2.serialization.SoapObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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

	/**
	 * Runs the main looper's messages one by one until the next one due is the reply {@code what} to a
	 * handler declared in {@code owner}, and leaves that reply queued (to change things before it is handled).
	 */
	public static void runUntilReply(Class<?> owner, int what) {
		for (int i = 0; i < 400; i++) {
			MessageQueue queue = Looper.getMainLooper().getQueue();
			Message head;
			synchronized (queue) {
				head = ReflectionHelpers.getField(queue, "mMessages");
			}
			if (head != null && head.getWhen() <= SystemClock.uptimeMillis()) {
				if (head.what == what && head.getTarget() != null && head.getTarget().getClass().getName().startsWith(owner.getName() + "$")) {
					return;
				}
				shadowOf(Looper.getMainLooper()).runOneTask();
				continue;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out waiting for reply " + what + " to " + owner.getSimpleName());
	}

	private static final String STUB_PORT = System.getProperty("http.proxyPort");

	/** Points the app's HTTP at a closed port, as when the server cannot be reached: every service call fails. */
	public static void serverDown() {
		System.setProperty("http.proxyPort", "9");
	}

	public static void serverUp() {
		System.setProperty("http.proxyPort", STUB_PORT);
	}

	/** Waits for the toast that says a load failed, checks that no progress dialog is left open, and clears the toasts. */
	public static void expectLoadFailure() {
		waitFor("数据获取失败", () -> "数据获取失败".equals(ShadowToast.getTextOfLatestToast()));
		if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
			throw new AssertionError("the progress dialog is still showing");
		}
		ShadowToast.reset();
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
		serverUp();
		Constants.USER_ISLOGIN = false;
		Constants.USER_IS_VIP = false;
		Constants.USER_LOGIN_FIRST = false;
		Constants.PAY_OFF = false;
		Constants.IS_PLAYRECORD = false;
		Constants.isNeedCheckUpdate = false;
		WelcomeActivity.screenWidth = 480;
		WelcomeActivity.screenHeight = 800;
		WelcomeActivity.QUE_PATH = "http://web.example/que/";
		FragmentExeUser.userInfo = null;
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
		if (WelcomeActivity.banners == null) { // the start leaves a list there (the home tab needs one)
			WelcomeActivity.banners = new java.util.ArrayList<>();
		}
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

	/** Sets a class's statics (private ones too; name, value pairs) to what a fresh start would have. */
	public static void setStatic(Class<?> cls, Object... nameValues) {
		setField(null, cls, nameValues);
	}

	/** Sets fields declared in cls of the object (null: statics); name, value pairs. */
	public static void setField(Object object, Class<?> cls, Object... nameValues) {
		try {
			for (int i = 0; i < nameValues.length; i += 2) {
				java.lang.reflect.Field f = cls.getDeclaredField((String) nameValues[i]);
				f.setAccessible(true);
				f.set(object, nameValues[i + 1]);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Clicks the list's row whose view textId shows text, as a tap would, and returns that row. */
	public static View clickRow(ListView list, int textId, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (text.equals(text(row, textId))) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				return row;
			}
		}
		throw new AssertionError("no row " + text);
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

	/** A user registered just now through the service (AddAppUser1), for tests that change the server's state. */
	public static String newUser() {
		String id = "u" + System.nanoTime();
		SoapObject req = new SoapObject("http://203.0.113.10/", "AddAppUser1");
		req.addProperty("userid", id);
		req.addProperty("password", "123456");
		req.addProperty("email", id + "@mail.example");
		req.addProperty("truename", "新同学");
		req.addProperty("tel", "13900000000");
		SoapObject res = SoapUtil.callWebService(req, "http://video.service.example:881/service1.asmx",
				"http://203.0.113.10/AddAppUser1");
		if (res == null || !"1".equals(res.getProperty("AddAppUser1Result").toString())) {
			throw new AssertionError("AddAppUser1 refused " + id);
		}
		return id;
	}

	/** Registers a new user on the app's registration screen, as a new student does; the app then counts its first login. */
	public static String registerInApp() {
		UserLoginActivity login = Robolectric.setupActivity(UserLoginActivity.class);
		login.findViewById(R.id.btn_user_regist).performClick();
		Activity regist = startNext(login);
		String name = "u" + System.nanoTime();
		String[] values = { name, "123456", "123456", name + "@mail.test" };
		int[] ids = { R.id.et_reg_username, R.id.et_reg_password, R.id.et_reg_password2, R.id.et_reg_email };
		for (int i = 0; i < ids.length; i++) { // the screen reads a field when it loses the focus
			EditText field = (EditText) regist.findViewById(ids[i]);
			field.requestFocus();
			field.setText(values[i]);
			regist.findViewById(ids[(i + 1) % ids.length]).requestFocus();
		}
		regist.findViewById(R.id.btn_regist).performClick();
		waitFor("the registration", () -> shadowOf(regist).getNextStartedActivity() != null);
		return name;
	}

	/**
	 * A new user who bought the months (the order marked paid by the test's own call, the validity added
	 * by the app's MobileSecurePayCommit) and then logged in on the app's login screen, which makes it a VIP.
	 */
	public static String paidLogin(int months) throws Exception {
		String user = newUser(), order = user + "-order";
		markPaid(order);
		MainTabActivity.username = user;
		String[] end = new String[1];
		new MobileSecurePayCommit(null).addValidate(months, "30", order, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				end[0] = msg.obj.toString();
			}
		});
		waitFor("the validity", () -> end[0] != null);
		UserLoginActivity login = Robolectric.setupActivity(UserLoginActivity.class);
		((EditText) login.findViewById(R.id.et_login_username)).setText(user);
		((EditText) login.findViewById(R.id.et_login_password)).setText("123456");
		login.findViewById(R.id.btn_user_login).performClick();
		waitFor("the login", () -> shadowOf(login).getNextStartedActivity() != null);
		return user;
	}
}
