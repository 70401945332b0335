/*
 * Checks UserLoginActivity against the test server. A user name or e-mail with its password opens
 * MainTabActivity for that user id, finishes the login screen, sets the static login flags and
 * saves the login in default preferences. Empty fields, a wrong password, an unknown user and an
 * unreachable server each end with a toast, with nothing started and nothing saved. enter() fills
 * both fields and clicks, and assertLoggedIn() or assertRefused() then waits for the outcome.
 */
package com.zentavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.zentavex.constant.Constants;
import com.zentavex.iaskuseniormath.MainTabActivity;
import com.zentavex.iaskuseniormath.R;
import com.zentavex.iaskuseniormath.UserLoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private UserLoginActivity login;

	@Before
	public void setUp() {
		TestSupport.reset();
		login = Robolectric.setupActivity(UserLoginActivity.class);
	}

	private void enter(String name, String password) {
		((EditText) login.findViewById(R.id.et_login_username)).setText(name);
		((EditText) login.findViewById(R.id.et_login_password)).setText(password);
		// Cleared before the click, so assertRefused waits for this attempt's toast and not an
		// earlier one.
		ShadowToast.reset();
		login.findViewById(R.id.btn_user_login).performClick();
	}

	/** Waits for the main tabs and checks they open for the user id, with the login saved. */
	private void assertLoggedIn(String userid, String password) {
		Intent[] next = new Intent[1];
		// The array keeps the intent the lambda found, so it can be checked once the wait ends.
		TestSupport.waitFor("the main tabs", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
		assertEquals(MainTabActivity.class.getName(), next[0].getComponent().getClassName());
		assertEquals(userid, next[0].getStringExtra("userid"));
		assertTrue(login.isFinishing());
		assertTrue(Constants.USER_ISLOGIN);
		// Neither test user is a VIP, so the flag stays false after both logins here.
		assertFalse(Constants.USER_IS_VIP);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(login);
		assertTrue(pref.getBoolean("user_login_success", false));
		assertEquals(userid, pref.getString("user_login_username", null));
		assertEquals(password, pref.getString("user_login_password", null));
	}

	private void assertRefused(String toast) {
		TestSupport.waitFor(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
		// A refusal must save nothing, so the user name key is absent altogether.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(login).contains("user_login_username"));
	}

	@Test
	public void loginByNameOpensMainTabs() {
		enter("student2", "abcdef");
		assertLoggedIn("student2", "abcdef");
	}

	@Test
	public void loginByEmailOpensMainTabsForItsUser() {
		// The spaces around the address are trimmed, and the e-mail resolves to the user id
		// student1, which the tabs receive.
		enter(" student1@mail.test ", "123456");
		assertLoggedIn("student1", "123456");
	}

	@Test
	public void loginRefusals() {
		// The refusals run in turn on the same screen, so the screen stays usable after each one.
		enter("student1", "");
		assertRefused("用户名或密码不能为空");
		enter("", "123456");
		assertRefused("用户名或密码不能为空");
		enter("student1", "abcdef");
		assertRefused("密码不正确");
		enter("nobody", "123456");
		assertRefused("用户名不存在");
		enter("nobody@mail.test", "123456");
		assertRefused("用户名不存在");
	}

	/** Without the server a login by name or by e-mail ends once, with its dialog closed. */
	@Test
	public void unreachableServerFailsTheLogin() {
		TestSupport.serverDown();
		try {
			enter("student1", "123456");
			assertRefused("登录失败");
			// The progress dialog must be closed once the failure ends the login.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			enter("student1@mail.test", "123456");
			assertRefused("登录失败");
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			TestSupport.serverUp();
		}
	}
}
