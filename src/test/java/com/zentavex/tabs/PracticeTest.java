/*
 * Drives QuestionShowActivity and QuestionSearchActivity, checking which question page the WebView
 * was last told to load, along with counters, button states and local database rows. open builds
 * the practice page from the extras the bank list passes and waits for the first URL; loaded()
 * then plays the page-finished callback by hand. search swaps show and web to a search activity,
 * so url, click, text and loaded serve both screens. leaveAndReopen runs pause, stop and destroy
 * before a new open, which is how tests see what is kept: the position per bank and point,
 * favourites and right or wrong marks. Tests that stop the server restart it in finally.
 */
package com.zentavex.tabs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.app.Activity;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zentavex.TestSupport;
import com.zentavex.database.QuestionErrorDao;
import com.zentavex.database.QuestionFavoriteDao;
import com.zentavex.database.QuestionTypeDao;
import com.zentavex.iaskuseniormath.MainTabActivity;
import com.zentavex.iaskuseniormath.QuestionSearchActivity;
import com.zentavex.iaskuseniormath.QuestionShowActivity;
import com.zentavex.iaskuseniormath.R;
import com.zentavex.iaskuseniormath.UserOnlinePayActivity;
import com.zentavex.iaskuseniormath.VideoPlayActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Practice on point 311 of bank 1 (等差数列的前n项和): questions 1007 (with a video) and 1009; and the
 * search, whose results are practised the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class PracticeTest {
	/**
	 * Set only by open; show and web may instead hold the search activity and its WebView.
	 */
	private ActivityController<QuestionShowActivity> controller;
	private Activity show;
	private WebView web;

	@Before
	public void setUp() {
		TestSupport.reset();
		// A static user name the activities read; the pay-dialog test expects it back as
		// UserOnlinePayActivity.USERNAME.
		MainTabActivity.username = "student1";
	}

	/** Opens the point as the question bank list does and waits for the first page. */
	private void open() {
		open("1", "311", "等差数列的前n项和", 2);
	}

	private void open(String bank, String point, String title, int count) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuestionShowActivity.class)
				.putExtra("question_bank", bank).putExtra("question_kpoint", point)
				.putExtra("question_title", title).putExtra("question_count", count);
		controller = Robolectric.buildActivity(QuestionShowActivity.class, intent).setup();
		show = controller.get();
		web = (WebView) show.findViewById(R.id.wv_examque);
		TestSupport.waitFor("the first question", () -> url() != null);
		loaded();
	}

	private String url() {
		return shadowOf(web).getLastLoadedUrl();
	}

	private static String page(String questionno) {
		return "http://web.example/que/appquestion1.aspx?button=0&questionno=" + questionno;
	}

	private void loaded() {
		shadowOf(web).getWebViewClient().onPageFinished(web, url());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		show.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		// Looks up from the decor view, so ids anywhere in the window are found.
		return TestSupport.text(show.getWindow().getDecorView(), id);
	}

	private void leaveAndReopen() {
		controller.pause().stop().destroy();
		open();
	}

	@Test
	public void firstQuestionLoads() {
		open();
		assertEquals(page("1007"), url());
		assertEquals("等差数列的前n项和", text(R.id.tv_question_title));
		assertEquals("1", text(R.id.tv_question_number));
		assertEquals("2", text(R.id.tv_question_total));
		assertEquals(View.VISIBLE, show.findViewById(R.id.llayout_question_bottom1).getVisibility());
		// 1007 has a video, so the video button shows; for 1009 it is gone.
		assertEquals(View.VISIBLE, show.findViewById(R.id.que_button1).getVisibility());
	}

	@Test
	public void nextAndPreviousWalkTheListAndStopAtItsEnds() {
		open();
		View previous = show.findViewById(R.id.btn_question_previous), next = show.findViewById(R.id.btn_question_next);
		assertTrue(!previous.isEnabled() && next.isEnabled());
		click(R.id.btn_question_next);
		loaded();
		assertEquals(page("1009"), url());
		assertEquals("2", text(R.id.tv_question_number));
		assertEquals(View.GONE, show.findViewById(R.id.que_button1).getVisibility());
		assertTrue(previous.isEnabled() && !next.isEnabled());
		click(R.id.btn_question_previous);
		assertEquals(page("1007"), url());
		assertTrue(!previous.isEnabled() && next.isEnabled());
	}

	@Test
	public void thePositionIsKeptForThePoint() {
		open();
		leaveAndReopen(); // left at the first question: a stored page 0
		click(R.id.btn_question_next);
		// Leaving at the second question keeps index 1 for bank 1, point 311, and the new activity
		// opens there.
		leaveAndReopen();
		assertEquals(page("1009"), url());
		assertEquals("2", text(R.id.tv_question_number));
		assertFalse(show.findViewById(R.id.btn_question_next).isEnabled());
	}

	@Test
	public void aKeptPositionBeyondAShorterListOpensItsLastQuestion() {
		// Stores position 5 under key 1:311 (bank:point); with only two questions the point opens
		// at its last, 1009.
		new QuestionTypeDao(RuntimeEnvironment.getApplication()).addData("1:311", 5);
		open();
		assertEquals(page("1009"), url());
		assertEquals("2", text(R.id.tv_question_number));
		assertFalse(show.findViewById(R.id.btn_question_next).isEnabled());
	}

	@Test
	public void aFailedLoadSaysSoAndClosesThePoint() {
		TestSupport.serverDown();
		try {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuestionShowActivity.class)
					.putExtra("question_bank", "1").putExtra("question_kpoint", "311");
			show = Robolectric.buildActivity(QuestionShowActivity.class, intent).setup().get();
			TestSupport.expectLoadFailure();
		} finally {
			TestSupport.serverUp();
		}
		assertTrue(show.isFinishing());
	}

	@Test
	public void aPositionKeptInOneBankIsNotUsedForAnother() {
		open("2", "111", "集合的运算", 2); // 1001, 1004
		// Leaves bank 2's point 111 at its second question, 1004.
		click(R.id.btn_question_next);
		controller.pause().stop().destroy();
		open("1", "111", "集合的运算", 1); // 1001 alone
		assertEquals(page("1001"), url());
		assertEquals("1", text(R.id.tv_question_number));
	}

	@Test
	public void theAnswerPadOpensForTheQuestionShown() {
		open();
		click(R.id.btn_question_next);
		loaded();
		web.setRight(320); // Robolectric's WebView gets no frame from layout: a page's size
		web.setBottom(231);
		click(R.id.btn_question_answer);
		// The pad is for the question shown, 1009 after one next, not for the point's first
		// question.
		assertEquals("1009", shadowOf(show).getNextStartedActivity().getStringExtra("questionno"));
	}

	@Test
	public void theFavouriteTogglesAndPersists() {
		open();
		click(R.id.que_button3);
		assertEquals("取消收藏", text(R.id.que_button3_text3));
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		leaveAndReopen();
		// The new activity reads the favourite back from the database.
		assertEquals("取消收藏", text(R.id.que_button3_text3));
		click(R.id.que_button3);
		assertEquals("收藏试题", text(R.id.que_button3_text3));
		assertFalse(new QuestionFavoriteDao(show).isFavoriteQue("1007"));
	}

	@Test
	public void pageLinksRecordTheMarkAndRightQuestionsComeLast() {
		open();
		QuestionErrorDao marks = new QuestionErrorDao(show);
		String link = "http://web.example/que/appquestion1.aspx?questionno=1007&ifall=1&action=";
		// The client takes the mark link over: it returns true, loads the link with &button=0
		// appended and records 1007 as wrong.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link + "error"));
		assertEquals(link + "error&button=0", url());
		assertTrue(marks.isExistQuestion("1007") && !marks.isRight("1007"));
		// The right link for the same question replaces the wrong mark.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link + "right");
		assertEquals(link + "right&button=0", url());
		assertTrue(marks.isRight("1007"));
		leaveAndReopen();
		// 1007, now marked right, moves behind 1009 in the reopened list.
		assertEquals(page("1009"), url());
		click(R.id.btn_question_next);
		assertEquals(page("1007"), url());
	}

	@Test
	public void unpaidUsersGetThePayDialogWhoseYesOpensThePrices() {
		open();
		AlertDialog dialog = null;
		// Each of the three buttons opens a new pay dialog for an unpaid user; the previous one is
		// dismissed first so each check sees a fresh dialog.
		for (int id : new int[] { R.id.que_button1, R.id.que_button2, R.id.que_button4 }) {
			if (dialog != null) {
				dialog.dismiss();
			}
			click(id);
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(latest != dialog && latest.isShowing());
			dialog = latest;
		}
		// None of the taps changed the page or recorded a mark.
		assertEquals(page("1007"), url());
		assertFalse(new QuestionErrorDao(show).isExistQuestion("1007"));
		assertTrue(shadowOf(dialog).getMessage().toString().contains("购买VIP"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView prices = (ListView) TestSupport.startNext(show).findViewById(R.id.lv_examuser_vipbuy);
		assertEquals("student1", UserOnlinePayActivity.USERNAME);
		TestSupport.waitFor("the prices", () -> prices.getAdapter() != null && prices.getAdapter().getCount() == 3);
	}

	@Test
	public void afterRegistrationTheAnalysesWork() {
		TestSupport.registerInApp();
		open();
		// que_button2 toggles between ifall=1 and ifall=0 on the current question's page.
		click(R.id.que_button2);
		assertEquals(page("1007") + "&ifall=1", url());
		click(R.id.que_button2);
		assertEquals(page("1007") + "&ifall=0", url());
		// que_button4 loads the page with action=right and records 1007 as right.
		click(R.id.que_button4);
		assertEquals(page("1007") + "&ifall=1&action=right", url());
		assertTrue(new QuestionErrorDao(show).isRight("1007"));
		click(R.id.que_button1);
		// A one-slot array lets the lambda store the intent it polls for, since lambdas capture
		// only effectively final locals.
		Intent[] video = new Intent[1];
		TestSupport.waitFor("the video", () -> (video[0] = shadowOf(show).getNextStartedActivity()) != null);
		assertEquals(VideoPlayActivity.class.getName(), video[0].getComponent().getClassName());
		assertEquals("http://web.example/que/videos/1007_7.mp4", video[0].getStringExtra("video_path"));
		assertEquals("1007", video[0].getStringExtra("questionid"));
	}

	private void search(String text, String first) {
		// The search activity is created once per test; later searches reuse it and its WebView.
		if (!(show instanceof QuestionSearchActivity)) {
			show = Robolectric.setupActivity(QuestionSearchActivity.class);
			web = (WebView) show.findViewById(R.id.wv_search_question);
		}
		((EditText) show.findViewById(R.id.et_search_content)).setText(text);
		click(R.id.img_btn_search);
		// null means no result page is expected, so nothing is awaited.
		if (first != null) {
			TestSupport.waitFor("question " + first, () -> page(first).equals(url()));
			loaded();
		}
	}

	@Test
	public void searchingBlankTextShowsTheDialog() {
		search("", null);
		assertEquals("输入内容不能为空", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		TestSupport.settle();
		assertNull(url());
	}

	@Test
	public void aSearchFindsTheQuestionsOfTheChosenType() {
		search("函数", "1002");
		// 函数 matches 1002, 1003 and 1010, the questions the walk test steps through.
		assertEquals("3", text(R.id.tv_search_total));
		assertEquals(View.VISIBLE, show.findViewById(R.id.llayout_searchque_result).getVisibility());
		click(R.id.spinner_que_type);
		PopupWindow types = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) types.getContentView().findViewById(R.id.lv_spinner_select);
		// Position 2 of the type list is 多选题; tapping it sets the spinner text and closes the
		// pop-up.
		list.getAdapter().getView(2, null, list).findViewById(R.id.btn_spinner_select).performClick();
		assertEquals("多选题", text(R.id.spinner_que_type));
		assertFalse(types.isShowing());
		// The same text limited to that type finds 1003 alone, so next stays off.
		search("函数", "1003");
		assertEquals("1", text(R.id.tv_search_total));
		assertFalse(show.findViewById(R.id.btn_quesearch_next).isEnabled());
	}

	@Test
	public void aSearchWithNoResultLeavesNextOff() {
		search("等比", "1008");
		search("导数", null);
		// The total is awaited because no page load signals an empty result.
		TestSupport.waitFor("no result", () -> "0".equals(text(R.id.tv_search_total)));
		assertFalse(show.findViewById(R.id.btn_quesearch_next).isEnabled());
		assertEquals(View.GONE, show.findViewById(R.id.btn_question_search_answer).getVisibility());
		assertEquals(View.GONE, show.findViewById(R.id.llayout_quesearch_bottom1).getVisibility());
	}

	@Test
	public void aFailedSearchSaysSoOnce() {
		search("函数", "1002");
		TestSupport.serverDown();
		try {
			// After a three-result search next was on; the failed search must turn it and the
			// answer button off.
			search("导数", null);
			TestSupport.expectLoadFailure();
		} finally {
			TestSupport.serverUp();
		}
		assertFalse(show.findViewById(R.id.btn_quesearch_next).isEnabled());
		assertEquals(View.GONE, show.findViewById(R.id.btn_question_search_answer).getVisibility());
	}

	@Test
	public void theSearchResultsWalkLikePractice() {
		search("函数", "1002");
		View previous = show.findViewById(R.id.btn_quesearch_previous), next = show.findViewById(R.id.btn_quesearch_next);
		assertFalse(previous.isEnabled());
		// Next walks 1002, 1003, 1010 and previous walks back, each end disabling its own button.
		click(R.id.btn_quesearch_next);
		assertEquals(page("1003"), url());
		assertTrue(previous.isEnabled() && next.isEnabled());
		click(R.id.btn_quesearch_next);
		assertEquals(page("1010"), url());
		assertEquals("3", text(R.id.tv_search_number));
		assertFalse(next.isEnabled());
		click(R.id.btn_quesearch_previous);
		click(R.id.btn_quesearch_previous);
		assertEquals(page("1002"), url());
		assertEquals("1", text(R.id.tv_search_number));
		assertTrue(!previous.isEnabled() && next.isEnabled());
	}
}
