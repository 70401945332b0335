/*
 * Robolectric tests of the error-book tab, index 3 of MainTabActivity, which groups the questions
 * marked wrong under banks and a chapter, section and point tree and opens them for review.
 * Questions are marked wrong through the practice tab, an exam paper or the error DAO directly,
 * and link drives the page links that mark an answer right or wrong. Later tests switch away and
 * back to make the tab load again, check the counts on tree rows, and cover server failures
 * through TestSupport.serverDown.
 */
package com.zentavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.zentavex.constant.QuestionShow;
import com.zentavex.database.QuestionErrorDao;
import com.zentavex.database.QuestionFavoriteDao;
import com.zentavex.fragment.FragmentExeError;
import com.zentavex.fragment.FragmentExeQue;
import com.zentavex.iaskuseniormath.ExamPaperActivity;
import com.zentavex.iaskuseniormath.MainTabActivity;
import com.zentavex.iaskuseniormath.QuestionShowActivity;
import com.zentavex.iaskuseniormath.R;
import com.zentavex.iaskuseniormath.WelcomeActivity;

import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ErrorBookTest {
	/** Point 311: 1007 (with a video) and 1009 (none) in 高考题; 1009 also in 同步练习. */
	static final String POINT = "等差数列的前n项和";
	/**
	 * Opened in setUp for the user "student1"; every test works through it.
	 */
	private MainTabActivity tabs;

	/**
	 * reset and freshPapers start from known data, and the static fields of FragmentExeQue and
	 * FragmentExeError go back to null and -1 so nothing loaded by an earlier test is reused.
	 */
	@Before
	public void setUp() {
		TestSupport.reset();
		ExamPaperTest.freshPapers();
		TestSupport.setStatic(FragmentExeQue.class, "Qbank_String", null, "KnowPoint_String", null, "QUE_STATE", -1);
		TestSupport.setStatic(FragmentExeError.class, "Qbank_String", null, "Knowpoint_String", null, "ErrorQue_Nos", null,
				"ERROR_STATE", -1);
		tabs = TestSupport.mainTabs("student1").get();
	}

	/** Opens 数列 > 等差数列 > POINT in a tree; the rows of the section and the point. */
	static View[] openPoint(ListView tree) {
		TestSupport.clickRow(tree, R.id.text_name, "数列");
		View section = TestSupport.clickRow(tree, R.id.text_name, "等差数列");
		// Each click expands the next level down; the click on the point row starts the question
		// screen that callers then take with startNext.
		return new View[] { section, TestSupport.clickRow(tree, R.id.text_name, POINT) };
	}

	/** The question page's link, as a tap on it reaches the app's WebViewClient. */
	static void link(Activity activity, int webId, String query) {
		WebView wv = activity.findViewById(webId);
		// Calling the client's shouldOverrideUrlLoading with the question page and a query changes
		// the marks just as tapping such a link would, with no page loaded.
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, WelcomeActivity.QUE_PATH + "appquestion1.aspx?" + query);
	}

	static String question(Activity activity) {
		// Keeps the digits after questionno= in the last loaded URL, e.g. a URL ending
		// "?questionno=1007&ifall=1" gives "1007"; a URL without that parameter comes back
		// unchanged.
		return shadowOf((WebView) activity.findViewById(R.id.wv_examque)).getLastLoadedUrl().replaceAll(".*questionno=(\\d+).*", "$1");
	}

	/**
	 * The walk, the marks and the favourites of QuestionShowErrorActivity and
	 * QuestionShowFavoriteActivity, opened on POINT with 1007 and 1009.
	 */
	static void walkMarkAndKeep(Activity show) {
		View root = show.getWindow().getDecorView(), next = show.findViewById(R.id.btn_question_next),
				previous = show.findViewById(R.id.btn_question_previous);
		assertEquals(POINT, TestSupport.text(root, R.id.tv_question_title));
		assertEquals("2", TestSupport.text(root, R.id.tv_question_total));
		assertFalse(previous.isEnabled());
		String first = question(show);
		next.performClick();
		String q = question(show);
		// Which of 1007 and 1009 comes first is not fixed, so only the pair is checked; after Next
		// the counter reads 2 and Next is disabled at the end.
		assertEquals(Set.of("1007", "1009"), Set.of(first, q));
		assertEquals("2", TestSupport.text(root, R.id.tv_question_number));
		assertFalse(next.isEnabled());

		WebView wv = show.findViewById(R.id.wv_examque);
		// Finishing the page load shows the bottom bar, and que_button1 appears only for 1007, the
		// question with a video.
		shadowOf(wv).getWebViewClient().onPageFinished(wv, shadowOf(wv).getLastLoadedUrl());
		assertEquals(View.VISIBLE, show.findViewById(R.id.llayout_question_bottom1).getVisibility());
		assertEquals(q.equals("1007") ? View.VISIBLE : View.GONE, show.findViewById(R.id.que_button1).getVisibility());

		QuestionErrorDao errors = new QuestionErrorDao(show);
		// Marking right then error flips the mark back and keeps the question in the table.
		link(show, R.id.wv_examque, "questionno=" + q + "&ifall=1&action=right");
		assertTrue(errors.isRight(q));
		link(show, R.id.wv_examque, "questionno=" + q + "&ifall=1&action=error");
		assertFalse(errors.isRight(q));
		assertTrue(errors.isExistQuestion(q));

		QuestionFavoriteDao favorites = new QuestionFavoriteDao(show);
		// The starting favourite state is read first so the check holds either way: one click
		// toggles it and the button text offers the opposite action, and a second click restores
		// it.
		boolean kept = favorites.isFavoriteQue(q);
		show.findViewById(R.id.que_button3).performClick();
		assertEquals(!kept, favorites.isFavoriteQue(q));
		assertEquals(kept ? "收藏试题" : "取消收藏", TestSupport.text(root, R.id.que_button3_text3));
		show.findViewById(R.id.que_button3).performClick();
		assertEquals(kept, favorites.isFavoriteQue(q));
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());

		// Back on the first question, Previous is disabled again and Next is enabled.
		previous.performClick();
		assertEquals(first, question(show));
		assertFalse(previous.isEnabled());
		assertTrue(next.isEnabled());
	}

	@Test
	public void withNoWrongAnswersTheBookSaysSo() {
		// With an empty error table the tab shows this dialog and adds no bank buttons; waitFor
		// lets the load finish before checking.
		ExamPaperTest.tab(tabs, 3);
		TestSupport.waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("没有做错的题目", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(0, ((ViewGroup) tabs.findViewById(R.id.llayout_examerror_addbtn)).getChildCount());
	}

	@Test
	public void questionsMarkedWrongInPracticeOrInAPaperAreListedUnderTheirPointsAndOpen() {
		// practice 高考题 > ... > POINT shows 1007 first; its page's "wrong" link
		ExamPaperTest.tab(tabs, 1);
		openPoint(ExamPaperTest.loaded(tabs, R.id.lv_exeque_category));
		QuestionShowActivity practice = (QuestionShowActivity) TestSupport.startNext(tabs);
		TestSupport.waitFor("the first question", () -> shadowOf((WebView) practice.findViewById(R.id.wv_examque)).getLastLoadedUrl() != null);
		assertEquals("1007", question(practice));
		link(practice, R.id.wv_examque, "questionno=1007&ifall=1&action=error");
		// 1009 is the Shanghai paper's fourth question
		ExamPaperActivity paper = ExamPaperTest.open(tabs, ExamPaperTest.papers(tabs), "2023年上海市高考数学模拟卷").get();
		// 1009 is marked wrong from the Shanghai paper's fourth question, reached by jumping to
		// it.
		ExamPaperTest.jump(paper, "4");
		ExamPaperTest.videoReplies();
		link(paper, R.id.wv_examcontent, "questionno=1009&count=4&ifall=1&action=error");

		ExamPaperTest.tab(tabs, 3);
		ListView tree = ExamPaperTest.loaded(tabs, R.id.lv_exemerror_category);
		ViewGroup banks = tabs.findViewById(R.id.llayout_examerror_addbtn);
		// Bank buttons and chapter rows come in a fixed order, and both the section row and the
		// POINT row count the two questions.
		assertEquals(List.of("高考题", "模拟题", "同步练习"), List.of(((TextView) banks.getChildAt(0)).getText().toString(),
				((TextView) banks.getChildAt(1)).getText().toString(), ((TextView) banks.getChildAt(2)).getText().toString()));
		assertEquals(List.of("集合与函数", "三角函数", "数列"), ExamPaperTest.texts(tree, R.id.text_name));
		View[] rows = openPoint(tree);
		assertEquals("2道题", TestSupport.text(rows[0], R.id.text_total));
		assertEquals("2道题", TestSupport.text(rows[1], R.id.text_total));
		Activity book = TestSupport.startNext(tabs);
		// The book opens under its own title and then gets the same walk, marking and favourites
		// checks as walkMarkAndKeep.
		assertEquals("错  题  库", TestSupport.text(book.getWindow().getDecorView(), R.id.textview_questionshow));
		walkMarkAndKeep(book);

		// only 1009 is in 同步练习
		banks.getChildAt(2).performClick();
		// Switching bank reloads the tree, and POINT now counts only 1009.
		rows = openPoint(ExamPaperTest.loaded(tabs, R.id.lv_exemerror_category));
		assertEquals("1道题", TestSupport.text(rows[1], R.id.text_total));
	}

	@Test
	public void sectionsKeepTheirOrderUnderTheirChapter() {
		// One wrong question is enough to build the tree; expanding 集合与函数 puts its sections 集合 and
		// 函数的性质 straight under it, before the next chapter.
		new QuestionErrorDao(tabs).insertData("1001", "True", 0);
		ExamPaperTest.tab(tabs, 3);
		ListView tree = ExamPaperTest.loaded(tabs, R.id.lv_exemerror_category);
		TestSupport.clickRow(tree, R.id.text_name, "集合与函数");
		assertEquals(List.of("集合与函数", "集合", "函数的性质", "三角函数", "数列"), ExamPaperTest.texts(tree, R.id.text_name));
	}

	@Test
	public void theBookFollowsTheWrongQuestionsWhenTheirNumberStaysTheSame() {
		QuestionErrorDao errors = new QuestionErrorDao(tabs);
		errors.insertData("1007", "True", 0);
		ExamPaperTest.tab(tabs, 3);
		ExamPaperTest.loaded(tabs, R.id.lv_exemerror_category);
		// The number of wrong questions stays 1 while the question changes from 1007 to 1005, so
		// leaving and returning to the tab must still rebuild the tree and the new point shows
		// 1道题.
		errors.update("1007", 1);
		errors.insertData("1005", "False", 0); // 三角函数 > 三角恒等变换 > 两角和与差的公式
		ExamPaperTest.tab(tabs, 1);
		ExamPaperTest.tab(tabs, 3);
		// Three bank buttons again show that the book has been rebuilt.
		TestSupport.waitFor("the book again", () -> ((ViewGroup) tabs.findViewById(R.id.llayout_examerror_addbtn)).getChildCount() == 3);
		ListView tree = ExamPaperTest.loaded(tabs, R.id.lv_exemerror_category);
		TestSupport.clickRow(tree, R.id.text_name, "三角函数");
		TestSupport.clickRow(tree, R.id.text_name, "三角恒等变换");
		assertEquals("1道题", TestSupport.text(TestSupport.clickRow(tree, R.id.text_name, "两角和与差的公式"), R.id.text_total));
	}

	@Test
	public void theAnswerPadGetsEachPageAtItsOwnHeight() {
		new QuestionErrorDao(tabs).insertData("1007", "True", 0);
		new QuestionErrorDao(tabs).insertData("1009", "False", 0);
		ExamPaperTest.tab(tabs, 3);
		openPoint(ExamPaperTest.loaded(tabs, R.id.lv_exemerror_category));
		Activity book = TestSupport.startNext(tabs);
		WebView wv = book.findViewById(R.id.wv_examque);
		wv.setRight(320); // Robolectric's WebView gets no frame from layout: a page's size
		wv.setBottom(231);
		book.findViewById(R.id.btn_question_answer).performClick();
		// The screenshot taken when the answer pad opens has the WebView's current height: 231,
		// then 400 after Next and the taller page.
		assertEquals(231, QuestionShow.questionbt.getHeight());
		book.findViewById(R.id.btn_question_next).performClick();
		wv.setBottom(400); // a longer question
		book.findViewById(R.id.btn_question_answer).performClick();
		assertEquals(400, QuestionShow.questionbt.getHeight());
	}

	@Test
	public void aFailedLookUpStillBuildsTheBookAndIsMadeAgainNextTime() {
		QuestionErrorDao errors = new QuestionErrorDao(tabs);
		errors.insertData("1009", "False", 0);
		ExamPaperTest.tab(tabs, 3);
		ExamPaperTest.loaded(tabs, R.id.lv_exemerror_category); // banks and points now cached
		// 1007 is added just before the server goes down, so the lookup for its points fails while
		// the book must still show its three banks.
		errors.insertData("1007", "True", 0);
		TestSupport.serverDown();
		try {
			ExamPaperTest.tab(tabs, 1);
			ExamPaperTest.tab(tabs, 3);
			TestSupport.waitFor("the banks", () -> ((ViewGroup) tabs.findViewById(R.id.llayout_examerror_addbtn)).getChildCount() == 3);
		} finally {
			TestSupport.serverUp();
		}
		// With the server back, the next visit looks up again and POINT counts both 1007 and 1009.
		ExamPaperTest.tab(tabs, 1);
		ExamPaperTest.tab(tabs, 3);
		TestSupport.waitFor("the book again", () -> ((ViewGroup) tabs.findViewById(R.id.llayout_examerror_addbtn)).getChildCount() == 3);
		View[] rows = openPoint(ExamPaperTest.loaded(tabs, R.id.lv_exemerror_category));
		assertEquals("2道题", TestSupport.text(rows[1], R.id.text_total));
	}

	@Test
	public void aBankListThatFailedIsFetchedOnTheNextVisit() {
		new QuestionErrorDao(tabs).insertData("1009", "False", 0);
		ExamPaperTest.tab(tabs, 3);
		TestSupport.runUntilReply(FragmentExeError.class, 3); // the question's points
		TestSupport.serverDown();
		try {
			TestSupport.expectLoadFailure(); // GetAppQbank
		} finally {
			TestSupport.serverUp();
		}
		// The next visit must fetch the bank list again instead of keeping the failure, after
		// which POINT shows 1009.
		ExamPaperTest.tab(tabs, 1);
		ExamPaperTest.tab(tabs, 3);
		View[] rows = openPoint(ExamPaperTest.loaded(tabs, R.id.lv_exemerror_category));
		assertEquals("1道题", TestSupport.text(rows[1], R.id.text_total));
	}

	@Test
	public void aQuestionMarkedRightLeavesTheBook() {
		QuestionErrorDao errors = new QuestionErrorDao(tabs);
		errors.insertData("1007", "True", 0);
		errors.insertData("1009", "False", 0);
		ExamPaperTest.tab(tabs, 3);
		openPoint(ExamPaperTest.loaded(tabs, R.id.lv_exemerror_category));
		Activity book = TestSupport.startNext(tabs);
		// Marking the question on screen right removes it from the table, so on return POINT
		// counts 1 instead of 2.
		link(book, R.id.wv_examque, "questionno=" + question(book) + "&ifall=1&action=right");

		ExamPaperTest.tab(tabs, 3);
		TestSupport.waitFor("the book again", () -> ((ViewGroup) tabs.findViewById(R.id.llayout_examerror_addbtn)).getChildCount() == 3);
		View[] rows = openPoint(ExamPaperTest.loaded(tabs, R.id.lv_exemerror_category));
		assertEquals("1道题", TestSupport.text(rows[1], R.id.text_total));
	}
}
