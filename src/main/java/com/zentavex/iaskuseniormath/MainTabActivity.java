/*
 * Builds the five-tab main screen: for each tab it inflates an icon-and-label button into the tab
 * bar, and a tap swaps in a new instance of that tab's fragment. It also publishes the logged-in
 * user id in the static username and registers itself with ContextManager, where the fragments
 * look for it.
 */
package com.zentavex.iaskuseniormath;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentavex.fragment.FragmentExeError;
import com.zentavex.fragment.FragmentExeHome;
import com.zentavex.fragment.FragmentExePaper;
import com.zentavex.fragment.FragmentExeQue;
import com.zentavex.fragment.FragmentExeUser;
import com.zentavex.manager.ContextManager;

/**
 * 主界面：五个标签页，页面显示在realtabcontent中
 */
public class MainTabActivity extends FragmentActivity {
	// 当前登录的用户名
	public static String username;

	/**
	 * FRAGMENTS, TAB_IMAGES and TAB_TEXTS are read with the same index, so they must keep the same
	 * length and order; the number of tabs comes from FRAGMENTS.
	 */
	private static final Class<?>[] FRAGMENTS = { FragmentExeHome.class, FragmentExeQue.class,
			FragmentExePaper.class, FragmentExeError.class, FragmentExeUser.class };
	private static final int[] TAB_IMAGES = { R.drawable.tab_examhome_btn, R.drawable.tab_examque_btn,
			R.drawable.tab_exampaper_btn, R.drawable.tab_examerror_btn, R.drawable.tab_examuser_btn };
	private static final String[] TAB_TEXTS = { "首页", "题库", "试卷", "错题本", "我的" };

	private LinearLayout tabBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_tab_layout);
		// Taken from the launching intent's "userid" extra; it is null when that extra is missing.
		username = getIntent().getStringExtra("userid");
		ContextManager.getContextManager().setContext(this);
		ContextManager.getContextManager().setActivity(this);
		tabBar = (LinearLayout) findViewById(android.R.id.tabs);
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int i = 0; i < FRAGMENTS.length; i++) {
			View tab = inflater.inflate(R.layout.tab_item_view, null);
			((ImageView) tab.findViewById(R.id.imageview)).setImageResource(TAB_IMAGES[i]);
			((TextView) tab.findViewById(R.id.textview)).setText(TAB_TEXTS[i]);
			// A final copy of i is what lets the anonymous listener capture this tab's index.
			final int index = i;
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentTab(index);
				}
			});
			// Width 0 with weight 1 gives each of the five tabs an equal share of the bar.
			tabBar.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		}
		setCurrentTab(0);
	}

	/**
	 * 显示第index个标签页，并移除上一页及其打开的子页面
	 */
	public void setCurrentTab(int index) {
		for (int i = 0; i < tabBar.getChildCount(); i++) {
			tabBar.getChildAt(i).setSelected(i == index);
		}
		// A new fragment is made on every call, even for the tab already showing, so no tab keeps
		// its state across switches; replace drops whatever realtabcontent held.
		Fragment fragment = Fragment.instantiate(this, FRAGMENTS[index].getName());
		getSupportFragmentManager().beginTransaction().replace(R.id.realtabcontent, fragment).commit();
	}
}
