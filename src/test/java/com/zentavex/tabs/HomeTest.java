/*
 * Builds the main tabs for student1 on an 800dp-tall screen and checks the five tab pages, the
 * home page's banner flow and hot-video grid, and the intents their taps start.
 * WelcomeActivity.banners is static, so setUp runs TestSupport.startUp only while it is still
 * empty, and it sets FragmentExeHome's static qhvs to null before the tabs are built. Banner
 * paging is driven by advancing the main looper's clock.
 */
package com.zentavex.tabs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.GridView;

import com.zentavex.TestSupport;
import com.zentavex.fragment.FragmentExeError;
import com.zentavex.fragment.FragmentExeHome;
import com.zentavex.fragment.FragmentExePaper;
import com.zentavex.fragment.FragmentExeQue;
import com.zentavex.fragment.FragmentExeUser;
import com.zentavex.iaskuseniormath.MainTabActivity;
import com.zentavex.iaskuseniormath.QuestionShowActivity;
import com.zentavex.iaskuseniormath.R;
import com.zentavex.iaskuseniormath.VideoPlayActivity;
import com.zentavex.iaskuseniormath.WelcomeActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.taptwo.android.widget.ViewFlow;

/** The main tabs and the home page, the first tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class HomeTest {
	private MainTabActivity main;

	@Before
	public void setUp() {
		TestSupport.reset();
		// as after a start: banners from the start-up, no hot videos loaded yet
		if (WelcomeActivity.banners == null || WelcomeActivity.banners.isEmpty()) {
			TestSupport.startUp();
		}
		ReflectionHelpers.setStaticField(FragmentExeHome.class, "qhvs", null);
		main = TestSupport.mainTabs("student1").get();
	}

	@Test
	public void eachTabShowsItsPage() {
		ViewGroup tabs = (ViewGroup) main.findViewById(android.R.id.tabs);
		Class<?>[] pages = { FragmentExeHome.class, FragmentExeQue.class, FragmentExePaper.class, FragmentExeError.class,
				FragmentExeUser.class };
		// Walks from the last tab to the first so each click changes the page, starting away from
		// the home page shown at launch.
		for (int i = 4; i >= 0; i--) {
			tabs.getChildAt(i).performClick();
			Class<?> page = pages[i];
			// The fragment in realtabcontent names the page; a single child means the previous
			// page's view was removed.
			TestSupport.waitFor("page " + i, () -> page.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent)));
			assertEquals(1, ((ViewGroup) main.findViewById(R.id.realtabcontent)).getChildCount());
			for (int j = 0; j < 5; j++) {
				// Only the tapped tab is selected.
				assertEquals(i == j, tabs.getChildAt(j).isSelected());
			}
		}
	}

	private String bannerTitle() {
		return TestSupport.text(main.findViewById(R.id.realtabcontent), R.id.tv_banner_title);
	}

	@Test
	public void bannersFlowShowingTheirTitles() {
		assertEquals(2, WelcomeActivity.banners.size());
		assertEquals("集合的运算专题", bannerTitle());
		// Each 3000 ms of looper time shows the next banner; with two banners the second step
		// returns to the first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals("等差数列求和专题", bannerTitle());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals("集合的运算专题", bannerTitle());
	}

	@Test
	public void bannerTapOpensItsKnowledgePoint() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		ViewFlow flow = (ViewFlow) main.findViewById(R.id.viewflow);
		// After one step the intent must carry the banner then titled 等差数列求和专题, with bank 1 and
		// point 311.
		flow.getChildAt(0).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(QuestionShowActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1", next.getStringExtra("question_bank"));
		assertEquals("311", next.getStringExtra("question_kpoint"));
		assertEquals("等差数列求和专题", next.getStringExtra("question_title"));
	}

	private GridView videos() {
		GridView grid = (GridView) main.findViewById(R.id.gv_home_video);
		// Waits for four laid-out children, not just an adapter, since the tests read rows by
		// child index.
		TestSupport.waitFor("the hot videos", () -> grid.getAdapter() != null && grid.getChildCount() == 4);
		return grid;
	}

	@Test
	public void hotVideosFillTheGrid() {
		GridView grid = videos();
		String[] names = { "集合的交集", "一次函数的单调性", "余弦定理求边", "用定义证明单调性" };
		for (int i = 0; i < 4; i++) {
			assertEquals(names[i], TestSupport.text(grid.getChildAt(i), R.id.home_data_content));
		}
	}

	@Test
	public void hotVideosThatCannotBeFetchedSaySo() {
		// Waiting lets the first page's fetch finish before the server goes down.
		videos(); // this page's fetch is over
		ReflectionHelpers.setStaticField(FragmentExeHome.class, "qhvs", null);
		TestSupport.serverDown();
		try {
			main = TestSupport.mainTabs("student1").get();
			TestSupport.expectLoadFailure();
		} finally {
			// Restored in finally so later tests find the server up even if the failure check
			// throws.
			TestSupport.serverUp();
		}
	}

	@Test
	public void tappingAVideoPlaysIt() {
		// Child 2 is 余弦定理求边; its picture is tapped, and the intent must carry question 1006's
		// video.
		videos().getChildAt(2).findViewById(R.id.home_data_img).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(VideoPlayActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("http://web.example/que/videos/1006_9.mp4", next.getStringExtra("video_path"));
		assertEquals("1006", next.getStringExtra("questionid"));
	}
}
