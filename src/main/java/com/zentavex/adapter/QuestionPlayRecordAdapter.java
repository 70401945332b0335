/*
 * Binds saved playback records into list rows, each showing a thumbnail and the stored play time,
 * and makes a tap on a row open VideoPlayActivity at that record's position. The adapter reads the
 * list it was given rather than a copy, so changes to that list appear after notifyDataSetChanged,
 * and getItemId is simply the row position. The shared Constants.IS_PLAYRECORD flag is raised
 * before the activity starts so the player can tell it was opened from a record.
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

import com.zentavex.constant.Constants;
import com.zentavex.entity.QuestionPlayRecord;
import com.zentavex.iaskuseniormath.R;
import com.zentavex.iaskuseniormath.VideoPlayActivity;

import java.util.ArrayList;

/**
 * 播放记录，点击从上次停止处继续播放
 */
public class QuestionPlayRecordAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater inflater;
	private ArrayList<QuestionPlayRecord> records;

	public QuestionPlayRecordAdapter(Context context, ArrayList<QuestionPlayRecord> records) {
		mContext = context;
		inflater = LayoutInflater.from(context);
		this.records = records;
	}

	@Override
	public int getCount() {
		return records.size();
	}

	@Override
	public Object getItem(int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Rows are recycled: a reused convertView skips inflation, so the image, text and
			// listener below are all set again for the current record.
			convertView = inflater.inflate(R.layout.question_playrecord_item, null);
		}
		final QuestionPlayRecord record = records.get(position);
		((ImageView) convertView.findViewById(R.id.img_examuser_playrecord)).setImageBitmap(record.getBitmap());
		((TextView) convertView.findViewById(R.id.text_examuser_playrecord)).setText(record.getPlaytimeString());
		// A new listener is attached on each bind so a recycled row never opens the record it
		// showed before.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Constants.IS_PLAYRECORD = true;
				Intent intent = new Intent(mContext, VideoPlayActivity.class);
				intent.putExtra("video_path", record.getVideopath());
				intent.putExtra("questionid", record.getQuestionno());
				intent.putExtra("question_playtime", record.getPlaytime());
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}
}
