/*
 * Drives the registration screen under Robolectric. Each test resets the shared state, opens the
 * login screen and clicks its register button, then builds the registration activity that the
 * click started. The helpers type the way a user does: they focus a field, set its text and move
 * focus on, because the tests expect refusals as toasts when a field loses focus. Replies come
 * from other threads, so results are awaited by polling the main looper through
 * TestSupport.waitFor. The tests cover a successful registration, every refusal in turn, and a
 * server that goes down in the middle of a registration.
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
import com.zentavex.iaskuseniormath.UserRegistActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistTest {
	/**
	 * Kept so a test can check that a successful registration also finishes the login screen.
	 */
	private UserLoginActivity login;
	private UserRegistActivity regist;

	@Before
	public void setUp() {
		TestSupport.reset();
		login = Robolectric.setupActivity(UserLoginActivity.class);
		// The click only records the started intent; startNext builds and shows the activity that
		// intent names.
		login.findViewById(R.id.btn_user_regist).performClick();
		regist = (UserRegistActivity) TestSupport.startNext(login);
	}

	/** Types into the field as the user does: focus it, type, and leave it for the next. */
	private void type(int id, String text, int next) {
		EditText et = (EditText) regist.findViewById(id);
		et.requestFocus();
		et.setText(text);
		// Toasts are cleared after the text is set and before focus leaves, so any toast seen next
		// comes from leaving this field.
		ShadowToast.reset();
		regist.findViewById(next).requestFocus();
	}

	private void fill(String name, String password, String password2, String email) {
		type(R.id.et_reg_username, name, R.id.et_reg_password);
		type(R.id.et_reg_password, password, R.id.et_reg_password2);
		type(R.id.et_reg_password2, password2, R.id.et_reg_email);
		// The e-mail field hands focus back to the username field, so the e-mail field's own
		// focus-loss check also runs.
		type(R.id.et_reg_email, email, R.id.et_reg_username);
	}

	private void expectToast(String toast) {
		TestSupport.waitFor(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Sets the e-mail without the focus steps, so the awaited toast can only come from the
	 * register click's checks.
	 */
	private void registWith(String email, String toast) {
		((EditText) regist.findViewById(R.id.et_reg_email)).setText(email);
		ShadowToast.reset();
		regist.findViewById(R.id.btn_regist).performClick();
		expectToast(toast);
	}

	@Test
	public void newUserRegistersIntoMainTabs() {
		// The nanosecond suffix keeps the name from matching an account left by earlier runs.
		String name = "u" + System.nanoTime();
		fill(name, "secret7", "secret7", name + "@mail.test");
		regist.findViewById(R.id.btn_regist).performClick();
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the array keeps the one the
		// poll found.
		TestSupport.waitFor("the main tabs", () -> (next[0] = shadowOf(regist).getNextStartedActivity()) != null);
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		assertEquals(MainTabActivity.class.getName(), next[0].getComponent().getClassName());
		assertEquals(name, next[0].getStringExtra("userid"));
		assertTrue(Constants.USER_LOGIN_FIRST);
		assertTrue(regist.isFinishing());
		assertTrue(login.isFinishing());
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(regist);
		// The three keys match those StartupTest's saveLogin writes, so a later start can log in
		// with them.
		assertTrue(pref.getBoolean("user_login_success", false));
		assertEquals(name, pref.getString("user_login_username", null));
		assertEquals("secret7", pref.getString("user_login_password", null));
	}

	@Test
	public void registRefusals() {
		// An empty name is refused on leaving the field and again on the click; the fresh address
		// rules out the e-mail check as the source of the toast.
		type(R.id.et_reg_username, "", R.id.et_reg_password);
		expectToast("用户名不能为空");
		registWith("s" + System.nanoTime() + "@mail.test", "用户名不能为空");
		type(R.id.et_reg_password, "12345", R.id.et_reg_password2);
		expectToast("密码长度不能低于6位");
		type(R.id.et_reg_password2, "123456", R.id.et_reg_email);
		expectToast("两次密码输入不一致");
		// student1 already exists, so leaving the name field reports a duplicate.
		type(R.id.et_reg_username, "student1", R.id.et_reg_password);
		expectToast("用户名已经存在");
		// With the name taken and the password five characters long, the click is expected to
		// report the length.
		registWith("s" + System.nanoTime() + "@mail.test", "密码长度不能低于6位");
		// 123456 now matches the confirmation typed earlier.
		type(R.id.et_reg_password, "123456", R.id.et_reg_email);
		registWith("", "邮箱不能为空");
		registWith("student1@mail", "邮箱格式不正确");
		registWith("student1@mail.test", "邮箱已经被使用过");
		// Every field now passes its own check, but the name is still the existing student1, and
		// the click is expected to report a plain failure.
		registWith("s" + System.nanoTime() + "@mail.test", "注册失败");
		assertNull(shadowOf(regist).getNextStartedActivity());
		assertFalse(Constants.USER_LOGIN_FIRST);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(regist).contains("user_login_username"));
	}

	/** A registration whose sending fails ends once, as refused, with the dialog closed. */
	@Test
	public void aFailedRegistrationEndsOnce() {
		String name = "u" + System.nanoTime();
		fill(name, "secret7", "secret7", name + "@mail.test");
		try {
			ShadowToast.reset();
			regist.findViewById(R.id.btn_regist).performClick();
			// Leaves the reply with what 2 queued; the inline comment reads it as the address
			// being free, so the server is cut before the app acts on it.
			TestSupport.runUntilReply(UserRegistActivity.class, 2); // the e-mail is free
			TestSupport.serverDown();
			expectToast("注册失败");
			// The progress dialog must be closed even though the request failed.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			TestSupport.serverUp();
		}
		// Extra looping gives a second outcome time to appear; no activity may have been started.
		TestSupport.settle();
		assertNull(shadowOf(regist).getNextStartedActivity());
	}
}
