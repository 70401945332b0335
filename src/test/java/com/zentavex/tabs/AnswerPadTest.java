/*
 * Reaches the answer pad through a search and the result's answer button, keeping the started
 * intent so open and reopen build fresh AnswerQuestionActivity instances from it. setUp must
 * finish the search page's load and size the WebView before the answer tap. Tests draw on the page
 * image with synthetic touch events, then check the saved 1002/1002_1.jpg in the files directory,
 * the shown bitmap against QuestionShow.questionbt (the picture shown before drawing and after
 * clear), and the image's layout params after zoom and move. Only the tests that read pixels
 * switch to native graphics.
 */
package com.zentavex.tabs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zentavex.TestSupport;
import com.zentavex.constant.QuestionShow;
import com.zentavex.iaskuseniormath.AnswerQuestionActivity;
import com.zentavex.iaskuseniormath.QuestionSearchActivity;
import com.zentavex.iaskuseniormath.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The answer pad for question 1002, opened from its search result's answer button. */
@RunWith(RobolectricTestRunner.class)
public class AnswerPadTest {
	/**
	 * Every pad in a test is built from this intent, so a reopened pad gets the same question.
	 */
	private Intent padIntent;
	private ActivityController<AnswerQuestionActivity> controller;
	private AnswerQuestionActivity pad;
	private ImageView page;
	private File saved;

	@Before
	public void setUp() {
		TestSupport.reset();
		QuestionSearchActivity search = Robolectric.setupActivity(QuestionSearchActivity.class);
		WebView web = (WebView) search.findViewById(R.id.wv_search_question);
		((EditText) search.findViewById(R.id.et_search_content)).setText("单调");
		search.findViewById(R.id.img_btn_search).performClick();
		TestSupport.waitFor("question 1002", () -> shadowOf(web).getLastLoadedUrl() != null);
		// Robolectric's WebView fires no client callbacks itself, so the page-finished step is
		// played by hand.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		// Robolectric's WebView gets no frame from layout (its stand-in provider takes none): give it a page's size
		web.setRight(320);
		web.setBottom(231);
		search.findViewById(R.id.btn_question_search_answer).performClick();
		padIntent = shadowOf(search).getNextStartedActivity();
		open();
		saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "1002/1002_1.jpg");
	}

	private void open() {
		controller = Robolectric.buildActivity(AnswerQuestionActivity.class, padIntent).setup();
		pad = controller.get();
		page = (ImageView) pad.findViewById(R.id.answer_iamge);
	}

	private void reopen() {
		// Takes the pad through its full shutdown before a new one is built from the same intent.
		controller.pause().stop().destroy();
		open();
	}

	private Bitmap shown() {
		return ((BitmapDrawable) page.getDrawable()).getBitmap();
	}

	private void click(int id) {
		pad.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a button of the tool's pop-up. */
	private void choose(int id) {
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
	}

	private void touch(int action, float x, float y) {
		// obtain takes downTime, eventTime, action, x, y and metaState; the event is recycled once
		// dispatched.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		page.dispatchTouchEvent(event);
		event.recycle();
	}

	private void drag(float x0, float y0, float x1, float y1) {
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		// The midpoint move gives each drag two MOVE events; 40,40 to 140,120 passes 90,80.
		touch(MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
		touch(MotionEvent.ACTION_MOVE, x1, y1);
		touch(MotionEvent.ACTION_UP, x1, y1);
	}

	/** Whether the page shows the pen's black at the page point (Robolectric draws lines in its native graphics). */
	private boolean inked(int x, int y) {
		// Exact comparison: an antialiased or tinted pixel counts as not inked.
		return shown().getPixel(x, y) == Color.BLACK;
	}

	@Test
	public void aPenStrokeOnTheQuestionIsSavedUnderItsNumberOnLift() {
		assertEquals("1002", padIntent.getStringExtra("questionno"));
		assertTrue(shown().sameAs(QuestionShow.questionbt));
		click(R.id.btn_pen);
		touch(MotionEvent.ACTION_DOWN, 20, 20);
		touch(MotionEvent.ACTION_MOVE, 60, 30);
		// Nothing is written while the finger is down; the file appears on lift.
		assertFalse(saved.exists());
		touch(MotionEvent.ACTION_UP, 90, 40);
		assertTrue(saved.length() > 0);
	}

	@Test
	public void aShapeAndTheEraserSaveThePageAndClearRemovesIt() {
		click(R.id.btn_shape);
		choose(R.id.btn_shape_rect);
		drag(40, 40, 140, 120);
		assertTrue(saved.exists());
		click(R.id.btn_clear);
		// Clear deletes the saved file and brings back the blank question picture.
		assertFalse(saved.exists());
		assertTrue(shown().sameAs(QuestionShow.questionbt));
		click(R.id.btn_eraser);
		drag(40, 80, 60, 90);
		// The eraser saves the page too, even with nothing drawn since the clear.
		assertTrue(saved.exists());
	}

	@Test
	public void reopeningRestoresTheSavedPage() {
		drag(40, 40, 140, 120);
		reopen();
		Bitmap file = BitmapFactory.decodeFile(saved.getPath());
		// The decoded file is copied as mutable ARGB_8888 because Bitmap.sameAs also compares
		// configurations.
		assertTrue(shown().sameAs(file.copy(Bitmap.Config.ARGB_8888, true)));
		assertFalse(shown().sameAs(QuestionShow.questionbt));
		click(R.id.btn_clear);
		reopen();
		// With the file gone, a new pad starts from the blank picture.
		assertTrue(shown().sameAs(QuestionShow.questionbt));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void afterAMoveAStrokeLandsUnderTheFinger() {
		click(R.id.btn_move);
		choose(R.id.btn_move_left);
		choose(R.id.btn_move_right);
		click(R.id.btn_pen);
		drag(40, 150, 140, 150);
		// After a move and its reverse the stroke's midpoint 90,150 must be inked, so touches are
		// mapped through the image's current offset.
		assertTrue(inked(90, 150));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void zoomedInTheEraserRubsUnderTheFinger() {
		click(R.id.btn_zoomout);
		click(R.id.btn_pen);
		drag(80, 400, 280, 400); // page (40, 200) to (140, 200)
		// View (200, 400) maps to page (100, 200), the middle of the stroke.
		assertTrue(inked(100, 200));
		click(R.id.btn_eraser);
		// A tap without movement at that point is enough to rub it out.
		drag(200, 400, 200, 400);
		assertFalse(inked(100, 200));
	}

	@Test
	public void zoomAndMoveChangeThePicturesSizeAndPlace() {
		int width = pad.getResources().getDisplayMetrics().widthPixels;
		click(R.id.btn_zoomout);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) page.getLayoutParams();
		assertEquals(2 * width, lp.width);
		assertEquals(2 * QuestionShow.h_minute, lp.height);
		click(R.id.btn_move);
		choose(R.id.btn_move_left);
		choose(R.id.btn_move_top);
		lp = (LinearLayout.LayoutParams) page.getLayoutParams();
		assertEquals(-20, lp.leftMargin);
		assertEquals(-20, lp.topMargin);
		choose(R.id.btn_move_right);
		choose(R.id.btn_move_right);
		// Two steps right from -20 end at 0, not +20: the margin does not go past 0.
		assertEquals(0, ((LinearLayout.LayoutParams) page.getLayoutParams()).leftMargin);
		click(R.id.btn_zoomin);
		lp = (LinearLayout.LayoutParams) page.getLayoutParams();
		assertEquals(width, lp.width);
		assertEquals(QuestionShow.h_minute, lp.height);
		// Zooming back in halves the margins too, so -20 becomes -10.
		assertEquals(-10, lp.topMargin);
	}
}
