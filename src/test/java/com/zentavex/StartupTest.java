package com.zentavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zentavex.iaskuseniormath.UserLoginActivity;
import com.zentavex.iaskuseniormath.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	@Before
	public void setUp() {
		TestSupport.reset();
	}

	@Test
	public void startWithoutSavedLoginOpensLogin() {
		Activity welcome = Robolectric.setupActivity(WelcomeActivity.class);
		Intent[] next = new Intent[1];
		TestSupport.waitFor("the next screen", () -> (next[0] = shadowOf(welcome).getNextStartedActivity()) != null);
		assertEquals(UserLoginActivity.class.getName(), next[0].getComponent().getClassName());
		assertNotNull(WelcomeActivity.banners);
		assertEquals(2, WelcomeActivity.banners.size());
		assertEquals("http://web.example/que/", WelcomeActivity.QUE_PATH);
	}
}
