/*
 * Checks the favourites list on the user tab, reached through the fifth tab's favourites button.
 * When nothing is kept it shows a dialog. Otherwise it shows a tree of points that stays listed
 * even when a point look-up fails, and questions kept from a paper appear there and open. setUp
 * also clears FragmentExeUserFavorite's static Qbank_String, so each test fetches the favourites
 * anew. Paper steps come from ExamPaperTest's helpers, and the point rows and the walk through
 * kept questions come from ErrorBookTest.
 */
package com.zentavex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.zentavex.database.QuestionFavoriteDao;
import com.zentavex.fragment.anothor.FragmentExeUserFavorite;
import com.zentavex.iaskuseniormath.ExamPaperActivity;
import com.zentavex.iaskuseniormath.MainTabActivity;
import com.zentavex.iaskuseniormath.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavoriteTest {
	private MainTabActivity tabs;

	@Before
	public void setUp() {
		TestSupport.reset();
		ExamPaperTest.freshPapers();
		TestSupport.setStatic(FragmentExeUserFavorite.class, "Qbank_String", null);
		tabs = TestSupport.mainTabs("student1").get();
	}

	/** The user tab's favourites button. */
	private void openFavorites() {
		ExamPaperTest.tab(tabs, 4);
		// The fragment's views exist only once the tab is shown, so the button is awaited before
		// it is clicked.
		TestSupport.waitFor("the user tab", () -> tabs.findViewById(R.id.btn_examuser_favorite) != null);
		tabs.findViewById(R.id.btn_examuser_favorite).performClick();
	}

	@Test
	public void withNothingKeptTheFavoritesSaySo() {
		openFavorites();
		TestSupport.waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("收藏夹为空", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void aKeptQuestionWhosePointCannotBeLookedUpStillOpensTheFavorites() {
		// Stored straight in the database, so the favourites hold one question to look up; with
		// the server down that look-up fails.
		new QuestionFavoriteDao(tabs).addData("1007", "True");
		TestSupport.serverDown();
		try {
			openFavorites();
			TestSupport.runUntilReply(FragmentExeUserFavorite.class, 3); // the failed look-up's reply
		} finally {
			TestSupport.serverUp();
		}
		ListView tree = ExamPaperTest.loaded(tabs, R.id.lv_examuser_favorite);
		// The three points are still listed although the look-up failed.
		assertEquals(List.of("集合与函数", "三角函数", "数列"), ExamPaperTest.texts(tree, R.id.text_name));
	}

	@Test
	public void questionsKeptInAPaperAreListedUnderTheirPointsAndOpen() {
		// the Shanghai paper's first and fourth questions: 1007 and 1009
		ExamPaperActivity paper = ExamPaperTest.open(tabs, ExamPaperTest.papers(tabs), "2023年上海市高考数学模拟卷").get();
		ExamPaperTest.videoReplies();
		// The third bar button keeps the question; its label then switches to the cancel text.
		paper.findViewById(R.id.exampaper_button3).performClick();
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		assertEquals("取消收藏", TestSupport.text(paper.getWindow().getDecorView(), R.id.exampaper_button3_text3));
		ExamPaperTest.jump(paper, "4");
		ExamPaperTest.videoReplies();
		paper.findViewById(R.id.exampaper_button3).performClick();

		openFavorites();
		ListView tree = ExamPaperTest.loaded(tabs, R.id.lv_examuser_favorite);
		View[] rows = ErrorBookTest.openPoint(tree);
		assertEquals("2道题", TestSupport.text(rows[0], R.id.text_total));
		assertEquals("2道题", TestSupport.text(rows[1], R.id.text_total));
		// Starts the activity the tabs asked for last, here the list of kept questions.
		Activity kept = TestSupport.startNext(tabs);
		assertEquals("我的收藏", TestSupport.text(kept.getWindow().getDecorView(), R.id.textview_questionshow));
		ErrorBookTest.walkMarkAndKeep(kept);
	}
}
