/*
 * Feeds the home-page banner gallery a practically endless run of positions that wrap round the
 * real banner list, so scrolling never reaches an end. Each banner is a map read by key: "bitmap"
 * for the image, "describe" for the title, and "type" and "knowpoint" for the question bank and
 * knowledge point that a tap opens in QuestionShowActivity.
 */
package com.zentavex.banner;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zentavex.fragment.FragmentExeHome;
import com.zentavex.iaskuseniormath.QuestionShowActivity;
import com.zentavex.iaskuseniormath.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * 首页广告栏的图片，位置按广告数量循环；点击打开该广告的知识点试题
 */
public class ImageAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<Map<String, Object>> banners;

	public ImageAdapter(Context context, ArrayList<Map<String, Object>> banners) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		this.banners = banners;
	}

	@Override
	public int getCount() {
		// With no banners the count is 0, so getItem and getView are never asked for a position
		// and the modulo below cannot divide by zero.
		return banners.isEmpty() ? 0 : Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int position) {
		return banners.get(position % banners.size());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.banner_image_list, null);
		}
		// With 3 banners, position 7 maps to 7 % 3 = 1, the second banner.
		final Map<String, Object> banner = banners.get(position % banners.size());
		ImageView image = (ImageView) convertView.findViewById(R.id.image_banner_item);
		image.setImageBitmap((Bitmap) banner.get("bitmap"));
		// The shared title only changes once the home fragment has made its view, and it shows the
		// banner bound most recently.
		if (FragmentExeHome.tvBannerTitle != null) {
			FragmentExeHome.tvBannerTitle.setText((String) banner.get("describe"));
		}
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, QuestionShowActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("question_bank", (String) banner.get("type"));
				bundle.putString("question_kpoint", (String) banner.get("knowpoint"));
				bundle.putString("question_title", (String) banner.get("describe"));
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}
}
