package com.zentavex.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zentavex.TestSupport;
import com.zentavex.iaskuseniormath.QuestionSearchActivity;
import com.zentavex.iaskuseniormath.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	private QuestionSearchActivity search;
	private WebView web;

	@Before
	public void setUp() {
		TestSupport.reset();
		search = Robolectric.setupActivity(QuestionSearchActivity.class);
		web = (WebView) search.findViewById(R.id.wv_search_question);
	}

	private String url() {
		return shadowOf(web).getLastLoadedUrl();
	}

	private static String page(String questionno) {
		return "http://web.example/que/appquestion1.aspx?button=0&questionno=" + questionno;
	}

	private void click(int id) {
		search.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return TestSupport.text(search.getWindow().getDecorView(), id);
	}

	/** Searches for the text and waits for its first question. */
	private void find(String text, String first) {
		((EditText) search.findViewById(R.id.et_search_content)).setText(text);
		click(R.id.img_btn_search);
		TestSupport.waitFor("question " + first, () -> page(first).equals(url()));
		shadowOf(web).getWebViewClient().onPageFinished(web, url());
	}

	@Test
	public void blankTextShowsTheDialog() {
		click(R.id.img_btn_search);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("输入内容不能为空", shadowOf(dialog).getMessage().toString());
		TestSupport.settle();
		assertNull(url());
	}

	@Test
	public void aTextFindsItsQuestionsOfTheChosenType() {
		find("函数", "1002");
		assertEquals("3", text(R.id.tv_search_total));
		assertEquals(View.VISIBLE, search.findViewById(R.id.llayout_searchque_result).getVisibility());
		click(R.id.spinner_que_type);
		PopupWindow types = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) types.getContentView().findViewById(R.id.lv_spinner_select);
		list.getAdapter().getView(2, null, list).findViewById(R.id.btn_spinner_select).performClick();
		assertEquals("多选题", text(R.id.spinner_que_type));
		assertFalse(types.isShowing());
		find("函数", "1003");
		assertEquals("1", text(R.id.tv_search_total));
		assertFalse(search.findViewById(R.id.btn_quesearch_next).isEnabled());
	}

	@Test
	public void theResultsWalkLikePractice() {
		find("函数", "1002");
		View previous = search.findViewById(R.id.btn_quesearch_previous), next = search.findViewById(R.id.btn_quesearch_next);
		assertFalse(previous.isEnabled());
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
		assertFalse(previous.isEnabled());
		assertTrue(next.isEnabled());
	}
}
