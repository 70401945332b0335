/*
 * Exercises the exam-paper screens under Robolectric. The third tab of MainTabActivity lists
 * papers, either all at once or grouped by province, and tapping one starts ExamPaperActivity.
 * That activity shows one question at a time in a WebView and moves with next, previous or a typed
 * number. setUp resets TestSupport, clears the papers fragment's static cache and logs in, so each
 * test begins on a tab that fetches anew. Tests chain the static helpers as tab, loaded and open,
 * then jump, videoReplies and answer, and FavoriteTest reuses them; page() cuts the WebView's last
 * URL down to the question number and position that most assertions compare.
 */
package com.zentavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.zentavex.database.QuestionPlayRecordDao;
import com.zentavex.entity.ExamPaper;
import com.zentavex.fragment.FragmentExePaper;
import com.zentavex.iaskuseniormath.AnswerQuestionActivity;
import com.zentavex.iaskuseniormath.ExamPaperActivity;
import com.zentavex.iaskuseniormath.MainTabActivity;
import com.zentavex.iaskuseniormath.R;
import com.zentavex.iaskuseniormath.VideoPlayActivity;
import com.zentavex.iaskuseniormath.WelcomeActivity;
import com.zentavex.manager.ZentavexManager;
import com.zentavex.runnable.GetQuevideourlThread;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExamPaperTest {
	/**
	 * The groups are the paper's sections in order, five questions in all. The position a page
	 * reports counts across sections, so 1003 is third and 1006 is fifth.
	 */
	static final String BEIJING = "2023年北京市高考数学模拟卷"; // 1001,1002 | 1003 | 1005 | 1006
	private MainTabActivity tabs;

	@Before
	public void setUp() {
		TestSupport.reset();
		// Cleared before the tabs are built, so the papers tab fetches its lists instead of
		// reusing ones kept in the fragment's static fields.
		freshPapers();
		tabs = TestSupport.mainTabs("student1").get();
	}

	/** The papers tab as at a start: nothing loaded, all papers shown. */
	static void freshPapers() {
		// Arguments come as field name and value pairs: EXAM_STATE goes back to 1, and both cached
		// lists, all papers and by province, become null.
		TestSupport.setStatic(FragmentExePaper.class, "EXAM_STATE", 1, "allExam", null, "examPaperByProvince", null);
	}

	/**
	 * Clicks the tab widget's child at a zero-based index, so 2 is the third tab and 4 the fifth.
	 */
	static void tab(MainTabActivity tabs, int index) {
		((ViewGroup) tabs.findViewById(android.R.id.tabs)).getChildAt(index).performClick();
	}

	/** The list, once shown with rows. */
	static ListView loaded(Activity activity, int id) {
		// A one-element array lets the lambda keep the view it found, since a lambda may only
		// capture effectively final locals.
		ListView[] list = new ListView[1];
		// The condition is false for a missing view, for a list without an adapter and for an
		// empty adapter alike, so the list is returned only once it has rows.
		TestSupport.waitFor("the list", () -> (list[0] = activity.findViewById(id)) != null && list[0].getAdapter() != null
				&& list[0].getAdapter().getCount() > 0);
		return list[0];
	}

	/** The papers tab (the third) with its list loaded. */
	static ListView papers(MainTabActivity tabs) {
		tab(tabs, 2);
		return loaded(tabs, R.id.lv_exam_paper);
	}

	/** Taps the named paper in a list of papers and starts the ExamPaperActivity it asks for. */
	static ActivityController<ExamPaperActivity> open(MainTabActivity tabs, ListView list, String name) {
		// The tap only makes the tabs ask for the activity. The intent is read from the shadow and
		// the activity is then built by hand with it.
		TestSupport.clickRow(list, R.id.tv_exampaper_name, name);
		Intent intent = shadowOf(tabs).getNextStartedActivity();
		assertEquals(ExamPaperActivity.class.getName(), intent.getComponent().getClassName());
		// setup() takes the activity through create, start, resume and visible, so its first
		// question is loaded when this returns. Callers keep the controller when they must pause
		// and resume it.
		return Robolectric.buildActivity(ExamPaperActivity.class, intent).setup();
	}

	/** Types a number in the field and leaves it, which jumps there. */
	static void jump(ExamPaperActivity paper, String number) {
		EditText et = paper.findViewById(R.id.et_exampaper_number);
		// The field acts when it loses focus, so it must hold focus before the text is set and
		// then give it up.
		et.requestFocus();
		et.setText(number);
		et.clearFocus();
		// Runs what the focus change left on the main looper, so the new page is loaded before the
		// caller checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the pending video look-ups (GetQuevideourlThread) answer. */
	static void videoReplies() {
		// Polls every live thread in the JVM until none is a GetQuevideourlThread. The idle below
		// then runs whatever those threads left on the main looper.
		TestSupport.waitFor("the video replies", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t instanceof GetQuevideourlThread));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clicks the answer button. Robolectric's WebView takes no frame from layout (its setFrame goes to
	 * a provider that does nothing), so it gets the size a device would give it, for the snapshot
	 * answer() takes.
	 */
	static void answer(ExamPaperActivity paper) {
		View wv = paper.findViewById(R.id.wv_examcontent);
		// Writes View's own edge fields directly, bypassing the setFrame call that does nothing
		// here.
		TestSupport.setField(wv, View.class, "mRight", 320, "mBottom", 300);
		paper.findViewById(R.id.btn_exampaper_answer).performClick();
	}

	static String page(ExamPaperActivity paper) {
		// Strips the server path and the fixed page prefix, so a URL reads like
		// questionno=1001&count=1. A URL without that prefix comes back whole and shows in the
		// failed comparison.
		return shadowOf((WebView) paper.findViewById(R.id.wv_examcontent)).getLastLoadedUrl()
				.replace(WelcomeActivity.QUE_PATH + "appquestion1.aspx?button=0&", "");
	}

	/**
	 * Returns one string per adapter row, made of the texts of the given view ids joined with no
	 * separator, so a province's name and its total read as one string.
	 */
	static List<String> texts(ListView list, int... ids) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built afresh with no recycled view, so rows off screen are read as well
			// as visible ones.
			View row = list.getAdapter().getView(i, null, list);
			StringBuilder b = new StringBuilder();
			for (int id : ids) {
				b.append(TestSupport.text(row, id));
			}
			texts.add(b.toString());
		}
		return texts;
	}

	@Test
	public void papersAreListedByNameAndOpenAtTheirFirstQuestion() {
		ListView list = papers(tabs);
		assertEquals(List.of(BEIJING, "2023年上海市高考数学模拟卷", "2024年北京市海淀区期中数学卷", "高中数学综合练习卷",
				"2023年广东省高考数学模拟卷"), texts(list, R.id.tv_exampaper_name));

		ExamPaperActivity paper = open(tabs, list, BEIJING).get();
		View root = paper.getWindow().getDecorView();
		assertEquals(BEIJING, TestSupport.text(root, R.id.tv_exampaper_que_name));
		// The header is tab-separated: the section's type, its question count, the position within
		// the section, the section's total points and the points per question, here 2 × 5 = 10.
		assertEquals("单选题\t共2题\t当前第1题\t共10分\t每题5分", TestSupport.text(root, R.id.tv_exampaper_msg));
		// Counts the whole paper across its four sections, the five numbers grouped in BEIJING's
		// comment.
		assertEquals("共5题", TestSupport.text(root, R.id.tv_exampaper_allque));
		assertEquals("1", TestSupport.text(root, R.id.et_exampaper_number));
		assertEquals("questionno=1001&count=1", page(paper));
		// At the first question there is nothing to go back to, so only next is enabled.
		assertFalse(paper.findViewById(R.id.btn_exampaper_previous).isEnabled());
		assertTrue(paper.findViewById(R.id.btn_exampaper_next).isEnabled());
	}

	@Test
	public void byProvinceListsProvincesInPinyinOrderWithOthersLastAndOpensTheirPapers() {
		ListView list = papers(tabs);
		tabs.findViewById(R.id.btn_exampaper_asprovince).performClick();
		// The count is read through the same ListView, so switching to provinces refills that list
		// rather than showing another.
		TestSupport.waitFor("the provinces", () -> list.getAdapter().getCount() == 4);
		// Each row joins the name view and the total view, so a province's name and its paper
		// count read together.
		assertEquals(List.of("北京(共2份试卷)", "广东(共1份试卷)", "上海(共1份试卷)", "其他(共1份试卷)"),
				texts(list, R.id.tv_paper_byprovince_name, R.id.tv_paper_byprovince_total));

		// Tapping a province shows that province's papers in a separate list, with the province
		// named above it.
		TestSupport.clickRow(list, R.id.tv_paper_byprovince_name, "北京");
		ListView byProvince = loaded(tabs, R.id.lv_exampaper_byprovince);
		assertEquals("北京", TestSupport.text(tabs.getWindow().getDecorView(), R.id.tv_exampaper_province));
		assertEquals(List.of(BEIJING, "2024年北京市海淀区期中数学卷"), texts(byProvince, R.id.tv_exampaper_name));

		ExamPaperActivity paper = open(tabs, byProvince, "2024年北京市海淀区期中数学卷").get();
		assertEquals("共3题", TestSupport.text(paper.getWindow().getDecorView(), R.id.tv_exampaper_allque));
		// Papers can share questions: this one opens at 1002, the BEIJING paper's second question.
		assertEquals("questionno=1002&count=1", page(paper));
	}

	@Test
	public void paperListsThatCannotBeFetchedSaySo() {
		ListView list = papers(tabs);
		tabs.findViewById(R.id.btn_exampaper_asprovince).performClick();
		TestSupport.waitFor("the provinces", () -> list.getAdapter().getCount() == 4);
		// Taken down only once the provinces are shown, so each later click needs a fetch that has
		// to fail.
		TestSupport.serverDown();
		try {
			TestSupport.clickRow(list, R.id.tv_paper_byprovince_name, "北京");
			TestSupport.expectLoadFailure();
			tabs.findViewById(R.id.btn_exampaper_byprovince_back).performClick();
			// Clears the cached all-papers list; otherwise the all button could show it without
			// fetching, and no failure would come.
			freshPapers();
			tabs.findViewById(R.id.btn_exampaper_all).performClick();
			TestSupport.expectLoadFailure();
			tabs.findViewById(R.id.btn_exampaper_asprovince).performClick();
			TestSupport.expectLoadFailure();
		} finally {
			// Runs in finally so the server is up again even when an assertion fails.
			TestSupport.serverUp();
		}
	}

	@Test
	public void provincesChosenWhileAllPapersLoadStayListed() {
		ListView list = papers(tabs);
		tabs.findViewById(R.id.btn_exampaper_asprovince).performClick();
		TestSupport.waitFor("the provinces", () -> list.getAdapter().getCount() == 4);
		// Only the all-papers cache is cleared, so the all button has to fetch while the
		// still-cached provinces can show at once.
		TestSupport.setStatic(FragmentExePaper.class, "allExam", null);
		tabs.findViewById(R.id.btn_exampaper_all).performClick(); // a fetch without a dialog
		tabs.findViewById(R.id.btn_exampaper_asprovince).performClick(); // the provinces at once
		// Delivers the all-papers reply only after the provinces are on screen; the checks below
		// show that this late reply does not replace them.
		TestSupport.runUntilReply(FragmentExePaper.class, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, list.getAdapter().getCount());
		assertEquals(List.of("北京(共2份试卷)", "广东(共1份试卷)", "上海(共1份试卷)", "其他(共1份试卷)"),
				texts(list, R.id.tv_paper_byprovince_name, R.id.tv_paper_byprovince_total));
	}

	@Test
	public void nextPreviousAndATypedNumberMoveAcrossSections() {
		ExamPaperActivity paper = open(tabs, papers(tabs), BEIJING).get();
		View next = paper.findViewById(R.id.btn_exampaper_next), previous = paper.findViewById(R.id.btn_exampaper_previous);
		View root = paper.getWindow().getDecorView();
		// Two steps from 1001 pass 1002 and cross into the second section, whose header restarts
		// at its first question.
		next.performClick();
		next.performClick();
		assertEquals("questionno=1003&count=3", page(paper));
		assertEquals("多选题\t共1题\t当前第1题\t共5分\t每题5分", TestSupport.text(root, R.id.tv_exampaper_msg));
		assertEquals("3", TestSupport.text(root, R.id.et_exampaper_number));
		// Stepping back re-enters the first section at its second question.
		previous.performClick();
		assertEquals("questionno=1002&count=2", page(paper));
		assertEquals("单选题\t共2题\t当前第2题\t共10分\t每题5分", TestSupport.text(root, R.id.tv_exampaper_msg));

		jump(paper, "5");
		assertEquals("questionno=1006&count=5", page(paper));
		assertEquals("解答题\t共1题\t当前第1题\t共12分\t每题12分", TestSupport.text(root, R.id.tv_exampaper_msg));
		// At the fifth and last question next is disabled.
		assertFalse(next.isEnabled());
		assertTrue(previous.isEnabled());
		previous.performClick();
		assertEquals("questionno=1005&count=4", page(paper));
		assertTrue(next.isEnabled());

		// Six is past the five questions, so the number is refused with a toast and the page stays
		// at the fourth.
		jump(paper, "6");
		assertEquals("数字输入有误", ShadowToast.getTextOfLatestToast());
		assertEquals("questionno=1005&count=4", page(paper));

		EditText et = paper.findViewById(R.id.et_exampaper_number);
		et.requestFocus();
		et.setText("");
		// The letter key is dropped and only the digit reaches the field, leaving "2".
		et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2));
		assertEquals("2", et.getText().toString());
	}

	@Test
	public void aPaperWhoseFirstSectionHasOneQuestionWalksOn() {
		ExamPaperActivity paper = open(tabs, papers(tabs), "2023年广东省高考数学模拟卷").get(); // 1002 | 1004 | 1006
		View next = paper.findViewById(R.id.btn_exampaper_next);
		// Even with a one-question first section, next starts enabled because later sections hold
		// more questions.
		assertTrue(next.isEnabled());
		next.performClick();
		assertEquals("questionno=1004&count=2", page(paper));
	}

	@Test
	public void aTypedJumpInAOneQuestionPaperLeavesNextOff() {
		// Builds a one-record paper straight from record XML that getAllExam parses, so no list
		// has to be loaded for it.
		ExamPaper one = ZentavexManager.getAllExam("<records><record><field name='eid'>3009</field>"
				+ "<field name='examname'>单题卷</field><field name='解答题'>12:1006</field></record></records>").get(0);
		// Passed as the question_nos extra, the activity starts on this paper without any list
		// being tapped.
		ExamPaperActivity paper = Robolectric.buildActivity(ExamPaperActivity.class,
				new Intent(tabs, ExamPaperActivity.class).putExtra("question_nos", one)).setup().get();
		jump(paper, "1");
		assertEquals("questionno=1006&count=1", page(paper));
		// Jumping to the only question must not turn next on, because no question follows it.
		assertFalse(paper.findViewById(R.id.btn_exampaper_next).isEnabled());
	}

	@Test
	public void aTypedJumpAfterTheAnswerScreenHidesTheBar() {
		ActivityController<ExamPaperActivity> controller = open(tabs, papers(tabs), BEIJING);
		ExamPaperActivity paper = controller.get();
		videoReplies();
		answer(paper);
		// Pausing and resuming stands for coming back from the answer activity, after which the
		// bottom bar is visible.
		controller.pause().resume();
		View bottom = paper.findViewById(R.id.llayout_exampaper_bottom1);
		assertEquals(View.VISIBLE, bottom.getVisibility());
		jump(paper, "3");
		assertEquals("questionno=1003&count=3", page(paper));
		// A typed jump to another question hides the bar again, as stepping with next does in a
		// later test.
		assertEquals(View.GONE, bottom.getVisibility());
	}

	@Test
	public void leavingAPaperQuestionsVideoStoresItsPlayRecord() {
		TestSupport.registerInApp();
		ActivityController<ExamPaperActivity> controller = open(tabs, papers(tabs), BEIJING);
		ExamPaperActivity paper = controller.get();
		videoReplies();
		answer(paper);
		controller.pause().resume();
		// The first bar button starts VideoPlayActivity for the current question.
		paper.findViewById(R.id.exampaper_button1).performClick();
		// Setting the player up and then pausing it is what stores the record, which is found for
		// 1001 below.
		Robolectric.buildActivity(VideoPlayActivity.class, shadowOf(paper).getNextStartedActivity()).setup().pause();
		assertTrue(new QuestionPlayRecordDao(paper).isExistRecord("1001"));
	}

	@Test
	public void afterTheAnswerScreenTheVideoButtonShowsOnlyForAQuestionWithAVideo() {
		TestSupport.registerInApp(); // the first login opens the answers
		ActivityController<ExamPaperActivity> controller = open(tabs, papers(tabs), BEIJING);
		ExamPaperActivity paper = controller.get();
		View bottom = paper.findViewById(R.id.llayout_exampaper_bottom1), video = paper.findViewById(R.id.exampaper_button1);
		videoReplies();
		answer(paper);
		// Answering starts AnswerQuestionActivity for the current question, 1001 here.
		Intent answer = shadowOf(paper).getNextStartedActivity();
		assertEquals(AnswerQuestionActivity.class.getName(), answer.getComponent().getClassName());
		assertEquals("1001", answer.getStringExtra("questionno"));
		controller.pause().resume();
		assertEquals(View.VISIBLE, bottom.getVisibility());
		assertEquals(View.VISIBLE, video.getVisibility());

		// text analysis shows the answer, and pressed again hides it
		paper.findViewById(R.id.exampaper_button2).performClick();
		// The analysis toggle reloads the same question with ifall set to 1 and then 0, keeping
		// its number and position.
		assertEquals("questionno=1001&count=1&ifall=1", page(paper));
		paper.findViewById(R.id.exampaper_button2).performClick();
		assertEquals("questionno=1001&count=1&ifall=0", page(paper));

		paper.findViewById(R.id.btn_exampaper_next).performClick();
		videoReplies(); // one question's video reply at a time, as a reader moves on
		paper.findViewById(R.id.btn_exampaper_next).performClick();
		assertEquals("questionno=1003&count=3", page(paper));
		assertEquals(View.GONE, bottom.getVisibility());
		videoReplies();
		// Question 1003 has no video, so after answering the bar shows but its video button stays
		// hidden.
		answer(paper);
		controller.pause().resume();
		assertEquals(View.VISIBLE, bottom.getVisibility());
		assertEquals(View.GONE, video.getVisibility());
	}
}
