/*
 * Covers the entries on the main tabs' fifth tab (index 4) for student1. Each test resets state,
 * builds MainTabActivity through TestSupport.mainTabs, clicks that tab and waits until the status
 * text shows the ordinary-user label, which means the tab's layout is in place. open clicks an
 * entry and polls until a view of the opened page exists. confirm presses the positive button of
 * the latest alert dialog and idles the main looper so the button's handler runs. The tests check
 * the comment survey's recorded values, the about page, the update check, the recommended-app
 * list, the play records and cache clearing.
 */
package com.zentavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.RatingBar;

import com.zentavex.constant.Constants;
import com.zentavex.database.QuestionPlayRecordDao;
import com.zentavex.fragment.FragmentExeUser;
import com.zentavex.iaskuseniormath.MainTabActivity;
import com.zentavex.iaskuseniormath.R;
import com.zentavex.iaskuseniormath.VideoPlayActivity;
import com.zentavex.iaskuseniormath.WelcomeActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The user tab's other entries: comment, about, update check, app recommend, play records, clear cache. */
@RunWith(RobolectricTestRunner.class)
public class UserPagesTest {
	private MainTabActivity main;

	@Before
	public void setUp() {
		TestSupport.reset();
		main = TestSupport.mainTabs("student1").get();
		((ViewGroup) main.findViewById(android.R.id.tabs)).getChildAt(4).performClick();
		// tvTimeInfo is a static field, so the extra findViewById check makes sure the tab's
		// layout is in this activity and not only that the field is set.
		TestSupport.waitFor("the status", () -> FragmentExeUser.tvTimeInfo != null && main.findViewById(R.id.tv_time_info) != null
				&& "普通用户".equals(FragmentExeUser.tvTimeInfo.getText().toString()));
	}

	@Test
	public void commentSendsRatingsAndTextAndThanks() throws Exception {
		open(R.id.btn_examuser_comment, R.id.btn_examuser_comment_survey_commit);
		// i % 5 + 1 gives the six bars the ratings 1, 2, 3, 4, 5, 1.
		int[] bars = { R.id.ratingbar1, R.id.ratingbar2, R.id.ratingbar3, R.id.ratingbar4, R.id.ratingbar5, R.id.ratingbar6 };
		for (int i = 0; i < bars.length; i++) {
			((RatingBar) main.findViewById(bars[i])).setRating(i % 5 + 1);
		}
		((EditText) main.findViewById(R.id.et_examuser_comment_feedback_content)).setText("视频很清楚");
		main.findViewById(R.id.btn_examuser_comment_survey_commit).performClick();
		TestSupport.waitFor("the thanks", () -> "评价成功".equals(ShadowToast.getTextOfLatestToast()));
		// The fragment's private fields pj1 to pj7 are read by reflection: six ratings, then the
		// feedback text, each followed by a space.
		Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
		StringBuilder sent = new StringBuilder();
		for (int i = 1; i <= 7; i++) {
			java.lang.reflect.Field pj = page.getClass().getDeclaredField("pj" + i);
			pj.setAccessible(true);
			sent.append(pj.get(page)).append(' ');
		}
		assertEquals("1 2 3 4 5 1 视频很清楚 ", sent.toString());
	}

	@Test
	public void aboutShowsAndCloses() {
		open(R.id.btn_examuser_about, R.id.btn_examuser_about_back);
		assertTrue(main.findViewById(R.id.btn_examuser_about_back).isShown());
		main.findViewById(R.id.btn_examuser_about_back).performClick();
		// Back must remove the about page from the activity, not just hide it.
		TestSupport.waitFor("the user tab", () -> main.findViewById(R.id.btn_examuser_about_back) == null);
	}

	@Test
	public void checkUpdateOffersTheNewerVersionOrSaysNewest() {
		// Remembered so the first check can prove that no new dialog was opened.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// With the installed version code at 2, the check is expected to answer with the
		// up-to-date toast only.
		shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionCode = 2;
		main.findViewById(R.id.btn_examuser_versioncode).performClick();
		TestSupport.waitFor("the answer", () -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

		// Version code 1 counts as older, so a new dialog offers the update.
		shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionCode = 1;
		main.findViewById(R.id.btn_examuser_versioncode).performClick();
		TestSupport.waitFor("the offer", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
		assertEquals("检测到新版本，立即更新吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm();
		Intent[] install = new Intent[1];
		// Confirming downloads the package; the install intent is awaited because the download
		// runs off the main thread.
		TestSupport.waitFor("the install", () -> (install[0] = shadowOf(main).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		File apk = new File(install[0].getData().getPath());
		assertEquals("iaskuseniormath.apk", apk.getName());
		// The intent must point at a non-empty file with the APK MIME type, so the download
		// actually wrote something.
		assertTrue(apk.length() > 0);
	}

	@Test
	public void appRecommendListsTwelveAndOpensTheConfirmedDownload() {
		open(R.id.btn_examuser_apprecommend, R.id.lv_examuser_apprecommend);
		AbsListView apps = (AbsListView) main.findViewById(R.id.lv_examuser_apprecommend);
		// The list must hold twelve apps; row 1's description and the download prompt both name
		// the same app.
		assertEquals(12, apps.getAdapter().getCount());
		assertEquals("学友高中化学客户端", TestSupport.text(apps.getChildAt(1), R.id.tv_apprecommend_describe));
		// performItemClick takes the row view, position 1 and id 1, as a tap on the second row
		// would.
		apps.performItemClick(apps.getChildAt(1), 1, 1);
		assertEquals("开始下载应用\"学友高中化学\"?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		// Confirming opens the app's download address with ACTION_VIEW instead of downloading
		// inside the app.
		assertEquals("http://video.service.example:189/update/wkgzhx.apk", open.getDataString());
	}

	@Test
	public void playRecordsListResumeAndClear() {
		// Records are written through the DAO before the page opens, so the page lists them when
		// it loads.
		QuestionPlayRecordDao dao = new QuestionPlayRecordDao(main);
		String video = WelcomeActivity.QUE_PATH + "videos/1001_7.mp4";
		dao.addPlayRecord("1001", video, 125900);
		dao.addPlayRecord("1004", WelcomeActivity.QUE_PATH + "videos/1004_9.mp4", 5000);
		open(R.id.btn_examuser_playingrecord, R.id.gv_examuser_playrecord);
		AbsListView grid = (AbsListView) main.findViewById(R.id.gv_examuser_playrecord);
		assertEquals(2, grid.getAdapter().getCount());
		// Times are stored in milliseconds: 125900 ms is 125 whole seconds, shown as 02:05; 5000
		// ms is shown as 00:05.
		assertEquals("播放至  02:05", TestSupport.text(grid.getChildAt(0), R.id.text_examuser_playrecord));
		assertEquals("播放至  00:05", TestSupport.text(grid.getChildAt(1), R.id.text_examuser_playrecord));

		// Tapping the first cell resumes that video from the stored position and sets
		// IS_PLAYRECORD.
		grid.getChildAt(0).performClick();
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(video, play.getStringExtra("video_path"));
		assertEquals("1001", play.getStringExtra("questionid"));
		assertEquals(125900, play.getIntExtra("question_playtime", 0));
		assertTrue(Constants.IS_PLAYRECORD);

		// Clearing after confirmation must empty both the grid's adapter and the stored records.
		main.findViewById(R.id.btn_examuser_playrecord_clear).performClick();
		confirm();
		assertEquals(0, grid.getAdapter().getCount());
		assertTrue(dao.getPlayRecords().isEmpty());
	}

	@Test
	public void clearCacheEmptiesTheCacheFolderAfterConfirmation() throws Exception {
		// One file sits at the top of the cache folder and one in a subfolder, so clearing must
		// also reach nested files.
		File file = new File(main.getCacheDir(), "page.html"), inner = new File(main.getCacheDir(), "pics/a.png");
		inner.getParentFile().mkdirs();
		new FileOutputStream(file).close();
		new FileOutputStream(inner).close();
		main.findViewById(R.id.btn_examuser_clearchahe).performClick();
		// The prompt must come first; nothing is deleted until confirm presses its positive
		// button.
		assertEquals("是否清理该应用的所有缓存?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm();
		assertEquals("清理完毕", ShadowToast.getTextOfLatestToast());
		assertFalse(file.exists());
		assertFalse(inner.exists());
	}

	/** Clicks the user tab's entry and waits for its page. */
	private void open(int entry, int onPage) {
		main.findViewById(entry).performClick();
		// The page's view appearing in the activity shows that the entry's page was swapped in.
		TestSupport.waitFor("the page", () -> main.findViewById(onPage) != null);
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs any work the button's handler posted, so its results can be checked right
		// after.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
