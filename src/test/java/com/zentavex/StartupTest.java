package com.zentavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	@Before
	public void setUp() {
		TestSupport.reset();
	}

	/** Starts the launcher and returns the screen it opens next. */
	private static Intent startApp() {
		Activity welcome = Robolectric.setupActivity(WelcomeActivity.class);
		Intent[] next = new Intent[1];
		TestSupport.waitFor("the next screen", () -> (next[0] = shadowOf(welcome).getNextStartedActivity()) != null);
		assertTrue(welcome.isFinishing());
		return next[0];
	}

	/** The login as UserLoginActivity saves it. */
	private static void saveLogin(String name, String password) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("user_login_username", name).putString("user_login_password", password)
				.putBoolean("user_login_success", true).commit();
	}

	@Test
	public void startWithoutSavedLoginOpensLogin() {
		Intent next = startApp();
		assertEquals(UserLoginActivity.class.getName(), next.getComponent().getClassName());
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
		assertEquals("123456", next.getStringExtra("user_login_password"));
		assertTrue(Constants.USER_ISLOGIN);
		assertFalse(Constants.USER_IS_VIP);
	}

	@Test
	public void savedLoginRefusedOpensLogin() {
		saveLogin("student1", "changed");
		Intent next = startApp();
		assertEquals(UserLoginActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(Constants.USER_ISLOGIN);
	}
}
