/*
 * Lists exam papers by name, reusing row views through a holder kept in each row's tag so the name
 * TextView is looked up once per inflated row. Item ids come from each paper's exam id string
 * rather than from its position.
 */
package com.zentavex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zentavex.entity.ExamPaper;
import com.zentavex.iaskuseniormath.R;

import java.util.ArrayList;

public class ExamPaperAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<ExamPaper> exams;
	private Context context;

	public ExamPaperAdapter(Context context, ArrayList<ExamPaper> exams) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.exams = exams;
	}

	@Override
	public int getCount() {

		return exams.size();
	}

	@Override
	public Object getItem(int position) {

		return exams.get(position);
	}

	@Override
	public long getItemId(int position) {

		// The id string is parsed as a long, so "2015" gives 2015, while a non-numeric or null id
		// throws NumberFormatException.
		return Long.parseLong(exams.get(position).getExamid());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ExamPaper exam = exams.get(position);

		ViewHolder holder = null;
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.item_exampaper, null);

			holder = new ViewHolder();

			holder.tvExamName = (TextView) convertView
					.findViewById(R.id.tv_exampaper_name);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// This runs on every call, reused or not, so a recycled row shows only this paper's name.
		holder.tvExamName.setText(exam.getExamname());

		return convertView;
	}

	private class ViewHolder {
		private TextView tvExamName;
	}

}
