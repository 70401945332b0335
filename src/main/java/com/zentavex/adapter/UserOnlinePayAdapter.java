/*
 * Shows each membership price as a row with its card image and "duration  ￥price" text, and turns
 * a tap on the row's buy button into a start of AppOnlinePayActivity. The extras passed are the
 * price string, the month count parsed from the duration text, and an order id built from the
 * shared MainTabActivity.username and the current time.
 */
package com.zentavex.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentavex.entity.AppPrice;
import com.zentavex.iaskuseniormath.AppOnlinePayActivity;
import com.zentavex.iaskuseniormath.MainTabActivity;
import com.zentavex.iaskuseniormath.R;

import java.util.ArrayList;

/**
 * 会员价格列表，点击购买打开网页支付
 */
public class UserOnlinePayAdapter extends BaseAdapter {
	// 支付成功后的新有效期（秒）
	public static String NEW_VALIDATE_TIME;

	private LayoutInflater inflater;
	private ArrayList<AppPrice> prices;
	private Activity activity;

	public UserOnlinePayAdapter(Context context, ArrayList<AppPrice> prices, Activity activity) {
		inflater = LayoutInflater.from(context);
		this.prices = prices;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return prices.size();
	}

	@Override
	public Object getItem(int position) {
		return prices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.user_vipbuy_item, null);
		}
		final AppPrice price = prices.get(position);
		((ImageView) convertView.findViewById(R.id.iv_vipbuy_pic)).setImageBitmap(price.getBuyImg());
		((TextView) convertView.findViewById(R.id.tv_vipbuy_price)).setText(price.getUseTime() + "  ￥" + price.getPrice());
		((Button) convertView.findViewById(R.id.btn_vipbuy_now)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, AppOnlinePayActivity.class);
				intent.putExtra("app_price", price.getPrice());
				intent.putExtra("app_months", getMonths(price.getUseTime()));
				// Each tap asks for its own order id, so two taps on the same price make two
				// orders.
				intent.putExtra("app_orderid", newOrderId());
				activity.startActivity(intent);
			}
		});
		return convertView;
	}

	/**
	 * 使用时长中的月数，如"3个月"为3
	 */
	static int getMonths(String useTime) {
		// Keeps only the digits and parses them together: "12个月" gives 12. Text with no digits
		// leaves an empty string, and parseInt then throws NumberFormatException, which nothing
		// here catches.
		return Integer.parseInt(useTime.replaceAll("[^0-9]", ""));
	}

	/**
	 * 每次购买的新订单号：用户名加时间
	 */
	private static String newOrderId() {
		// The id is the username followed by the millisecond clock, e.g. user "student1" at 12345
		// gives "student112345"; a null username is written as the text "null".
		return MainTabActivity.username + System.currentTimeMillis();
	}
}
