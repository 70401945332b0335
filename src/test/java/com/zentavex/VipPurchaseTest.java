/*
 * Walks a new unpaid user through buying VIP time. The price list is reached from the user tab's
 * vipbuy page or from the pay dialog, and a row's buy button starts AppOnlinePayActivity.
 * Robolectric's WebView loads nothing, so returnFromBilling calls the WebView client's
 * page-finished and URL-override callbacks by hand to play the billing page's return link.
 * payAndReturn marks the order paid through TestSupport before that return; without the mark the
 * payment page stays open with a refusal toast. Results are read from static state
 * (Constants.USER_IS_VIP, FragmentExeUser.tvTimeInfo) and the default preferences' end_time.
 */
package com.zentavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;

import com.zentavex.constant.Constants;
import com.zentavex.fragment.FragmentExeUser;
import com.zentavex.iaskuseniormath.AppOnlinePayActivity;
import com.zentavex.iaskuseniormath.MainTabActivity;
import com.zentavex.iaskuseniormath.R;
import com.zentavex.iaskuseniormath.UserOnlinePayActivity;
import com.zentavex.util.ZentavexUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Buying VIP time from the user tab's vipbuy page and from the pay dialog, with a fresh user each. */
@RunWith(RobolectricTestRunner.class)
public class VipPurchaseTest {
	/**
	 * Set by vipbuyPage or directly by a test; userTab and the closing checks read it, so it must
	 * be assigned first.
	 */
	private MainTabActivity main;

	@Before
	public void setUp() {
		// The tests read static fields such as Constants.USER_IS_VIP, so each one starts from
		// TestSupport's reset state.
		TestSupport.reset();
	}

	@Test
	public void returningUnpaidAddsNothing() {
		ListView prices = vipbuyPage();
		String[] shown = { "1个月  ￥30", "3个月  ￥80", "12个月  ￥240" };
		// row uses getChildAt, so this loop relies on all three rows being laid out as children of
		// the list.
		for (int i = 0; i < shown.length; i++) {
			assertEquals(shown[i], TestSupport.text(row(prices, i), R.id.tv_vipbuy_price));
			assertNotNull(((ImageView) row(prices, i).findViewById(R.id.iv_vipbuy_pic)).getDrawable());
		}
		// Row 1 is the 3-month row, so the payment page must carry price 80 and 3 months.
		AppOnlinePayActivity pay = buy(main, prices, 1, "80", 3);
		WebView web = (WebView) pay.findViewById(R.id.wv_onlinepay);
		returnFromBilling(web);
		TestSupport.waitFor("the refusal", () -> "没有成功添加有效期，请检测是否支付成功".equals(ShadowToast.getTextOfLatestToast()));
		// The refused return leaves the payment page open and the user unpaid.
		assertFalse(pay.isFinishing());
		assertFalse(Constants.USER_IS_VIP);

		// Exit asks for confirmation; the activity finishes only once the dialog's positive button
		// is tapped.
		pay.findViewById(R.id.btn_onlinepay_exit).performClick();
		confirm();
		assertTrue(pay.isFinishing());
		main.findViewById(R.id.btn_vipbuy_back).performClick();
		TestSupport.waitFor("the user tab", () -> main.findViewById(R.id.btn_vipbuy_back) == null);
		// The status still shows an ordinary user: the unpaid return added no time.
		assertEquals("普通用户", FragmentExeUser.tvTimeInfo.getText().toString());
	}

	@Test
	public void paidOrderAddsMonthsShownWhenVipbuyCloses() throws Exception {
		ListView prices = vipbuyPage();
		long end = payAndReturn(buy(main, prices, 1, "80", 3), 3);
		// Taken before the page closes so assertShowsEnd can accept a day count computed at either
		// end of the wait.
		long before = System.currentTimeMillis();
		main.findViewById(R.id.btn_vipbuy_back).performClick();
		TestSupport.waitFor("the user tab", () -> main.findViewById(R.id.btn_vipbuy_back) == null);
		assertShowsEnd(end, before);
		assertFalse(Constants.PAY_OFF);
	}

	@Test
	public void payDialogPriceListBuysToo() throws Exception {
		main = TestSupport.mainTabs(TestSupport.newUser()).get();
		ZentavexUtil.showPayDialog(main);
		confirm();
		// Confirming the dialog starts the separate price-list activity, which must receive the
		// logged-in user's name as userid.
		UserOnlinePayActivity list = (UserOnlinePayActivity) TestSupport.startNext(main);
		assertEquals(MainTabActivity.username, list.getIntent().getStringExtra("userid"));
		ListView prices = (ListView) list.findViewById(R.id.lv_examuser_vipbuy);
		TestSupport.waitFor("the prices", () -> prices.getAdapter() != null && prices.getAdapter().getCount() == 3);
		long end = payAndReturn(buy(list, prices, 0, "30", 1), 1);
		list.findViewById(R.id.btn_vipbuy_back).performClick();
		// Back here finishes the activity, where in the user tab it only removes the vipbuy page.
		assertTrue(list.isFinishing());

		long before = System.currentTimeMillis();
		userTab();
		// The status changes from the ordinary-user text to the start and end dates once the tab
		// reflects the purchase.
		TestSupport.waitFor("the dates", () -> FragmentExeUser.tvTimeInfo.getText().toString().startsWith("开始时间"));
		assertShowsEnd(end, before);
	}

	/** The user tab of a fresh unpaid user, then its vipbuy page's price list. */
	private ListView vipbuyPage() {
		main = TestSupport.mainTabs(TestSupport.newUser()).get();
		userTab();
		// Waiting for the ordinary-user status makes sure the new user is loaded and unpaid before
		// the vipbuy button is tapped.
		TestSupport.waitFor("the status", () -> "普通用户".equals(FragmentExeUser.tvTimeInfo.getText().toString()));
		main.findViewById(R.id.btn_examuser_vipbuy).performClick();
		TestSupport.waitFor("the vipbuy page", () -> main.findViewById(R.id.lv_examuser_vipbuy) != null);
		ListView prices = (ListView) main.findViewById(R.id.lv_examuser_vipbuy);
		TestSupport.waitFor("the prices", () -> prices.getAdapter() != null && prices.getAdapter().getCount() == 3);
		return prices;
	}

	private void userTab() {
		((ViewGroup) main.findViewById(android.R.id.tabs)).getChildAt(4).performClick();
		TestSupport.waitFor("the user tab", () -> main.findViewById(R.id.tv_time_info) != null);
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the main looper so the work the button posts runs before the caller checks
		// results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View row(ListView list, int i) {
		// Child index equals adapter position only while the list shows its first row at the top.
		return list.getChildAt(i);
	}

	/** Clicks the row's buy button: the payment page opens for that price. */
	private static AppOnlinePayActivity buy(Activity from, ListView prices, int i, String price, int months) {
		row(prices, i).findViewById(R.id.btn_vipbuy_now).performClick();
		AppOnlinePayActivity pay = (AppOnlinePayActivity) TestSupport.startNext(from);
		assertEquals(price, pay.getIntent().getStringExtra("app_price"));
		assertEquals(months, pay.getIntent().getIntExtra("app_months", 0));
		WebView web = (WebView) pay.findViewById(R.id.wv_onlinepay);
		// The billing URL ends in the price itself, for example 80 for the 3-month row.
		assertEquals("http://video1.edu.example/allipay.aspx?je=" + price, shadowOf(web).getLastLoadedUrl());
		return pay;
	}

	/** The billing page's link back to the merchant, as the page would follow it. */
	private static void returnFromBilling(WebView web) {
		WebViewClient client = shadowOf(web).getWebViewClient();
		String page = shadowOf(web).getLastLoadedUrl();
		// The client is told the billing page finished before it sees the return link, the order a
		// real page load gives.
		client.onPageFinished(web, page);
		// The return link keeps the billing URL's query and swaps only the page name.
		String back = page.replace("allipay.aspx", "call_back_url.aspx");
		// True means the client handled the link itself instead of letting the WebView load it.
		assertTrue(client.shouldOverrideUrlLoading(web, back));
	}

	/** Marks the order paid, returns from billing; the new end (epoch seconds) is saved and the user is VIP. */
	private static long payAndReturn(AppOnlinePayActivity pay, int months) throws Exception {
		long now = System.currentTimeMillis() / 1000;
		TestSupport.markPaid(pay.getIntent().getStringExtra("app_orderid"));
		returnFromBilling((WebView) pay.findViewById(R.id.wv_onlinepay));
		TestSupport.waitFor("the payment saved", pay::isFinishing);
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		assertTrue(Constants.USER_IS_VIP);
		long end = Long.parseLong(PreferenceManager.getDefaultSharedPreferences(pay).getString("end_time", "0"));
		long added = end - now;
		// Each month counts as 30 days: 3 months is 3 × 30 × 86400 = 7,776,000 s, and the 60 s
		// slack covers the time between now and the save.
		assertTrue("added " + added, Math.abs(added - months * 30L * 24 * 3600) < 60);
		return end;
	}

	/** The user tab shows the end date and the days left (as counted between before and now). */
	private static void assertShowsEnd(long end, long before) {
		long after = System.currentTimeMillis();
		String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(end * 1000));
		assertTrue(FragmentExeUser.tvTimeInfo.getText().toString().endsWith("结束时间：" + date));
		int days = UserStatusTest.shownDays();
		// Whole days left, counted from either before or after, since the two differ when a day
		// boundary falls between them; for example 7,775,990 s left is 89 days.
		assertTrue("days " + days, days == (end - before / 1000) / 86400 || days == (end - after / 1000) / 86400);
	}
}
