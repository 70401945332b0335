/*
 * Tests the user tab's status area and the profile page. userTab builds the main tabs for a user
 * id and clicks tab index 4. The tests then poll the static tvTimeInfo text, which shows the
 * ordinary-user label for unpaid users and the start and end dates for paid ones. They read the
 * three-digit day counter by mapping each image's drawable resource back through
 * FragmentExeUser.IMG_TIME_ID. Profile data is checked in the static userInfo and in the default
 * preferences, which the tests edit or clear to see whether the app fetches it again. change sets
 * a field, clicks its button and waits for a new toast.
 */
package com.zentavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.zentavex.fragment.FragmentExeUser;
import com.zentavex.iaskuseniormath.MainTabActivity;
import com.zentavex.iaskuseniormath.R;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The user tab's status (dates, day counter) and the profile page. */
@RunWith(RobolectricTestRunner.class)
public class UserStatusTest {
	/**
	 * The app's default preference file, opened on the application context, so the test reads and
	 * edits the same keys the app does.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private MainTabActivity main;

	@Before
	public void setUp() {
		TestSupport.reset();
	}

	@Test
	public void unpaidUserSeesOrdinaryProfileFetchedOnce() {
		userTab("student1");
		TestSupport.waitFor("the status", () -> "普通用户".equals(status()));
		assertEquals("张同学", prefs.getString("truename", null));
		assertEquals("13800000001", prefs.getString("telphone", null));
		assertEquals("student1@mail.test", prefs.getString("email", null));
		// The registration day is expected as epoch seconds of its midnight in the Asia/Shanghai
		// zone, stored as a string under start_time.
		long registered = LocalDate.parse("2024-09-01").atStartOfDay(ZoneId.of("Asia/Shanghai")).toEpochSecond();
		assertEquals(String.valueOf(registered), prefs.getString("start_time", null));

		// With the profile already loaded, showing the tab again must not fetch it again: the
		// locally edited name stays in both userInfo and the preferences.
		prefs.edit().putString("truename", "本地名").commit();
		tab(4);
		TestSupport.settle();
		assertEquals("本地名", FragmentExeUser.userInfo.getTruename());
		assertEquals("本地名", prefs.getString("truename", null));
	}

	@Test
	public void aProfileThatCannotBeFetchedSaysSoAndOpensNoInfoPage() {
		main = TestSupport.mainTabs("student1").get();
		// Waiting for the home grid lets the home tab finish loading first, so the only failure
		// seen after the cut is the profile's.
		TestSupport.waitFor("the home page", () -> ((GridView) main.findViewById(R.id.gv_home_video)).getAdapter() != null);
		TestSupport.serverDown();
		try {
			tab(4);
			TestSupport.expectLoadFailure();
		} finally {
			TestSupport.serverUp();
		}
		// The server is back, yet the settings entry is expected to report the same failure and to
		// open no info page, since no profile was loaded.
		main.findViewById(R.id.btn_examuser_setting).performClick();
		TestSupport.expectLoadFailure();
		assertNull(main.findViewById(R.id.et_userinfo_truename));
	}

	@Test
	public void paidUserSeesDatesAndDaysLeft() throws Exception {
		// Four months at 30 days each, as paidLogin passes them, give 120 days.
		String user = TestSupport.paidLogin(4); // 120 days bought
		userTab(user);
		TestSupport.waitFor("the dates", () -> status().startsWith("开始时间"));
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		long now = System.currentTimeMillis();
		// The long literal keeps the sum from overflowing: 120 × 86400000 = 10368000000 ms, well
		// above the int maximum. Both dates use the default time zone.
		assertEquals("开始时间：" + day.format(new Date(now)) + "\n结束时间：" + day.format(new Date(now + 120 * 86400000L)), status());
		int days = shownDays();
		// Either count is accepted, so the result does not depend on the time of day the test
		// runs.
		assertTrue(days + " days", days == 119 || days == 120);

		String student = TestSupport.registerInApp(); // a new student's first login: the first day
		// Clearing the loaded profile and the saved name makes the tab fetch the new student's
		// profile instead of reusing the paid user's.
		FragmentExeUser.userInfo = null;
		prefs.edit().remove("truename").commit();
		userTab(student);
		TestSupport.waitFor("the dates", () -> status().startsWith("开始时间"));
		// A first login just after registration shows day 1 on the counter.
		assertEquals(1, shownDays());
	}

	@Test
	public void changedNameEmailPhoneAreSavedAndKept() {
		String user = TestSupport.newUser();
		userTab(user);
		TestSupport.waitFor("the status", () -> "普通用户".equals(status()));
		openInfo();
		assertEquals(user, TestSupport.text(main.getWindow().getDecorView(), R.id.tv_userinfo_name));
		assertEquals("新同学", TestSupport.text(main.getWindow().getDecorView(), R.id.et_userinfo_truename));
		change(R.id.et_userinfo_truename, R.id.btn_modify_truename, "王同学", "修改成功");
		change(R.id.et_userinfo_email, R.id.btn_modify_email, "wang@mail.example", "修改成功");
		change(R.id.et_userinfo_phone, R.id.btn_modify_phone, "13900000009", "修改成功");
		assertEquals("王同学", FragmentExeUser.userInfo.getTruename());
		assertEquals("王同学wang@mail.example13900000009",
				prefs.getString("truename", null) + prefs.getString("email", null) + prefs.getString("telphone", null));

		// With the preferences and userInfo cleared, the next fetch can only come from the
		// service, so the saved changes must have reached it.
		prefs.edit().clear().commit();
		FragmentExeUser.userInfo = null;
		userTab(user);
		TestSupport.waitFor("the profile from the service", () -> prefs.getString("truename", null) != null);
		assertEquals("王同学wang@mail.example13900000009",
				prefs.getString("truename", null) + prefs.getString("email", null) + prefs.getString("telphone", null));
	}

	@Test
	public void refusedChangeSaysSoAndKeepsTheOld() {
		// Start and end times are stored in seconds, as start_time is for a fetched profile.
		long now = System.currentTimeMillis() / 1000;
		saveProfile("旧名", now, now);
		// The preferences already hold a profile, so the tab shows it even though the service does
		// not know this user.
		userTab("gone" + System.nanoTime()); // a saved profile the service does not know
		openInfo();
		// The change is refused once by the service and once because the server cannot be reached;
		// the old name must survive both.
		change(R.id.et_userinfo_truename, R.id.btn_modify_truename, "新名", "修改失败");
		TestSupport.serverDown();
		try {
			change(R.id.et_userinfo_truename, R.id.btn_modify_truename, "新名", "修改失败");
		} finally {
			TestSupport.serverUp();
		}
		assertEquals("旧名", prefs.getString("truename", null));
		assertEquals("旧名", FragmentExeUser.userInfo.getTruename());
	}

	/**
	 * Writes the same keys the app stores a fetched profile under.
	 */
	private void saveProfile(String name, long start, long end) {
		prefs.edit().putString("truename", name).putString("telphone", "13800000001").putString("email", "a@mail.example")
				.putString("start_time", String.valueOf(start)).putString("end_time", String.valueOf(end)).commit();
	}

	private void userTab(String user) {
		main = TestSupport.mainTabs(user).get();
		tab(4);
	}

	private void tab(int i) {
		((ViewGroup) main.findViewById(android.R.id.tabs)).getChildAt(i).performClick();
		// The status view is part of the tab's layout, so its presence shows the tab is in place.
		TestSupport.waitFor("the user tab", () -> main.findViewById(R.id.tv_time_info) != null);
	}

	private static String status() {
		return FragmentExeUser.tvTimeInfo.getText().toString();
	}

	/** The day counter's three digit images as a number. */
	static int shownDays() {
		// For example, images for 1, 2 and 0 give 1 × 100 + 2 × 10 + 0 = 120.
		return digit(FragmentExeUser.ivTime1) * 100 + digit(FragmentExeUser.ivTime2) * 10 + digit(FragmentExeUser.ivTime3);
	}

	private static int digit(ImageView time) {
		// The shadow records the resource id the drawable was made from; its index in IMG_TIME_ID
		// is the digit shown.
		int res = shadowOf(time.getDrawable()).getCreatedFromResId();
		for (int d = 0; d < 10; d++) {
			if (FragmentExeUser.IMG_TIME_ID[d] == res) {
				return d;
			}
		}
		throw new AssertionError("no digit image");
	}

	private void openInfo() {
		main.findViewById(R.id.btn_examuser_setting).performClick();
		TestSupport.waitFor("the info page", () -> main.findViewById(R.id.et_userinfo_truename) != null);
	}

	private void change(int field, int button, String value, String answer) {
		// Counting the toasts first means a toast with the same text from an earlier change is not
		// taken for this answer.
		int toasts = ShadowToast.shownToastCount();
		((EditText) main.findViewById(field)).setText(value);
		main.findViewById(button).performClick();
		TestSupport.waitFor("the answer", () -> ShadowToast.shownToastCount() > toasts);
		assertEquals(answer, ShadowToast.getTextOfLatestToast());
	}
}
