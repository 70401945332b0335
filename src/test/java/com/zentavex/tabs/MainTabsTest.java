package com.zentavex.tabs;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.zentavex.TestSupport;
import com.zentavex.fragment.FragmentExeError;
import com.zentavex.fragment.FragmentExeHome;
import com.zentavex.fragment.FragmentExePaper;
import com.zentavex.fragment.FragmentExeQue;
import com.zentavex.fragment.FragmentExeUser;
import com.zentavex.iaskuseniormath.MainTabActivity;
import com.zentavex.iaskuseniormath.R;
import com.zentavex.iaskuseniormath.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

	@Before
	public void setUp() {
		TestSupport.reset();
		if (WelcomeActivity.banners == null) {
			TestSupport.startUp();
		}
	}

	@Test
	public void eachTabShowsItsPage() {
		MainTabActivity main = TestSupport.mainTabs("student1").get();
		ViewGroup tabs = (ViewGroup) main.findViewById(android.R.id.tabs);
		ViewGroup content = (ViewGroup) main.findViewById(R.id.realtabcontent);
		Class<?>[] pages = { FragmentExeHome.class, FragmentExeQue.class, FragmentExePaper.class,
				FragmentExeError.class, FragmentExeUser.class };
		String[] names = { "首页", "题库", "试卷", "错题本", "我的" };
		assertEquals(5, tabs.getChildCount());
		for (int i = 4; i >= 0; i--) {
			tabs.getChildAt(i).performClick();
			Fragment[] page = new Fragment[1];
			Class<?> want = pages[i];
			TestSupport.waitFor("page " + i, () -> want.isInstance(page[0] = main.getSupportFragmentManager()
					.findFragmentById(R.id.realtabcontent)));
			assertEquals(names[i], TestSupport.text(tabs.getChildAt(i), R.id.textview));
			assertEquals(1, content.getChildCount());
			assertEquals(page[0].getView(), content.getChildAt(0));
			for (int j = 0; j < 5; j++) {
				assertEquals(i == j, tabs.getChildAt(j).isSelected());
			}
		}
	}
}
