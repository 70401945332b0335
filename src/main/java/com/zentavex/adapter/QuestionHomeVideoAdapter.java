/*
 * Binds question entries to rows that show a title and an optional preview bitmap, and opens a
 * video player when the image is tapped. getView reuses rows through a tagged holder and rebinds
 * the text, image and click listener on each call. The listener calls openVideo with the bound
 * position. openVideo reads the list again at tap time, builds a video file path from the shared
 * WelcomeActivity.QUE_PATH prefix, and starts VideoPlayActivity with it.
 */
package com.zentavex.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentavex.entity.QuestionHomeVideo;
import com.zentavex.iaskuseniormath.R;
import com.zentavex.iaskuseniormath.VideoPlayActivity;
import com.zentavex.iaskuseniormath.WelcomeActivity;

import java.util.ArrayList;

public class QuestionHomeVideoAdapter extends BaseAdapter {

	private ArrayList<QuestionHomeVideo> data;
	private LayoutInflater inflater;
	private Context context;

	public QuestionHomeVideoAdapter(Context context,
			ArrayList<QuestionHomeVideo> data) {

		this.context = context;
		this.data = data;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {

		return data.size();
	}

	@Override
	public Object getItem(int position) {

		return data.get(position);
	}

	@Override
	public long getItemId(int position) {

		// The id comes from parsing the question number, so a number like "1024" gives 1024 and a
		// non-numeric value throws NumberFormatException.
		return Long.parseLong(data.get(position).getQuestionno());
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		QuestionHomeVideo qhv = data.get(position);

		ViewHolder holder = null;
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.home_data_item, null);

			holder = new ViewHolder();

			holder.imgView = (ImageView) convertView
					.findViewById(R.id.home_data_img);
			holder.textView = (TextView) convertView
					.findViewById(R.id.home_data_content);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.textView.setText(qhv.getQname());

		// An item whose bitmap has not loaded yet shows no image, not the one a recycled row had.
		if (qhv.getBmp() != null) {
			holder.imgView.setImageBitmap(qhv.getBmp());
		} else {
			holder.imgView.setImageBitmap(null);
		}

		// A new listener replaces any that the reused view carried, so a tap opens the position
		// bound last, not the one the view was first created for.
		holder.imgView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				openVideo(position);
			}
		});

		return convertView;
	}

	private void openVideo(int position) {

		// The entry is looked up at tap time, so it is whatever the list holds at that index when
		// the user taps.
		QuestionHomeVideo qhv = data.get(position);

		Intent intent = new Intent();
		intent.setClass(context, VideoPlayActivity.class);

		// For example, question number "1024" and maker "3" give QUE_PATH + "videos/1024_3.mp4".
		String video_path = WelcomeActivity.QUE_PATH + "videos/"
				+ qhv.getQuestionno() + "_" + qhv.getMaker() + ".mp4";

		// The player receives both the raw question number and the full file path, under these two
		// keys.
		intent.putExtra("questionid", qhv.getQuestionno());
		intent.putExtra("video_path", video_path);

		context.startActivity(intent);
	}

	private class ViewHolder {

		private ImageView imgView;
		private TextView textView;
	}

}
