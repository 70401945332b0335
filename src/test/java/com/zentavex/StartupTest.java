/*
 * Tests WelcomeActivity's start. Each test clears the shared flags and preferences, starts the
 * welcome screen and polls until it starts its next activity, which must also finish the welcome
 * screen. Without a saved login, or with one the server refuses, the next screen is the login.
 * With a valid saved login the next screen is the main tabs, carrying the user id and password as
 * extras. Other tests resume the welcome screen a second time, make the server unreachable at
 * start, or fail the auto-login call once, and check that exactly one next screen still opens.
 */
package com.zentavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.zentavex.constant.Constants;
import com.zentavex.iaskuseniormath.MainTabActivity;
import com.zentavex.iaskuseniormath.UserLoginActivity;
import com.zentavex.iaskuseniormath.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	@Before
	public void setUp() {
		TestSupport.reset();
	}

	/** Starts the launcher and returns the screen it opens next. */
	private static Intent startApp() {
		return nextScreen(Robolectric.setupActivity(WelcomeActivity.class));
	}

	private static Intent nextScreen(Activity welcome) {
		Intent[] next = new Intent[1];
		// The array holds the polled intent, since getNextStartedActivity removes it from the
		// shadow's queue.
		TestSupport.waitFor("the next screen", () -> (next[0] = shadowOf(welcome).getNextStartedActivity()) != null);
		assertTrue(welcome.isFinishing());
		return next[0];
	}

	/** The login as UserLoginActivity saves it. */
	private static void saveLogin(String name, String password) {
		// commit writes synchronously, so the keys are present before the welcome activity reads
		// them.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("user_login_username", name).putString("user_login_password", password)
				.putBoolean("user_login_success", true).commit();
	}

	@Test
	public void startWithoutSavedLoginOpensLogin() {
		Intent next = startApp();
		assertEquals(UserLoginActivity.class.getName(), next.getComponent().getClassName());
		// The start is expected to fill the static banners with two entries and to leave QUE_PATH
		// at the value TestSupport.reset sets.
		assertNotNull(WelcomeActivity.banners);
		assertEquals(2, WelcomeActivity.banners.size());
		assertEquals("http://web.example/que/", WelcomeActivity.QUE_PATH);
	}

	@Test
	public void startWithSavedLoginOpensMainTabs() {
		saveLogin("student1", "123456");
		Intent next = startApp();
		assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("student1", next.getStringExtra("userid"));
		// The saved password is passed on as an extra under the same key it is stored with.
		assertEquals("123456", next.getStringExtra("user_login_password"));
		assertTrue(Constants.USER_ISLOGIN);
		assertFalse(Constants.USER_IS_VIP);
	}

	@Test
	public void savedLoginRefusedOpensLogin() {
		// The same account with a password the server refuses sends the start to the login screen
		// and leaves USER_ISLOGIN false.
		saveLogin("student1", "changed");
		Intent next = startApp();
		assertEquals(UserLoginActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(Constants.USER_ISLOGIN);
	}

	/** Coming back to the welcome screen (from the network settings, say) opens the next screen only once. */
	@Test
	public void resumingAgainOpensTheNextScreenOnce() {
		ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
		// Pausing and resuming runs onResume a second time; nextScreen takes the one start, and
		// the settle that follows must find no second one.
		welcome.pause().resume();
		assertEquals(UserLoginActivity.class.getName(), nextScreen(welcome.get()).getComponent().getClassName());
		TestSupport.settle();
		assertNull(shadowOf(welcome.get()).getNextStartedActivity());
	}

	/** A server unreachable at the start is asked again (after 3 s) until it answers. */
	@Test
	public void unreachableServerIsAskedAgain() {
		// The first requests go out while the proxy port points at the closed port and fail; the
		// finally block restores the port even if setup throws.
		TestSupport.serverDown();
		Activity welcome;
		try {
			welcome = Robolectric.setupActivity(WelcomeActivity.class);
			TestSupport.settle();
		} finally {
			TestSupport.serverUp();
		}
		// Advances the main looper's clock by three seconds so the delayed retry runs, this time
		// against the reachable server.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(UserLoginActivity.class.getName(), nextScreen(welcome).getComponent().getClassName());
	}

	/** A saved login whose call fails is tried again, and then opens the main tabs. */
	@Test
	public void failedAutoLoginIsTriedAgain() {
		saveLogin("student1", "123456");
		Activity welcome = Robolectric.setupActivity(WelcomeActivity.class);
		// Runs messages until the banners reply (what 2) is next and leaves it queued, so the
		// server can be cut before the login call it triggers.
		TestSupport.runUntilReply(WelcomeActivity.class, 2); // the banners
		TestSupport.serverDown();
		try {
			shadowOf(Looper.getMainLooper()).idle(); // the banners arrive: the login is called
			TestSupport.settle();
		} finally {
			TestSupport.serverUp();
		}
		// With the server back, the retried login must still lead to the main tabs.
		assertEquals(MainTabActivity.class.getName(), nextScreen(welcome).getComponent().getClassName());
		assertTrue(Constants.USER_ISLOGIN);
	}
}
