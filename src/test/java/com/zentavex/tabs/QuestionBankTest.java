/*
 * Robolectric tests that open the second tab of the main screen as student1 and check its
 * question-bank buttons and its expanding tree of chapters, sections and points. setUp clears
 * FragmentExeQue's static caches before opening the tab and waits until the tree shows its three
 * chapters. rows() and tap(...) read and click rows by their label, and colour(...) reads the text
 * colour of a bank button, which marks the chosen bank.
 */
package com.zentavex.tabs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.widget.Button;
import android.widget.ListView;
import android.widget.LinearLayout;

import com.zentavex.TestSupport;
import com.zentavex.fragment.FragmentExeQue;
import com.zentavex.iaskuseniormath.MainTabActivity;
import com.zentavex.iaskuseniormath.QuestionShowActivity;
import com.zentavex.iaskuseniormath.R;
import com.zentavex.iaskuseniormath.WelcomeActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The tall screen lets every row of the expanded tree be laid out at once; rows() waits for child
 * count to equal adapter count, which a ListView only reaches when all rows fit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class QuestionBankTest {
	private MainTabActivity main;
	private ListView tree;

	@Before
	public void setUp() {
		TestSupport.reset();
		// The start-up runs only while WelcomeActivity.banners holds nothing, so it is skipped
		// once an earlier start has filled that static list.
		if (WelcomeActivity.banners == null || WelcomeActivity.banners.isEmpty()) {
			TestSupport.startUp();
		}
		// as after a start: nothing of the question tab cached yet
		ReflectionHelpers.setStaticField(FragmentExeQue.class, "Qbank_String", null);
		ReflectionHelpers.setStaticField(FragmentExeQue.class, "KnowPoint_String", null);
		ReflectionHelpers.setStaticField(FragmentExeQue.class, "QUE_STATE", -1);
		main = TestSupport.mainTabs("student1").get();
		((LinearLayout) main.findViewById(android.R.id.tabs)).getChildAt(1).performClick();
		// The assignment inside the condition keeps the list in tree; three children are the three
		// chapters before anything is expanded.
		TestSupport.waitFor("the chapters", () -> (tree = (ListView) main.findViewById(R.id.lv_exeque_category)) != null
				&& tree.getAdapter() != null && tree.getChildCount() == 3);
	}

	private List<String> rows() {
		// A click changes the adapter before the list lays out its new rows, so reading children
		// earlier would miss rows or return stale ones.
		TestSupport.waitFor("the rows", () -> tree.getChildCount() == tree.getAdapter().getCount());
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < tree.getChildCount(); i++) {
			rows.add(TestSupport.text(tree.getChildAt(i), R.id.text_name));
		}
		return rows;
	}

	private void tap(String... path) {
		for (String row : path) {
			// Positions are read again before each tap, because expanding a row inserts rows below
			// it; a path must name rows top-down as they appear after the previous tap.
			int i = rows().indexOf(row);
			tree.performItemClick(tree.getChildAt(i), i, i);
		}
	}

	private int colour(int button) {
		return ((Button) ((LinearLayout) main.findViewById(R.id.layout_examque_addbtn)).getChildAt(button)).getCurrentTextColor();
	}

	@Test
	public void bankButtonsComeFromTheServiceWithGaokaoChosen() {
		LinearLayout bar = (LinearLayout) main.findViewById(R.id.layout_examque_addbtn);
		String[] banks = { "高考题", "模拟题", "同步练习" };
		assertEquals(3, bar.getChildCount());
		for (int i = 0; i < 3; i++) {
			assertEquals(banks[i], ((Button) bar.getChildAt(i)).getText().toString());
			// Only the chosen bank, the first, uses the welcome_load colour; the other two are
			// black.
			assertEquals(i == 0 ? main.getResources().getColor(R.color.welcome_load) : Color.BLACK, colour(i));
		}
		assertEquals("1", FragmentExeQue.TYPE);
		assertEquals(Arrays.asList("集合与函数", "三角函数", "数列"), rows());
	}

	@Test
	public void aChapterExpandsAndCollapses() {
		tap("集合与函数");
		assertEquals(Arrays.asList("集合与函数", "集合", "函数的性质", "三角函数", "数列"), rows());
		tap("集合");
		assertEquals(Arrays.asList("集合与函数", "集合", "集合的运算", "函数的性质", "三角函数", "数列"), rows());
		// Tapping the chapter again hides all rows under it, including the still-expanded 集合 and
		// its point.
		tap("集合与函数");
		assertEquals(Arrays.asList("集合与函数", "三角函数", "数列"), rows());
	}

	@Test
	public void aPointWithQuestionsOpensThem() {
		// Chapter, then section, then point; the point carries two questions in bank 1, so its tap
		// starts QuestionShowActivity with bank "1", point "311", its title and a count of 2.
		tap("数列", "等差数列", "等差数列的前n项和");
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(QuestionShowActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1", next.getStringExtra("question_bank"));
		assertEquals("311", next.getStringExtra("question_kpoint"));
		assertEquals("等差数列的前n项和", next.getStringExtra("question_title"));
		assertEquals(2, next.getIntExtra("question_count", 0));
	}

	@Test
	public void aPointWithoutQuestionsDoesNothing() {
		tap("数列", "等比数列", "等比数列的通项公式");
		// Pending work runs first, so the null below means no activity was started at all, not
		// just not yet.
		TestSupport.settle();
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void anotherBankReloadsThePoints() {
		((LinearLayout) main.findViewById(R.id.layout_examque_addbtn)).getChildAt(2).performClick();
		// The tree is back to its three chapters and TYPE is "3", the third button's bank, once
		// the new points have loaded.
		TestSupport.waitFor("the points of 同步练习", () -> tree.getAdapter().getCount() == 3 && "3".equals(FragmentExeQue.TYPE));
		assertEquals(colour(0), Color.BLACK);
		assertEquals(colour(2), main.getResources().getColor(R.color.welcome_load));
		tap("数列", "等比数列");
		// In bank 3 the section 等比数列 shows one question in its total column.
		assertEquals("1道题", TestSupport.text(tree.getChildAt(rows().indexOf("等比数列")), R.id.text_total));
	}
}
