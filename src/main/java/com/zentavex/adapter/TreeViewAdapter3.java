/*
 * Draws the flattened category tree for favourite questions, using the same level-based
 * indentation and icon choices as the other tree adapters. The second icon of a category that has
 * questions opens QuestionShowFavoriteActivity, passing that category's id, title, count and
 * question list. Rows are rebuilt from scratch on each bind from the entry at that position.
 * Expanded and child flags are only read, never updated, here.
 */
package com.zentavex.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentavex.entity.QuestionCategory;
import com.zentavex.iaskuseniormath.QuestionShowFavoriteActivity;
import com.zentavex.iaskuseniormath.R;

import java.util.List;

public class TreeViewAdapter3 extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<QuestionCategory> mfilelist;
	private Context mContext;
	private Bitmap mIconCollapse;
	/**
	 * This is decoded once with mIconCollapse in the constructor and reused by every expanded
	 * level 0 row.
	 */
	private Bitmap mIconExpand;

	public TreeViewAdapter3(Context context, List<QuestionCategory> objects) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mfilelist = objects;
		mIconCollapse = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.jia);
		mIconExpand = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.jian);
	}

	@Override
	public int getCount() {
		return this.mfilelist.size();
	}

	@Override
	public Object getItem(int position) {
		// The position is returned in place of the entry, so getItem gives no access to the
		// category itself.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row per call, with convertView left unused, means the visibility and image changes
		// below never persist into another position's row.
		View view = mInflater.inflate(R.layout.item_exeque_category, null);

		ViewHolder holder = new ViewHolder();
		holder.text1 = (TextView) view.findViewById(R.id.text_name);
		holder.icon = (ImageView) view.findViewById(R.id.icon);
		holder.icon2 = (ImageView) view.findViewById(R.id.icon2);
		holder.text2 = (TextView) view.findViewById(R.id.text_total);
		view.setTag(holder);

		int level = this.mfilelist.get(position).getLevel();
		// The padding is applied in pixels: 15 at level 0, 30 at level 1 and 45 at level 2.
		holder.icon.setPadding((level + 1) * 15, holder.icon.getPaddingTop(),
				0, holder.icon.getPaddingBottom());
		String name = this.mfilelist.get(position).getOutlineTitle();
		int count = this.mfilelist.get(position).getCategoryCount();

		holder.text1.setTextSize(this.mfilelist.get(position).getTextSize());
		holder.text1.setText(name);
		holder.text2.setTextSize(this.mfilelist.get(position).getTextSize());
		// Level 0 removes the second icon entirely with GONE. Deeper rows with no questions keep
		// its space with INVISIBLE and leave the count text at the layout default. With questions,
		// a count of 4 shows "4道题" next to a visible icon.
		if (this.mfilelist.get(position).getLevel() == 0) {
			holder.text2.setText("");
			holder.icon2.setVisibility(View.GONE);
		} else if (count == 0) {
			holder.icon2.setVisibility(View.INVISIBLE);
		} else {
			holder.text2.setText(count + "道题");
			holder.icon2.setVisibility(View.VISIBLE);
		}
		// The order matters only for readability because the conditions do not overlap. Each one
		// pairs a level with the child and expanded flags. A level 2 row with children, or any
		// level above 2, matches none of them and keeps the layout's icon.
		if (this.mfilelist.get(position).isMhasChild()
				&& !this.mfilelist.get(position).isExpanded() && level == 0)
			holder.icon.setImageBitmap(mIconCollapse);
		else if (this.mfilelist.get(position).isMhasChild()
				&& this.mfilelist.get(position).isExpanded() && level == 0)
			holder.icon.setImageBitmap(mIconExpand);
		else if (!this.mfilelist.get(position).isMhasChild() && level == 0) {
			holder.icon.setImageBitmap(mIconCollapse);
			holder.icon.setVisibility(View.INVISIBLE);
		} else if (this.mfilelist.get(position).isMhasChild()
				&& !this.mfilelist.get(position).isExpanded() && level == 1)
			holder.icon.setImageResource(R.drawable.j_left);
		else if (this.mfilelist.get(position).isMhasChild()
				&& this.mfilelist.get(position).isExpanded() && level == 1)
			holder.icon.setImageResource(R.drawable.j_xia);
		else if (!this.mfilelist.get(position).isMhasChild() && level == 1) {
			holder.icon.setImageResource(R.drawable.j_left);
			holder.icon.setVisibility(View.INVISIBLE);
		} else if (!this.mfilelist.get(position).isMhasChild() && level == 2)
			holder.icon.setVisibility(View.INVISIBLE);

		// The tap handler resolves the category by the captured position when clicked, so it sends
		// whatever entry the list holds at that index then.
		holder.icon2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, QuestionShowFavoriteActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("questionid", mfilelist.get(position).getId());
				bundle.putString("question_title", mfilelist.get(position)
						.getOutlineTitle());
				bundle.putInt("question_count", mfilelist.get(position)
						.getCategoryCount());
				// The list is put in the bundle as a Serializable, which requires getQuestions to
				// return a Serializable type.
				bundle.putSerializable("question_list", mfilelist.get(position)
						.getQuestions());
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			}
		});
		return view;
	}

	class ViewHolder {
		ImageView icon;
		ImageView icon2;
		TextView text1;
		TextView text2;
	}
}
