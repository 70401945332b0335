/*
 * Shows one row per province, with its name and a bracketed count of the papers it holds. Rows are
 * inflated only when no reusable view is offered. Both TextViews are cached in a holder on the
 * row's tag and both are rewritten on every bind. Item ids are plain positions.
 */
package com.zentavex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zentavex.entity.ExamPaperProvince;
import com.zentavex.iaskuseniormath.R;

import java.util.ArrayList;

public class ExamPaperByProvinceAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<ExamPaperProvince> exams;
	private Context context;

	public ExamPaperByProvinceAdapter(Context context, ArrayList<ExamPaperProvince> exams) {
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

		// The position is the id, so it is not tied to the province and changes if entries move.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ExamPaperProvince ep = exams.get(position);

		ViewHolder holder = null;
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.item_exampaper_byprovince, null);

			holder = new ViewHolder();

			holder.tvExamName = (TextView) convertView.findViewById(R.id.tv_paper_byprovince_name);
			holder.tvExamTotal = (TextView) convertView.findViewById(R.id.tv_paper_byprovince_total);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.tvExamName.setText(ep.getProvince());
		// The total is wrapped in fixed text, so a total of 12 shows as "(共12份试卷)".
		holder.tvExamTotal.setText("(共" + ep.getTotal() + "份试卷)");
		return convertView;
	}

	private class ViewHolder {
		private TextView tvExamName;
		private TextView tvExamTotal;
	}

}
