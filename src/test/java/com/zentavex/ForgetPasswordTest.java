/*
 * Checks the forgotten-password screen, reached from the login screen's button. A user name or an
 * e-mail sends the reset mail, confirmed in a dialog, and bad or unknown input is refused with a
 * toast. send() fills both fields and clicks; expectSent() and expectToast() then wait for the
 * server's answer.
 */
package com.zentavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.zentavex.iaskuseniormath.R;
import com.zentavex.iaskuseniormath.UserForgetPasswordActivity;
import com.zentavex.iaskuseniormath.UserLoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordTest {
	private static final String SENT = "邮件已成功发送至邮箱，请至邮箱修改密码";
	private UserForgetPasswordActivity forget;

	@Before
	public void setUp() {
		TestSupport.reset();
		UserLoginActivity login = Robolectric.setupActivity(UserLoginActivity.class);
		login.findViewById(R.id.btn_user_forgetpass).performClick();
		forget = (UserForgetPasswordActivity) TestSupport.startNext(login);
	}

	private void send(String name, String email) {
		((EditText) forget.findViewById(R.id.et_forgetpass_username)).setText(name);
		((EditText) forget.findViewById(R.id.et_forgetpass_email)).setText(email);
		// Cleared before each click, so a toast left by an earlier send cannot satisfy the next
		// wait.
		ShadowToast.reset();
		forget.findViewById(R.id.btn_send_email).performClick();
	}

	private void expectSent() {
		TestSupport.waitFor("the mail sent", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(SENT, shadowOf(dialog).getMessage().toString());
	}

	private void expectToast(String toast) {
		// Waits for this exact text, since the refusals differ only by their message.
		TestSupport.waitFor(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void mailByNameIsSent() {
		send("student1", "");
		expectSent();
	}

	@Test
	public void mailByEmailAndRefusals() {
		send("", "");
		expectToast("邮箱不能为空");
		send("", "nobody@mail.test");
		expectToast("用户名没有找到，请检查邮箱是否正确");
		send("student2", "");
		expectToast("邮件发送失败，请检测用户名是否正确");
		// None of the refusals opened the success dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		send("", "student1@mail.test");
		expectSent();
		// Sending by e-mail fills in the user name the address belongs to.
		assertEquals("student1", TestSupport.text(forget.getWindow().getDecorView(), R.id.et_forgetpass_username));
	}
}
